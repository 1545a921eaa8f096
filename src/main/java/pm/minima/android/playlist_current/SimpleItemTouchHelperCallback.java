package pm.minima.android.playlist_current;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import pm.minima.android.adapters.AdapterMusicMoveable;

/**
 * Touch callback of the current playlist: a long press drags a song up or down, a swipe to
 * either side removes it.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final AdapterMusicMoveable mAdapter;

    public SimpleItemTouchHelperCallback(AdapterMusicMoveable adapter) {
        mAdapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return mAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }
}
