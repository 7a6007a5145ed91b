package com.velnonex.ibis.configuration.ui.filechooser;

import com.velnonex.ibis.configuration.utils.BasePanel;

/**
 * This class is a file filter for the JFileChooser. It does file filtering by extension.
 * It displays all files which have the extension *.dtd (Document Type Definition).
 * <p>
 * The file extension for this kind of filter is ".dtd".
 */
public class DtdFileFilter extends IBISFileFilter {
  /**
   * Leading dot included; in a save dialog it is appended to the typed name as is.
   */
  public static final String FILE_EXTENSION_DTD = ".dtd"; //$NON-NLS-1$

  /**
   * Creates a new DtdFileFilter.
   */
  public DtdFileFilter() {
    // The description comes from the language resources under "DTDFilesDescription".
    super(FILE_EXTENSION_DTD, BasePanel.getLangString("DTDFilesDescription")); //$NON-NLS-1$

  }
}
