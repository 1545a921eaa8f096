/*
 * Holds the track being played in two static arrays: longs in slot order id, cover, duration,
 * date, playlist, and strings in slot order filename, title, artist, album. Each getter reads one
 * fixed slot. newMusic swaps in both arrays at once, so the getters reflect the new track right
 * away. Half a second later it writes the same values, except playlist, to Preferences and prints
 * them, so the saved copy lags behind the in-memory one by that delay.
 */
package pm.minima.android.music;

import android.content.Context;
import android.os.Handler;

import pm.minima.android.application.Preferences;

public class CurrentMusic {

	/**
	 * Until the first newMusic call, every long slot reads 0 and every string slot reads null.
	 */
	public static long[] ELEMENTS_LONG = new long[5];
	public static String[] ELEMENTS_STRING = new String[4];

	public static void newMusic(final Context context, final long playlist, final long id, final long cover, final long duration, final long date, final String filename, final String title, final String artist, final String album)
	{
		// The element order here must match the indices used by the getters below; reordering
		// either side makes the getters return the wrong field.
		ELEMENTS_LONG = new long[]{id, cover, duration, date, playlist};
		ELEMENTS_STRING = new String[]{filename, title, artist, album};

		// The Handler binds to the Looper of the calling thread, so newMusic has to be called from
		// a thread that has one, such as the main thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{

				final Preferences PREFS = new Preferences(context);

				PREFS.setCurrentMusicID(id);
				PREFS.setCurrentMusicCover(cover);
				PREFS.setCurrentMusicDuration(duration);
				PREFS.setCurrentMusicDate(date);
				PREFS.setCurrentMusicFilename(filename);
				PREFS.setCurrentMusicTitle(title);
				PREFS.setCurrentMusicArtit(artist);
				PREFS.setCurrentMusicAlbum(album);

				System.out.println("PLAY MUSIC");
				System.out.println("Music ID       : " + id);
				System.out.println("Music Cover    : " + cover);
				System.out.println("Music Duration : " + duration);
				System.out.println("Music Date     : " + date);
				System.out.println("Music Filename : " + filename);
				System.out.println("Music Title    : " + title);
				System.out.println("Music Artist   : " + artist);
				System.out.println("Music Album    : " + album);
			}
		}, 500);

	}

	public static long getID()
	{
		return ELEMENTS_LONG[0];
	}

	public static long getCover()
	{
		return ELEMENTS_LONG[1];
	}

	public static long getDuration()
	{
		return ELEMENTS_LONG[2];
	}

	public static long getDate()
	{
		return ELEMENTS_LONG[3];
	}

	public static long getPlaylist()
	{
		return ELEMENTS_LONG[4];
	}

	public static String getFilename()
	{
		return ELEMENTS_STRING[0];
	}

	public static String getTitle()
	{
		return ELEMENTS_STRING[1];
	}

	public static String getArtist()
	{
		return ELEMENTS_STRING[2];
	}

	public static String getAlbum()
	{
		return ELEMENTS_STRING[3];
	}

}
