/*
 * Drawable that fills a circle centred in its bounds with a single paint color, plus helpers that
 * put a named drawable on an ImageView with such a circle as its background. The radius is
 * recomputed whenever the bounds change. Without an explicit color, each new instance takes the
 * next entry of a fixed nine-color palette through a static counter shared by all instances.
 */
package com.fennomex.lib.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

import com.fennomex.lib.android.R;

public class ColorCircleDrawable extends Drawable {
    private final Paint mPaint;
    private int mRadius = 0;

    /**
     * Index of the next palette entry to hand out; shared by all instances, so consecutive
     * drawables get different colors.
     */
    private static int uniquePrimaryColorId = 0;

    private int[] primaryColors = {R.color.md_pink_500, R.color.md_blue_500, R.color.md_green_500, R.color.md_deep_orange_500, R.color.md_indigo_500,
            R.color.md_deep_purple_500, R.color.md_red_500, R.color.md_light_blue_500, R.color.md_teal_500};

    private ColorCircleDrawable(int color) {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(color);
    }

    public ColorCircleDrawable(Context applicationContext) {
        int colorId = this.getMaterialDesignColorId();
        int color = applicationContext.getResources().getColor(colorId);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(color);
    }

    /**
     * Wraps before reading, so with the counter at 9 it resets to 0, returns the first color and
     * leaves the counter at 1.
     */
    private int getMaterialDesignColorId() {
        if (uniquePrimaryColorId >= primaryColors.length)
            uniquePrimaryColorId = 0;

        return primaryColors[uniquePrimaryColorId++];
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        // mRadius stays 0 until bounds are first set, so nothing visible is drawn before then.
        canvas.drawCircle(r.centerX(), r.centerY(), mRadius, mPaint);
    }

    @Override
    protected void onBoundsChange(Rect r) {
        super.onBoundsChange(r);
        // Half the smaller side with integer division, so bounds of 101 by 60 give a radius of 30.
        mRadius = (Math.min(r.width(), r.height())) / 2;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    /**
     * Acts only on Lollipop and above and only when key names an existing drawable; otherwise the
     * view is left unchanged. The background takes the next palette color.
     */
    public static void setImageDrawable(Context applicationContext, String key, ImageView view) throws Resources.NotFoundException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int resourceId = applicationContext.getResources().getIdentifier(key, "drawable", applicationContext.getPackageName());

            if (resourceId != 0) {
                view.setImageDrawable(applicationContext.getResources().getDrawable(resourceId, applicationContext.getTheme()));
                view.setBackground(new ColorCircleDrawable(applicationContext));
            }
        }
    }

    /**
     * colorId is a color resource id, resolved to the actual color before building the circle.
     */
    public static void setImageDrawable(Context applicationContext, String key, ImageView view, int colorId) throws Resources.NotFoundException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int resourceId = applicationContext.getResources().getIdentifier(key, "drawable", applicationContext.getPackageName());

            if (resourceId != 0) {
                view.setImageDrawable(applicationContext.getResources().getDrawable(resourceId, applicationContext.getTheme()));
                int color = applicationContext.getResources().getColor(colorId);
                view.setBackground(new ColorCircleDrawable(color));
            }
        }
    }

    @Override
    public int getOpacity() {
        // Reports translucent because the pixels outside the circle stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
