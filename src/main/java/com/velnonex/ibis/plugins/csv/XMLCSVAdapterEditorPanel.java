/*
 * Adapts the shared adapter editor panel for the XML-CSV direction under the component name
 * XMLCSVClient. The options for ignoring too many or too few fields are locked, while the segment
 * delimiter at the end, the record delimiter and the fixed-length columns stay editable.
 */
package com.velnonex.ibis.plugins.csv;

/**
 * 
 * The Editor panel for this plugin.
 *
 */
public class XMLCSVAdapterEditorPanel extends AdapterEditorPanel {
    private static final long serialVersionUID = 1L;

    @Override
    public String getPluginName() {
        return "XML-CSV Adapter";
    }

    @Override
    protected boolean isAdapterIgnoreTooManyFieldsEditable() {
        return false;
    }

    @Override
    protected boolean isAdapterIgnoreTooLessFieldsEditable() {
        return false;
    }

    @Override
    protected boolean isSegmentDelimiterAtTheEndEditable() {
        return true;
    }

    @Override
    protected boolean isAdapterRecordDelimiterEditable() {
        return true;
    }

    @Override
    protected boolean isFixedLengthColumnsEditable() {
        return true;
    }

    @Override
    public String getComponentName() {
        return "XMLCSVClient";
    }

}
