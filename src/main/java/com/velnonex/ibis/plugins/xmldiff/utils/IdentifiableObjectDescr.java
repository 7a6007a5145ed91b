package com.velnonex.ibis.plugins.xmldiff.utils;

import java.util.HashMap;

/**
 * DTO for saving informations about an identifiable object within a xml file.
 *
 */
public class IdentifiableObjectDescr
{
  /** xpath of the object */
  public String objectPath = null;
  /**
   * xpath of the identifier within the object.
   * this xpath is relative the the root of the objiect.
   */
  public String relativeObjectIdPath = null;
  /** all namespaces of the related document */
  public HashMap<String, String> namespaces = null;

  /**
   * namespaces may be null, in which case no prefixes are bound. relativeObjectIdPath is evaluated
   * with each matched object node as its context.
   */
  public IdentifiableObjectDescr( String objectPath, String relativeObjectIdPath, HashMap<String, String> namespaces )
  {
    this.objectPath = objectPath;
    this.relativeObjectIdPath = relativeObjectIdPath;
    this.namespaces = namespaces;
  }
}
