package pm.minima.android.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.util.Log;

import java.io.File;

import pm.minima.android.R;
import pm.minima.android.application.Preferences;
import pm.minima.android.application.ServiceMusic;

public class Manager {
	
	/**
	 * Stays 0 when the MediaStore query returns null or no rows.
	 */
	public long timePassed;
	
	Manager() {
		timePassed = 0;
	}
	
	/**
	 * With songAsked null, rebuilds every category from MediaStore. Otherwise it only reloads the
	 * rows whose path equals songAsked into a single all-songs category.
	 */
	public Manager(Context context, Preferences preferences, ServiceMusic service, File songAsked) {
		
		final String TAG = "MINIMA MUSIC MANAGER";
		long startTime = System.currentTimeMillis();
		
		ContentResolver cr = context.getContentResolver();
	    Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	    Cursor cursor = cr.query(uri, null, null, null, null);
	    
	    if(cursor == null) {
	    	Log.i(TAG, "Manager executed but impossible to fetch the mediastore database.");
	    	timePassed = 0;
	    }
	    else if(!cursor.moveToFirst()) {
	    	cursor.close();
	    	Log.i(TAG, "Manager executed and no media found on the device.");
	    	timePassed = 0;
	    }
	    else {
	    	
	    	if(songAsked == null){

	    		// Fetch all data's informations
	    		Log.i(TAG, "Fetching " + cursor.getCount() + " files.");

	    		// m only advances for kept songs, so IDs stay consecutive after exclusions.
	    		int m = 0; // Position of the next kept music, used to build IDs
	    		int p = 0; // Playlist position in array
	    		int g = -1; // Genre position in array

	    		// The minus one turns "greater than" into "at least". For example, a setting of 30
	    		// gives 29, so a 30 s song is kept and a 29 s one is skipped.
	    		final int excludeValue = preferences.getSettingsPlayerExcludeMusic() - 1; // Exclude values equal or less than
	    		
	    		// Get all genres
	    		final String[] projectionGenre = { Audio.Genres.NAME, Audio.Genres._ID };
	    		Cursor genrecursor = context.getContentResolver().query(Audio.Genres.EXTERNAL_CONTENT_URI, projectionGenre, null, null, null);

	    		// Create loaders with objects for all tabs
	    		AllMusics   musics     = new AllMusics();
	    		AllRecents  recents    = new AllRecents();
	    		AllAlbums   albums     = new AllAlbums();
	    		AllFolders  folders    = new AllFolders();
	    		AllArtists  artists    = new AllArtists();
	    		AllGenres   genres     = new AllGenres();
	    		AllPlaylists playlists = new AllPlaylists();

	    		// Create loaders with objects for all datas of a playlists
	    		long           duration;
	    		long           ID;
	    		long           cover;
	    		long           date;
	    		String         file, title, artist, album, name;
	    		Music          music;

	    		// Index all datas
	    		int d = cursor.getColumnIndex(Audio.Media.DURATION);
	    		int i = cursor.getColumnIndex(Audio.Media._ID);
	    		int c = cursor.getColumnIndex(Audio.Media.ALBUM_ID);
	    		int t = cursor.getColumnIndex(Audio.Media.DATE_MODIFIED);
	    		int f = cursor.getColumnIndex(Audio.Media.DATA);
	    		int ti = cursor.getColumnIndex(Audio.Media.TITLE);
	    		int ar = cursor.getColumnIndex(Audio.Media.ARTIST);
	    		int al = cursor.getColumnIndex(Audio.Media.ALBUM);
	    		int n = cursor.getColumnIndex(Audio.Media.DISPLAY_NAME);
	    				    		
	    		// Loop to get all infos
	    		do {
	    			
	    			// Milliseconds to whole seconds, truncated: 2999 ms gives 2.
	    			duration = cursor.getLong(d) / 1000;
	    			
	    			if(duration > excludeValue){
	    				
	    				ID       = cursor.getLong(i); // Id
	    				cover    = cursor.getLong(c); // Cover
	    				date     = cursor.getLong(t); // Date of modification
	    				file     = cursor.getString(f); // File path
	    				title    = cursor.getString(ti); // Title
	    				artist   = cursor.getString(ar); // Artist name
	    				album    = cursor.getString(al); // Album name
	    				name     = cursor.getString(n); // Name
	    				String[] tags = tagFinder(context, title, artist, album, name); // Get the correct tags
	    				music     = new Music(ID, cover, duration, date, file, tags[0], tags[1], tags[2]);

	    				musics.addSong(music);
	    				recents.addSong(music);

	    				// The ID is the category digit followed by m. With m = 15, albums get 215,
	    				// folders 315 and artists 415.
	    				albums.addPlaylist(tags[2], Integer.valueOf(String.valueOf(2) + String.valueOf(m)), cover, duration, music);
	    				folders.addPlaylist(file, Integer.valueOf(String.valueOf(3) + String.valueOf(m)), cover, duration, music);
	    				artists.addPlaylist(tags[1], Integer.valueOf(String.valueOf(4) + String.valueOf(m)), cover, duration, music);

	    				m++; // Get ready for next index
	    				
	    			}
	    			
	    		} while(cursor.moveToNext());

	    		cursor.close();
	    		
	    		// Load all genres
	    		if (genrecursor != null && genrecursor.moveToFirst()) {

	        		do {

	        			// The first kept member of each genre creates its playlist with ID "5"
	        			// followed by g. The following members are appended to that playlist, the last one.
	        			boolean firstMember = true;
	        			// g advances once per genre row, whether or not any member is kept.
	        			g++; // Get ready for next index
	        			String genre = genrecursor.getString(genrecursor.getColumnIndexOrThrow(Audio.Genres.NAME));
	        			long genreID = Long.parseLong(genrecursor.getString(genrecursor.getColumnIndexOrThrow(Audio.Genres._ID)));
	        			Uri genreuri = MediaStore.Audio.Genres.Members.getContentUri("external", genreID);
	        			Cursor tempcursor = context.getContentResolver().query(genreuri, null, null, null, null);

	        			if (tempcursor != null && tempcursor.moveToFirst()) {
	        				
	        				do {
	        					
	        					// An error on one member row only skips that row, and the loop
	        					// goes on.
	        					try {
	        						
	        						duration = tempcursor.getLong(tempcursor.getColumnIndexOrThrow(Audio.Media.DURATION)) / 1000;

	        						if(duration > excludeValue){
	        							
	        							// Genre members take raw MediaStore tags without
	        							// tagFinder, so these Music objects are separate from the
	        							// ones above.
	        							music = new Music(tempcursor.getLong(tempcursor.getColumnIndexOrThrow(Audio.Media._ID)), // ID
	        									tempcursor.getLong(tempcursor.getColumnIndexOrThrow(Audio.Media.ALBUM_ID)), // Cover
	        									duration, // Duration
	        									tempcursor.getLong(tempcursor.getColumnIndexOrThrow(Audio.Media.DATE_MODIFIED)), // Date Modified
	        									tempcursor.getString(tempcursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)), // File
	        									tempcursor.getString(tempcursor.getColumnIndexOrThrow(Audio.Media.TITLE)), // Title
	        									tempcursor.getString(tempcursor.getColumnIndexOrThrow(Audio.Media.ARTIST)), // Artist
	        									tempcursor.getString(tempcursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM))); // Album
	        							
	        							if (firstMember){
	        								firstMember = false;
	        								genres.addPlaylist(genre, Integer.valueOf(String.valueOf(5) + String.valueOf(g)), music.getCover(), music.getDuration(), music);
	        							}
	        							else genres.completePlaylist((int) genres.getPlaylistSize() - 1, music.getDuration(), music);
	        							
	        						}
	        						      
	        					} catch (Exception e) {
	        						e.printStackTrace();
	        					}

	        				} while (tempcursor.moveToNext());
	        				
	        			}

	        			if (tempcursor != null) tempcursor.close();

	        		} while (genrecursor.moveToNext());

	    		}

	    		if (genrecursor != null) genrecursor.close();
	    		
	    		// Load all playlists
	    		File dirFiles = context.getFilesDir();
	    		for (String str : dirFiles.list()) {
	    			// Every file in the app's files directory is offered to Playlists.load. Only
	    			// non-null results are kept and advance p.
	    			Playlist playlist = Playlists.load(context, str, p);
		    		
	    			if (playlist != null) { // Just to be sure
	    				playlists.addPlaylist(playlist);
	    				p++; // Get ready for next index
	    			}
	    		}

	    		Log.i(TAG, "All musics have been loaded."); // All infos done

	    		// All manage() calls must come before the getters below, since they sort, pick
	    		// covers, and trim recents to 30.
	    		recents.manage();
	    		musics.manage(preferences);
	    		albums.manage(context);
	    		folders.manage();
	    		artists.manage();
	    		genres.manage();
	    		playlists.manage();
	    		
	    		// Existing categories are cleared first, so the adds below replace them rather
	    		// than append to them.
	    		service.cleanDatas();
	    		
	    		service.addRecent(new Category(
						recents.getPlaylistName(context),
						recents.getPlaylistCover(),
						R.drawable.cover0,
						recents.getPlaylistSize(),
						recents.getPlaylistDuration(),
						recents.getPlaylistList(context)));

	    		service.addCategory(new Category(
						musics.getPlaylistName(context),
						musics.getPlaylistCover(),
						R.drawable.cover0,
						musics.getPlaylistSize(),
						musics.getPlaylistDuration(),
						musics.getPlaylistList(context)));

	    		service.addCategory(new Category(
						albums.getPlaylistName(context),
						albums.getPlaylistCover(),
						R.drawable.cover3,
						albums.getPlaylistSize(),
						albums.getPlaylistDuration(),
						albums.getPlaylistList()));

	    		service.addCategory(new Category(
						folders.getPlaylistName(context),
						folders.getPlaylistCover(),
						R.drawable.cover4,
						folders.getPlaylistSize(),
						folders.getPlaylistDuration(),
						folders.getPlaylistList()));

	    		service.addCategory(new Category(
						artists.getPlaylistName(context),
						artists.getPlaylistCover(),
						R.drawable.cover6,
						artists.getPlaylistSize(),
						artists.getPlaylistDuration(),
						artists.getPlaylistList()));

	    		service.addCategory(new Category(
						genres.getPlaylistName(context),
						genres.getPlaylistCover(),
						R.drawable.cover2,
						genres.getPlaylistSize(),
						genres.getPlaylistDuration(),
						genres.getPlaylistList()));
	    		
	    		// Playlists must stay the last category added, because updatePlaylists removes the
	    		// last category and re-adds it.
	    		service.addCategory(new Category(
						playlists.getPlaylistName(context),
						playlists.getPlaylistCover(),
						R.drawable.cover1,
						playlists.getPlaylistSize(),
						playlists.getPlaylistDuration(),
						playlists.getPlaylistList()));

	    		// Save content that we have just load
	    		service.saveCategories(context);
	    		
	    		timePassed = System.currentTimeMillis() - startTime;
	    		Log.i(TAG, "Manager successfully executed and takes " + timePassed + " ms.");
	    		
	    	}
	    	
