/*
 * Drives MainActivity under Robolectric and answers its document-picker request with a ClipData of
 * two content URIs. It then builds PlaybackService from the intent the activity started, and
 * checks the shared state and notification 7.
 */
package com.galvalor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

// The app's start as a person runs it: the picker is answered with two files and the service that
// MainActivity starts plays them. Run alone, it prints what the player shows.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void pickedFilesPlayAsTheQueue() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup runs onCreate with null state, so the picker request is recorded as the next
        // activity started for a result.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri first = Uri.parse("content://media/audio/Morning.mp3"), second = Uri.parse("content://media/audio/Evening.mp3");
        // Both URIs get 180000 ms media info so the shadow player can prepare them.
        for (Uri uri : new Uri[]{first, second}) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(180000, 0));
        // The first item comes in through newRawUri and the second is added after it, so
        // onActivityResult takes the ClipData branch with two entries.
        ClipData clip = ClipData.newRawUri("", first);
        clip.addItem(new ClipData.Item(second));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);

        // Robolectric only records a started service and does not run it, so the intent that
        // MainActivity sent is delivered to a newly built service.
        Robolectric.buildService(PlaybackService.class, shadowOf(context).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject state = PlaybackService.state(context);
        String title = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7).extras.getString(Notification.EXTRA_TITLE);
        System.out.println(state.toString(2) + "\nnotification: " + title);
        assertEquals(2, state.getJSONArray("queue").length());
        assertEquals(0, state.getInt("index"));
        assertTrue(state.getBoolean("playing"));
        // With no provider answering the display-name query, MainActivity.title falls back to the
        // last path segment, Morning.mp3.
        assertEquals("Morning.mp3", title);
    }
}
