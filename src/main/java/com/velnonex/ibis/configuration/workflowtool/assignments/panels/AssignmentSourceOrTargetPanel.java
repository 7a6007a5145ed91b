package com.velnonex.ibis.configuration.workflowtool.assignments.panels;

import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentParams;
import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;

import java.awt.Component;
import java.util.Map;

import javax.xml.namespace.QName;

import org.dom4j.Document;

/**
 * Interface for panels that handle the different assignment source and target data.
 */
public interface AssignmentSourceOrTargetPanel {

  /**
   * Gets parent panel
   */
  AbstractAssignmentPanel getParentPanel();

  /**
   * Gets assignment parameters
   */
  AssignmentParams getAssignmentParams();

  /**
   * Gets item label (e.g. used as item label in drop downs) for this source/target panel
   */
  String getItemLabel();

  /**
   * Validates current (and only current) dialog content
   */
  boolean isPanelDataValid();

  /**
   * Gets error message for this panel in invalid state.
   *
   * @return error message if this panel has invalid data
   */
  String getInvalidPanelDataErrorMsg();

  /**
   * Lets panel refresh content of variable combo box, if panel supports it.
   */
  void refreshVariableList();

  /**
   * return category of properties for category drop-down
   */
  String getPropertyCategory();

  /**
   * Gets sample xml to apply as context for configuration dialogs
   *
   * @return sample xml
   */
  Document getSampleXmlForContentType();

  /**
   * Get string representation of sample xml (as returned by
   * {@link #getSampleXmlForContentType()}) to display in edit dialog.
   *
   * @return string format of sample xml
   */
  String getSampleStringForContentType();

  /**
   * Get data to use in execution of xPath in assignment runtime.
   *
   * @param data context information currently available in assignment runtime
   * @return xml data to use in xpath execution
   */
  Document getValueForXPathExecution(AssignmentExecutionData data);

  /**
   * Clears data of this panel
   */
  void clearData();

  /**
   * Set panel to read-only
   */
  void setReadOnly();

  /**
   * return schema type of the 'from' element or atomic type (e.g. xsd:string)
   */
  QName getSchemaBaseType();

  /**
   * this is called as soon as the panel is activated.
   */
  void panelActivated();

  /**
   * Errors found while showing configuration data in this panel, mapped to the component concerned.
   *
   * @return {@link Map} of error message and {@link Component} combinations
   */
  Map<String, Component> getShowDataErrors();
}
