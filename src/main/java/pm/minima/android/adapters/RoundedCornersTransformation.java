package pm.minima.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import pm.minima.android.application.Utils;

/**
 * Glide transformation that rounds the corners of a cover, with a radius in pixels.
 */
public class RoundedCornersTransformation extends BitmapTransformation {

    private int mRadius;

    public RoundedCornersTransformation(Context context, int radius) {
        super(context);
        mRadius = radius;
    }

    /**
     * Returns a new bitmap. Glide itself releases the input once it is no longer used.
     */
    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return Utils.getRoundedCornerBitmap(toTransform, mRadius);
    }

    /**
     * Glide keys its cache on this id, so it differs for each radius.
     */
    @Override
    public String getId() {
        return "RoundedCornersTransformation(radius=" + mRadius + ")";
    }
}
