package pm.minima.android.manager;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pm.minima.android.R;

/**
 * Builds the category that holds every saved playlist. pCount always equals pPlaylists.size(),
 * because addPlaylist is the only place that changes either.
 */
public class AllPlaylists {
	
	private int pCount = 0;
	/**
	 * Stays 0 when there are no playlists, because manage() only sets it when pCount is not 0.
	 */
	private long pCover = 0;
	private List<Playlist> pPlaylists;
	
	public AllPlaylists() {
        pPlaylists = new ArrayList<Playlist>();
	}

	void addPlaylist(Playlist playlist) {
		pPlaylists.add(playlist);
		pCount++;
    }
    
    /**
     * Must run after every addPlaylist and before the getters, since it decides the order of the
     * list and the cover.
     */
    void manage() {
    	
    	if (pCount != 0) {
    		
    		// With one playlist there is nothing to sort.
    		if (pCount < 2) pCover = getCover(0); // Use the cover of the first playlist
        	else {
        		// Sort playlists
        		Collections.sort(pPlaylists, new Comparator<Playlist>(){ // Sort the array from A to Z playlist name
        		     public int compare(Playlist p1, Playlist p2) { 
        		    	 String s1 = p1.getPlaylistName();
        		    	 String s2 = p2.getPlaylistName();
                         return s1.compareToIgnoreCase(s2);
        		     }
        		 });
        		// Taken after sorting, so the cover belongs to the playlist whose name comes first
        		// alphabetically.
        		pCover = getCover(0); // Use the cover of the first playlist
        	}
    		
    	}
    	
    }
    
    void showDatas(final Context context, final String TAG) {

    	if (pCount == 0){ // This should never happen but it stays here if needed

    		Log.i(TAG, "-------------------------------");
    		Log.i(TAG, "Empty playlist.");

    	}

    	else {

    		Log.i(TAG, "-------------------------------");
    		Log.i(TAG, "Name    : " + getPlaylistName(context)); // All playlists
    		Log.i(TAG, "ID      : " + getPlaylistID()); // All playlists
    		Log.i(TAG, "Cover   : " + getPlaylistCover()); // All tab
    		Log.i(TAG, "Time    : " + getPlaylistDuration() + " sec"); // All playlists
    		Log.i(TAG, "Items   : " + getPlaylistSize()); // All playlists

    		for (int p = 0; p < pCount; p++){

    			Log.i(TAG, " ");
    			Log.i(TAG, "Name    : " + getName(p));
    			Log.i(TAG, "ID      : " + getID(p));
    			Log.i(TAG, "Cover   : " + getCover(p));
    			Log.i(TAG, "Time    : " + getDuration(p));
    			Log.i(TAG, "Items   : " + getSize(p));

    			for (int m = 0; m < getSize(p); m++) Log.i(TAG, "Song    : " + pPlaylists.get(p).getPlaylistMusics().get(m).getTitle());

    		}

    	}

    }

	/*
	 * ======================================== ALL PLAYLISTS
	 * ========================================
	 */

    public String getPlaylistName(Context context) {
    	return context.getString(R.string.musics_playlists);
    }

    /**
     * Fixed ID for this whole category. Per-entry IDs built in Manager start with the digits 2 to
     * 5, and recents uses 1.
     */
    public long getPlaylistID() {
    	return 6;
    }

    long getPlaylistCover() {
    	return pCover;
    }

    List<Playlist> getPlaylistList() {
    	return pPlaylists;
    }
	
    public long getPlaylistSize() {
    	return pCount;
    }
    
    /**
     * Sums the durations stored in each playlist, in seconds.
     */
    public long getPlaylistDuration() {
    	int duration = 0;
    	for (int p = 0; p < pCount; p++) {
    		duration += getDuration(p);
    	}
        return duration;
    }

	/*
	 * ======================================== PLAYLISTS
	 * ========================================
	 */

    private String getName(int position) {
        return pPlaylists.get(position).getPlaylistName();
    }

    public long getID(int position) {
        return pPlaylists.get(position).getPlaylistID();
    }

    public long getCover(int position) {
        return pPlaylists.get(position).getPlaylistCover();
    }

    public long getSize(int position) {
        return pPlaylists.get(position).getPlaylistSize();
    }

    public long getDuration(int position) {
        return pPlaylists.get(position).getPlaylistDuration();
    }
    
}
