/*
 * Groups songs into one playlist per artist name. addPlaylist opens a playlist for a name not seen
 * yet, or else appends the song and its duration to the existing one. manage then sorts the
 * playlists by name, ignoring case, and keeps the cover of the first as the collection's cover.
 * Getters expose per-artist and total values, and showDatas logs them.
 */
package pm.minima.android.manager;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pm.minima.android.R;

class AllArtists
{
    /**
     * Count of artist playlists, raised only when a new name is added, so it matches the size of
     * pPlaylists.
     */
    private int pCount = 0;
    /**
     * Collection cover, 0 until manage runs with at least one artist.
     */
    private long pCover = 0;

    private List<Playlist> pPlaylists = new ArrayList<>();

    // Add playlist
    void addPlaylist(String artist, long ID, long cover, long duration, Music music)
    {
        // Verification : the playlist exists or not
        if(pCount == 0 || !existSimilarPlaylist(artist)) // The playlist doesn't exists
        {
            // Fill the artists' playlist
            pPlaylists.add(new Playlist(artist,ID,cover,duration,music));
            pCount ++;
        }
        else
            pPlaylists.get(searchForPlaylist(artist)).addMusicToPlaylist(music,duration);
    }

    // Search the location of a specific playlist
    private int searchForPlaylist(String artist) {
        String name;
        // Exact, case-sensitive match; an unknown name falls through to index 0, a case
        // addPlaylist avoids by checking existSimilarPlaylist first.
        for (int i = 0; i < pCount; i++)
            if ((name = pPlaylists.get(i).getPlaylistName()) != null && name.equals(artist))
                return i;

        return 0;
    }

    // Verification : a playlist have the same name or not
    private boolean existSimilarPlaylist(String artist)
    {
        // Matching here is case-sensitive while manage sorts ignoring case, so names differing
        // only in case become separate playlists that end up next to each other.
        for (Playlist pPlaylist : pPlaylists)
            if (pPlaylist.getPlaylistName() != null && pPlaylist.getPlaylistName().equals(artist))
                return true;

        return false;
    }

    // Show all datas
    void showDatas(Context context, String TAG)
    {
        // Logs a header for the collection, then each artist with its songs' titles.
        if (pCount == 0)
        {
            Log.i(TAG, "-------------------------------");
            Log.i(TAG, "Empty playlist." );
        }
        else
        {
            // The artists' datas
            Log.i(TAG, "-------------------------------");
            Log.i(TAG, "Name    : " + getPlaylistName(context));
            Log.i(TAG, "ID      : " + getPlaylistID());
            Log.i(TAG, "Cover   : " + getPlaylistCover());
            Log.i(TAG, "Time    : " + getPlaylistDuration() + " sec");
            Log.i(TAG, "Items   : " + getPlaylistSize());

            // The playlist that exists in the artists' list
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

    // Manage the artists' datas
    void manage()
    {
        // A single artist needs no sort, so its cover is taken directly.
        if (pCount != 0)
        {
            // Sort the artists' list
            if (pCount < 2)
                pCover = getCover(0);
            else
            {
                // Case-insensitive order, for example "abba" before "Beatles" even though 'B'
                // precedes 'a' in plain String order.
                Collections.sort(pPlaylists, new Comparator<Playlist>()
                {
                    @Override
                    public int compare(Playlist p1, Playlist p2)
                    {
                        return  p1.getPlaylistName().compareToIgnoreCase(p2.getPlaylistName());
                    }
                });
                pCover = getCover(0);
            }
        }
    }

    public String getPlaylistName(Context context)
    {
        return context.getString(R.string.musics_artists);
    }

    public long getPlaylistID()
    {
        // Fixed ID for the artists collection, distinct from the 0, 2, 3 and 5 used by the other
        // collections.
        return 4;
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
        // Sum of every artist's duration.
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
