package com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model;

import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

/**
 * This class describes a partner in the partner management with its fields and the workflows it references
 * <p>
 * <b>Example:</b>
 * </p>
 *
 * <pre>
 * &lt;Property key="Partner" type="Map"&gt;
 *    &lt;!-- partner data --&gt;
 * &lt;/Property&gt;
 * </pre>
 * <p>
 * Explanation:
 * </p>
 * <ul>
 * <li>List element <i>Partners</i> in the map property <i>PartnerManagementSettings</i></li>
 * <li>Each element below describes a partner:
 * <ul>
 * <li>The keys of the list elements are <b>Partner</b>.</li>
 * <li>The information about the partner is stored in the map property <i>Partner</i>.</li>
 * </ul>
 * </ul>
 */
public class Partner {

  /**
   * all Fields for managing this partner and the values of these fields, e. g. Id, Name, Upload Port, Download URL
   */
  private final Fields fields;

  /** all referenced workflows of this partner */
  private final ReferencedWorkflows referencedWorkflowsSettings;

  /**
   * Both parts are always created, so getFields and getReferencedWorkflows never return null.
   */
  public Partner() {
    this.fields = new Fields();
    this.referencedWorkflowsSettings = new ReferencedWorkflows();
  }

  /**
   * read the fields and the referenced workflows of this partner from the property
   *
   * @param partnerProperty the property to read the data from
   */
  public Partner(IBISProperty partnerProperty) {
    this();
    // Input that is not a MapProperty named "Partner" yields an empty partner instead of an error.
    if (partnerProperty instanceof MapProperty && "Partner".equals(partnerProperty.getName())) {
      MapProperty partnerMap = (MapProperty) partnerProperty;
      fields.setValuesFrom(partnerMap);
      referencedWorkflowsSettings.setValuesFrom(partnerMap);
    }
  }

  /**
   * write the fields and the referenced workflows of this partner to the property
   *
   * @param partnersProperty the property to write the data to
   */
  public void saveTo(ListProperty partnersProperty) {
    // Each call appends a new Partner map, so saving twice into one list stores this partner
    // twice.
    MapProperty partnerMap = new MapProperty("Partner");
    fields.setValuesTo(partnerMap);
    referencedWorkflowsSettings.setValuesTo(partnerMap);
    partnersProperty.addProperty(partnerMap);
  }

  /**
   * Returns the live Fields object. Edits through it change this partner.
   */
  public Fields getFields() {
    return fields;
  }

  public ReferencedWorkflows getReferencedWorkflows() {
    return referencedWorkflowsSettings;
  }
}
