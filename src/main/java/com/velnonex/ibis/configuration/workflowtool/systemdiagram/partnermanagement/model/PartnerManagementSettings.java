package com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramDrawElementValue;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

/**
 * This class describes all partner management informations
 * <p>
 * <b>Example:</b>
 * </p>
 *
 * <pre>
 * &lt;Property key="PartnerManagementSettings" type="Map"&gt;
 *    &lt;!-- available partner data fields --&gt;
 *    &lt;!-- possible referenceable workflows --&gt;
 *    &lt;Property key="ReferencableTWFs" type="List"&gt;
 *      &lt;Property key="Example Workflow" type="String"&gt;
 *        &lt;!-- id and module of the linked workflow will be saved in the attributes --&gt;
 *        &lt;Attribute key="id" type="String"&gt;1&lt;/Attribute&gt;
 *        &lt;Attribute key="moduleId" type="String"&gt;36&lt;/Attribute&gt;
 *      &lt;/Property&gt;
 *      &lt;!-- another referenceable workflow and so on --&gt;
 *    &lt;/Property&gt;
 *    &lt;!-- configured partners --&gt;
 * &lt;/Property&gt;
 * </pre>
 * <p>
 * Explanation:
 * </p>
 * <ul>
 * <li>A <i>Map</i> named <b>PartnerManagementSettings</b> in the property of the <b>partner management</b>.</li>
 * <li><b>2. Referenceable workflows</b>:
 * <ul>
 * <li>The referenceable workflows are saved in a <i>List</i> named <b>ReferencableTWFs</b> within the
 * <b>PartnerManagementSettings</b>.</li>
 * <li>The keys of the list entries are the names of the workflows.</li>
 * <li>A referenceable workflow is saved in a <i>String</i>, where every workflow has its own <b>id</b>, otherwise it
 * cannot be referenced by partners.</li>
 * <li>The id and the module id are saved in the attributes of the string properties.</li>
 * </ul>
 * </li>
 * </ul>
 */
public class PartnerManagementSettings {

  /** the property name where the partner management is configured */
  public static final String PARTNER_MANAGEMENT_PROPERTYNAME = "PartnerManagementSettings";

  /** a workflow and a module of the workflow, which can be referenced by a partner */
  private final ReferencableWorkflows referencableWorkflows = new ReferencableWorkflows();

  /**
   * all possible partner fields, e. g. ID, Name, Upload Port, Lastschriftvollmacht, ...
   */
  private final DefinedPartnerFields partnerFields = new DefinedPartnerFields();

  /** all configured partners */
  private final Partners partners = new Partners();

  /**
   * Starts with only the default fields Id and Name, no referenceable workflows and no partners.
   */
  public PartnerManagementSettings() {
  }

  /**
   * @param workflowModule the workflow which contains the partner management informations
   * @throws IllegalArgumentException if no partner management settings found in the given workflow module
   */
  public PartnerManagementSettings(final I_WorkflowModule workflowModule) {
    // Unlike the DrawElementValue constructor, which keeps the empty defaults, this constructor
    // throws when the settings are missing.
    if (!existSettings(workflowModule)) {
      throw new IllegalArgumentException("No partner management settings found!");
    }
    setValuesFrom(workflowModule.getProperties());
  }

  /**
   * @param drawElementValue the systemdiagram where the partner management settings should be located
   */
  public PartnerManagementSettings(final DrawElementValue drawElementValue) {
    if (existSettings(drawElementValue)) {
      // Reads from a copy of the element's properties. Changes reach the element only through
      // saveTo.
      IBISPropertyHandler propertyHandler = new IBISPropertyHandler(drawElementValue.getProperties().copy());
      setValuesFrom(propertyHandler);
    }
  }

