package com.solrotix.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.MediaController;

/**
 * The player's play/pause, seek and time bar, laid out in the player's own layout (id
 * controls_wrapper): it shows and hides in place instead of in a window of its own, and tells its
 * listeners when the user scrubs or presses play/pause.
 */
public class VideoControls extends MediaController {

    public interface OnScrubListener {
        void onScrub();
    }

    public interface OnPlayPauseListener {
        void onPlayPause(boolean playing);
    }

    private OnScrubListener mOnScrubListener;
    private OnPlayPauseListener mOnPlayPauseListener;

    public VideoControls(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrubListener(OnScrubListener listener) {
        mOnScrubListener = listener;
    }

    public void setOnPlayPauseListener(OnPlayPauseListener listener) {
        mOnPlayPauseListener = listener;
    }

    /** Builds the bar inside this view; no anchor is kept, so the bar never opens a window. */
    @Override
    public void setAnchorView(View view) {
        removeAllViews();
        addView(makeControllerView(), new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /** The user's seeks and play/pause presses reach the player through here. */
    @Override
    public void setMediaPlayer(final MediaPlayerControl player) {
        super.setMediaPlayer(new MediaPlayerControl() {
            public void start() {
                player.start();
                if (mOnPlayPauseListener != null) {
                    mOnPlayPauseListener.onPlayPause(true);
                }
            }

            public void pause() {
                player.pause();
                if (mOnPlayPauseListener != null) {
                    mOnPlayPauseListener.onPlayPause(false);
                }
            }

            public void seekTo(int pos) {
                player.seekTo(pos);
                if (mOnScrubListener != null) {
                    mOnScrubListener.onScrub();
                }
            }

            public int getDuration() {
                return player.getDuration();
            }

            public int getCurrentPosition() {
                return player.getCurrentPosition();
            }

            public boolean isPlaying() {
                return player.isPlaying();
            }

            public int getBufferPercentage() {
                return player.getBufferPercentage();
            }

            public boolean canPause() {
                return player.canPause();
            }

            public boolean canSeekBackward() {
                return player.canSeekBackward();
            }

            public boolean canSeekForward() {
                return player.canSeekForward();
            }

            public int getAudioSessionId() {
                return player.getAudioSessionId();
            }
        });
    }

    /** Shows the bar until hide(): the player (VideoPlayerControl) decides when it hides. */
    @Override
    public void show(int timeout) {
        setVisibility(VISIBLE);
    }

    @Override
    public void hide() {
        setVisibility(GONE);
    }

    @Override
    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }
}
