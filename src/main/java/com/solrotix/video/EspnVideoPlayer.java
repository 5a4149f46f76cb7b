package com.solrotix.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the intent that opens the player activity. Each setter returns this, so calls can be
 * chained before play() or sequentialPlay().
 */
public class EspnVideoPlayer {

    private Context mContext;
    private Uri mContentUri;
    private String mTitle;
    private String mShareString;
    private HashMap<String, String> mExtras;

    protected EspnVideoPlayer(Context context) {
        mContext = context;
        mExtras = new HashMap<String, String>();
    }

    /**
     * Factory method for obtaining a new player
     * @param context The context to use
     * @return A new instance
     */
    public static EspnVideoPlayer newPlayer(Context context) {
        return new EspnVideoPlayer(context);
    }

    /**
     * Plays the video content
     */
    public void play() {
        Intent intent = new Intent(mContext, getVideoPlayerActivityClass());
        intent.setDataAndType(mContentUri, "video/*");

        // Custom extras go in first. The title and share string are put afterwards, so they
        // replace any custom extra that uses the same key. They are added even when null.
        for (Map.Entry<String, String> entry : mExtras.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }

        intent.putExtra(EspnVideoPlayerActivity.EXTRA_VIDEO_TITLE, mTitle);
        intent.putExtra(EspnVideoPlayerActivity.EXTRA_SHARE_STRING, mShareString);

        mContext.startActivity(intent);
    }

    /**
     * The list must have at least one URL, because the first entry becomes the intent data. No
     * title or share string is sent on this path.
     */
    public void sequentialPlay(ArrayList<String> videoUrlList) {
        Intent intent = new Intent(mContext, getVideoPlayerActivityClass());
        intent.setDataAndType(Uri.parse(videoUrlList.get(0)), "video/*");

        for (Map.Entry<String, String> entry : mExtras.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }

        intent.putStringArrayListExtra(EspnVideoPlayerActivity.EXTRA_VIDEO_URL_LIST, videoUrlList);
        mContext.startActivity(intent);
    }

    /**
     * Override this to return a different activity class to handle video playback.
     * @return The activity class that will handle video playback
     */
    protected Class<? extends EspnVideoPlayerActivity> getVideoPlayerActivityClass() {
        return EspnVideoPlayerActivity.class;
    }

    /**
     * Sets the URI of the content to play
     * @param uri The content's URI
     */
    public EspnVideoPlayer setContentUri(Uri uri) {
        mContentUri = uri;
        return this;
    }

    /**
     * Sets the title of this content
     * @param title The title of this content
     */
    public EspnVideoPlayer setContentTitle(String title) {
        mTitle = title;
        return this;
    }

    /**
     * Sets the share string for this content
     * @param shareString The string to be used for sharing
     */
    public EspnVideoPlayer setShareString(String shareString) {
        mShareString = shareString;

        return this;
    }

    /**
     * Puts a single extra into the intent passed to start the player activity
     * @param key The key of the extra
     * @param value The value of the extra (String)
     */
    public EspnVideoPlayer putStringIntentExtra(String key, String value) {
        // A repeated key replaces the earlier value.
        mExtras.put(key, value);

        return this;
    }
}
