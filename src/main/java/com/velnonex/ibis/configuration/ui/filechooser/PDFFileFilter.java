/*
 * The single-extension constructor wraps .pdf in a one-element array, so only directories and .pdf
 * files pass.
 */
package com.velnonex.ibis.configuration.ui.filechooser;

import com.velnonex.ibis.configuration.utils.BasePanel;

public class PDFFileFilter extends IBISFileFilter {

    public static final String FILE_EXTENSION_PDF = ".pdf";

    public PDFFileFilter() {
        super(FILE_EXTENSION_PDF, BasePanel.getLangString("FileChooser.pdfFiles"));
    }
}
