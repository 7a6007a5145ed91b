/*
 * Turns a property value into the single line of text shown in a property sheet cell, picking the
 * format by the value's runtime type. Any other type, including null and Boolean, gives an empty
 * string.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.formatter.ISO8601DateFormat;
import com.velnonex.ibis.utils.property.type.SelectPropertyModel;

import java.text.NumberFormat;
import java.util.Date;

public class RendererHelper {

    public static String convertToString( Object value){
        if (value instanceof Date) {
            return new ISO8601DateFormat().format((Date) value);
        }
        if (value instanceof String) {
            String val = (String) value;
            int nlIndex = val.indexOf("\n");
            if(nlIndex != -1){ // have only the first line be shown
                // For example "first\nsecond" becomes "first ...".
                val = val.substring( 0, nlIndex) + " ...";
            }
            return val;
        }
        if((value instanceof Double) || (value instanceof Integer) || (value instanceof Long)){
            // Uses default-locale formatting with grouping; for example, 1234.5 prints as 1,234.5
            // in an English locale.
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMinimumFractionDigits( 0);
            return nf.format( value);
        }
        if(value instanceof SelectPropertyModel){
            SelectPropertyModel model = (SelectPropertyModel)value;
            String text = BasePanel.getLangString(model.getSelectedItem());
            //use the value instead of the label if key is not found
            if(" ".equals(text)){
                // The raw selected item is used when the language lookup gives back a single
                // space.
                text = model.getSelectedItem();
            }
            return text;
        }
        return "";
    }

}
