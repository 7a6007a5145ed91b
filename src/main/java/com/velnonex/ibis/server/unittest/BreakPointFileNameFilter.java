package com.velnonex.ibis.server.unittest;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filter to get only files which are breakpoints referring to the selected stream. 
 * 
 *
 */
public class BreakPointFileNameFilter implements FilenameFilter {

  /** no from or to module id */
  public static final String NO_MODULE_ID = "-1";
  
  /** variable stream extension */
  public static final String FILE_EXTENSION_VARIABLE_STREAM = "wfsp";
  
  /** from module id for filter */
  private String fromModuleID = NO_MODULE_ID;
  
  /** to module id for filter */
  private String toModuleID = NO_MODULE_ID;
  
  /**
   * Constructor. 
   * 
   * @param aFromModuleID from module id for filter
   * @param aToModuleID to module id for filter
   */
  public BreakPointFileNameFilter(String aFromModuleID, String aToModuleID){
    fromModuleID = aFromModuleID;
    toModuleID = aToModuleID;
  } // end constructor

  /**
   * {@inheritDoc}
   *   
   * <p>Tests if a specific file should be included.</p>
   * 
   * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
   */
  @Override
  public boolean accept(File aDir, String aName) {
    File checkFile = new File(aDir, aName);
    // Directories and missing entries are rejected before any name check.
    if(!checkFile.isFile()){
      return false;
    }
    
    // The "-1" sentinel is overwritten in the field itself, so this change persists for later
    // calls on the same filter.
    if(NO_MODULE_ID.equals(fromModuleID)){
      fromModuleID = "";
    }

    if(NO_MODULE_ID.equals(toModuleID)){
      toModuleID = "";
    }
    
    // For example, from "3" and to "-1" give "3.", and from "-1" and to "7" give ".7".
    String breakPointPrefix = fromModuleID + "." + toModuleID; 
    
    if( aName.startsWith(breakPointPrefix) ) {
      if(isDataStreamFile(aName)){
        return true;
      }
    } // end if

    return false;
  }
  
  /**
   * True for every name not ending in "wfsp", including names with no extension. The check has no
   * dot, so "xwfsp" is also excluded.
   */
  private boolean isDataStreamFile(String aFileName) {
    if( aFileName.endsWith(FILE_EXTENSION_VARIABLE_STREAM)) {
      return false;
    } else {
      // no variable stream
      return true;
    } // end else
  }
  
} // endclass
