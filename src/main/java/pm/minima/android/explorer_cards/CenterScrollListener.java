/*
 * After a scroll stops, snaps the list so that the item nearest a pivot line is centred, and
 * cross-fades a blurred copy of that item's album picture onto Main.mCoverBackView.
 * onScrollStateChanged calls findCenterView, which starts a smoothBackgroundChange task. That task
 * builds the frames off the UI thread with blendImages and plays them on the UI thread.
 */
package pm.minima.android.explorer_cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.commit451.nativestackblur.NativeStackBlur;

import pm.minima.android.R;
import pm.minima.android.application.Main;

public class CenterScrollListener extends RecyclerView.OnScrollListener {

    /**
     * False after a drag or settle. The next idle state snaps the list and sets it back to true,
     * so each scroll gesture gets one snap.
     */
    private boolean mAutoSet = true;
    /**
     * Resource of the picture shown last, used as the starting frame of the next cross-fade.
     */
    private int tempCover = R.drawable.cover1;
    /**
     * A value of 0 means the pivot is computed from the RecyclerView's bounds on the first state
     * change.
     */
    private int mCenterPivot;

    public CenterScrollListener(int center) {
        mCenterPivot = center;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        super.onScrollStateChanged(recyclerView, newState);
        LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();

        if (mCenterPivot == 0) {
            // Midpoint of the list's own edges. For example, left 0 and right 1080 give a pivot of
            // 540.
            mCenterPivot = lm.getOrientation() == LinearLayoutManager.HORIZONTAL
                    ? (recyclerView.getLeft() + recyclerView.getRight()) / 2
                    : (recyclerView.getTop() + recyclerView.getBottom()) / 2;
        }

        if (!mAutoSet) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                View view = findCenterView(lm, recyclerView.getContext());
                int center = lm.getOrientation() == LinearLayoutManager.HORIZONTAL
                        ? (view.getLeft() + view.getRight()) / 2
                        : (view.getTop() + view.getBottom()) / 2;

                // A positive value scrolls forward. For example, an item centred at 700 with a
                // pivot of 540 scrolls by 160.
                int scrollNeeded = center - mCenterPivot;
                if (lm.getOrientation() == LinearLayoutManager.HORIZONTAL)
                    recyclerView.smoothScrollBy(scrollNeeded, 0);
                else
                    recyclerView.smoothScrollBy(0, scrollNeeded);

                mAutoSet = true;

            }
        }

        // Runs after the snap check, so a new drag or settle arms the next snap.
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING)
            mAutoSet = false;

    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
    }

    /**
     * Walks the visible items from the first one and keeps each view whose centre is no farther
     * from the pivot than the last kept one. It stops at the first view that is farther away. For
     * example, distances 300, 100 and 150 select the second view. Each view it keeps starts its
     * own background change task.
     */
    public View findCenterView(LinearLayoutManager lm, Context context) {

        View returnView = null;
        boolean notFound = true;

        int leastDifference = 0;
        for (int i = lm.findFirstVisibleItemPosition(); i <= lm.findLastVisibleItemPosition() && notFound; i++) {
            View view = lm.findViewByPosition(i);

            int center;
            if (lm.getOrientation() == LinearLayoutManager.HORIZONTAL) {
                center = (view.getLeft() + view.getRight()) / 2;
            } else {
                center = (view.getTop() + view.getBottom()) / 2;
            }

            int difference = mCenterPivot - center;
            int absDifference = Math.abs(difference);

            // leastDifference starts at 0, so the position check is what lets the first visible
            // item be taken regardless of its distance.
            if (absDifference > leastDifference && i != lm.findFirstVisibleItemPosition()) {
                notFound = false;
            } else {
                leastDifference = absDifference;
                returnView = view;
                // The layout position is used as the index into ExplorerAlbumList.
                new smoothBackgroundChange(Albums.ExplorerAlbumList.get(lm.getPosition(view)).getPicture(), context).execute();
            }

        }

        return returnView;
    }

    public class smoothBackgroundChange extends AsyncTask<Void, Void, Bitmap> {

        private Context mContext;
        private AnimationDrawable smoothAnimation = new AnimationDrawable();
        private Bitmap newBack, oldBack;

        public smoothBackgroundChange(int picture, Context context) {
            this.mContext = context;
            // Both bitmaps are decoded here on the caller's thread. tempCover is updated at once,
            // so the next task fades from this picture.
            newBack = BitmapFactory.decodeResource(mContext.getResources(), picture);
            oldBack = BitmapFactory.decodeResource(mContext.getResources(), tempCover);
            tempCover = picture;
        }

        @Override
        protected Bitmap doInBackground(Void...v) {

            int blur = Main.PREFS.getSettingsUIBlurIntensity();
            // Scales to 200x200 before blurring, which keeps the blur cost fixed and matches the
            // size passed to blendImages.
            Bitmap newCover = NativeStackBlur.process(Bitmap.createScaledBitmap(newBack, 200, 200, true), blur);

            // When Main.albumArt is set, the task builds a cross-fade; otherwise it shows the new
            // cover as a single frame.
            if(Main.albumArt != null) {
                Bitmap oldCover = NativeStackBlur.process(Bitmap.createScaledBitmap(oldBack, 200, 200, true), blur);
                // The overlay alpha steps through 0, 51, 102, 153, 204 and 255, giving six 50 ms
                // frames (300 ms). The last frame is fully the new cover.
                for(int i = 0; i <= 255; i+=51) {
                    smoothAnimation.addFrame(new BitmapDrawable(mContext.getResources(), blendImages(200, i, oldCover, newCover)), 50);
                }
            } else {
                smoothAnimation.addFrame(new BitmapDrawable(mContext.getResources(), newCover), 0);
            }

            // The result is unused, because the frames live in smoothAnimation.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread. The animation is one-shot, so it stops and stays on its last
            // frame.
            Main.mCoverBackView.setImageDrawable(smoothAnimation);
            smoothAnimation.setOneShot(true);
            smoothAnimation.start();

            new Palette.Builder(newBack).generate(new Palette.PaletteAsyncListener() {
                @Override
                public void onGenerated(Palette p) {

                }
            });
        }
    }

    /**
     * Draws the backdrop opaque, then the overlay over it with alpha from 0 (backdrop only) to 255
     * (overlay only). Both bitmaps are drawn at the origin, so they should be size by size. If the
     * backdrop has no config, ARGB_8888 is used.
     */
    public Bitmap blendImages(int size, int overBackdropAlpha, Bitmap backdrop, Bitmap overlay) {

        Bitmap.Config config = backdrop.getConfig();
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }

        Bitmap output = Bitmap.createBitmap(size, size, config);
        Canvas newCanvas = new Canvas(output);

        newCanvas.drawBitmap(backdrop, 0, 0, null);
        Paint paint = new Paint();
        paint.setAlpha(overBackdropAlpha);
        newCanvas.drawBitmap(overlay, 0, 0, paint);

        return output;
    }
}
