/*
 * Restricts a file chooser to directories plus .jpg and .jpeg files, labelled with the looked-up
 * text followed by " (*.jpg, *.jpeg)".
 */
package com.velnonex.ibis.configuration.ui.filechooser;

import com.velnonex.ibis.configuration.utils.BasePanel;

public class JPEGFileFilter extends IBISFileFilter {

    public static final String FILE_EXTENSION_JPG = ".jpg";
    public static final String FILE_EXTENSION_JPEG = ".jpeg";

    public JPEGFileFilter() {
        super(new String[] {FILE_EXTENSION_JPG, FILE_EXTENSION_JPEG}, BasePanel.getLangString("FileChooser.jpegFiles"));
    }
}
