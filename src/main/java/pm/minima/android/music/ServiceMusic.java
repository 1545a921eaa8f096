/*
 * Runs music playback as an Android service that owns one MediaPlayer and plays the shared
 * playlist, using the static Main.musicPlaying as the index into CurrentPlaylist. play, pause,
 * next and previous are reached from bound activities through LocalBinder, from notification and
 * media-button broadcasts, from MediaSession callbacks and from the completion listener. Each call
 * moves the player and then refreshes the notification (only while no activity runs), the list
 * indicators, the cover animation, the lock-screen state and any registered callbacks. onCreate
 * must run first because it creates the player, preferences, timer, notification manager, receiver
 * and lock-screen objects that every other method uses; deleteApplication tears them down and ends
 * the process.
 */
package pm.minima.android.music;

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
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import com.commit451.nativestackblur.NativeStackBlur;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import pm.minima.android.R;
import pm.minima.android.application.Fragment_Explorer;
import pm.minima.android.application.Fragment_Player;
import pm.minima.android.application.Fragment_Playlist;
import pm.minima.android.application.Main;
import pm.minima.android.application.Preferences;
import pm.minima.android.playlist_current.CurrentPlaylistAdapter;
import pm.minima.android.playlist_explorer.ItemsAdapter;
import pm.minima.android.views.CoverView;

