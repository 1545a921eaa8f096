/*
 * Feeds the home strip of recent tracks: slot 0 holds the track the service is playing, followed
 * by the recent tracks passed in. Binding loads each cover, marks the recent card whose track is
 * playing and records its position in the static lastSelectedPosition. Tapping slot 0 opens the
 * player. Tapping any other card rebuilds the service's current playlist from the recent playlist
 * and plays from the matching track.
 */
package pm.minima.android.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import pm.minima.android.R;
import pm.minima.android.application.Fragment_Home_Carousel;
import pm.minima.android.application.ServiceMusic;
import pm.minima.android.manager.Music;

public class AdapterCardRecent extends RecyclerView.Adapter<AdapterCardRecent.ViewHolder> {

    /**
     * Shared by all instances; stays -1 until a matching recent card is bound, and is not reset
     * when none matches.
     */
    public static int lastSelectedPosition = -1;
    private List<Music> mValues;
    private Context mContext;
    private ServiceMusic mService;
    private Fragment_Home_Carousel mFragment;

    public AdapterCardRecent(Context context, List<Music> items, ServiceMusic service, Fragment_Home_Carousel fragment) {
        mContext = context;
        // Copies the given list so inserting the playing track at index 0 leaves the caller's list
        // unchanged.
        mValues = new ArrayList<>(items);
        mService = service;
        mFragment = fragment;
        mValues.add(0, service.musicPlayed.getMusic(mContext));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_card_recently_added, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mItem = mValues.get(holder.getAdapterPosition());
        Glide.with(mContext)
                .load(getAlbumCoverUri(holder.mItem.getCover()))
                .placeholder(R.drawable.cover0)
                .centerCrop()
                .override(192, 192)
                .into(holder.mCoverView);

        // The playing track also fills slot 0, so position 0 is left out; only its copy among the
        // recent cards gets the marker.
        if (holder.mItem.getID() == mService.musicPlayed.getMusic(mContext).getID() && position != 0) {
            lastSelectedPosition = holder.getAdapterPosition();
            holder.mPlayingItem.setVisibility(View.VISIBLE);
        } else {
            // Every card not marked as playing, slot 0 included, hands its cover view to the
            // fragment.
            mFragment.setCover(holder.mCoverView);
            holder.mPlayingItem.setVisibility(View.GONE);
        }

        holder.mCoverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() != 0) {
                    // Card positions are one ahead of the recent list because of slot 0: tapping
                    // the card at position 3 selects recent index 2.
                    mService.musicPlayed.setPosition(holder.getAdapterPosition()-1);
                    mService.playlistPlayed.newPlaylist(mService.getRecentPlaylist().getTitle(), 0,
                            mService.getRecentPlaylist().getCover(),mService.getRecentPlaylist().getSize(),
                            mService.getRecentPlaylist().getDuration(), mService.getRecent().getPlaylistMusics());
                    mService.play(mContext, true);
                } else {
                    // Slot 0 is the playing track, so it opens the player with that cover instead
                    // of restarting playback.
                    mFragment.setCover(holder.mCoverView);
                    mFragment.openPlayer(holder.mCoverView);
                }
            }
        });
    }

    public void refreshRecentList() {
        // A track change replaces slot 0, and every card is rebound so the playing marker leaves
        // the old recent card and shows on the one matching the new track.
        mValues.set(0, mService.musicPlayed.getMusic(mContext));
        notifyDataSetChanged();
        mFragment.refreshRecentTitleName();
    }

    private Uri getAlbumCoverUri(long AlbumID) {
        final Uri ArtworkUri = Uri.parse("content://media/external/audio/albumart");
        return ContentUris.withAppendedId(ArtworkUri, AlbumID);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        Music mItem;
        View mView;
        ImageView mCoverView;
        ImageView mPlayingItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mCoverView = (ImageView) view.findViewById(R.id.cover);
            mPlayingItem = (ImageView) view.findViewById(R.id.playing);
        }
    }
}
