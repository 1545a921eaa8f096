/*
 * Static helpers for covers and devices: loading an album cover from the media store's album-art
 * provider with a resource fallback, and bitmap effects such as blur, rounded corners and a
 * brightness measure and shift. It also reads the app version as a float and checks the device
 * maker or system skin. getBrightnessCorrection computes the offset that doBrightness then
 * applies. The rounded-corner and brightness helpers draw into a new ARGB_8888 bitmap. The device
 * checks read Build fields or system properties and return false when reading fails.
 */
package pm.minima.android.application;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.commit451.nativestackblur.NativeStackBlur;

import java.io.FileDescriptor;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Static tools of the program: covers, blur, brightness, device and version checks.
 */
public class Utils {

    // -------------------------------- TOOLS ONLY FOR COVER ---------------------------------------------

    /**
     * Always returns a new bitmap, the input is never changed nor recycled.
     */
    public static Bitmap blur(Bitmap bitmap, float radius) {
        // The float radius is truncated to an int, so 2.9 becomes 2.
        return NativeStackBlur.process(bitmap, (int) radius);
    }

    public static Uri getAlbumCoverUri(Long AlbumID)
    {
        Uri ArtworkUri = Uri.parse("content://media/external/audio/albumart");
        // The album id is appended as the last path segment, so id 42 gives the albumart URI
        // ending in /42.
        return ContentUris.withAppendedId(ArtworkUri, AlbumID);
    }

    public static Bitmap getCoverBitamp(Context context, long AlbumID, int defaultRes, int size) {

        Bitmap albumCover;

        try {
            // Opening throws when the provider has no artwork for the album, and the catch below
            // then decodes defaultRes instead.
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(getAlbumCoverUri(AlbumID), "r");
            if (pfd != null) {
                FileDescriptor fd = pfd.getFileDescriptor();
                // decodeFileDescriptor returns null for data it cannot decode, which the null
                // check below turns into the default cover.
                albumCover = BitmapFactory.decodeFileDescriptor(fd);
            }
            else {
                albumCover = BitmapFactory.decodeResource(context.getResources(), defaultRes);
            }
        }
        catch (Exception e) {
            albumCover = BitmapFactory.decodeResource(context.getResources(), defaultRes);
        }

        if(albumCover == null)
        {
            albumCover = BitmapFactory.decodeResource(context.getResources(), defaultRes);
        }
        // Always returns a square of size × size. If the artwork cannot be opened or decoded, the
        // default cover defaultRes is used.
        return Bitmap.createScaledBitmap(albumCover, size, size, true);
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int roundPx) {

        final Paint paint = new Paint();
        paint.setAntiAlias(true);

        // The rect drawn below matches the source size, so CLAMP never has to extend the edge
        // pixels.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);

        // A new ARGB_8888 bitmap starts fully transparent, so the corners outside the rounded rect
        // stay transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(output);

        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The corner radius is in pixels, not dp. The input is left as it is.
        c.drawRoundRect(rect, roundPx, roundPx, paint);

        return output;
    }

    /**
     * Returns the RGB offset that doBrightness needs to keep white text readable over the
     * thumbnail: negative for a cover brighter than a mean luminance of 160, 0 otherwise.
     */
    public static int getBrightnessCorrection(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // A long sum keeps large bitmaps from overflowing, since each pixel adds up to 255.
        long luminance = 0;
        for (int pixel : pixels) {
            // Integer luma weights sum to 1000, so each pixel gives 0..255; pure white gives 255
            // and pure red gives 299*255/1000 = 76.
            luminance += (299 * Color.red(pixel) + 587 * Color.green(pixel) + 114 * Color.blue(pixel)) / 1000;
        }
        int mean = (int) (luminance / pixels.length);

        // For a mean of 200 this gives -40, which doBrightness subtracts from every channel to
        // bring the mean down to about 160; a mean of 160 or less gives 0, meaning no change.
        return mean > 160 ? 160 - mean : 0;
    }

    /**
     * Returns a new bitmap with value added to the red, green and blue of each pixel, clamped to
     * 0..255. Alpha is kept.
     */
    public static Bitmap doBrightness(Bitmap bitmap, int value) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            // With value -40, a channel of 30 clamps to 0 and a channel of 200 becomes 160.
            pixels[i] = Color.argb(Color.alpha(pixel),
                    Math.max(0, Math.min(255, Color.red(pixel) + value)),
                    Math.max(0, Math.min(255, Color.green(pixel) + value)),
                    Math.max(0, Math.min(255, Color.blue(pixel) + value)));
        }

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }

    // ------------------------------- TOOLS -------------------------------------

    public static float getCurrentVersion(Context context)
    {
        float versionNumber = 1.0f;

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A versionName that is not a plain float, such as one with two dots, throws, and the
            // fixed fallback below is used instead.
            versionNumber = Float.parseFloat(pInfo.versionName);
        } catch (Exception e) {
            try {
                versionNumber = Float.parseFloat("1.07");
            } catch (Exception ex){
                versionNumber = 1.0f;
            }
        }
        // This is logged at error level on every call.
        Log.e("ApplicationVersion", "Version : " + versionNumber);
        return versionNumber;
    }

    public static boolean isFlyme4Later()
    {
        boolean result = false;
        try
        {
            // The maker match is case-sensitive, and any maker containing Meizu counts whatever
            // its Flyme version.
            if(Build.MANUFACTURER.contains("Meizu") ||
                    Build.FINGERPRINT.contains("Flyme_OS_4") ||
                    Build.VERSION.INCREMENTAL.contains("Flyme_OS_4"))
            {
                result = true ;
            }
        }
        catch (Exception e) {}
        return result;
    }

    public static boolean isHuawei()
    {
        boolean result = false ;
        try
        {
            // Only API 21 and 22 are checked, so on any other version this returns false even for
            // a Huawei maker.
            if(Build.VERSION.SDK_INT==Build.VERSION_CODES.LOLLIPOP_MR1 ||
                    Build.VERSION.SDK_INT==Build.VERSION_CODES.LOLLIPOP) {
                String BRAND = Build.MANUFACTURER.toLowerCase(Locale.getDefault());
                if(BRAND.contains("huawei"))
                    result = true;
            }
        }
        catch(Exception e){}
        return result ;
    }

    public static boolean isMIUI6Later()
    {
        boolean result = true;
        try {
            // SystemProperties is not in the public SDK, so it is reached by reflection; any
            // exception along the way makes the result false.
            Class clz = Class.forName("android.os.SystemProperties");
            Method mtd = clz.getMethod("get", String.class);
            String f = (String)mtd.invoke(null, "ro.miui.ui.version.name");
            // Removing v and V lets a name such as V8 parse as 8, which passes; V5 fails the check
            // below, and a name that is not numeric throws and gives false.
            int num = Integer.parseInt(f.replaceAll("[vV]", ""));
            if (num < 6)
                result = false;
        } catch (Exception e) {result = false;}

        return result;
    }
}
