package pm.minima.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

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
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        Bitmap output = Bitmap.createBitmap(toTransform.getWidth(), toTransform.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawRoundRect(new RectF(0, 0, toTransform.getWidth(), toTransform.getHeight()), mRadius, mRadius, paint);
        return output;
    }

    /**
     * Glide keys its cache on this id, so it differs for each radius.
     */
    @Override
    public String getId() {
        return "RoundedCornersTransformation(radius=" + mRadius + ")";
    }
}
