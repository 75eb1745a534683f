/*
 * Shows Hindustani ragas with name, arohanam, avarohanam and a circular image, reusing the base
 * adapter's filtering, selection and highlight. Each new row gets a ViewHolder stored in its tag,
 * so a recycled row is refilled without looking its views up again. Every item in the list must be
 * a HindustaniRaga, since getView casts it.
 */
package com.fennomex.capture;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennomex.lib.android.util.ColorCircleDrawable;
import com.fennomex.vengine.datatype.MusicConfigs.HindustaniRaga;
import com.fennomex.vengine.datatype.MusicConfigs.MusicStyleConfig;

import java.util.List;

/**
 * Row adapter for Hindustani ragas using the hindustani_raga layout. The row whose id equals the
 * configured raga's id is highlighted.
 */
final class HindustaniRagaAdapter extends ConfigItemListActivityAdapter {

    HindustaniRagaAdapter(Activity context, List<MusicStyleConfig.DisplayMusicStyleConfigItem> items,
                          HindustaniRaga selectedItem) {
        super(context, items, selectedItem, R.layout.hindustani_raga);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            // A recycled row skips this and keeps the holder in its tag.
            view = new ViewHolder().init(context);
        }
        // The cast fails for any item that is not a HindustaniRaga.
        HindustaniRaga item = (HindustaniRaga) filteredList.get(i);
        highlight(view, item);
        ((ViewHolder) view.getTag()).populate(context, context.getResources(), item);
        return view;
    }

    static class ViewHolder {
        TextView name;
        ImageView flag;
        TextView arohanam;
        TextView avarohanam;

        public View init(Activity context) {
            final View rowView = context.getLayoutInflater().inflate(R.layout.hindustani_raga, null);
            name = rowView.findViewById(R.id.hindustaniName);
            flag = rowView.findViewById(R.id.hindustaniFlag);
            arohanam = rowView.findViewById(R.id.hindustaniArohanam);
            avarohanam = rowView.findViewById(R.id.hindustaniAvarohanam);
            // getView finds this holder through the tag when the row is recycled.
            rowView.setTag(this);
            return rowView;
        }

        void populate(Activity context, Resources res, HindustaniRaga raga) {
            name.setText(raga.getDisplayName());
            arohanam.setText(raga.getArohanam());
            avarohanam.setText(raga.getAvarohanam());
            String imageSrc = raga.getImageSrc();
            // Ragas without an image fall back to "music".
            ColorCircleDrawable.setImageDrawable(context, imageSrc == null ? "music" : imageSrc, flag);
        }
    }
}
