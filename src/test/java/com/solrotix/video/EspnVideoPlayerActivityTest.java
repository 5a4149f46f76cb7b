/*
 * Checks EspnVideoPlayerActivity as started from a host activity by EspnVideoPlayer's builder. It
 * covers single clips, ordered lists whose links are resolved by redirect, the media controls,
 * sharing, audio focus, the reported pause position and the error path. start builds the activity
 * from the intent the builder started on host and reports window focus. video then idles the main
 * looper and polls for up to about five seconds until the VideoView has a URI, because a redirect
 * is resolved in the background. Completion is simulated by calling the view's completion
 * listener, and the tests check whether the activity finishes.
 */
package com.solrotix.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.view.SubMenu;
import android.view.View;
import android.widget.VideoView;

import com.solrotix.sharedcomponents.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EspnVideoPlayerActivityTest {

    private static final String CLIP = "https://media.video.example/clips/save.mp4";
    /** Answered by the stand-in (area_video.py) with a 302 to media.video.example/clips/goal-1.mp4. */
    private static final String LINK = "http://link.video.example/v/goal-1";

    /**
     * JUnit makes a new instance for each test, so each test gets a new host with an empty
     * started-activity queue.
     */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    private EspnVideoPlayerActivity start() {
        Intent intent = shadowOf(host).getNextStartedActivity();
        EspnVideoPlayerActivity player =
                Robolectric.buildActivity(EspnVideoPlayerActivity.class, intent).setup().get();
        // Reported by hand after setup; every test that uses start has this called before it looks
        // at the video.
        player.onWindowFocusChanged(true);
        return player;
    }

    /** The player's current video, once it is set (a redirect is resolved in the background). */
    private static ShadowVideoView video(Activity player) throws InterruptedException {
        // Up to 100 rounds of idle, check and a 50 ms sleep, about five seconds. Idling first runs
        // anything the background resolve posted to the main thread.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.surface_view));
            if (video.getVideoURIString() != null) {
                return video;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no video set");
    }

    @Test
    public void playsSharesAndFinishes() throws Exception {
        EspnVideoPlayer.newPlayer(host).setContentUri(Uri.parse(CLIP)).setContentTitle("Save")
                .setShareString("Watch the save").play();
        EspnVideoPlayerActivity player = start();
        ShadowVideoView video = video(player);
        assertEquals(CLIP, video.getVideoURIString());
        // START means play was called on the view.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // Controls show at start, hide once the video plays, come back when the user pauses.
        VideoControls controls = player.findViewById(R.id.controls_wrapper);
        VideoView view = player.findViewById(R.id.surface_view);
        controls.setMediaPlayer(view); // as VideoView does once its MediaPlayer (none here) opens
        controls.setAnchorView(view);
        // The pause button has the platform id android:id/pause and is looked up at run time from
        // the system resources.
        View pause = controls.findViewById(Resources.getSystem().getIdentifier("pause", "id", "android"));
        assertTrue(controls.isShowing());
        // After 300 ms of main-looper time, the controls have hidden on their own while the video
        // plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(controls.isShowing());
        assertEquals(View.GONE, player.findViewById(R.id.progress_indicator).getVisibility());
        pause.performClick();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        assertTrue(controls.isShowing());

        // The share button is the video's provider; its list keeps the controls up and shares.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        // Registers one activity that accepts text/plain sends, so the share list has a single
        // target at index 0.
        shadowOf(player.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(player.getPackageManager()).addIntentFilterForActivity(mail,
                new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        MenuBuilder menu = new MenuBuilder(player);
        // The share provider comes from the player's own options menu, not from the test.
        player.onCreateOptionsMenu(menu);
        VideoShareActionProvider share = (VideoShareActionProvider)
                MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_share));
        // Hidden first, so the next assert shows that opening the share list brings the controls
        // back.
        controls.hide();
        share.subUiVisibilityChanged(true);
        assertTrue(controls.isShowing());
        share.subUiVisibilityChanged(false);

        SubMenu targets = menu.addSubMenu("targets");
        share.onPrepareSubMenu(targets);
        // Item id 0 is the first share target, here the mail activity.
        targets.performIdentifierAction(0, 0);
        Intent sent = shadowOf(player).getNextStartedActivity();
        assertEquals("Watch the save", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(mail, sent.getComponent());
        assertNull(shadowOf(player).getNextStartedActivity()); // started once, not twice

        // Completing the only clip finishes the player.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }

    @Test
    public void playsAListInOrderResolvingRedirects() throws Exception {
        // LINK comes first and must play as the clip it redirects to; CLIP plays second.
        EspnVideoPlayer.newPlayer(host).sequentialPlay(new ArrayList<>(List.of(LINK, CLIP)));
        EspnVideoPlayerActivity player = start();
        ShadowVideoView video = video(player);
        // The redirect target, not LINK itself, is what is set on the view.
        assertEquals("https://media.video.example/clips/goal-1.mp4", video.getVideoURIString());

        video.getOnCompletionListener().onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        // The first completion moves on to CLIP rather than finishing the player.
        assertFalse(player.isFinishing());
        video = video(player);
        assertEquals(CLIP, video.getVideoURIString());
        // The next video plays on after a passing loss of audio focus, as the first did.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(
                (AudioManager) player.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // A transient loss followed by a gain leaves the view in START, still playing.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }

    /** As the platform's VideoView, which has no position once its playback is stopped. */
    @Implements(VideoView.class)
    public static class StoppedVideoView extends ShadowVideoView {
        /**
         * Resets the position to 0 on stop, so a player that stopped before reading its position
         * would report 0 instead of 7.
         */
        @Implementation
        protected void stopPlayback() {
            super.stopPlayback();
            super.seekTo(0);
        }
    }

    /**
     * Records every position passed to onPlaybackPaused; only pausingTellsWhereTheVideoWas builds
     * it.
     */
    public static class Player extends EspnVideoPlayerActivity {
        final List<Integer> paused = new ArrayList<>();

        protected void onPlaybackPaused(boolean autoPause, int position) { paused.add(position); }
    }

    @Test
    @Config(shadows = StoppedVideoView.class)
    public void pausingTellsWhereTheVideoWas() throws Exception {
        EspnVideoPlayer.newPlayer(host).setContentUri(Uri.parse(CLIP)).play();
        ActivityController<Player> controller =
                Robolectric.buildActivity(Player.class, shadowOf(host).getNextStartedActivity());
        Player player = controller.get();
        // Set before setup, so the views are created under the player's theme.
        player.setTheme(R.style.EspnVideoPlayerTheme);
        controller.setup();
        player.onWindowFocusChanged(true);
        ((VideoView) player.findViewById(R.id.surface_view)).seekTo(7500);
        controller.pause();
        // Exactly one report, with the position read before playback was stopped.
        assertEquals(List.of(7), player.paused);
    }

    @Test
    public void aOneUrlListPlays() throws Exception {
        // A one-URL list must still play its URL.
        EspnVideoPlayer.newPlayer(host).sequentialPlay(new ArrayList<>(List.of(CLIP)));
        EspnVideoPlayerActivity player = start();
        assertEquals(CLIP, video(player).getVideoURIString());
    }

    @Test
    public void aLinkToNoVideoShowsTheErrorAndCloses() throws Exception {
        // format=html makes the link lead to something that is not a video.
        EspnVideoPlayer.newPlayer(host).setContentUri(Uri.parse(LINK + "?format=html")).play();
        EspnVideoPlayerActivity player = start();
        // Sleeps, then idles, for up to about five seconds until the failed resolve finishes the
        // player.
        for (int i = 0; i < 100 && !player.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(player.isFinishing());
        // The failure is shown as a toast with the playback_error text.
        assertEquals(player.getString(R.string.playback_error), ShadowToast.getTextOfLatestToast());
    }
}
