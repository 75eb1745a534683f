/*
 * Shows the note currently being captured in a single VNoteTextView, swapping its background
 * between tuned and untuned drawables according to TunerMeter.isCentsOnTune. onCreateView finds
 * the view and registers this fragment with the host CaptureActivity; init loads colours,
 * drawables and strings; after that, either update overload is called for each note or pitch
 * reading. The update methods rely on the drawables that init loads, so init must be called first.
 */
package com.fennomex.capture.fragment;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.fennomex.capture.CaptureActivity;
import com.fennomex.capture.R;
import com.fennomex.lib.android.activity.TunerMeter;
import com.fennomex.lib.android.activity.VNoteTextView;
import com.fennomex.vengine.datatype.PitchInfo;
import com.fennomex.vengine.datatype.VNote;

public class SongDetails extends Fragment  {
    /**
     * The single view that both update methods change; set in onCreateView.
     */
    VNoteTextView capturedNoteCurrent;
    int noAudioColor;
    Drawable noAudioBackground;
    Drawable tunedBackground;
    Drawable untunedBackground;
    String noAudioStr;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.song_details, container, false);
        capturedNoteCurrent = view.findViewById(R.id.capturedNoteCurrent);

        CaptureActivity captureActivity = (CaptureActivity) getActivity();
        // Registration lets the activity call init and update; the cast throws if the host is not
        // a CaptureActivity.
        captureActivity.setSongDetails(this);

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    public void init() throws Exception {
        noAudioColor = getResources().getColor(R.color.tuned_color);
        int tunedColor = getResources().getColor(R.color.tuned_color);
        int untunedColor = getResources().getColor(R.color.untuned_color);

        // The note view takes its own tuned and untuned text colours, separate from the background
        // that update sets.
        capturedNoteCurrent.setTunedColor(tunedColor);
        capturedNoteCurrent.setUntunedColor(untunedColor);


        noAudioBackground = getResources().getDrawable(R.drawable.tuned_current_note);

        tunedBackground= getResources().getDrawable(R.drawable.tuned_current_note);

        untunedBackground = getResources().getDrawable(R.drawable.untuned_current_note);

        noAudioStr = getResources().getString(R.string.noAudio);

        adjustLayout();
    }

    public void update(VNote vnote) {
        // A captured note is judged by its recorded cents offset together with its MIDI info.
        if (TunerMeter.isCentsOnTune(vnote.getCaptureNoteDetails().getCents(), vnote.getMidiInfo()))
        {
            capturedNoteCurrent.setBackground(tunedBackground);
        }
        else
        {
            capturedNoteCurrent.setBackground(untunedBackground);
        }


        capturedNoteCurrent.setText(vnote);

    }

    public void update(PitchInfo pitchInfo) {
        boolean tuned  = TunerMeter.isCentsOnTune(pitchInfo.getCents(),pitchInfo.getMIDIInfo());
        if (tuned)
        {
            capturedNoteCurrent.setBackground(tunedBackground);
        }
        else
        {
            capturedNoteCurrent.setBackground(untunedBackground);
        }
        // The tuned flag is passed along so the text styling can match the chosen background.
        capturedNoteCurrent.setText(pitchInfo, tuned);
    }

    private void adjustLayout() throws Exception {
    }

}
