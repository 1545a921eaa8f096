/*
 * Receives playback progress messages and copies them into the time label, duration label and
 * progress bar that three fragments expose as static fields. A fragment is skipped when its
 * mTimeView is null. "currentposition" is an int in milliseconds and "duration" a long in seconds.
 * The bar works in tenths of a second.
 */
package pm.minima.android.application;

import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;

class ProgressBar extends Handler{
	
	  @Override
	  	public void handleMessage(Message msg) {  
		  
		  	// Récupération de la progression
		  	int currentDuration = msg.getData().getInt("currentposition")/100; // Position en dixième de seconde
		  	// The long duration in seconds is narrowed to an int.
		  	int TotalDuration = (int) msg.getData().getLong("duration");	// Durée totale de la musique en seconde			  		  	
		    
		  	// Mise à jour de l'affichage
			if(Fragment_Home_Songs.mTimeView != null){
				// For 83,450 ms the position is 834 tenths, so the label shows 83 s as "1:23". A
				// 200 s track sets the bar's max to 2000.
				Fragment_Home_Songs.mTimeView.setText(DateUtils.formatElapsedTime(currentDuration/10));
				Fragment_Home_Songs.mDurationView.setText(DateUtils.formatElapsedTime(TotalDuration));
				Fragment_Home_Songs.mProgressView.setProgress(currentDuration);
				Fragment_Home_Songs.mProgressView.setMax(TotalDuration*10);	
			}
			if(Fragment_Player.mTimeView != null){
				Fragment_Player.mTimeView.setText(DateUtils.formatElapsedTime(currentDuration/10));
				Fragment_Player.mDurationView.setText(DateUtils.formatElapsedTime(TotalDuration));
				Fragment_Player.mProgressView.setProgress(currentDuration);
				Fragment_Player.mProgressView.setMax(TotalDuration*10);
			}
			if(Fragment_Playlist.mTimeView != null){
				Fragment_Playlist.mTimeView.setText(DateUtils.formatElapsedTime(currentDuration/10));
				Fragment_Playlist.mDurationView.setText(DateUtils.formatElapsedTime(TotalDuration));
				Fragment_Playlist.mProgressView.setProgress(currentDuration);
				Fragment_Playlist.mProgressView.setMax(TotalDuration*10);	
			}
		}
}
