/*
 * Displays captured notes as a grid of measures during a song capture, growing the grid as new
 * measure numbers arrive and highlighting the note being played. The host CaptureActivity gets a
 * reference in onCreateView and drives the rest: captureSongStartedEvent builds a fresh adapter
 * and grid layout, update adds or refreshes measures note by note, highlightNote marks one note
 * view, and captureSongStoppedEvent decides what stays visible. adjustLayout sets the
 * measures-per-line and row height that both the grid's span count and resizeGridView depend on,
 * so it must run before measures are added. A listener on the song redraws every cell when the
 * song's default octave changes.
 */
package com.fennomex.capture.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fennomex.capture.CaptureActivity;
import com.fennomex.capture.R;
import com.fennomex.lib.android.activity.FennoMexBaseActivity;
import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.MusicStyle;
import com.fennomex.vengine.datatype.Song;
import com.fennomex.vengine.datatype.VNote;
import com.fennomex.vengine.handlers.MusicStyleHandler;

public class MusicalNotes extends Fragment {
 
    private final static String TAG = "MusicalNotes";

    private RecyclerView musicalNotesGridView;
    private TextView noMusicNotesDetected;
    private MusicNotesAdapter adapter;
    /**
     * Highest measure id already added to the adapter; reset to 0 at each song start, so the first
     * measure added is 1.
     */
    private int lastPrintedMeasureId;
    private View view;
    /**
     * Row whose note background was last set to the highlight colour, kept so the next
     * highlightNote can clear it.
     */
    private LinearLayout previousHighlightedNote;
    /**
     * Span count of the grid and the divisor used to count lines in resizeGridView; recomputed by
     * adjustLayout.
     */
    private int numMeasuresPerLine = 2;

    /**
     * Pixel height of one grid line; stays 0 until adjustLayout runs.
     */
    private int rowHeight = 0;
    private static final int rowHeightInDP = 40;
    private CaptureActivity currActivity = null;

    public MusicalNotes() {
        Log.d(TAG, "MusicalNotes()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The host must be a CaptureActivity or this cast throws; registering lets the activity
        // forward capture events to this fragment.
        currActivity = (CaptureActivity) getActivity();
        currActivity.setMusicalNotes(this);

        // Kept in a field because the later event methods look up child views through it.
        view = inflater.inflate(R.layout.musical_notes, container, false);
        return view;
    }

    /**
     * Phones and non-Western styles get one measure per line, others the default of 2. With no
     * current style, the phone or default choice stands. Row height is the 40 dp converted to
     * pixels plus 5 px of padding.
     */
    public void adjustLayout() {

        // Reset first so a value chosen on an earlier call does not carry over.
        numMeasuresPerLine = 2;
        if (FennoMexBaseActivity.isPhone) {
            numMeasuresPerLine = 1;
        }

        MusicStyle musicStyle = MusicStyleHandler.getCurrentMusicStyle();

        if (musicStyle != null)
        {
            if (!musicStyle.getIsWestern() )
            {
                numMeasuresPerLine = 1;
            }
        }

        // The view must already be inflated, since the grid is looked up through it here.
        if (musicalNotesGridView == null) {
            musicalNotesGridView = view.findViewById(R.id.musicalNotesView);
        }

        // Example: on a screen with density 2.0, 40 dp gives 80 px, so rowHeight becomes 85.
        rowHeight = MusicalNotes.getPixelsFromDPs(currActivity, rowHeightInDP) + 5;// 5 extra pixels per row
    }


    public void captureSongStartedEvent(Song songToCapture) {
        musicalNotesGridView = view.findViewById(R.id.musicalNotesView);
        musicalNotesGridView.setVisibility(View.VISIBLE);

        // A new adapter for each song, so no measures from a previous capture remain.
        adapter = new MusicNotesAdapter(currActivity);
        musicalNotesGridView.setAdapter(adapter);

        // Must come before the layout manager is built, because its span count is the measures per
        // line computed here.
        adjustLayout();

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), numMeasuresPerLine);
        musicalNotesGridView.setLayoutManager(gridLayoutManager);

        // Reset so that update treats the first measure of this song as new.
        lastPrintedMeasureId = 0;
        adapter.setSong(songToCapture);

        //Setting listener for Default Octave changed event.
        songToCapture.setDefaultOctaveChangedListener(new Song.DefaultOctaveChangedListener() {
            @Override
            public void onDefaultOctaveChanged(){
                // Stores the new octave in preferences, then refreshes every cell; the refresh is
                // posted to the UI thread because adapter notifications must run there, whichever
                // thread fires the listener.
                int midOctave =  CaptureConfig.getInstance().getDefaultOctave();
                // Update the default Octave in the Preferences.
                currActivity.getSharedPreferencesHelper().setDefaultOctave(midOctave);

                currActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });

    }


