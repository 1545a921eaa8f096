/*
 * Shows the service's playing queue as reorderable rows with title and duration, highlighting the
 * song being played in the theme color. The rows are either the queue list itself or, while a
 * search is active, a separate list of matching songs. onItemDismiss and onItemMove tell these
 * cases apart by comparing mValues with the queue by reference, then map row positions to queue
 * indexes. Both methods keep the service's played position on the same song and rename the queue
 * to the temporary playlist name. A tap sets the played position to the tapped song's place in the
 * queue and starts playback.
 */
package pm.minima.android.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pm.minima.android.R;
import pm.minima.android.application.Fragment_Playlist;
import pm.minima.android.application.Preferences;
import pm.minima.android.application.ServiceMusic;
import pm.minima.android.manager.Music;

public class AdapterMusicMoveable extends RecyclerView.Adapter<AdapterMusicMoveable.ViewHolder>
{
    /**
     * Shared by all instances; it holds the adapter position of the playing row once that row is
     * bound, and -1 before that.
     */
    public static int lastSelectedPosition = -1;
    private Fragment_Playlist mFragment;
    private ServiceMusic mService;

    private List<Music> mValues;
    /**
     * Copy filled by defaultPlaylist.
     */
    private List<Music> values;
    /**
     * Totals of the queue from defaultPlaylist, or of the search result while a search is active.
     */
    private long duration = 0;
    private long size = 0;
    private long id = 0;
    private long cover = 0;
    private String title;
    private Preferences PREFS;

    private Context mContext;
    private TextView mToolbarSubTitle;

