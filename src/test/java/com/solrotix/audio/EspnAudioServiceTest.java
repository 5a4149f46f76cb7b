/*
 * Runs EspnAudioService under Robolectric the way clients drive it: start intents through
 * onStartCommand, notification buttons and media keys as PendingIntents, and queries over a
 * Messenger bound to the service. ShadowMediaPlayer is told that both stream URLs last 600 s and
 * take PREPARE_MS to prepare, so play() advances the looper by that much to reach playing.
 * Robolectric only records services started by PendingIntents, so deliverStarted passes them back
 * into onStartCommand. Replies arrive through the main looper, and await idles the looper between
 * probes because the service also does work on other threads.
 */
package com.solrotix.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solrotix.imagecache.EspnImageCacheManager;
import com.solrotix.network.EspnNetRequest;
import com.solrotix.network.EspnNetworkManager;
import com.solrotix.sharedcomponents.R;
import com.solrotix.utilities.volley.EspnRequestManager;
import com.solrotix.widgets.utilities.CombinerSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The audio service driven as callers drive it: start intents, media keys and a Messenger. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EspnAudioServiceTest {
    private static final String OLD_STREAM = "https://stream.radio.example/am-1000.mp3";
    private static final String NEW_STREAM = "https://stream.radio.example/espn-radio.mp3";
    /**
     * Time ShadowMediaPlayer takes to prepare each stream; tests advance the looper by this much
     * after a PLAY.
     */
    private static final int PREPARE_MS = 500;
    private static final String FEED = "https://api.radio.example/v1/stations/espn-radio?apikey=test";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copies of every reply the client Messenger receives, in order; its handler runs on the main
     * looper, so the list changes only while the looper runs.
     */
    private final List<Message> replies = new ArrayList<>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message.obtain(msg) keeps a copy, because the looper recycles the original once
            // handleMessage returns.
            replies.add(Message.obtain(msg));
        }
    });
    private ServiceController<EspnAudioService> controller;
    private EspnAudioService service;

    @Before
    public void setUp() {
        // The request manager and image cache are initialized with the app before the service
        // fetches the feed or thumbnails.
        EspnRequestManager.init(app);
        EspnImageCacheManager.getInstance().init(app);
        for (String url : new String[] {OLD_STREAM, NEW_STREAM}) {
            // Registers each stream with a 600000 ms duration and PREPARE_MS of preparation; a URL
            // that is not registered, such as the closed stream, has no media info.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)),
                    new ShadowMediaPlayer.MediaInfo(600000, PREPARE_MS));
        }
        // create() runs onCreate only; tests deliver start commands themselves through start.
        controller = Robolectric.buildService(EspnAudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        Thread.sleep(300); // lets the notification tasks see the end of playback
        settle();
    }

    private void start(Intent intent) {
        // Always passes flags 0 and start id 1, then idles the looper so whatever the service
        // posted runs before the caller checks.
        service.onStartCommand(intent, 0, 1);
        settle();
    }

    private Intent action(String action) {
        return new Intent(app, EspnAudioService.class).setAction(action);
    }

    /** PLAY shows the loading notification until the stream is prepared. */
    private void play() throws Exception {
        // PLAY carries the stream, a title, an end time one minute ahead and the feed URL; the
        // airing-end test advances past that end time.
        start(action(EspnAudioService.ACTION_PLAY).putExtra(EspnAudioService.TRACK_URL, OLD_STREAM)
                .putExtra(EspnAudioService.TRACK_TITLE, "Pregame")
                .putExtra(EspnAudioService.TRACK_END_TIME, System.currentTimeMillis() + 60000)
                .putExtra(EspnAudioService.API_URL, FEED));
        // 0 waits for the loading notification that shows while the stream prepares.
        awaitNotification(0);
        // Advancing by PREPARE_MS lets the shadow player finish preparing so that playback starts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(PREPARE_MS));
    }

    /** Hands the services started by pending intents and receivers to the service. */
    private void deliverStarted() {
        // Takes every recorded service start in order, including any produced while handling an
        // earlier one, until none is left.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            start(i);
        }
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first probe value that is neither null nor false, idling the looper before each
     * of up to 200 tries spaced 25 ms apart, about 5 s.
     */
    private static <T> T await(Callable<T> probe) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(25);
        }
        fail("timed out");
        return null;
    }

    /** Waits for the notification to show the given play/pause icon, or 0: the loading one. */
    private Notification awaitNotification(int icon) throws Exception {
        return await(() -> {
            Notification n = shadowOf(service).getLastForegroundNotification();
            if (n == null) {
                return null;
            }
            // Inflates the notification's RemoteViews into a throwaway parent so its views can be
            // inspected as drawn.
            View v = n.contentView.apply(app, new FrameLayout(app));
            ImageView button = v.findViewById(R.id.play_pause_button);
            if (icon == 0) {
                // In the loading state only the refresh view is checked, not the play/pause icon.
                return v.findViewById(R.id.refresh).getVisibility() == View.VISIBLE ? n : null;
            }
            return button.getVisibility() == View.VISIBLE
                    && shadowOf(button.getDrawable()).getCreatedFromResId() == icon ? n : null;
        });
    }

    /** The notification's button, as the system would press it. */
    private void press(int requestCode, String action) throws Exception {
        // FLAG_NO_CREATE looks up the PendingIntent the service already made for this request code
        // and action, or gives null; the assert message names the action that has no button.
        PendingIntent button = PendingIntent.getService(app, requestCode, action(action),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        assertNotNull(action, button);
        button.send();
        deliverStarted();
    }

    private Message ask(int what) throws Exception {
        replies.clear();
        Message msg = Message.obtain(null, what);
        msg.replyTo = client;
        // Binds afresh through onBind, sends one message with replyTo set and waits for the newest
        // reply; replies is cleared first so an earlier reply is never taken.
        new Messenger(service.onBind(new Intent())).send(msg);
        return await(() -> replies.isEmpty() ? null : replies.get(replies.size() - 1));
    }

    @Test
    public void playPauseSeekStopFromIntentsAndNotification() throws Exception {
        play();
        Notification n = awaitNotification(R.drawable.notification_pause);
        assertEquals("Pregame", n.tickerText);
        // The notification's channel must exist in NotificationManager, and its tap intent must be
        // immutable.
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(n.getChannelId()));
        assertTrue(shadowOf(n.contentIntent).isImmutable());
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // The service itself must be the listener of the audio focus it requested.
        assertEquals(service, audio.getLastAudioFocusRequest().listener);
        assertEquals(EspnAudioService.STATE_PLAYING, ask(EspnAudioService.MSG_REQUEST_DATA).arg1);

        press(0, EspnAudioService.ACTION_PAUSE);
        awaitNotification(R.drawable.notification_play);
        assertEquals(EspnAudioService.STATE_PAUSED, ask(EspnAudioService.MSG_REQUEST_DATA).arg1);

        start(action(EspnAudioService.ACTION_PLAY_PAUSE));
        assertEquals(EspnAudioService.STATE_PLAYING, ask(EspnAudioService.MSG_REQUEST_DATA).arg1);
        // Progress is in milliseconds, so a 30 s seek must move it at least 30000 past the earlier
        // reading.
        int before = ask(EspnAudioService.MSG_REQUEST_PLAYER_PROGRESS).getData().getInt(EspnAudioService.PLAYER_PROGRESS);
        start(action(EspnAudioService.ACTION_SEEK).putExtra(EspnAudioService.SEEK_DURATION, 30));
        assertTrue(ask(EspnAudioService.MSG_REQUEST_PLAYER_PROGRESS).getData().getInt(EspnAudioService.PLAYER_PROGRESS) >= before + 30000);

        press(1, EspnAudioService.ACTION_STOP);
        Thread.sleep(500); // the notification tasks still running see the stop
        settle();
        // Stop must end the foreground state, stop the service and abandon audio focus, while the
        // Messenger still answers STATE_STOPPED.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(service, audio.getLastAbandonedAudioFocusListener());
        assertEquals(EspnAudioService.STATE_STOPPED, ask(EspnAudioService.MSG_REQUEST_DATA).arg1);
    }

    @Test
    public void mediaKeysReachTheServiceThroughTheRemoteControlClient() throws Exception {
        play();
        // Each key must leave the service in the paired state; the order matters, since PLAY_PAUSE
        // only pauses because the step before left it playing.
        int[][] keyAndState = {{KeyEvent.KEYCODE_MEDIA_PAUSE, EspnAudioService.STATE_PAUSED},
                {KeyEvent.KEYCODE_MEDIA_PLAY, EspnAudioService.STATE_PLAYING},
                {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, EspnAudioService.STATE_PAUSED},
                {KeyEvent.KEYCODE_MEDIA_STOP, EspnAudioService.STATE_STOPPED}};
        for (int[] pair : keyAndState) {
            // Read again every round, as the field the service keeps.
            RemoteControlClient remote = ReflectionHelpers.getField(service, "mRemoteControlClient");
            // As the system sends a media key: the client's PendingIntent with the key filled in.
            remote.getRcMediaIntent().send(app, 0, new Intent()
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, pair[0])));
            // Settling runs whatever the PendingIntent delivered, and deliverStarted hands any
            // service start it caused to onStartCommand.
            settle();
            deliverStarted();
            assertEquals(pair[1], ask(EspnAudioService.MSG_REQUEST_DATA).arg1);
        }
    }

    @Test
    public void messengerClientGetsStateProgressAndTicks() throws Exception {
        // Before any PLAY, the service reports the stopped state.
        assertEquals(EspnAudioService.STATE_STOPPED, ask(EspnAudioService.MSG_REQUEST_DATA).arg1);
        play();
        Message state = ask(EspnAudioService.MSG_REQUEST_DATA);
        // Replies carry their own what codes: the test expects 8 in answer to a data request and
        // 12 in answer to a progress request.
        assertEquals(8, state.what);
        assertEquals(EspnAudioService.STATE_PLAYING, state.arg1);
        assertEquals(OLD_STREAM, state.getData().getString(EspnAudioService.TRACK_URL));
        assertEquals(FEED, state.getData().getString(EspnAudioService.API_URL));
        Message progress = ask(EspnAudioService.MSG_REQUEST_PLAYER_PROGRESS);
        assertEquals(12, progress.what);
        assertEquals(600000, progress.getData().getInt(EspnAudioService.PLAYER_DURATION));
        MediaPlayer player = ReflectionHelpers.getField(service, "mMediaPlayer");
        MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
        replies.clear();
        // Two buffering updates, 40 and 100, must each push a reply to the client without a
        // request, the first with what 5 and the second with 6.
        buffering.onBufferingUpdate(player, 40);
        buffering.onBufferingUpdate(player, 100);
        assertEquals(5, await(() -> replies.size() == 2 ? replies.get(0) : null).what);
        assertEquals(6, replies.get(1).what);

        Messenger messenger = new Messenger(service.onBind(new Intent()));
        replies.clear();
        // Subscribes with arg1 50; at least three replies, each with what 13, must arrive while
        // the looper idles.
        messenger.send(Message.obtain(null, EspnAudioService.MSG_REQUEST_SUBSCRIBE_PROGRESS, 50, 0));
        await(() -> replies.size() >= 3);
        for (Message tick : replies) {
            assertEquals(13, tick.what);
        }
        messenger.send(Message.obtain(null, EspnAudioService.MSG_REQUEST_SUBSCRIBE_PROGRESS_CANCEL));
        settle();
        Thread.sleep(100); // a tick already running when the timer is cancelled still arrives
        settle();
        replies.clear();
        // After the clear, 200 ms more with the looper run must bring no tick, which shows the
        // cancel took effect.
        Thread.sleep(200);
        settle();
        assertTrue(replies.isEmpty());
    }

    @Test
    public void airingEndRefreshesStreamHeadlineEndAndThumbnailFromTheFeed() throws Exception {
        play();
        awaitNotification(R.drawable.notification_pause);
        ask(EspnAudioService.MSG_REQUEST_DATA);
        // 66 s of looper time passes the end time set one minute after PLAY; the service must then
        // send a track update with what 9 and a new, non-empty headline.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(66));
        Message updated = await(() -> replies.stream().filter(m -> m.what == 9).findFirst().orElse(null));
        String headline = updated.getData().getString(EspnAudioService.TRACK_TITLE);
        assertTrue(headline, !"Pregame".equals(headline) && !headline.isEmpty());

        Bundle state = ask(EspnAudioService.MSG_REQUEST_DATA).getData();
        assertEquals(NEW_STREAM, state.getString(EspnAudioService.TRACK_URL));
        long end = state.getLong(EspnAudioService.TRACK_END_TIME);
        // The new end time must lie in the future and be a whole multiple of 1800000 ms, that is
        // 30 minutes.
        assertTrue(end > System.currentTimeMillis() && end % 1800000 == 0);
        String square = state.getString(EspnAudioService.TRACK_SQUARE_THUMBNAIL_URL);
        assertTrue(square, square.startsWith("https://images.radio.example/shows/"));

        await(() -> headline.equals(shadowOf(service).getLastForegroundNotification().tickerText));
        // The collapsed thumbnail size in pixels is added to the square URL, and the test expects
        // the cached bitmap under that sized URL.
        CombinerSettings size = CombinerSettings.createNew();
        int px = (int) app.getResources().getDimension(R.dimen.on_air_thumbnail_collapsed);
        size.setWidth(px);
        size.setHeight(px);
        assertNotNull(EspnImageCacheManager.getInstance().getBitmap(size.addSettingsToUrl(square)));
        assertNotNull(EspnImageCacheManager.getInstance().getBitmap(
                state.getString(EspnAudioService.TRACK_HD_THUMBNAIL_URL)));
    }

    /**
     * Starts NEW_STREAM with only a title, waits for the notification's ticker to show that title,
     * then for the pause icon.
     */
    private Notification playNew(String title) throws Exception {
        start(action(EspnAudioService.ACTION_PLAY).putExtra(EspnAudioService.TRACK_URL, NEW_STREAM)
                .putExtra(EspnAudioService.TRACK_TITLE, title));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(PREPARE_MS));
        await(() -> title.equals(shadowOf(service).getLastForegroundNotification().tickerText));
        return awaitNotification(R.drawable.notification_pause);
    }

    @Test
    public void aNewTrackWhilePausedPlaysTheNewStream() throws Exception {
        play();
        awaitNotification(R.drawable.notification_pause);
        press(0, EspnAudioService.ACTION_PAUSE);
        awaitNotification(R.drawable.notification_play);
        playNew("Postgame");
        MediaPlayer player = ReflectionHelpers.getField(service, "mMediaPlayer");
        // The player's data source must now be the new stream, not the paused old one.
        assertEquals(DataSource.toDataSource(app, Uri.parse(NEW_STREAM)), shadowOf(player).getDataSource());
        assertEquals(NEW_STREAM, ask(EspnAudioService.MSG_REQUEST_DATA).getData().getString(EspnAudioService.TRACK_URL));
    }

    @Test
    public void theNotificationOpensTheCurrentTrack() throws Exception {
        play();
        awaitNotification(R.drawable.notification_pause);
        Notification n = playNew("Postgame");
        // The notification's saved tap intent must name the track now playing, not the first one.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(NEW_STREAM, tap.getStringExtra(EspnAudioService.TRACK_URL));
        assertEquals("Postgame", tap.getStringExtra(EspnAudioService.TRACK_TITLE));
    }

    @Test
    public void aStreamThatCannotBeOpenedReportsAnError() throws Exception {
        ask(EspnAudioService.MSG_REQUEST_DATA);
        replies.clear();
        // replies was filled by ask and then cleared, so any reply with what 10 found here came
        // from this PLAY of a URL with no media info.
        start(action(EspnAudioService.ACTION_PLAY).putExtra(EspnAudioService.TRACK_URL, "https://stream.radio.example/closed.mp3"));
        assertTrue(replies.stream().anyMatch(m -> m.what == 10));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(EspnAudioService.STATE_STOPPED, ask(EspnAudioService.MSG_REQUEST_DATA).arg1);
    }

    @Test
    public void tasksOnTheSerialExecutorRunWhileAudioPlays() throws Exception {
        play();
        awaitNotification(R.drawable.notification_pause);
        EspnNetRequest[] done = new EspnNetRequest[1];
        // A network request made while audio plays must still complete with success.
        EspnNetworkManager.getInstance().makeRequest(app, new EspnNetRequest(app, r -> done[0] = r, FEED), true, null);
        assertTrue(await(() -> done[0]).mSuccess);
    }
}
