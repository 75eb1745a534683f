/*
 * Backs an expandable list of capture settings for the current music style: a tempo group first,
 * then style-specific groups (Western: time signature and clef; Carnatic: raga, jati and tala;
 * Hindustani: raga and tala). Group headers live in a list built by initConfigHeaders from the
 * shared CaptureConfig instance, and the number of groups is the size of that list. Each group has
 * exactly one child view, which getChildView builds fresh on every call. Expanding a group shows
 * its bare title and collapsing it shows "title - selected value". The tempo child writes edits
 * straight into CaptureConfig and shared preferences, while the other children open
 * ConfigItemListActivity for a result, using a request code per group type.
 */
package com.fennomex.capture;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fennomex.lib.android.activity.FennoMexBaseActivity;
import com.fennomex.lib.android.util.ColorCircleDrawable;
import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.MusicConfigs.Clef;
import com.fennomex.vengine.datatype.MusicConfigs.TimeSignatureUI;
import com.fennomex.vengine.datatype.MusicStyle;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.handlers.MusicStyleHandler;

import java.util.ArrayList;
import java.util.List;

class StartCaptureConfigListGroupAdapter extends BaseExpandableListAdapter {
    /**
     * Log tag passed to the activity's logError when building views or headers fails.
     */
    private static final String TAG = "StartCaptureConfigListGroupAdapter";

    /**
     * Activity that owns the list; used to inflate layouts, read string resources, log errors,
     * reach the shared-preferences helper and start the picker activity.
     */
    private FennoMexBaseActivity context;
    /**
     * One header per group, indexed by group position; getGroupCount and getGroup read it, and the
     * expand and collapse callbacks overwrite entries in place.
     */
    private List<String> listDataHeader; // header titles
    /**
     * The music style is read from this handler on every call, not cached, so group layout and
     * headers follow whatever style it reports at that moment.
     */
    private MusicStyleHandler musicStyleHandler;

    /**
     * Exceptions from building the initial headers are not caught here, so construction fails if
     * any selected value cannot be read.
     */
    StartCaptureConfigListGroupAdapter(FennoMexBaseActivity activity) throws Exception {
        context = activity;

        listDataHeader = new ArrayList<>();
        musicStyleHandler = MusicStyleHandler.getInstance();
        initConfigHeaders();
    }

    /**
     * Each group has a single child with no backing data object, so the child lookup returns null
     * and its id is always 0.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Ignores the recycled convertView and inflates a new view on each call; positions must match
     * the order used in initConfigHeaders (0 tempo, 1 and 2 style groups, 3 Carnatic tala only).
     */
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {

        try {
            switch (groupPosition) {
                // Position 0 and any position without its own case show the tempo editor.
                case 0:
                default:
                    convertView = displayTempo();
                    break;
                case 1:
                    switch (musicStyleHandler.getMusicStyle()) {
                        case Western:
                            convertView = populateGroupItemDetails(ConfigItemListActivity.ConfigListGroupType.WesternTimeSignature);
                            break;
                        case Carnatic:
                            convertView = displayCarnaticRaga();
                            break;
                        case Hindustani:
                            convertView = displayHindustaniRaga();
                            break;
                        // A style with no case here leaves convertView as the list passed it.
                        default: // not supported for now.
                    }
                    break;
                case 2:
                    switch (musicStyleHandler.getMusicStyle()) {
                        case Western:
                            convertView = populateGroupItemDetails(ConfigItemListActivity.ConfigListGroupType.WesternClef);
                            break;
                        case Carnatic:
                            convertView = populateGroupItemDetails(ConfigItemListActivity.ConfigListGroupType.CarnaticJati);
                            break;
                        case Hindustani:
                            convertView = populateGroupItemDetails(ConfigItemListActivity.ConfigListGroupType.HindustaniTala);
                            break;
                        default: // not supported for now.
                    }
                    break;
                // Only Carnatic has a fourth group; for other styles the incoming convertView is
                // returned unchanged.
                case 3:
                    switch (musicStyleHandler.getMusicStyle()) {
                        case Carnatic:
                            convertView = populateGroupItemDetails(ConfigItemListActivity.ConfigListGroupType.CarnaticTalam);
                            break;
                        default: // not supported for now.
                    }
                    break;
            }
        } catch (Exception exVal) {
            // On failure the error is logged and whatever convertView holds at that point is
            // returned, which is the incoming view if the helper threw before assigning.
            context.logError(TAG, new ViolinException(exVal), "Exception while populating configs");
        }

        return convertView;
    }

