/*
 * Picasso transformation that rounds each loaded cover through Main.getRoundedCornerBitmap; the
 * fixed key lets Picasso cache rounded covers under their own name.
 */
package pm.minima.android.playlist_explorer;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

import pm.minima.android.application.Main;

public class CoverViewTransform implements Transformation
{
    @Override
    public Bitmap transform(Bitmap source)
    {
        return Main.getRoundedCornerBitmap(source);
    }

    @Override
    public String key()
    {
        return "rounded_cover";
    }
}
