/*
 * Holds the metadata of one song, plus a shared static list, ItemsList, that add appends new
 * entries to. compareTo reads the sort field and direction from Main.PREFS on every call. Sorting
 * the same list twice can therefore give different orders if the preference changed in between.
 */
package pm.minima.android.playlist_explorer;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import pm.minima.android.application.Main;

public class Items implements Comparable<Items>
{
    private long mID;
    private long mCover;
    private long mDuration;
    /**
     * Seconds since the epoch; ItemsAdapter multiplies it by 1000 to build a Date.
     */
    private long mDate;

    private String mFilename;
    private String mTitle;
    private String mArtist;
    private String mAlbum;

    public static List<Items> ItemsList = new ArrayList<Items>();

    public static void add(long id, long cover, long duration, long date_add, String filename,
                           String title, String artist, String album)
    {
        ItemsList.add(new Items(id, cover, duration, date_add, filename, title, artist, album));
    }

    @Override
    public int compareTo(@NonNull Items f)
    {
        // The comparison result is multiplied by 1 or -1, so descending order just flips its sign;
        // an unrecognised sort field returns 1 whatever the direction.
        int Asc;

        if(Main.PREFS.getItemsSortAsc())
        {
            Asc = 1;
        }
        else
        {
            Asc = -1;
        }

        if(Main.PREFS.getItemsSortBy().equals("title"))
        {
            Asc *= mTitle.compareToIgnoreCase(f.mTitle);
        }
        else if(Main.PREFS.getItemsSortBy().equals("artist"))
        {
            Asc *= mArtist.compareToIgnoreCase(f.mArtist);
        }
        else if(Main.PREFS.getItemsSortBy().equals("date_modified"))
        {
            // Newer dates come first in ascending order: an mDate of 200 against 100 gives -1, or
            // 1 when descending.
            Asc *= mDate > f.mDate ? -1 : (mDate >= f.mDate ? 0 : 1);
        }
        else
        {
            Asc = 1;
        }

        return Asc;
    }


    public Items(long id, long cover, long duration, long date_add, String filename,
                 String title, String artist, String album)
    {
        mID = id;
        mCover = cover;
        mDuration = duration;
        mDate = date_add;

        mFilename = filename;
        mTitle = title;
        mArtist = artist;
        mAlbum = album;
    }

    public long getID()
    {
        return mID;
    }

    public long getCover()
    {
        return mCover;
    }

    public long getDuration()
    {
        return mDuration;
    }

    public long getDate()
    {
        return mDate;
    }

    public String getFilename()
    {
        return mFilename;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getAlbum() {
        return mAlbum;
    }
}
