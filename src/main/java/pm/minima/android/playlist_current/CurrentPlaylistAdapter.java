/*
 * Backs the list of songs in the current playlist: rows can be reordered by drag, removed by swipe
 * and tapped to play. onItemMove and onItemDismiss are public entry points, and each edits mValues
 * and the static CurrentPlaylist together, then renames the playlist to the temporary name.
 * Main.musicPlaying holds the index of the playing song and is kept in step with moves and taps.
 * The constructor casts its context to Main, so the adapter only works inside that activity.
 */
package pm.minima.android.playlist_current;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import pm.minima.android.R;
import pm.minima.android.application.Main;
import pm.minima.android.music.CurrentMusic;
import pm.minima.android.music.CurrentPlaylist;
import pm.minima.android.music.ServiceMusic;

public class CurrentPlaylistAdapter extends RecyclerView.Adapter<CurrentPlaylistAdapter.ViewHolder>
{
    private Context context;
    private ServiceMusic service;
    private List<CurrentPlaylist> mValues;

    private boolean playNewSong;
    /**
     * Shared by every instance; a tap stores the previous Main.musicPlaying here before replacing
     * it.
     */
    public static int lastSelectedPosition = -1;

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public View mView = null;
        public ImageView mDragView = null;
        public TextView mTitleView = null;
        public TextView mDurationView = null;

        public CurrentPlaylist mItem;

        public ViewHolder(View view)
        {
            super(view);

            mView = view;
            mDragView = (ImageView) view.findViewById(R.id.items_drag);
            mTitleView = (TextView) view.findViewById(R.id.items_title);
            mDurationView = (TextView) view.findViewById(R.id.items_duration);
        }
    }

    /**
     * Removes the row only while the playlist holds more than one song, so the last song is never
     * swiped away; in that case every row is rebound and the swiped row is drawn again.
     */
    public void onItemDismiss(int position)
    {
        if(CurrentPlaylist.getPlaylistSize() > 1)
        {
            CurrentPlaylist.removeSong(position, context);
            mValues.remove(position);
            notifyItemRemoved(position);

            CurrentPlaylist.setPlaylistName(context.getString(R.string.playlist_temp), true);
        }
        else
        {
            notifyDataSetChanged();
        }
    }

    /**
     * Moves one row by swapping neighbours step by step, which keeps the other rows in order:
     * moving 1 to 3 in [A,B,C,D] swaps 1 with 2, then 2 with 3, giving [A,C,D,B].
     */
    public boolean onItemMove(int fromPosition, int toPosition)
    {
        if(fromPosition < toPosition)
        {
            for(int i = fromPosition; i < toPosition; i++)
            {
                Collections.swap(mValues, i, i + 1);
            }
        }
        else
        {
            for(int i = fromPosition; i > toPosition; i--)
            {
                Collections.swap(mValues, i, i - 1);
            }
        }

        notifyItemMoved(fromPosition, toPosition);

        // The playing index is copied first so the three tests below all compare against the value
        // from before any change. A row that jumps over the playing song shifts it by one: with C
        // playing at 2, moving 0 to 3 gives [B,C,D,A] and the index becomes 1.
        long tempMusicPlaying = Main.musicPlaying;

        if(fromPosition == tempMusicPlaying)
        {
            Main.musicPlaying = toPosition;
        }
        else if(fromPosition < tempMusicPlaying && toPosition >= tempMusicPlaying)
        {
            Main.musicPlaying--;
        }
        else if(fromPosition > tempMusicPlaying && toPosition <= tempMusicPlaying)
        {
            Main.musicPlaying++;
        }

        CurrentPlaylist.setPlaylistName(context.getString(R.string.playlist_temp), true);
        return true;
    }


    public CurrentPlaylistAdapter(Context context, List<CurrentPlaylist> items)
    {
        this.context = context;
        this.mValues = items;
        this.service = ((Main)context).getServiceMusic();
    }

    @Override
    public CurrentPlaylistAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_item_playing, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position)
    {
        // Reads the bound position argument, which is the row's place in mValues even while moves
        // or removals are pending.
        holder.mItem = mValues.get(position);

        // Rows are matched to the playing song by id, not by position, so the highlight follows
        // the song after a move.
        if(holder.mItem.getItemID() == CurrentMusic.getID())
        {
            holder.mDragView.setAlpha(1.0f);
            holder.mDragView.setColorFilter(Main.colorLight);
            holder.mTitleView.setTextColor(Main.colorLight);
            holder.mDurationView.setTextColor(Main.colorLight);
        }
        else
        {
            holder.mDragView.setAlpha(0.5f);
            holder.mDragView.setColorFilter(Color.WHITE);
            holder.mTitleView.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            holder.mDurationView.setTextColor(ContextCompat.getColor(context, R.color.colorGrey));
        }

        holder.mTitleView.setText(holder.mItem.getItemTitle());
        holder.mDurationView.setText(DateUtils.formatElapsedTime(holder.mItem.getItemDuration()));

        holder.mView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // holder.getAdapterPosition() is read at tap time, so it reflects drags made after
                // the row was bound; playNewSong is false when the tapped song is already the
                // current one.
                lastSelectedPosition = Main.musicPlaying;
                Main.musicPlaying = holder.getAdapterPosition();
                playNewSong = CurrentMusic.getID() != holder.mItem.getItemID();

                ((Main)context).getServiceMusic().play(context, playNewSong);
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return mValues.size();
    }
}
