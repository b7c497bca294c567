/*
 * Computes a power-of-two sample size for BitmapFactory decoding.
 */
package cn.jpush.im.android.utils;

import android.graphics.BitmapFactory;

public final class BitmapUtils {

    private BitmapUtils() {
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqSize) {
        int inSampleSize = 1;
        // Doubles while both halved dimensions stay at least reqSize. For example, 1000x800 with
        // reqSize 200 goes 1, 2, then 4 (250x200) and stops before 8.
        while (options.outWidth / (inSampleSize * 2) >= reqSize && options.outHeight / (inSampleSize * 2) >= reqSize) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
