/*
 * Shows a note name whose colour marks whether it is in tune. It also draws one to three dots
 * above or below the text, one for each octave the note lies above or below the default octave.
 * The setText overloads decide the colour and octave offset through setOctave, which stores them
 * in octaveType, octaveCount and a fresh linePaint. onDraw then reads those fields, and since
 * linePaint is only created in setText, dots can only appear after one of those calls.
 */
package com.fennomex.lib.android.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.fennomex.lib.android.R;
import com.fennomex.lib.android.util.PixelUtil;
import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.MIDIInfo;
import com.fennomex.vengine.datatype.PitchInfo;
import com.fennomex.vengine.datatype.VNote;

public class VNoteTextView extends AppCompatTextView {

    /**
     * Gap between neighbouring dots, converted to pixels once in init.
     */
    private static final int spaceBetweenOctavesInDP = 2;

    private enum OctaveType {
        High, Low, None
    }

    Paint linePaint;
    private OctaveType octaveType;

    private int octaveCount;
    private int spaceBetweenOctavesInPx;
    int untunedColor = 0;
    int tunedColor = 0;

    public VNoteTextView(Context context) {
        super(context);
        init(context);
    }

    public VNoteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VNoteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Colours are read once from resources here; setTunedColor and setUntunedColor replace them
     * for later setText calls only.
     */
    private void init(Context context) {
        spaceBetweenOctavesInPx = PixelUtil.dpToPx(context, spaceBetweenOctavesInDP);
        octaveType = OctaveType.None;
        octaveCount = 0;
        untunedColor = getResources().getColor(R.color.untuned_color);
        tunedColor = getResources().getColor(R.color.default_font_color);
    }

    @Override
    public void onDraw(Canvas canvas) {

        if (octaveType == OctaveType.None) {
            super.onDraw(canvas);
            return;
        }

        int height = this.getMeasuredHeight();
        // Radius and offsets scale with height. At 100 px the radius is 6, and the dots sit at y
        // 16 for High or y 84 for Low.
        int circleRadius = (int) (0.06 * height);
        int xPadding = this.getMeasuredWidth() / 2;
        int yPadding;

        if (octaveType == OctaveType.High) {
            yPadding = ((int) (0.10 * height)) + circleRadius;
        } else

        {
            yPadding = height - ((int) (0.10 * height)) - circleRadius;
        }

        if (octaveCount == 1) {
            canvas.drawCircle(xPadding, yPadding, circleRadius, linePaint);
        } else if (octaveCount == 2) {
            // Two dots sit at centre ± (radius + gap), leaving twice the gap between their edges.
            canvas.drawCircle(xPadding - circleRadius - spaceBetweenOctavesInPx, yPadding, circleRadius, linePaint);
            canvas.drawCircle(xPadding + circleRadius + spaceBetweenOctavesInPx, yPadding, circleRadius, linePaint);
        } else if (octaveCount >= 3) {
            canvas.drawCircle(xPadding - (2 * circleRadius) - spaceBetweenOctavesInPx, yPadding, circleRadius,
                    linePaint);
            canvas.drawCircle(xPadding, yPadding, circleRadius, linePaint);
            canvas.drawCircle(xPadding + (2 * circleRadius) + spaceBetweenOctavesInPx, yPadding, circleRadius,
                    linePaint);
        }

        canvas.save();

        super.onDraw(canvas);

        canvas.restore();
    }

    public void setText(VNote vNote) {

        // A MIDI number of -1 means no note: the text returns to the tuned colour and the dots are
        // cleared. Otherwise the on-tune test uses the captured cents and TunerMeter's current
        // centsPerBar.
        if (vNote.getMidiInfo().getMidiNoteNumber() != -1) {
            boolean isNoteOnTune = TunerMeter.isCentsOnTune(vNote.getCaptureNoteDetails().getCents(),
                    vNote.getMidiInfo());

            setOctave(vNote.getMidiInfo(), isNoteOnTune);
        } else {
            this.setTextColor(tunedColor);
            linePaint = new Paint();
            linePaint.setColor(tunedColor);
            octaveType = OctaveType.None;
            octaveCount = 0;
        }

        setText(vNote.getDisplayName());
    }

    public void setText(PitchInfo pitchInfo, boolean isOnTune) {

        // Unlike the VNote overload, when there is no note (-1) the text is left as it was and
        // only the colour and dots are reset.
        if (pitchInfo.getMidiNoteNumber() != -1) {
            setOctave(pitchInfo.getMIDIInfo(), isOnTune);
            setText(pitchInfo.getDisplayName());
        } else {
            this.setTextColor(tunedColor);
            linePaint = new Paint();
            linePaint.setColor(tunedColor);
            octaveType = OctaveType.None;
            octaveCount = 0;
        }
    }

    private void setOctave(MIDIInfo midiInfo, boolean isNoteOnTune) {
        linePaint = new Paint();

        if (isNoteOnTune) {
            this.setTextColor(tunedColor);
            linePaint.setColor(tunedColor);
        } else {
            this.setTextColor(untunedColor);
            linePaint.setColor(untunedColor);
        }


        // For example, octave 5 against a default of 4 gives 1, one dot above; octave 2 gives -2,
        // two dots below.
        int octaveDiff = midiInfo.getOctaveByRefNote() - CaptureConfig.getInstance().getDefaultOctave();
        if (octaveDiff < 0) {
            octaveType = OctaveType.Low;
            octaveCount = octaveDiff * -1;
        } else if (octaveDiff > 0) {
            octaveType = OctaveType.High;
            octaveCount = octaveDiff;
        } else {
            octaveType = OctaveType.None;
            octaveCount = octaveDiff;
        }
    }

    /**
     * Takes effect from the next setText call; the current text keeps its colour.
     */
    public void setTunedColor(int color) {
        tunedColor = color;
    }

    public void setUntunedColor(int color) {
        untunedColor = color;
    }
}
