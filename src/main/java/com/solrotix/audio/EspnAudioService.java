/*
 * Streams one audio track through MediaPlayer in a started, bound service, keeps an ongoing
 * foreground notification with play/pause and cancel buttons, and reports state changes to one
 * client Messenger. Intents in onStartCommand drive playback; IncomingHandler answers client
 * Messages and records the replyTo Messenger that sendReplyMessage writes to. A play request runs
 * updateTrack, startPlayback and prepareMediaPlayer, and the asynchronous prepare ends in
 * onPrepared, which gains audio focus and calls startPlayback again now that a player exists. Just
 * after the show's end time a Handler fetches station data from the API URL, which can replace the
 * stream URL, title, thumbnails and end time. An optional Timer pushes position and duration at a
 * client-chosen period.
 */
package com.solrotix.audio;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.solrotix.audio.json.JSStation;
import com.solrotix.audio.json.response.RadioResponse;
import com.solrotix.audio.utils.DateHelper;
import com.solrotix.audio.utils.NetUtils;
import com.solrotix.data.JsonParser;
import com.solrotix.imagecache.EspnImageCacheManager;
import com.solrotix.imagecache.ImageUtil;
import com.solrotix.sharedcomponents.R;
import com.solrotix.widgets.utilities.CombinerSettings;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class EspnAudioService extends Service
  implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener
{
  /**
   * Message.what codes a client sends to IncomingHandler. Replies back to the client use a
   * separate set of what codes, 0 to 14, written as literals in the methods that send them.
   */
  public static final int MSG_REQUEST_DATA = 1;
  public static final int MSG_REQUEST_PLAYER_PROGRESS = 2;
  public static final int MSG_REQUEST_SUBSCRIBE_PROGRESS = 3;
  public static final int MSG_REQUEST_SUBSCRIBE_PROGRESS_CANCEL = 4;
  /**
   * Intent actions matched in onStartCommand; SetNotificationTask builds its button intents from
   * the same constants, so the notification buttons reach the same code paths as outside callers.
   */
  protected static final String ACTION_PLAY = "com.solrotix.audio.action.PLAY";
  protected static final String ACTION_STOP = "com.solrotix.audio.action.STOP";
  protected static final String ACTION_PAUSE = "com.solrotix.audio.action.PAUSE";
  protected static final String ACTION_PLAY_PAUSE = "com.solrotix.audio.action.PLAY_PAUSE";
  protected static final String ACTION_SEEK = "com.solrotix.audio.action.SEEK";
  /**
   * The extra keys below are also written out as literal strings throughout this class, so
   * changing a value here means changing every matching literal as well, or intents and bundles
   * stop matching.
   */
  public static final String API_URL = "com.solrotix.audio.apiUrl";
  protected static final String PLAYING_STATE = "com.solrotix.audio.playing_state";
  protected static final String TRACK_URL = "com.solrotix.audio.track_url";
  protected static final String TRACK_END_TIME = "com.solrotix.audio.track_end_time";
  /**
   * Playback states sent in arg1 of the reply to MSG_REQUEST_DATA.
   */
  public static final int STATE_PAUSED = 2;
  public static final int STATE_STOPPED = 1;
  public static final int STATE_PLAYING = 4;
  public static final int STATE_LOADING = 3;
  protected static final String TRACK_TITLE = "com.solrotix.audio.track_title";
  protected static final String TRACK_DESCRIPTION = "com.solrotix.audio.track_description";
  protected static final String TRACK_HD_THUMBNAIL_URL = "com.solrotix.audio.track_hd_thumbnail_url";
  protected static final String TRACK_SQUARE_THUMBNAIL_URL = "com.solrotix.audio.track_square_thumbnail_url";
  protected static final String NOTIFICATION_ACTIVITY_NAME = "com.solrotix.audio.notification_activity_name";
  protected static final String NOTIFICATION_ACTIVITY_URI = "com.solrotix.audio.notification_activity_uri";
  protected static final String NOTIFICATION_BROADCAST_NAME = "com.solrotix.audio.notification_broadcast_name";
  private static final String RADIO_API_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
  private static final int NOTIFICATION_ID = 101;
  protected static final String STOP_ON_PAUSE = "com.solrotix.audio.stop_on_pause";
  protected static final String STOP_FROM_NOTIFICATION = "com.solrotix.audio.stop_from_notification";
  protected static final String CLEAR_NOTIFICATION = "com.solrotix.audio.clear_notification";
  protected static final String SEEK_DURATION = "com.solrotix.audio.seek_duration";
  protected static final String SUBSCRIBE_PROGRESS = "com.solrotix.audio.subscribe_duration";
  protected static final String PLAYER_PROGRESS = "com.solrotix.audio.player_progress";
  protected static final String PLAYER_DURATION = "com.solrotix.audio.player_duration";
  /**
   * Dot-separated paths into a station's links node, walked segment by segment by getKeyPath;
   * setTrackUrl tries the MP3 path before the AAC one.
   */
  public static final String LINK_PATH_MP3 = "source.mp3.bitrateDefault.href";
  public static final String LINK_PATH_AAC = "source.aac.bitrateDefault.href";
  /**
   * Delay before fetching station data again when a response still carries an end time that has
   * passed; MAX_REFRESH_RETRY caps those retries at ten in a row.
   */
  private static final long REFRESH_THRESHOLD_MILLIS = 60000L;
  private static final int MAX_REFRESH_RETRY = 10;
  private static final String TAG = "EspnAudioService";
  /**
   * Stream URL being played; updateTrack compares a requested URL against it, ignoring case, to
   * decide whether a new track starts.
   */
  private String mTrackUrl;
  private String mTitle;
  private String mDescription;
  private String mHDThumbnailUrl;
  private String mSquareThumbnailUrl;
  /**
   * Epoch milliseconds at which the current show ends; -1 when the play intent gave none. It
   * drives the refresh timer and is left out of the notification intent when negative.
   */
  private long mTrackEndTime;
  private String mNotificationActivityName;
  private String mNotificationActivityUri;
  private String mNotificationBroadcastName;
  private RemoteControlClient mRemoteControlClient;
  private ComponentName mAudioButtonEventReceiver;
  /**
   * Resume point in milliseconds. startPlayback seeks only when it is above 0, so both 0 and -1
   * mean play from wherever the player is.
   */
  private int mCurrentPosition = 0;
  /**
   * Progress tick period in milliseconds, or -1 when no client has subscribed; start and cancel of
   * the progress Timer are skipped while it is -1.
   */
  private Integer mProgressUpdateTime = Integer.valueOf(-1);
  /**
   * Ensures the buffering-started reply goes out once per buffering run, until buffering reaches
   * 100 percent.
   */
  private boolean mStartedBuffering;
  /**
   * True from updateTrack until onPrepared, onError or a startPlayback on an existing player;
   * while true, notifications show the refresh indicator and MSG_REQUEST_DATA reports
   * STATE_LOADING.
   */
  private boolean mIsPreparing;
  /**
   * The one client that receives replies. MSG_REQUEST_DATA and MSG_REQUEST_PLAYER_PROGRESS set it,
   * onUnbind clears it, and while it is null every reply is dropped.
   */
  public Messenger mReplyToMessager;
  /**
   * Read from every start intent. When set, pausing through the toggle or the notification button
   * stops playback instead.
   */
  private boolean mStopOnPause;
  /**
   * Keeps AUDIOFOCUS_GAIN from resuming playback that the user paused or stopped.
   */
  private boolean mHasUserPaused;
  /** Set once the service stops itself, so no notification task brings the notification back. */
  private boolean mStopped;
  /**
   * Artwork for the lock-screen controls; SetNotificationTask writes it on a background thread and
   * updateRemoteControllerView reads it, so it can be null before the first task finishes.
   */
  private Bitmap mHDBitmap;
  /**
   * Created on first use. One RefreshRunnable instance is reused, so removeCallbacks on it cancels
   * whatever refresh is pending.
   */
  private Handler mRefreshHandler;
  private RefreshRunnable mRefreshRunnable;
  private String mApiUrl;
  /**
   * Static, so the retry count lives as long as the process, not the service instance; it is reset
   * only after a response brings a future end time.
   */
  private static int mRefreshCounter = 0;
  private Context mContext = this;
  private Handler mHandler = new Handler();
  /**
   * Set right after prepareAsync and read in onPrepared to report how long preparing took.
   */
  private long mPreparingStartTimeMillis;
  /**
   * Non-null only while progress ticks run; startTimer uses that to refuse a second Timer.
   */
  private Timer playerTimer;
  private TimerTask playerTimerTask;

