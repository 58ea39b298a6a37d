/*
 * Binds a list of SheetName items to rows that each hold a title and a checkbox, reusing recycled
 * row views and keeping each item's selected flag in step with what its checkbox shows.
 */
package com.gallania.viewer.excel.sheetnames;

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

public class SheetNameAdapter extends ArrayAdapter<SheetName> {

	private int textViewResourceId;

	public SheetNameAdapter(Context context, int textViewResourceId, List<SheetName> items) {
		super(context, textViewResourceId, items);
		this.textViewResourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final SheetName item = getItem(position);
		LinearLayout viewToReturn;
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout id passed to the constructor must inflate to a LinearLayout that contains
			// R.id.title and R.id.checked; it is inflated without a parent.
			viewToReturn = (LinearLayout) li.inflate(textViewResourceId, null, false);
		} else {
			viewToReturn = (LinearLayout) convertView;
		}
		TextView titleTextView = (TextView) viewToReturn.findViewById(R.id.title);
		CheckBox chkBoxView = (CheckBox) viewToReturn.findViewById(R.id.checked);
		// The listener is set again on every bind, so a recycled checkbox toggles the item it now
		// shows rather than the one it showed before.
		chkBoxView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				item.setSelected(!item.isSelected());
			}
		});

		titleTextView.setText(item.getName());
		// The checkbox state is set from the model on every bind, so a reused view never keeps the
		// previous item's tick.
		chkBoxView.setChecked(item.isSelected());
		return viewToReturn;
	}
}