    public AdapterMusicMoveable(Context context, List<Music> items, Fragment_Playlist fragment, ServiceMusic serviceMusic, TextView toolBarSubtitle)
    {
        this.mContext = context;
        this.mValues = items;
        this.mFragment = fragment;
        this.mService = serviceMusic;
        this.mToolbarSubTitle = toolBarSubtitle;
        this.PREFS = new Preferences(context);
        defaultPlaylist();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_music_moveable, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        // Binds by the position argument; each branch sets the icon and both text colors, so a
        // recycled holder never keeps another row's highlight.
        holder.mItem = mValues.get(position).getMusic();
        if (holder.mItem.getID() == mService.musicPlayed.getMusic(mContext).getID())
        {
            lastSelectedPosition = holder.getAdapterPosition();
            holder.mDragView.setImageResource(R.drawable.ic_playing_white_24dp);
            holder.mDragView.setColorFilter(mService.getThemeColorLight());
            holder.mTitleView.setTextColor(mService.getThemeColorLight());
            holder.mDurationView.setTextColor(mService.getThemeColorLight());
        }
        else
        {
            holder.mDragView.clearColorFilter();
            holder.mDragView.setImageResource(R.drawable.ic_swipe_grey_18dp);
            holder.mTitleView.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
            holder.mDurationView.setTextColor(ContextCompat.getColor(mContext, R.color.colorLight));
        }

        holder.mTitleView.setText(holder.mItem.getTitle());
        holder.mDurationView.setText(DateUtils.formatElapsedTime(holder.mItem.getDuration()));

        holder.mView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // NewSong is computed after the position has already been moved to this row, whose
                // place in the queue differs from its row while a search shows part of it.
                mService.musicPlayed.setPosition(mService.playlistPlayed.getPlaylist().indexOf(holder.mItem));
                boolean NewSong = (mService.musicPlayed.getMusic(mContext).getID() != holder.mItem.getID());
                mService.play(mContext, NewSong);
            }
        });
    }

    private void defaultPlaylist()
    {
        // Copies the queue and reads its totals from the service's current playlist.
        values = new ArrayList<>(mService.playlistPlayed.getPlaylist());
        duration = mService.playlistPlayed.getPlaylistDuration();
        size = mService.playlistPlayed.getPlaylistSize();
        id = mService.playlistPlayed.getPlaylistID();
        cover = mService.playlistPlayed.getPlaylistCover();
        title = mService.playlistPlayed.getPlaylistName();
    }

    public void getFilter(String newText)
    {
        if (newText.isEmpty())
        {
            defaultPlaylist();
            // The rows are the playing queue again, so dragging and swiping act on it.
            mValues = mService.playlistPlayed.getPlaylist();
            notifyDataSetChanged();
        }
        else
        {
            List<Music> result = new ArrayList<>();
            String filter = newText.toLowerCase();
            // Each search starts from the whole queue, so a longer search text refilters the queue
            // rather than the previous result.
            List<Music> baseList = new ArrayList<>(mService.playlistPlayed.getPlaylist());

            // Totals describe the filtered result only
            duration = 0;
            size = 0;
            for (Music song : baseList)
            {
                // A song matches on a case-insensitive substring of its album, artist or title.
                if (song.getAlbum().toLowerCase().contains(filter) || song.getArtist().toLowerCase().contains(filter) || song.getTitle().toLowerCase().contains(filter))
                {
                    result.add(song.getMusic());
                    duration += song.getMusic().getDuration();
                    size++;
                }
            }

            id = -1;
            title = mContext.getString(R.string.playlist_temp);
            // The rows show the result only: the playing queue stays whole.
            mValues = result;
        }
        notifyDataSetChanged();
    }

    public void onItemDismiss(int position)
    {
        // A queue of one song is never emptied; instead, the swipe is undone by rebinding all
        // rows.
        if (mService.playlistPlayed.getPlaylistSize() > 1)
        {
            // Without a search the rows are the queue itself. While a search shows part of it, the
            // row's song leaves the queue at its own place there, and the shown rows too.
            List<Music> queue = mService.playlistPlayed.getPlaylist();
            // Example: with queue [A, B, C, D], C playing at 2 and search rows [B, D], swiping row
            // 1 (D) gives index 3 and leaves the played position at 2, while swiping row 0 (B)
            // gives index 1 and drops the position to 1, which is still C.
            int index = mValues == queue ? position : queue.indexOf(mValues.get(position));
            mService.playlistPlayed.removeSong(index, mFragment);
            if (mValues != queue)
                queue.remove(index);
            mValues.remove(position);
            notifyItemRemoved(position);
            // A song removed above the playing one, or the playing one itself, moves the playing
            // index up with it, so that next plays the song that followed
            if (index <= mService.musicPlayed.getPosition())
                mService.musicPlayed.setPosition(mService.musicPlayed.getPosition() - 1);
            // Any removal turns the queue into the temporary playlist and shows that name in the
            // toolbar subtitle.
            mService.playlistPlayed.setPlaylistName(mContext.getString(R.string.playlist_temp), mToolbarSubTitle);
        }
        else
            notifyDataSetChanged();
    }

    public boolean onItemMove(int fromPosition, int toPosition)
    {
        // While a search shows part of the queue, the song moves in the queue to the place of the
        // row it is dropped on, and the shown rows follow.
        List<Music> queue = mService.playlistPlayed.getPlaylist();
        // Without a search, row positions and queue indexes are the same.
        int fromIndex = fromPosition, toIndex = toPosition;
        if (mValues != queue) {
            fromIndex = queue.indexOf(mValues.get(fromPosition));
            toIndex = queue.indexOf(mValues.get(toPosition));
            // During a search the rows are a separate list, so they are moved here apart from the
            // queue.
            mValues.add(toPosition, mValues.remove(fromPosition));
        }
        // Adjacent swaps shift the songs between the two indexes by one place and leave the moved
        // song at toIndex; for example, moving 1 to 3 in [A, B, C, D, E] gives [A, C, D, B, E].
        if (fromIndex < toIndex) {
            for (int i = fromIndex; i < toIndex; i++) {
                Collections.swap(queue, i, i + 1);
            }
        } else {
            for (int i = fromIndex; i > toIndex; i--) {
                Collections.swap(queue, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);

        // The played position follows its song. In that example, with C playing at 2, B moves past
        // it from 1 to 3, so the position drops to 1, where C now is. A song moved from after the
        // playing one to at or before it pushes the position up by one.
        long musicPlaying = mService.musicPlayed.getPosition();
        if(fromIndex == musicPlaying)
            mService.musicPlayed.setPosition(toIndex);
        else if(fromIndex < musicPlaying && toIndex >= musicPlaying)
            mService.musicPlayed.setPosition(mService.musicPlayed.getPosition()-1);
        else if(fromIndex > musicPlaying && toIndex <= musicPlaying)
            mService.musicPlayed.setPosition(mService.musicPlayed.getPosition()+1);

        // Any reorder turns the queue into the temporary playlist and shows that name in the
        // toolbar subtitle.
        mService.playlistPlayed.setPlaylistName(mContext.getString(R.string.playlist_temp), mToolbarSubTitle);
        return true;
    }

    @Override
    public int getItemCount()
    {
        return mValues.size();
    }

    /**
     * Holds the row views, looked up once by id; mItem is the song last bound, which the tap uses
     * to find its queue index.
     */
    class ViewHolder extends RecyclerView.ViewHolder
    {
        View mView;
        Music mItem;
        ImageView mDragView;
        TextView mTitleView;
        TextView mDurationView;

        ViewHolder(View view)
        {
            super(view);
            mView = view;
            mDragView = (ImageView) view.findViewById(R.id.items_drag);
            mTitleView = (TextView) view.findViewById(R.id.items_title);
            mDurationView = (TextView) view.findViewById(R.id.items_duration);
        }
    }

}
