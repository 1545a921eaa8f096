/*
 * Builds and shows a dialog describing one Music track. Title, artist, album, duration and date
 * come from the Music object. Genre, year and bitrate are read from the file's tags with
 * MediaMetadataRetriever, and name, extension and size are derived from the path. checkEmpty turns
 * missing tags into the unknown string. The cover is shown sharp in one view and, shrunk and
 * blurred, as the dialog background.
 */
package pm.minima.android.application;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import pm.minima.android.R;
import pm.minima.android.manager.Music;

public class InformationsWindow {
	
	/**
	 * Side in pixels of the square copy of the cover that gets blurred for the background.
	 */
	private int blurScaled = 92;
	
	/*
	 * Initialise the window
	 * */
	@SuppressLint("SetTextI18n") public void show(final Context context, Music mMusic){
		
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		mmr.setDataSource(mMusic.getFile());
		
		// Get duration
		String durationstring = getDuration(context, mMusic.getDuration());
		
		// Tags missing from the file come back null and are turned into the unknown string.
		String genre = checkEmpty(context,mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
		String year = checkEmpty(context,mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		String bitrate = getBitrate(context, mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
		// The tags are read: the retriever's native reader and its file are let go.
		try {
			mmr.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The path is measured on disk; a directory would be summed recursively.
		String size = getSize(mMusic.getFile());
		String format = getExtension(mMusic.getFile());
		String datestring = getDate(mMusic.getDate());
		
		final Dialog dialog = new Dialog(context);

		// The window feature must be requested before setContentView, or the dialog rejects the
		// call.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.window_informations);
		dialog.setCancelable(true);
		
		// Screen components
		ImageView background = (ImageView) dialog.findViewById(R.id.details_cover_blur);
		ImageView image = (ImageView) dialog.findViewById(R.id.details_cover);
		
		// Datas
		TextView vName = (TextView) dialog.findViewById(R.id.details_name);
			// The file name is the text after the last slash of the path.
			vName.setText(getName(mMusic.getFile()));
		TextView vTitle = (TextView) dialog.findViewById(R.id.details_title);
			vTitle.setText(context.getString(R.string.song_title) + " : " + mMusic.getTitle());
		TextView vArtist = (TextView) dialog.findViewById(R.id.details_artist);
			vArtist.setText(context.getString(R.string.song_artist) + " : " + mMusic.getArtist());
		TextView vAlbum = (TextView) dialog.findViewById(R.id.details_album);
			vAlbum.setText(context.getString(R.string.song_album) + " : " + mMusic.getAlbum());
		TextView vGender = (TextView) dialog.findViewById(R.id.details_genre);
			vGender.setText(context.getString(R.string.song_genre) + " : " + genre);
		TextView vYear = (TextView) dialog.findViewById(R.id.details_year);
			vYear.setText(context.getString(R.string.song_year) + " : " + year);
		TextView vDuration = (TextView) dialog.findViewById(R.id.details_duration);
			vDuration.setText(context.getString(R.string.song_duration) + " : " + durationstring);
		TextView vBitrate = (TextView) dialog.findViewById(R.id.details_bitrate);
			vBitrate.setText(context.getString(R.string.song_bitrate) + " : " + bitrate);
		TextView vSize = (TextView) dialog.findViewById(R.id.details_size);
			// Size and format are shown without a label prefix, unlike the other fields.
			vSize.setText(size);
		TextView vFormat = (TextView) dialog.findViewById(R.id.details_format);
			vFormat.setText(format);
		TextView vDate = (TextView) dialog.findViewById(R.id.details_date);
			vDate.setText(context.getString(R.string.song_modified) + " : " + datestring);
		
		Button vClose = (Button) dialog.findViewById(R.id.details_close);
			vClose.setOnClickListener(new View.OnClickListener(){
		        @Override
		        public void onClick(View view) {
		            dialog.dismiss();
		        }
		    });
			

			// Get the intensity level
			int blur = new Preferences(context).getSettingsUIBlurIntensity();
			// The blur radius is twice the preference value, so a setting of 10 blurs with 20.
			int factor = 2;
			int intensity = blur * factor;
			
			// Get image;
			Bitmap cover = Utils.getCoverBitamp(context, mMusic.getCover(), R.drawable.cover0, 356);
			// Scaled down copy for the blurred background
			Bitmap coverScaledDown = Bitmap.createScaledBitmap(cover, blurScaled, blurScaled, false);
			// Blurring the small copy keeps the work low; the ImageView then scales it back up,
			// adding more softness.
			Bitmap coverBlur = Utils.blur(coverScaledDown, intensity);
			background.setImageBitmap(coverBlur);
			image.setImageBitmap(cover);

		
		// To go !
		dialog.show();
		
	}
	
	/*
	 * Transforme les valeurs nulles
	 * */
	private String checkEmpty(Context context, String value){
		
		try {
			// Null, empty and a single space all become the unknown string; two spaces are kept as
			// they are.
			if (value == null || value.isEmpty() || value.equals("") || value.equals(" ")){
				value = context.getString(R.string.unknown);
			}
		}catch (Exception e){
			value = context.getString(R.string.unknown);
		}
		return value;
	}
	
	/*
	 * Get the date modified
	 * @param modified in seconds
	 * @return Date as String dd/mm/yyyy
	 * */
	private String getDate(long modified){
		// The stored value is in seconds and Date takes milliseconds. Calendar uses the device
		// time zone. MONTH is zero based, hence the +1, so March (2) prints as 3. Day and month
		// are not zero padded.
		Date date = new Date(modified * 1000);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.DATE) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR);
	}
	
	/*
	 * Get the bitrate
	 * @param cruded bitrate
	 * @return formatted Bitrate in Kbps
	 * */
	private String getBitrate(Context context,String bitrate){
		String mResult = checkEmpty(context,bitrate);
		// The raw value is in bits per second; dropping the last three digits divides by 1000 and
		// truncates: "320000" gives "320 Kbps" and "128500" gives "128 Kbps". A value of three
		// digits or fewer, such as "900", stays without a unit.
		if (!mResult.equals(context.getString(R.string.unknown)) && mResult.length() > 3){
			mResult= mResult.substring(0,mResult.length() - 3) + " Kbps";
		}
		return mResult;
	}
	
	/**
	 * The custom timer for formatted duration from seconds
	 * @param Seconds
	 * @return Playlist format 1h32 / 31m 
	 */
	 public  String getDuration(Context context, long Seconds){
        // For 3725 s: second 5, minute 2, hour 1. Since 3725/60 = 62 is at least 60, the hour
        // format gets (1, 2). For 185 s, 185/60 = 3, so the minute format gets (3, 5).
        long second = (Seconds) % 60;
        long minute = (Seconds / 60) % 60;
        long hour = Seconds / (60 * 60);
        String mTime;
        
        if (Seconds/60 < 60){
			mTime = context.getString(R.string.time_minute, minute, second);
        }else {
        	mTime = context.getString(R.string.time_hour, hour, minute);
        }
        
        // Résultat
        return mTime;
	 }
	
	/*
	 * Get extension
	 * @param path
	 * @return extension
	 * */
	private String getExtension(String file){
		// Takes the text after the last dot, in upper case. A path with no dot gives lastIndexOf
		// -1, so the whole path is upper-cased.
		return file.substring(file.lastIndexOf(".")+1).toUpperCase();
	}
	
	/*
	 * Get name
	 * @param path
	 * @return file name
	 * */
	private String getName(String file){
		// With no slash, lastIndexOf is -1 and the whole string is returned.
		return file.substring(file.lastIndexOf("/")+1);
	}
	
	/*
	 * Get size
	 * @param file
	 * @return formatted size in KB or MB
	 * */
	public String getSize(String file){
		// Both divisions truncate: 5,000,000 bytes is 4882 KB, which is at least 1024, so it shows
		// as "4MB"; 700,000 bytes shows as "683KB".
		long Filesize = getFolderSize(new File(file)) / 1024;
		String mResult;
		if (Filesize >= 1024){
			mResult = ""+Filesize / 1024+"MB";
		}else{
			mResult = ""+Filesize+"KB";
		}
		return mResult;
	}
	
	/*
	 * Get size
	 * @param file
	 * @return folder size
	 * */
	private long getFolderSize(File file) {
	    long size = 0;
	    if (file.isDirectory()) {
	        for (File child : file.listFiles()) {
	            size += getFolderSize(child);
	        }
	    }
	    else {
	        // A path that does not exist has a length of 0 here.
	        size=file.length();
	    }
	    return size;
	}
}
