/*
 * Checks how vibe queue entries, whose tracks come from the online catalog, resolve and play
 * against CatalogServers, which serves a temporary records folder. Before each test, one archive
 * record, song.mp3, is written, its storage.archive.org stream is registered with the shadow
 * player, and the online preference is turned on. The play helper starts PlaybackService with a
 * one-entry queue, and settled polls the shared state until loading clears. The tests cover a
 * resolved track played twice, the offline refusal, errors for an unknown source and a missing
 * record, and which URLs Catalog.safe accepts.
 */
package com.galvalor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.CatalogServers;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    @Rule public TemporaryFolder records = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private CatalogServers servers;
    private ServiceController<PlaybackService> controller;

    @Before public void startServers() throws Exception {
        Path archive = Files.createDirectories(records.getRoot().toPath().resolve("archive"));
        // The file must not be empty, because the server answers a stream request with its first
        // byte.
        Files.write(archive.resolve("song.mp3"), new byte[]{73, 68, 51});
        servers = new CatalogServers(records.getRoot().toPath());
        // This registers a 60000 ms track for the storage-host URL, which is where a request to
        // archive.org is redirected.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://storage.archive.org/song.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        online(true);
    }

    @After public void stopServers() throws Exception {
        servers.close();
    }

    void online(boolean on) {
        // commit writes the flag synchronously, so the value is stored before the next play starts
        // the service.
        context.getSharedPreferences("saturn", Context.MODE_PRIVATE).edit().putBoolean("online", on).commit();
    }

    // Plays a one-entry vibe queue and waits for the catalog's answer on the main looper.
    JSONObject play(String source) throws Exception {
        // org.json accepts these unquoted keys and single-quoted strings.
        String queue = "[{kind:'vibe',source:'" + source + "',id:'song.mp3',title:'Song',artist:'Band'}]";
        controller = Robolectric.buildService(PlaybackService.class, new Intent("play").putExtra("queue", queue).putExtra("index", 0)).create().startCommand(0, 1);
        return settled();
    }

    JSONObject settled() throws Exception {
        // The loop polls at most 200 times, 25 ms apart, with a main-looper drain each time, so it
        // waits roughly five seconds before returning whatever state there is.
        for (int i = 0; i < 200 && PlaybackService.state(context).getBoolean("loading"); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return PlaybackService.state(context);
    }

    @Test public void vibeTrackIsResolvedFollowedAndPlayedEachTime() throws Exception {
        JSONObject state = play("archive");
        assertEquals("", state.getString("error"));
        assertTrue(state.getBoolean("playing"));
        assertEquals("Song", state.getJSONObject("track").getString("title"));
        JSONObject entry = state.getJSONArray("queue").getJSONObject(0);
        assertEquals("vibe", entry.getString("kind"));
        // The resolved stream is not written into the queue entry. So next on this one-entry queue
        // comes back to the same entry, which the test expects to be resolved and played again.
        assertFalse(entry.has("stream"));
        controller.withIntent(new Intent("next")).startCommand(0, 2);
        assertTrue(settled().getBoolean("playing"));
    }

    @Test public void offlineRefusesVibeTracks() throws Exception {
        // With the flag off, the state's error carries the offline-catalog message.
        online(false);
        assertEquals("Онлайн-каталог выключен", play("archive").getString("error"));
    }

    @Test public void refusalsReachTheState() throws Exception {
        // nowhere is not a source the server knows, so it answers 404, and the test expects that
        // as the source-unavailable error.
        assertEquals("Источник временно недоступен", play("nowhere").getString("error"));
        // archive.org is an allowed host, but missing.mp3 is not held, so the 404 must surface as
        // an IOException.
        assertEquals("Запись недоступна", assertThrows(IOException.class, () -> Catalog.safeStream("https://archive.org/missing.mp3")).getMessage());
    }

    @Test public void safeAllowsOnlyTheCatalogHostsOverHttps() throws Exception {
        // Accepted: https on archive.org, its storage subdomain, upload.wikimedia.org, jamendo.com
        // with the explicit default port 443, and cdn.jamendo.com.
        for (String url : new String[]{"https://archive.org/a", "https://storage.archive.org/a", "https://upload.wikimedia.org/a", "https://jamendo.com:443/a", "https://cdn.jamendo.com/a"}) assertTrue(url, Catalog.safe(url));
        // Rejected: plain http, user info before the host, port 8443, a host that merely ends in
        // archive.org, and bare wikimedia.org.
        for (String url : new String[]{"http://archive.org/a", "https://user@archive.org/a", "https://archive.org:8443/a", "https://evilarchive.org/a", "https://wikimedia.org/a"}) assertFalse(url, Catalog.safe(url));
    }
}
