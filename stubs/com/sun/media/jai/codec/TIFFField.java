// Stand-in for JAI's TIFF codec (com.sun.media.jai.codec), which no package registry serves; it hands on to the JDK's ImageIO TIFF plugin:
// a field (tag, type, values) of a TIFF directory; values as in the JDK's TIFFField (long[][] for rationals, char[] for shorts).
package com.sun.media.jai.codec;

import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFTag;

public class TIFFField {
    public static final int TIFF_SHORT = TIFFTag.TIFF_SHORT;
    public static final int TIFF_RATIONAL = TIFFTag.TIFF_RATIONAL;
    final javax.imageio.plugins.tiff.TIFFField field;

    TIFFField(javax.imageio.plugins.tiff.TIFFField field) {
        this.field = field;
    }

    public TIFFField(int tag, int type, int count, Object data) {
        // As JAI, only the first count values are taken; the JDK's field wants an array of exactly count values.
        if (data.getClass().isArray() && java.lang.reflect.Array.getLength(data) > count) {
            Object values = java.lang.reflect.Array.newInstance(data.getClass().getComponentType(), count);
            System.arraycopy(data, 0, values, 0, count);
            data = values;
        }
        TIFFTag known = BaselineTIFFTagSet.getInstance().getTag(tag);
        // Unlike JAI, which takes any type, the JDK field throws IllegalArgumentException when a
        // baseline tag does not allow the given type.
        this.field = new javax.imageio.plugins.tiff.TIFFField(known != null ? known : new TIFFTag("Tag" + tag, tag, 1 << type), type, count, data);
    }

    public int getTag() { return field.getTagNumber(); }
    public long[] getAsRational(int index) { return field.getAsRational(index); }
    public char[] getAsChars() { return field.getAsChars(); }
}
