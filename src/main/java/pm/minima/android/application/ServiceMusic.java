/*
 * Runs playback for the app as a started and bound Android service: it owns one MediaPlayer and
 * plays the song at musicPlayed's position in playlistPlayed, taking controls from the
 * notification, broadcasts, the lock-screen session, phone-call state and the UI through
 * CallbacksInterface. onCreate builds the player with its prepared, error and completion
 * listeners, a 100 ms progress timer and a sleep-timer thread, while onStartCommand registers the
 * action receiver, the lock-screen player and an optional call listener. play, pause, next and
 * previous move the position by the loop preference (0 shuffle, 1 wrap around, 2 repeat one) and
 * refresh the notification, lock screen and list rows. deleteApplication releases the player,
 * session, listeners and receiver, stops the service and broadcasts "finish".
 */
package pm.minima.android.application;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.graphics.Palette;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import pm.minima.android.R;
import pm.minima.android.adapters.AdapterCardRecent;
import pm.minima.android.adapters.AdapterMusicArt;
import pm.minima.android.adapters.AdapterMusicMoveable;
import pm.minima.android.manager.Category;
import pm.minima.android.manager.CurrentMusic;
import pm.minima.android.manager.CurrentPlaylist;
import pm.minima.android.manager.Playlist;
import pm.minima.android.views.CoverView;

public class ServiceMusic extends Service implements AudioManager.OnAudioFocusChangeListener
{
    /**
     * Log tag for the service's own messages; the call listener logs under its own tag instead.
     */
    String TAG = "SERVICE";

    /**
     * Set through setCallbacks; onPrepared, play, pause, onCompletion and createNotification call
     * it without a null check, so it must be set before the first song is played.
     */
    public CallbacksInterface serviceCallbacks;
    /**
     * Replaced on every onStartCommand; pre-Lollipop, createLockScreenPlayer uses its class as the
     * media button component, so it must be assigned before that call.
     */
    public WakefulBroadcastReceiver broadcastReceiver;
    /**
     * Created in onCreate and set to null by deleteApplication; isPlaying and getCurrentPosition
     * are the accessors that check for null.
     */
    public MediaPlayer MusicPlayer;
    /**
     * Not assigned in this service; play, next, previous, the notification and the lock screen
     * read it, so it must be set before playback starts.
     */
    public CurrentMusic musicPlayed;
    /**
     * Playlist the positions refer to; its size bounds every position chosen by next, previous and
     * play.
     */
    public CurrentPlaylist playlistPlayed;
    /**
     * Drives progressTask every 100 ms; deleteApplication cancels it and sets it to null.
     */
    public Timer timer;
    /**
     * Sleep-timer thread, started only through setThreadRun; a Thread can be started once, so that
     * method can run once per service instance.
     */
    public Thread stoper;
    /**
     * Receives progress messages from the timer thread and the stop thread's shutdown runnable,
     * and is handed out as a Handler by getProgressHandler.
     */
    public ProgressBar handler;
    public Preferences mPreferences;
    /**
     * Rebuilt by each createNotification; the palette callback reads this field when it runs to
     * post the notification.
     */
    public NotificationCompat.Builder notification;
    public NotificationManager notificationManager;

    /**
     * Lollipop and later lock-screen and media-button session, created once by
     * createLockScreenPlayer.
     */
    public MediaSessionCompat mMediaSessionCompat;
    /**
     * Pre-Lollipop lock-screen client, created once by createLockScreenPlayer and updated by
     * refreshLockScreenPlayer and updateLockScreenState.
     */
    public RemoteControlClient remoteControlClient;
    public ComponentName remoteComponentName;

    public IBinder mBinder = new LocalBinder();

    /**
     * Recently played categories; getRecent and getRecentPlaylist read the first entry.
     */
    public List<Category> Recent = new ArrayList<>(0);
    /**
     * Categories shown by the app; saveCategories serialises this list and getCategory reloads it
     * when it is null.
     */
    public List<Category> Categories = new ArrayList<>(6);

    /**
     * The stop thread only shuts the app down while this is false, so a paused timer waits past
     * its end time.
     */
    public boolean threadPause = true;
    /**
     * Loop flag of the stop thread; clearing it ends the thread at its next 15 second check.
     */
    public boolean threadRun = false;
    /**
     * Read in onPrepared: with the notification-close setting off, a swiped notification is not
     * recreated for a new song.
     */
    public boolean notificationSwiped = false;
    /**
     * False until the first song has been prepared; until then play(context, false) loads a song
     * instead of resuming.
     */
    public boolean playerLaunch = false;
    /**
     * Tracks whether focus is held so mRequestAudioFocus asks only once; setAudioFocusActive
     * resets it.
     */
    public boolean audioFocusActive = false;
    /**
     * Taken from the start intent's "pauseOnIncomingCall" extra; when true, onStartCommand
     * installs the call listener.
     */
    boolean pauseOnIncomingCall = false;
    /**
     * Set when a call paused playing music, so hanging up resumes only music that the call
     * interrupted.
     */
    boolean wasPlayingWhenCall = false;
    PhoneStateListener phoneStateListener;
    // Songs that could not be loaded, one after the other
    int failedSongs = 0;

    /**
     * Side in pixels of the square copy of the cover from which the notification palette is
     * generated.
     */
    int blurScaled = 92;
    /**
     * Shared by notify and cancel, so each createNotification replaces the previous notification
     * and deleteNotification removes it.
     */
    public int NOTIFICATION_ID = 2093;

    /**
     * Picks the light notification layouts when the colored setting is off; also the negated
     * default passed to the colored preference.
     */
    public boolean needWhiteNotification = false;

    public AudioManager mAudioManager = null;
    public AudioFocusChangeListenerImpl mAudioFocusChangeListener;

    /**
     * Maps media session transport controls onto the service's own methods; createLockScreenPlayer
     * registers it on the session.
     */
    private final MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onPlay() {
            super.onPlay();
            // With false, play resumes the loaded song once a song has been prepared, and
            // otherwise loads the song at the current position.
            play(getApplicationContext(), false);
        }

        @Override
        public void onPause() {
            super.onPause();
            pause();
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            next(getApplicationContext());
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            previous(getApplicationContext());
        }

        @Override
        public void onStop() {
            super.onStop();
            // The notification is cancelled first, then the player and the service are torn down.
            deleteNotification();
            deleteApplication();
        }

