/*
 * A Handler bound to one MediaPlayer. Every message it receives, whatever its content, reports the
 * player's position in tenths of a second (milliseconds / 100) together with the current track's
 * stored duration to Main.refreshProgression.
 */
package pm.minima.android.music;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import pm.minima.android.application.Main;

public class ProgressBar extends Handler {

	private final MediaPlayer mp;

	public ProgressBar(MediaPlayer mediaPlayer){
		this.mp = mediaPlayer;
	}

	@Override
	public void handleMessage(Message msg) {
		Main.refreshProgression(mp.getCurrentPosition() / 100, (int)CurrentMusic.getDuration());
	}

}
