/*
 * Shows the songs of one playlist, picked from the music service's categories by a category index
 * and a position, as rows with cover art, title, artist and duration. The row of the song the
 * service is playing is marked with an animated beat view. The constructor copies that playlist's
 * songs and totals through defaultPlaylist, and getFilter later narrows the rows to songs matching
 * a search or restores the copy when the search is empty. A tap hands the shown rows and their
 * totals to the service as a new playing playlist, while a long press opens a menu acting on the
 * service's current playlist. The scrollbar indicator asks for a letter or a year per row, chosen
 * by the sort preference.
 */
package pm.minima.android.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import pm.minima.android.R;
import pm.minima.android.application.InformationsWindow;
import pm.minima.android.application.Preferences;
import pm.minima.android.application.ServiceMusic;
import pm.minima.android.bottom_menu.BottomDialog;
import pm.minima.android.manager.CurrentPlaylist;
import pm.minima.android.manager.Music;
import pm.minima.android.manager.Playlist;
import pm.minima.android.scrollbar.IndicatorAdapter;
import pm.minima.android.soundanimation.BeatView;

public class AdapterMusicArt extends RecyclerView.Adapter<AdapterMusicArt.ViewHolder> implements IndicatorAdapter
{
    /**
     * Static, so it is shared by every instance; it is -1 until a bind meets the playing song,
     * then it holds the adapter position of that row.
     */
    public static int lastSelectedPosition = -1;
    private ServiceMusic mService;
    private List<Music> mValues;
    /**
     * duration, size, id, cover and title describe the rows now shown and are handed to the
     * service on a tap; a search replaces them with the totals of its result.
     */
    private long duration = 0;
    private long size = 0;
    private long id = 0;
    private long cover = 0;
    private String title;

    private Context mContext;
    private int mCategory;
    private int mPosition;
    private Preferences mPreferences;
    private TextView mToolbarTitle;

