package com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model;

import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * This class describes a list of all configured/existing partners
 * <p>
 * <b>Example:</b>
 * </p>
 *
 * <pre>
 * &lt;Property key="Partners" type="List"&gt;
 *    &lt;Property key="Partner" type="Map"&gt;
 *       &lt;Property key="Fields" type="Map"&gt;
 *          &lt;!-- partner data fields --&gt;
 *       &lt;/Property&gt;
 *       &lt;!-- referenced workflows of the partner --&gt;
 *    &lt;/Property&gt;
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
public class Partners {

  /**
   * all configured partners
   */
  private final List<Partner> partners = new ArrayList<Partner>();

  /**
   * read all configured partners from the property
   *
   * @param partnerManagementProperty the property to read the data from
   */
  public void setValuesFrom(MapProperty partnerManagementProperty) {
    // Without a Partners entry, the list stays as it is. Partners read here are appended to any
    // partners already present.
    if (partnerManagementProperty.containsProperty("Partners")) {
      ListProperty partnersProperty = (ListProperty) partnerManagementProperty.get("Partners");
      IBISProperty[] partnerProperties = partnersProperty.getPropertyArray();
      for (IBISProperty partnerProperty : partnerProperties) {
        // Every list entry becomes a partner, even one that is not a Partner map; such an entry
        // becomes an empty partner.
        addPartner(new Partner(partnerProperty));
      }
    }
  }

  /**
   * write all partner informations to the property
   *
   * @param partnerManagementSettingsProperty the property to write the data to
   */
  public void setValuesTo(MapProperty partnerManagementSettingsProperty) {
    // With no partners, no Partners key is written.
    if (!isEmpty()) {
      ListProperty partnersProperty = new ListProperty("Partners");
      for (Partner partnerData : partners) {
        partnerData.saveTo(partnersProperty);
      }
      partnerManagementSettingsProperty.setProperty(partnersProperty);
    }
  }

  /**
   * @return all partner information objects
   */
  public List<Partner> getAll() {
    // Returns the live list, so changes made through it act on this object.
    return partners;
  }

  /**
   * @return TRUE, if there are no partner information available
   */
  public boolean isEmpty() {
    return partners.isEmpty();
  }

  public void addPartner(final Partner newPartner) {
    partners.add(newPartner);
  }

  /**
   * @param id the id of the partner which should be found
   * @return the partner with the given id, NULL a partner with the given id does not exist
   */
  public Partner getPartnerById(String id) {
    if (!isEmpty()) {
      for (Partner partner : partners) {
        // The Id match ignores case, and the first hit wins, so with duplicate ids only the
        // earliest partner is found. A stored Id that is not a String throws ClassCastException.
        String partnerId = (String) partner.getFields().getFieldValue("Id");
        // partners without a stored Id field are skipped
        if (partnerId != null && partnerId.equalsIgnoreCase(id)) {
          return partner;
        }
      }
    }
    return null;
  }

  /**
   * Method used if a field is renamed
   */
  public void definedPartnerFieldRenamed(final String oldFieldName, final String newFieldName) {
    if (!isEmpty()) {
      for (Partner partner : partners) {
        // Applied to every partner. Partners without the old field are left unchanged.
        partner.getFields().renameField(oldFieldName, newFieldName);
      }
    }
  }

  /**
   * Method used if a field is deleted
   */
  public void definedPartnerFieldDeleted(final String fieldName) {
    if (!isEmpty()) {
      for (Partner partner : partners) {
        partner.getFields().deleteField(fieldName);
      }
    }
  }

  /**
   * Method used if a referenceable workflow is deleted
   *
   * @param referencableWorkflowId - id of deleted workflow
   */
  public void referencableWorkflowDeleted(final int referencableWorkflowId) {
    if (!isEmpty()) {
      for (Partner partner : partners) {
        // References are matched by the referenceable workflow's numeric id, not its name.
        partner.getReferencedWorkflows().deleteWorkflowReference(referencableWorkflowId);
      }
    }
  }
}
