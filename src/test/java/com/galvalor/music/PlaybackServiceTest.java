/*
 * Exercises PlaybackService through command intents, media-session callbacks, audio-focus changes
 * and broadcasts. Results are read from PlaybackService.state, the session's playback state and
 * metadata, and notification 7. Before each test, files a, b and c are registered as 60-second
 * content URIs, and every MediaPlayer the shadow creates is collected, so player() is the newest
 * one. play builds the service, swaps the session's binder for a proxy that records setMetadata,
 * and only then delivers the first start command, while send delivers later intents. After each
 * step the main looper is drained, and some tests advance its clock so that completions and
 * timeouts fire.
 */
package com.galvalor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    /**
     * There are three entries in lenient org.json syntax, with indices 0 to 2, which the wrap and
     * out-of-range tests rely on.
     */
    static final String QUEUE = "[{id:'content://media/a',title:'A',artist:'Ann'},{id:'content://media/b',title:'B',artist:'Bob'},{id:'content://media/c',title:'C',artist:'Cid'}]";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<>();
    private ServiceController<PlaybackService> controller;
    private MediaMetadata metadata;

    @Before public void deviceFiles() {
        for (String name : new String[]{"a", "b", "c"}) file(name, new MediaInfo(60000, 0));
        // Players are collected across service restarts too, so the volume test can read the
        // player made by the second start.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    static void file(String name, MediaInfo info) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse("content://media/" + name)), info);
    }

    // Starts the service as Android does, with a "play" intent for the queue; the session's metadata
    // is kept as the system would receive it.
    PlaybackService play(String queue, int index) throws Exception {
        controller = Robolectric.buildService(PlaybackService.class, new Intent("play").putExtra("queue", queue).putExtra("index", index)).create();
        // The binder is swapped after create, which must already have built the session field, but
        // before startCommand, so the first track's metadata is captured.
        Field binder = MediaSession.class.getDeclaredField("mBinder");
        binder.setAccessible(true);
        Class<?> session = Class.forName("android.media.session.ISession");
        binder.set(session(), Proxy.newProxyInstance(session.getClassLoader(), new Class<?>[]{session}, (proxy, method, args) -> {
            if (method.getName().equals("setMetadata")) metadata = (MediaMetadata) args[0];
            // Calls other than setMetadata have no effect and return false for boolean methods and
            // null for the rest.
            return method.getReturnType() == boolean.class ? false : null;
        }));
        controller.startCommand(0, 1);
        // Duration.ZERO runs what is already due on the main looper without moving its clock.
        idle(Duration.ZERO);
        return controller.get();
    }

    void send(Intent intent) {
        // withIntent changes the intent the controller delivers, and onStartCommand runs again on
        // the same service instance with start id 2.
        controller.withIntent(intent).startCommand(0, 2);
        idle(Duration.ZERO);
    }

    static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    JSONObject state() {
        return PlaybackService.state(context);
    }

    static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    MediaSession session() throws Exception {
        // The service's private session field is read by reflection, so renaming that field breaks
        // these tests.
        return (MediaSession) field(PlaybackService.class, controller.get(), "session");
    }

    int sessionState() throws Exception {
        // This reads the state last given to setPlaybackState from MediaSession's private field.
        return ((PlaybackState) field(MediaSession.class, session(), "mPlaybackState")).getState();
    }

    Notification notification() {
        // Id 7 is where the tests expect the service's notification.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
    }

    MediaPlayer player() {
        return players.get(players.size() - 1);
    }

    @Test public void playStartsTheChosenTrackAndIgnoresAnIndexOutsideTheQueue() throws Exception {
        play(QUEUE, 1);
        assertEquals(1, state().getInt("index"));
        assertTrue(state().getBoolean("playing"));
        assertEquals(PlaybackState.STATE_PLAYING, sessionState());
        // metadata is what the binder proxy captured. Title and artist come from entry 1 of QUEUE,
        // and the duration of 60000 comes from the shadow media info.
        assertEquals("B", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Bob", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals(60000, metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
        assertEquals("B", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bob", notification().extras.getString(Notification.EXTRA_TEXT));
        // Index 3 is one past the last entry, so the test expects index 1 to be kept and playback
        // to continue.
        send(new Intent("play").putExtra("queue", QUEUE).putExtra("index", 3));
        assertEquals(1, state().getInt("index"));
        assertTrue(state().getBoolean("playing"));
    }

    @Test public void toggleAndPause() throws Exception {
        play(QUEUE, 0);
        send(new Intent("toggle"));
        assertFalse(state().getBoolean("playing"));
        assertEquals(PlaybackState.STATE_PAUSED, sessionState());
        send(new Intent("toggle"));
        assertTrue(state().getBoolean("playing"));
        send(new Intent("pause"));
        assertFalse(state().getBoolean("playing"));
    }

    @Test public void nextAndPrevWrapAndShufflePicksAnother() throws Exception {
        play(QUEUE, 0);
        // prev from index 0 wraps to the last entry, 2, and next from 2 wraps back to 0.
        send(new Intent("prev"));
        assertEquals(2, state().getInt("index"));
        send(new Intent("next"));
        assertEquals(0, state().getInt("index"));
        assertTrue(state().getBoolean("playing"));
        send(new Intent("shuffle").putExtra("enabled", true));
        send(new Intent("next"));
        // With shuffle on, next is expected to leave the current index 0, which with three entries
        // means 1 or 2.
        assertNotEquals(0, state().getInt("index"));
    }

    @Test public void seekIsClampedToTheTrack() throws Exception {
        play(QUEUE, 0);
        send(new Intent("pause"));
        send(new Intent("seek").putExtra("position", 30000L));
        assertEquals(30000, state().getInt("position"));
        send(new Intent("seek").putExtra("position", -500L));
        assertEquals(0, state().getInt("position"));
        // Seeking to -500 clamps to 0, and seeking to 90000, past the 60000 ms length, clamps to
        // 60000.
        send(new Intent("seek").putExtra("position", 90000L));
        assertEquals(60000, state().getInt("position"));
    }

    @Test public void completionFollowsTheRepeatMode() throws Exception {
        play(QUEUE, 1);
        // Moving the clock 61 seconds runs past the 60-second track at index 1, so under the
        // default repeat mode completion moves on to index 2.
        idle(Duration.ofSeconds(61));
        assertEquals(2, state().getInt("index"));
        assertTrue(state().getBoolean("playing"));
        // Completion of the last entry under the default mode stops on index 2 instead of
        // wrapping.
        idle(Duration.ofSeconds(61));
        assertEquals(2, state().getInt("index"));
        assertFalse(state().getBoolean("playing"));
        // Mode 2 lets completion of the last entry wrap to 0. toggle restarts the playback that
        // the end of the queue stopped.
        send(new Intent("repeat").putExtra("mode", 2));
        send(new Intent("toggle"));
        idle(Duration.ofSeconds(61));
        assertEquals(0, state().getInt("index"));
        assertTrue(state().getBoolean("playing"));
        send(new Intent("repeat").putExtra("mode", 1));
        // Mode 1 is expected to set looping on the current MediaPlayer itself.
        assertTrue(player().isLooping());
    }

    @Test public void volumeIsSetAndKeptForTheNextStart() throws Exception {
        play(QUEUE, 0);
        send(new Intent("volume").putExtra("value", 0.5f));
        assertEquals(0.5f, shadowOf(player()).getLeftVolume(), 0);
        // destroy ends the first service. The second play builds a new service and a new player,
        // whose 0.5 volume must come from a saved value.
        controller.destroy();
        play(QUEUE, 0);
        assertEquals(0.5f, shadowOf(player()).getLeftVolume(), 0);
    }

    @Test public void notificationActionsAndStopReachTheService() throws Exception {
        PlaybackService service = play(QUEUE, 0);
        List<String> actions = new ArrayList<>();
        // Each action's PendingIntent is read back through its shadow to get the saved intent's
        // action, and the test fixes the order prev, toggle, next, stop.
        for (Notification.Action action : notification().actions) actions.add(shadowOf(action.actionIntent).getSavedIntent().getAction());
        assertEquals(List.of("prev", "toggle", "next", "stop"), actions);
        // Sending the saved intents acts as pressing the buttons: next moves 0 to 1, prev moves
        // back to 0, toggle pauses, and stop makes the service stop itself.
        send(shadowOf(notification().actions[2].actionIntent).getSavedIntent());
        assertEquals(1, state().getInt("index"));
        send(shadowOf(notification().actions[0].actionIntent).getSavedIntent());
        assertEquals(0, state().getInt("index"));
        send(shadowOf(notification().actions[1].actionIntent).getSavedIntent());
        assertFalse(state().getBoolean("playing"));
        send(shadowOf(notification().actions[3].actionIntent).getSavedIntent());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void mediaSessionCallbacksDriveThePlayer() throws Exception {
        PlaybackService service = play(QUEUE, 0);
        // MediaSession keeps the registered callback inside a handler object, whose own private
        // mCallback field holds the service's MediaSession.Callback.
        Object handler = field(MediaSession.class, session(), "mCallback");
        MediaSession.Callback callback = (MediaSession.Callback) field(handler.getClass(), handler, "mCallback");
        callback.onPause();
        assertFalse(state().getBoolean("playing"));
        callback.onPlay();
        assertTrue(state().getBoolean("playing"));
        callback.onSkipToNext();
        // Skip and seek need the looper drained before the state shows them, while pause and play
        // show at once.
        idle(Duration.ZERO);
        assertEquals(1, state().getInt("index"));
        callback.onSkipToPrevious();
        idle(Duration.ZERO);
        assertEquals(0, state().getInt("index"));
        callback.onSeekTo(1000);
        idle(Duration.ZERO);
        assertEquals(1000, state().getInt("position"));
        callback.onStop();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void audioFocusLossesAndRefusal() throws Exception {
        play(QUEUE, 0);
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The listener is taken from the last audio-focus request the service made.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(manager).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(state().getBoolean("playing"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(state().getBoolean("playing"));
        // A transient loss pauses and the next gain resumes. After a permanent loss, a later gain
        // is expected to leave playback paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(state().getBoolean("playing"));
        // This makes the next focus request fail, so toggle must stay paused and put the focus
        // message in the state.
        shadowOf(manager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        send(new Intent("toggle"));
        assertFalse(state().getBoolean("playing"));
        assertEquals("Другое приложение использует звук. Попробуй снова.", state().getString("error"));
    }

    @Test public void unpluggedHeadphonesPause() throws Exception {
        play(QUEUE, 0);
        // Robolectric delivers the broadcast on the main looper, so the receiver runs only after
        // the idle.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(Duration.ZERO);
        assertFalse(state().getBoolean("playing"));
    }

    @Test public void errorsReachTheState() throws Exception {
        // Text that does not parse as a queue gives the generic start error.
        play("not json", 0);
        assertEquals("Не удалось запустить трек. Попробуй снова.", state().getString("error"));
        // No media info is registered for this URI, so opening it fails, and the test expects the
        // missing-file message.
        play("[{id:'content://media/missing'}]", 0);
        assertEquals("Файл недоступен. Добавь его с устройства заново.", state().getString("error"));
        MediaInfo broken = new MediaInfo(60000, 0);
        // The shadow reports MEDIA_ERROR_UNKNOWN one second into playback, and idling two seconds
        // lets it fire.
        broken.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        file("broken", broken);
        play("[{id:'content://media/broken'}]", 0);
        idle(Duration.ofSeconds(2));
        assertEquals("Трек недоступен или сеть прервалась. Нажми ▶ для повтора.", state().getString("error"));
        // A 50000 ms preparation delay keeps the track loading. The test expects the load timeout
        // to fire within 40 seconds, before preparation would finish at 50.
        file("slow", new MediaInfo(60000, 50000));
        play("[{id:'content://media/slow'}]", 0);
        assertTrue(state().getBoolean("loading"));
        idle(Duration.ofSeconds(40));
        assertEquals("Загрузка заняла слишком много времени. Нажми ▶ ещё раз.", state().getString("error"));
    }

    @Test public void stoppedServiceReportsSavedModes() throws Exception {
        play(QUEUE, 0);
        send(new Intent("repeat").putExtra("mode", 2));
        send(new Intent("shuffle").putExtra("enabled", true));
        // After destroy, no service is running when the state is read, so repeat 2 and shuffle
        // must come from saved storage.
        controller.destroy();
        assertEquals(2, state().getInt("repeat"));
        assertTrue(state().getBoolean("shuffle"));
    }
}
