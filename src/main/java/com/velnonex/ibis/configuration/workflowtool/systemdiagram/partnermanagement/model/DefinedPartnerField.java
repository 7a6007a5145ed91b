/*
 * Mutable holder of the three field settings. getProperty builds a fresh property from the current
 * type and name on every call, so later setter changes affect only properties created afterwards.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model;

import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.type.IBISProperty;

/**
 * The definition of one partner field: its name, the type of its value (String, Integer, ...)
 * and whether it is shown as a column of the partner table.
 */
public class DefinedPartnerField {

  private boolean showInTable;

  private String name;

  /**
   * Passed unchanged to PropertyFactory as the property type.
   */
  private String type;

  public DefinedPartnerField(boolean showInTable, String name, String type) {
    this.showInTable = showInTable;
    this.name = name;
    this.type = type;
  }

  public boolean isShowInTable() {
    return showInTable;
  }

  public void setShowInTable(boolean showInTable) {
    this.showInTable = showInTable;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  /**
   * @return a new, empty property of this field's type, named like the field
   */
  public IBISProperty getProperty() {
    // Nothing is cached, so each call returns a new property.
    return PropertyFactory.createProperty(type, name);
  }
}
