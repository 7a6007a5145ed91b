package com.velnonex.ibis.server.backup.model.module;

/**
 * File structure information for IBIS module export/import
 * 
 */
public class ModuleFileConstants {

  /** directory below user's directory containing all module files */
  public static final String MODULE_DIR_NAME = "module"; //$NON-NLS-1$

  /**
   * Listing of all modules of a user, stored in the module directory.
   */
  public static final String MODULE_XML_FILE_NAME = "module.xml"; //$NON-NLS-1$

  private ModuleFileConstants() {
    super();
  }
}
