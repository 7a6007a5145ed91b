package com.velnonex.ibis.configuration.ui.filechooser;

import com.velnonex.ibis.configuration.utils.BasePanel;

/**
 * This class is a file filter for the JFileChooser. It does file filtering by extension.
 * It displays all files which have the extension *.xls (Excel document)
 */
public class ExcelFileFilter extends IBISFileFilter {
  public static final String FILE_EXTENSION_XLS = ".xls";

  public ExcelFileFilter() {
    // A one-element array, so ".xls" is both the only filter match and the extension used when
    // saving.
    super(new String[]{FILE_EXTENSION_XLS},
          BasePanel.getLangString("FileChooser.excelFiles")); //$NON-NLS-1$

  }
}
