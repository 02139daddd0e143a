/*
 * Loads image files into ARGB_8888 bitmaps through one shared Options. It also blurs a region of a
 * bitmap: fastblur copies the region into an int array, then runs boxBlur three times in each
 * direction, swapping between that array and a buffer of the same size.
 */
package com.xiaomi.mitv.shop2.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes cached image files, and blurs bitmaps for the frosted backgrounds.
 */
public class ImageDecoder {
    private final BitmapFactory.Options mOptions;

    public ImageDecoder() {
        mOptions = new BitmapFactory.Options();
        mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }

    /** The bitmap of an image file, or null when the file is not an image. */
    public Bitmap decode(String path) {
        return BitmapFactory.decodeFile(path, mOptions);
    }

    /**
     * A blurred copy of the region (x, y, width, height) of the bitmap: a box blur of the given
     * radius applied three times horizontally and vertically, which comes close to a Gaussian
     * blur. The source bitmap is not changed.
     */
    public static Bitmap fastblur(Bitmap source, int radius, int x, int y, int width, int height) {
        // The copy is mutable, so setPixels may write into it, and because it is a copy the source
        // stays untouched.
        Bitmap bitmap = Bitmap.createBitmap(source, x, y, width, height).copy(Bitmap.Config.ARGB_8888, true);
        // A radius below 1 returns the plain cropped copy.
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] buffer = new int[w * h];
        for (int pass = 0; pass < 3; pass++) {
            // The horizontal pass reads pixels into buffer and the vertical pass writes back into
            // pixels, so after the loop the result is in pixels.
            boxBlur(pixels, buffer, w, h, radius, true);
            boxBlur(buffer, pixels, w, h, radius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** One box-blur pass along rows (horizontal) or columns, from src into dst. */
    private static void boxBlur(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        int window = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int a = 0, red = 0, green = 0, blue = 0;
            // Primes the running sums with the window centred on the first pixel; indices past the
            // edge repeat the edge pixel.
            for (int i = -r; i <= r; i++) {
                int p = src[index(line, clamp(i, len), w, horizontal)];
                // The >>> shift keeps alpha non-negative, since the top byte of an opaque pixel
                // makes the int negative.
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                green += (p >> 8) & 0xff;
                blue += p & 0xff;
            }
            for (int i = 0; i < len; i++) {
                // Each channel is the window sum divided by window, truncated toward zero.
                dst[index(line, i, w, horizontal)] = ((a / window) << 24) | ((red / window) << 16)
                        | ((green / window) << 8) | (blue / window);
                // Slides the window by one. With r = 2, after pixel 0 the window 0,0,0,1,2 loses
                // src[0] and gains src[3], giving 0,0,1,2,3 for pixel 1.
                int out = src[index(line, clamp(i - r, len), w, horizontal)];
                int in = src[index(line, clamp(i + r + 1, len), w, horizontal)];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                green += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                blue += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }

    private static int index(int line, int i, int w, boolean horizontal) {
        // Row-major indexing: a horizontal line is a row; otherwise line is the column and i the
        // row.
        return horizontal ? line * w + i : i * w + line;
    }
}
