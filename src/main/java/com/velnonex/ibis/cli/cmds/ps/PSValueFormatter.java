/*
 * Adjusts process table cells for display: an empty node name is shown as "-", the start time is
 * turned from epoch milliseconds into ISO 8601 text, and all other columns are returned unchanged.
 */
package com.velnonex.ibis.cli.cmds.ps;

import com.velnonex.ibis.cli.utils.ValueFormatter;
import com.velnonex.ibis.utils.formatter.ISO8601DateTimeFormat;

import java.util.Date;

public class PSValueFormatter implements ValueFormatter {

    @Override
    public String getDisplayedValue(String originalValue, Integer columnIndex) {
        if (columnIndex.equals(PSColumnIndex.NODE_NAME.getIndex())){
            return nonEmptyValue(originalValue);
        }
        else if(columnIndex.equals(PSColumnIndex.START_TIME.getIndex())) {
            return formatTimestamp(originalValue);
        }
        return originalValue;
    }

    private String nonEmptyValue(String value) {
        if (value.equals("")) {
            return "-";
        }
        return value;
    }

    private String formatTimestamp(String value) {
        // value must be decimal milliseconds since the epoch, so "0" gives the epoch instant,
        // while empty or non-numeric text throws NumberFormatException to the caller.
        long startTime = Long.parseLong(value);
        return new ISO8601DateTimeFormat().format(new Date(startTime));
    }

}
