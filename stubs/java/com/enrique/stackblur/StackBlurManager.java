// Stand-in for the StackBlur library's StackBlurManager: blurs a copy of the bitmap, here with a
// separable box blur (a sliding-window mean over radius pixels each side, across then down, done twice).
package com.enrique.stackblur;

import android.graphics.Bitmap;

public class StackBlurManager {
    private final Bitmap image;

    public StackBlurManager(Bitmap image) {
        this.image = image;
    }

    public Bitmap process(int radius) {
        int w = image.getWidth(), h = image.getHeight();
        int[] px = new int[w * h], tmp = new int[w * h];
        image.getPixels(px, 0, w, 0, 0, w, h);
        if (radius > 0) {
            for (int pass = 0; pass < 2; pass++) {
                blur(px, tmp, w, h, radius, 1, w);   // along rows
                blur(tmp, px, h, w, radius, w, 1);   // along columns
            }
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    /** Box-blurs `lines` lines of `len` pixels each (pixel step `step`, line step `lineStep`) from src into dst. */
    private static void blur(int[] src, int[] dst, int len, int lines, int r, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            long a = 0, red = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                int p = src[base + clamp(i, len) * step];
                a += p >>> 24; red += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            int n = 2 * r + 1;
            for (int i = 0; i < len; i++) {
                dst[base + i * step] = (int) (a / n) << 24 | (int) (red / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
                int out = src[base + clamp(i - r, len) * step], in = src[base + clamp(i + r + 1, len) * step];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : i >= len ? len - 1 : i;
    }
}
