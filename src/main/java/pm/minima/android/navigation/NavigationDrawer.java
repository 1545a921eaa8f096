/*
 * Builds the drawer panel's list of fixed rows and routes taps on them to the activity.
 * onCreateView fills the RecyclerView from getData, whose order fixes the position each row
 * reports, and setUp then binds the panel to the DrawerLayout and toolbar. A tap writes its
 * position to the adapter's static selected_item and to lastClick, redraws the rows, closes the
 * drawer and calls the listener, so setUp and setDrawerListener must both have run before the
 * first tap.
 */
package pm.minima.android.navigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import pm.minima.android.R;

/**
 * The drawer fragment of the activity layout: six rows (0 home, 1 playlist, 2 beta, 3 equalizer,
 * 4 settings, 5 exit). A tap selects the row, closes the drawer and hands the position to the
 * listener.
 */
public class NavigationDrawer extends Fragment {
    /**
     * Position of the last tapped row; it stays 0, the home row, until the first tap.
     */
    public int lastClick = 0;
    public NavigationDrawerAdapter mAdapter;
    private RecyclerView mDrawerList;
    /**
     * Set only by setUp, like mContainerView, so getDrawerOpened and closeDrawer need setUp to
     * have run first.
     */
    private DrawerLayout mDrawerLayout;
    private View mContainerView;
    private FragmentDrawerListener mDrawerListener;

    public interface FragmentDrawerListener {
        void onDrawerItemSelected(View view, int position);
    }

    public void setDrawerListener(FragmentDrawerListener listener) {
        mDrawerListener = listener;
    }

    /**
     * A row's index in this list is the position given to onDrawerItemSelected. Example: the
     * settings row is added fifth, so a tap on it reports position 4.
     */
    private List<NavigationDrawerItem> getData() {
        List<NavigationDrawerItem> data = new ArrayList<>();
        data.add(new NavigationDrawerItem(getString(R.string.menu_main), R.drawable.ic_navigation_home));
        data.add(new NavigationDrawerItem(getString(R.string.menu_playlist), R.drawable.ic_navigation_playlist));
        data.add(new NavigationDrawerItem(getString(R.string.updater_global), R.drawable.ic_navigation_beta));
        data.add(new NavigationDrawerItem(getString(R.string.menu_equalizer), R.drawable.ic_navigation_equalizer));
        data.add(new NavigationDrawerItem(getString(R.string.settings_global), R.drawable.ic_navigation_settings));
        data.add(new NavigationDrawerItem(getString(R.string.menu_exit), R.drawable.ic_navigation_exit));
        return data;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        mDrawerList = (RecyclerView) layout.findViewById(R.id.drawerList);
        mAdapter = new NavigationDrawerAdapter(getActivity(), getData());
        mDrawerList.setAdapter(mAdapter);
        mDrawerList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter has no click handling, so every row gets one when it is attached
        final View.OnClickListener itemClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read from the view at tap time rather than fixed when the listener is set, since
                // a recycled view can show another row. NO_POSITION comes for a view with no
                // current adapter position, and such a tap is ignored.
                int position = mDrawerList.getChildAdapterPosition(view);
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                NavigationDrawerAdapter.selected_item = position;
                lastClick = position;
                // selected_item is static, so every row is rebound to pick up the new selection.
                mAdapter.notifyDataSetChanged();
                closeDrawer();
                mDrawerListener.onDrawerItemSelected(view, position);
            }
        };
        mDrawerList.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Runs again each time a recycled row is attached; the same listener object is set
                // each time.
                view.setOnClickListener(itemClick);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });

        return layout;
    }

    /**
     * Puts the drawer toggle (hamburger icon) on the toolbar. fragmentId is the id of this
     * fragment's view in the activity layout, the drawer panel itself.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        mContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(drawerToggle);
        // syncState is posted, so it runs after the work already queued on the main thread and the
        // toggle icon then matches the drawer's state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
    }

    /**
     * The DrawerLayout keeps the open state of the panel, also across a restored instance.
     */
    public boolean getDrawerOpened() {
        return mDrawerLayout.isDrawerOpen(mContainerView);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mContainerView);
    }
}
