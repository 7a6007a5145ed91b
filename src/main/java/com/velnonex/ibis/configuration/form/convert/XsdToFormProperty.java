/*
 * Adapts one property-definition element into an editable property-sheet entry. The value is not
 * stored here: it is read and written reflectively on the shared XsdToForm, by the element's name
 * attribute. The element's type, category and a description in the default locale's language come
 * from its other attributes. Both constructors set the same two fields.
 */
package com.velnonex.ibis.configuration.form.convert;

import com.velnonex.ibis.utils.ReflectionUtils;
import com.l2fprod.common.propertysheet.AbstractProperty;

import java.util.Locale;

import org.dom4j.Element;

public class XsdToFormProperty extends AbstractProperty {

  private Element _property;
  private XsdToForm _xsdToForm;

  public XsdToFormProperty(Element property, XsdToForm xsdToForm) {
    super();
    this._xsdToForm = xsdToForm;
    this._property = property;
  }

  public XsdToFormProperty(XsdToForm converter, Element property) {
    super();
    _xsdToForm = converter;
    _property = property;
  }

  public String getName() {
    return _property.attributeValue("name");
  }

  public String getDisplayName() {
    return getName();
  }

  public String getShortDescription() {
    return _property.attributeValue(Locale.getDefault().getLanguage());
  }

  public void setValue(Object o) {
    ReflectionUtils.setAttributeObject(_xsdToForm, getName(), o);
    // The definition element is passed as the old value; the dialog's listener reads the property
    // name from it.
    firePropertyChange(_property, getValue());
  }

  public Object getValue() {
    return ReflectionUtils.getAttributeObject(_xsdToForm, getName());
  }

  /**
   * Uses the class named in the "type" attribute; any failure to load it falls back to String.
   */
  public Class getType() {
    Class ret;
    try {
      ret = Class.forName(_property.attributeValue("type"));
    } catch (Throwable e) {
      // fall back to String if the type cannot be loaded
      ret = String.class;
    }
    return ret;
  }

  public void readFromObject(Object object) {

  }

  public void writeToObject(Object object) {

  }

  public boolean isEditable() {
    return true;
  }

  public String getCategory() {
    return _property.attributeValue("category");
  }

}