public class ServiceMusic extends Service  implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Returned from every onBind; a client casts it to LocalBinder and calls getMusicInstance to
     * reach this service object directly.
     */
    public IBinder mBinder = new LocalBinder();
    /**
     * Registered in onCreate for the notification actions, noisy audio and media buttons, and
     * unregistered only in deleteApplication.
     */
    public WakefulBroadcastReceiver broadcastReceiver = new ActionsBroadcast();
    /**
     * May stay null when nothing is bound, so every call through it is null-checked first.
     */
    public ServiceCallbacks serviceCallbacks;

    /**
     * Created in onCreate and set back to null in deleteApplication; isPlaying and
     * getPlayingPosition check for null, the playback methods call it directly.
     */
    public MediaPlayer MusicPlayer = null;

    /**
     * Built around MusicPlayer in onCreate and fed message 0 by progressTask every 100 ms once
     * playback has started.
     */
    public ProgressBar handler;
        public Thread stoper;
        /**
         * Created in onCreate but only scheduled by the first call to play, and cancelled in
         * deleteApplication.
         */
        public Timer timer;

        /**
         * threadPause starts true, so the stopper thread does nothing until some code sets it to
         * false; threadRun keeps its loop going.
         */
        public boolean threadPause = true, threadRun = false;
        public Preferences PREFS;

    @Override
    public void onAudioFocusChange(int focusChange) {

    }

    //Create binder to bind music service with other activities
    public class LocalBinder extends Binder {
        /**
         * Hands out the enclosing service, so callers work on the same player and state as the
         * notification and broadcasts.
         */
        public ServiceMusic getMusicInstance() {
            return ServiceMusic.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Replaces any earlier callbacks; passing null turns off UI refreshes without affecting
     * playback.
     */
    public void setCallbacks(ServiceCallbacks callbacks){
        serviceCallbacks = callbacks;
    }

    /**
     * Implemented by the bound UI: refreshUI gets true after a new track starts, refreshFabIcon
     * after a pause or resume, and unbindService lets the service ask the UI to unbind.
     */
    public interface ServiceCallbacks{
        void refreshUI(Context context, boolean newMusic);
        void refreshFabIcon();
        void unbindService();
    }

    @Override
    public void onCreate(){

        // The setup steps below depend on one another, so their order matters: ProgressBar needs
        // the player, and the lock-screen player needs PREFS and broadcastReceiver.
        super.onCreate();

        //Create the mediaplayer
        MusicPlayer = new MediaPlayer();

        //Set media player property and audio type manager
        MusicPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // Sends output on the music stream so the media volume controls it; the partial wake lock
        // just set keeps the CPU awake while playing with the screen off.
        MusicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        //Load progress
        PREFS = new Preferences(getApplicationContext());
        // Must follow player creation, since the progress handler is given this MusicPlayer
        // instance.
        handler = new ProgressBar(MusicPlayer);
        timer = new Timer();

        //Load thread for kill service when stop music playing
        stoper = new Thread() {
            // Computes its deadline once, when the thread runs: with a setting of 30 minutes the
            // deadline is now plus 30 × 60000 = 1,800,000 ms.
            @Override
            public void run() {
                try {

                    long future = System.currentTimeMillis() + 60000 * PREFS.getSettingsPlayerStopMusic();
                    threadRun = true;
                    // Checks the clock every 15 seconds, so the shutdown can happen up to 15
                    // seconds after the deadline passes.
                    while (threadRun) {
                        long currentTime = System.currentTimeMillis();
                        if (currentTime > future) {
                            // Past the deadline it shuts down only when threadPause is false;
                            // otherwise it keeps polling until that flag changes.
                            if (!threadPause) {
                                threadRun = false;
                                deleteNotification();
                                deleteApplication();
                            }
                        }
                        sleep(15000);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // These vendor ROMs and every version before Lollipop start with the white (light)
        // notification as the default.
        if (Main.isFlyme4Later() || Main.isMIUI6Later() || Main.isHuawei() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            needWhiteNotification = true;
        }

        // A stored preference overrides the detected value, which serves only as the default.
        needWhiteNotification = PREFS.getSettingsNotificationWhite(needWhiteNotification);

        // Must be set before createNotification or deleteNotification is called.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //Intent for the media button
        IntentFilter filter = new IntentFilter();
        // Both system actions are compared by their literal strings in ActionsBroadcast, so these
        // filters and those comparisons must stay in step.
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);
        // The app-defined actions used by the notification buttons and swipe-to-close;
        // ActionsBroadcast dispatches each one to the matching method.
        filter.addAction(getString(R.string.action_play));
        filter.addAction(getString(R.string.action_pause));
        filter.addAction(getString(R.string.action_previous));
        filter.addAction(getString(R.string.action_next));
        filter.addAction(getString(R.string.action_kill));
        registerReceiver(broadcastReceiver, filter);

        // Needs PREFS and broadcastReceiver to exist, because it reads lock-screen preferences
        // and, before Lollipop, targets the receiver's class.
        createLockScreenPlayer();

        //Listener to listen if a music has finished...
        MusicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {

                // Loop mode 2 restarts the same track; modes 0 and 1 go through next, which picks
                // the index.
                if (PREFS.getPlayerLoop() == 2) {
                    //particular case
                    play(getApplicationContext(), true);
                } else {

                    // The flag is only raised when an activity is running and Main.fragmentID is
                    // 10.
                    if (Main.runningActivities != 0) {
                        if (Main.fragmentID == 10) {
                            Main.pressNextPrevious = true;
                        }
                    }
                    //Play the next song
                    next(getApplicationContext());
                }
            }
        });

        // Detect an incoming call
        if (Main.pauseOnIncomingCall) {
            // The listener is only registered when Main.pauseOnIncomingCall is true at service
            // creation, so changing it later has no effect until the service is created again.
            PhoneStateListener phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    super.onCallStateChanged(state, incomingNumber);

                    switch (state) {
                        // Picking up and ringing share one path; an idle state does nothing, so
                        // playback is not resumed after the call.
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                        case TelephonyManager.CALL_STATE_RINGING:
                            System.out.println("A call is detected, pause music");

                            //Pause celluloid cover
                            if (Fragment_Player.mTimeView != null) {
                                // The player screen's time view is checked first so the shared
                                // cover animator is touched only while that screen exists.
                                if (CoverView.mStartAnimator.isRunning()) {
                                    CoverView.mStartAnimator.pause();
                                }
                            }

                            //Pause the music player
                            if (Main.firstMusicAsBeenLaunch) {
                                pause();
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            // Get the telephony manager
            TelephonyManager telephoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // getSystemService can return null, for example on a device without telephony, so call
            // detection is skipped there.
            if (telephoneManager != null) {
                telephoneManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }

        Log.d("Service", "Loaded");
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        // Removing the task from the recent apps list ends playback and the whole process.
        deleteNotification();
        deleteApplication();
    }

    /**
     * Shuts down in a fixed order: timer first so no progress message arrives during release, then
     * the player, lock-screen state, receiver, pending messages, the service, and finally the
     * process.
     */
    public void deleteApplication() {

        //Stop the timer
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        //Stop the music
        if (MusicPlayer != null) {
            // stop then release frees the native player; nulling the field makes isPlaying and
            // getPlayingPosition return false and 0.
            MusicPlayer.stop();
            MusicPlayer.release();
            MusicPlayer = null;
        }

        //Release the controller if it is connected
        if (Main.firstMusicAsBeenLaunch) {
            // Stopped for the RemoteControlClient, no state for the media session.
            updateLockScreenState(RemoteControlClient.PLAYSTATE_STOPPED, PlaybackStateCompat.STATE_NONE);
        }

        unregisterReceiver(broadcastReceiver);
        // Drops any progress message already queued by the cancelled timer.
        handler.removeCallbacksAndMessages(null);

        stopSelf();

        //Exit the app
        System.exit(0);

    }


        //Periodically asks the handler to refresh the progress bar
        public class progressTask extends TimerTask {
        /**
         * Runs on the Timer's own thread and only posts message 0, leaving the progress work to
         * the handler.
         */
        @Override
        public void run() {
            handler.sendEmptyMessage(0);
        }
    }

    //Create the player
    public void play(final Context context, boolean newMusic) {

        //Create the timer for update progress bar
        if (!Main.firstMusicAsBeenLaunch) {
            // Scheduled only once: the flag checked here is set to true a few lines below. A zero
            // delay and a 100 ms period give ten progress messages per second.
            timer.scheduleAtFixedRate(new progressTask(), 0, 100);

            //Avoid app crashing
            if (Main.musicPlaying > CurrentPlaylist.getPlaylistSize()) {
                // Only an index beyond the size is reset here; an index equal to the size is reset
                // further down before the track is read.
                Main.musicPlaying = 0;
            }
        }

        // Only IOException from loading the file is caught here; the new-track branch also
        // rewrites the shared index and list indicators.
        try {

            // On Android 6 the cover uses software rendering while playing on screen 10; pause
            // restores hardware rendering there.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && Main.fragmentID == 10) {
                //On Android 6 use software rendering for the cover
                Fragment_Player.mCoverView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            // A new track is loaded when the caller asks for one or when nothing has played yet,
            // so play(context, false) on a fresh start still loads a track.
            if (newMusic || !Main.firstMusicAsBeenLaunch) {

                //Create a new music
                Main.firstMusicAsBeenLaunch = true;

                //Refresh indicator
                if (Fragment_Explorer.mTimeView != null) {
                    //Refresh indicator on Explorer
                        Fragment_Explorer.mItemsAdapter.notifyItemChanged(ItemsAdapter.lastSelectedPosition);
                    // The old highlighted row is redrawn at once, while the new row is redrawn and
                    // recorded as lastSelectedPosition 500 ms later.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            Fragment_Explorer.mItemsAdapter.notifyItemChanged(Main.musicPlaying);
                            ItemsAdapter.lastSelectedPosition = Main.musicPlaying;
                        }
                    }, 500);
                }
                if (Fragment_Playlist.mTimeView != null) {
                    //Refresh indicator on Current Playlist
                        Fragment_Playlist.mItemsAdapter.notifyItemChanged(CurrentPlaylistAdapter.lastSelectedPosition);
                    // Same two-step refresh for the current-playlist list, using its own
                    // lastSelectedPosition.
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        public void run() {
                            Fragment_Playlist.mItemsAdapter.notifyItemChanged(Main.musicPlaying);
                            CurrentPlaylistAdapter.lastSelectedPosition = Main.musicPlaying;
                        }
                    }, 500);
                }

                //Particular case
                if (Main.musicPlaying >= CurrentPlaylist.getPlaylistSize()) {
                    Main.musicPlaying = 0;
                }

                //Update the current music
                CurrentMusic.newMusic(context,
                        CurrentPlaylist.getPlaylistID(),
                        CurrentPlaylist.ItemsCurrentPlaylist.get(Main.musicPlaying).getItemID(),
                        CurrentPlaylist.ItemsCurrentPlaylist.get(Main.musicPlaying).getItemCover(),
                        CurrentPlaylist.ItemsCurrentPlaylist.get(Main.musicPlaying).getItemDuration(),
                        CurrentPlaylist.ItemsCurrentPlaylist.get(Main.musicPlaying).getItemDate(),
                        CurrentPlaylist.ItemsCurrentPlaylist.get(Main.musicPlaying).getItemFilename(),
                        CurrentPlaylist.ItemsCurrentPlaylist.get(Main.musicPlaying).getItemTitle(),
                        CurrentPlaylist.ItemsCurrentPlaylist.get(Main.musicPlaying).getItemArtist(),
                        CurrentPlaylist.ItemsCurrentPlaylist.get(Main.musicPlaying).getItemAlbum());

                //Start the new music
                MusicPlayer.reset();
                // prepare is synchronous, so the calling thread waits until the file is ready; if
                // it throws IOException the catch below leaves the player without a playing track.
                MusicPlayer.setDataSource(CurrentMusic.getFilename());
                MusicPlayer.prepare();
                MusicPlayer.start();

                // For a new track, as on resume below, the notification is posted whenever no
                // activity is running, so it shows the new title, artist and cover.
                if (Main.runningActivities == 0) {
                    createNotification();
                }

                // true tells the UI that the track changed, not just the play state.
                if (serviceCallbacks != null) {
                    //Refresh the UI
                    serviceCallbacks.refreshUI(context, true);
                }

                //Update lock screen side
                updateLockScreenState(PlaybackState.STATE_PLAYING, PlaybackStateCompat.STATE_PLAYING);

                //Update the remote controller
                refreshLockScreenPlayer();

            } else {
                //Start an music that has been already paused
                MusicPlayer.start();

                // Rebuilt so the notification shows the pause button and becomes ongoing again.
                if (Main.runningActivities == 0) {
                    createNotification();
                }

                // Only the current row changes, since the index did not move on resume.
                if (Fragment_Explorer.mTimeView != null) {
                    //Explorer
                    Fragment_Explorer.mItemsAdapter.notifyItemChanged(Main.musicPlaying);
                }
                if (Fragment_Playlist.mTimeView != null) {
                    //Playlist
                    Fragment_Playlist.mItemsAdapter.notifyItemChanged(Main.musicPlaying);
                }
                // A paused animator is resumed where it stopped; one that is not running is
                // started from the beginning.
                if (CoverView.mStartAnimator.isRunning() && Main.fragmentID == 10) {
                    CoverView.mStartAnimator.resume();
                } else if (Main.fragmentID == 10) {
                    CoverView.mStartAnimator.start();
                }

                //Refresh the UI
                if (serviceCallbacks != null) {
                    // Only the play/pause button needs refreshing, since the track did not change.
                    serviceCallbacks.refreshFabIcon();
                }

                //Update Lockscreen side
                updateLockScreenState(PlaybackState.STATE_PLAYING, PlaybackStateCompat.STATE_PLAYING);

            }

        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    //Pause the player
    public void pause() {

        // Callers from the noisy-audio and play/pause-key paths check isPlaying first; the other
        // paths call this directly.
        MusicPlayer.pause();

        //Update the notification
        if (Main.runningActivities == 0) {
            // Rebuilding shows the play button and drops the ongoing flag, so a paused
            // notification can always be swiped away.
            createNotification();
        }

        if (Fragment_Explorer.mTimeView != null) {
            //Refresh indicator in explorer view
            Fragment_Explorer.mItemsAdapter.notifyItemChanged(Main.musicPlaying);
        }
        if (Fragment_Playlist.mTimeView != null) {
            //Refresh indicator in current playlist view
            Fragment_Playlist.mItemsAdapter.notifyItemChanged(Main.musicPlaying);
        }

        if (Main.fragmentID == 10) {

            // Undoes the software layer that play sets on Android 6.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                //On Android 6 restore hardware rendering for the cover
                Fragment_Player.mCoverView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            if (CoverView.mStartAnimator.isRunning()) {
                //Pause disc animation
                CoverView.mStartAnimator.pause();
            }
        }

        //Update Lockscreen side
        updateLockScreenState(PlaybackState.STATE_PAUSED, PlaybackStateCompat.STATE_PAUSED);

        //Refresh the UI
        if (serviceCallbacks != null) {
            // Like resume, a pause only changes the play/pause icon.
            serviceCallbacks.refreshFabIcon();
        }
    }

    //Play the next music in the playlist
    public void next(final Context context) {

        // Mode 0 picks a random index and mode 1 advances with wraparound; any other mode, such as
        // 2 reached from a media button, keeps the index, so the same track restarts.
        if (PREFS.getPlayerLoop() == 0) {
            //Play a random music
            Main.musicPlaying = Main.generateRandom(CurrentPlaylist.getPlaylistSize());

        } else if (PREFS.getPlayerLoop() == 1) {
            //Play the next music in the playlist
            if (Main.musicPlaying < CurrentPlaylist.getPlaylistSize() - 1) {
                // With 4 tracks, index 1 becomes 2 while index 3 goes to the else branch and wraps
                // to 0.
                Main.musicPlaying = Main.musicPlaying + 1;
            } else {
                Main.musicPlaying = 0;
            }
        }

        //Play the new music
        play(context, true);

    }

    //Play the previous music in the playlist
    public void previous(final Context context) {

        //If the current music played time is before 2.5 seconds
        //then go to the previous music, otherwise start again the music
        if (MusicPlayer.getCurrentPosition() < 2500 /* 2.5 seconds */) {

            // Under 2500 ms the index moves back, for example at 1800 ms; at 4000 ms the current
            // track is sought to 0 instead.
            if (PREFS.getPlayerLoop() == 0) {
                //Play a random music
                Main.musicPlaying = Main.generateRandom(CurrentPlaylist.getPlaylistSize());

            } else if (PREFS.getPlayerLoop() == 1) {
                //Play the previous music in the playlist
                if (Main.musicPlaying > 0) {
                    // In mode 1 an index past the end is reset to 0, and an index of 0 is left
                    // unchanged, so the first track replays.
                    if (Main.musicPlaying > CurrentPlaylist.getPlaylistSize() - 1){
                        Main.musicPlaying = 0;
                    } else {
                        Main.musicPlaying = Main.musicPlaying - 1;
                    }
                }
            }

            //Play the new music
            play(context, true);

        } else {
            //Start again the current music
            Main.makeAction = false;
            // Sets shared flags read by the UI before seeking back to the start of the same track,
            // without reloading it.
            Main.pressNextPrevious = true;
            MusicPlayer.seekTo(0);

            // Cancels the cover animation when it has started, so it does not keep running from
            // its old point.
            if (CoverView.mStartAnimator.isStarted()) {
                CoverView.mStartAnimator.cancel();
            }
        }
    }

    /**
     * Logs on every call; returns false once deleteApplication has nulled the player.
     */
    public boolean isPlaying() {
        Log.d("Adapter", "Service has been load...");
        if (MusicPlayer != null) {
            return MusicPlayer.isPlaying();
        } else {
            return false;
        }
    }

    /**
     * Reports 0 instead of failing once the player has been released.
     */
    public int getPlayingPosition() {
        if (MusicPlayer == null) return 0;
        return MusicPlayer.getCurrentPosition();
    }

    /**
     * Used only before Lollipop, when the lock screen is driven through RemoteControlClient.
     */
    public ComponentName remoteComponentName;
    public RemoteControlClient remoteControlClient;
    public AudioManager mAudioManager;

    /**
     * Used only from Lollipop on, in place of the RemoteControlClient fields above.
     */
    public MediaSessionCompat mMediaSessionCompat;

    /**
     * Maps media-session transport controls onto the same methods the notification uses; onPlay
     * passes false so a paused track resumes instead of restarting.
     */
    private final MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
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
            // A stop from the session ends the whole app, the same as the kill action.
            super.onStop();
            deleteNotification();
            deleteApplication();
        }

    };

    /**
     * Handles every action registered in onCreate by comparing the action string, checking the
     * app's own actions first.
     */
    public class ActionsBroadcast extends WakefulBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(context.getString(R.string.action_play))) {
                play(context, false);
            } else if (action.equals(context.getString(R.string.action_pause))) {
                pause();
            } else if (action.equals(context.getString(R.string.action_previous))) {
                previous(context);
            } else if (action.equals(context.getString(R.string.action_next))) {
                next(context);
            } else if (action.equals(context.getString(R.string.action_kill))) {
                deleteNotification();
                deleteApplication();
            } else if (action.equals("android.media.AUDIO_BECOMING_NOISY")) {
                // When audio is about to switch to the speaker, playback is paused only if the
                // headset preference is set and music is playing.
                if (PREFS.getSettingsPlayerHeadset()) {
                    if (isPlaying()) pause();
                }
            } else if (action.equals("android.intent.action.MEDIA_BUTTON")) {
                KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                // A key press sends both a down and an up event; acting only on down keeps one
                // press from triggering twice.
                if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
                    return;
                switch (keyEvent.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        // The combined key toggles based on the player's live state; resuming
                        // passes false so the current track continues.
                        if (isPlaying()) {
                            pause();
                        } else {
                            play(context, false);
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        play(context, false);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        pause();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        next(context);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        previous(context);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Kept as a field because the Palette callback in createNotification finishes the build and
     * posts the notification later.
     */
    public NotificationCompat.Builder notification;
    public NotificationManager notificationManager;
    /**
     * The same ID is used to post and cancel, so each new notification replaces the last one.
     */
    public int NOTIFICATION_ID = 2093;
    /**
     * Chooses the light layouts by default on the devices detected in onCreate; the stored
     * preference can override it.
     */
    public boolean needWhiteNotification = false;

    public void createNotification() {

        //Create the custom notifications
        RemoteViews mNotificationTemplate;
        RemoteViews mExpandedView;

        // The light layouts are used only when needWhiteNotification is true and the colored
        // setting, defaulting to false in that case, is off; every other combination gets the dark
        // layouts.
        if (PREFS.getSettingsNotificationColored(!needWhiteNotification) || !needWhiteNotification) {
            mNotificationTemplate = new RemoteViews(getPackageName(), R.layout.notification_normal_dark); //small layout
            mExpandedView = new RemoteViews(getPackageName(), R.layout.notification_large_dark); //big layout
        } else {
            mNotificationTemplate = new RemoteViews(getPackageName(), R.layout.notification_normal_light); //small layout
            mExpandedView = new RemoteViews(getPackageName(), R.layout.notification_large_light); //big layout
        }

        // The cover is loaded at size 256 and rounded; the large view shows it as is, while the
        // small view gets a 128×128 scaled copy.
        Bitmap cover = Main.getRoundedCornerBitmap(Main.getAlbumCoverBitamp(CurrentMusic.getCover(), getApplicationContext(), 256));

        //Update the content of the custom views
        mNotificationTemplate.setTextViewText(R.id.notification_small_title, CurrentMusic.getTitle());
        mNotificationTemplate.setTextViewText(R.id.notification_small_artist, CurrentMusic.getArtist());
        mNotificationTemplate.setImageViewBitmap(R.id.notification_small_cover, Bitmap.createScaledBitmap(cover, 128, 128, true));

        mExpandedView.setImageViewBitmap(R.id.notification_big_cover, cover);
        mExpandedView.setTextViewText(R.id.notification_big_title, CurrentMusic.getTitle());
        mExpandedView.setTextViewText(R.id.notification_big_artist, CurrentMusic.getArtist());
        // DateUtils.formatElapsedTime takes seconds and formats them as minutes and seconds, so
        // 245 shows as 4:05.
        mExpandedView.setTextViewText(R.id.notification_big_duration, DateUtils.formatElapsedTime(((int) CurrentMusic.getDuration())));

        //Create all intent for the music player
        Intent notificationIntent = new Intent(this, Main.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing Main to the front instead of stacking a new
        // instance.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);

        //For swipe notifcation
        Intent onNotificationSwipe = new Intent();
        onNotificationSwipe.setAction(getString(R.string.action_kill));
        // All broadcasts use request code 0; their different actions keep the PendingIntents
        // distinct, because intents differing only in extras would collapse into one.
        PendingIntent onNotificationSwipePendingIntent = PendingIntent.getBroadcast(this, 0, onNotificationSwipe, PendingIntent.FLAG_CANCEL_CURRENT);

        //For the player buttons
        Intent playNotificationClick = new Intent();
        playNotificationClick.setAction(getString(R.string.action_play));
        PendingIntent playNotificationClickPendingIntent = PendingIntent.getBroadcast(this, 0, playNotificationClick, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent pauseNotificationClick = new Intent();
        pauseNotificationClick.setAction(getString(R.string.action_pause));
        PendingIntent pauseNotificationClickPendingIntent = PendingIntent.getBroadcast(this, 0, pauseNotificationClick, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent previousNotificationClick = new Intent();
        previousNotificationClick.setAction(getString(R.string.action_previous));
        PendingIntent previousNotificationClickPendingIntent = PendingIntent.getBroadcast(this, 0, previousNotificationClick, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent nextNotificationClick = new Intent();
        nextNotificationClick.setAction(getString(R.string.action_next));
        PendingIntent nextNotificationClickPendingIntent = PendingIntent.getBroadcast(this, 0, nextNotificationClick, PendingIntent.FLAG_UPDATE_CURRENT);

        //Update buttons intents
        mNotificationTemplate.setOnClickPendingIntent(R.id.btnPlay, playNotificationClickPendingIntent);
        mNotificationTemplate.setOnClickPendingIntent(R.id.btnPause, pauseNotificationClickPendingIntent);
        mNotificationTemplate.setOnClickPendingIntent(R.id.btnNext, nextNotificationClickPendingIntent);

        mExpandedView.setOnClickPendingIntent(R.id.btnPlay, playNotificationClickPendingIntent);
        mExpandedView.setOnClickPendingIntent(R.id.btnPause, pauseNotificationClickPendingIntent);
        mExpandedView.setOnClickPendingIntent(R.id.btnNext, nextNotificationClickPendingIntent);
        mExpandedView.setOnClickPendingIntent(R.id.btnPrevious, previousNotificationClickPendingIntent);

        //Create the notification
        notification = new NotificationCompat.Builder(this);

        // While playing only the pause button shows and the notification stays ongoing unless the
        // swipeable setting is on; while paused only play shows and it is never ongoing.
        if (isPlaying()) {
            //Is playing
            mNotificationTemplate.setViewVisibility(R.id.btnPause, View.VISIBLE);
            mNotificationTemplate.setViewVisibility(R.id.btnPlay, View.GONE);

            mExpandedView.setViewVisibility(R.id.btnPause, View.VISIBLE);
            mExpandedView.setViewVisibility(R.id.btnPlay, View.GONE);
            notification.setSmallIcon(R.mipmap.icon_notification_pause);
            notification.setOngoing(!PREFS.getSettingsNotificationSwipeable());

        } else {
            //Isn't playing
            mNotificationTemplate.setViewVisibility(R.id.btnPlay, View.VISIBLE);
            mNotificationTemplate.setViewVisibility(R.id.btnPause, View.GONE);

            mExpandedView.setViewVisibility(R.id.btnPlay, View.VISIBLE);
            mExpandedView.setViewVisibility(R.id.btnPause, View.GONE);

            notification.setSmallIcon(R.mipmap.icon_notification_play);
            notification.setOngoing(false);
        }

        // With this setting, dismissing the notification sends the kill action, and the receiver
        // then ends the whole app.
        if (PREFS.getSettingsNotificationClose()) {
            notification.setDeleteIntent(onNotificationSwipePendingIntent);
        }

        notification.setContentIntent(intent)
                .setPriority(Notification.PRIORITY_MAX)
                .setTicker(CurrentMusic.getTitle() + " - " + CurrentMusic.getArtist())
                .setCustomContentView(mNotificationTemplate);

        // Colour extraction runs asynchronously on a 64-pixel cover, so the notification is only
        // posted from inside this callback, after the palette is ready.
        Palette.from(Main.getAlbumCoverBitamp(CurrentMusic.getCover(), getApplicationContext(), 64)).generate(new Palette.PaletteAsyncListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGenerated(Palette palette) {

                //Extract the notification color from the album cover
                int defaultColor = Color.WHITE;

                // Takes the light muted colour, falling back to light vibrant and then to white
                // when the cover has neither.
                int color = palette.getLightMutedColor(palette.getLightVibrantColor(defaultColor));

                // The expanded view is attached only when the expandable setting is on, and is
                // tinted only when coloured notifications are enabled.
                if (PREFS.getSettingsNotificationExpandable()) {
                    if (PREFS.getSettingsNotificationColored(!needWhiteNotification)) {
                        mExpandedView.setInt(R.id.notification_big, "setBackgroundColor", color);
                    }
                    notification.setCustomBigContentView(mExpandedView);
                }

                if (PREFS.getSettingsNotificationColored(!needWhiteNotification)) {
                    //Set new small background color
                    mNotificationTemplate.setInt(R.id.notification_small, "setBackgroundColor", color);
                }

                // Posting with the fixed ID updates any notification already shown instead of
                // adding another.
                notificationManager.notify(NOTIFICATION_ID, notification.build());
            }
        });

    }

    //Delete the notification
    public void deleteNotification() {
        notificationManager.cancel(NOTIFICATION_ID);
    }

    public void createLockScreenPlayer() {

        // Before Lollipop the lock screen uses RemoteControlClient with media buttons sent to this
        // service's receiver; otherwise a MediaSessionCompat with mMediaSessionCallback is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //Create the lock screen player with the new remote controller

            mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            remoteComponentName = new ComponentName(getApplicationContext(), ActionsBroadcast.class);
            remoteComponentName = new ComponentName(getApplicationContext(), broadcastReceiver.getClass());

            // The client is built and registered only once; later calls reuse it and just reset
            // its state and flags.
            if (remoteControlClient == null) {
                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(remoteComponentName);
                PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
                remoteControlClient = new RemoteControlClient(mediaPendingIntent);
                mAudioManager.registerMediaButtonEventReceiver(remoteComponentName);
                mAudioManager.registerRemoteControlClient(remoteControlClient);
            }

            // The state starts as playing; play and pause then update it through
            // updateLockScreenState.
            remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP);

            refreshLockScreenPlayer();

        } else {

            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // From Lollipop on, audio focus is requested once here with this service as the
            // listener; before Lollipop it is requested on each refreshLockScreenPlayer instead.
            mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            ComponentName mRemoteControlResponder = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
            // Media buttons for the session go to the support library's MediaButtonReceiver, not
            // to ActionsBroadcast.
            mMediaSessionCompat = new MediaSessionCompat(getApplication(), getString(R.string.app_name), mRemoteControlResponder, null);

            mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mMediaSessionCompat.setCallback(mMediaSessionCallback);

            // Starts as playing at position 0 and speed 0, with the same five actions that
            // updateLockScreenState repeats.
            PlaybackStateCompat playbackStateCompat = new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS).setState(PlaybackState.STATE_PLAYING, 0, 0).build();

            mMediaSessionCompat.setPlaybackState(playbackStateCompat);
            // The session must be active before the system sends it buttons and transport
            // controls.
            mMediaSessionCompat.setActive(true);

            refreshLockScreenPlayer();
        }

    }

    /**
     * Builds the lock-screen artwork either as a blurred 200-pixel cover at the configured
     * intensity or as a plain 640-pixel cover, then sends the current track's metadata to
     * whichever controller this SDK uses.
     */
    public void refreshLockScreenPlayer() {
        Bitmap blurredCover;
        if (PREFS.getSettingsLockscreenBlur()) {
            blurredCover = NativeStackBlur.process(Main.getAlbumCoverBitamp(CurrentMusic.getCover(), getApplicationContext(), 200), PREFS.getSettingsUIBlurIntensity());
        } else {
            blurredCover = Main.getAlbumCoverBitamp(CurrentMusic.getCover(), getApplicationContext(), 640);
        }
        // Artwork is sent only when the lock-screen background setting is on; title, artist and
        // album are always sent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && remoteControlClient != null) {
            if (PREFS.getSettingsLockscreenBackground()) {
                remoteControlClient.editMetadata(true)
                        .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, blurredCover)
                        .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, CurrentMusic.getArtist())
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, CurrentMusic.getTitle())
                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, CurrentMusic.getAlbum())
                        .apply();
            } else {
                remoteControlClient.editMetadata(true)
                        .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, CurrentMusic.getArtist())
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, CurrentMusic.getTitle())
                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, CurrentMusic.getAlbum())
                        .apply();
            }
            // Audio focus is requested again on each refresh before Lollipop.
            mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mMediaSessionCompat != null) {

            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

            // Both paths send the same text and duration; the album art is added only when the
            // background setting is on.
            if (PREFS.getSettingsLockscreenBackground()) {
                builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, CurrentMusic.getArtist());
                builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, CurrentMusic.getAlbum());
                builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, CurrentMusic.getTitle());
                builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, CurrentMusic.getDuration());
                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, blurredCover);
                mMediaSessionCompat.setMetadata(builder.build());
            } else {
                builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, CurrentMusic.getArtist());
                builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, CurrentMusic.getAlbum());
                builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, CurrentMusic.getTitle());
                builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, CurrentMusic.getDuration());
                mMediaSessionCompat.setMetadata(builder.build());
            }


        } else {
            // Reached when this SDK's controller does not exist yet; createLockScreenPlayer
            // creates it before calling back here, so the call does not recurse again.
            createLockScreenPlayer();
        }
    }

    /**
     * The first argument goes to RemoteControlClient before Lollipop, the second to the media
     * session from Lollipop on. A new session state replaces the old one, so the same five actions
     * are set again each time, with position and speed 0.
     */
    public void updateLockScreenState(int oldState, int newState) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            remoteControlClient.setPlaybackState(oldState);
        } else {
            mMediaSessionCompat.setPlaybackState(new PlaybackStateCompat.Builder().setState(newState, 0, 0).setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS).build());
        }
    }

}
