/*
 * Holds an immutable pair of row and column indexes.
 */
package com.gallania.viewer.excel.view;

/**
 * A cell position on the displayed sheet: row and column indexes.
 */
class Cel {
    final int r;
    final int c;

    Cel(int r, int c) {
        this.r = r;
        this.c = c;
    }
}
