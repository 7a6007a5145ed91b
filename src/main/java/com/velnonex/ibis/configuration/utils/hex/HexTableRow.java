/*
 * Holds one line of the dump, sixteen hex strings and the matching text, and formats the offset
 * for a given row index.
 */
package com.velnonex.ibis.configuration.utils.hex;

import java.util.List;
import java.util.Vector;

public class HexTableRow {

    private String fText = "";

    /**
     * Starts with sixteen empty strings. A short last row therefore shows blank cells past its
     * data, and set stays in range for indexes 0 to 15.
     */
    private final List<String> fValueList = new Vector<String>(16);

    public HexTableRow() {
        super();
        initHexTableRow();
    }

    public String getText() {
        return fText;
    }

    public String getHexValueAt(int index) {
        final String value = fValueList.get(index);
        // Returned in upper case whatever case was stored.
        return value.toUpperCase();
    }

    private void initHexTableRow() {
        for (int i = 0; i < 16; ++i) {
            fValueList.add("");
        }
    }

    public void setText(String text) {
        fText = text;
    }

    public void setHexValueAt(int index, String hexString) {
        fValueList.set(index, hexString);
    }

    @Override
    public String toString() {
        // Writes two separators, then each hex value followed by a separator, then the text. A row
        // holding A and B gives ||41|42| followed by fourteen empty fields and AB.
        final StringBuilder builder = new StringBuilder();

        final String sep = "|";
        builder.append(sep);
        builder.append(sep);
        for (String value : fValueList) {
            builder.append(value);
            builder.append(sep);
        }

        builder.append(getText());

        return builder.toString();
    }

    /**
     * Evaluates offset of current row.
     */
    public String getOffset(int rowIndex) {
        // Each row covers 16 characters, so the offset is rowIndex * 16 in lower-case hex,
        // left-padded with zeros to 8 digits. Row 10 gives a0, shown as 000000a0.
        final String offset = Integer.toHexString(rowIndex * 16);

        final StringBuilder builder = new StringBuilder("");

        int diff = 8 - offset.length();
        if (diff > 0) {
            for (int i = 0; i < diff; ++i) {
                builder.append("0");
            }
        }
        builder.append(offset);

        return builder.toString();
    }

}
