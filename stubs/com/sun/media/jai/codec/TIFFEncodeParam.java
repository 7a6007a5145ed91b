// Stand-in for JAI's TIFF codec (com.sun.media.jai.codec), which no package registry serves; it hands on to the JDK's ImageIO TIFF plugin:
// the settings of a TIFF encoder: the compression (a TIFF Compression tag value) and fields to add to each page.
package com.sun.media.jai.codec;

public class TIFFEncodeParam {
    public static final int COMPRESSION_NONE = 1;
    private int compression = COMPRESSION_NONE;
    private TIFFField[] extraFields;

    public void setCompression(int compression) { this.compression = compression; }
    public int getCompression() { return compression; }
    public void setExtraFields(TIFFField[] fields) { this.extraFields = fields; }
    public TIFFField[] getExtraFields() { return extraFields; }
}
