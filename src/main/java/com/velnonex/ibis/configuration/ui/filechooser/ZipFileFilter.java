package com.velnonex.ibis.configuration.ui.filechooser;

import com.velnonex.ibis.configuration.utils.BasePanel;

/**
 * A file filter which only allows zip files.
 *
 */
public class ZipFileFilter extends IBISFileFilter {

    public static final String FILE_EXTENSION_ZIP = ".zip";

    public ZipFileFilter() {
        // One extension. The description gets " (*.zip)" appended.
        super(new String[] {FILE_EXTENSION_ZIP}, BasePanel.getLangString("FileChooser.zipFiles"));
    }
}
