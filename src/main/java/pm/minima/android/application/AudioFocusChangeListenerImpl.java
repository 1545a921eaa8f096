package pm.minima.android.application;

import android.media.AudioManager;
import android.util.Log;

/**
 * Audio focus listener
 */
class AudioFocusChangeListenerImpl implements AudioManager.OnAudioFocusChangeListener
{
    private static final String TAG = "MINIMA AUDIO";

    private ServiceMusic mService;

    /**
     * Constructor
     *
     * @param service : Service class
     */
    AudioFocusChangeListenerImpl(ServiceMusic service) {
        mService = service;
    }

    /**
     * On audio focus change
     *
     * @param focusChange : audio focus change
     */
    @Override
    public void onAudioFocusChange(int focusChange)
    {
        /* Focus changed */
        Log.i(TAG, "Focus changed");

        // Only a permanent loss changes anything. Gain and both transient losses are logged only,
        // so playback is never resumed or ducked here.
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                /* Gain focus */
                Log.i(TAG, "AUDIOFOCUS_GAIN");
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                /* Lost focus for an unbounded amount of time */
                Log.i(TAG, "AUDIOFOCUS_LOSS");
                mService.pause();
                // Marks the service as no longer holding audio focus once playback is paused.
                mService.setAudioFocusActive(false);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                /* Lost focus for a short time */
                Log.i(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                /* Lost focus for a short time, but its ok to keep playing
                 * at an attenuated level
                 */
                Log.i(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                break;
        }
    }
}
