/*
 * Holds one playlist card's type, id, name and song count. It also keeps a static list, CardsList,
 * that add() appends to and that other classes read by position. Cards order by name, ignoring
 * case, in the direction the preferences give at the moment each comparison is made.
 */
package pm.minima.android.playlist_cards;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import pm.minima.android.application.Main;

public class Cards implements Comparable<Cards> {

    /**
     * Static, so one list is shared app-wide; add() only appends and never removes or checks for
     * duplicates.
     */
    public static List<Cards> CardsList = new ArrayList<>();
    private String mType;
    private long mID;
    private String mName;
    private long mSongsNumber;

    public Cards(String type, long id, String name, long songs) {
        mType = type;
        mID = id;
        mName = name;
        mSongsNumber = songs;
    }

    public static void add(String type, long id, String name, long songs) {
        CardsList.add(new Cards(type, id, name, songs));
    }

    @Override
    public int compareTo(@NonNull Cards f) {

        int Asc;

        // The preference is read on every comparison, so sorting again after it changes reverses
        // the order. For example, "beta" against "Alpha" gives a positive result when ascending
        // and a negative one when descending.
        if (Main.PREFS.getCardsSortAsc()) {
            Asc = 1;
        } else {
            Asc = -1;
        }

        return mName.compareToIgnoreCase(f.mName) * Asc;
    }

    public long getID() {
        return mID;
    }

    public long getNumberOfSongs() {
        return mSongsNumber;
    }

    public String getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }
}
