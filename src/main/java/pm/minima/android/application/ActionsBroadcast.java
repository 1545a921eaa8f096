/*
 * Turns playback broadcasts into calls on the ServiceMusic it wraps. It handles notification
 * buttons, matched against string-resource action names, the system's audio-becoming-noisy event
 * and media-button key events. Preferences read on each broadcast decide whether a kill closes the
 * app or only marks the notification as swiped, and whether unplugging a headset pauses playback.
 * The service's notificationSwiped flag is shared state: the kill branch sets it, and the noisy
 * branch reads it before recreating the notification.
 */
package pm.minima.android.application;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.view.KeyEvent;

import pm.minima.android.R;

class ActionsBroadcast extends WakefulBroadcastReceiver {

    private ServiceMusic mService;
    private Preferences mPreferences;

    // Constructor
    public ActionsBroadcast(ServiceMusic service) {
        mService = service;
        mPreferences = new Preferences(mService.getApplicationContext());
    }

    // On receive message from notifications, headset and media buttons
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if(action.equals(context.getString(R.string.action_play))){
            mService.play(context, false);
        }
        else if(action.equals(context.getString(R.string.action_pause))){
            mService.pause();
        }
        else if(action.equals(context.getString(R.string.action_previous))){
            mService.previous(context);
        }
        else if(action.equals(context.getString(R.string.action_next))){
            mService.next(context);
        }
        else if(action.equals(context.getString(R.string.action_kill))){
            // With the close setting on, the notification and then the application are deleted;
            // otherwise only the swipe is recorded, so a later noisy event will not bring the
            // notification back.
            if(mPreferences.getSettingsNotificationClose()){
                mService.deleteNotification();
                mService.deleteApplication();
            }
            else {
                mService.notificationSwiped = true;
            }
        }

        else if(action.equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)){
            if(mPreferences.getSettingsPlayerHeadset()) {
                if (mService.isPlaying()) {
                    mService.pause();
                }

                // A notification is recreated only when no activities are running and either
                // closing is enabled or the notification was not swiped. For example, with closing
                // off and notificationSwiped true, nothing is created.
                if(mService.serviceCallbacks.getRunningActivities() == 0 &&
                        mPreferences.getSettingsNotificationClose() ||
                        mService.serviceCallbacks.getRunningActivities() == 0 &&
                        !mPreferences.getSettingsNotificationClose() && !mService.notificationSwiped){

                    mService.createNotification();
                }
            }
        }

        else if(action.equals(android.content.Intent.ACTION_MEDIA_BUTTON)){
            KeyEvent event = (KeyEvent)intent.getExtras().get(android.content.Intent.EXTRA_KEY_EVENT);
            // Only key-down events act, so a single press does not fire twice through its matching
            // key-up.
            if (event.getAction() == KeyEvent.ACTION_DOWN ) {
                switch(event.getKeyCode()){
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        mService.play(context, false);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        mService.pause();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        mService.next(context);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        mService.previous(context);
                        break;
                    // Toggles on the current state: pause if playing, else play.
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        if(mService.isPlaying()){
                            mService.pause();
                        } else {
                            mService.play(context, false);
                        }
                        break;
                    // Stop behaves like a kill with the close setting on.
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        mService.deleteNotification();
                        mService.deleteApplication();
                        break;
                }
            }
        }
    }
}
