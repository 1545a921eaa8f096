// Stands in for NativeStackBlur of the library com.commit451:nativestackblur (a native stack blur), which no registry serves.
package com.commit451.nativestackblur;

import android.graphics.Bitmap;

/**
 * A small Java blur with the entry point the program calls: three box blur passes, each
 * horizontal then vertical, with a box half as wide as the radius, edges clamped.
 */
public class NativeStackBlur {

    /**
     * Returns a new ARGB_8888 bitmap of the same size holding the blurred pixels. The original is
     * not changed. A radius of 0 or less returns an unblurred copy.
     */
    public static Bitmap process(Bitmap original, int radius) {
        int width = original.getWidth(), height = original.getHeight();
        int[] pixels = new int[width * height];
        original.getPixels(pixels, 0, width, 0, 0, width, height);

        if (radius > 0) {
            int box = (radius + 1) / 2;
            int[] line = new int[Math.max(width, height)];
            for (int pass = 0; pass < 3; pass++) {
                for (int y = 0; y < height; y++) {
                    blurLine(pixels, line, y * width, 1, width, box);
                }
                for (int x = 0; x < width; x++) {
                    blurLine(pixels, line, x, width, height, box);
                }
            }
        }

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }

    /**
     * Box blurs the n pixels found at start, start + step, ... in place, with a running sum of
     * each channel over 2 * box + 1 pixels.
     */
    private static void blurLine(int[] pixels, int[] line, int start, int step, int n, int box) {
        for (int i = 0; i < n; i++) {
            line[i] = pixels[start + i * step];
        }

        int a = 0, r = 0, g = 0, b = 0;
        for (int i = -box; i <= box; i++) {
            int pixel = line[Math.max(0, Math.min(n - 1, i))];
            a += pixel >>> 24;
            r += (pixel >> 16) & 0xFF;
            g += (pixel >> 8) & 0xFF;
            b += pixel & 0xFF;
        }

        int size = 2 * box + 1;
        for (int i = 0; i < n; i++) {
            pixels[start + i * step] = ((a / size) << 24) | ((r / size) << 16) | ((g / size) << 8) | (b / size);

            int out = line[Math.max(0, i - box)];
            int in = line[Math.min(n - 1, i + box + 1)];
            a += (in >>> 24) - (out >>> 24);
            r += ((in >> 16) & 0xFF) - ((out >> 16) & 0xFF);
            g += ((in >> 8) & 0xFF) - ((out >> 8) & 0xFF);
            b += (in & 0xFF) - (out & 0xFF);
        }
    }
}
