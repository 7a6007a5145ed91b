// Stand-in for JAI's TIFF codec (com.sun.media.jai.codec), which no package registry serves; it hands on to the JDK's ImageIO TIFF plugin:
// the directory (tags) of one TIFF page.
package com.sun.media.jai.codec;

public class TIFFDirectory {
    private final javax.imageio.plugins.tiff.TIFFDirectory directory;

    TIFFDirectory(javax.imageio.plugins.tiff.TIFFDirectory directory) {
        this.directory = directory;
    }

    public boolean isTagPresent(int tag) { return directory.containsTIFFField(tag); }

    public TIFFField getField(int tag) {
        javax.imageio.plugins.tiff.TIFFField f = directory.getTIFFField(tag);
        return f == null ? null : new TIFFField(f);
    }
}