  private MediaPlayer mMediaPlayer = null;
  /**
   * Wraps IncomingHandler; onBind hands out its binder, so bound clients talk to the service only
   * through Messages.
   */
  final Messenger mMessenger;

  /**
   * The IncomingHandler is bound to the looper of the thread that constructs the service, which
   * for an Android service is the main thread.
   */
  public EspnAudioService() {
    this.mMessenger = new Messenger(new IncomingHandler());
  }

  /**
   * Every handled action returns START_NOT_STICKY, so the system does not recreate the service
   * after killing it for memory. An intent with an unrecognised action falls through to the
   * default handling without changing playback.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    int retVal;
    if (intent == null) {
      retVal = super.onStartCommand(intent, flags, startId);
    }
    else {
      // Each intent overwrites this flag, so an intent without the extra turns stop-on-pause off.
      this.mStopOnPause = intent.getBooleanExtra("com.solrotix.audio.stop_on_pause", false);

      if (intent.getAction().equals(ACTION_PLAY)) {
        Log.d("EspnAudioService", "ACTION_PLAY");
        this.mHasUserPaused = false;
        updateTrack(intent);
        retVal = START_NOT_STICKY;
      }
      else if (intent.getAction().equals(ACTION_PAUSE)) {
        Log.d("EspnAudioService", "ACTION_PAUSE");
        this.mHasUserPaused = true;
        pausePlayback();
        retVal = START_NOT_STICKY;
      }
      else if (intent.getAction().equals(ACTION_STOP)) {
        Log.d("EspnAudioService", "ACTION_STOP");
        this.mHasUserPaused = true;
        // With clear_notification false the player is released but the service and a notification
        // showing the play button remain.
        stopPlayback(intent.getBooleanExtra("com.solrotix.audio.clear_notification", false));
        // Reply 14 goes out only for the cancel button, whose intent sets stop_from_notification.
        if (intent.getBooleanExtra("com.solrotix.audio.stop_from_notification", false)) {
          sendReplyMessage(14);
        }
        retVal = START_NOT_STICKY;
      }
      else if (intent.getAction().equals(ACTION_SEEK)) {
        Log.d("EspnAudioService", "ACTION_SEEK");
        this.mHasUserPaused = false;
        // The extra is in seconds and defaults to 15; a negative value seeks backwards.
        doSeek(intent.getIntExtra("com.solrotix.audio.seek_duration", 15));
        retVal = START_NOT_STICKY;
      }
      else if (intent.getAction().equals(ACTION_PLAY_PAUSE)) {
        Log.d("EspnAudioService", "ACTION_PLAY_PAUSE");
        // Toggle: when playing, stops or pauses according to mStopOnPause; otherwise startPlayback
        // resumes the existing player or prepares a new one if it was released.
        if (isPlaying()) {
          this.mHasUserPaused = true;
          if (this.mStopOnPause) {
            stopPlayback(intent.getBooleanExtra("com.solrotix.audio.clear_notification", false));
          }
          else
            pausePlayback();
        }
        else
        {
          startPlayback();
        }

        retVal = START_NOT_STICKY;
      }
      else
      {
        retVal = super.onStartCommand(intent, flags, startId);
      }
    }
    return retVal;
  }

  /**
   * Target = current position + seconds × 1000, clamped to [0, duration]. At 30,000 ms with 15 the
   * target is 45,000; at 10,000 ms with -15 it is -5,000, clamped to 0. Any progress Timer is
   * cancelled here and onSeekComplete starts it again if the player is still playing.
   */
  private void doSeek(int seekDuration)
  {
    if (this.mMediaPlayer != null) {
      int newSeekDuration = this.mMediaPlayer.getCurrentPosition() + seekDuration * 1000;
      if (newSeekDuration < 0)
        newSeekDuration = 0;
      else if (newSeekDuration > this.mMediaPlayer.getDuration()) {
        newSeekDuration = this.mMediaPlayer.getDuration();
      }

      // While paused, the target is also stored as the resume point, because startPlayback seeks
      // to mCurrentPosition before calling start.
      if (!isPlaying()) {
        this.mCurrentPosition = newSeekDuration;
      }

      if (this.mProgressUpdateTime.intValue() != -1) {
        cancelTimer();
      }

      Log.d("EspnAudioService", "Player will seek to: " + newSeekDuration);

      this.mMediaPlayer.seekTo(newSeekDuration);
    }
  }

  /**
   * Schedules sendProgress with no initial delay and a period of mProgressUpdateTime ms on the
   * Timer's own thread. The period must be positive, since Timer rejects zero or negative periods;
   * a running Timer is kept as is, so a new period applies only after cancelTimer.
   */
  private void startTimer() {
    if (this.playerTimer == null) {
      this.playerTimer = new Timer();

      this.playerTimerTask = new TimerTask() {
        public void run() {
          EspnAudioService.this.sendProgress();
        }
      };
      this.playerTimer.schedule(this.playerTimerTask, 0L, this.mProgressUpdateTime.intValue());
    }
    else {
      Log.d("EspnAudioService", "Timer already started... ignoring");
    }
  }

  /**
   * A cancelled Timer cannot be rescheduled, so both references are dropped and the next
   * startTimer builds a fresh one; calling this with no Timer running does nothing but log.
   */
  private void cancelTimer() {
    if (this.playerTimer != null) {
      this.playerTimer.cancel();
    }
    if (this.playerTimerTask != null) {
      this.playerTimerTask.cancel();
    }
    this.playerTimer = null;
    this.playerTimerTask = null;

    Log.d("EspnAudioService", "Cancelling timer");
  }

  /**
   * Runs on the Timer thread and sends reply 13 with position and duration in ms. Any exception
   * while reading the player, or a released player, stops the ticks.
   */
  private void sendProgress() {
    Bundle b = new Bundle();
    if (this.mMediaPlayer != null) {
      try {
        b.putInt("com.solrotix.audio.player_progress", this.mMediaPlayer.getCurrentPosition());
        b.putInt("com.solrotix.audio.player_duration", this.mMediaPlayer.getDuration());
        sendReplyMessage(13, b);
      } catch (Exception e) {
        Log.e("EspnAudioService", "Error sending player progress update: " + e.getMessage());

        cancelTimer();
      }
    }
    else {
      cancelTimer();
    }
  }

