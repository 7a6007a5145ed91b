/*
 * Reuses the directory editor with its chooser restricted to files only.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import javax.swing.JFileChooser;

public class ExternalFilePropertyEditor extends DirectoryEditor {

  public ExternalFilePropertyEditor() {
    super(JFileChooser.FILES_ONLY);
  }
}
