/*
 * Builds a menu item that tests can pass straight to onContextItemSelected, carrying a list row
 * position as its menu info.
 */
package com.gallania.viewer.excel.view;

import org.robolectric.fakes.RoboMenuItem;

import android.view.ContextMenu.ContextMenuInfo;
import android.widget.AdapterView;

/** A context menu item chosen on a list row. */
public class RoboContextItem extends RoboMenuItem {
    private final int position;

    private RoboContextItem(int id, int position) {
        super(id);
        this.position = position;
    }

    public static RoboContextItem at(int id, int position) {
        return new RoboContextItem(id, position);
    }

    @Override
    public ContextMenuInfo getMenuInfo() {
        // No target view is given. Both position and id are set to the row position, so handlers
        // reading either one get the row.
        return new AdapterView.AdapterContextMenuInfo(null, position, position);
    }
}
