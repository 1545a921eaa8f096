/*
 * Holds one playlist per genre, filled in two steps by the caller. addPlaylist always appends a
 * new playlist with its first song, with no check for an existing name, and completePlaylist adds
 * further songs to a playlist chosen by its index. manage then sorts the genres by name, ignoring
 * case, and keeps the first one's cover for the collection. Getters and showDatas report the
 * per-genre and total values.
 */
package pm.minima.android.manager;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pm.minima.android.R;

class AllGenres
{
    /**
     * Count of genre playlists, raised on every addPlaylist call.
     */
    private int pCount = 0;
    /**
     * Collection cover, 0 until manage runs on a non-empty list.
     */
    private long pCover = 0;

    private List<Playlist> pPlaylists = new ArrayList<>();

    // Add playlist
    void addPlaylist(String genre, long ID, long cover, long duration, Music music)
    {
        // Fill the genres' playlist
        Playlist tmp = new Playlist(genre,ID,cover,duration,music);
        // The new playlist lands at index pCount, as read before the increment below, and that is
        // the index completePlaylist expects for it.
        pPlaylists.add(tmp);
        pCount ++;
    }

    // Complete the playlist
    void completePlaylist(int i, long duration, Music music)
    {
        // An index at or past the end is ignored rather than thrown. Indexes follow insertion
        // order only until manage sorts the list, so songs must be completed before manage runs.
        if (pPlaylists != null && i < pPlaylists.size())
            pPlaylists.get(i).addMusicToPlaylist(music,duration);
    }

    // Show all datas
    void showDatas(Context context, String TAG)
    {
        // Logs a header for the collection, then each genre with its songs' titles.
        if (pCount == 0)
        {
            Log.i(TAG, "-------------------------------");
            Log.i(TAG, "Empty playlist." );
        }
        else
        {
            // The genres' datas
            Log.i(TAG, "-------------------------------");
            Log.i(TAG, "Name    : " + getPlaylistName(context));
            Log.i(TAG, "ID      : " + getPlaylistID());
            Log.i(TAG, "Cover   : " + getPlaylistCover());
            Log.i(TAG, "Time    : " + getPlaylistDuration() + " sec");
            Log.i(TAG, "Items   : " + getPlaylistSize());

            // The playlist that exists in the genres' list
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

    // Manage the genres' datas
    void manage()
    {
        // A single genre needs no sort, so its cover is taken directly.
        if (pCount != 0)
        {
            // Sort the genres' list
            if (pCount < 2)
                pCover = getCover(0);
            else
            {
                // Case-insensitive order by genre name, so the collection cover comes from the
                // first genre in that order.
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
        return context.getString(R.string.musics_genres);
    }

    public long getPlaylistID()
    {
        // Fixed ID for the genres collection, distinct from the 0, 2, 3 and 4 of the other
        // collections.
        return 5;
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
        // Sum of every genre's duration.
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
