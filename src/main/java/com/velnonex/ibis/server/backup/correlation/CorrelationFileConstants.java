/*
 * Names the directory and file that hold correlation data inside backup archives, including the
 * older tmp/wsdlCorrelation location.
 */
package com.velnonex.ibis.server.backup.correlation;

import java.io.File;

public class CorrelationFileConstants {

  private CorrelationFileConstants() {
    //not to be instantiated
  }

  public static final String CORRELATION_DIR_NAME = "correlation";

  /**
   * Built with the platform separator, so this relative path matches the local file system. It is
   * read only by CorrelationSetRestore61.
   */
  public static final String CORRELATION_SETS_DIR_RELATIVE_PATH_61 = "tmp" + File.separator + "wsdlCorrelation";
  public static final String CORRELATION_SETS_FILE_NAME = "is_correlations.xml";
}
