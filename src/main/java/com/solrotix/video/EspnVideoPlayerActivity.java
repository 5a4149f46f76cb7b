/*
 * Plays either one video or a list of videos in order, in a full-screen activity that hands the
 * actual playback and on-screen controls to a VideoPlayerControl built over the inflated root
 * view. A URL the utilities recognise as a video plays at once. Any other URL is first resolved on
 * a background task that reads a single redirect, and the result plays if it passes the same check
 * or contains the host constant. Three flags (resumed, focused, control resumed) decide when the
 * control's own onResume and onPause are called, so it resumes only once the activity is both
 * resumed and focused. Subclasses receive playback events by overriding the empty hook methods.
 */
package com.solrotix.video;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.solrotix.sharedcomponents.R;
import com.solrotix.utilities.EspnUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EspnVideoPlayerActivity extends AppCompatActivity {

    private static final String TAG = "EspnVideoPlayerActivity";
    public static final String EXTRA_VIDEO_TITLE = "com.solrotix.video.video_player.extra_video_title";
    public static final String EXTRA_SHARE_STRING = "com.solrotix.video.video_player.extra_share_string";
    public static final String EXTRA_VIDEO_DESCRIPTION = "com.solrotix.video.video_player.extra_video_description";
    public static final String EXTRA_VIDEO_URL_LIST = "com.solrotix.video.video_player.extra_video_url_list";
    public static final String EXTRA_VIDEO_IS_SEQUENTIAL_PLAYING = "com.solrotix.video.video_player.extra_video_is_sequential_playing";
    /**
     * Host substring that also makes a resolved URL count as playable in onPostExecute, even when
     * the utilities' video check rejects it.
     */
    private static final String URL_TYPE_BRIGHTCOVE_ONCE_LINK = "once.unicornmedia.com";

    private VideoPlayerControl mControl;
    /**
     * Kept so that onBackPressed can cancel a URL resolution that is still pending.
     */
    private AsyncTask<String, Void, String> mLoadVideoUrlTask;

    private View mRootView;

    /**
     * Read again from the launching intent on every startVideo call. When true, completion either
     * finishes the activity or moves on to the next queued video.
     */
    private boolean mFinishOnCompletion;

    /**
     * mResumed follows the activity lifecycle and mFocused follows window focus. mControlResumed
     * records that mControl.onResume has been called without a matching onPause. The control is
     * resumed only when the first two are true and the third is false.
     */
    private boolean mResumed = false;
    private boolean mFocused = false;
    private boolean mControlResumed = false;
    private boolean mIsVideoSequentialPlaying = false;
    /**
     * Sequential state: mCurrentIndex is the list position now playing (-1 outside sequential
     * mode) and mVideoSize is the list length. mPlayVideoCount counts the videos started so far,
     * incremented in startVideo for direct URLs or in the task's onPreExecute for URLs that must
     * be resolved.
     */
    ArrayList<String> mVideoList = new ArrayList<String>();
    int mCurrentIndex = -1;
    int mVideoSize = 0;
    int mPlayVideoCount = 0;

    @Override
    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);
        setContentView(R.layout.espn_video_player_view);

        mRootView = findViewById(R.id.root);

        Intent intent = getIntent();

        // A URL list extra, as sent by EspnVideoPlayer.sequentialPlay, takes precedence over the
        // intent data. Playback starts at index 0 only when the list is non-empty.
        if (intent != null && intent.hasExtra(EXTRA_VIDEO_URL_LIST)) {
            mVideoList = intent.getStringArrayListExtra(EXTRA_VIDEO_URL_LIST);
            mCurrentIndex = 0;
            mVideoSize = mVideoList.size();
            mIsVideoSequentialPlaying = true;
            if (mVideoSize > 0 && mCurrentIndex != -1 && mIsVideoSequentialPlaying) {
                startVideo(mVideoList.get(mCurrentIndex));
            }
        } else {
            // Single-video mode: the intent data URI, set by EspnVideoPlayer.play, is played if
            // present.
            Uri uri = intent.getData();
            if (uri != null) {
                startVideo(uri.toString());
            }
        }
    }

    private void startVideo(String videoUrl) {

        Log.d(TAG, videoUrl);

        // Defaults to true, so callers must pass the extra as false to keep the activity open
        // after playback ends.
        mFinishOnCompletion = getIntent().getBooleanExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION,
                true);

        // A direct video URL gets its control immediately. The control is resumed here only if
        // resume and focus have both already happened; otherwise onResume or onWindowFocusChanged
        // resumes it later.
        if (EspnUtils.isVideoUrl(videoUrl)) {

            Uri uri = Uri.parse(videoUrl);
            mControl = getVideoPlayerControl(uri);
            if (mIsVideoSequentialPlaying) {
                mPlayVideoCount++;
            }
            if (mFocused && mResumed && !mControlResumed) {
                mControl.onResume();
                mControlResumed = true;
            }

        } else {

            // Resolve the real video URL (following redirects) off the main thread
            mLoadVideoUrlTask = new EspnVideoPlayerAsyncTask().execute(videoUrl);

            // While the URL is resolved, the action bar gets an up button and, when the manifest
            // yields a logo id other than -1, that logo.
            if (getActionBar() != null) {
                getActionBar().setDisplayHomeAsUpEnabled(true);
                if (EspnUtils.loadLogoFromManifest(EspnVideoPlayerActivity.this) != -1) {
                    getActionBar().setLogo(EspnUtils.loadLogoFromManifest(EspnVideoPlayerActivity.this));
                }
            }
        }
    }

    /**
     * Builds a control whose lifecycle callbacks forward to the protected hooks below, and whose
     * onCompletion override chooses between finishing and advancing the sequence.
     */
    private VideoPlayerControl getVideoPlayerControl(Uri uri) {
        return new VideoPlayerControl(mRootView, EspnVideoPlayerActivity.this, uri,
            new VideoPlayerControl.VideoLifecycleCallbacks() {

            @Override
            public void videoLoaded(int videoDuration) {
                onVideoLoaded(videoDuration);
            }

            @Override
            public void scrubbed(int position) {
                onScrubbed(position);
            }

            @Override
            public void playbackStarted(int position) {
                onPlaybackStarted(position);
            }

            @Override
            public void playbackPaused(boolean autoPause, int position) {
                onPlaybackPaused(autoPause, position);
            }

            @Override
            public void playbackCompleted(int position) {
                onPlaybackCompleted(position);
            }

            @Override
            public void bufferingStop() {
                onBufferingCompleted();
            }

            @Override
            public void bufferingStart(int position) {
                onBufferingStarted(position);
            }
        }) {

            @Override
            public void onCompletion() {
                super.onCompletion();

                // With finish-on-completion off, the activity stays on the finished video, even in
                // sequential mode.
                if (mFinishOnCompletion) {
                    if (mIsVideoSequentialPlaying) {
                        finishSequentialPlayingVideo();
                    } else {
                        finish();
                    }
                }
            }
        };
    }

    public void finishSequentialPlayingVideo() {
        // Example with three URLs: the first start makes the count 1, so completion advances to
        // index 1 (count 2), then to index 2 (count 3). The next completion sees 3 >= 3 and
        // finishes.
        if (mPlayVideoCount >= mVideoSize) {
            finish();
        } else {
            mCurrentIndex++;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The finished video's control is released, so startVideo resumes the next one.
                    if (mControlResumed) {
                        mControl.onPause();
                        mControlResumed = false;
                    }
                    // Re-inflating the layout gives the next control a fresh root view rather than
                    // the one the finished control was built over.
                    setContentView(R.layout.espn_video_player_view);
                    mRootView = findViewById(R.id.root);
                    // Stops the index from reading past the end of the list.
                    if (mCurrentIndex < mVideoSize) {
                        startVideo(mVideoList.get(mCurrentIndex));
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_video, menu);

        MenuItem actionItem = menu.findItem(R.id.menu_share);
        // The cast requires the share item in the menu resource to declare a
        // VideoShareActionProvider.
        VideoShareActionProvider actionProvider = (VideoShareActionProvider) MenuItemCompat
                .getActionProvider(actionItem);
        actionProvider
                .setOnSubMenuVisibilityChangedListener(new VideoShareActionProvider.OnSubMenuVisibilityChangedListener() {

                    @Override
                    public void onSubMenuVisibilityChanged(boolean visible) {

                        // The control's screen hiding is paused while the share submenu is visible
                        // and resumed when it closes. mControl can still be null while a URL is
                        // being resolved.
                        if (mControl != null) {

                            if (visible) {
                                mControl.pauseScreenHide();
                            } else {
                                mControl.resumeScreenHide();
                            }
                        }
                    }
                });

        actionProvider
                .setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {

                    @Override
                    public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {

                        // The provider starts the chosen share target itself; the controls may hide again.
                        if (mControl != null) {
                            mControl.resumeScreenHide();
                        }

                        return true;
                    }
                });

        // The share item is shown only when an intent is available to attach to the provider.
        Intent shareIntent = createShareIntent();
        if (shareIntent != null) {
            actionProvider.setShareIntent(shareIntent);
            actionItem.setVisible(true);
        } else {
            actionItem.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    private Intent createShareIntent() {

        // The share text and subject come from the share string and title extras that
        // EspnVideoPlayer puts on the launching intent.
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra(EXTRA_SHARE_STRING));
        i.putExtra(Intent.EXTRA_SUBJECT, getIntent().getStringExtra(EXTRA_VIDEO_TITLE));

        return i;
    }

    @SuppressLint("NewApi")
    @Override
    public void onPause() {
        super.onPause();

        mResumed = false;

        // Pausing the control only when it was resumed keeps its onPause and onResume calls in
        // matched pairs.
        if (mControlResumed && mControl != null) {

            mControl.onPause();

            mControlResumed = false;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();

        mResumed = true;

        // Window focus can arrive before or after onResume, so both callbacks run the same
        // three-flag check.
        if (mFocused && mResumed && !mControlResumed && mControl != null) {
            mControl.onResume();

            mControlResumed = true;
        }
    }

    @Override
    public void onBackPressed() {

        // Cancelling the task means onPostExecute is not delivered, so no control is created after
        // the user leaves.
        if (mLoadVideoUrlTask != null) {
            mLoadVideoUrlTask.cancel(true);
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
        // mControl is passed as the audio focus change listener, so any focus it holds is released
        // when the activity is destroyed.
        am.abandonAudioFocus(mControl);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        mFocused = hasFocus;

        if (mFocused && mResumed && !mControlResumed && mControl != null) {
            mControl.onResume();
            mControlResumed = true;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (mControl != null) {
            // The control reacts to the new configuration before the onOrientationChanged hook
            // runs for subclasses.
            mControl.onConfigurationChanged(newConfig);
        }
        onOrientationChanged();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up button closes the player, the same as the action bar's home item.
        if (item.getItemId() == android.R.id.home) {

            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the current playback position in milliseconds
     * @return The current playback position in milliseconds
     */
    protected int getCurrentPlaybackPosition() {
        // Returns 0 before a control exists, for example while a URL is still being resolved.
        return mControl != null ? mControl.getCurrentPlaybackPosition() : 0;
    }

    /**
     * Returns the duration of the video in milliseconds
     * @return The duration of the video in milliseconds
     */
    protected int getVideoDurationMillis() {
        return mControl != null ? mControl.getVideoDurationMillis() : 0;
    }

    /**
     * The hooks from here to onBufferingCompleted are called through the callbacks built in
     * getVideoPlayerControl. onOrientationChanged is called from onConfigurationChanged.
     */
    protected void onScrubbed(int position) {
        // Override this to receive these events.
    }

    protected void onVideoLoaded(int duration) {
        // Override this to receive these events.
    }

    protected void onPlaybackStarted(int position) {
        // Override this to receive these events.
    }

    protected void onPlaybackPaused(boolean autoPause, int position) {
        // Override this to receive these events.
    }

    protected void onPlaybackCompleted(int position) {
        // Override this to receive these events.
    }

    protected void onBufferingStarted(int position) {
        // Override this to receive these events.
    }

    protected void onBufferingCompleted() {
        // Override this to receive these events.
    }

    protected void onOrientationChanged() {
        // Override this to receive these events.
    }

    /**
     * Reached when resolution fails or yields an unusable URL: it shows the playback error toast
     * and closes the activity.
     */
    private void handleError() {

        Toast.makeText(this, getString(R.string.playback_error), Toast.LENGTH_SHORT).show();
        finish();
    }

    class EspnVideoPlayerAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // URLs that need resolving are counted here, because startVideo counts only direct
            // video URLs.
            if(mIsVideoSequentialPlaying) {
                mPlayVideoCount++;
            }
        }

        @Override
        protected String doInBackground(String... params) {

            return getVideoUrl(params[0]);
        }

        private String getVideoUrl(String callingUrl) {

            HttpURLConnection connection = null;

            try {

                // A null encoded URL returns null, which onPostExecute turns into an error.
                URL urlToCall = EspnUtils.getUrlEncoded(callingUrl);

                if (urlToCall == null) {
                    return null;
                }

                connection = (HttpURLConnection)urlToCall.openConnection();

                // Redirects are not followed, so a 301 or 302 response can be read and its first
                // Location header returned as the real video URL.
                connection.setInstanceFollowRedirects(false);

                int status = connection.getResponseCode();

                if (status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_MOVED_PERM) {
                    Map<String, List<String>> headerFields = connection.getHeaderFields();
                    List<String> locationHeader = headerFields.get("Location");
                    return locationHeader.get(0);
                }

                // Without a redirect, the URL of the connection itself is returned.
                return connection.getURL().toString();

            } catch (IOException e) {

                Log.i(TAG, "URL FOR VIDEO IS NOT AVAILABLE - BAIL OUT");
                if (e.getMessage() != null) {
                    Log.d(TAG, e.getMessage());
                }
                // Any I/O failure yields null, so the error path in onPostExecute runs.
                return null;

            } finally {

                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String videoUrl) {
            super.onPostExecute(videoUrl);

            // Null means encoding or the connection failed. A non-null URL is still rejected if it
            // is not playable or the activity has left the foreground.
            if (videoUrl == null) {

                handleError();

            } else if (!(EspnUtils.isVideoUrl(videoUrl) || videoUrl
                    .contains(URL_TYPE_BRIGHTCOVE_ONCE_LINK)) || !mResumed) {

                // Not a playable URL, or the activity is no longer in the foreground
                handleError();

            } else {

                // mResumed is already true in this branch, so only focus and the control's own
                // state are checked before resuming it.
                Uri uri = Uri.parse(videoUrl);
                mControl = getVideoPlayerControl(uri);
                if (mFocused && !mControlResumed) {
                    mControl.onResume();
                    mControlResumed = true;
                }
            }
        }
    }
}
