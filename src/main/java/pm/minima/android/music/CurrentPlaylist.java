/*
 * Keeps the play queue as a static list of CurrentPlaylist entries, with running totals of song
 * count and duration plus the playlist's id and name. newPlaylist empties the queue and refills it
 * from Items.ItemsList. addSong appends an entry and addToNext inserts one after the
 * Main.musicPlaying index; both add to the totals, while removeSong only subtracts from them. Each
 * instance is one queue entry, and compareTo orders entries by the sort key and direction read
 * from Main.PREFS on every comparison.
 */
package pm.minima.android.music;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import pm.minima.android.application.Fragment_Playlist;
import pm.minima.android.application.Main;
import pm.minima.android.playlist_explorer.Items;

/**
 * Contains all information related to the current playlist
 * Songs can be removed from it or added to be played next
 *
 * The ID of playlist can be "0". If it happens, it means that user play "All musics" playlist
 */
public class CurrentPlaylist implements Comparable<CurrentPlaylist> {

    ////////////////////////////////////////////////////////////
    /// ALL SONGS IN CURRENT PLAYLIST
    ///////
    public static List<CurrentPlaylist> ItemsCurrentPlaylist = new ArrayList<>();

    /**
     * pMusics and pDuration are maintained by hand beside ItemsCurrentPlaylist, not computed from
     * it, so every method that changes the queue must adjust them as well.
     */
    public static long pMusics;
    public static long pDuration;
    public static long pID;
    public static String pName;


    /**
     * Set the current playlist
     * @param id        ID of new playlist
     * @param name      Name of new playlist
     */
    public static void newPlaylist(long id, String name){
        // Clearing first resets both totals to zero, so the loop below counts only the songs of
        // the new playlist.
        clearPlaylist();

        pID = id;
        pName = name;

        // Copies every entry of Items.ItemsList in order; an empty list leaves an empty queue with
        // both totals at zero.
        for(int i=0;i<Items.ItemsList.size();i++){
            addSong(Items.ItemsList.get(i).getID(), Items.ItemsList.get(i).getCover(), Items.ItemsList.get(i).getDuration(), Items.ItemsList.get(i).getDate(), Items.ItemsList.get(i).getFilename(), Items.ItemsList.get(i).getTitle(), Items.ItemsList.get(i).getArtist(), Items.ItemsList.get(i).getAlbum());
        }

        System.out.println("NEW PLAYLIST");
        System.out.println("Playlist ID    : " + pID);
        System.out.println("Playlist Name  : " + pName);
        System.out.println("Playlist Duration  : " + pDuration);
        System.out.println("Playlist Items    : " + pMusics);


    }

    /**
     * Delete all songs in current playlist from memory
     */
    public static void clearPlaylist(){
        pMusics = 0;
        pDuration = 0;
        if(ItemsCurrentPlaylist != null && ItemsCurrentPlaylist.size()> 0) {
            ItemsCurrentPlaylist.clear();
        }
    }

    /**
     * Only the totals change here: the entry at index is read for its duration and stays in
     * ItemsCurrentPlaylist. An index outside the list throws before anything is subtracted.
     */
    public static void removeSong(int index, Context context){
        pDuration -= ItemsCurrentPlaylist.get(index).getItemDuration();
        pMusics -= 1;
        // The playlist fragment's summary is refreshed only while its time view exists.
        if(Fragment_Playlist.mTimeView != null){
            Fragment_Playlist.refreshPlaylitsInformations(context);
        }
    }

    public static void addSong(long id, long cover, long duration, long date_add, String filename, String title, String artist, String album){
        CurrentPlaylist music = new CurrentPlaylist(id, cover, duration, date_add, filename, title, artist, album);
        ItemsCurrentPlaylist.add(music);
        pMusics += 1;
        pDuration += duration;
    }

    public static void addToNext(long id, long cover, long duration, long date_add, String filename, String title, String artist, String album){

        CurrentPlaylist music = new CurrentPlaylist(id, cover, duration, date_add, filename, title, artist, album);
        // The new entry lands right after the playing index, shifting later entries back: with
        // musicPlaying 3, it becomes index 4 and the old index 4 moves to 5. An index beyond the
        // list size throws.
        ItemsCurrentPlaylist.add(Main.musicPlaying + 1, music);
        pDuration += duration;
        pMusics += 1;
    }

    @Override
    public int compareTo(@NonNull CurrentPlaylist currentPlaylist) {

        // sortAsc starts as the direction sign (1 ascending, -1 descending) and is then multiplied
        // by the per-key comparison, so descending flips every result.
        int sortAsc = 1;
        if(Main.PREFS.getItemsSortAsc()){
            sortAsc = 1;
        }
        else{
            sortAsc = -1;
        }

        if(Main.PREFS.getItemsSortBy().equals("title")) sortAsc *= mTitle.compareToIgnoreCase(currentPlaylist.mTitle);
        else if(Main.PREFS.getItemsSortBy().equals("artist")) sortAsc *= mArtist.compareToIgnoreCase(currentPlaylist.mArtist);
        else if(Main.PREFS.getItemsSortBy().equals("date_modified")) { if(mDate > currentPlaylist.mDate) sortAsc *= -1; else if(mDate < currentPlaylist.mDate) sortAsc *= 1; else sortAsc *= 0; }
        else sortAsc = 1;

        return sortAsc;
    }


    //////////////////// ITEM STUFF ///////////////////////////////
    private long mID;
    private long mCover;
    private long mDuration;
    private long mDate;
    private String mFilename;
    private String mTitle;
    private String mArtist;
    private String mAlbum;

    public CurrentPlaylist(long id, long cover, long duration, long date, String filename, String title, String artist, String album){
        this.mID = id;
        this.mCover = cover;
        this.mDuration = duration;

        this.mDate = date;

        this.mFilename = filename;
        this.mTitle = title;
        this.mArtist = artist;
        this.mAlbum = album;
    }

    //////////////////// GETTER STUFFS    ///////////////////////////
    public static void setPlaylistName(String name, boolean show){
        // The name is always stored; with show true it is also written into Main.mSubTitle.
        pName = name;
        if(show) {
            Main.mSubTitle.setText(name);
        }
    }

    public static String getPlaylistName(){
        return pName;
    }

    /**
     * @return return the number of songs in playlist
     */
    public static long getPlaylistSize(){
        return pMusics;
    }

    /**
     * @return return the total duration of the playlist
     */
    public static long getPlaylistDuration(){
        return pDuration;
    }

    /**
     * @return return the ID of the playlist (if AllMusics it returns 0)
     */
    public static long getPlaylistID(){
        return pID;
    }


    public long getItemID(){
        return mID;
    }

    public long getItemCover(){
        return mCover;
    }

    public long getItemDuration(){
        return mDuration;
    }

    public long getItemDate(){
        return mDate;
    }

    public String getItemFilename(){
        return mFilename;
    }

    public String getItemTitle(){
        return mTitle;
    }

    public String getItemArtist(){
        return mArtist;
    }

    public String getItemAlbum(){
        return mAlbum;
    }

}