        @Override
        public void onSeekTo(long pos) {
            super.onSeekTo(pos);
            // The session gives milliseconds as a long; MediaPlayer.seekTo takes an int.
            MusicPlayer.seekTo((int) pos);
        }
    };


    // Required on Android Audio Focus Management
    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    /**
     * Gives clients bound in the same process the service instance itself, so they call its
     * methods directly.
     */
    public class LocalBinder extends Binder {
        ServiceMusic getMusicInstance() {
            return ServiceMusic.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same LocalBinder.
        return mBinder;
    }

    //Use this method to set Application callbacks
    public void setCallbacks(CallbacksInterface callbacks) {
        // Replaces any earlier callbacks; the service keeps just one set.
        serviceCallbacks = callbacks;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(TAG, "onStartCommand.");

        // The receiver of an earlier start is removed, so each action is handled once
        if (broadcastReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException when the receiver is no longer
            // registered, as after deleteApplication, so that case is ignored.
            try {unregisterReceiver(broadcastReceiver);} catch(IllegalArgumentException e) {}
        }
        // The filter joins the system noisy-audio and media-button broadcasts with the app's own
        // action strings, which createNotification's pending intents send.
        broadcastReceiver = new ActionsBroadcast(this);
        IntentFilter broadcastActions = new IntentFilter();
        broadcastActions.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        broadcastActions.addAction(Intent.ACTION_MEDIA_BUTTON);
        broadcastActions.addAction(getString(R.string.action_play));
        broadcastActions.addAction(getString(R.string.action_pause));
        broadcastActions.addAction(getString(R.string.action_previous));
        broadcastActions.addAction(getString(R.string.action_next));
        broadcastActions.addAction(getString(R.string.action_kill));
        registerReceiver(broadcastReceiver, broadcastActions);

        // Let the support library handle media button events
        MediaButtonReceiver.handleIntent(mMediaSessionCompat, intent);

        // Runs after broadcastReceiver is assigned, since before Lollipop the lock-screen player
        // takes that receiver's class as its media-button component.
        createLockScreenPlayer();

        if (intent != null) {
            // Defaults to false when the extra is missing; a null intent, as on a START_STICKY
            // restart, leaves the field unchanged and no listener is installed.
            pauseOnIncomingCall = intent.getBooleanExtra("pauseOnIncomingCall", false);
        }

        // Pause music when an incoming or dialing call is detected
        if (intent != null && pauseOnIncomingCall) {

            Log.i(TAG, "Setup pause system when an incoming call or a dialing call is on.");

            // The listener of an earlier start stops listening, so a call is handled once
            if (phoneStateListener != null)
                ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            // Ringing and off-hook both pause only music that is playing and set
            // wasPlayingWhenCall; idle resumes only when that flag is set. Example: playing, a
            // call rings, so pause and flag true; answering gives off-hook but nothing plays;
            // hanging up gives idle, so play resumes and the flag clears. Music already paused
            // before the call stays paused.
            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    if (state == TelephonyManager.CALL_STATE_RINGING) {
                        // Phone call.
                        Log.i("CALL STATE LISTENER", "A call is detected, pause music.");
                        // Already-paused music is left alone and the flag stays false, so hanging
                        // up does not start it.
                        if (isPlaying()) {
                            wasPlayingWhenCall = true;
                            pause();

                            // Pause artwork animation
                            if (Fragment_Player.mTimeView != null && CoverView.mStartAnimator != null && CoverView.mStartAnimator.isRunning()) {
                                CoverView.mStartAnimator.pause();
                            }
                        }
                    }

                    if (state == TelephonyManager.CALL_STATE_IDLE) {
                        // Hang up.
                        if (wasPlayingWhenCall) {
                            Log.i("CALL STATE LISTENER", "Hang up.");
                            wasPlayingWhenCall = false;
                            // Resumes rather than reloads, since a song was playing when the call
                            // came and so playerLaunch is true.
                            play(getApplicationContext(), false);
                        }
                    }

                    if (state == TelephonyManager.CALL_STATE_OFFHOOK) {

                        Log.i("CALL STATE LISTENER", "A call is detected, pause music.");
                        if (isPlaying()) {
                            wasPlayingWhenCall = true;
                            pause();

                            // Pause artwork animation
                            if (Fragment_Player.mTimeView != null && CoverView.mStartAnimator != null && CoverView.mStartAnimator.isRunning()) {
                                CoverView.mStartAnimator.pause();
                            }
                        }
                    }

                    super.onCallStateChanged(state, incomingNumber);
                }
            };

            TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            // getSystemService can return null on devices without telephony, in which case calls
            // are not watched.
            if (phoneManager != null) {
                phoneManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }

        Log.i(TAG, "Start command succes.");

        // The system may recreate the service after killing it and call onStartCommand with a null
        // intent, which the checks above allow for.
        return START_STICKY;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        Log.i(TAG, "onCreate.");

        // Preferences and the progress handler are created before the player, because the player's
        // listeners read both.
        mPreferences = new Preferences(getApplicationContext());
        handler = new ProgressBar();

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mAudioFocusChangeListener = new AudioFocusChangeListenerImpl(this);

        // Focus is asked for once at creation; play asks again only if audioFocusActive was
        // cleared.
        mRequestAudioFocus();

        MusicPlayer = new MediaPlayer();
        MusicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // MediaPlayer holds a partial wake lock while it plays, so playback continues with the
        // screen off.
        MusicPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        // prepareAsync in play leads here; playback actually starts in this listener.
        MusicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                // A song that prepares ends any run of failures, so failedSongs counts from zero
                // again.
                mp.start();
                failedSongs = 0;

                // Both cases need no running activity: the notification is made when the close
                // setting is on, or when it is off and the notification was not swiped. Example:
                // no activity, setting off, swiped: no notification.
                if ((serviceCallbacks.getRunningActivities() == 0 && mPreferences.getSettingsNotificationClose()) ||
                    (serviceCallbacks.getRunningActivities() == 0 && !mPreferences.getSettingsNotificationClose() && !notificationSwiped))
                {
                    createNotification();
                }

                // Update lockscreen playing state
                updateLockScreenState(RemoteControlClient.PLAYSTATE_PLAYING, PlaybackStateCompat.STATE_PLAYING);

                // Refresh lockscreen player
                refreshLockScreenPlayer();

                // Use this music's cover for the first category
                getCategory(getApplicationContext(), 0).setCover(
                        musicPlayed.getMusic(getApplicationContext()).getCover());

                // playerLaunch is still false for the first song, so the vinyl is refreshed only
                // for later songs.
                if (serviceCallbacks != null && playerLaunch) {
                    serviceCallbacks.refreshPlayerVinyl(getApplicationContext());
                }

                // First launch of the player
                if (!playerLaunch) {
                    playerLaunch = true;
                }

                // A new song may start from a pause (next, a tap on a row): the fab follows
                if (serviceCallbacks != null) {
                    // A new song may start from a pause, as with next or a tap on a row, so the
                    // fab is refreshed.
                    serviceCallbacks.refreshFabIcon();
                }
            }
        });

        // Returning true marks the error handled, so MediaPlayer does not go on to call the
        // completion listener and playback does not advance.
        MusicPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "Player error code : " + what);
                // The song stays stopped; only exceptions from setDataSource or prepareAsync in
                // play make it skip ahead.
                return true;
            }
        });

        // Runs when a song ends by itself and picks the next one by the loop setting.
        MusicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer player)
            {
                Log.i(TAG, "Player has finished its current song.");

                // Check the player loop setting
                // If "Player.Loop" option is at Position 2, replay current playing song now !
                if (mPreferences.getPlayerLoop() == 2) {
                    // Loop mode 2 reloads the same song from the start through play with true.
                    play(getApplicationContext(), true);
                } else {
                    // Set the pressNext flag when the player fragment is shown
                    if (serviceCallbacks.getRunningActivities() != 0 && serviceCallbacks.getFragment() == 15) {
                        // Set only when an activity runs and fragment 15 is shown.
                        serviceCallbacks.setPressNext(true);
                    }
                    // Modes 0 and 1 go through next, which shuffles or steps forward.
                    next(getApplicationContext());
                }
            }

        });

        //Progress show
        timer = new Timer();
        // First run at once, then every 100 ms on the Timer's own thread, which is why
        // progressTask hands its data to the handler.
        timer.scheduleAtFixedRate(new progressTask(), 0, 100);	//Update UI

        // Sleep-timer thread; the stop delay is read when the thread starts, not when it is built,
        // and the end check runs every 15 seconds.
        stoper = new Thread()
        {
            @Override
            public void run()
            {
                try {
                    // Minutes to milliseconds: a setting of 30 gives an end 1,800,000 ms after the
                    // thread starts.
                    long endTime = System.currentTimeMillis() + (60000 * mPreferences.getSettingsPlayerStopMusic());

                    // Set by the thread itself, so whatever setThreadRun stored is replaced by
                    // true once the thread runs.
                    threadRun = true;

                    while(threadRun)
                    {
                        long currentTime = System.currentTimeMillis();
                        // The end is checked only every 15 seconds, so shutdown can come up to 15
                        // seconds late; while threadPause is true the end time can pass and the
                        // app shuts down at the first check after unpausing.
                        if(currentTime > endTime && !threadPause)
                        {
                            // Music play time has elapsed
                            threadRun = false;
                            // The app is shut down on the main thread, where the player is used
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    deleteNotification();
                                    deleteApplication();
                                }
                            });
                        }
                        // Check every 15 seconds
                        sleep(15000);
                    }
                } catch (Exception e) {
                    // Any exception, including an interrupt during sleep, ends the thread without
                    // shutting the app down.
                    e.printStackTrace();
                }
            }
        };

        // The combined device and pre-Lollipop check is only the default passed to the preference
        // read below; a saved setting takes its place.
        boolean notificationWhiteColor = Utils.isFlyme4Later() || Utils.isMIUI6Later() || Utils.isHuawei() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
        needWhiteNotification = mPreferences.getSettingsNotificationWhite(notificationWhiteColor);

        // Used by createNotification and deleteNotification.
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        Log.i(TAG, "On Create Succes.");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // deleteApplication sends the same "finish" broadcast, so a shutdown through it sends it
        // twice.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("finish"));
        Log.i(TAG, "Service killed by user in onDestroy.");
    }

    //Detect when the application is swipe from the recent task list
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Removing the app from the recent tasks list tears down the notification and the service
        // just like the session's stop.
        deleteNotification();
        deleteApplication();
    }

    /**
     * Reached from the media session stop, from onTaskRemoved and from the stop timer thread (on
     * the main thread), so it can run more than once. unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, which is why that exception
     * is swallowed below. Afterwards MusicPlayer is null, and among the accessors only isPlaying()
     * and getCurrentPosition() check for that.
     */
    public void deleteApplication()
    {
        // Update lockscreen state
        updateLockScreenState(RemoteControlClient.PLAYSTATE_STOPPED, PlaybackStateCompat.STATE_NONE);
        // The session takes no more controls once the player is released
        if (mMediaSessionCompat != null) {
            // The session is released but not set to null.
            mMediaSessionCompat.release();
        }

        if(timer != null) {
            // Cancelled before the player is released so progressTask stops reading the position;
            // set to null so a second call skips this.
            timer.cancel();
            timer = null;
        }

        // Not while the progress timer's thread reads the position
        synchronized (this) {
            // The null check lets a repeated call skip stop and release.
            if(MusicPlayer != null) {
                MusicPlayer.stop();
                MusicPlayer.release();
                MusicPlayer = null;
            }
        }

        // Stop listening to calls
        if (phoneStateListener != null)
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        // Release audio focus
        mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
        // Remove receiver
        try {unregisterReceiver(broadcastReceiver);} catch(IllegalArgumentException e) {}
        // Remove progressbar task
        handler.removeCallbacksAndMessages(null);
        // Stop service
        stopSelf();

        // Kill the app
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("finish"));

        Log.i(TAG, "Service stopped, good bye user :)");
    }

    //~~~~~~~~~~~~~~~~//
    // AUDIO FUNCTION //
    //~~~~~~~~~~~~~~~~//

    //Get audio focus
    public void mRequestAudioFocus()
    {
        // No request is made while the flag says focus is held, so repeated plays don't stack
        // requests.
        if(!audioFocusActive)
        {
            // Request audio focus for playback
            int result = mAudioManager.requestAudioFocus(mAudioFocusChangeListener,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);

            // Check AudioFocus result
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            {
                Log.i(TAG, "Audio focus granted :)");
                // Only a granted result sets the flag; a denial leaves it false and play continues
                // anyway.
                audioFocusActive = true;
            }
            else
            {
                Log.e(TAG, "Cannot obtain an audio focus !");
                // Left false, so the next play asks again.
                audioFocusActive = false;
            }
        }
    }

    //~~~~~~~~~~~~~//
    // UI FUNCTION //
    //~~~~~~~~~~~~~//

    public void cleanDatas()
    {
        // Empties both lists but keeps the objects, so code holding them sees the empty lists.
        if(Recent != null && Recent.size() > 0)
        {
            Recent.clear();
        }

        if(Categories != null && Categories.size() > 0)
        {
            Categories.clear();
        }
    }


    public void setAudioFocusActive(boolean value)
    {
        // Clearing the flag makes the next play request focus again.
        audioFocusActive = value;
    }

    //Get Thread status
    public boolean isThreadRun()
    {
        return threadRun;
    }

    public boolean isThreadPause()
    {
        return threadPause;
    }

    public void setThreadRun(boolean value)
    {
        threadRun = value;
        // Starts the stop thread; a second call throws IllegalThreadStateException because a
        // Thread starts only once.
        stoper.start();
    }

    public void setThreadPause(boolean value)
    {
        // Passing false lets the stop thread act once its end time has passed.
        threadPause = value;
    }

    public Handler getProgressHandler()
    {
        return handler;
    }

    public int getThemeColorLight()
    {
        // White when no callbacks are set.
        return serviceCallbacks != null ? serviceCallbacks.getThemeColorLight() : Color.WHITE;
    }

    //Save Categories List in memory
    public void saveCategories(Context context)
    {
        // Writes the list on an AsyncTask thread, so the main thread does not wait for the file.
        new saveCategories().execute(context);
    }

    /**
     * Serialises Categories to the app-private file "categories", replacing its earlier contents.
     */
    private class saveCategories extends AsyncTask<Context, Void, Context>
    {
        Context mContext;

        @Override
        protected Context doInBackground(Context... params)
        {
            // Only the first context is used.
            mContext = params[0];

            try {
                // MODE_PRIVATE truncates the file, so each save holds only the current list.
                FileOutputStream fos = mContext.openFileOutput("categories", Context.MODE_PRIVATE);
                ObjectOutputStream os = new ObjectOutputStream(fos);
                // Every Category must be serialisable; otherwise NotSerializableException, an
                // IOException, is caught below and the file stays partly written.
                os.writeObject(Categories);
                os.close();
                fos.close();
            } catch (IOException e) {
                // A failed save is only printed; the list in memory is unchanged.
                e.printStackTrace();
            }

            // Nothing is done when the task ends, so the result is unused.
            return null;
        }

    }

    //Add Category to Categories List
    public void addCategory(Category category)
    {
        // Appends; duplicates are kept.
        Categories.add(category);
    }

    //Get Category from Categories List
    public Category getCategory(Context context, int position)
    {
        // If Categories list doesn't exist, retrieve hard disk saved data and restart categories
        if(Categories == null)
        {
            // Only null triggers a reload; an empty list is returned from as it is.
            Log.e(TAG, "Categories is null.");

            try {
                FileInputStream fis = context.openFileInput("categories");
                ObjectInputStream is = new ObjectInputStream(fis);
                // Unchecked cast of whatever saveCategories wrote.
                Categories = (List<Category>) is.readObject();
                is.close();
                fis.close();
            } catch (IOException | ClassNotFoundException e) {
                // A failed read leaves Categories null, so the get below throws
                // NullPointerException.
                e.printStackTrace();
                Log.e(TAG, "Cant retrieve categories.");
            }
        }

        // Throws IndexOutOfBoundsException when position is outside the list; onPrepared asks for
        // position 0.
        return Categories.get(position);
    }

    //Add Music to Recent Playlist
    public void addRecent(Category category)
    {
        // Appends; getRecent reads only the first entry added.
        Recent.add(category);
    }

    public Playlist getRecent()
    {
        // Needs at least one recent category with at least one playlist.
        return Recent.get(0).getPlaylists().get(0);
    }

    public Category getRecentPlaylist()
    {
        // Throws IndexOutOfBoundsException when Recent is empty.
        return Recent.get(0);
    }

    //Get Categories size
    public int getCategoriesSize()
    {
        // Size of the in-memory list; a null list throws.
        return Categories.size();
    }

    //Delete last category
    public void deleteLastCategory()
    {
        // An empty list throws IndexOutOfBoundsException for index -1.
        Categories.remove(Categories.size() - 1);
    }

    //Get status of the player
    public boolean musicLaunched()
    {
        return playerLaunch;
    }

    //Shuffle Algorithm
    public int generateRandom(long size)
    {
        // Picks a random index below size, sometimes pulled toward lower indices. diviser is 13,
        // or size when size is smaller; sub is random below size / diviser and is subtracted from
        // random when random is larger.
        int diviser = 13;
        // For sizes 1 to 12, diviser equals size, so size / diviser is 1 and sub is 0.
        if(diviser > size) diviser = (int) size;

        // Create random number between playlist size
        int value = (int) size;

        Random generatedGlobal = new Random();
        Random generatedSub = new Random();

        // size 0 makes nextInt(0) throw IllegalArgumentException.
        int random = generatedGlobal.nextInt(value);
        // For size 100, 100 / 13 is 7, so sub is 0 to 6; for size 20, 20 / 13 is 1, so sub is 0
        // and the choice is plain random.
        int sub = generatedSub.nextInt(value / diviser);

        if(random > sub)
        {
            // Example: random 50, sub 4 gives 46; random 3, sub 5 stays 3. The result stays from 0
            // to size - 1.
            random -= sub;
        }

        return random;
    }

    //~~~~~~~~~~~~~//
    // CORE LOGIC  //
    //~~~~~~~~~~~~~//

    //Play current selected task
    public void play(Context context, boolean playNewSong)
    {
        // Focus is requested on every play, which is a no-op while audioFocusActive is set.
        mRequestAudioFocus();

        // On Android 6.0 with fragment 15 shown, the cover gets a software layer while playing;
        // pause sets a hardware layer again.
        if (serviceCallbacks.getFragment() == 15 && Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            Fragment_Player.mCoverView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Resume branch: only when no new song is asked for and a song has already been prepared.
        if(!playNewSong && playerLaunch)
        {
            Log.i(TAG, "Continue playing.");

            // Continues from the paused position without reloading or preparing.
            MusicPlayer.start();

            //Create notification
            if(serviceCallbacks.getRunningActivities() == 0) {
                // Refreshes the notification only when no activity is visible, so it shows the
                // pause button now that isPlaying is true.
                createNotification();
            }

            // Update UI
            if(Fragment_Home_Songs.mTimeView != null)
            {
                // Redraws the current row so it shows the playing state.
                Fragment_Home_Songs.mItemsAdapter.notifyItemChanged(musicPlayed.getPosition());
            }
            if(Fragment_Playlist.mTimeView != null)
            {
                Fragment_Playlist.mItemsAdapter.notifyItemChanged(musicPlayed.getPosition());
            }

            // A running animation is resumed; otherwise the animation is started again.
            if (CoverView.mStartAnimator != null && CoverView.mStartAnimator.isRunning() && serviceCallbacks.getFragment() == 15) {
                // Resume Artwork animation
                CoverView.mStartAnimator.resume();
            } else if (serviceCallbacks.getFragment() == 15 && CoverView.mStartAnimator != null) {
                // Start Artwork animation again
                CoverView.mStartAnimator.start();
            }

            if(serviceCallbacks != null) {
                // Checked for null here, though getFragment was already called above.
                serviceCallbacks.refreshFabIcon();
            }

            // Update lockscreen playing state
            updateLockScreenState(RemoteControlClient.PLAYSTATE_PLAYING, PlaybackStateCompat.STATE_PLAYING);
        }
        else
        {
            Log.i(TAG, "Play song.");

            // Wraps the position to 0 when it runs past the end of the playlist, or stands before
            // its start once the playing first song was removed.
            if(musicPlayed.getPosition() >= playlistPlayed.getPlaylist().size() || musicPlayed.getPosition() < 0) {
                // Looping reset playlist Position to 0 if it is superior to playlist size
                musicPlayed.setPosition(0);
            }

            // Read after the wrap above, so position is within the playlist.
            int position = musicPlayed.getPosition();
            long playlistID = musicPlayed.getPlaylistID();

            // Update Current music
            musicPlayed.newSong(context, playlistPlayed.getSong(position).getMusic(), position, playlistID);

            // Builds the cover bitmap through Utils with R.drawable.cover0 and the callbacks'
            // scaled size, then stores it as theme art; the notification and lock screen read
            // getThemeArt.
            if(serviceCallbacks != null) {
                // Resize Current Music Album Art
                serviceCallbacks.setThemeArt(Utils.getCoverBitamp(getApplicationContext(),
                        musicPlayed.getMusic(getApplicationContext()).getCover(),
                        R.drawable.cover0, serviceCallbacks.getCoverScaled()));
            }

            // Update UI
            if(Fragment_Home_Songs.mTimeView != null)
            {
                // The old selected row is redrawn, the selection moves to the new position, and
                // the new row is redrawn 500 ms later.
                Fragment_Home_Songs.mItemsAdapter.notifyItemChanged(AdapterMusicArt.lastSelectedPosition);
                AdapterMusicArt.lastSelectedPosition = position;

                // A Handler bound to the calling thread's Looper, so play must run on a thread
                // that has one.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        // Reads lastSelectedPosition when it runs, so a newer play within the 500
                        // ms redraws the newer row.
                        Fragment_Home_Songs.mItemsAdapter.notifyItemChanged(AdapterMusicArt.lastSelectedPosition);
                    }
                }, 500);
            }
            // Same pattern for the playlist list, keyed on its own lastSelectedPosition.
            if(Fragment_Playlist.mItemsAdapter != null)
            {
                Fragment_Playlist.mItemsAdapter.notifyItemChanged(AdapterMusicMoveable.lastSelectedPosition);
                AdapterMusicMoveable.lastSelectedPosition = position;

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        Fragment_Playlist.mItemsAdapter.notifyItemChanged(AdapterMusicMoveable.lastSelectedPosition);
                    }
                }, 500);
            }
            if(Fragment_Home_Carousel.mRecentsAdapter != null)
            {
                // The carousel selection is stored as position + 1: song at position 3 selects
                // card 4; old and new cards are redrawn at once.
                Fragment_Home_Carousel.mRecentsAdapter.notifyItemChanged(AdapterCardRecent.lastSelectedPosition);
                AdapterCardRecent.lastSelectedPosition = position + 1;
                Fragment_Home_Carousel.mRecentsAdapter.notifyItemChanged(AdapterCardRecent.lastSelectedPosition);
            }

            //Play music
            try
            {
                // reset returns the player to idle, so a new data source can be set even while a
                // song is playing.
                MusicPlayer.reset();
                MusicPlayer.setDataSource(musicPlayed.getMusic(getApplicationContext()).getFile());
                // Returns at once; onPrepared starts playback when loading completes.
                MusicPlayer.prepareAsync();
            }
            catch(Exception e)
            {
                // A source that cannot be set skips ahead according to the loop setting, at most
                // once for each song of the playlist, so a playlist of unreadable songs ends. In
                // loop mode 2, next() only seeks, so the following song is loaded instead.
                e.printStackTrace();
                // Example: three unreadable songs in mode 1 give failedSongs 1 and 2, each
                // skipping ahead, then 3, which is not below 3, so the counter resets and nothing
                // more plays.
                if (++failedSongs < playlistPlayed.getPlaylistSize()) {
                    if (mPreferences.getPlayerLoop() == 2) {
                        // Stepping past the end is wrapped to 0 by the check at the top of this
                        // branch.
                        musicPlayed.setPosition(musicPlayed.getPosition() + 1);
                        play(context, true);
                    } else next(context);
                } else failedSongs = 0;
            }
        }
    }

    //Pause current task
    public void pause()
    {
        // Nothing is done when the player is not playing, so no notification, row or state refresh
        // happens then.
        if(isPlaying())
        {
            // Keeps the position, so play(context, false) continues from here.
            MusicPlayer.pause();

            Log.i(TAG, "Pause.");

            // Runs after MusicPlayer.pause, so createNotification sees isPlaying false and shows
            // the play button.
            if(serviceCallbacks.getRunningActivities() == 0) {
                // Refresh notification when no activity is running
                createNotification();
            }

            // Update UI
            if(Fragment_Home_Songs.mTimeView != null)
            {
                // Redraws the current row so it drops the playing state.
                Fragment_Home_Songs.mItemsAdapter.notifyItemChanged(musicPlayed.getPosition());
            }
            if(Fragment_Playlist.mTimeView != null)
            {
                Fragment_Playlist.mItemsAdapter.notifyItemChanged(musicPlayed.getPosition());
            }

            // Layer and animation changes apply only while fragment 15 is shown.
            if(serviceCallbacks.getFragment() == 15)
            {
                // Use a hardware layer on Android 6.0
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                    // Undoes the software layer that play sets on Android 6.0.
                    Fragment_Player.mCoverView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }

                // Stop Artwork Animation
                if (CoverView.mStartAnimator.isRunning()) {
                    // Paused, not cancelled, so play can resume the animation.
                    CoverView.mStartAnimator.pause();
                }
            }

            // Update lockscreen playing state
            updateLockScreenState(PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.STATE_PAUSED);

            // Refreshes the fab once playback has paused.
            if(serviceCallbacks != null) {
                serviceCallbacks.refreshFabIcon();
            }
        }
    }

    // Next button action
    public void next(Context context)
    {
        // Any loop value other than 0, 1 or 2 leaves the song and position unchanged.
        Log.i(TAG, "next");

        // Check Music settings loop
        if(mPreferences.getPlayerLoop() == 0) //No looping
        {
            // no repeat mode is now shuffle mode
            musicPlayed.setPosition(generateRandom(playlistPlayed.getPlaylistSize()));
            // Shuffle can pick the song that is playing now.
            play(context, true);
        }
        else if(mPreferences.getPlayerLoop() == 1) //Classic looping
        {
            // Example: size 5, position 4 wraps to 0; position 2 goes to 3.
            if (musicPlayed.getPosition() < playlistPlayed.getPlaylistSize() - 1) {
                musicPlayed.setPosition(musicPlayed.getPosition() + 1);
            } else {
                musicPlayed.setPosition(0);
            }
            // Loads the new position through the new-song branch of play.
            play(context, true);
        }
        else if(mPreferences.getPlayerLoop() == 2) //Repeat single song looping
        {
            // Restarts the same song by seeking, without reloading; the failure path in play
            // relies on this.
            MusicPlayer.seekTo(0);
        }
    }

    // Previous button action
    public void previous(Context context)
    {
        // Within the first 2500 ms the button goes to another song; later it restarts the current
        // song. Example: 1800 ms goes back, 4000 ms restarts.
        if(MusicPlayer.getCurrentPosition() < 2500) //Play previous song
        {
            // Check Music settings loop
            if(mPreferences.getPlayerLoop() == 0) //No looping
            {
                // no repeat mode is now shuffle mode
                musicPlayed.setPosition(generateRandom(playlistPlayed.getPlaylistSize()));
            }
            else if(mPreferences.getPlayerLoop() == 1 && musicPlayed.getPosition() > 0) //Classic looping
            {
                // A position past the end resets to 0.
                if (musicPlayed.getPosition() > playlistPlayed.getPlaylistSize() - 1) {
                    musicPlayed.setPosition(0);
                }
                else
                {
                    // There is no wrap backwards: at position 0 the branch is skipped and the
                    // first song reloads.
                    musicPlayed.setPosition(musicPlayed.getPosition() - 1);
                }
            }
            // Runs for every loop mode; in mode 2, or mode 1 at position 0, the current song
            // reloads from its start.
            play(context, true);
        }
        else //Repeat current song
        {
            if(serviceCallbacks != null) {
                // Set before the seek to the start of the current song.
                serviceCallbacks.setPressNext(true);
            }

            // Restart without reloading the song.
            MusicPlayer.seekTo(0);

            if(CoverView.mStartAnimator != null && CoverView.mStartAnimator.isStarted()) {
                // A started animation is cancelled when the song restarts.
                CoverView.mStartAnimator.cancel();
            }
        }
    }

    //Get music player status
    public boolean isPlaying()
    {
        // Returns false after deleteApplication has released the player.
        return MusicPlayer != null && MusicPlayer.isPlaying();
    }

    public synchronized int getCurrentPosition()
    {
        // The progress timer calls this every 100 ms from its own thread, so it waits while
        // deleteApplication releases the player, and gives 0 once it is released.
        return MusicPlayer == null ? 0 : MusicPlayer.getCurrentPosition();
    }

    //~~~~~~~~~~~~~//
    // CONTROLLERS //
    //~~~~~~~~~~~~~//

    public void createNotification()
    {
        RemoteViews normalContentNotification;
        RemoteViews bigContentNotification;

        // Reports a screen view named "Notification" through the application instance each time
        // the notification is rebuilt.
        Application_Extend.getInstance().trackScreenView("Notification");

        // Create remote notification view
        if(mPreferences.getSettingsNotificationColored(!needWhiteNotification) || !needWhiteNotification) {
            // Dark layouts when the colored setting is on or white is not needed; the light
            // layouts only when white is needed and coloring is off.
            normalContentNotification = new RemoteViews(getPackageName(), R.layout.notification_normal_dark);
            bigContentNotification = new RemoteViews(getPackageName(), R.layout.notification_large_dark);
        } else {
            normalContentNotification = new RemoteViews(getPackageName(), R.layout.notification_normal_light);
            bigContentNotification = new RemoteViews(getPackageName(), R.layout.notification_large_light);
        }

        // Create and round corner notification artwork
        Bitmap cover = serviceCallbacks.getThemeArt();
        // The theme art is scaled to 256 by 256 and rounded with radius 8, which is the big cover.
        Bitmap albumArt = Utils.getRoundedCornerBitmap(Bitmap.createScaledBitmap(cover, 256, 256, false), 8);

        // Fill information
        normalContentNotification.setTextViewText(R.id.notification_small_title, musicPlayed.getMusic(getApplicationContext()).getTitle());
        normalContentNotification.setTextViewText(R.id.notification_small_artist, musicPlayed.getMusic(getApplicationContext()).getArtist());
        // The small cover rounds a copy again with radius 16, so the big cover keeps its radius 8.
        normalContentNotification.setImageViewBitmap(R.id.notification_small_cover,
                Utils.getRoundedCornerBitmap(albumArt.copy(albumArt.getConfig(), true), 16));

        bigContentNotification.setImageViewBitmap(R.id.notification_big_cover, albumArt);
        bigContentNotification.setTextViewText(R.id.notification_big_title, musicPlayed.getMusic(getApplicationContext()).getTitle());
        bigContentNotification.setTextViewText(R.id.notification_big_artist, musicPlayed.getMusic(getApplicationContext()).getArtist());
        // formatElapsedTime takes seconds, so the duration is treated as seconds here, as the lock
        // screen's multiply by 1000 for milliseconds also shows.
        bigContentNotification.setTextViewText(R.id.notification_big_duration,
                DateUtils.formatElapsedTime((int)musicPlayed.getMusic(getApplicationContext()).getDuration()));

        // Launch activity
        Intent openIntent = new Intent(this, Application_Main.class);

        // Set this flag, else launching the application everytime you get a notification
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // CLEAR_TOP with SINGLE_TOP reuses a running main activity instead of stacking a new one.
        PendingIntent open = PendingIntent.getActivity(getApplicationContext(), 0, openIntent, 0);

        // Get notification swipe intent, so detect when user close notification
        Intent swipeIntent = new Intent();
        swipeIntent.setAction(getString(R.string.action_kill));
        // Set as the delete intent below, so swiping the notification away sends action_kill to
        // the registered receiver.
        PendingIntent swipe = PendingIntent.getBroadcast(this, 0, swipeIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Get play button intent
        Intent playIntent = new Intent();
        playIntent.setAction(getString(R.string.action_play));
        // Each button uses its own action, so all share request code 0 yet stay separate
        // PendingIntents, since equality compares actions.
        PendingIntent play = PendingIntent.getBroadcast(this, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Get pause button intent
        Intent pauseIntent = new Intent();
        pauseIntent.setAction(getString(R.string.action_pause));
        PendingIntent pause = PendingIntent.getBroadcast(this, 0, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Get previous button intent
        Intent previousIntent = new Intent();
        previousIntent.setAction(getString(R.string.action_previous));
        PendingIntent previous = PendingIntent.getBroadcast(this, 0, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Get next button intent
        Intent nextIntent = new Intent();
        nextIntent.setAction(getString(R.string.action_next));
        PendingIntent next = PendingIntent.getBroadcast(this, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Assign content intent to the notification
        normalContentNotification.setOnClickPendingIntent(R.id.btnPlay, play);
        normalContentNotification.setOnClickPendingIntent(R.id.btnPause, pause);
        normalContentNotification.setOnClickPendingIntent(R.id.btnNext, next);

        bigContentNotification.setOnClickPendingIntent(R.id.btnPlay, play);
        bigContentNotification.setOnClickPendingIntent(R.id.btnPause, pause);
        bigContentNotification.setOnClickPendingIntent(R.id.btnNext, next);
        bigContentNotification.setOnClickPendingIntent(R.id.btnPrevious, previous);

        // At this point, our variable becomes classic notification
        notification = new NotificationCompat.Builder(this);

        // Read after start or pause has run, so the buttons and icon match the player.
        if(isPlaying())
        {
            // Set pause button
            normalContentNotification.setViewVisibility(R.id.btnPause, View.VISIBLE);
            normalContentNotification.setViewVisibility(R.id.btnPlay, View.GONE);

            bigContentNotification.setViewVisibility(R.id.btnPause, View.VISIBLE);
            bigContentNotification.setViewVisibility(R.id.btnPlay, View.GONE);

            // Add pause icon
            notification.setSmallIcon(R.mipmap.icon_notification_pause);

            // Disable swipeable notification when music is playing
            notification.setOngoing(!mPreferences.getSettingsNotificationSwipeable());
        }
        else
        {
            // Set play button
            normalContentNotification.setViewVisibility(R.id.btnPlay, View.VISIBLE);
            normalContentNotification.setViewVisibility(R.id.btnPause, View.GONE);

            bigContentNotification.setViewVisibility(R.id.btnPlay, View.VISIBLE);
            bigContentNotification.setViewVisibility(R.id.btnPause, View.GONE);

            // Add play icon
            notification.setSmallIcon(R.mipmap.icon_notification_play);

            // Enable swipeable notification when music is paused
            notification.setOngoing(false);
        }

        // Complete notification and set the remote view
        notification.setDeleteIntent(swipe)
                .setContentIntent(open)
                .setPriority(Notification.PRIORITY_MAX)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setTicker(musicPlayed.getMusic(getApplicationContext()).getTitle() + " - " +
                        musicPlayed.getMusic(getApplicationContext()).getArtist())
                .setCustomContentView(normalContentNotification);

        // Generate a palette for coloring the notification
        Bitmap paletteCover = Bitmap.createScaledBitmap(
                serviceCallbacks.getThemeArt(), blurScaled, blurScaled, false);

        // Final copies so the anonymous palette listener can use the layouts.
        final RemoteViews finalNormalNotification = normalContentNotification;
        final RemoteViews finalBigNotification = bigContentNotification;

        // The palette is generated off the main thread, so the notification is posted only when
        // its listener runs.
        new Palette.Builder(paletteCover)
                .generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {

                        // Get colored notification if setting is enabled
                        int notificationColored = palette.getLightMutedColor(palette.getLightVibrantColor(Color.WHITE));

                        // The expanded layout is attached only when the expandable setting is on;
                        // otherwise only the normal layout is shown.
                        if(mPreferences.getSettingsNotificationExpandable()) {
                            if (mPreferences.getSettingsNotificationColored(!needWhiteNotification)) {
                                // Background color from the palette: light muted, falling back to
                                // light vibrant, then white.
                                finalBigNotification.setInt(R.id.notification_big, "setBackgroundColor", notificationColored);
                            }
                            notification.setCustomBigContentView(finalBigNotification);
                        }

                        if (mPreferences.getSettingsNotificationColored(!needWhiteNotification)) {
                            // Same color for the normal layout, under the same colored setting.
                            finalNormalNotification.setInt(R.id.notification_small, "setBackgroundColor", notificationColored);
                        }

                        // Reuses NOTIFICATION_ID, replacing any earlier notification.
                        notificationManager.notify(NOTIFICATION_ID, notification.build());
                    }
                });
    }

    public void deleteNotification()
    {
        // Cancels by the shared id; nothing happens if none is shown.
        notificationManager.cancel(NOTIFICATION_ID);
    }

    public void createLockScreenPlayer()
    {
        // Build LockScreen Player

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Takes broadcastReceiver's class, so a null receiver throws here.
            remoteComponentName = new ComponentName(getApplicationContext(), broadcastReceiver.getClass());

            // Client and registrations are made once; later calls only set state and flags again.
            if(remoteControlClient == null) {
                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(remoteComponentName);
                PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
                remoteControlClient = new RemoteControlClient(mediaPendingIntent);

                mAudioManager.registerMediaButtonEventReceiver(remoteComponentName);
                mAudioManager.registerRemoteControlClient(remoteControlClient);
            }

            // Marks the client as playing whatever the player's state; updateLockScreenState
            // changes it later.
            remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            // Lets the lock screen offer play, pause, stop, skip and position updates.
            remoteControlClient.setTransportControlFlags(
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                            RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                            RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                            RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                            RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                            RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                            RemoteControlClient.FLAG_KEY_MEDIA_POSITION_UPDATE);
        } else {

            // Build LockScreen Player
            ComponentName mRemoteControlResponder = new ComponentName(getPackageName(),
                    MediaButtonReceiver.class.getName());

            // From Lollipop on, media buttons go through MediaButtonReceiver to this session and
            // its callback. Like the RemoteControlClient, the session is created only once; later
            // calls set its flags, callback and state again.
            if (mMediaSessionCompat == null)
                mMediaSessionCompat = new MediaSessionCompat(getApplication(), getString(R.string.app_name),
                        mRemoteControlResponder, null);

            // Lets the session receive media buttons and transport controls, which reach
            // mMediaSessionCallback.
            mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

            // Assign our playback listener to this media session compat
            mMediaSessionCompat.setCallback(mMediaSessionCallback);

            // Set custom action
            PlaybackStateCompat playbackStateCompat = new PlaybackStateCompat.Builder()
                    .setActions(
                            PlaybackStateCompat.ACTION_PLAY |
                                    PlaybackStateCompat.ACTION_PAUSE |
                                    PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                    PlaybackStateCompat.ACTION_STOP |
                                    PlaybackStateCompat.ACTION_SEEK_TO)
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 0)
                    .build();

            // Apply custom action
            mMediaSessionCompat.setPlaybackState(playbackStateCompat);

            // Activate the media session
            mMediaSessionCompat.setActive(true);
        }
    }

    public void refreshLockScreenPlayer()
    {

        // Refresh LockScreen Player
        final Context context = getApplicationContext();
        // Read through serviceCallbacks, so callbacks must be set before this runs.
        Bitmap artCover;

        // With the lockscreen-blur setting on, the theme art is blurred using the UI blur
        // intensity.
        if (mPreferences.getSettingsLockscreenBlur()) {
            artCover = Utils.blur(serviceCallbacks.getThemeArt(), mPreferences.getSettingsUIBlurIntensity());
        } else {
            artCover = serviceCallbacks.getThemeArt();
        }

        // Before Lollipop the client is updated; on Lollipop and later the session; otherwise a
        // player is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && remoteControlClient != null) {
            // The background setting decides whether the artwork is sent; both branches send
            // artist, title, album and duration.
            if (mPreferences.getSettingsLockscreenBackground()) {
                // editMetadata(true) starts from empty metadata, so nothing from the earlier song
                // remains.
                remoteControlClient.editMetadata(true)
                        .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, artCover)
                        .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST,
                                musicPlayed.getMusic(context).getArtist())
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
                                musicPlayed.getMusic(context).getTitle())
                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM,
                                musicPlayed.getMusic(context).getAlbum())
                        .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION,
                                musicPlayed.getMusic(context).getDuration() * 1000)
                        .apply();
            } else {
                // Same metadata without artwork, so the lock screen shows no cover.
                remoteControlClient.editMetadata(true)
                        .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST,
                                musicPlayed.getMusic(context).getArtist())
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
                                musicPlayed.getMusic(context).getTitle())
                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM,
                                musicPlayed.getMusic(context).getAlbum())
                        .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION,
                                musicPlayed.getMusic(context).getDuration() * 1000)
                        .apply();
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mMediaSessionCompat != null) {

            // Create the metadata builder
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

            // Same rule on the session: artwork only with the background setting on.
            if (mPreferences.getSettingsLockscreenBackground()) {

                // Create the metadata
                // Build will process and compile all values you've set
                builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                        musicPlayed.getMusic(context).getArtist());
                builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM,
                        musicPlayed.getMusic(context).getAlbum());
                builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                        musicPlayed.getMusic(context).getTitle());
                // Duration in seconds times 1000 gives milliseconds: a 215 second song gives
                // 215000.
                builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
                        musicPlayed.getMusic(context).getDuration() * 1000);
                // Sends the possibly blurred theme art as album art.
                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artCover);

                // Set metaData thanks to compat library (to support Android 5)
                mMediaSessionCompat.setMetadata(builder.build());

            } else {
                // Create the metadata
                // Build will process and compile all values you've set
                builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                        musicPlayed.getMusic(context).getArtist());
                builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM,
                        musicPlayed.getMusic(context).getAlbum());
                builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                        musicPlayed.getMusic(context).getTitle());
                builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
                        musicPlayed.getMusic(context).getDuration() * 1000);

                // Set metaData thanks to compat library (to support Android 5)
                mMediaSessionCompat.setMetadata(builder.build());
            }

        } else {
            // With neither player present, one is created, but no metadata is set on this call.
            createLockScreenPlayer();
        }
    }

    //Update the lockscreen playback state (RemoteControlClient before Lollipop, MediaSession after)
    public void updateLockScreenState(int kitkat, int lollipop) {
        // kitkat is used with RemoteControlClient before Lollipop, and lollipop with the media
        // session otherwise. For playing, callers pass each API's playing state, 3 in both. pause
        // passes PlaybackStateCompat.STATE_PAUSED to both, which equals
        // RemoteControlClient.PLAYSTATE_PAUSED. Position and speed are always reported as 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && remoteControlClient != null) {

            // Only the state changes; transport flags set in createLockScreenPlayer stay.
            remoteControlClient.setPlaybackState(kitkat);

        } else if (mMediaSessionCompat != null) {

            // The full state is rebuilt each time with the same actions createLockScreenPlayer
            // gives, so controls stay enabled.
            mMediaSessionCompat.setPlaybackState(
                    new PlaybackStateCompat.Builder()
                            .setState(lollipop, 0, 0)
                            .setActions(
                                    PlaybackStateCompat.ACTION_PLAY |
                                            PlaybackStateCompat.ACTION_PAUSE |
                                            PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                            PlaybackStateCompat.ACTION_STOP |
                                            PlaybackStateCompat.ACTION_SEEK_TO)
                            .build());
        }
    }

    //~~~~~~~~~~~~~//
    //  CLASSES    //
    //~~~~~~~~~~~~~//

    public class progressTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Sends nothing when no activity runs or no song is set, so the UI thread gets no work
            // in the background.
            if(serviceCallbacks != null && serviceCallbacks.getRunningActivities() != 0 && musicPlayed != null)
            {
                // A new Message and Bundle on every 100 ms run.
                Message msg = new Message();

                Bundle bundle = new Bundle();
                // Milliseconds from the player, or 0 once it is released.
                bundle.putInt("currentposition", getCurrentPosition());
                // Duration from the song data, in the seconds used by the notification, not
                // milliseconds.
                bundle.putLong("duration", musicPlayed.getMusic(getApplicationContext()).getDuration());

                msg.setData(bundle);
                // The handler handles the message on its own thread, which is where the UI reads
                // it.
                handler.sendMessage(msg);
            }
        }
    }
}
