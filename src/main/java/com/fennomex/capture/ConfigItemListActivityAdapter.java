/*
 * Shows music-style config items as rows with a name and a circular image, narrowed by a
 * case-insensitive substring filter on display names. The full list stays in items while
 * filteredList holds the rows shown. getCount, getItem, getView and selectItem all index into
 * filteredList, so every position refers to a filtered row. The selected row is found by comparing
 * ids in highlight, so the highlight holds across filtering. Subclasses reuse filteredList,
 * selectedItem and highlight to draw their own row layouts.
 */
package com.fennomex.capture;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennomex.lib.android.util.ColorCircleDrawable;
import com.fennomex.vengine.datatype.MusicConfigs.MusicStyleConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Filterable list of config items. The row whose id equals the selected item's id is highlighted.
 */
class ConfigItemListActivityAdapter extends BaseAdapter implements Filterable {

    protected final Activity context;
    /**
     * Starts as the same list object as items and is replaced by each published filter result.
     */
    protected List<MusicStyleConfig.DisplayMusicStyleConfigItem> filteredList;
    /**
     * Must be non-null whenever rows are drawn, since highlight calls getId on it.
     */
    protected MusicStyleConfig.DisplayMusicStyleConfigItem selectedItem;
    private final List<MusicStyleConfig.DisplayMusicStyleConfigItem> items;
    private final int rowLayoutResId;

    ConfigItemListActivityAdapter(Activity context, List<MusicStyleConfig.DisplayMusicStyleConfigItem> items,
                                  MusicStyleConfig.DisplayMusicStyleConfigItem selectedItem) {
        this(context, items, selectedItem, R.layout.config_item_list_row);
    }

    ConfigItemListActivityAdapter(Activity context, List<MusicStyleConfig.DisplayMusicStyleConfigItem> items,
                                  MusicStyleConfig.DisplayMusicStyleConfigItem selectedItem, int rowLayoutResId) {
        this.context = context;
        this.items = items;
        this.filteredList = items;
        this.selectedItem = selectedItem;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * The position counts filtered rows, e.g. after a filter leaves two matches, position 1 is the
     * second match and not the second item overall. notifyDataSetChanged redraws the rows, so the
     * previously selected row loses its highlight.
     */
    void selectItem(int position) {
        selectedItem = filteredList.get(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return filteredList.size();
    }

    @Override
    public MusicStyleConfig.DisplayMusicStyleConfigItem getItem(int i) {
        return filteredList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is only the row's position in the current filtered list, so it changes whenever
        // the filter changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            // A new row is inflated only when no recycled one is passed in. A recycled row still
            // shows its old item, so every field below is set on each call.
            view = context.getLayoutInflater().inflate(rowLayoutResId, viewGroup, false);
        }
        MusicStyleConfig.DisplayMusicStyleConfigItem item = filteredList.get(i);
        highlight(view, item);
        ((TextView) view.findViewById(R.id.configItemName)).setText(item.getDisplayName());
        String imageSrc = item.getImageSrc();
        // Items without an image source get the "music" image.
        ColorCircleDrawable.setImageDrawable(context, imageSrc == null ? "music" : imageSrc,
                (ImageView) view.findViewById(R.id.configItemImage));
        return view;
    }

    // A recycled view may still carry the highlight, so other rows clear it.
    protected void highlight(View view, MusicStyleConfig.DisplayMusicStyleConfigItem item) {
        if (item.getId() == selectedItem.getId()) {
            view.setBackgroundResource(R.drawable.bkgnd_pressed);
        } else {
            view.setBackground(null);
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Both the query and each name are lower-cased, e.g. "RA" keeps "Raga" and
                // "Carnatic" and drops "Jazz". An empty query keeps every item, since every string
                // contains "". This runs on the Filter's worker thread and only reads items.
                String query = constraint.toString().toLowerCase();
                List<MusicStyleConfig.DisplayMusicStyleConfigItem> result = new ArrayList<>();
                for (MusicStyleConfig.DisplayMusicStyleConfigItem item : items) {
                    if (item.getDisplayName().toLowerCase().contains(query)) {
                        result.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = result;
                results.count = result.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread. selectedItem is left alone, so a selected item that is
                // filtered out just has no highlighted row.
                filteredList = (List<MusicStyleConfig.DisplayMusicStyleConfigItem>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