	    	else{
	    		
	    		// Fetch all data's informations
	    		Log.i(TAG, "Fetching " + cursor.getCount() + " files.");
	    		
	    		AllMusics   musics        = new AllMusics();
	    		long           duration;
	    		long           ID;
	    		long           cover;
	    		long           date;
	    		String         file;
	    		String         title;
	    		String         artist;
	    		String         album;
	    		String         name;
	    		Music          music;
	    		int d = cursor.getColumnIndex(Audio.Media.DURATION);
	    		int i = cursor.getColumnIndex(Audio.Media._ID);
	    		int c = cursor.getColumnIndex(Audio.Media.ALBUM_ID);
	    		int t = cursor.getColumnIndex(Audio.Media.DATE_MODIFIED);
	    		int f = cursor.getColumnIndex(Audio.Media.DATA);
	    		int ti = cursor.getColumnIndex(Audio.Media.TITLE);
	    		int ar = cursor.getColumnIndex(Audio.Media.ARTIST);
	    		int al = cursor.getColumnIndex(Audio.Media.ALBUM);
	    		int n = cursor.getColumnIndex(Audio.Media.DISPLAY_NAME);
	    		
	        	do {
	        		
	        		file = cursor.getString(f);
	        		
	        		// A row with a null path would throw here.
	        		if(file.equals(songAsked.toString())) {
	        			
	        			ID = cursor.getLong(i); // Id
	        			cover = cursor.getLong(c); // Cover
	        			date = cursor.getLong(t); // Date of modification
	        			duration = cursor.getLong(d) / 1000; // Duration
	        			title = cursor.getString(ti); // Title
	        			artist = cursor.getString(ar); // Artist name
	        			album = cursor.getString(al); // Album name
	        			name = cursor.getString(n); // Name
	        			String[] tags = tagFinder(context, title, artist, album, name); // Get the correct tags
	        			music = new Music(ID, cover, duration, date, file, tags[0], tags[1], tags[2]);
	        			
	        			musics.addSong(music); // Add datas to the list
	        			
	        		}
	        	} while(cursor.moveToNext());
	        	
	        	cursor.close();
	        	Log.i(TAG, "Music loaded.");
	        	
	        	service.cleanDatas();
	        	
	        	service.addCategory(new Category(
						musics.getPlaylistName(context), 
						musics.getPlaylistCover(), 
						R.drawable.cover0, 
						musics.getPlaylistSize(), 
						musics.getPlaylistDuration(), 
						musics.getPlaylistList(context)));
	
				timePassed = System.currentTimeMillis() - startTime;
				Log.i(TAG, "Manager successfully executed and takes " + timePassed + " ms.");
	    	}
	    }
	}

	/**
	 * Rebuilds only the playlists category. It relies on that category being last, as placed by
	 * the full load.
	 */
	void updatePlaylists(Context context, ServiceMusic service) {

		AllPlaylists playlists = new AllPlaylists();
		File dirFiles = context.getFilesDir();
		Playlist playlist;
		int p = 0;

		for (String str : dirFiles.list()) {
			playlist = Playlists.load(context, str, p);
			if (playlist != null) { // Just to be sure
				playlists.addPlaylist(playlist);
				p++; // Get ready for next index
			}
		}

		playlists.manage(); // Manage all important infos

		service.deleteLastCategory();

		service.addCategory(new Category(
				playlists.getPlaylistName(context),
				playlists.getPlaylistCover(),
				R.drawable.cover1,
				playlists.getPlaylistSize(),
				playlists.getPlaylistDuration(),
				playlists.getPlaylistList()));

		service.saveCategories(context);

	}

	/**
	 * Returns {title, artist, album}. Missing, empty or "<unknown>" tags fall back to the file's
	 * display name, read as "Artist - Title.ext". For example, "Band - Song.mp3" gives title
	 * "Song" and artist "Band".
	 */
	private String[] tagFinder(Context context, String title, String artist, String album, String name) {

		String unknown  = context.getString(R.string.unknown),
		unknownArtist   = context.getString(R.string.unknown_artist),
		tempTitle       = null,
		tempArtist      = unknownArtist;

		if (name == null) name = unknown;

		// Some files may not have a music name in metadata, we will use the file's name
		if (title == null || title.isEmpty() || title.equals("<unknown>")) {
			if (name.contains(" - ")) {
				String[] str = name.split(" - ", -1);
				// Drops the last four characters as the extension, which fits three-letter
				// extensions like ".mp3". A piece of four characters or less gives "".
				tempTitle = str[1].substring(0, Math.max(0, str[1].length() - 4));
				tempArtist = str[0];

				// A title of one character or less falls back to the whole display name.
				if (tempTitle.length() <= 1) title = name;    // For music without name
				else title = tempTitle;                       // It was a success

				if (tempArtist.length() <= 1) tempArtist = context.getString(R.string.unknown_artist); // No name
			} else {
				title  = name;
				tempArtist = context.getString(R.string.unknown_artist);
			}
		}

		// Some files may not have an artist name in metadata, we will use the file's name
		if (artist == null || artist.isEmpty() || artist.equals("<unknown>")) {

			// Reuses the artist found while rebuilding the title. It only splits the name again
			// when that step found none.
			if (tempArtist.equals(context.getString(R.string.unknown_artist)) && name.contains(" - ")) {
				String[] str = name.split(" - ", -1);
				tempArtist = str[0];

				if (tempArtist.length() <= 1) artist = context.getString(R.string.unknown_artist); // For music without name
				else artist = tempArtist;                                                             // It was a success
			} else artist = tempArtist;
		}

		if (album == null || album.isEmpty() || album.equals("<unknown>")) album = unknown;

		return new String[] { title, artist, album };

	}
	
}
