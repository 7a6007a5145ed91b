// Stand-in for JAI's TIFF codec (com.sun.media.jai.codec), which no package registry serves; it hands on to the JDK's ImageIO TIFF plugin:
// the settings of a TIFF decoder: whether palette images are read as 16-bit (short) samples instead of their indices.
package com.sun.media.jai.codec;

public class TIFFDecodeParam {
    private boolean decodePaletteAsShorts;

    public void setDecodePaletteAsShorts(boolean value) { decodePaletteAsShorts = value; }
    public boolean getDecodePaletteAsShorts() { return decodePaletteAsShorts; }
}
