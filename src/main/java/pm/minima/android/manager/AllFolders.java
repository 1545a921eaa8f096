/*
 * Groups songs into one playlist per parent folder, taking the folder from the path string passed
 * to addPlaylist. getFolderName reduces a path to the name of the folder directly holding the
 * file, and that name serves both for lookup and as the playlist name. manage then sorts the
 * playlists by name, ignoring case, passes each name through getFolderName again and keeps the
 * first playlist's cover as the collection's cover. Getters and showDatas expose the results.
 */
package pm.minima.android.manager;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pm.minima.android.R;

class AllFolders
{
    /**
     * Count of folder playlists, matching the size of pPlaylists.
     */
    private int pCount = 0;
    /**
     * Collection cover, 0 until manage runs on a non-empty list.
     */
    private long pCover = 0;

    private List<Playlist> pPlaylists = new ArrayList<>();

    // Add playlist
    void addPlaylist(String folder, long ID, long cover, long duration, Music music)
    {
        // The path is reduced first so every song from one folder lands under one name, for
        // example "Music/Rock/a.mp3" and "Music/Rock/b.mp3" both under "Rock"; folders sharing a
        // name under different parents also share a playlist.
        folder = getFolderName(folder);

        // Verification : the playlist exists or not
        if(pCount == 0 || !existSimilarPlaylist(folder)) // The playlist doesn't exists
        {
            // Fill the folders' playlist
            pPlaylists.add(new Playlist(folder,ID,cover,duration,music));
            pCount ++;
        }
        else
            pPlaylists.get(searchForPlaylist(folder)).addMusicToPlaylist(music,duration);
    }

    // Search the location of a specific playlist
    private int searchForPlaylist(String folder) {
        String name;
        // Exact, case-sensitive match; an unknown name falls through to index 0, which addPlaylist
        // avoids by checking existSimilarPlaylist first.
        for (int i = 0; i < pCount; i++)
            if ((name = pPlaylists.get(i).getPlaylistName()) != null && name.equals(folder))
                return i;

        return 0;
    }

    // Verification : a playlist have the same name or not
    private boolean existSimilarPlaylist(String folder)
    {
        boolean flag=false;
        int pos;

        // Cuts the name at its first slash, so "Rock/Live" is compared as "Rock".
        if ((pos = folder.indexOf("/")) != -1) // Something like : Monpath/Thisfile
            folder = folder.substring(0,pos);

        for (Playlist pPlaylist : pPlaylists)
            if (pPlaylist.getPlaylistName() != null && pPlaylist.getPlaylistName().equals(folder))
            {
                flag = true;
                break;
            }

        return flag;
    }

    private String getFolderName(String folder)
    {
        int pos;

        // A string with no slash is returned unchanged and untrimmed.
        if ((pos = folder.lastIndexOf("/")) == -1) // Something like : Thisfile
            return folder;
        else // Something like : Monpath/Thisfile
        {
            // Extract the folder name
            folder = folder.substring(0,pos);
            // Returns the segment before the final slash: "Music/Rock/song.mp3" is cut at index 10
            // to "Music/Rock", then after the slash at index 5 leaves "Rock". With one slash, as
            // in "Rock/song.mp3", lastIndexOf gives -1 and substring(0) keeps the whole "Rock".
            pos = folder.lastIndexOf("/");
            folder = folder.substring(pos+1);
            // Only an extracted name is trimmed, so "Music/ Rock /x.mp3" gives "Rock".
            folder = folder.trim();

            return folder;
        }
    }

    // Show all datas
    void showDatas(Context context, String TAG)
    {
        // Logs a header for the collection, then each folder with its songs' titles.
        if (pCount == 0)
        {
            Log.i(TAG, "-------------------------------");
            Log.i(TAG, "Empty playlist." );
        }
        else
        {
            // The folders' datas
            Log.i(TAG, "-------------------------------");
            Log.i(TAG, "Name    : " + getPlaylistName(context));
            Log.i(TAG, "ID      : " + getPlaylistID());
            Log.i(TAG, "Cover   : " + getPlaylistCover());
            Log.i(TAG, "Time    : " + getPlaylistDuration() + " sec");
            Log.i(TAG, "Items   : " + getPlaylistSize());

            // The playlist that exists in the folders' list
            for (int i = 0; i < pCount; i++)
            {
                Log.i(TAG, " ");
                Log.i(TAG, "Name    : " + getName(i));
                Log.i(TAG, "ID      : " + getID(i));
                Log.i(TAG, "Cover   : " + getCover(i));
                Log.i(TAG, "Time    : " + getDuration(i));
                Log.i(TAG, "Items   : " + getSize(i));

                // All musics into the playlist
                for (int j = 0; j < getSize(i); j++)
                    Log.i(TAG, "Song    : " + pPlaylists.get(i).getPlaylistMusics().get(j).getTitle());
            }
        }
    }

    // Manage the folders' datas
    void manage()
    {
        if (pCount != 0)
        {
            // Sort the folders' list
            if (pCount < 2) // Change the playlist name
            {
                // A single playlist skips sorting but still has its name passed through
                // getFolderName; a name holding no slash comes back unchanged.
                String folder = getFolderName(pPlaylists.get(0).getPlaylistName());
                pPlaylists.get(0).changeName(folder);
                pCover = getCover(0);
            }
            else    // Sort the folders list
            {
                // Case-insensitive order by folder name, applied before the names are rewritten
                // below.
                Collections.sort(pPlaylists, new Comparator<Playlist>()
                {
                    @Override
                    public int compare(Playlist p1, Playlist p2)
                    {
                        return  p1.getPlaylistName().compareToIgnoreCase(p2.getPlaylistName());
                    }
                });

                // Change the playlist name
                for (int i=0;i<pCount;i++)
                {
                    String folder = getFolderName(pPlaylists.get(i).getPlaylistName());
                    pPlaylists.get(i).changeName(folder);
                }

                pCover = getCover(0);
            }
        }
    }

    public String getPlaylistName(Context context)
    {
        return context.getString(R.string.musics_folders);
    }

    public long getPlaylistID()
    {
        // Fixed ID for the folders collection, distinct from the 0, 2, 4 and 5 of the other
        // collections.
        return 3;
    }

    long getPlaylistCover()
    {
        return pCover;
    }

    List<Playlist> getPlaylistList()
    {
        // Hands out the internal list, not a copy.
        return pPlaylists;
    }

    public long getPlaylistSize()
    {
        return pCount;
    }

    public long getPlaylistDuration()
    {
        // Sum of every folder's duration.
        int duration = 0;

        for (int i=0;i<pCount;i++)
            duration += getDuration(i);

        return duration;
    }

    private String getName(int playlist)
    {
        return pPlaylists.get(playlist).getPlaylistName();
    }

    public long getID(int playlist)
    {
        return pPlaylists.get(playlist).getPlaylistID();
    }

    public long getCover(int playlist)
    {
        return pPlaylists.get(playlist).getPlaylistCover();
    }

    public long getSize(int playlist)
    {
        return pPlaylists.get(playlist).getPlaylistSize();
    }

    public long getDuration(int playlist)
    {
        return pPlaylists.get(playlist).getPlaylistDuration();
    }
}
