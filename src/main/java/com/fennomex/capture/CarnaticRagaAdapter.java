/*
 * Binds Carnatic raga items to list rows for the configuration list, reusing recycled rows through
 * a ViewHolder kept in each row's tag. Each row shows the raga's name, melakarta id, a melakarta
 * or janya label, arohanam, avarohanam and a coloured circle image. The inherited highlight marks
 * the row of the selected raga.
 */
package com.fennomex.capture;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennomex.lib.android.util.ColorCircleDrawable;
import com.fennomex.vengine.datatype.MusicConfigs.CarnaticRaga;
import com.fennomex.vengine.datatype.MusicConfigs.MusicStyleConfig;

import java.util.List;

final class CarnaticRagaAdapter extends ConfigItemListActivityAdapter {

    private static final String TAG = "CarnaticRagaAdapter";

    CarnaticRagaAdapter(Activity context, List<MusicStyleConfig.DisplayMusicStyleConfigItem> items,
                        CarnaticRaga selectedItem) {
        // The parent adapter keeps the items, the selected raga and this row layout.
        super(context, items, selectedItem, R.layout.carnatic_raga);
        Log.d(TAG, "Initializing CarnaticRagaAdapter");
    }

    @Override
    public View getView(int i, View view, ViewGroup
            viewGroup) {
        ViewHolder viewHolder;
        // A row is inflated only when there is no recycled one. The holder is then read back from
        // the tag in both cases.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = viewHolder.init(context);
        }
        viewHolder = (ViewHolder) view.getTag();
        // A position beyond the filtered list returns the row unchanged, so it keeps whatever it
        // showed before.
        if (i < filteredList.size()) {
            // The cast relies on every item passed to this adapter being a CarnaticRaga.
            CarnaticRaga item = (CarnaticRaga) filteredList.get(i);

            highlight(view, item);
            viewHolder.populate(context, item);
        }
        return view;
    }

    static class ViewHolder {
        TextView name;
        CheckedTextView melakartaRaga;
        ImageView flag;
        TextView melakartaId;
        TextView arohanam;
        TextView avarohanam;

        public View init(Activity context) {
            LayoutInflater layoutInflater = context.getLayoutInflater();
            final View rowView = layoutInflater.inflate(R.layout.carnatic_raga, null);
            name = rowView.findViewById(R.id.name);
            melakartaRaga = rowView.findViewById(R.id.melakartaRaga);
            flag = rowView.findViewById(R.id.flag);
            melakartaId = rowView.findViewById(R.id.melakartaId);
            arohanam = rowView.findViewById(R.id.arohanam);
            avarohanam = rowView.findViewById(R.id.avarohanam);
            // Storing the holder in the tag is what lets getView find the row's views again on
            // reuse.
            rowView.setTag(this);
            return rowView;
        }

        void populate(Activity context, CarnaticRaga item) {
            name.setText(item.getDisplayName());
            melakartaId.setText(String.valueOf(item.getMelakartaId()));
            // Melakarta ragas get the melakarta label; every other raga gets the janya label.
            if (item.isMelakartaRaga()) {
                melakartaRaga.setText(context.getResources().getString(R.string.carnaticMelakartaRagam));
            } else {
                melakartaRaga.setText(context.getResources().getString(R.string.carnaticJanyaRagam));
            }
            arohanam.setText(item.getArohanam());
            avarohanam.setText(item.getAvarohanam());
            String imageSrc = item.getImageSrc();

            // A raga without an image source falls back to the "music" image.
            if (imageSrc == null) {
                imageSrc = "music";
            }
            ColorCircleDrawable.setImageDrawable(context, imageSrc, flag);
        }
    }
}
