/*
 * Mutable holder for one name/value pair of the parameter table; the constructor and the setters
 * store values as given, including null.
 */
package com.velnonex.ibis.configuration.oauth2.ui;

/**
 * One row of the OAuth2 parameter table: a parameter name and its value.
 */
public class OAuth2ParameterTableRow {
  private String name;
  private String value;

  public OAuth2ParameterTableRow(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public String getValue() { return value; }
  public void setValue(String value) { this.value = value; }
}
