/*
 * Collects every song into one flat list, keeping a running count and total duration. addSong
 * appends a song; manage then orders the list by the title, artist or modification date chosen in
 * Preferences, ascending or descending, and takes the first song's cover as the collection's
 * cover. getPlaylistList wraps the songs into a single playlist so this collection can be handled
 * like the album, artist, folder and genre ones.
 */
package pm.minima.android.manager;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pm.minima.android.R;
import pm.minima.android.application.Preferences;

class AllMusics
{
    /**
     * Running totals updated by addSong, so size and duration need no rescan of the list.
     */
    private int pCount = 0;
    private int pDuration = 0;
    private long pCover = 0;

    private List<Music> pMusics = new ArrayList<>();
    /**
     * Filled only by getPlaylistList.
     */
    private List<Playlist> pPlaylists = new ArrayList<>();

    // Add song
    void addSong(Music music)
    {
        // Fill the "All musics" playlist's informations
        pMusics.add(music);
        pDuration += music.getDuration();
        pCount ++;
    }

    // Show all datas
    void showDatas(Context context, String TAG)
    {
        if (pCount == 0)
        {
            Log.i(TAG, "-------------------------------");
            Log.i(TAG, "Empty playlist." );
        }
        else
        {
            Log.i(TAG, "-------------------------------");
            Log.i(TAG, "Name    : " + getPlaylistName(context));
            Log.i(TAG, "ID      : " + getPlaylistID());
            Log.i(TAG, "Cover   : " + getPlaylistCover());
            Log.i(TAG, "Time    : " + getPlaylistDuration() + " sec");
            Log.i(TAG, "Items   : " + getPlaylistSize());

            Log.i(TAG, " ");
            for (int i = 0; i < getPlaylistSize(); i++)
                Log.i(TAG, "Song    : " + pMusics.get(i).getTitle());
        }
    }

    // Manage the allmusics' datas
    void manage(final Preferences prefs)
    {
        // With no songs the cover stays 0; with one the list is not sorted.
        if (pCount != 0)
        {
            // Sort the musics' list
            if (pCount < 2)
                pCover = pMusics.get(0).getCover();
            else
            {
                Collections.sort(pMusics, new Comparator<Music>()
                {
                    @Override
                    public int compare(Music m1, Music m2)
                    {
                        int Asc = 1;

                        // Direction factor: 1 keeps the natural order of the chosen key and -1
                        // reverses it, so titles "a" and "b" give a negative result ascending and
                        // a positive one descending.
                        if (prefs.getItemsSortAsc())
                            Asc = 1;
                        else
                            Asc = -1;

                        // The sort key and direction are read from the preferences on each
                        // comparison.
                        if (prefs.getItemsSortBy().equals("title"))
                            Asc *= m1.getTitle().compareToIgnoreCase(m2.getTitle());
                        else if (prefs.getItemsSortBy().equals("artist"))
                            Asc *= m1.getArtist().compareToIgnoreCase(m2.getArtist());
                        else if (prefs.getItemsSortBy().equals("date_modified"))
                        {
                            // For dates, a newer m2 returns -Asc, so ascending puts the older song
                            // first: with Asc = 1 and dates 10 and 20 the result is -1, and equal
                            // dates give 0.
                            if (m2.getDate() > m1.getDate())
                                Asc = -Asc;
                            else if  (m2.getDate() < m1.getDate())
                                Asc *= 1;
                            else
                                Asc *= 0;
                        }
                        else
                            Asc = 1;

                        return Asc;
                    }
                });
                // The cover comes from the first song after sorting, so it follows the chosen
                // order.
                pCover = pMusics.get(0).getCover();
            }
        }
    }

    public String getPlaylistName(Context context)
    {
        return context.getString(R.string.musics_all);
    }

    public long getPlaylistID()
    {
        // Fixed ID for the all-songs collection, distinct from the 2, 3, 4 and 5 of the other
        // collections.
        return 0;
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
        return pDuration;
    }

    List<Playlist> getPlaylistList(Context context)
    {
        // With no songs this returns pPlaylists without adding anything. Otherwise the playlist
        // starts from the first song and its duration, and each further song adds its own
        // duration, so its total equals the sum over all songs; call after manage, since order and
        // cover are read from the current state.
        if (pMusics != null && pMusics.size()>0)
        {
            // Fill the first "All musics" playlist
            pPlaylists.add(new Playlist(getPlaylistName(context),getPlaylistID(),getPlaylistCover(),pMusics.get(0).getDuration(),pMusics.get(0)));

            if (pMusics.size() == 1)
                return pPlaylists;
            else
            {
                // Add all musics to the first playlist
                for (int i = 1; i < pMusics.size(); i++)
                    pPlaylists.get(0).addMusicToPlaylist(pMusics.get(i), pMusics.get(i).getDuration());
            }
        }

        return pPlaylists;
    }
}