    /**
     * Every group, whatever its position or style, has exactly one child row.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Unlike child views, header views are recycled: a layout is inflated only when convertView is
     * null, and the label is then refreshed from listDataHeader.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.config_list_group, null);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);
        lblListHeader.setText(headerTitle);

        return convertView;
    }


    /**
     * Ids are plain positions and the group set changes with the music style, so they are not
     * reported as stable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * On collapse the header is rebuilt with the currently selected value, so choices made while
     * the group was open (tempo edits, picks returned from the list activity) show in the title.
     */
    @Override
    public void onGroupCollapsed (int groupPosition) {
        String header = null;
        try {
            header = getGroupCollapsedHeaderStr(groupPosition);
            // Runs only if the header string was built; on an exception the previous header stays
            // in place.
            listDataHeader.set(groupPosition, header);
        } catch (Exception exVal) {
            context.logError(TAG, new ViolinException("Exception while populating config items", exVal), "Start Capture Activity config items");
        }
    }

    /**
     * On expand the header drops its value suffix and shows only the title, because the open child
     * already displays the value.
     */
    @Override
    public void onGroupExpanded(int groupPosition) {
        String header = null;
        try {
            if (musicStyleHandler.getMusicStyle() == MusicStyle.SupportedMusicStyle.Carnatic) {
                switch (groupPosition) {
                    // Any unexpected position falls to the default branch and overwrites header 0
                    // with the tempo title.
                    case 0:
                    default:
                        header = context.getResources().getString(R.string.tempoConfigHeader);
                        listDataHeader.set(0, header);
                        break;
                    case 1:
                        header = context.getResources().getString(R.string.carnaticRagaConfigHeader);
                        listDataHeader.set(1, header);
                        break;
                    case 2:
                        header = context.getResources().getString(R.string.carnaticJatiConfigHeader);
                        listDataHeader.set(2, header);
                        break;
                    case 3:
                        header = context.getResources().getString(R.string.carnaticTalaConfigHeader);
                        listDataHeader.set(3, header);
                        break;
                }
            } else if (musicStyleHandler.getMusicStyle() == MusicStyle.SupportedMusicStyle.Hindustani) {
                switch (groupPosition) {
                    case 0:
                    default:
                        header = context.getResources().getString(R.string.tempoConfigHeader);
                        listDataHeader.set(0, header);
                        break;
                    case 1:
                        // The Hindustani raga group uses the same title string as the Carnatic
                        // raga group.
                        header = context.getResources().getString(R.string.carnaticRagaConfigHeader);
                        listDataHeader.set(1, header);
                        break;
                    case 2:
                        header = context.getResources().getString(R.string.hindustaniTalaConfigHeader);
                        listDataHeader.set(2, header);
                        break;
                }
            } else {
                switch (groupPosition) {
                    case 0:
                    default:
                        header = context.getResources().getString(R.string.tempoConfigHeader);
                        listDataHeader.set(0, header);
                        break;
                    case 1:
                        header = context.getResources().getString(R.string.timeSignatureConfigHeader);
                        listDataHeader.set(1, header);
                        break;
                    case 2:
                        header = context.getResources().getString(R.string.clefConfigHeader);
                        listDataHeader.set(2, header);
                        break;
                }
            }
        } catch (Exception exVal) {
            context.logError(TAG, new ViolinException("Exception while populating config items", exVal), "Start Capture Activity config items");
        }
    }

