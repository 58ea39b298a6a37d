/*
 * A mutable set of font attributes with getters and setters and no other logic. The only derived
 * value is getFontHeight, which converts the height in points into twentieths of a point.
 */
package com.gallania.viewer.excel.view.applyer.font;

/**
 * The attributes of a font, copied so that they can be changed before the matching font is
 * looked up.
 */
public class FontProperties {
    private short boldweight;
    private int charSet;
    private short color;
    /**
     * In whole points; getFontHeight multiplies it by 20.
     */
    private short fontHeightInPoints;
    private String fontName;
    private boolean italic;
    private boolean strikeout;
    private short typeOffset;
    private byte underline;

    public short getBoldweight() {
        return boldweight;
    }

    public void setBoldweight(short boldweight) {
        this.boldweight = boldweight;
    }

    public void setCharSet(int charSet) {
        this.charSet = charSet;
    }

    public short getColor() {
        return color;
    }

    public void setColor(short color) {
        this.color = color;
    }

    public short getFontHeightInPoints() {
        return fontHeightInPoints;
    }

    public void setFontHeightInPoints(short fontHeightInPoints) {
        this.fontHeightInPoints = fontHeightInPoints;
    }

    /**
     * The height in twentieths of a point, as fonts are looked up.
     */
    public short getFontHeight() {
        // For example, 11 points gives 220. The product is cast to short, so it stays exact only
        // up to 1638 points (32760).
        return (short) (fontHeightInPoints * 20);
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean isStrikeout() {
        return strikeout;
    }

    public void setStrikeout(boolean strikeout) {
        this.strikeout = strikeout;
    }

    public short getTypeOffset() {
        return typeOffset;
    }

    public void setTypeOffset(short typeOffset) {
        this.typeOffset = typeOffset;
    }

    public byte getUnderline() {
        return underline;
    }

    public void setUnderline(byte underline) {
        this.underline = underline;
    }
}
