/*
 * Property keys shared by the wizard panel, which writes them, and TiffToolbox, which reads them,
 * plus the two original-file action values.
 */
package com.velnonex.ibis.plugins.tifftoolbox;

public class TiffToolboxOptions {

  public static final String RENAME_ACTION = "RENAME";
  public static final String DELETE_ACTION = "DELETE";
  public static final String DIRECTORY_OR_FILE = "tifftoolbox.DirectoryOrFile";
  public static final String ORIGINAL_FILES_ACTION = "tifftoolbox.originalFilesAction";
  public static final String COMPRESSION_METHOD = "tifftoolbox.compressionMethod";
}
