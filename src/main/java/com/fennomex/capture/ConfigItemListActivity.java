/*
 * Shows a searchable list of one kind of music-style setting, chosen by the "ConfigListGroupType"
 * intent extra, and returns the id the user taps as the activity result. The group type picks the
 * header text, the items from the MusicStyleHandler singleton, the adapter and the current value
 * from CaptureConfig that the adapter marks as selected. A tap sets the result, marks the row
 * selected and shows a toast. The search view filters the adapter's rows as the user types.
 */
package com.fennomex.capture;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.fennomex.lib.android.activity.FennoMexBaseActivity;
import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.MusicConfigs.MusicStyleConfig;
import com.fennomex.vengine.datatype.VConfig;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.handlers.MusicStyleHandler;

import java.util.List;

public class ConfigItemListActivity extends FennoMexBaseActivity {
    private static final String TAG = "ClefActivity";
    /**
     * Result extra key for the tapped item's id; the calling activity reads the choice from it.
     */
    public static final String SELECTED_CONFIG_ITEM_LIST_VALUE = "SelectedConfigItemListValue";

    /**
     * Values must match the intent extra's text exactly, since it is turned into a value with
     * valueOf. WesternClef, CarnaticRagam and CarnaticRaga each map as handled below.
     */
    enum ConfigListGroupType {
        WesternTimeSignature, WesternClef,
        CarnaticRaga, CarnaticJati, CarnaticTalam, CarnaticRagam,
        HindustaniRaga, HindustaniTala
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Log.d(TAG, "****************" + TAG + " onCreate event fired**********...");
            setContentView(R.layout.config_item_list_activity);
            // Fullscreen hides the status bar while the list is shown.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
            // Any failure here is logged, and the screen stays open without a populated list.
            populateConfigItemList();
        } catch (ViolinException excp) {
            logError(TAG, excp, "onCreate");
        } catch (Exception excp) {
            logError(TAG, new ViolinException(excp), "onCreate");
        }
    }

    private void populateConfigItemList() throws Exception {
        String configHeader, configListGroupTypeName =
                getIntent().getStringExtra("ConfigListGroupType");

        // An unknown name throws IllegalArgumentException and a missing extra throws
        // NullPointerException. Both are caught and logged in onCreate.
        ConfigListGroupType configListGroupType = ConfigListGroupType.valueOf(configListGroupTypeName);

        TextView configListLabel = findViewById(R.id.configItemListLabel);

        ConfigItemListActivityAdapter adapter;
        List<MusicStyleConfig.DisplayMusicStyleConfigItem> configItemList;

        switch (configListGroupType) {
            case CarnaticRaga:
                configHeader = getResources().getString(R.string.carnaticRagaConfigHeader);
                configItemList = MusicStyleHandler.getInstance().getCarnaticMusicStyle().getRagas(null, false);
                // Ragas use their own adapter with richer rows; the other groups share the plain
                // adapter.
                adapter = new CarnaticRagaAdapter(this, configItemList,
                        CaptureConfig.getInstance().getCarnaticRaga());
                break;
            case CarnaticJati:
                configHeader = getResources().getString(R.string.carnaticJatiConfigHeader);
                configItemList = MusicStyleHandler.getInstance().getCarnaticMusicStyle().getJatis();
                adapter = new ConfigItemListActivityAdapter(this, configItemList,
                        CaptureConfig.getInstance().getCarnaticJati());
                break;
            case CarnaticTalam:
                configHeader = getResources().getString(R.string.carnaticTalaConfigHeader);
                configItemList = MusicStyleHandler.getInstance().getCarnaticMusicStyle().getTalas();
                adapter = new ConfigItemListActivityAdapter(this, configItemList,
                        CaptureConfig.getInstance().getCarnaticTala());
                break;
            case HindustaniRaga:
                configHeader = getResources().getString(R.string.carnaticRagaConfigHeader);
                configItemList = MusicStyleHandler.getInstance().getHindustaniMusicStyle().getRagas(null, false);
                adapter = new HindustaniRagaAdapter(this, configItemList,
                        CaptureConfig.getInstance().getHindustaniRaga());
                break;
            case HindustaniTala:
                configHeader = getResources().getString(R.string.hindustaniTalaConfigHeader);
                configItemList = MusicStyleHandler.getInstance().getHindustaniMusicStyle().getTalas();
                adapter = new ConfigItemListActivityAdapter(this, configItemList,
                        CaptureConfig.getInstance().getHindustaniTala());
                break;
            case WesternTimeSignature:
                configHeader = getResources().getString(R.string.timeSignatureConfigHeader);
                configItemList = MusicStyleHandler.getInstance().getWesternMusicStyle().getTimeSignatures();
                adapter = new ConfigItemListActivityAdapter(this, configItemList,
                        CaptureConfig.getInstance().getWesternTimeSignatureUI());
                break;
            // WesternClef and CarnaticRagam, which has no case of its own, both show the clef
            // list.
            default:
                configHeader = getResources().getString(R.string.clefConfigHeader);
                configItemList = MusicStyleHandler.getInstance().getWesternMusicStyle().getClefs();
                adapter = new ConfigItemListActivityAdapter(this, configItemList,
                        CaptureConfig.getInstance().getClef());
        }

        // The chosen header is inserted into the label's format string.
        configListLabel.setText(getResources().getString(R.string.configItemListLabel, configHeader));
        ListView configListView = findViewById(R.id.configsListView);
        configListView.setAdapter(adapter);
        initAdapterEvents(adapter, configListView, configItemList);
        // The search view below is what drives the adapter's filter.
        configListView.setTextFilterEnabled(true);
    }

    private void initAdapterEvents(ConfigItemListActivityAdapter adapter, ListView listView, List<MusicStyleConfig.DisplayMusicStyleConfigItem> configItemList) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The result is set on every tap, so the last tap before leaving is what the
                    // caller receives. The activity is not finished here; the user leaves with
                    // back or home.
                    MusicStyleConfig.DisplayMusicStyleConfigItem selectedItem = adapter.getItem(position);

                    Intent intent = new Intent();
                    intent.putExtra(SELECTED_CONFIG_ITEM_LIST_VALUE, selectedItem.getId());
                    setResult(RESULT_OK, intent);
                    adapter.selectItem(position);

                    Toast.makeText(ConfigItemListActivity.this,
                            R.string.config_change_saved_successfully, Toast.LENGTH_SHORT).show();
                } catch (Exception excp) {
                    logError(TAG, new ViolinException(excp), "onItemClick");
                }
            }
        });

        SearchView searchView = findViewById(R.id.config_item_list_search_filter);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting and typing both apply the same filter, and returning true marks the
                // event as handled.
                adapter.getFilter().filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.getFilter().filter(newText);
                return true;
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home acts as back, so any result already set is kept.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public VConfig getVConfig() {
        // Settings are read from the same CaptureConfig singleton whose current values were handed
        // to the adapters.
        return CaptureConfig.getInstance();
    }
}
