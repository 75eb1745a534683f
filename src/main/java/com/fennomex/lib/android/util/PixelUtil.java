/*
 * Converts between dp and pixels and reads the screen width. The scale factor is the display's
 * horizontal dpi divided by the 160 dpi baseline. Static methods look it up each call, while an
 * instance looks it up once in its constructor and reuses it.
 */
package com.fennomex.lib.android.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Provides density-independent methods of working with raw pixels.
 */
public class PixelUtil {

    private float pixelScaleFactor;

    public PixelUtil(Context context) {
        pixelScaleFactor = getPixelScaleFactor(context);
    }

    public static int dpToPx(Context ctx, int dp) {
        float scale = getPixelScaleFactor(ctx);
        return Math.round(dp * scale);
    }

    public int dpToPx(int dp) {
        return Math.round(dp * pixelScaleFactor);
    }

    public static int pxToDp(Context ctx, int px) {
        float scale = getPixelScaleFactor(ctx);
        return Math.round(px / scale);
    }

    public int pxToDp(int px){
        return Math.round(px / pixelScaleFactor);
    }

    private static float getPixelScaleFactor(Context ctx) {
        // Uses the physical horizontal dpi rather than the density bucket, so 320 xdpi gives 2 and
        // dpToPx(10) returns 20.
        return (ctx.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static int getScreenWidth(Activity activity){
        WindowManager w = activity.getWindowManager();
        int screenWidth;

        // API 13 and later report the size through getSize; older versions use the deprecated
        // getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            w.getDefaultDisplay().getSize(size);
            screenWidth = size.x;
        } else {
            screenWidth = w.getDefaultDisplay().getWidth();
        }

        return screenWidth;
    }

}
