/*
 * Keeps the selection as two fractions of the range. toValue and toNorm convert between fractions
 * and values, and toX converts fractions to pixels, inset by the thumb radius so the thumbs stay
 * inside the view. A touch down picks a thumb and moves it to the finger, moves drag it, and
 * lifting reports both values. setRangeValues must be called before any selected value is read or
 * set, since each conversion reads the absolute bounds.
 */
package com.fennomex.lib.android.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range between the values given to setRangeValues. The
 * thumb nearer the finger follows it; the listener hears the selection when the finger lifts.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 12 dp in pixels; the bar's wanted height is twice this.
     */
    private final float thumbRadius = 12 * getResources().getDisplayMetrics().density;
    private T absoluteMinValue, absoluteMaxValue;
    // Selection as fractions of the range, 0 <= normMin <= normMax <= 1
    private double normMin = 0d, normMax = 1d;
    private boolean draggingMin;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRangeValues(T minValue, T maxValue) {
        absoluteMinValue = minValue;
        absoluteMaxValue = maxValue;
        invalidate();
    }

    public T getSelectedMinValue() {
        return toValue(normMin);
    }

    public T getSelectedMaxValue() {
        return toValue(normMax);
    }

    public void setSelectedMinValue(T value) {
        // Cannot pass the max thumb, e.g. with range 0 to 100 and max at 40, setting 60 puts min
        // at 0.4, value 40.
        normMin = Math.min(toNorm(value), normMax);
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        // Cannot fall below the min thumb, in the same way as the min setter.
        normMax = Math.max(toNorm(value), normMin);
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    private double toNorm(T value) {
        double range = absoluteMaxValue.doubleValue() - absoluteMinValue.doubleValue();
        // Values outside the bounds are clamped, e.g. bounds 10 to 20 and value 25 give 1. Equal
        // bounds map every value to 0.
        return range == 0 ? 0 : Math.max(0, Math.min(1, (value.doubleValue() - absoluteMinValue.doubleValue()) / range));
    }

    @SuppressWarnings("unchecked")
    private T toValue(double norm) {
        double value = absoluteMinValue.doubleValue() + norm * (absoluteMaxValue.doubleValue() - absoluteMinValue.doubleValue());
        // Integer bounds round the result, e.g. bounds 0 to 10 and norm 0.26 give 2.6, then 3.
        // Bounds of any other type give a Double.
        return (T) (absoluteMinValue instanceof Integer ? (Number) (int) Math.round(value) : (Number) value);
    }

    private float toX(double norm) {
        // E.g. width 200 and radius 12: norm 0 maps to x 12, norm 1 to x 188.
        return (float) (thumbRadius + norm * (getWidth() - 2 * thumbRadius));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width comes from the parent's spec. The height asks for two thumb radii unless the
        // spec sets it.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize((int) (2 * thumbRadius), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(toX(0), y, toX(1), y, paint);
        paint.setColor(Color.rgb(51, 181, 229));
        canvas.drawLine(toX(normMin), y, toX(normMax), y, paint);
        canvas.drawCircle(toX(normMin), y, thumbRadius, paint);
        canvas.drawCircle(toX(normMax), y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // The finger's x is mapped back through toX's inset and clamped to 0..1, so dragging past
        // either end pins the thumb there.
        double norm = Math.max(0, Math.min(1, (event.getX() - thumbRadius) / (getWidth() - 2 * thumbRadius)));
        if (action == MotionEvent.ACTION_DOWN) {
            // Left of the min thumb moves it; otherwise the nearer thumb, the max one on a tie
            draggingMin = norm < normMin || norm - normMin < normMax - norm;
            // Stops a scrolling parent from taking over the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            // Cancel and every other action go to default handling without changing the selection.
            return super.onTouchEvent(event);
        }
        // On down this also jumps the chosen thumb to the finger.
        if (draggingMin)
            normMin = Math.min(norm, normMax);
        else
            normMax = Math.max(norm, normMin);
        invalidate();
        // Only lifting reports, so a drag does not report values in between.
        if (action == MotionEvent.ACTION_UP && listener != null)
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        return true;
    }
}
