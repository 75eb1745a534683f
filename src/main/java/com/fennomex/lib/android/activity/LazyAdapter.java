/*
 * Backs the navigation menu list. Each entry is a map holding an id, title, description and
 * thumbnail resource id; the maps are built once in the constructor and drawn into nav_menu_item
 * rows by getView. The caller names one entry id to leave out. The tuner, sheet music and capture
 * entries are added in that order, each only if its id differs from that name, and the send-email
 * entry is always added last. getCount, getItemId and getView all index into the same list.
 */
package com.fennomex.lib.android.activity;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennomex.lib.android.R;

import java.util.ArrayList;
import java.util.HashMap;

public class LazyAdapter extends BaseAdapter {

    private LayoutInflater inflater=null;

    public static final String TUNER = "tuner";
    public static final String TUNER_TITLE = "Tuner";
    static final String KEY_ID = "id";
    static final String KEY_TITLE = "title";
    static final String KEY_DESCRIPTION = "description";
    static final String KEY_THUMB_URL = "thumb_url";
    static final String KEY_SONG = "song";
    public static final String SHEETMUSIC = "sheetMusic";
    public static final String CAPTURE_TITLE = "Capture";
    public static final String SHEETMUSIC_TITLE = "SheetMusic";
    public static final String CAPTURE = "capture";
    public static final String SEND_MAIL = "sendEmail";
    public static final String SEND_MAIL_TITLE = "Send Email";

    /**
     * Menu entries in display order; filled only during construction.
     */
    private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

    /**
     * removeMenuString must be non-null, since fillMenuItems calls compareTo on it.
     */
    public LazyAdapter(Activity a, String removeMenuString) {
        inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        fillMenuItems(removeMenuString);
    }

    public LazyAdapter(LayoutInflater a, String removeMenuString) {
        inflater = a;
        fillMenuItems(removeMenuString);
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself, not the entry map.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        // A recycled row is refilled in place; a new row is inflated only when none is passed in.
        if(convertView==null)
            vi = inflater.inflate(R.layout.nav_menu_item, null);


        TextView title = vi.findViewById(R.id.title);
        TextView description = vi.findViewById(R.id.description);
        // Each row layout must contain title, description and list_image views, or the setters
        // below fail.
        ImageView thumb_image=vi.findViewById(R.id.list_image); // thumb image

        HashMap<String, String> menuItem = data.get(position);

        // Setting all values in listview
        title.setText(menuItem.get(KEY_TITLE));
        description.setText(menuItem.get(KEY_DESCRIPTION));
        // The drawable id was stored as a decimal string, so it is parsed back to an int here.
        thumb_image.setImageResource(Integer.valueOf(menuItem.get(KEY_THUMB_URL)));
        return vi;
    }

    private void fillMenuItems(String removeMenuString)
    {
        // Example: passing CAPTURE leaves tuner, sheet music and send email, so getCount returns
        // 3; a string that matches no id keeps all four entries.
        if (removeMenuString.compareTo(TUNER) != 0) {
            createListElement(data,TUNER,TUNER_TITLE,"Tune to Western or " +
                    "Carnatic style any musical instruments such as Violin", R.drawable.tuner_icon);
        }

        if (removeMenuString.compareTo(SHEETMUSIC) != 0)
        {
            createListElement(data,SHEETMUSIC,SHEETMUSIC_TITLE,"Music notes for songs in Western or " +
                    "in Carnatic style", R.drawable.sheet_music);
        }

        if (removeMenuString.compareTo(CAPTURE) != 0)
        {
            createListElement(data,CAPTURE,CAPTURE_TITLE,"Capture musical notes by playing or by choosing a WAV file"
                    , R.drawable.capture_music);
        }

        createListElement(data, SEND_MAIL,SEND_MAIL_TITLE, "Send Email to NoteCraft", R.drawable.subscribe);

    }

    private void createListElement(ArrayList<HashMap<String, String>> menuList,String id,String title,
                                   String description,int drawableResId)
    {
        HashMap<String, String> menuElement = new HashMap<String, String>();

        menuElement.put(KEY_ID, id);

        // adding each child node to HashMap key => value
        menuElement.put(KEY_TITLE, title);
        menuElement.put(KEY_DESCRIPTION, description);
        // Stored as text because each map holds only strings.
        menuElement.put(KEY_THUMB_URL, String.valueOf(drawableResId));
        // adding HashList to ArrayList
        menuList.add(menuElement);
    }

}
