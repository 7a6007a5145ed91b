/*
 * Adjusts protocol table cells for display: an empty description is shown as "-", and every other
 * column passes through unchanged.
 */
package com.velnonex.ibis.cli.cmds.protocol;

import com.velnonex.ibis.cli.utils.ValueFormatter;

public class ProtocolValueFormatter implements ValueFormatter {

    @Override
    public String getDisplayedValue(String originalValue, Integer columnIndex) {
        // columnIndex must not be null; the int index is boxed for equals.
        if (columnIndex.equals(ProtocolColumnIndex.DESCRIPTION.getIndex())){
            return nonEmptyValue(originalValue);
        }
        return originalValue;
    }

    private String nonEmptyValue(String value) {
        // value must not be null; only the empty string is replaced.
        if (value.equals("")) {
            return "-";
        }
        return value;
    }

}
