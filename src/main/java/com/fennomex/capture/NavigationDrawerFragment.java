/*
 * Fills the drawer list with LazyAdapter rows built for the CAPTURE screen and forwards each tap
 * to the host activity as the row's shown title. The host must implement
 * NavigationDrawerCallbacks, or the cast on tap throws ClassCastException.
 */
package com.fennomex.capture;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.fennomex.lib.android.activity.LazyAdapter;

/**
 * Drawer of the start screen: LazyAdapter's rows, without Capture. A tap hands the row's title to
 * the host activity, which implements NavigationDrawerCallbacks.
 */
public class NavigationDrawerFragment extends Fragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(String itemId);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.navigation_drawer, container, false);
        ListView listView = view.findViewById(R.id.navDrawerList);
        listView.setAdapter(new LazyAdapter(requireActivity(), LazyAdapter.CAPTURE));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // The item is identified by its shown title text rather than by position or id, so
                // a changed title changes what the host receives.
                String title = ((TextView) row.findViewById(R.id.title)).getText().toString();
                ((NavigationDrawerCallbacks) requireActivity()).onNavigationDrawerItemSelected(title);
            }
        });
        return view;
    }
}
