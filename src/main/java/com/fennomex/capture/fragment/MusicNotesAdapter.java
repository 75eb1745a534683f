/*
 * Shows a song's measures in a RecyclerView, one row per measure, with each row holding a view for
 * every melody note. Row position p shows the measure with id p+1, and the row count comes only
 * from setItemCount, not from the song, so the two must be kept in step. setSong must be called
 * before rows are bound. Tapping a note passes its note id to the activity's meter.
 */
package com.fennomex.capture.fragment;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.fennomex.capture.CaptureActivity;
import com.fennomex.capture.R;
import com.fennomex.lib.android.activity.VNoteTextView;
import com.fennomex.vengine.datatype.Measure;
import com.fennomex.vengine.datatype.Song;
import com.fennomex.vengine.datatype.VNote;
import com.fennomex.vengine.datatype.ViolinException;

import java.util.List;

class MusicNotesAdapter extends RecyclerView.Adapter<MusicNotesAdapter.ViewHolder> {
    private static final String TAG = "MusicNotesAdapter";

    private CaptureActivity context;
    private Song song = null;
    private int count = 0;

    MusicNotesAdapter(CaptureActivity context) {
        Log.i(TAG, "Initializing MusicNotesAdapter");
        this.context = context;
    }

    @Override
    public MusicNotesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.musical_notes_measure, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            // Rows are recycled, so note views from a previously bound measure are removed first.
            if (holder.musicNotesMeasure.getChildCount() > 0)
                holder.musicNotesMeasure.removeAllViews();

            // measure ids start at 1
            int measureId = position + 1;
            // If setSong was never called this throws inside the try and is logged below.
            Measure measure = song.getMeasureById(measureId);
            if (measure == null) {
                Log.i(TAG, "No measures found for measureId: " + measureId);
                return;
            }
            List<VNote> vNotes = measure.getClonedMelodyVNotes();
            int countNotes = 0;
            for (VNote vNote : vNotes) {
                countNotes += printNote(holder, vNote);
            }
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, countNotes);
            holder.musicNotesMeasure.setLayoutParams(params);
        } catch(Exception ex) {
            // Any failure while binding is logged and leaves the row as far as it got.
            context.logError(TAG, new ViolinException(ex), "MusicNotesAdapter.onBindViewHolder");
        }
    }

    /**
     * Adds one note view whose width is 0 with weight equal to the note's rhythm length, so notes
     * share the row in proportion; lengths 2, 2 and 4 give a quarter, a quarter and half. Returns
     * that length for the row total.
     */
    private int printNote(final ViewHolder holder, VNote vNote) {
        View layout = context.getLayoutInflater().inflate(
                R.layout.musical_vnote, context.findViewById(R.id.musical_vnote));

        VNoteTextView vNoteTextView = layout.findViewById(R.id.vNote);
        vNoteTextView.setText(vNote);

        int rhythemLength = vNote.getRhythemLength();
        // The note id is stored as the view id so the click handler can read it back.
        layout.setId(vNote.getNoteId());

        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, rhythemLength);
        layout.setLayoutParams(layoutParams);

        layout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    int clickedNoteId = view.getId();
                    context.updateMeter(clickedNoteId);
                }
        });
        holder.musicNotesMeasure.addView(layout);

        return rhythemLength;
    }

    void setItemCount(int count) {
        this.count = count;
    }

    @Override
    public int getItemCount() {
        return this.count;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout musicNotesMeasure;

        ViewHolder(View itemView) {
            super(itemView);
            musicNotesMeasure = ((LinearLayout)itemView);
        }
    }

    /**
     * Converts a measure id to its position. The count is not changed here; setItemCount must
     * already include the new measure.
     */
    void onMeasureAdded(int measureId) {
        notifyItemInserted(measureId - 1);
    }

    void onMeasureModified(int measureId) {
        notifyItemChanged(measureId - 1);
    }

    public void setSong(Song song) {
        this.song = song;
    }
}
