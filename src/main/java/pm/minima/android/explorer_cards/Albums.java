/*
 * Holds album card data in a shared static list and sorts it by name, ignoring case, in the
 * direction stored in Main.PREFS.
 */
package pm.minima.android.explorer_cards;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import pm.minima.android.application.Main;

public class Albums implements Comparable<Albums> {

    /**
     * Filled through add. CenterScrollListener indexes this list by layout position, so its order
     * has to match the adapter's order.
     */
    public static List<Albums> ExplorerAlbumList = new ArrayList<>();

    private int mPicture;
    private int mTracks;
    private long mID;
    private String mName;

    public static void add(long id, int picture, String name, int tracks) {
        ExplorerAlbumList.add(new Albums(id, picture, name, tracks));
    }
    @Override
    public int compareTo(@NonNull Albums f) {

        int Asc;

        if(Main.PREFS.getCardsSortAsc()) {
            Asc = 1;
        } else {
            Asc = -1;
        }

        // Multiplying by -1 reverses the order. For example, "abc" against "Abd" is negative, so
        // "abc" comes first when ascending and after "Abd" when descending.
        return this.mName.compareToIgnoreCase(f.mName) * Asc;

    }

    public Albums(long id, int picture, String name, int tracks) {
        this.mID = id;
        this.mPicture = picture;
        this.mName = name;
        this.mTracks = tracks;
    }

    public long getID() {
        return mID;
    }

    public int getPicture() {
        return mPicture;
    }

    public int getTracks() {
        return mTracks;
    }

    public String getName() {
        return mName;
    }

}