    /**
     * Builds a "title - selected value" string from CaptureConfig for a group position under the
     * current style. Because each switch folds unknown positions into the tempo case, every
     * position yields a string. Example: with auto-detect on and tempo 90 the tempo header is the
     * tempo title, " - ", the auto-detect label, " - 90"; with auto-detect off it is the tempo
     * title followed by " - 90".
     */
    private String getGroupCollapsedHeaderStr(int groupPosition) throws Exception {
        String ret = null;
        String selectedItem;
        CaptureConfig captureConfig = CaptureConfig.getInstance();

        if (musicStyleHandler.getMusicStyle() == MusicStyle.SupportedMusicStyle.Carnatic) {
            switch (groupPosition) {
                case 0:
                default:
                    boolean autoDetectTempo = captureConfig.isAutoDetectTempo();
                    if (autoDetectTempo) {
                        selectedItem = context.getResources().getString(R.string.autoDetectTempoLabel) + " - " + captureConfig.getTempo();
                    } else {
                        selectedItem = String.valueOf(captureConfig.getTempo());
                    }

                    ret = context.getResources().getString(R.string.tempoConfigHeader) + " - " + selectedItem;
                    break;
                case 1:
                    selectedItem = captureConfig.getCarnaticRaga().getDisplayName();
                    ret = context.getResources().getString(R.string.carnaticRagaConfigHeader) + " - " + selectedItem;
                    break;
                case 2:
                    selectedItem = captureConfig.getCarnaticJati().getDisplayName();
                    ret = context.getResources().getString(R.string.carnaticJatiConfigHeader) + " - " + selectedItem;
                    break;
                case 3:
                    selectedItem = captureConfig.getCarnaticTala().getDisplayName();
                    ret = context.getResources().getString(R.string.carnaticTalaConfigHeader) + " - " + selectedItem;
                    break;
            }
        } else if (musicStyleHandler.getMusicStyle() == MusicStyle.SupportedMusicStyle.Hindustani) {
            switch (groupPosition) {
                case 0:
                default:
                    boolean autoDetectTempo = captureConfig.isAutoDetectTempo();
                    if (autoDetectTempo) {
                        selectedItem = context.getResources().getString(R.string.autoDetectTempoLabel) + " - " + captureConfig.getTempo();
                    } else {
                        selectedItem = String.valueOf(captureConfig.getTempo());
                    }

                    ret = context.getResources().getString(R.string.tempoConfigHeader) + " - " + selectedItem;
                    break;
                case 1:
                    selectedItem = captureConfig.getHindustaniRaga().getDisplayName();
                    // Hindustani raga reuses the Carnatic raga title string, matching
                    // onGroupExpanded.
                    ret = context.getResources().getString(R.string.carnaticRagaConfigHeader) + " - " + selectedItem;
                    break;
                case 2:
                    selectedItem = captureConfig.getHindustaniTala().getDisplayName();
                    ret = context.getResources().getString(R.string.hindustaniTalaConfigHeader) + " - " + selectedItem;
                    break;
            }
        } else { //western
            switch (groupPosition) {
                case 0:
                default:
                    boolean autoDetectTempo = captureConfig.isAutoDetectTempo();
                    if (autoDetectTempo) {
                        selectedItem = context.getResources().getString(R.string.autoDetectTempoLabel) + " - " + captureConfig.getTempo();
                    } else {
                        selectedItem = String.valueOf(captureConfig.getTempo());
                    }

                    ret = context.getResources().getString(R.string.tempoConfigHeader) + " - " + selectedItem;
                    break;
                case 1:
                    TimeSignatureUI timeSignUI = captureConfig.getWesternTimeSignatureUI();
                    selectedItem = timeSignUI.getDisplayName();
                    ret = context.getResources().getString(R.string.timeSignatureConfigHeader) + " - " + selectedItem;
                    break;
                case 2:
                    Clef clef = captureConfig.getClef();
                    selectedItem = clef.getName();
                    ret = context.getResources().getString(R.string.clefConfigHeader) + " - " + selectedItem;
                    break;
            }
        }
        return ret;
    }

