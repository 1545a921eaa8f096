/*
 * Builds and shows a dialog describing one song. show reads genre, year and bitrate from the
 * file's tags through MediaMetadataRetriever. It formats the passed title, artist, album, duration
 * and date with the helpers below, and derives size, format and file name from the path. It draws
 * the album cover both sharp and blurred. checkEmpty turns missing values into the localized
 * unknown string, and getBitrate compares against that same string to decide whether to format.
 */
package pm.minima.android.music;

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

import com.commit451.nativestackblur.NativeStackBlur;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import pm.minima.android.R;
import pm.minima.android.application.Main;

public class MoreInformations {

	@SuppressLint("SetTextI18n")
	public void show(final Context context, long coverID, String filename, String title, String artist, String album, long duration, long date){

		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		// The retriever reads the file at filename; the three tag reads below depend on it, and it
		// is released only after them.
		mmr.setDataSource(filename);

		String checkedTitle = checkEmpty(context, title);
		String checkedArtist = checkEmpty(context, artist);
		String checkedAlbum = checkEmpty(context, album);

		String durationstring = getDuration(context, duration);
		String gender = checkEmpty(context, mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
		String year = checkEmpty(context, mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		String bitrate = getBitrate(context, mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
		// The tags are read: the retriever's native reader and its file are let go.
		try {
			mmr.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String size = getSize(filename);
		String format = getExtension(filename);
		String datestring = getDate(date);

		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.window_informations);
		dialog.setCancelable(true);

		// The blur radius is twice the user's blur-intensity setting.
		int blur = Main.PREFS.getSettingsUIBlurIntensity() * 2;

		Bitmap cover = Main.getAlbumCoverBitamp(coverID, context, 480);
		// The cover is shrunk to 200x200 before blurring so the blur runs over fewer pixels; the
		// sharp view below still gets the unscaled bitmap.
		Bitmap scaled = Bitmap.createScaledBitmap(cover, 200, 200, true);
		Bitmap cover_blur = NativeStackBlur.process(scaled, blur);

		ImageView background = (ImageView) dialog.findViewById(R.id.details_cover_blur);
		background.setImageBitmap(cover_blur);

		ImageView image = (ImageView) dialog.findViewById(R.id.details_cover);
		image.setImageBitmap(cover);

		TextView vName = (TextView) dialog.findViewById(R.id.details_name);
		vName.setText(getName(filename));

		TextView vTitle = (TextView) dialog.findViewById(R.id.details_title);
		vTitle.setText(context.getString(R.string.song_title) + " : " + checkedTitle);

		TextView vArtist = (TextView) dialog.findViewById(R.id.details_artist);
		vArtist.setText(context.getString(R.string.song_artist) + " : " + checkedArtist);

		TextView vAlbum = (TextView) dialog.findViewById(R.id.details_album);
		vAlbum.setText(context.getString(R.string.song_album) + " : " + checkedAlbum);

		TextView vGender = (TextView) dialog.findViewById(R.id.details_genre);
		vGender.setText(context.getString(R.string.song_genre) + " : " + gender);

		TextView vYear = (TextView) dialog.findViewById(R.id.details_year);
		vYear.setText(context.getString(R.string.song_year) + " : " + year);

		TextView vDuration = (TextView) dialog.findViewById(R.id.details_duration);
		vDuration.setText(context.getString(R.string.song_duration) + " : " + durationstring);

		TextView vBitrate = (TextView) dialog.findViewById(R.id.details_bitrate);
		vBitrate.setText(context.getString(R.string.song_bitrate) + " : " + bitrate);

		TextView vSize = (TextView) dialog.findViewById(R.id.details_size);
		vSize.setText(size);

		TextView vFormat = (TextView) dialog.findViewById(R.id.details_format);
		vFormat.setText(context.getString(R.string.song_format) + " : " + format);

		TextView vDate = (TextView) dialog.findViewById(R.id.details_date);
		vDate.setText(datestring);

		Button vClose = (Button) dialog.findViewById(R.id.details_close);
		vClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();

	}

	public String checkEmpty(Context context, String value){
		try{
			// A null value, an empty string or a single space all count as missing.
			if (value == null || value.isEmpty() || value.equals("") || value.equals(" ")) {
				value = context.getString(R.string.unknown);
			}
		}
		catch(Exception e){
			value = context.getString(R.string.unknown);
		}
		return value;
	}

	public String getDate(long modified){
		String date = "";
		// modified is taken as seconds since the epoch and turned into milliseconds. The Calendar
		// uses the default time zone, so 86400 gives 2/1/1970 in UTC, formatted day/month/year
		// without zero padding.
		java.util.Date Date = new java.util.Date(modified * 1000L);
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.setTime(Date);
		// Calendar months start at 0
		date = cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR);
		return date;
	}

	public String getBitrate(Context context, String bitrate){
		bitrate = checkEmpty(context, bitrate);
		if(!bitrate.equals(context.getString(R.string.unknown))){
			// Dropping the last three digits divides by 1000 with truncation: "320000" becomes
			// "320 Kbps" and "128999" becomes "128 Kbps". Values of three digits or fewer are
			// returned unchanged, with no unit.
			if(bitrate.length() > 3 ){
				// bits per second to kilobits per second
				bitrate = bitrate.substring(0, bitrate.length() - 3) + " Kbps";
			}
		}
		return bitrate;
	}

	public String getDuration(Context context, long duration){
		// duration is treated as seconds: 3725 gives 1 hour, 2 minutes and 5 seconds.
		long hours = duration / 3600;
		long minutes = (duration % 3600) / 60;
		long seconds = duration % 60;
		// Under 60 whole minutes the minutes-and-seconds format is used (245 gives 4 and 5); from
		// 3600 seconds on, hours and minutes are shown and the seconds are dropped.
		if((duration/60) < 60){
			return context.getString(R.string.time_minute, minutes, seconds);
		}
		else{
			return context.getString(R.string.time_hour, hours, minutes);
		}
	}

	public String getExtension(String file){
		// Returns the text after the last dot, upper-cased: "/music/a.mp3" gives "MP3". A path
		// with no dot yields the whole path upper-cased.
		return file.substring(file.lastIndexOf(".") + 1 ).toUpperCase();
	}

	public String getName(String file){
		// Returns the text after the last slash, or the whole string when there is no slash.
		return file.substring(file.lastIndexOf("/") + 1);
	}

	public String getSize(String file){
		// Both steps use integer division: 1,536,000 bytes gives 1500 Kb, which is shown as "1
		// Mb".
		long Filesize = getFolderSize(new File(file)) / 1024;
		if(Filesize >= 1024) return Filesize / 1024 + " Mb"; else return Filesize + " Kb";
	}

	/**
	 * For a plain file this is its length in bytes; for a directory it sums its children
	 * recursively.
	 */
	public long getFolderSize(File dir) {
		long size = 0;
		if (dir.isDirectory()) {
			for (File file : dir.listFiles()) {
				size += getFolderSize(file);
			}
		} else {
			size = dir.length();
		}
		return size;
	}

}