  /**
   * Transient loss pauses without setting mHasUserPaused, so the next AUDIOFOCUS_GAIN resumes;
   * permanent loss stops but keeps the service and notification. Ducking drops volume to 10
   * percent, and startPlayback sets it back to full.
   */
  public void onAudioFocusChange(int focusChange)
  {
    switch (focusChange) {
    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
      Log.d("EspnAudioService", "onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT");
      pausePlayback();
      break;
    case AudioManager.AUDIOFOCUS_GAIN:
      Log.d("EspnAudioService", "onAudioFocusChange AUDIOFOCUS_GAIN");
      if (!this.mHasUserPaused)
        startPlayback();
      break;
    case AudioManager.AUDIOFOCUS_LOSS:
      Log.d("EspnAudioService", "onAudioFocusChange AUDIOFOCUS_LOSS");
      stopPlayback(false);
      break;
    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
      Log.d("EspnAudioService", "onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
      if (isPlaying())
        this.mMediaPlayer.setVolume(0.1F, 0.1F);
    }
  }

  public IBinder onBind(Intent arg)
  {
    return this.mMessenger.getBinder();
  }

  /**
   * Trace: 0 percent sends nothing; the first positive value, say 12, sends 5 and sets the flag;
   * later values such as 40 send nothing; 100 sends 6 and clears the flag so a new run reports
   * again. A first update of 100 only sends 5, and the next 100 sends 6.
   */
  public void onBufferingUpdate(MediaPlayer mp, int percent)
  {
    if ((percent > 0) && (!this.mStartedBuffering)) {
      sendReplyMessage(5);
      this.mStartedBuffering = true;
    }
    else if (percent == 100) {
      sendReplyMessage(6);
      this.mStartedBuffering = false;
    }
  }

  /**
   * A finished track is a full stop: the notification is removed and the service stops itself.
   * stopPlayback already cancels the Timer when subscribed, and the second cancel is harmless.
   */
  public void onCompletion(MediaPlayer mp) {
    Log.d("EspnAudioService", "onCompletion");

    stopPlayback(true);

    if (this.mProgressUpdateTime.intValue() != -1)
      cancelTimer();
  }

  /**
   * stopPlayback(true) releases the player, unregisters the media controls and abandons focus;
   * removeCallbacks drops any pending refresh so no fetch starts after destruction.
   */
  public void onDestroy()
  {
    super.onDestroy();
    stopPlayback(true);
    removeCallbacks();
  }

  /**
   * Also called directly by prepareMediaPlayer when the data source cannot be set. mIsPreparing is
   * cleared first so the notification no longer shows loading; stopPlayback(true) then sets
   * mStopped, which keeps that notification task from restoring the foreground notification when
   * its post reaches the main thread.
   */
  public boolean onError(MediaPlayer mp, int what, int extra)
  {
    Log.d("EspnAudioService", "Error occurred in EspnAudioService.");
    this.mIsPreparing = false;
    new SetNotificationTask().execute(new Void[0]);
    sendReplyMessage(10);
    stopPlayback(true);
    cancelTimer();
    return false;
  }

  /**
   * Sends reply 11 with the playing state and position. The Timer restarts only when subscribed,
   * playing, and not at the very end, which a seek clamped to the duration lands on.
   */
  public void onSeekComplete(MediaPlayer mp) {
    Bundle b = new Bundle();
    b.putBoolean("com.solrotix.audio.playing_state", mp.isPlaying());
    b.putInt("com.solrotix.audio.player_progress", mp.getCurrentPosition());
    sendReplyMessage(11, b);

    Log.d("EspnAudioService", "Seek completed, player position: " + this.mMediaPlayer.getCurrentPosition());

    if ((this.mProgressUpdateTime.intValue() != -1) && (this.mMediaPlayer.isPlaying()) && (this.mMediaPlayer.getCurrentPosition() != this.mMediaPlayer.getDuration()))
      startTimer();
  }

  /**
   * Granted focus calls startPlayback, which now finds a player and starts it; refused focus calls
   * stopPlayback(false), which releases the player. Reply 7 carries arg1 = whole seconds spent
   * preparing and arg2 = duration in ms; for example a prepare started at 1,000,000 and finished
   * at 1,003,700 gives arg1 = 3.
   */
  public void onPrepared(MediaPlayer mp)
  {
    this.mMediaPlayer = mp;
    this.mIsPreparing = false;
    int result = ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

    if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      stopPlayback(false);
    }
    else {
      startPlayback();
    }

    if (this.mReplyToMessager != null) {
      Message msg = Message.obtain();
      msg.what = 7;
      msg.arg1 = (int)((System.currentTimeMillis() - this.mPreparingStartTimeMillis) / 1000L);
      // After refused focus the player is already null, so getDuration throws here and arg2 stays
      // at the Message default of 0.
      try {
        msg.arg2 = this.mMediaPlayer.getDuration();
      }
      catch (Exception e) {
        Log.d("EspnAudioService", "Error getting media player duration: " + e.getMessage());
      }
      try {
        this.mReplyToMessager.send(msg);
      }
      catch (RemoteException e) {
        Log.d("EspnAudioService", e.getMessage());
      }
      this.mPreparingStartTimeMillis = -1L;
    }
  }

  /**
   * Returning false means onRebind is not called; a client that binds again must send
   * MSG_REQUEST_DATA or MSG_REQUEST_PLAYER_PROGRESS before it receives replies.
   */
  public boolean onUnbind(Intent intent) {
    this.mReplyToMessager = null;
    return false;
  }

  /**
   * The position is saved before stopping, so stop followed by play prepares a new player and
   * onPrepared's startPlayback seeks back to it. Exceptions from stop are logged so release and
   * nulling always run.
   */
  private void clearMediaPlayer() {
    if (this.mMediaPlayer != null) {
      this.mCurrentPosition = this.mMediaPlayer.getCurrentPosition();
      try
      {
        this.mMediaPlayer.stop();
        if (this.mRemoteControlClient != null)
          this.mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
      }
      catch (IllegalStateException e) {
        Log.d("EspnAudioService", e.getMessage());
      }
      catch (Exception e) {
        Log.d("EspnAudioService", e.getMessage());
      }
      this.mMediaPlayer.release();
      this.mMediaPlayer = null;
    }
  }

