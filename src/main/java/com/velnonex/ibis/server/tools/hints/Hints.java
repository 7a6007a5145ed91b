/*
 * Holds fixed hint texts for the migration and restore tools. getIbisXmlHint inserts the given
 * directory path, in quotes, into the last sentence of its message.
 */
package com.velnonex.ibis.server.tools.hints;

/**
 * 
 * Hints provides access to specific hints relative to specific scenario.
 *
 */
public abstract class Hints {
  

  public static final String EDI_ID_FILE_HINT = "To migrate EDI IDs, please read the migration guide first.";
  
  public static String getIbisXmlHint(String ibisXmlPath){
    return "The velnonex settings file \"ibis.xml\" stored in the backup archive is not recovered automatically. " 
        + "If required, you have to restore and configure it manually. "
        + "Afterwards, copy the \"ibis.xml\" file to the directory \"" + ibisXmlPath + "\" of the node to be started first.";  
  }
}
