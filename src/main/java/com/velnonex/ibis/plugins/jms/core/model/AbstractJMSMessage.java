package com.velnonex.ibis.plugins.jms.core.model;

/**
 * Abstract superclass for all JMS messages
 */
public abstract class AbstractJMSMessage {

  /**
   * Name of the root element
   */
  public static final String JMS_ELEMENT_NAME = "jms";

  /**
   * Name of a map element
   */
  public static final String MAP_ELEMENT_NAME = "map";

  /**
   * Name of an entry element
   */
  public static final String ENTRY_ELEMENT_NAME = "entry";

  /**
   * Name of the key attribute
   */
  public static final String ATTRIBUTE_NAME_KEY = "key";

  /**
   * Name of the null attribute
   */
  public static final String ATTRIBUTE_NAME_NULL = "null";
}