    public void update(VNote vnote) {
        int measureId = vnote.getMeasure().getMeasureId();

        // Example: with lastPrintedMeasureId 1 and a note in measure 4, measures 2, 3 and 4 are
        // added one at a time, raising the item count at each step, then the grid is resized for
        // 4. A note from an earlier measure changes nothing.
        if (lastPrintedMeasureId < measureId) {
            for (int nextMeasureId = lastPrintedMeasureId + 1; nextMeasureId <= measureId; nextMeasureId++) {
                lastPrintedMeasureId = nextMeasureId;
                adapter.setItemCount(lastPrintedMeasureId);
                adapter.onMeasureAdded(lastPrintedMeasureId);
            }
            resizeGridView(measureId);
        } else if (lastPrintedMeasureId == measureId) {
            // A further note in the latest measure only refreshes that measure.
            adapter.onMeasureModified(lastPrintedMeasureId);
        }
        // The placeholder is looked up and hidden once; after the field is set, later notes skip
        // this block.
        if (noMusicNotesDetected == null && view != null) {
            noMusicNotesDetected = view.findViewById(R.id.noMusicNotesDetected);
            if (noMusicNotesDetected != null) {
                noMusicNotesDetected.setVisibility(View.GONE);
            }
        }

    }


    public void captureSongStoppedEvent(Song songToCapture) {
        MusicStyle musicStyle = MusicStyleHandler.getCurrentMusicStyle();
        // Western captures that have notes hide the grid; non-Western captures, or any capture
        // with no notes, keep it visible.
        boolean westernStyle = musicStyle.getIsWestern();
        if ( westernStyle && songToCapture.getNumNotes() != 0) {
            musicalNotesGridView.setVisibility(View.GONE);
        } else {
            musicalNotesGridView.setVisibility(View.VISIBLE);
        }
        if (view != null) {
            noMusicNotesDetected = view.findViewById(R.id.noMusicNotesDetected);
        }
        if (noMusicNotesDetected != null) {
            // With no notes, the placeholder shows the not-detected message in the untuned colour
            // at 20 sp.
            if (songToCapture.getNumNotes() == 0) {
                noMusicNotesDetected.setText(R.string.musical_notes_not_detected);
                noMusicNotesDetected.setVisibility(View.VISIBLE);
                int untunedColor = ContextCompat.getColor(currActivity, R.color.untuned_color);
                noMusicNotesDetected.setTextColor(untunedColor);
                noMusicNotesDetected.setTextSize(20);
            } else {
                noMusicNotesDetected.setVisibility(View.GONE);
            }
        }
    }

    public synchronized void highlightNote(VNote vnote) {
        // Clears the old highlight first so at most one note shows it. Rows are found by a view id
        // equal to the note id; if no such row is in the grid, nothing new is highlighted and the
        // previous reference is kept.
        if (previousHighlightedNote != null) {
            TextView vNoteView = previousHighlightedNote.findViewById(R.id.vNote);
            vNoteView.setBackgroundColor(Color.TRANSPARENT);
        }
        LinearLayout noteView = musicalNotesGridView.findViewById(vnote.getNoteId());
        if (noteView != null) {
            TextView vNoteView = noteView.findViewById(R.id.vNote);
            vNoteView.setBackgroundColor(view.getResources().getColor(R.color.highlight_bg_color));
            previousHighlightedNote = noteView;
        }
    }

    private void resizeGridView(int measureId) {
        // Example: with 2 measures per line, measure 3 gives 3/2+1 = 2 lines and a height of
        // 2*rowHeight; measure 1 gives 1 line and leaves the height unchanged.
        int numLines = ((measureId) / numMeasuresPerLine) + 1;
        if (numLines <= 1) {
            return;
        }
        int height = rowHeight * numLines;

        ViewGroup.LayoutParams layoutParams = musicalNotesGridView.getLayoutParams();
        layoutParams.height = height;
        // Sets both the layout height and the minimum height so the grid is sized to hold every
        // line.
        musicalNotesGridView.setMinimumHeight(height);
        musicalNotesGridView.setLayoutParams(layoutParams);
    }

    public static int getPixelsFromDPs(Activity activity, int dps) {
        Resources r = activity.getResources();
        // Scales dps by the display density and truncates, e.g. 40 dp at density 1.5 gives 60 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, r.getDisplayMetrics());
    }

    public void init() {

    }

    /**
     * Returns 0 if adjustLayout has not run yet.
     */
    public int getLineHeight() {
        return rowHeight;
    }
}
