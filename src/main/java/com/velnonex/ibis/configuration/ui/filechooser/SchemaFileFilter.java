package com.velnonex.ibis.configuration.ui.filechooser;

import com.velnonex.ibis.configuration.utils.BasePanel;

/**
 * A file filter which only allows xsd, xs and dtd files.
 *
 */
public class SchemaFileFilter extends IBISFileFilter {

    public static final String FILE_EXTENSION_XSD = ".xsd";
    public static final String FILE_EXTENSION_XS = ".xs";

    public SchemaFileFilter() {
        // Same schema extensions as XsdFileFilter, plus ".dtd", which has no named constant.
        super(new String[] {FILE_EXTENSION_XSD, FILE_EXTENSION_XS, ".dtd"},
                BasePanel.getLangString("SchemaFilesDescription"));
    }
}
