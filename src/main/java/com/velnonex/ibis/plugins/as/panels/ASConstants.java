/*
 * Shared keys and values that the AS wizard panels read and write in the connector model, such as
 * AS type, subtype and the CMS identifier flag.
 */
package com.velnonex.ibis.plugins.as.panels;

public interface ASConstants
{
  public static final String TYPE_1 = "1";
  public static final String TYPE_2 = "2";
  public static final String TYPE_3 = "3";

  public static final String SUBTYPE_MESSAGE = "Message";
  public static final String SUBTYPE_MDN = "MDN";

  public static final String AS_SUBTYPE = "ASSubtype";
  public static final String AS_TYPE = "ASType";

  public static final String AS_DEFAULT = TYPE_2;
  public static final String cmsIdentifier = "CMS.Algorithm.Identifier.Disabled";
  public static final boolean FALSE = false;
}
