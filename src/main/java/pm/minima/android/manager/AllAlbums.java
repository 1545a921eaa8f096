/*
 * Groups songs into one playlist per album name, then tidies that list for display once loading is
 * done. Songs arrive through addPlaylist, which either opens a new playlist or appends the song to
 * the one already holding that name. manage is then called once to fold every single-song album
 * into a shared Others playlist, sort the albums by name and take the first album's cover as the
 * cover of the whole collection. The remaining methods read totals and per-album values, and
 * showDatas writes them all to the log.
 */
package pm.minima.android.manager;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pm.minima.android.R;

class AllAlbums
{
    /**
     * Number of album playlists, kept equal to the size of pPlaylists by addPlaylist and by the
     * merge step in manage, and used as the bound of every index loop.
     */
    private int pCount = 0;
    /**
     * Cover of the whole album collection; stays 0 until manage runs on a non-empty list.
     */
    private long pCover = 0;

    private List<Playlist> pPlaylists = new ArrayList<>();

    // Add playlist
    void addPlaylist(String album, long ID, long cover, long duration, Music music)
    {
        // Verification : the playlist exists or not
        if(pCount == 0 || !existSimilarPlaylist(album)) // The playlist doesn't exists
        {
            // Fill the albums' playlist
            pPlaylists.add(new Playlist(album,ID,cover,duration,music));
            pCount ++;
        }
        else
            pPlaylists.get(searchForPlaylist(album)).addMusicToPlaylist(music,duration);
    }

    // Search the location of a specific playlist
    private int searchForPlaylist(String album) {
        String name;
        // Linear scan by exact, case-sensitive name; a name that matches nothing yields index 0,
        // but addPlaylist calls this only after existSimilarPlaylist has found a match.
        for (int i = 0; i < pCount; i++)
            if ((name = pPlaylists.get(i).getPlaylistName()) != null && name.equals(album))
                return i;

        return 0;
    }

    // Verification : a playlist have the same name or not
    private boolean existSimilarPlaylist(String album)
    {
        // True as soon as any playlist has exactly this name; playlists with a null name are
        // skipped rather than compared.
        for (Playlist pPlaylist : pPlaylists)
            if (pPlaylist.getPlaylistName() != null && pPlaylist.getPlaylistName().equals(album))
                return true;

        return false;
    }

    // Manage the albums' datas
    void manage(Context context)
    {
        // With no albums nothing is merged or sorted and the cover stays 0; a single album is also
        // left as is, even if it holds one song.
        if (pCount != 0)
        {
            // Sort the albums' list
            if (pCount < 2)
                pCover = getCover(0);
            else
            {
                // Sort the playlists that have only one music and delete others
                boolean othersExists = false;
                // Looks for albums holding exactly one song; the name check keeps the Others
                // playlist from being folded into itself.
                for (int i=0;i<pCount;i++)
                    if (pPlaylists.get(i).getPlaylistSize() == 1 && !pPlaylists.get(i).getPlaylistName().equals(context.getString(R.string.others)))
                    {
                        // The first single-song album seeds Others: its song, cover and duration
                        // start the new playlist, which is appended at the end before the album is
                        // removed, so the list size and pCount stay the same and Others sits at
                        // index pCount - 1.
                        if (!othersExists)
                        {
                            // Generate an "Others" playlist
                            String Pname = context.getString(R.string.others);
                            // The ID is the digit 2 followed by the album's index, for example
                            // index 7 gives "27" and so 27.
                            long id = Integer.valueOf(String.valueOf(2)+String.valueOf(i));
                            long cover = pPlaylists.get(i).getPlaylistMusics().get(0).getCover();
                            long duration = pPlaylists.get(i).getPlaylistMusics().get(0).getDuration();
                            Music music = pPlaylists.get(i).getPlaylistMusics().get(0);
                            Playlist tmp = new Playlist(Pname,id,cover,duration,music);
                            pPlaylists.add(tmp);
                            pPlaylists.remove(i);
                        }
                        else
                        {
                            // Delete the playlist and add a new music to the "Others" playlist
                            pCount --;
                            // pCount was lowered first, so it now indexes Others at the end of the
                            // list; removing album i afterwards shrinks the list by one, keeping
                            // size equal to pCount and Others last. Example: 5 playlists with
                            // Others at 4, pCount 5 becomes 4, get(4) is Others, and after
                            // remove(i) Others is at 3.
                            Playlist tmp = pPlaylists.get(pCount);
                            tmp.addMusicToPlaylist(pPlaylists.get(i).getPlaylistMusics().get(0), pPlaylists.get(i).getPlaylistDuration());
                            pPlaylists.remove(i);
                        }

                        // Force restart the loop (the increment brings it back to 0)
                        i = -1;
                        // Removing an element shifts every later index down, so the scan restarts
                        // from 0 after each merge; it ends once no single-song album other than
                        // Others remains.
                        othersExists = true;
                    }

                // Sorting runs after the merge, so Others takes its place by name among the albums
                // instead of staying last, and the collection cover comes from whichever album
                // sorts first.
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

    // Show all datas
    void showDatas(Context context, String TAG)
    {
        // Logs a header for the collection, then every album with the titles of its songs.
        if (pCount == 0)
        {
            Log.i(TAG, "-------------------------------");
            Log.i(TAG, "Empty playlist." );
        }
        else
        {
            // The albums' datas
            Log.i(TAG, "-------------------------------");
            Log.i(TAG, "Name    : " + getPlaylistName(context));
            Log.i(TAG, "ID      : " + getPlaylistID());
            Log.i(TAG, "Cover   : " + getPlaylistCover());
            Log.i(TAG, "Time    : " + getPlaylistDuration() + " sec");
            Log.i(TAG, "Items   : " + getPlaylistSize());

            // The playlist that exists in the albums' list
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

    public String getPlaylistName(Context context)
    {
        return context.getString(R.string.musics_albums);
    }

    public long getPlaylistID()
    {
        // Fixed ID of the album collection, distinct from the 0, 3, 4 and 5 returned by the other
        // collections.
        return 2;
    }

    long getPlaylistCover()
    {
        return pCover;
    }

    public long getPlaylistSize()
    {
        return pCount;
    }

    public long getPlaylistDuration()
    {
        // Adds up each album's duration; the log in showDatas labels this total in seconds.
        int duration = 0;

        for (int i=0;i<pCount;i++)
            duration += getDuration(i);

        return duration;
    }

    List<Playlist> getPlaylistList()
    {
        // Returns the internal list itself, so changes a caller makes to it also change this
        // collection.
        return pPlaylists;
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