  /**
   * Passing true to editMetadata starts from empty metadata, so only the title and artwork remain
   * on the lock-screen controls.
   */
  private void updateRemoteControllerView()
  {
    if (this.mRemoteControlClient != null)
      this.mRemoteControlClient.editMetadata(true).putString(MediaMetadataRetriever.METADATA_KEY_TITLE, this.mTitle).putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, this.mHDBitmap).apply();
  }

  /**
   * Called after station data brings a new show: rebuilds the notification, updates lock-screen
   * metadata, and sends reply 9 with the title.
   */
  private void updatePlayback()
  {
    new SetNotificationTask().execute(new Void[0]);
    updateRemoteControllerView();

    Bundle b = new Bundle();
    b.putString("com.solrotix.audio.track_title", this.mTitle);
    sendReplyMessage(9, b);
  }

  private void removeCallbacks() {
    if ((this.mRefreshHandler != null) && (this.mRefreshRunnable != null))
      this.mRefreshHandler.removeCallbacks(this.mRefreshRunnable);
  }

  /**
   * Follows each dot-separated name down from node and returns the final node's text. It returns
   * null when node is null, path is empty, or any segment is missing; for example, with only an
   * aac link, the MP3 path stops at "mp3" and yields null.
   */
  private String getKeyPath(JsonNode node, String path)
  {
    String retVal = null;

    if ((node != null) && (!TextUtils.isEmpty(path))) {
      String[] pathSplit = path.split("\\.");
      JsonNode curNode = node;
      for (String pathComponent : pathSplit) {
        if (!curNode.has(pathComponent)) {
          return retVal;
        }

        curNode = curNode.get(pathComponent);
      }

      retVal = curNode.asText();
    }
    return retVal;
  }

  private String getTrackUrl() {
    return this.mTrackUrl;
  }

  /**
   * Runs on the background thread. It returns null for an empty body and for any parse, mapping or
   * I/O failure, logging the URL and, for parse errors, the request headers.
   */
  private static RadioResponse handleResponse(String requestedUrl, String responseString, Map<String, String> params) {
    Log.d("EspnAudioService", "handleResponse()");
    RadioResponse response = null;

    if (!TextUtils.isEmpty(responseString)) {
      try {
        response = JsonParser.getInstance().jsonStringToObject(responseString, RadioResponse.class);
      }
      catch (JsonParseException e) {
        Log.e("EspnAudioService", "Failed to parse json message from url: " + String.valueOf(requestedUrl) + " with headers: " + ((params != null) && (params.size() > 0) ? params.toString() : ""));
      }
      catch (JsonMappingException e)
      {
        Log.e("EspnAudioService", "Failed to map json message from url: " + String.valueOf(requestedUrl) + " with headers: " + ((params != null) && (params.size() > 0) ? params.toString() : ""));
      }
      catch (IOException e)
      {
        Log.e("EspnAudioService", "Failed to retrieve alerts api data from: " + String.valueOf(requestedUrl));
      }
    }
    return response;
  }

  /**
   * Headers are read on the calling thread, the request and parsing run in the background, and
   * onPostExecute handles the result on the main thread. A null response is only logged and
   * schedules no retry, so the refresh chain ends there.
   */
  private void makeApiNetRequestAsync(Context context, final Uri uri) {
    final Map<String, String> headers = NetUtils.getHeadersForRequest(context);
    AsyncTask<Void, Void, RadioResponse> task = new AsyncTask<Void, Void, RadioResponse>() {
      protected RadioResponse doInBackground(Void... params) {
        Log.d("EspnAudioService", "makeApiNetRequestAsync::url: " + uri.toString());
        String responseString = NetUtils.makeRequest(uri.toString(), headers);
        return EspnAudioService.handleResponse(uri.toString(), responseString, headers);
      }

      protected void onPostExecute(RadioResponse radioResponse)
      {
        super.onPostExecute(radioResponse);
        if (radioResponse != null) {
          EspnAudioService.this.updateShowMetaData(radioResponse);
          // The response is applied in every case; what differs is scheduling. A future end time
          // schedules the next refresh for then, resets the retry count and rebuilds the
          // notification. A past, positive end time retries after REFRESH_THRESHOLD_MILLIS:
          // startRefreshTimer adds 5,000, so about 65 s, up to ten times. An end time of 0 or less
          // schedules nothing.
          if (EspnAudioService.this.mTrackEndTime > System.currentTimeMillis()) {
            EspnAudioService.this.startRefreshTimer(EspnAudioService.this.mTrackEndTime);
            EspnAudioService.mRefreshCounter = 0;
            EspnAudioService.this.updatePlayback();
          }
          else if ((EspnAudioService.this.mTrackEndTime > 0L) && (EspnAudioService.mRefreshCounter < MAX_REFRESH_RETRY)) {
            Log.d("EspnAudioService", "makeApiNetRequestAsync::response doesnt have latest media info, will try again in (ms): " + REFRESH_THRESHOLD_MILLIS);
            EspnAudioService.this.startRefreshTimer(System.currentTimeMillis() + REFRESH_THRESHOLD_MILLIS);
            EspnAudioService.mRefreshCounter += 1;
          }
        }
        else {
          Log.d("EspnAudioService", "Failed to fetch response from: " + String.valueOf(uri.toString()));
        }
      }
    };
    // The thread pool keeps this request from queuing behind the tasks on the serial executor.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    else
      task.execute(new Void[0]);
  }

  /**
   * Records the position after pausing so the next startPlayback on this player seeks to it. Sends
   * reply 0, rebuilds the notification to show play, and marks the lock-screen controls paused.
   * With no player nothing happens and no reply is sent.
   */
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private void pausePlayback()
  {
    if (this.mMediaPlayer != null) {
      this.mMediaPlayer.pause();
      this.mCurrentPosition = this.mMediaPlayer.getCurrentPosition();
      sendReplyMessage(0);
      new SetNotificationTask().execute(new Void[0]);

      if (this.mRemoteControlClient != null)
        this.mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
    }
  }

  /**
   * Only called by startPlayback when no player exists. When reached from updateTrack,
   * mIsPreparing is already true, so the notification built first shows the loading indicator, and
   * reply 1 goes out before the player exists.
   */
  private void prepareMediaPlayer()
  {
    new SetNotificationTask().execute(new Void[0]);
    sendReplyMessage(1);

    this.mMediaPlayer = new MediaPlayer();
    this.mMediaPlayer.reset();
    this.mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    try {
      this.mMediaPlayer.setDataSource(this, Uri.parse(this.mTrackUrl));
    }
    catch (IllegalArgumentException|SecurityException|IllegalStateException|IOException e) {
      Log.d("EspnAudioService", e.getMessage());
      // A stream that cannot be opened fails as a player error does; the idle player cannot prepare.
      onError(this.mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
      return;
    }
    // All listeners are set before prepareAsync, so the onPrepared or onError callback for this
    // prepare cannot be missed.
    this.mMediaPlayer.setLooping(false);
    this.mMediaPlayer.setOnPreparedListener(this);
    this.mMediaPlayer.setOnErrorListener(this);
    this.mMediaPlayer.setOnSeekCompleteListener(this);
    this.mMediaPlayer.setOnCompletionListener(this);
    this.mMediaPlayer.setOnBufferingUpdateListener(this);
    this.mMediaPlayer.prepareAsync();
    this.mPreparingStartTimeMillis = System.currentTimeMillis();
  }

  /**
   * A URI without an apikey parameter is only logged; the request is sent anyway.
   */
  private void requestShowData(Uri uri)
  {
    if (!uri.getEncodedQuery().contains("apikey=")) {
      Log.d("EspnAudioService", "requestShowData::No API KEY provided.");
    }

    makeApiNetRequestAsync(this, uri);
  }

  /**
   * Reply without data.
   */
  private void sendReplyMessage(int what) {
    sendReplyMessage(what, null);
  }

  /**
   * With no client the message is dropped silently. A RemoteException, such as a dead client
   * process, is logged and the client reference is kept.
   */
  private void sendReplyMessage(int what, Bundle bundle) {
    if (this.mReplyToMessager != null) {
      Message msg = Message.obtain();
      msg.what = what;
      if (bundle != null) {
        msg.setData(bundle);
      }
      try {
        this.mReplyToMessager.send(msg);
      }
      catch (RemoteException e) {
        Log.d("EspnAudioService", e.getMessage());
      }
    }
  }

  /**
   * A ParseException leaves the previous end time in place, yet the show's title and thumbnails
   * below are still applied. The title changes only for a non-empty headline. The HD thumbnail
   * comes from the first of xldesktop, desktop, tablet and xlarge with an HD href, and the square
   * one from tablet and then xlarge plain hrefs. When no candidate matches, the earlier value
   * stays.
   */
  private void setShowMetaData(JSStation station) {
    try {
      if (station.airing.endDate != null) {
        String endDate = station.airing.endDate;

        // This branch handles date-time strings, which hold a 'T', and the other handles
        // plain dates. The fractional part, or else a trailing "Z", is cut off before parsing. Any
        // other trailing text, such as a numeric offset, stays in place and is ignored, because
        // DateFormat.parse reads only the leading match. The result is always read as GMT.
        if (endDate.indexOf('T') > 0) {
          SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
          dateFormatter.setTimeZone(DateHelper.GMT);
          int loc = endDate.indexOf(".");

          if (loc > 0)
            endDate = endDate.substring(0, loc);
          else {
            loc = endDate.indexOf("Z");

            if (loc > 0) {
              endDate = endDate.substring(0, loc);
            }
          }
          this.mTrackEndTime = dateFormatter.parse(endDate).getTime();
        }
        else {
          SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
          dateFormatter.setTimeZone(DateHelper.GMT);
          this.mTrackEndTime = DateHelper.dateFromString(endDate).getTime();
        }
      }
      Log.d("EspnAudioService", "setShowMetaData::track end time: " + this.mTrackEndTime);
    }
    catch (ParseException e) {
      Log.e("EspnAudioService", e.getMessage());
    }if (station.airing.show == null)
      return;
    if (!TextUtils.isEmpty(station.airing.show.headline)) {
      this.mTitle = station.airing.show.headline;
    }
    if ((station.airing.show.thumbnails.xldesktop != null) && (station.airing.show.thumbnails.xldesktop.getHD() != null) && (station.airing.show.thumbnails.xldesktop.getHD().getHref() != null))
    {
      this.mHDThumbnailUrl = station.airing.show.thumbnails.xldesktop.getHD().getHref();
    }
    else if ((station.airing.show.thumbnails.desktop != null) && (station.airing.show.thumbnails.desktop.getHD() != null) && (station.airing.show.thumbnails.desktop.getHD().getHref() != null))
    {
      this.mHDThumbnailUrl = station.airing.show.thumbnails.desktop.getHD().getHref();
    }
    else if ((station.airing.show.thumbnails.tablet != null) && (station.airing.show.thumbnails.tablet.getHD() != null) && (station.airing.show.thumbnails.tablet.getHD().getHref() != null))
    {
      this.mHDThumbnailUrl = station.airing.show.thumbnails.tablet.getHD().getHref();
    }
    else if ((station.airing.show.thumbnails.xlarge != null) && (station.airing.show.thumbnails.xlarge.getHD() != null) && (station.airing.show.thumbnails.xlarge.getHD().getHref() != null))
    {
      this.mHDThumbnailUrl = station.airing.show.thumbnails.xlarge.getHD().getHref();
    }

    if ((station.airing.show.thumbnails.tablet != null) && (station.airing.show.thumbnails.tablet.getHref() != null))
    {
      this.mSquareThumbnailUrl = station.airing.show.thumbnails.tablet.getHref();
    }
    else if ((station.airing.show.thumbnails.xlarge != null) && (station.airing.show.thumbnails.xlarge.getHref() != null))
      this.mSquareThumbnailUrl = station.airing.show.thumbnails.xlarge.getHref();
  }

  /**
   * MP3 is preferred over AAC. When neither path resolves, the previous URL stays in mTrackUrl.
   */
  private void setTrackUrl(JsonNode links)
  {
    if (getKeyPath(links, "source.mp3.bitrateDefault.href") != null) {
      this.mTrackUrl = getKeyPath(links, "source.mp3.bitrateDefault.href");
    }
    else if (getKeyPath(links, "source.aac.bitrateDefault.href") != null) {
      this.mTrackUrl = getKeyPath(links, "source.aac.bitrateDefault.href");
    }
    else
      Log.d("EspnAudioService", "Audio live stream URL could not be found. Supported types are: AAC and MP3");
  }

  /**
   * With no player, this only starts preparation, and onPrepared calls back here. With a player
   * that is not playing, it seeks to a saved resume point, starts playback, and replaces any
   * pending refresh with one for mTrackEndTime. It sends reply 2 and starts or cancels the
   * progress Timer. Clearing mStopped lets notification tasks put the service in the foreground
   * again.
   */
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private void startPlayback()
  {
    Log.d("EspnAudioService", "startPlayback()");
    this.mStopped = false;
    if (this.mMediaPlayer == null) {
      prepareMediaPlayer();
    }
    else {
      this.mIsPreparing = false;
      // When the player is already playing, only the notification, full volume (undoing a duck)
      // and the lock-screen registration below are refreshed.
      if (!isPlaying()) {
        if (this.mCurrentPosition > 0) {
          this.mMediaPlayer.seekTo(this.mCurrentPosition);
          // -1 marks the resume point used, so a later resume of the same player does not seek
          // back again.
          this.mCurrentPosition = -1;
        }

        this.mMediaPlayer.start();
        removeCallbacks();
        startRefreshTimer(this.mTrackEndTime);
        sendReplyMessage(2);

        if (this.mProgressUpdateTime.intValue() != -1)
          startTimer();
        else {
          cancelTimer();
        }
      }
      new SetNotificationTask().execute(new Void[0]);
      this.mMediaPlayer.setVolume(1.0F, 1.0F);
      // The media button receiver and remote control client are registered again on every call.
      // FLAG_UPDATE_CURRENT refreshes the stop-on-pause extra;
      // API 31+ requires a mutability flag. This one is FLAG_MUTABLE: the system fills in the
      // KeyEvent when it sends it, and an immutable PendingIntent would drop that extra.
      // Playstate 3 is playing, and flags 52 enable the play, pause and stop keys.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        this.mAudioButtonEventReceiver = new ComponentName(this, RemoteControlEventReceiver.class);
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        audioManager.registerMediaButtonEventReceiver(this.mAudioButtonEventReceiver);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(this.mAudioButtonEventReceiver);
        mediaButtonIntent.putExtra("com.solrotix.audio.stop_on_pause", this.mStopOnPause);
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        this.mRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
        audioManager.registerRemoteControlClient(this.mRemoteControlClient);
        this.mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        this.mRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP);
        updateRemoteControllerView();
      }
    }
  }

  /**
   * The player is always released. With hideNotification the service leaves the foreground,
   * removing the notification, gives up the media controls and audio focus, stops itself and sends
   * reply 4. Without it, the service keeps running, the notification is rebuilt with the play
   * button, and reply 3 goes out.
   */
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private void stopPlayback(boolean hideNotification) {
    Log.d("EspnAudioService", "stopPlayback()");
    Log.d("EspnAudioService", "hideNotification: " + hideNotification);
    clearMediaPlayer();
    if (hideNotification) {
      stopForeground(hideNotification);
      this.mStopped = true;
      AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
      audioManager.unregisterRemoteControlClient(this.mRemoteControlClient);
      audioManager.unregisterMediaButtonEventReceiver(this.mAudioButtonEventReceiver);
      audioManager.abandonAudioFocus(this);
      stopSelf();
      sendReplyMessage(4);
    }
    else {
      new SetNotificationTask().execute(new Void[0]);
      sendReplyMessage(3);
    }

    if (this.mProgressUpdateTime.intValue() != -1)
      cancelTimer();
  }

  /**
   * Delay = end − now + 5,000 ms: an end 90,000 ms away posts the refresh 95,000 ms from now. An
   * end already past, including -1, posts nothing. An already pending refresh is not removed here,
   * so startPlayback calls removeCallbacks first to keep only one pending.
   */
  private void startRefreshTimer(long showEndMillis)
  {
    Log.d("EspnAudioService", "startRefreshTimer()");
    Log.d("EspnAudioService", "now: " + System.currentTimeMillis());
    Log.d("EspnAudioService", "end: " + showEndMillis);
    if (System.currentTimeMillis() <= showEndMillis)
    {
      long endTime = showEndMillis - System.currentTimeMillis() + 5000L;
      if (this.mRefreshHandler == null) {
        this.mRefreshHandler = new Handler();
      }
      if (this.mRefreshRunnable == null) {
        this.mRefreshRunnable = new RefreshRunnable();
      }
      this.mRefreshHandler.postDelayed(this.mRefreshRunnable, endTime);
    }
  }

  /**
   * Only the first station is used. Show metadata is applied only when a track URL exists, either
   * just found or kept from before, and the station has airing data.
   */
  private void updateShowMetaData(RadioResponse radioResponse) {
    Log.d("EspnAudioService", "updateShowMetaData()");
    if (radioResponse != null) {
      if ((radioResponse.stations != null) && (radioResponse.stations.size() > 0))
      {
        JSStation station = radioResponse.stations.get(0);

        if ((station != null) && (station.links != null)) {
          setTrackUrl(station.links);

          if ((!TextUtils.isEmpty(getTrackUrl())) && (station.airing != null))
            setShowMetaData(station);
        }
      }
    }
  }

  /**
   * A new URL, compared ignoring case, releases the current player, playing, paused or preparing,
   * replaces all track metadata, clears the resume point and takes a new tick period. The same URL
   * or an empty one keeps them. A player_progress extra other than -1 sets the resume point in
   * either case. mIsPreparing is set first so that a notification built meanwhile shows the loading
   * indicator.
   */
  private void updateTrack(Intent intent)
  {
    // With the same URL, apart from case, or no URL, the current player and metadata stay, so the
    // notification's play button, whose intent carries no track URL, simply resumes the current
    // track.
    String trackUrl = intent.getStringExtra("com.solrotix.audio.track_url");
    this.mIsPreparing = true;

    if ((!TextUtils.isEmpty(trackUrl)) && 
      (!trackUrl.equalsIgnoreCase(this.mTrackUrl))) {
      this.mTrackUrl = trackUrl;

      if (this.mMediaPlayer != null) {
        // stopPlayback(false) keeps the service alive and clears the old player, so startPlayback
        // below prepares a fresh one for the new URL.
        stopPlayback(false);
      }

      this.mCurrentPosition = -1;
      this.mTitle = intent.getStringExtra("com.solrotix.audio.track_title");
      this.mDescription = intent.getStringExtra("com.solrotix.audio.track_description");
      this.mHDThumbnailUrl = intent.getStringExtra("com.solrotix.audio.track_hd_thumbnail_url");

      if (intent.getStringExtra("com.solrotix.audio.track_square_thumbnail_url") != null)
        this.mSquareThumbnailUrl = intent.getStringExtra("com.solrotix.audio.track_square_thumbnail_url");
      else {
        this.mSquareThumbnailUrl = this.mHDThumbnailUrl;
      }

      this.mTrackEndTime = intent.getLongExtra("com.solrotix.audio.track_end_time", -1L);
      this.mNotificationActivityName = intent.getStringExtra("com.solrotix.audio.notification_activity_name");
      this.mNotificationActivityUri = intent.getStringExtra("com.solrotix.audio.notification_activity_uri");
      this.mNotificationBroadcastName = intent.getStringExtra("com.solrotix.audio.notification_broadcast_name");
      // A missing subscribe extra leaves -1, so the new track starts without progress ticks.
      this.mProgressUpdateTime = Integer.valueOf(intent.getIntExtra("com.solrotix.audio.subscribe_duration", -1));
      this.mApiUrl = intent.getStringExtra("com.solrotix.audio.apiUrl");
    }

    // Read after the -1 reset above, so a new track can start at a given position: progress
    // 120,000 makes the prepared player seek to 2 minutes before starting.
    Integer progress = Integer.valueOf(intent.getIntExtra("com.solrotix.audio.player_progress", -1));

    if (progress.intValue() != -1) {
      this.mCurrentPosition = progress.intValue();
    }
    // With neither a new URL nor an earlier one, nothing starts.
    if (!TextUtils.isEmpty(this.mTrackUrl))
      startPlayback();
  }

  /**
   * Any exception from the player counts as not playing, which lets background threads such as the
   * Timer and the notification poller call this freely.
   */
  private boolean isPlaying()
  {
    boolean retVal;
    try
    {
      retVal = (this.mMediaPlayer != null) && (this.mMediaPlayer.isPlaying());
    }
    catch (Exception e) {
      retVal = false;
    }

    return retVal;
  }

  /**
   * Builds the notification off the main thread because building it may download thumbnails, then
   * hands the finished Notification to the main thread for startForeground. It is started with
   * execute() from many places, so each state change queues one rebuild.
   */
  private class SetNotificationTask extends AsyncTask<Void, Void, Void> {
    private SetNotificationTask() {
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected Void doInBackground(Void[] nothing) {
      Log.d("EspnAudioService", "SetNotificationTask doInBackground");

      // A missing title is stored back as empty text, so the headline views, ticker and later
      // readers see non-null text.
      if (TextUtils.isEmpty(EspnAudioService.this.mTitle)) {
        EspnAudioService.this.mTitle = "";
      }

      Intent playPauseIntent = new Intent(EspnAudioService.this.getApplicationContext(), EspnAudioService.class);
      playPauseIntent.putExtra("com.solrotix.audio.stop_on_pause", EspnAudioService.this.mStopOnPause);
      try {
        // The button's action follows the state at build time: stop or pause while playing,
        // depending on mStopOnPause, and play otherwise.
        if (EspnAudioService.this.isPlaying()) {
          if (EspnAudioService.this.mStopOnPause) {
            playPauseIntent.setAction(ACTION_STOP);
          }
          else
            playPauseIntent.setAction(ACTION_PAUSE);
        }
        else {
          playPauseIntent.setAction(ACTION_PLAY);
        }
      }
      catch (IllegalStateException e) {
        playPauseIntent.setAction(ACTION_PLAY);
      }

      PendingIntent playPausePendingIntent = PendingIntent.getService(EspnAudioService.this.getApplicationContext(), 0, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      Intent cancelIntent = new Intent(EspnAudioService.this.getApplicationContext(), EspnAudioService.class);
      cancelIntent.setAction(ACTION_STOP);
      cancelIntent.putExtra("com.solrotix.audio.clear_notification", true);
      cancelIntent.putExtra("com.solrotix.audio.stop_from_notification", true);
      // Request codes 0 and 1 keep the play/pause and cancel PendingIntents distinct, and
      // FLAG_UPDATE_CURRENT refreshes their extras. API 31+ requires a mutability flag.
      PendingIntent cancelPendingIntent = PendingIntent.getService(EspnAudioService.this.getApplicationContext(), 1, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      // Tap target of the whole notification; it carries the current track's details as extras so
      // the receiving screen can show or resume the same stream.
      Intent notificationIntent = new Intent();

      // An activity name takes precedence over the URI-plus-broadcast pair. Clearing the other
      // field keeps that choice for later notifications. FLAG_ACTIVITY_NEW_TASK is needed to
      // start an activity from a service
      // context. With neither target set, the intent is limited to this app's package with action
      // MAIN.
      if (!TextUtils.isEmpty(EspnAudioService.this.mNotificationActivityName)) {
        notificationIntent.setClassName(EspnAudioService.this.mContext, EspnAudioService.this.mNotificationActivityName);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        EspnAudioService.this.mNotificationActivityUri = null;
      }
      else if ((!TextUtils.isEmpty(EspnAudioService.this.mNotificationActivityUri)) && (!TextUtils.isEmpty(EspnAudioService.this.mNotificationBroadcastName))) {
        notificationIntent.setClassName(EspnAudioService.this.mContext, EspnAudioService.this.mNotificationBroadcastName);
        notificationIntent.putExtra("com.solrotix.audio.notification_activity_uri", EspnAudioService.this.mNotificationActivityUri);
        EspnAudioService.this.mNotificationActivityName = null;
      }
      else {
        notificationIntent.setPackage(EspnAudioService.this.mContext.getPackageName());
      }

      notificationIntent.setAction("android.intent.action.MAIN");
      if (!TextUtils.isEmpty(EspnAudioService.this.mTitle)) {
        notificationIntent.putExtra("com.solrotix.audio.track_title", EspnAudioService.this.mTitle);
      }
      if (!TextUtils.isEmpty(EspnAudioService.this.mDescription)) {
        notificationIntent.putExtra("com.solrotix.audio.track_description", EspnAudioService.this.mDescription);
      }
      if (!TextUtils.isEmpty(EspnAudioService.this.mHDThumbnailUrl)) {
        notificationIntent.putExtra("com.solrotix.audio.track_hd_thumbnail_url", EspnAudioService.this.mHDThumbnailUrl);
      }

      if (!TextUtils.isEmpty(EspnAudioService.this.mSquareThumbnailUrl)) {
        notificationIntent.putExtra("com.solrotix.audio.track_square_thumbnail_url", EspnAudioService.this.mSquareThumbnailUrl);
      }

      if (!TextUtils.isEmpty(EspnAudioService.this.mTrackUrl)) {
        notificationIntent.putExtra("com.solrotix.audio.track_url", EspnAudioService.this.mTrackUrl);
      }

      if (!TextUtils.isEmpty(EspnAudioService.this.mApiUrl)) {
        notificationIntent.putExtra("com.solrotix.audio.apiUrl", EspnAudioService.this.mApiUrl);
      }

      // -1, meaning no end time, is left out of the extras.
      if (EspnAudioService.this.mTrackEndTime >= 0L) {
        notificationIntent.putExtra("com.solrotix.audio.track_end_time", EspnAudioService.this.mTrackEndTime);
      }

      PendingIntent pIntent = null;

      // A non-null URI makes the tap send a broadcast, even when no broadcast class was set.
      // FLAG_UPDATE_CURRENT gives the tap the current track's extras.
      if (EspnAudioService.this.mNotificationActivityUri != null) {
        pIntent = PendingIntent.getBroadcast(EspnAudioService.this.mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      }
      else {
        pIntent = PendingIntent.getActivity(EspnAudioService.this.mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      }

      // Resource dimensions in pixels, truncated to int; they size the square thumbnail for the
      // expanded and collapsed layouts.
      int expandedDimen = (int)EspnAudioService.this.getResources().getDimension(R.dimen.on_air_thumbnail_expanded);
      int collapsedDimen = (int)EspnAudioService.this.getResources().getDimension(R.dimen.on_air_thumbnail_collapsed);
      // Each size gives a distinct resized URL, so the square image is fetched and cached
      // separately per size; the HD image is fetched at its original size for the lock-screen
      // artwork.
      Bitmap sdBitmap = getNotificationImage(EspnAudioService.this.mSquareThumbnailUrl, expandedDimen, expandedDimen);
      Bitmap smallBitmap = getNotificationImage(EspnAudioService.this.mSquareThumbnailUrl, collapsedDimen, collapsedDimen);
      EspnAudioService.this.mHDBitmap = getNotificationImage(EspnAudioService.this.mHDThumbnailUrl);
      RemoteViews collapsedViews = new RemoteViews(EspnAudioService.this.getApplicationContext().getPackageName(), R.layout.audio_notification_collapsed);
      collapsedViews.setImageViewBitmap(R.id.thumbnail, smallBitmap);

      // ImageView.setImageAlpha exists from API 16; older releases use setAlpha. 96 lies on the
      // 0–255 alpha scale, dimming the cancel button.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        collapsedViews.setInt(R.id.cancel_button, "setImageAlpha", 96);
      else {
        collapsedViews.setInt(R.id.cancel_button, "setAlpha", 96);
      }
      collapsedViews.setTextViewText(R.id.headline, EspnAudioService.this.mTitle);

      if (EspnAudioService.this.mIsPreparing) {
        // While preparing, the refresh indicator takes the place of the play/pause button.
        collapsedViews.setViewVisibility(R.id.play_pause_button, View.GONE);
        collapsedViews.setViewVisibility(R.id.refresh, View.VISIBLE);
      }
      else if (EspnAudioService.this.isPlaying()) {
        collapsedViews.setViewVisibility(R.id.play_pause_button, View.VISIBLE);

        collapsedViews.setViewVisibility(R.id.refresh, View.GONE);
        collapsedViews.setImageViewResource(R.id.play_pause_button, R.drawable.notification_pause);
      }
      else {
        collapsedViews.setViewVisibility(R.id.play_pause_button, View.VISIBLE);

        collapsedViews.setViewVisibility(R.id.refresh, View.GONE);
        collapsedViews.setImageViewResource(R.id.play_pause_button, R.drawable.notification_play);
      }
      collapsedViews.setOnClickPendingIntent(R.id.play_pause_button, playPausePendingIntent);
      collapsedViews.setOnClickPendingIntent(R.id.cancel_button, cancelPendingIntent);

      // From API 26 a notification is shown only on a channel; the player's makes no sound.
      String channelId = "com.solrotix.audio";
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationChannel channel = new NotificationChannel(channelId, EspnAudioService.this.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
        ((NotificationManager) EspnAudioService.this.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
      }

      // The collapsed RemoteViews become the standard content; tapping anywhere outside the
      // buttons fires pIntent.
      final Notification notification = new NotificationCompat.Builder(EspnAudioService.this.mContext, channelId).setContent(collapsedViews).setContentIntent(pIntent).setTicker(EspnAudioService.this.mTitle).setSmallIcon(R.drawable.ic_stat_notify).build();
      // The notification cannot be swiped away or cleared.
      notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

      // From API 16 a notification can carry an expanded layout, which repeats the collapsed one's
      // state logic with the larger thumbnail.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        RemoteViews expandedView = new RemoteViews(EspnAudioService.this.getApplicationContext().getPackageName(), R.layout.audio_notification_expanded);

        if (sdBitmap != null) {
          expandedView.setImageViewBitmap(R.id.thumbnail, sdBitmap);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
          expandedView.setInt(R.id.cancel_button, "setImageAlpha", 96);
        else {
          expandedView.setInt(R.id.cancel_button, "setAlpha", 96);
        }
        expandedView.setTextViewText(R.id.headline, EspnAudioService.this.mTitle);
        try {
          if (EspnAudioService.this.mIsPreparing) {
            expandedView.setViewVisibility(R.id.play_pause_button, View.GONE);
            expandedView.setViewVisibility(R.id.refresh, View.VISIBLE);
          }
          else if (EspnAudioService.this.isPlaying()) {
            expandedView.setImageViewResource(R.id.play_pause_button, R.drawable.notification_pause);
            expandedView.setViewVisibility(R.id.play_pause_button, View.VISIBLE);
            expandedView.setViewVisibility(R.id.refresh, View.GONE);
          }
          else {
            expandedView.setImageViewResource(R.id.play_pause_button, R.drawable.notification_play);
            expandedView.setViewVisibility(R.id.play_pause_button, View.VISIBLE);
            expandedView.setViewVisibility(R.id.refresh, View.GONE);
          }
        }
        catch (IllegalStateException e) {
          expandedView.setImageViewResource(R.id.play_pause_button, R.drawable.notification_pause);
        }
        expandedView.setOnClickPendingIntent(R.id.play_pause_button, playPausePendingIntent);
        expandedView.setOnClickPendingIntent(R.id.cancel_button, cancelPendingIntent);
        notification.bigContentView = expandedView;
      }

      // startForeground is posted to mHandler, which is created on the main thread together with
      // the service. ID 101 is reused, so each run replaces the previous notification. Once the
      // service has stopped itself, the notification stays gone.
      EspnAudioService.this.mHandler.post(new Runnable()
      {
        public void run() {
          if (!EspnAudioService.this.mStopped)
            EspnAudioService.this.startForeground(NOTIFICATION_ID, notification);
        }
      });
      // This polls isPlaying every 200 ms for as long as playback lasts. On API 11 and later, tasks
      // started with execute() share one serial executor, so the wait runs on the thread pool and
      // the notification tasks stay in order.
      AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
        public void run() {
          try {
            if (EspnAudioService.this.isPlaying())
            {
              // Wait until playback stops, then refresh the notification state
              while (EspnAudioService.this.isPlaying()) {
                try {
                  Thread.sleep(200L);
                }
                catch (InterruptedException e) {
                  Log.d("EspnAudioService", "sleep failure");
                }
              }
              new SetNotificationTask().execute(new Void[] { null });
            }
          }
          catch (IllegalStateException e) {
            if (e.getMessage() != null) {
              Log.d("EspnAudioService", e.getMessage());
            }
          }
        }
      });
      return null;
    }

    /**
     * Sizes of -1 skip the resize settings, so the image is fetched at its original URL.
     */
    private Bitmap getNotificationImage(String url)
    {
      return getNotificationImage(url, -1, -1);
    }

    /**
     * Empty URLs give null. Otherwise the cache is checked by the final URL, resized when both
     * sizes are positive, and only a miss opens an HTTP connection. Only a 200 response is
     * decoded, and only a decoded bitmap is cached; I/O failures are logged and return null.
     */
    private Bitmap getNotificationImage(String url, int height, int width) {
      Log.d("EspnAudioService", "getNotificationImage::mThumbnailUrl: " + url);
      Bitmap bitmap = null;

      if (!TextUtils.isEmpty(url))
      {
        String localUrl;
        if ((height > 0) && (width > 0)) {
          CombinerSettings combinerSettings = CombinerSettings.createNew();
          combinerSettings.setHeight(height);
          combinerSettings.setWidth(width);
          localUrl = combinerSettings.addSettingsToUrl(url);
        } else {
          localUrl = url;
        }
        bitmap = EspnImageCacheManager.getInstance().getBitmap(localUrl);

        if (bitmap == null) {
          try
          {
            URL imageUrl = new URL(localUrl);
            HttpURLConnection con = (HttpURLConnection)imageUrl.openConnection();
            con.setDoInput(true);
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode == 200)
            {
              InputStream is = con.getInputStream();
              bitmap = ImageUtil.decodeSampledBitmapFromInputStream(is, width, height);
            }
          }
          catch (IOException e)
          {
            Log.d("EspnAudioService", e.getMessage());
          }

          if (bitmap != null)
            EspnImageCacheManager.getInstance().putBitmap(localUrl, bitmap);
        }
      }
      return bitmap;
    }
  }

  /**
   * Posted by startRefreshTimer and run on the main thread; each run starts one fetch, and that
   * fetch's result may post the next run. An empty API URL ends the chain.
   */
  private class RefreshRunnable implements Runnable
  {
    private RefreshRunnable()
    {
    }

    public void run()
    {
      Log.d("EspnAudioService", "RefreshRunnable::mApiUrl: " + EspnAudioService.this.mApiUrl);
      if (!TextUtils.isEmpty(EspnAudioService.this.mApiUrl)) {
        EspnAudioService.this.requestShowData(Uri.parse(EspnAudioService.this.mApiUrl));
      }
    }
  }

  /**
   * Runs client Messages on the main thread, the same thread as the MediaPlayer callbacks, so they
   * see the player fields without locking.
   */
  class IncomingHandler extends Handler
  {
    IncomingHandler()
    {
    }

    /**
     * The two request cases require msg.replyTo to be set; they answer on it and make it the
     * client for every later reply.
     */
    public void handleMessage(Message msg) {
      switch (msg.what) {
      // Reply 8 carries track details and the state in arg1. Preparing is checked before the
      // player, so a preparing player reports STATE_LOADING, and any other existing player reports
      // STATE_PLAYING or STATE_PAUSED.
      case MSG_REQUEST_DATA:
        Message resp = Message.obtain();
        Bundle b = new Bundle();
        b.putString("com.solrotix.audio.track_title", EspnAudioService.this.mTitle);
        b.putString("com.solrotix.audio.track_url", EspnAudioService.this.mTrackUrl);
        b.putString("com.solrotix.audio.track_hd_thumbnail_url", EspnAudioService.this.mHDThumbnailUrl);
        b.putString("com.solrotix.audio.track_square_thumbnail_url", EspnAudioService.this.mSquareThumbnailUrl);
        b.putString("com.solrotix.audio.apiUrl", EspnAudioService.this.mApiUrl);
        b.putLong("com.solrotix.audio.track_end_time", EspnAudioService.this.mTrackEndTime);
        resp.setData(b);
        resp.what = 8;

        if ((EspnAudioService.this.mMediaPlayer == null) && (!EspnAudioService.this.mIsPreparing))
          resp.arg1 = STATE_STOPPED;
        else if (EspnAudioService.this.mIsPreparing)
          resp.arg1 = STATE_LOADING;
        else if (EspnAudioService.this.isPlaying()) {
          resp.arg1 = STATE_PLAYING;
          resp.setData(b);
        }
        else {
          resp.arg1 = STATE_PAUSED;
          resp.setData(b);
        }

        EspnAudioService.this.mReplyToMessager = msg.replyTo;
        try {
          msg.replyTo.send(resp);
        }
        catch (RemoteException e) {
          Log.d("EspnAudioService", e.getMessage());
        }

        break;
      // Reply 12 carries position and duration in ms, both 0 when no player exists.
      case MSG_REQUEST_PLAYER_PROGRESS:
        Message playerProgressMsg = Message.obtain();
        Bundle playerProgressBundle = new Bundle();
        playerProgressBundle.putInt("com.solrotix.audio.player_progress", EspnAudioService.this.mMediaPlayer == null ? 0 : EspnAudioService.this.mMediaPlayer.getCurrentPosition());
        playerProgressBundle.putInt("com.solrotix.audio.player_duration", EspnAudioService.this.mMediaPlayer == null ? 0 : EspnAudioService.this.mMediaPlayer.getDuration());
        playerProgressMsg.setData(playerProgressBundle);
        playerProgressMsg.what = 12;
        EspnAudioService.this.mReplyToMessager = msg.replyTo;
        try {
          msg.replyTo.send(playerProgressMsg);
        }
        catch (RemoteException e) {
          Log.d("EspnAudioService", e.getMessage());
        }

        break;
      // arg1 is the tick period in ms. Ticks start even when nothing plays; sendProgress cancels
      // them if the player is null, and a running Timer keeps its old period.
      case MSG_REQUEST_SUBSCRIBE_PROGRESS:
        EspnAudioService.this.mProgressUpdateTime = Integer.valueOf(msg.arg1);
        EspnAudioService.this.startTimer();
        break;
      // The period is kept, so the next startPlayback or completed seek while playing starts ticks
      // again.
      case MSG_REQUEST_SUBSCRIBE_PROGRESS_CANCEL:
        EspnAudioService.this.cancelTimer();
        break;
      default:
        super.handleMessage(msg);
        break;
      }
    }
  }
}
