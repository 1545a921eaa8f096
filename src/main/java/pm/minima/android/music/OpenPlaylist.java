/*
 * Records the playlist opened for browsing (id, name and song count) in static fields and prints
 * them. The getters return the last values passed to open, and an id of 0 makes
 * directoryAllMusicsOpen return true.
 */
package pm.minima.android.music;

public class OpenPlaylist {

	public static long ELEMENT_LONG;
	public static String ELEMENT_STRING;
	public static int ELEMENT_INT;

	public static void open(long id, String name, int size)
	{

		ELEMENT_LONG = id;
		ELEMENT_STRING = name;
		ELEMENT_INT = size;

		System.out.println("OPEN PLAYLIST");
		System.out.println("Playlist ID    : " + id);
		System.out.println("Playlist Name  : " + name);
		System.out.println("Playlist Songs : " + size);
	}

	public static boolean directoryAllMusicsOpen(){
		return ELEMENT_LONG == 0;
	}

	public static long getID(){
		return ELEMENT_LONG;
	}

	public static String getTheName(){
		return ELEMENT_STRING;
	}

	public static int getSize(){
		return ELEMENT_INT;
	}
}
