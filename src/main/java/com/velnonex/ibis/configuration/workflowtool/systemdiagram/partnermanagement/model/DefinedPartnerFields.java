package com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model;

import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * This class describes a list of defined partner fields. A field describes the name and the type of the value which
 * belongs to the partner, e. g. Id, Name, Upload Port, Download URL
 * <p>
 * <b>Example:</b>
 * </p>
 *
 * <pre>
 * &lt;Property key="PartnerFields" type="List"&gt;
 *    &lt;Property key="Id" type="String" showInTable="true" fieldType="String"/&gt;
 *    &lt;Property key="Name" type="String" showInTable="true" fieldType="String"/&gt;
 *    &lt;Property key="Upload Port" type="String" showInTable="false" fieldType="Integer"/&gt;
 *    &lt;Property key="Download Port" type="String" showInTable="false" fieldType="Integer"/&gt;
 * &lt;/Property&gt;
 * </pre>
 * <p>
 * Explanation:
 * </p>
 * <ul>
 * <li>List element <i>PartnerFields</i> in the map property <i>PartnerManagementSettings</i></li>
 * <li>Each element below is a partner field:
 * <ul>
 * <li>The keys of the elements describe the names of the fields.</li>
 * <li>The attributes of the elements describe the following as given:
 * <ul>
 * <li><b><i>showInTable</i></b>: TRUE, if the gui should show the column of the field in the table. FALSE, if this
 * field is not necessary for the table.</li>
 * <li><b><i>fieldType</i></b>: the type of the values, e. g. String, Integer, ...</li>
 * </ul>
 * </li>
 * </ul>
 * </ul>
 */
public class DefinedPartnerFields {

  /**
   * a possible column in the partner table, e.g. Id, Name, ...
   */
  private final List<DefinedPartnerField> definedPartnerFields = new ArrayList<DefinedPartnerField>();

  /**
   * Every new instance starts with the two required fields Id and Name, so a freshly built list is
   * never empty.
   */
  public DefinedPartnerFields() {
    addDefaultPartnerFields();
  }

  /**
   * read all defined partner fields from the property
   *
   * @param partnerManagementSettingsProperty
   */
  public void setValuesFrom(MapProperty partnerManagementSettingsProperty) {
    // Clearing first keeps fields from an earlier read from mixing with the new ones. The defaults
    // are added back at the end of this method.
    definedPartnerFields.clear();
    // Without a PartnerFields entry, only the defaults Id and Name remain. The cast expects the
    // entry to be a ListProperty.
    if (partnerManagementSettingsProperty.containsProperty("PartnerFields")) {
      ListProperty partnerFieldsProperty = (ListProperty) partnerManagementSettingsProperty.get("PartnerFields");
      IBISProperty[] referencableTWFProperties = partnerFieldsProperty.getPropertyArray();
      for (IBISProperty partnerFieldIBISProperty : referencableTWFProperties) {
        String fieldName = partnerFieldIBISProperty.getName();
        // Boolean.valueOf gives true only for "true" in any letter case. Any other value, or a
        // missing one, hides the column.
        boolean showInTable = Boolean.valueOf(partnerFieldIBISProperty.getAttribute("showInTable"));
        String fieldType = partnerFieldIBISProperty.getAttribute("fieldType");
        addDefinedPartnerField(new DefinedPartnerField(showInTable, fieldName, fieldType));
      }
    }
    // Runs after the stored fields are added, so a stored Id or Name keeps its place and settings.
    // Only missing defaults are appended to the end.
    addDefaultPartnerFields();
  }

  /**
   * The partner fields Id(String) and Name(String) must exist
   */
  public void addDefaultPartnerFields() {
    // The name check ignores case, so a stored field named "ID" counts as Id and no second Id is
    // added.
    if (!existsFieldWithName("Id")) {
      addDefinedPartnerField(new DefinedPartnerField(true, "Id", "String"));
    }
    if (!existsFieldWithName("Name")) {
      addDefinedPartnerField(new DefinedPartnerField(true, "Name", "String"));
    }
  }

  /**
   * write all defined partner fields to the property
   *
   * @param partnerManagementSettingsProperty
   */
  public void setValuesTo(MapProperty partnerManagementSettingsProperty) {
    // With an empty list, nothing is written, and the target map is left untouched.
    if (!isEmpty()) {
      ListProperty partnerFieldsProperty = new ListProperty("PartnerFields");
      for (DefinedPartnerField definedPartnerField : definedPartnerFields) {
        // The property value stays empty. The name and the two attributes carry all the data, and
        // setValuesFrom reads them back.
        IBISProperty referencableTWFProperty = new StringProperty(definedPartnerField.getName(), "");
        referencableTWFProperty.setAttribute("showInTable", String.valueOf(definedPartnerField.isShowInTable()));
        referencableTWFProperty.setAttribute("fieldType", definedPartnerField.getType());
        partnerFieldsProperty.addProperty(referencableTWFProperty);
      }
      partnerManagementSettingsProperty.setProperty(partnerFieldsProperty);
    }
  }

  /**
   * @param fieldName the name of a defined partner field
   * @return TRUE, if this field name is protected and cannot be used
   */
  public boolean isProtectedFieldName(final String fieldName) {
    return StringUtil.isOneOf(fieldName, "Id", "Name");
  }

  /**
   * @return TRUE, if there are no partner fields defined
   */
  public boolean isEmpty() {
    return definedPartnerFields.isEmpty();
  }

  /**
   * Returns the live list, so changes made through it act on this object directly.
   */
  public List<DefinedPartnerField> getAll() {
    return definedPartnerFields;
  }

  /**
   * This method does not check names. To avoid duplicates, call existsFieldWithName first.
   */
  public void addDefinedPartnerField(final DefinedPartnerField definedPartnerField) {
    definedPartnerFields.add(definedPartnerField);
  }

  /**
   * List.remove removes only the first matching entry per item. Items that are not in the list are
   * ignored.
   */
  public void delete(final List<DefinedPartnerField> definedPartnerFieldsToDelete) {
    for (DefinedPartnerField definedPartnerFieldToDelete : definedPartnerFieldsToDelete) {
      definedPartnerFields.remove(definedPartnerFieldToDelete);
    }
  }

  /**
   * @param fieldName the name of the defined partner field, which is searched
   * @return TRUE, if there exists a partner field which is named like the given value
   */
  public boolean existsFieldWithName(final String fieldName) {
    if (!isEmpty()) {
      for (DefinedPartnerField definedPartnerField : definedPartnerFields) {
        // Names are compared ignoring case, so "upload port" matches "Upload Port". A null name
        // never matches.
        if (definedPartnerField.getName().equalsIgnoreCase(fieldName)) {
          return true;
        }
      }
    }
    return false;
  }

}
