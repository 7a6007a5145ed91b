/*
 * Narrows chooser entries to directories and .png files, labelled as the description text plus "
 * (*.png)".
 */
package com.velnonex.ibis.configuration.ui.filechooser;

import com.velnonex.ibis.configuration.utils.BasePanel;

public class PNGFileFilter extends IBISFileFilter {

    public static final String FILE_EXTENSION_PNG = ".png";

    public PNGFileFilter() {
        super(new String[] {FILE_EXTENSION_PNG}, BasePanel.getLangString("FileChooser.pngFiles"));
    }
}
