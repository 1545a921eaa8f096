/*
 * Builds a horizontal carousel of cards over the shared list Albums.ExplorerAlbumList, fills it
 * with six fixed entries and reacts to taps on the cards. onCreateView attaches the adapter, a
 * horizontal layout manager and a CenterScrollListener, then calls loadExplorerMenu to add the
 * entries and refresh the adapter. It also registers a size listener that runs once to pad the
 * carousel, and a click listener that scrolls a tapped card to the center or expands and collapses
 * the centered one. The play/pause button is kept in a public static field, and its bottom margin
 * grows when Main reports a bottom padding.
 */
package pm.minima.android.application;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import pm.minima.android.R;
import pm.minima.android.explorer_cards.Albums;
import pm.minima.android.explorer_cards.CenterScrollListener;
import pm.minima.android.explorer_cards.ExplorerAdapter;
import pm.minima.android.playpausebutton.PlayPauseButton;

public class Fragment_Albums extends Fragment {
    /**
     * Public and static so it can be reached without a reference to the fragment; it is reassigned
     * each time the view is inflated.
     */
    public static PlayPauseButton mFabView;

    Context mContext;
    RecyclerView carouselRecyclerView;
    LinearLayoutManager mLayoutManager;
    /**
     * The holder from the most recent click, kept so that a card left expanded can be collapsed
     * when another centered card is expanded.
     */
    ExplorerAdapter.ViewHolder currentViewHolder;
    ExplorerAdapter itemAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_albums, container, false);

        mFabView = (PlayPauseButton) rootView.findViewById(R.id.fab_albums);

        carouselRecyclerView = (RecyclerView) rootView.findViewById(R.id.carousel);
        itemAdapter = new ExplorerAdapter(getActivity(), Albums.ExplorerAlbumList);
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);


        ((Main) getActivity()).refreshFabIcon();
        Main.refreshFabBackColor(Main.colorVibrant);
        Main.refreshFabIconColor(Main.colorVibrant);

        mContext = getContext();
        // Only a positive padding changes the layout; for example, if 16dp converts to 48 px and
        // bottomPadding is 96, the bottom margin becomes 144 px, otherwise the XML margin stays.
        int bottomPadding = Main.getPaddingBottom(getContext());
        if (bottomPadding > 0) {
            // layout
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mFabView.getLayoutParams();
            p.setMargins(0, 0, 0, Main.convertDpToPx(16) + bottomPadding);
            mFabView.setLayoutParams(p);
        }

        carouselRecyclerView.setLayoutManager(mLayoutManager);
        carouselRecyclerView.setAdapter(itemAdapter);

        carouselRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The listener gets half the screen width, which is the carousel's horizontal center on a
        // full-width list.
        carouselRecyclerView.addOnScrollListener(new CenterScrollListener(Main.getScreenWidth() / 2));

        // Runs after setAdapter, so the notifyDataSetChanged at the end of loadExplorerMenu
        // redraws the carousel that is already attached.
        loadExplorerMenu(mContext);


        // Get the first RecyclerView visible view width, after View have been measured
        itemAdapter.setOnItemSizeListener(new ExplorerAdapter.OnItemSizeListener() {
            // The listener removes itself first, so the padding and the scroll to position 0
            // happen only on the first size report.
            @Override
            public void onItemSize(int width) {
                // Remove onItemSizeListener
                itemAdapter.setOnItemSizeListener(null);

                // Set padding according to it
                int padding = (carouselRecyclerView.getMeasuredWidth() - Main.convertDpToPx(240)) / 2;
                // Side padding lets the first and last 240dp cards sit in the middle; for example,
                // a 1080 px wide list with 240dp = 720 px gives 180 px on each side.
                carouselRecyclerView.setPadding(padding, 0, padding, 0);

                carouselRecyclerView.smoothScrollToPosition(0);
            }

        });

        // OnItemClickListener
        itemAdapter.setOnItemClickListener(new ExplorerAdapter.OnItemClickListener() {
            @Override
            public void onClick(final int position, final ExplorerAdapter.ViewHolder viewHolder) {

                // Get center RecyclerView
                int centerRV = (mLayoutManager.findFirstVisibleItemPosition() + mLayoutManager.findLastVisibleItemPosition()) / 2;

                // Init currentViewHolder
                if (currentViewHolder == null) currentViewHolder = viewHolder;

                // A tap on a card away from the middle only scrolls it there; a second tap is
                // needed to expand it.
                if (centerRV != position) { // Click on another item

                    // Centered clicked item
                    carouselRecyclerView.smoothScrollToPosition(position);

                } else { // Click on centered item

                    // Expand centered item or open PlaylistExplorer
                    if (itemAdapter.isCollapsed(position)) {

                        // Collapse current expended playlist if it is not centered after scroll
                        if (!itemAdapter.isCollapsed(currentViewHolder.getAdapterPosition())) {
                            // The previous holder's current adapter position is checked, so only a
                            // card that is still expanded is collapsed before the new one opens.
                            itemAdapter.collapseItem(currentViewHolder);
                        }

                        // Expand item
                        itemAdapter.expandItem(position, viewHolder);

                    } else {

                        // open PlaylistExplorer
                        itemAdapter.collapseItem(viewHolder);
                        // A tap on an expanded centered card collapses it and shows a short "Open"
                        // toast.
                        Toast.makeText(getContext(), "Open", Toast.LENGTH_SHORT).show();
                    }
                }

                // Updated after every click, including taps that only scroll, so it always holds
                // the last tapped card.
                currentViewHolder = viewHolder;
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // add items into ExplorerList list
    public void loadExplorerMenu(Context context) {
        // Playlist
        Albums.add(0L, R.drawable.cover4, context.getString(R.string.musics_recent), 50);
        // Each entry gets an id, a cover drawable, a localized title and a fixed count; the
        // adapter is notified once after all six are added.
        Albums.add(1L, R.drawable.cover2, context.getString(R.string.musics_all), 289);
        Albums.add(2L, R.drawable.cover3, context.getString(R.string.musics_albums), 26);
        Albums.add(3L, R.drawable.cover1, context.getString(R.string.musics_artists), 45);
        Albums.add(5L, R.drawable.cover6, context.getString(R.string.musics_folders), 34);
        Albums.add(6L, R.drawable.cover7, context.getString(R.string.musics_playlists), 2);
        // Notify dataset change
        itemAdapter.notifyDataSetChanged();
    }

}
