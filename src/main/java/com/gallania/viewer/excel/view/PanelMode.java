package com.gallania.viewer.excel.view;

/**
 * Identify the different state (mode) possible for a panel component
 */
public enum PanelMode {
    /**
     * A panel holds one of these modes at a time.
     */
    NONE,
    SINGLE_CELL_EDIT,
    RANGE_SELECTION,
    RANGE_CELLS_EDIT,
    FORMULA_EDIT;
}
