package pm.minima.android.manager;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pm.minima.android.R;

/**
 * The "recent" category: the newest songs by date modified, at most 30 after manage(). pCount and
 * pDuration are kept by hand and must change together with pMusics.
 */
class AllRecents {
	
	private int pCount = 0;
	private int pDuration = 0;
	private long pCover = 0;
	private List<Music> pMusics;
	private List<Playlist> pPlaylists;
	
	public AllRecents() {
        pMusics = new ArrayList<Music>();
        pPlaylists = new ArrayList<Playlist>();
	}

	void addSong(Music music) {
		pMusics.add(music);
		// The duration is in seconds, as Manager divides the MediaStore milliseconds by 1000.
		pDuration += music.getDuration();
		pCount++;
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
    		Log.i(TAG, " ");

    		for (int m = 0; m < getPlaylistSize(); m++) Log.i(TAG, "Song    : " + pMusics.get(m).getTitle());

    	}

    }
    
    /**
     * Must run before getPlaylistList, which copies pMusics as it stands at that moment.
     */
    void manage() {
    	
    	if (pCount != 0) {
    		
    		// A single song needs no sorting.
    		if (pCount < 2) pCover = pMusics.get(0).getCover(); // Use the cover of the first song
        	else {
        		Collections.sort(pMusics, new Comparator<Music>(){ // Sort the array from date added (most recent to least recent)
        		     public int compare(Music m1, Music m2) { 
        		    	 long l1 = m1.getDate();
        		    	 long l2 = m2.getDate();

        		    	 // Larger dates sort first, giving newest to oldest.
        		    	 if(l1 > l2)  return -1;
        		         if(l1 < l2)  return 1;
        		         return 0;
        		     }
        		 });
        		
        		int numberElements = 30; // We keep only the 30 first datas
        		
        		if (pCount > numberElements){
        			// The durations of the dropped songs are subtracted before the clear below,
        			// while they can still be read.
        			for (int i = numberElements; i < getPlaylistSize(); i++) pDuration -= pMusics.get(i).getDuration();
        			// The start index works out to numberElements. For example, with 45 songs this
        			// clears indices 30 to 44 and keeps 30.
        			pMusics.subList(pCount - (pCount - numberElements), pCount).clear();
        			pCount = numberElements; // Now, the total count is 'numberElements'
        		}
        		
        		pCover = pMusics.get(0).getCover(); // Use the cover of the first song
        	}
    		
    	}
    }
    
	/*
	 * ======================================== ALL RECENTS
	 * ========================================
	 */
    
    public String getPlaylistName(Context context) {
		return context.getString(R.string.musics_recents);
	}

	public long getPlaylistID() {
		return 1;
	}

	long getPlaylistCover() {
		return pCover;
	}
	
	public long getPlaylistSize() {
    	return pCount;
    }
    
    public long getPlaylistDuration() {
        return pDuration;
    }

	/**
	 * Each call appends another Playlist to pPlaylists, so one call per instance gives a single
	 * entry. The constructor gets the first song and its duration, then the remaining songs are
	 * added in order with theirs. An empty pMusics gives an empty list.
	 */
	List<Playlist> getPlaylistList(Context context) {

		if (pMusics != null && pMusics.size() > 0) {

			pPlaylists.add(new Playlist(getPlaylistName(context), getPlaylistID(), getPlaylistCover(), pMusics.get(0).getDuration(), pMusics.get(0)));
			if (pMusics.size() == 1) return pPlaylists;

			for (int i = 1; i < pMusics.size(); i++) {
				pPlaylists.get(0).addMusicToPlaylist(pMusics.get(i), pMusics.get(i).getDuration());
			}

		}

		return pPlaylists;
	}

}
