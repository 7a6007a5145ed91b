/*
 * Property whose value is a XulAjaxHelp over the shared help document, keyed by the XUL element's
 * path attribute, or by its name when path is absent.
 */
package com.velnonex.ibis.configuration.form;

import com.l2fprod.common.propertysheet.PropertySheetPanel;

import org.dom4j.Document;
import org.dom4j.Element;

public class XulAjaxHelpProperty  extends XulProperty {
  private XulAjaxHelp ajaxHelp;

  public XulAjaxHelpProperty(PropertySheetPanel sheetPanel, Element xulPropertyDescription, Element xulElement,
      String category, Document help) {
    super(sheetPanel, xulPropertyDescription, null, null, category);
    //if there is no path attribute, use the name
    ajaxHelp = new XulAjaxHelp(help,xulElement.attributeValue("path")!=null ? xulElement.attributeValue("path") :  xulElement.attributeValue("name") );
  }

  public Object getValue() {
    return ajaxHelp;
  }

  public void setValue(Object value) {
    ajaxHelp = (XulAjaxHelp)value;
  }
}