    /**
     * Builds the tempo child: an edit field for a manual tempo and an auto-detect checkbox. If
     * either view is missing from the layout, the inflated view is returned early without the
     * listeners that follow it.
     */
    private View displayTempo() {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View ret = inflater.inflate(R.layout.config_list_group_item_tempo, null);
        final CaptureConfig captureConfig = CaptureConfig.getInstance();

        final EditText selectedTempoEditText = ret.findViewById(R.id.settingsTempo);
        if (selectedTempoEditText == null) {
            return ret;
        }

        final boolean autoDetectTempo = captureConfig.isAutoDetectTempo();

        // While auto-detect is on, the manual tempo field is hidden.
        if (autoDetectTempo) {
            selectedTempoEditText.setVisibility(View.GONE);
        } else {
            selectedTempoEditText.setVisibility(View.VISIBLE);
        }

        CheckBox autoDetectTempoCheckBox = ret.findViewById(R.id.autoDetectTempo);
        if (autoDetectTempoCheckBox == null) {
            return ret;
        }

        // The initial state is set before the listener is attached, so filling in the current
        // value does not fire a write back to config and preferences.
        autoDetectTempoCheckBox.setChecked(autoDetectTempo);
        autoDetectTempoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is written to both the in-memory config and shared preferences, so the
                // choice holds beyond this view.
                captureConfig.setAutoDetectTempo(isChecked);
                context.getSharedPreferencesHelper().setAutoDetectTempo(isChecked);
                if (isChecked) {
                    selectedTempoEditText.setVisibility(View.GONE);
                } else {
                    selectedTempoEditText.setVisibility(View.VISIBLE);
                    // Turning auto-detect off reloads the tempo stored in preferences into the
                    // config and the field, replacing whatever tempo the config held.
                    int value = context.getSharedPreferencesHelper().getTempo();
                    captureConfig.setTempo(value);
                    selectedTempoEditText.setText(String.valueOf(captureConfig.getTempo()));
                }
            }
        });


        // Filled before the watcher is added, so the initial text does not trigger a save.
        selectedTempoEditText.setText(String.valueOf(captureConfig.getTempo()));
        selectedTempoEditText.addTextChangedListener(new TextWatcher() {
            // Reads the field after each edit. Empty text, non-numeric text and numbers too large
            // for an int are ignored. Typing "120" passes through "1" and "12", which are at most
            // 40 and so skipped, before 120 is saved to preferences and config.
            public void afterTextChanged(Editable s) {
                String tempoText = selectedTempoEditText.getText().toString();
                if (tempoText.length() > 0) {
                    try {
                        int value = Integer.parseInt(tempoText);
                        if (value > 40) { // only tempos above 40 are stored
                            context.getSharedPreferencesHelper().setTempo(value);
                            captureConfig.setTempo(value);
                        }
                    } catch (NumberFormatException exVal) {
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
            }
        });

        return ret;
    }

    /**
     * Builds the Hindustani raga child with HindustaniRagaAdapter's row holder, so it looks like a
     * row in that list, and fills it from the config's current raga.
     */
    private View displayHindustaniRaga() {
        View ret = null;
        CaptureConfig captureConfig = CaptureConfig.getInstance();
        HindustaniRagaAdapter.ViewHolder holder = new HindustaniRagaAdapter.ViewHolder();
        ret = holder.init(context);
        holder.populate(context, context.getResources(), captureConfig.getHindustaniRaga());
        ret.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // start the display list activity
                Intent displayListIntent = new Intent(Intent.ACTION_EDIT);
                displayListIntent.setClass(context, ConfigItemListActivity.class);
                displayListIntent.putExtra(ConfigItemListActivity.ConfigListGroupType.class.getSimpleName(),
                        ConfigItemListActivity.ConfigListGroupType.HindustaniRaga.name());
                context.startActivityForResult(displayListIntent, FennoMexBaseActivity.ActivityReturnCode.ListHindustaniRaga.getValue());

            }
        });

        return ret;
    }

    /**
     * Carnatic counterpart of displayHindustaniRaga; its holder's populate takes no Resources
     * argument, and the picker result uses the ListCarnaticRaga request code.
     */
    private View displayCarnaticRaga() {
        View ret = null;
        CaptureConfig captureConfig = CaptureConfig.getInstance();
        CarnaticRagaAdapter.ViewHolder holder = new CarnaticRagaAdapter.ViewHolder();
        ret = holder.init(context);
        holder.populate(context, captureConfig.getCarnaticRaga());
        ret.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // start the display list activity
                Intent displayListIntent = new Intent(Intent.ACTION_EDIT);
                displayListIntent.setClass(context, ConfigItemListActivity.class);
                displayListIntent.putExtra(ConfigItemListActivity.ConfigListGroupType.class.getSimpleName(),
                        ConfigItemListActivity.ConfigListGroupType.CarnaticRaga.name());
                context.startActivityForResult(displayListIntent, FennoMexBaseActivity.ActivityReturnCode.ListCarnaticRaga.getValue());
            }
        });

        return ret;
    }

    /**
     * Rebuilds the header list from scratch, giving 4 groups for Carnatic, 3 for Western and
     * Hindustani, and only the tempo group for any other style. Since getGroupCount reads this
     * list, a style change takes effect only after this runs again. Exceptions from reading config
     * values are passed on to the caller.
     */
    void initConfigHeaders() throws Exception {
        listDataHeader.clear();

        // Tempo is always group 0, whatever the style.
        String header = getGroupCollapsedHeaderStr(0);
        listDataHeader.add(header);

        switch (musicStyleHandler.getMusicStyle()) {
            case Carnatic:
                header = getGroupCollapsedHeaderStr(1);
                listDataHeader.add(header);
                header = getGroupCollapsedHeaderStr(2);
                listDataHeader.add(header);
                header = getGroupCollapsedHeaderStr(3);
                listDataHeader.add(header);
                break;
            case Western:
                header = getGroupCollapsedHeaderStr(1);
                listDataHeader.add(header);
                header = getGroupCollapsedHeaderStr(2);
                listDataHeader.add(header);
                break;
            case Hindustani:
                header = getGroupCollapsedHeaderStr(1);
                listDataHeader.add(header);
                header = getGroupCollapsedHeaderStr(2);
                listDataHeader.add(header);
                break;
        }
    }

    /**
     * Builds the generic child row (icon, label, click-to-pick) for the group types without a
     * dedicated holder. The label and picker request code come from the type, and the row click
     * opens ConfigItemListActivity with that type's name.
     */
    private View populateGroupItemDetails(final ConfigItemListActivity.ConfigListGroupType configListGroupType)
            throws Exception{
        String label = null;
        // Carnatic and Hindustani types supply no image of their own, so their rows use this
        // default image label; the Western types replace it with their own image.
        String imgLabel = "music";
        FennoMexBaseActivity.ActivityReturnCode activityToStart = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View ret = inflater.inflate(R.layout.config_list_group_item, null);
        CaptureConfig captureConfig = CaptureConfig.getInstance();

        switch (configListGroupType) {
            case WesternClef:
                Clef clef = captureConfig.getClef();
                imgLabel = clef.getImage();
                label = clef.getName();
                activityToStart = FennoMexBaseActivity.ActivityReturnCode.ListWesternClef;
                break;
            case WesternTimeSignature:
            // An unrecognised type is shown as the Western time signature.
            default:
                TimeSignatureUI timeSignature = captureConfig.getWesternTimeSignatureUI();
                imgLabel = timeSignature.getImageSrc();
                label = timeSignature.getDisplayName();
                activityToStart = FennoMexBaseActivity.ActivityReturnCode.ListWesternTimeSignature;
                break;
            case CarnaticJati:
                label = captureConfig.getCarnaticJati().getDisplayName();
                activityToStart = FennoMexBaseActivity.ActivityReturnCode.ListCarnaticJati;
                break;
            case CarnaticTalam:
                label = captureConfig.getCarnaticTala().getDisplayName();
                activityToStart = FennoMexBaseActivity.ActivityReturnCode.ListCarnaticTala;
                break;
            case HindustaniTala:
                label = captureConfig.getHindustaniTala().getDisplayName();
                activityToStart = FennoMexBaseActivity.ActivityReturnCode.ListHindustaniTala;
                break;
        }

        ImageButton imageButton = ret.findViewById(R.id.configListGroupImage);
        // The image named by imgLabel is passed to ColorCircleDrawable together with the toolbar
        // label color to set the button's drawable.
        ColorCircleDrawable.setImageDrawable(context, imgLabel, imageButton, R.color.toolbar_label_color);

        TextView tv = ret.findViewById(R.id.configListGroupLabel);
        tv.setText(label);
        // Copied into a final local because the anonymous click listener can only capture
        // effectively final variables, and activityToStart is reassigned in the switch.
        final FennoMexBaseActivity.ActivityReturnCode activityToStartFinal = activityToStart;

        ret.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // start the display list activity
                Intent displayListIntent = new Intent(Intent.ACTION_EDIT);
                displayListIntent.setClass(context, ConfigItemListActivity.class);
                displayListIntent.putExtra(ConfigItemListActivity.ConfigListGroupType.class.getSimpleName(),
                        configListGroupType.name());
                context.startActivityForResult(displayListIntent, activityToStartFinal.getValue());
            }
        });

        return ret;
    }
}
