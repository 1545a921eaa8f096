package pm.minima.android.manager;

import java.io.Serializable;

/**
 * Serializable, as it is held in Category lists. The duration is in seconds, the cover holds the
 * MediaStore album ID, and the date is DATE_MODIFIED.
 */
public class Music implements Serializable {
	
	private long  mID,
	              mCover,
	              mDuration,
	              mDate;
	private String mFile,
	               mTitle,
	               mArtist,
	               mAlbum;
	
	/**
	 * The empty constructor leaves everything 0 or null until the setters are called.
	 */
	public Music(){
	}
	
	public Music(long id, long cover, long duration, long date, String file, String title, String artist, String album){
		mID               = id;
		mCover            = cover;
		mDuration         = duration;
		mDate             = date;
		mFile             = file;
		mTitle            = title;
		mArtist           = artist;
		mAlbum            = album;
	}

	/**
	 * Returns this same object, not a copy.
	 */
	public Music getMusic(){
		return this;
	}
	
	public long getID(){
		return mID;
	}

	public long getCover(){
		return mCover;
	}

	public long getDuration() {
		return mDuration;
	}

	public long getDate() {
		return mDate;
	}

	public String getFile() {
		return mFile;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getArtist() {
		return mArtist;
	}

	public String getAlbum() {
		return mAlbum;
	}

	public void setID(long id) {
		mID = id;
	}

	public void setCover(long cover) {
		mCover = cover;
	}

	public void setDuration(long duration) {
		mDuration = duration;
	}

	public void setDate(long date) {
		mDate = date;
	}

	public void setFile(String file) {
		mFile = file;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setArtist(String artist) {
		mArtist = artist;
	}

	public void setAlbum(String album) {
		mAlbum = album;
	}

}
