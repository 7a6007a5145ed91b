package com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model;

import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

/**
 * This class describes a list of partner fields and their values
 * <p>
 * <b>Example:</b>
 * </p>
 *
 * <pre>
 * &lt;Property key="Partner" type="Map"&gt;
 * &lt;Property key="Fields" type="Map"&gt;
 *    &lt;Property key="Id" type="String"&gt;1&lt;/Property&gt;
 *    &lt;Property key="Name" type="String"&gt;Example Partner&lt;/Property&gt;
 *    &lt;Property key="Upload Port" type="Integer"&gt;22&lt;/Property&gt;
 *    &lt;Property key="Download Port" type="Integer"&gt;443&lt;/Property&gt;
 * &lt;/Property&gt;
 * &lt;/Property&gt;
 * </pre>
 * <p>
 * Explanation:
 * </p>
 * <ul>
 * <li>Map element <i>Fields</i> in the map property <i>Partner</i></li>
 * <li>Each element describes a field of the partner:
 * <ul>
 * <li>The keys of the elements describe the names of the fields.</li>
 * <li>The types of the elements describe the type of the value of the field, e. g. String, Integer, ...</li>
 * <li>The value of each element stores the value of the field.</li>
 * </ul>
 * </ul>
 */
public class Fields {

  /** the property name of the stored partner fields */
  public static final String PARTNER_FIELDS_PROPERTYNAME = "Fields";

  /** Map with all stored fields of this partner */
  private MapProperty fields;

  /**
   * read the values of this object from the property
   * 
   * @param partnerMap the property which contains all stored information of this partner
   */
  public void setValuesFrom(MapProperty partnerMap) {
    // A null map, or one without a Fields entry, leaves the current fields unchanged, which may be
    // null.
    if (partnerMap != null && partnerMap.containsProperty(PARTNER_FIELDS_PROPERTYNAME)) {
      fields = (MapProperty) partnerMap.get(PARTNER_FIELDS_PROPERTYNAME);
      // Ensures fields is not null after this branch, even if the entry is present but get returns
      // null.
      if (fields == null) {
        fields = new MapProperty(PARTNER_FIELDS_PROPERTYNAME);
      }
    }
  }

  /**
   * write the values of this object to the property
   * 
   * @param partnerMap the property which contains all stored information of this partner
   */
  public void setValuesTo(MapProperty partnerMap) {
    // If no fields were ever read or set, no Fields entry is written to the partner map.
    if (fields != null) {
      partnerMap.setProperty(fields);
    }
  }

  /**
   * @param partnerFields {@link #fields}
   */
  public void setFields(MapProperty partnerFields) {
    // Stores the given map itself, so later changes made through this object also act on that map.
    fields = partnerFields;
  }

  /**
   * Method to set a property which does not exist in {@link #fields} yet
   * 
   * @param property
   */
  public void setProperty(IBISProperty property) {
    if (fields == null) {
      fields = new MapProperty(PARTNER_FIELDS_PROPERTYNAME);
    }
    fields.setProperty(property);
  }

  /**
   * @param fieldName
   * @return the value of the stored field named as given specified, null if no such field exists
   */
  public Object getFieldValue(String fieldName) {
    if (fields != null && fields.containsProperty(fieldName)) {
      return fields.get(fieldName).getValue();
    } else {
      return null;
    }
  }

  /**
   * Method that returns fields grouped related to partnerFields
   * 
   * @param partnerFields
   * @return
   */
  public MapProperty getFields(final DefinedPartnerFields partnerFields) {
    // Old values are taken before fields is cleared below, because they are reapplied to the newly
    // defined fields.
    IBISProperty[] oldValues = fields == null ? null : fields.getPropertyArray();

    // clear fields
    if (fields == null) {
      fields = new MapProperty(PARTNER_FIELDS_PROPERTYNAME);
    } else {
      // Stored values whose field is no longer defined are dropped here.
      fields.clear();
    }

    // Set fields needed with old values if exist
    for (DefinedPartnerField definedPartnerField : partnerFields.getAll()) {
      IBISProperty availablePartnerField = definedPartnerField.getProperty();
      // Each partner gets its own copy of the definition's property before its value is set.
      IBISProperty availablePartnerFieldClone = availablePartnerField.copy();
      String partnerFieldName = availablePartnerFieldClone.getName();
      // Old values are matched by exact, case-sensitive name. This differs from
      // DefinedPartnerFields.existsFieldWithName, which ignores case.
      Object oldValue = getValue(oldValues, partnerFieldName);
      if (null != oldValue) {
        // Set old value if the same name exists
        // A problem arises when we changes the type and Name of the Field definition.
        // In this case it is necessary to define a FieldEditor that can handle the converting of the value...
        try {
          // If the old value does not fit the field's current type and setValue throws, the copy
          // keeps the value it got from the definition.
          availablePartnerFieldClone.setValue(oldValue);
        } catch (Exception e) {
          // do not set new value if this not possible
        }
      }

      fields.setProperty(availablePartnerFieldClone);
    }
    return fields;
  }

  /**
   * Returns the value of the first property whose name equals propName. Returns null for a null
   * array or no match, and also when the stored value itself is null.
   */
  public static Object getValue(final IBISProperty[] props, final String propName) {
    if (null != props) {
      for (IBISProperty prop : props) {
        if (prop.getName().equals(propName)) {
          return prop.getValue();
        }
      }
    }
    return null;
  }

  /** Method used if field is changed */
  public void renameField(final String oldFieldName, final String newFieldName) {
    if (fields != null && fields.containsProperty(oldFieldName)) {
      IBISProperty propertyToRename = fields.get(oldFieldName);
      // The value moves to a copy under the new name. If the old name is absent, nothing changes.
      IBISProperty copiedProperty = propertyToRename.copy(newFieldName);
      fields.removeProperty(propertyToRename);
      fields.setProperty(copiedProperty);
    }
  }

  /** Method used if field is deleted */
  public void deleteField(final String fieldName) {
    if (fields != null && fields.containsProperty(fieldName)) {
      fields.removeProperty(fieldName);
    }
  }
}
