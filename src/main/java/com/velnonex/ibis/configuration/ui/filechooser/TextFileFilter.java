/*
 * Accepts directories and .txt or .text files; the filter's label is the looked-up text followed
 * by " (*.txt, *.text)".
 */
package com.velnonex.ibis.configuration.ui.filechooser;

import com.velnonex.ibis.configuration.utils.BasePanel;

public class TextFileFilter extends IBISFileFilter {

    public static final String FILE_EXTENSION_TXT = ".txt";
    public static final String FILE_EXTENSION_TEXT = ".text";

    public TextFileFilter() {
        super(new String[] {FILE_EXTENSION_TXT, FILE_EXTENSION_TEXT}, BasePanel.getLangString("FileChooser.allTextFiles"));
    }
}
