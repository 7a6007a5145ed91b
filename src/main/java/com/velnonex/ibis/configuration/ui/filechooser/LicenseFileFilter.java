/*
 * Accepts directories plus .xml and .zip files; the label is the looked-up description followed by
 * " (*.xml, *.zip)".
 */
package com.velnonex.ibis.configuration.ui.filechooser;

import com.velnonex.ibis.configuration.utils.BasePanel;

public class LicenseFileFilter extends IBISFileFilter {

    private static final String[] FILE_EXTENSIONS = {".xml",
        ".zip"};

    public LicenseFileFilter() {
        super(FILE_EXTENSIONS, BasePanel.getLangString("LicenzeFileFilterDescription"));
    }
}
