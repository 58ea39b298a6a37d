/*
 * Fills a grid with one image per entry of Constants.CHART_TYPES_ID, returns the tapped entry to
 * the caller, and finishes.
 */
package com.gallania.viewer.excel.view.chart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.gallania.viewer.excel.R;

/**
 * Shows the chart types; the one tapped goes back as the int extra "ID", its drawable id.
 */
public class PickGraphTypeActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.charts_chooser);

        GridView grid = (GridView) findViewById(R.id.gridview);
        grid.setAdapter(new BaseAdapter() {
            public int getCount() {
                // The array drives the whole grid: its length is the cell count, and each entry
                // serves as the item, the item id and the image shown.
                return Constants.CHART_TYPES_ID.length;
            }

            public Object getItem(int position) {
                return Constants.CHART_TYPES_ID[position];
            }

            public long getItemId(int position) {
                return Constants.CHART_TYPES_ID[position];
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is reused when it is already an ImageView; otherwise a new one
                // is made, so scrolling does not create a view for every cell.
                ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(PickGraphTypeActivity.this);
                image.setImageResource(Constants.CHART_TYPES_ID[position]);
                return image;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes the same array, so the value returned is the one drawn in
                // the tapped cell.
                setResult(RESULT_OK, new Intent().putExtra("ID", Constants.CHART_TYPES_ID[position]));
                finish();
            }
        });
    }
}
