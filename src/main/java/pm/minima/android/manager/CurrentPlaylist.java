package pm.minima.android.manager;

import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pm.minima.android.application.Fragment_Playlist;
import pm.minima.android.application.ServiceMusic;

/**
 * pCount and pDuration are tracked apart from pItems, so every change to pItems must adjust both.
 * The duration is in seconds.
 */
public class CurrentPlaylist {
	
	private long pCount, pCover, pDuration, pID;
	private List<Music> pItems;
	private String pName;
	
	public CurrentPlaylist() {
        pItems = new ArrayList<Music>();
	}
	
	public void newPlaylist(String name, long ID, long cover, long count, long duration, List<Music> musics){
		
		pName           = name;
		pID             = ID;
		pCover          = cover;
		pCount          = count;
		pDuration       = duration;
		// The list is copied, so later adds and removals leave the caller's list as it was.
		pItems          = new ArrayList<>(musics);

		Log.i("MINIMA", "New current playlist : ID " + ID + " called " + name);
		
	}
	
	/**
	 * pItems itself is not changed here. The entry must still be at position when this runs, since
	 * its duration is read from it.
	 */
	public void removeSong(int position, Fragment_Playlist playlist){
		Log.i("MINIMA", "Remove a song from the current playlist.");
		pDuration -= pItems.get(position).getDuration();
		pCount--;
		if (playlist != null) playlist.refreshPlaylitsInformations();
	}
	
	public void addSongToEnd(Music music) {
		Log.i("MINIMA", "Add song to the end of the playlist.");
		pItems.add(music);
		pDuration += music.getDuration();
		pCount++;
	}
		
	public void addSongToNext(Music music, ServiceMusic service){
		Log.i("MINIMA", "Add song in the playlist.");
		// Inserts just after the playing position. That position plus one must not exceed
		// pItems.size(), or add throws.
		pItems.add(service.musicPlayed.getPosition()+1, music);
		pDuration += music.getDuration();
		pCount++;
	}
	
	public void addPlaylist(List<Music> musics){
		for (int i = 0; i < musics.size(); i++) {
			pItems.add(musics.get(i));
			pDuration += musics.get(i).getDuration();
			pCount++;
		}
	}
	
	public void setPlaylistName(String name, TextView textView) {
		pName = name;
		// -1 is never used as a category ID or a built ID, so this list no longer matches any
		// stored source.
		pID = -1;
		if(textView != null) textView.setText(name);
	}
	
	public List<Music> getPlaylist(){
		return pItems; 
	}
	
	public Music getSong(int position){
		return pItems.get(position); 
	}
	
	public String getPlaylistName(){
		return pName; 
	}
	
	public long getPlaylistID(){
		return pID; 
	}
	
	public long getPlaylistCover(){
		return pCover; 
	}
	
	public long getPlaylistSize(){
		return pCount; 
	}
	
	public long getPlaylistDuration(){
		return pDuration;
	}

}
