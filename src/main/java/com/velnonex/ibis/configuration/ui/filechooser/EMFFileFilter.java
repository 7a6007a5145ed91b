package com.velnonex.ibis.configuration.ui.filechooser;

import com.velnonex.ibis.configuration.utils.BasePanel;

/**
 * This class is a file filter for the JFileChooser. It does file filtering by extension.
 * It displays all files which have the extension *.emf
 */
public class EMFFileFilter extends IBISFileFilter {
  /**
   * Leading dot included; it is used verbatim as the save extension.
   */
  public static final String FILE_EXTENSION_EMF = ".emf";

  public EMFFileFilter() {
    super(FILE_EXTENSION_EMF, BasePanel.getLangString("FileChooser.emfFiles")); //$NON-NLS-1$
  }
}
