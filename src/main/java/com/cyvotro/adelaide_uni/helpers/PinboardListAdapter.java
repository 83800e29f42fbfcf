package com.cyvotro.adelaide_uni.helpers;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvotro.adelaide_uni.R;
import com.cyvotro.adelaide_uni.globals.ApplicationGlobals;
import com.cyvotro.adelaide_uni.item_models.ElockerItem;
import com.squareup.picasso.Picasso;

/**
 * Adapter class which handles populating the contents of the Pinboard list.
 */
public class PinboardListAdapter extends ArrayAdapter<String> {

    /**
     * Rows are built from appglobals.eLockerItemsList rather than from the adapter's own data, and
     * getCount reads from that list too.
     */
    Context context;
    private ApplicationGlobals appglobals; // application variables

    public PinboardListAdapter(Context context) {
        super(context, R.layout.pinboard_item_row_layout);
        this.context = context;
        this.appglobals = (ApplicationGlobals) context.getApplicationContext();
    }

    // Return a view object with the specified list item.
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated every time because convertView is never reused.
        View rowView = inflater.inflate(R.layout.pinboard_item_row_layout, parent, false);

        // Declare UI controls
        TextView txtHeading = (TextView) rowView.findViewById(R.id.txtTitle);
        TextView txtSummary = (TextView) rowView.findViewById(R.id.txtDetails);
        ImageView imagePreview = (ImageView) rowView.findViewById(R.id.imgPreview);
        LinearLayout layoutPinboardItem = (LinearLayout) rowView.findViewById(R.id.layoutPinboardItem);

        // The list is read by position, so it must not shrink between getCount and getView, or get
        // throws.
        if(appglobals.eLockerItemsList != null) {
            ElockerItem thisELockerItem = appglobals.eLockerItemsList.get(position);

            // Display the default name if the object does not specify templateData
            txtHeading.setText(thisELockerItem.getName());
            // Any templateData replaces the name, even when its title is null.
            if(thisELockerItem.templateData != null) {
                // Display the title of the template-item if available
                txtHeading.setText(thisELockerItem.templateData.getTitle());
                // Display the summary if available
                if(thisELockerItem.templateData.getSummary() != null){
                    // The summary stays in its layout-defined visibility unless a summary exists.
                    txtSummary.setText(thisELockerItem.templateData.getSummary());
                    txtSummary.setVisibility(View.VISIBLE);
                }
            }

            txtHeading.setSelected(true);
            // Display the image preview if available
            if(thisELockerItem.getPreviewUrl() != null && !thisELockerItem.getPreviewUrl().isEmpty()) {
                // Use Picasso to load the image from the web, fit scale, and center adjust
                Picasso.with(context)
                        .load(thisELockerItem.getPreviewUrl())
                        .placeholder(appglobals.getIconTypeResourceID(thisELockerItem.getName()))
                        .fit()
                        .centerCrop()
                        .into(imagePreview);
            }
        }

        // setClipToOutline exists only from API 21.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutPinboardItem.setClipToOutline(true);
        }
        return rowView;
    }

    @Override
    public int getCount() {
        return appglobals.eLockerItemsList == null ? 0 : appglobals.eLockerItemsList.size();
    }
}
