package pm.minima.android.manager;

import android.content.Context;
import android.util.Log;

import pm.minima.android.application.Preferences;

public class CurrentMusic {
	
	private Music mMusic;
	private int mPosition;
	private long mPlaylist;
	
	/**
	 * Every call also writes the song to Preferences, so getMusic can rebuild it when mMusic is
	 * null.
	 */
	public void newSong(Context context, Music m, int position, long playlist){
		
		mMusic           = m;
		mPosition        = position;
		mPlaylist        = playlist;

		new Preferences(context).saveCurrentMusic(m.getID(), m.getCover(), m.getDuration(), m.getDate(), m.getFile(), m.getTitle(), m.getArtist(), m.getAlbum());
		
		Log.i("MINIMA", "New current music : " + m.getTitle() + " from " + m.getArtist());
		
	}
	
	public long getPlaylistID(){
		return mPlaylist;
	}	
	
	/**
	 * Falls back to the last song saved by newSong. The result is cached in mMusic after the first
	 * call.
	 */
	public Music getMusic(Context context) {
		if (mMusic == null) mMusic = new Preferences(context).getCurrentMusic();
		return mMusic;
	}
	
	public int getPosition() {
		return mPosition;
	}
	
	public void setPosition(int position) {
		mPosition = position;
	}

}
