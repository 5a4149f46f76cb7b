package com.solrotix.video;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.solrotix.sharedcomponents.R;
import com.solrotix.utilities.ui.SystemUiHelper;

/**
 * A Video Player Control that loads the video, adds audio focus listeners, and
 * handles the layout for media control.  This class is also aware of UI visibility and whether to display the UI or not.
 *
 * This class also communicates playback status to clients via {@link VideoPlayerControl.VideoLifecycleCallbacks}.
 * */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class VideoPlayerControl implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnPreparedListener {

    private static final String TAG = "ESPNVideoPlayerControl";
   

    /**
     * All times passed to these callbacks are whole seconds, truncated from milliseconds (1999 ms
     * becomes 1).
     */
    interface VideoLifecycleCallbacks {
        public void bufferingStart(int playheadTimeSeconds);
        public void bufferingStop();
        public void playbackPaused(boolean userInitiated, int playheadTimerSeconds);
        public void playbackStarted(int playheadTimerSeconds);
        public void scrubbed(int playheadTimerSeconds);
        public void videoLoaded(int videoDurationSeconds);
        public void playbackCompleted(int playheadTimeSeconds);
    }

    private final VideoLifecycleCallbacks mCallbacks;
    private final VideoView mVideoView;
    private final View mProgressView;
    private VideoControls mMediaController;
    private final Uri mUri;
    /**
     * A value of -1 means not paused; onResume reloads the video only when this is 0 or more, so
     * onPause clamps negative positions to 0 rather than leaving the sentinel.
     */
    private int mPositionWhenPaused = -1;  // used to store the time position when the device lifecycle causes the video to
                                            // stop.  This way, we can resume at the correct time whenever we resume the activity
                                            // itself.
    private boolean mBuffering;
    private boolean mResumed;
    private boolean mPauseScreenHide;
    
    /**
     * Setup all the callbacks, lifecycle listeners, etc.
     *
     * @param rootView the root view of the layout, in order to find the {@link android.widget.VideoView} and progress indicator views
     * @param activity the activity which applies the View as its controlling view
     * @param uri the location on disk or online of the video to display
     * @param callbacks {@link VideoPlayerControl.VideoLifecycleCallbacks} notified of playback status changes
     */
    VideoPlayerControl(View rootView, Activity activity, Uri uri, VideoLifecycleCallbacks callbacks) {
        mCallbacks = callbacks;
        mVideoView = (VideoView) rootView.findViewById(R.id.surface_view);
        mProgressView = rootView.findViewById(R.id.progress_indicator);
        mMediaController = (VideoControls) rootView.findViewById(R.id.controls_wrapper);
        mUri = uri;

        mVideoView.setOnErrorListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnPreparedListener(this);
        mMediaController.setOnTouchListener(mDelayHideTouchListener);
        mMediaController.setOnScrubListener(new VideoControls.OnScrubListener() {
            @Override
            public void onScrub() {
                if(mCallbacks != null) {
                    mCallbacks.scrubbed(mVideoView.getCurrentPosition() / 1000);
                }
            }
        });
        mMediaController.setOnPlayPauseListener(new VideoControls.OnPlayPauseListener() {
            @Override
            public void onPlayPause(boolean playing) {
                if(mCallbacks != null) {
                    if(!playing) {
                        mCallbacks.playbackPaused(false, mVideoView.getCurrentPosition() / 1000);
                    } else {
                        mCallbacks.playbackStarted(mVideoView.getCurrentPosition() / 1000);
                    }
                }
            }
        });

        if (mVideoView.isPlaying()) {
            mVideoView.stopPlayback();
            if(mCallbacks != null) {
                mCallbacks.playbackPaused(true, mVideoView.getCurrentPosition() / 1000);
            }
        }

        mVideoView.setMediaController(mMediaController);

        mVideoView.setVideoURI(mUri);
        mVideoView.requestFocus();

        // request Android to pause any playback that might be happening in the background
        Intent i = new Intent(SERVICECMD);
        i.putExtra(CMDNAME, CMDPAUSE);
        activity.sendBroadcast(i);

        mSystemUiHelper = new SystemUiHelper(activity, 2,
                0);
        mSystemUiHelper.show();
        mMediaController.show();
        mSystemUiHelper.delayHide(AUTO_HIDE_DELAY_MILLIS);
        mMediaController.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Any flag other than SYSTEM_UI_FLAG_VISIBLE counts as hidden.
                boolean visible = visibility == View.SYSTEM_UI_FLAG_VISIBLE;
                if (visible) {
                    delayedHide(AUTO_HIDE_DELAY_MILLIS);
                }
                if (visible && !mMediaController.isShowing()) {
                    mMediaController.show();
                } else if (!visible && mMediaController.isShowing()) {
                    mMediaController.hide();
                }
            }
        });
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int focusResult = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Playback starts only when focus is granted. Otherwise nothing starts here, and since
        // mResumed is still false, a later AUDIOFOCUS_GAIN will not start it either.
        if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            startPlayback();
        }
    }
    
    /**
     * Release all the currently playing video, bubble up the callbacks, and remove all live callbacks from the queue
     */
    public void onPause() {
        // Cleared first so an AUDIOFOCUS_GAIN arriving after this point cannot restart playback.
        mResumed = false;
        // Drops both the hide runnable and the playing checker; onResume posts the checker again.
        mHandler.removeCallbacksAndMessages(null);
        mPositionWhenPaused = mVideoView.getCurrentPosition();
        if (mPositionWhenPaused < 0) {
            mPositionWhenPaused = 0;
        }
        mVideoView.stopPlayback();
        if(mCallbacks != null) {
            mCallbacks.playbackPaused(true, mPositionWhenPaused / 1000);
        }
    }

    /**
     * Resume the video where it was last paused
     */
    public void onResume() {
        mResumed = true;
        // If mPositionWhenPaused has not been set, have not paused
        if (mPositionWhenPaused >= 0) {
            mVideoView.setOnErrorListener(this);
            mVideoView.setOnCompletionListener(this);
            mVideoView.setMediaController(mMediaController);
            mVideoView.setVideoURI(mUri);
            // The seek is made on the freshly set URI, so playback restarts from the saved
            // millisecond position rather than from zero.
            mVideoView.seekTo(mPositionWhenPaused);
            // Reset so a second onResume without an onPause does not reload the video.
            mPositionWhenPaused = -1;
            mVideoView.requestFocus();
            mMediaController.show();
            mHandler.postDelayed(mPlayingChecker, 250);
        }
    }

    /**
     * When an error occurs, stop the pending callbacks and hide the progress indicator
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Stops the playing checker so it no longer reposts against a failed player.
        mHandler.removeCallbacksAndMessages(null);
        mProgressView.setVisibility(View.GONE);

        // Returning false reports the error as unhandled to the MediaPlayer/VideoView error
        // handling.
        return false;
    }

    /**
     * When the video has completed, be sure to bubble up the fact
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        onCompletion();
    }

    /**
     * When the video has completed, be sure to bubble up the fact
     */
    public void onCompletion() {
        AudioManager audioManager = (AudioManager)mVideoView.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Giving up focus here means no further focus changes are delivered for this player until
        // focus is requested again.
        audioManager.abandonAudioFocus(this);
        if(mCallbacks != null) {
            mCallbacks.playbackCompleted(mVideoView.getCurrentPosition() / 1000);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * Handle pauses or resumes due to audio focus changes from Android
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch(focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                if(mVideoView.isPlaying()) {
                    mVideoView.pause();
                    if(mCallbacks != null) {
                        mCallbacks.playbackPaused(true, mVideoView.getCurrentPosition()/1000);
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if(mVideoView.isPlaying()) {
                    mVideoView.pause();
                    if(mCallbacks != null) {
                        mCallbacks.playbackPaused(true, mVideoView.getCurrentPosition()/1000);
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                    // Resumes only while the activity is resumed, so focus regained in the
                    // background does not start playback. No checker is posted here; this relies
                    // on the loop already running.
                    if(!mVideoView.isPlaying() && mResumed) {
                        mVideoView.start();
                        if(mCallbacks != null) {
                            mCallbacks.bufferingStart(mVideoView.getCurrentPosition() / 1000);
                        }
                        mBuffering = true;
                    }
                break;
        }
    }

    /**
     * Once the video is loaded, grab the duration information
     * */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if(mCallbacks != null) {
            mCallbacks.videoLoaded(mp.getDuration() /1000);
        }    }

    /* ==================================================================
     * ==================================================================
     * HELPER METHODS
     * ==================================================================*/

    public static String formatDuration(Context context, int duration) {
        // Input is in milliseconds. For example, 3725000 becomes 3725 s, which is 1 h 2 min 5 s
        // and is formatted with details_hms. An input of 125000 gives 0 h, so details_ms is used
        // with 2 min 5 s.
        duration /= 1000;
        final int hours = duration / (60 * 60);
        final int minutes = (duration - hours * 60 * 60) / 60;
        final int seconds = duration - (hours * 60 * 60 + minutes * 60);

        String display;
        if (hours == 0) {
            display = String.format(context.getString(R.string.details_ms), minutes, seconds);
        } else {
            display = String.format(context.getString(R.string.details_hms), hours, minutes, seconds);
        }
        return display;
    }

    public int getCurrentPlaybackPosition() {
        // Returns 0 when the surface view was not found in the layout.
        return mVideoView != null ? mVideoView.getCurrentPosition() : 0;
    }

    public int getVideoDurationMillis() {
        return mVideoView != null ? mVideoView.getDuration() : 0;
    }

    /**
     * Keeps the controls and system UI on screen; mHideRunnable checks the flag and postpones
     * hiding until resumeScreenHide clears it.
     */
    public void pauseScreenHide() {
        mPauseScreenHide = true;
        mMediaController.show();
        mSystemUiHelper.show();

    }

    /**
     * Resume the dynamic screen hide after the media controller is closed
     */
    public void resumeScreenHide() {
        mPauseScreenHide = false;
    }









    
    /* ==================================================================
     * ==================================================================
     * THREAD METHODS
     * ==================================================================
     * ================================================================*/

    /**
     * Shows and hides the system UI.
     * */
    private SystemUiHelper mSystemUiHelper;

    final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            // While paused, or while pauseScreenHide is in effect, the UI stays up and the hide is
            // rescheduled instead.
            if(mVideoView.isPlaying() && !mPauseScreenHide) {
                mMediaController.hide();
                mSystemUiHelper.hide();
            } else {
                mSystemUiHelper.delayHide(AUTO_HIDE_DELAY_MILLIS);
            }
        }
    };

    /**
     * Delays the amount of numMillis before hiding the MediaController UI
     * @param numMillis the delay in milliseconds
     */
    private void delayedHide(int numMillis) {
        mMediaController.show();
        // Removing the pending hide first means repeated calls restart the delay instead of
        // stacking hides.
        mHandler.removeCallbacks(mHideRunnable);
        mHandler.postDelayed(mHideRunnable, numMillis);
    }

    /**
     * Start the playback and inform the callbacks that we have started buffering, if the video is paused
     */
    private void startPlayback() {
        if(!mVideoView.isPlaying()) {
            mVideoView.start();
            if(mCallbacks != null) {
                mCallbacks.bufferingStart(mVideoView.getCurrentPosition() / 1000);
            }
            mBuffering = true;
        }
        // The first check runs 250 ms after start, then every 500 ms after that.
        mHandler.postDelayed(mPlayingChecker, 250);
    }


    /**
     * The runnable that periodically checks whether playback has started and updates the
     * progress indicator, the controls and the buffering callbacks accordingly.
     * */
    private final Runnable mPlayingChecker = new Runnable() {
        @Override
        public void run() {
            if (mVideoView.isPlaying()) {
                // The first tick that sees playback removes the progress indicator, and also hides
                // the UI if it is showing.
                if (mProgressView.getVisibility() == View.VISIBLE) {
                    mProgressView.setVisibility(View.GONE);
                    if (mSystemUiHelper.isShowing()) {
                        mSystemUiHelper.hide();
                        mMediaController.hide();
                    }
                }
                if (mSystemUiHelper.isOlderVersion()) {
                    mSystemUiHelper.show();
                }
                // Set by every start() call and cleared on the first tick that sees playback.
                // bufferingStop, videoLoaded and playbackStarted therefore fire once per start, up
                // to 500 ms after playback actually begins.
                if (mBuffering) {
                    mBuffering = false;
                    if(mCallbacks != null) {
                        mCallbacks.bufferingStop();
                        mCallbacks.videoLoaded(mVideoView.getDuration() / 1000);
                        mCallbacks.playbackStarted(mVideoView.getCurrentPosition() / 1000);
                    }
                }
            } else {
                // While not playing, the system UI and controls are forced back on screen each
                // tick.
                if (!mSystemUiHelper.isShowing()) {
                    mSystemUiHelper.show();
                    mMediaController.show();
                }
            }
            // Reposts itself every 500 ms with no stop condition; only
            // removeCallbacksAndMessages(null) in onPause or onError ends the loop.
            mHandler.postDelayed(mPlayingChecker, 500);
        }
    };

    /**
     * When the Controls are touched, show them and restart the autohide timer for the controls
     */
    final View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            mSystemUiHelper.show();
            mMediaController.show();
            mSystemUiHelper.delayHide(AUTO_HIDE_DELAY_MILLIS);
            // If this is an older version of Android, show the controls on a touch
            if(mSystemUiHelper.isOlderVersion()) {
                mSystemUiHelper.show();
            }
            // Returns false so the touch is not consumed and the controls still receive it.
            return false;
        }
    };


    private static final String CMDNAME = "command";
    private static final String CMDPAUSE = "pause";
    private static final String SERVICECMD = "com.android.music.musicservicecommand";

    private final Handler mHandler = new Handler();

    /**
     * The number of milliseconds to wait after
     * user interaction before hiding the system UI.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    private static final boolean AUTO_HIDE = true;
}
