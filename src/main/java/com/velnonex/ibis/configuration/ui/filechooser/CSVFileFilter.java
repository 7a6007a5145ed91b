package com.velnonex.ibis.configuration.ui.filechooser;

import com.velnonex.ibis.configuration.utils.BasePanel;

/**
 * This class is a file filter for the JFileChooser. It does file filtering by extension.
 * It displays all files which have the extension *.csv (comma separated values).
 */
public class CSVFileFilter extends IBISFileFilter {
  /**
   * Includes the leading dot, as the chooser appends it unchanged to file names.
   */
  public static final String FILE_EXTENSION_CSV = ".csv"; //$NON-NLS-1$

  /**
   * Creates a new CSVFileFilter.
   */
  public CSVFileFilter() {
    // This single-extension constructor makes ".csv" the extension applied in save dialogs.
    super(FILE_EXTENSION_CSV, BasePanel.getLangString("REWizardExportCSVFilesDescription")); //$NON-NLS-1$

  }
}
