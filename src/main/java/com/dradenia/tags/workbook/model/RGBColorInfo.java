package com.dradenia.tags.workbook.model;

/**
 * Simple RGB color holder, independent from the POI lib.
 */
public class RGBColorInfo {

    private short[] triplet;

    public RGBColorInfo() {
        super();
    }

    public RGBColorInfo(short r, short g, short b) {
        triplet = new short[] { r, g, b };
    }

    public RGBColorInfo(short[] triplet) {
        this.triplet = triplet;
    }

    /**
     * Since Java BYTE is signed (therefore it is 0 to 127 and -128 back to -1)
     * and colors in HSSF is coded 0-255, it is necessary to convert the values.
     */
    public RGBColorInfo(byte[] triplet) {
        // Reads indices 1 to 3 and ignores index 0, so the array needs at least four entries.
        final short r = convertByteToShort(triplet[1]);
        final short g = convertByteToShort(triplet[2]);
        final short b = convertByteToShort(triplet[3]);
        this.triplet = new short[] { r, g, b };
    }

    private short convertByteToShort(byte b) {
        int i = b;
        // Example: -1 becomes 255, -128 becomes 128, and 127 stays 127.
        return (i < 0 ? (short) (i + 255 + 1) : (short) i);
    }

    /**
     * Returns the internal array, not a copy.
     */
    public short[] getTriplet() {
        return triplet;
    }

    public int getRed() {
        return triplet[0];
    }

    public int getGreen() {
        return triplet[1];
    }

    public int getBlue() {
        return triplet[2];
    }

}
