package com.velnonex.ibis.plugins.complexlookup.core.module.model.processingrules;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Stores the information of a ComplexLookup Task Action Table.
 * 
 */
public class TaskActionTable {

  private static final String ATTRIBUTE_NAME_POS = "pos";
  private static final String ATTRIBUTE_NAME_NAME = "name";
  private static final String ATTRIBUTE_NAME_COL = "col";
  private static final String ATTRIBUTE_NAME_FIXED = "fixed";
  private static final String ELEMENT_NAME_TABLE = "Table";

  /**
   * Fields start empty, matching the parse defaults, so a missing attribute or a null element
   * gives the same state as the default constructor.
   */
  private String fFixed = "";
  private String fColumn = "";
  private String fName = "";
  private String fPosition = "";

  public TaskActionTable() {}

  /**
   * Constructor.
   * 
   * @param tableElement - the table element to parse.
   */
  public TaskActionTable(final Element tableElement) {
    parse(tableElement);
  }

  /**
   * Creates the xml representation of this Task Action Table.
   * 
   * @return the xml representation of this Task Action Table.
   */
  public Element asXML() {
    final Element tableElement = DocumentHelper.createElement(ELEMENT_NAME_TABLE);
    // All four attributes are written on every call, even when empty. The position is kept as a
    // string and is never checked as a number.
    tableElement.addAttribute(ATTRIBUTE_NAME_POS, getPosition());
    tableElement.addAttribute(ATTRIBUTE_NAME_NAME, getName());
    tableElement.addAttribute(ATTRIBUTE_NAME_COL, getColumn());
    tableElement.addAttribute(ATTRIBUTE_NAME_FIXED, getFixed());
    return tableElement;
  }

  /**
   * Retrieves the column of this Task Action Table.
   * 
   * @return the column.
   */
  public String getColumn() {
    return fColumn;
  }

  /**
   * Retrieves the fixed value of this Task Action Table.
   * 
   * @return the fixed value.
   */
  public String getFixed() {
    return fFixed;
  }

  /**
   * Retrieves the name of this Task Action Table.
   * 
   * @return the name of this Task Action Table.
   */
  public String getName() {
    return fName;
  }

  /**
   * Retrieves the position of this Task Action Table.
   * 
   * @return the position of this Task Action Table.
   */
  public String getPosition() {
    return fPosition;
  }

  /**
   * Parses the given Task Action Table element.
   * 
   * @param tableElement - the element to parse.
   */
  private void parse(final Element tableElement) {
    if (tableElement == null) {
      return;
    }

    // Each missing attribute becomes an empty string, so the getters never return null after
    // parsing.
    setPosition(tableElement.attributeValue(ATTRIBUTE_NAME_POS, ""));
    setName(tableElement.attributeValue(ATTRIBUTE_NAME_NAME, ""));
    setColumn(tableElement.attributeValue(ATTRIBUTE_NAME_COL, ""));
    setFixed(tableElement.attributeValue(ATTRIBUTE_NAME_FIXED, ""));
  }

  /**
   * Sets the column of this Task Action Table.
   * 
   * @param column - the column.
   */
  public void setColumn(final String column) {
    fColumn = column;
  }

  /**
   * Sets the fixed value of this Task Action Table.
   * 
   * @param fixed - the fixed value.
   */
  public void setFixed(final String fixed) {
    fFixed = fixed;
  }

  /**
   * Sets the name of this Task Action Table.
   * 
   * @param name - the name of this Task Action Table.
   */
  public void setName(final String name) {
    fName = name;
  }

  /**
   * Sets the position of this Task Action Table.
   * 
   * @param position - the position of this Task Action Table.
   */
  public void setPosition(final String position) {
    fPosition = position;
  }
}
