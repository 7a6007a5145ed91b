/*
 * Accepts directories and .xsd or .xs files, the schema filter's set without .dtd, with label
 * suffix " (*.xsd, *.xs)".
 */
package com.velnonex.ibis.configuration.ui.filechooser;

import com.velnonex.ibis.configuration.utils.BasePanel;

public class XsdFileFilter extends IBISFileFilter {

    public static final String FILE_EXTENSION_XSD = ".xsd";
    public static final String FILE_EXTENSION_XS = ".xs";

    public XsdFileFilter() {
        super(new String[] {FILE_EXTENSION_XSD, FILE_EXTENSION_XS}, BasePanel.getLangString("XMLSchemaFilesDescription"));
    }
}
