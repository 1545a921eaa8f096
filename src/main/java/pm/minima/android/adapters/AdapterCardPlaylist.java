/*
 * Shows playlists as cards in a RecyclerView, each with a cover, a title and an overflow button.
 * Binding loads the cover through Glide from the media store's album art URI and sets the first
 * card's shared transition names. It also wires the cover to open the playlist through the
 * fragment. The overflow popup can open the playlist, replace the service's current playlist and
 * play it from the start, append its tracks to the current playlist, or delete it and reload the
 * list. The adapter writes the service's public playlistPlayed and musicPlayed fields directly.
 */
package pm.minima.android.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import pm.minima.android.R;
import pm.minima.android.application.Fragment_Home_Playlists;
import pm.minima.android.application.ServiceMusic;
import pm.minima.android.manager.CurrentPlaylist;
import pm.minima.android.manager.Playlist;
import pm.minima.android.manager.Playlists;

public class AdapterCardPlaylist extends RecyclerView.Adapter<AdapterCardPlaylist.MyViewHolder> {
    private Context mContext;
    /**
     * Kept by reference, not copied; replaced by the service's category 5 list after a delete, so
     * getItemCount then follows that list.
     */
    private List<Playlist> mList;
    private Fragment_Home_Playlists mFragment;
    /**
     * Category index the list came from; it picks the popup menu and is passed back to the service
     * and fragment to look playlists up again.
     */
    private int mCategoryOpened;
    private ServiceMusic mService;

    /**
     * Caches the card's views once per inflated layout so binding does not search the view tree
     * again.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        View mView;
        ImageView cover;
        TextView title;
        ImageButton more;

        MyViewHolder(View view) {
            super(view);
            mView = view;
            cover = (ImageView) view.findViewById(R.id.cover);
            title = (TextView) view.findViewById(R.id.title);
            more = (ImageButton) view.findViewById(R.id.more);
        }
    }

    public AdapterCardPlaylist(Context context, int category, List<Playlist> playlist, Fragment_Home_Playlists fragment, ServiceMusic service) {
        mContext = context;
        mList = playlist;
        mFragment = fragment;
        mCategoryOpened = category;
        mService = service;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_card_playlist, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // Captured at bind time; the listeners below use it for the playlist name even if the
        // holder later moves.
        final Playlist playlist = mList.get(position);

        // The playlist cover value is used as an album ID for the artwork URI, decoded at 256 by
        // 256 with corners rounded by 8. It falls back to cover0 when the artwork cannot be
        // loaded.
        Glide.with(mContext)
                .load(getAlbumCoverUri(playlist.getPlaylistCover()))
                .crossFade(250)
                .centerCrop()
                .error(R.drawable.cover0)
                .override(256, 256)
                .bitmapTransform(new RoundedCornersTransformation(mContext, 8))
                .into(holder.cover);
        // Only the card at position 0 gets the shared transition names, and a recycled holder
        // bound elsewhere loses them, so a transition never finds more than one view with the same
        // name. setTransitionName exists only from Lollipop on.
        if (position == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.cover.setTransitionName(mContext.getString(R.string.transition_card_cover));
            holder.title.setTransitionName(mContext.getString(R.string.transition_card_title));
            holder.more.setTransitionName(mContext.getString(R.string.transition_card_button));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.cover.setTransitionName(null);
            holder.title.setTransitionName(null);
            holder.more.setTransitionName(null);
        }
        holder.title.setText(playlist.getPlaylistName());
        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only category 5 offers deleting a playlist
                if (mCategoryOpened == 5) {
                    PopupMenu popup = new PopupMenu(holder.more.getContext(), holder.more);
                    popup.getMenuInflater().inflate(R.menu.menu_playlists, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Re-reads the playlist from the service's category at the holder's
                            // current adapter position, so play and add act on the service's list
                            // rather than on mList.
                            Playlist listToOpen = mService.getCategory(mContext, mCategoryOpened).getPlaylists().get(holder.getAdapterPosition());
                            // Choices are told apart by comparing the item title with localized
                            // strings, so the menu titles must match these string resources
                            // exactly.
                            if (item.getTitle().equals(mContext.getString(R.string.playlist_open))) {
                                mFragment.openPlaylist(mCategoryOpened, holder.getAdapterPosition(), playlist.getPlaylistName(), holder.cover, holder.title);
                            } else if (item.getTitle().equals(mContext.getString(R.string.playlist_play))) {
                                // Builds a fresh current playlist from this playlist's name, ID,
                                // cover, size, duration and tracks. Position 0 then makes playback
                                // start at its first track.
                                mService.playlistPlayed = new CurrentPlaylist();
                                mService.playlistPlayed.newPlaylist(listToOpen.getPlaylistName(), listToOpen.getPlaylistID(), listToOpen.getPlaylistCover(),
                                        listToOpen.getPlaylistSize(), listToOpen.getPlaylistDuration(), listToOpen.getPlaylistMusics());
                                mService.musicPlayed.setPosition(0);
                                mService.play(mContext, true);
                            } else if (item.getTitle().equals(mContext.getString(R.string.playlist_current_add))) {
                                // Appends the tracks to the playlist already playing instead of
                                // replacing it.
                                mService.playlistPlayed.addPlaylist(listToOpen.getPlaylistMusics());
                            } else if (item.getTitle().equals(mContext.getString(R.string.playlist_delete))) {
                                // Deletes by name, then reloads category 5 from the service so the
                                // removed card disappears when notifyDataSetChanged rebinds every
                                // card.
                                Playlists.delete(mContext, playlist.getPlaylistName(), mService);
                                mList = mService.getCategory(mContext, 5).getPlaylists();
                                notifyDataSetChanged();
                            }
                            // Returning true marks the menu click as handled.
                            return true;
                        }
                    });
                    popup.show();
                } else {
                    // Other categories use the card menu, which has no delete choice; its
                    // remaining branches match the ones above.
                    PopupMenu popup = new PopupMenu(holder.more.getContext(), holder.more);
                    popup.getMenuInflater().inflate(R.menu.menu_cards, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Playlist listToOpen = mService.getCategory(mContext, mCategoryOpened).getPlaylists().get(holder.getAdapterPosition());
                            if (item.getTitle().equals(mContext.getString(R.string.playlist_open))) {
                                mFragment.openPlaylist(mCategoryOpened, holder.getAdapterPosition(), playlist.getPlaylistName(), holder.cover, holder.title);
                            } else if (item.getTitle().equals(mContext.getString(R.string.playlist_play))) {
                                mService.playlistPlayed = new CurrentPlaylist();
                                mService.playlistPlayed.newPlaylist(listToOpen.getPlaylistName(), listToOpen.getPlaylistID(), listToOpen.getPlaylistCover(),
                                        listToOpen.getPlaylistSize(), listToOpen.getPlaylistDuration(), listToOpen.getPlaylistMusics());
                                mService.musicPlayed.setPosition(0);
                                mService.play(mContext, true);
                            } else if (item.getTitle().equals(mContext.getString(R.string.playlist_current_add))) {
                                mService.playlistPlayed.addPlaylist(listToOpen.getPlaylistMusics());
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            }
        });
        // Tapping the cover opens the playlist directly, the same as the menu's open choice.
        holder.cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragment.openPlaylist(mCategoryOpened, holder.getAdapterPosition(), playlist.getPlaylistName(), holder.cover, holder.title);
            }
        });
    }

    private Uri getAlbumCoverUri(long AlbumID) {
        final Uri ArtworkUri = Uri.parse("content://media/external/audio/albumart");
        return ContentUris.withAppendedId(ArtworkUri, AlbumID);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
