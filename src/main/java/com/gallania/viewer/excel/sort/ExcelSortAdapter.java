/*
 * Binds ExcelSortColumn items to list rows inflated from the layout given at construction. Each
 * row shows the item's title and details, plus a check box tied to the item's selected flag.
 * Clicks write straight into the item, so the adapter's list holds the user's choices for whoever
 * reads it afterwards.
 */
package com.gallania.viewer.excel.sort;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallania.viewer.excel.R;

import java.util.List;

public class ExcelSortAdapter extends ArrayAdapter<ExcelSortColumn> {

    /**
     * The same layout id is passed to super and used here to inflate whole rows.
     */
    private int textViewResourceId;

    public ExcelSortAdapter(Context context, int textViewResourceId, List<ExcelSortColumn> items) {
        super(context, textViewResourceId, items);
        this.textViewResourceId = textViewResourceId;
    }

    /**
     * Rows may be recycled views, so every field and the listener are set again on each call.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ExcelSortColumn item = getItem(position);
        LinearLayout viewToReturn = null;
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so layout parameters from the root element of the XML are
            // not applied.
            viewToReturn = (LinearLayout) li.inflate(this.textViewResourceId, null, false);
        } else {
            viewToReturn = (LinearLayout) convertView;
        }

        TextView titleTextView = (TextView) viewToReturn.findViewById(R.id.sort_title);
        TextView detailsTextView = (TextView) viewToReturn.findViewById(R.id.sort_details);
        CheckBox chkBoxView = (CheckBox) viewToReturn.findViewById(R.id.sort_checked);

        // The listener is replaced on every bind, so it toggles the item now shown, not the one
        // the row first showed. The checkbox flips itself on click, so model and view stay in
        // step.
        chkBoxView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setSelected(!item.isSelected());
            }
        });

        // Title and details are resolved through the parent's context on every bind.
        titleTextView.setText(item.getTitle(parent.getContext()));
        detailsTextView.setText(item.getDetails(parent.getContext()));
        // setChecked does not fire the click listener, so binding never toggles the item.
        chkBoxView.setChecked(item.isSelected());

        return viewToReturn;
    }

}
