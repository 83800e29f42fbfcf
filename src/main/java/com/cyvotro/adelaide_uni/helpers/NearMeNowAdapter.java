package com.cyvotro.adelaide_uni.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvotro.adelaide_uni.R;
import com.cyvotro.adelaide_uni.globals.ApplicationGlobals;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter which handles preparing the items in the Near Me Now Grid-view.
 */
public class NearMeNowAdapter extends BaseAdapter {

    /**
     * Views are only built when convertView is null; a recycled view is filled again for its new
     * position.
     */
    private static final String TAG = "NearMeNowAdapter";
    Context context;
    // List of beacons shown in the grid
    ArrayList<HashMap<String, Object>> localNearMeNowBeaconsList;
    protected ApplicationGlobals appglobals;

    // Constructor
    public NearMeNowAdapter(Context context, ArrayList<HashMap<String, Object>> nearMeNowBeaconsList) {
        this.context = context;
        appglobals = (ApplicationGlobals) context.getApplicationContext();
        localNearMeNowBeaconsList = nearMeNowBeaconsList;
    }

    @Override
    public int getCount() {
        // A null list is shown as an empty grid.
        return localNearMeNowBeaconsList == null ? 0 : localNearMeNowBeaconsList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns no item and id 0, so callers must read from the list by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View gridView;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // No recycled view is available
        if (convertView == null) {
            // Create a new view
            gridView = inflater.inflate(R.layout.near_me_now_grid_item, null);
        }

        // Reuse the recycled view
        else {
            // Passing a null parent to inflate means the item layout's root layout parameters are
            // ignored.
            gridView = convertView;
        }

        // A new or recycled view is filled with this position's beacon.
        // Initialise UI controls
        TextView textName = (TextView) gridView
                .findViewById(R.id.text_name);
        // Only loaded when previewUrl is not empty; "dummyURL" is passed to Picasso and fails
        // over to the error drawable.
        ImageView thumbImage = (ImageView) gridView
                .findViewById(R.id.image_thumb);

        // Retrieve the selected item from the local NearMeNowBeaconsList.
        HashMap<String, Object> beacon = localNearMeNowBeaconsList.get(position);

        // Extract the item 'name'
        String itemName = String.valueOf(beacon.get("name"));
        // Set the text view item content
        textName.setText(itemName);
        // Selected so that a marquee ellipsize setting in the layout can scroll the text.
        textName.setSelected(true);
        // Extract the 'previewUrl' value
        String beaconPreviewUrl = String.valueOf(beacon.get("previewUrl"));

        // A preview URL was extracted from the response
        if(!beaconPreviewUrl.isEmpty()) {
            // Use Picasso to load the image from the web, fit scale, and center adjust
            Picasso.with(context)
                    .load(beaconPreviewUrl)
                    .error(R.drawable.icon_empty_pinboard) // set the error thumb for images that cannot be loaded
                    .placeholder(R.drawable.icon_unknown)
                    .fit()
                    .centerCrop()
                    .into(thumbImage);
        } else {
            // Without a preview the cell shows the beacon icon, as a new cell does.
            Picasso.with(context).cancelRequest(thumbImage);
            thumbImage.setImageResource(R.drawable.icon_beacon);
        }
        return gridView;
    }

}