  /**
   * Removes the partner management settings completely
   * 
   * @param drawElementValue
   */
  public static void removeSettings(final DrawElementValue drawElementValue) {
    // Does nothing when the element is null, has no properties, or has no partner management
    // settings.
    if (existSettings(drawElementValue)) {
      drawElementValue.getProperties().removeProperty(PARTNER_MANAGEMENT_PROPERTYNAME);
    }
  }

  /**
   * @param drawElementValue the element to check
   * @return TRUE, if this element contains my partner management settings
   */
  public static boolean existSettings(final DrawElementValue drawElementValue) {
    // The checks run in order, so getProperties is called only once hasProperties is true.
    return drawElementValue != null && drawElementValue.hasProperties()
        && drawElementValue.getProperties().containsProperty(PARTNER_MANAGEMENT_PROPERTYNAME);
  }

  /**
   * @param workflowModule the element to check
   * @return TRUE, if this element contains my partner management settings
   */
  public static boolean existSettings(final I_WorkflowModule workflowModule) {
    return workflowModule != null && workflowModule.hasProperties()
        && workflowModule.getProperties().containsProperty(PARTNER_MANAGEMENT_PROPERTYNAME);
  }

  /**
   * Checks if the partner management module is configured in a system diagram and has any configured referenceable
   * TWF
   *
   * @param systemDiagramDrawElementValue the systemdiagram to check
   * @return TRUE, the partner management module is configured in the given system diagram and has any configured
   *         referenceable TWF
   */
  public static boolean isPartnerManagementConfiguredAndHasReferencedTWFs(final SystemDiagramDrawElementValue systemDiagramDrawElementValue) {
    if (existSettings(systemDiagramDrawElementValue)) {
      // Builds the complete settings, including fields and partners, although only the
      // referenceable workflows are checked.
      final PartnerManagementSettings partnerManagementSettings = new PartnerManagementSettings(systemDiagramDrawElementValue);
      if (!partnerManagementSettings.getReferencableWorkflows().isEmpty()) {
        return true;
      }
    }
    return false;
  }

  /**
   * read all defined partner fields, all configured referencable TWFs AND all partners from the property
   *
   * @param props the property to read the data from
   */
  public void setValuesFrom(IBISPropertyHandler props) {
    // Expects the entry to be present and to be a MapProperty. The workflow-module constructor
    // checks this with existSettings before calling.
    MapProperty partnerManagementProperty = (MapProperty) props.get(PARTNER_MANAGEMENT_PROPERTYNAME);

    // Only the defined fields are cleared before reading. Workflows and partners are appended, so
    // reading twice into one object duplicates them.
    partnerFields.setValuesFrom(partnerManagementProperty);
    referencableWorkflows.setValuesFrom(partnerManagementProperty);
    partners.setValuesFrom(partnerManagementProperty);
  }

  public DefinedPartnerFields getDefinedPartnerFields() {
    return partnerFields;
  }

  public ReferencableWorkflows getReferencableWorkflows() {
    return referencableWorkflows;
  }

  public Partners getPartners() {
    return partners;
  }

  /**
   * write all informations to the {@link DrawElementValue}
   * 
   * @param drawElementValue the systemdiagram where the partner management settings should be located
   */
  public void saveTo(final DrawElementValue drawElementValue) {
    drawElementValue.getProperties().setProperty(asMapProperty());
  }

  /**
   * Creates the {@link MapProperty}
   * 
   * @return the partner management settings as mapproperty
   */
  public MapProperty asMapProperty() {
    // Parts that are empty write no key. PartnerFields is normally always written, because the
    // defaults Id and Name are added back on every read.
    MapProperty partnerManagementSettingsProperty = new MapProperty(PARTNER_MANAGEMENT_PROPERTYNAME);
    partnerFields.setValuesTo(partnerManagementSettingsProperty);
    referencableWorkflows.setValuesTo(partnerManagementSettingsProperty);
    partners.setValuesTo(partnerManagementSettingsProperty);
    return partnerManagementSettingsProperty;
  }
}
