package pm.minima.android.manager;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable, so every field must stay serializable, including the Playlists in mPlaylists. The
 * list is kept by reference, not copied. mDefaultCover is a drawable resource, while mCover is a
 * long taken from the source.
 */
public class Category implements Serializable{
	
	private String mTitle;
	private long mCover;
	private int mDefaultCover;
	private long mCount;
	private long mDuration;
	private List<Playlist> mPlaylists;

	Category(String title, long cover, int defaultcover, long count, long duration, List<Playlist> playlists){
		mTitle             = title;
		mCover             = cover;
		mDefaultCover      = defaultcover;
		mCount             = count;
		mDuration          = duration;
		mPlaylists         = playlists;
	}
	
	public void setCover(long cover){
		mCover = cover;
	}
	
	public String getTitle(){
		return mTitle; 
	}
	
	public long getCover(){
		return mCover; 
	}
	
	public int getDefaultCover(){
		return mDefaultCover; 
	}
	
	public long getSize(){
		return mCount; 
	}
	
	public long getDuration(){
		return mDuration;
	}
	
	public List<Playlist> getPlaylists() {
        return mPlaylists;
	}

}
