/*
 * Holds one playlist: its name, ID, cover ID, track count, total duration and its list of Music,
 * and is Serializable so it can be passed whole. Count and duration are separate fields, so they
 * match the list only when tracks are added through addMusicToPlaylist.
 */
package pm.minima.android.manager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Playlist implements Serializable {

    private String pName;
    private long pID = 0;
    private long pCover = 0;
    private long pSize = 0;
    private long pDuration = 0;
    private List<Music> pMusics = new ArrayList<>();

    /**
     * Copies the given list, so later changes to the caller's list do not reach this one; the loop
     * leaves pSize equal to music.size(), and the duration is taken as passed, not summed from the
     * tracks.
     */
    public Playlist(String name, long id, long cover, long duration, List<Music> music) {

        pName = name;
        pID = id;
        pCover = cover;
        pSize = 0;

        for (int i = 0; i < music.size(); i++) {
            pSize++;
        }

        pDuration = duration;
        pMusics = new ArrayList<>(music);
    }

    public Playlist(String name, long id, long cover, long duration, Music music) {

        pName = name;
        pID = id;
        pCover = cover;
        pSize = 1;
        pDuration = duration;
        pMusics.add(music);
    }

    void addMusicToPlaylist(Music music, long duration) {
        pMusics.add(music);
        pDuration += duration;
        pSize++;
    }

    void changeName(String title) {
        pName = title;
    }

    public String getPlaylistName() {
        return pName;
    }

    public long getPlaylistID() {
        return pID;
    }

    public long getPlaylistCover() {
        return pCover;
    }

    public long getPlaylistSize() {
        return pSize;
    }

    public long getPlaylistDuration() {
        return pDuration;
    }

    /**
     * Returns the internal list itself, so adding to it leaves size and duration unchanged.
     */
    public List<Music> getPlaylistMusics() {
        return pMusics;
    }
}
