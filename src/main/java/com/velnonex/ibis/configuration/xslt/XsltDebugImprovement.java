/*
 * Holds a process-wide Boolean flag through static accessors, and lazily creates one shared
 * instance on the first getObject call.
 */
package com.velnonex.ibis.configuration.xslt;

public class XsltDebugImprovement {

  private static volatile XsltDebugImprovement xsltObject = null;

  //For singleton instance of this class
  private XsltDebugImprovement() {

  }
  
  /**
   * Static, so the flag can be read and set without any instance.
   */
  private static Boolean isSet = false;
  
  public static void setIsSet(Boolean set){
    isSet = set;
  }
  
  public static Boolean getIsSet(){
    return isSet;
  }

  public static XsltDebugImprovement getObject() {
    if (xsltObject == null) {
      xsltObject = new XsltDebugImprovement();
    }

    return xsltObject;
  }
}