    /**
     * defaultPlaylist reads mService, mCategory and mPosition, so it must run after all three are
     * assigned.
     */
    public AdapterMusicArt(Context context, List<Music> items, int defaultCategory, int defaultPosition, ServiceMusic service, TextView title)
    {
        this.mContext = context;
        this.mValues = items;
        this.mCategory = defaultCategory;
        this.mPosition = defaultPosition;
        this.mService = service;
        this.mPreferences = new Preferences(context);
        this.mToolbarTitle = title;
        defaultPlaylist();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_music_cover, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        // The row is read at the holder's adapter position, and its ID is compared with the song
        // the service holds as played; a match records this row in lastSelectedPosition and sets
        // the beat animation from the play state.
        holder.mItem = mValues.get(holder.getAdapterPosition());
        if (holder.mItem.getID() == mService.musicPlayed.getMusic(mContext).getID())
        {
            lastSelectedPosition = holder.getAdapterPosition();
            if (mService.isPlaying())
                holder.mHoverView.resume(true);
            else
                holder.mHoverView.pause();
            // The beat view replaces the duration only once the service reports a song launched.
            if (mService.musicLaunched())
            {
                holder.mHoverView.setVisibility(View.VISIBLE);
                holder.mDurationView.setVisibility(View.GONE);
            }
        }
        else
        {
            // A recycled holder may still carry the playing look of another row, so the beat is
            // stopped and the duration shown again.
            holder.mHoverView.stop(true);
            holder.mHoverView.setVisibility(View.GONE);
            holder.mDurationView.setVisibility(View.VISIBLE);
        }

        // Loads the album art by the song's cover id, scaled to 128 by 128 with rounded corners,
        // showing the placeholder until it arrives.
        Glide.with(mContext).load(getAlbumCoverUri(holder.mItem.getCover()))
                .placeholder(R.drawable.xml_cover)
                .override(128, 128)
                .bitmapTransform(new RoundedCornersTransformation(mContext, 8))
                .into(holder.mCoverView);
        holder.mTitleView.setText(holder.mItem.getTitle());
        holder.mArtistView.setText(holder.mItem.getArtist());
        holder.mDurationView.setText(DateUtils.formatElapsedTime(holder.mItem.getDuration()));

        holder.mView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The row position is set first and the playlist is then rebuilt from the shown
                // rows, so the position indexes the same list; with a search active, the playing
                // playlist becomes only the filtered songs.
                mService.musicPlayed.setPosition(holder.getAdapterPosition());
                mService.playlistPlayed = new CurrentPlaylist();
                mService.playlistPlayed.newPlaylist(title, id, cover, size, duration, mValues);
                mService.play(mContext, true);
            }
        });

        holder.mView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                // The menu acts on the service's current playing playlist rather than on these
                // rows, except for the details entry.
                BottomDialog dialog = new BottomDialog(mContext);
                dialog.title(holder.mItem.getTitle());
                dialog.canceledOnTouchOutside(true);
                dialog.cancelable(true);
                dialog.inflateMenu(R.menu.menu_bottom_explorer);
                dialog.setOnItemSelectedListener(new BottomDialog.OnItemSelectedListener()
                {
                    @Override
                    public boolean onItemSelected(int id)
                    {
                        switch (id)
                        {
                            case R.id.current_playlist_add_next:
                                // Adding a song renames the current playlist to the temporary name
                                // and shows that name in the toolbar title.
                                mService.playlistPlayed.setPlaylistName(mContext.getString(R.string.playlist_temp), mToolbarTitle);
                                mService.playlistPlayed.addSongToNext(mValues.get(holder.getAdapterPosition()).getMusic(), mService);
                                break;
                            case R.id.current_playlist_add_end:
                                mService.playlistPlayed.setPlaylistName(mContext.getString(R.string.playlist_temp), mToolbarTitle);
                                mService.playlistPlayed.addSongToEnd(mValues.get(holder.getAdapterPosition()).getMusic());
                                break;
                            case R.id.current_song_details:
                                InformationsWindow informationsWindow = new InformationsWindow();
                                informationsWindow.show(mContext, mValues.get(holder.getAdapterPosition()).getMusic());
                                break;
                        }
                        return true;
                    }
                });
                dialog.show();

                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });

    }

    private Uri getAlbumCoverUri(long albumId)
    {
        Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
        return ContentUris.withAppendedId(artworkUri, albumId);
    }

    private void defaultPlaylist()
    {
        // The songs are copied into a new list so that getFilter can clear and refill mValues
        // without touching the service's playlist; the totals come from the same playlist.
        mValues = new ArrayList<>(mService.Categories.get(mCategory).getPlaylists().get(mPosition).getPlaylistMusics());
        duration = mService.Categories.get(mCategory).getPlaylists().get(mPosition).getPlaylistDuration();
        size = mService.Categories.get(mCategory).getPlaylists().get(mPosition).getPlaylistSize();
        id = mService.Categories.get(mCategory).getPlaylists().get(mPosition).getPlaylistID();
        cover = mService.Categories.get(mCategory).getPlaylists().get(mPosition).getPlaylistCover();
        title = mService.Categories.get(mCategory).getPlaylists().get(mPosition).getPlaylistName();
    }

    public void getFilter(String newText)
    {
        // An empty search restores the full playlist and its totals.
        if (newText.isEmpty())
        {
            if (mValues != null)
                mValues.clear();
            defaultPlaylist();
            notifyDataSetChanged();
        }
        else
        {
            List<Music> result = new ArrayList<>();
            String filter = newText.toLowerCase();
            // Matching always starts from the full playlist rather than from the last result, so a
            // longer search text refilters the whole playlist.
            List<Music> baseList = new ArrayList<>(mService.Categories.get(mCategory).getPlaylists().get(mPosition).getPlaylistMusics());

            // Totals describe the filtered result only
            duration = 0;
            size = 0;
            for (Music song : baseList)
            {
                // A song matches when the lowercased search text is a substring of its lowercased
                // album, artist or title; for example, "bey" matches the album "Abbey Road".
                if (song.getAlbum().toLowerCase().contains(filter) || song.getArtist().toLowerCase().contains(filter) || song.getTitle().toLowerCase().contains(filter))
                {
                    result.add(song.getMusic());
                    duration += song.getMusic().getDuration();
                    size++;
                }
            }

            // The result is marked as a temporary playlist with id -1 and the temporary name,
            // which a tap then passes to the service.
            id = -1;
            title = mContext.getString(R.string.playlist_temp);
            mValues.clear();
            mValues.addAll(result);
        }
        notifyDataSetChanged();
    }


    @Override
    public Character getCharacterForElement(int element)
    {
        // The scrollbar gets the first character of the artist when sorting by artist, and of the
        // title otherwise. Digits, '+' and '-' collapse to '#', so "2 Become 1" gives '#'. Any
        // failure, such as an empty title, also gives '#'.
        Character c;
        try
        {
            if (mPreferences.getItemsSortBy().equals("title"))
                c = mValues.get(element).getTitle().charAt(0);
            else if (mPreferences.getItemsSortBy().equals("artist"))
                c = mValues.get(element).getArtist().charAt(0);
            else
                c = mValues.get(element).getTitle().charAt(0);

            if (Character.isDigit(c) || c == '+' || c == '-')
                c = '#';
        }
        catch (Exception ex)
        {
            c = '#';
        }
        return c;
    }

    @Override
    public long getYearForElement(int element)
    {
        long year;
        // With the date_modified sort, the song's date is read as seconds, scaled to milliseconds
        // and turned into a year in the default time zone; any other sort returns a fixed year.
        if (mPreferences.getItemsSortBy().equals("date_modified"))
        {
            Date date = new Date(mValues.get(element).getDate() * 1000L);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            year = cal.get(Calendar.YEAR);
        }
        else
            year = 2016;

        return year;
    }

    /**
     * Returns the live list the rows are bound from, so changes made to it show only after a
     * notify call.
     */
    public List<Music> getMusics()
    {
        return mValues;
    }

    @Override
    public int getItemCount()
    {
        return mValues.size();
    }

    /**
     * Holds the row views, found once by id so that binding does not search the layout again;
     * mItem is the song last bound to the row.
     */
    class ViewHolder extends RecyclerView.ViewHolder
    {
        View mView;
        Music mItem;
        ImageView mCoverView;
        TextView mTitleView;
        TextView mArtistView;
        TextView mDurationView;
        BeatView mHoverView;

        ViewHolder(View view)
        {
            super(view);
            mView = view;
            mCoverView = (ImageView) view.findViewById(R.id.cover);
            mHoverView = (BeatView) view.findViewById(R.id.beat);
            mTitleView = (TextView) view.findViewById(R.id.title);
            mArtistView = (TextView) view.findViewById(R.id.artist);
            mDurationView = (TextView) view.findViewById(R.id.duration);
        }
    }

}
