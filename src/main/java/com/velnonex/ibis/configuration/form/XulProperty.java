/*
 * Exposes one attribute of a XUL XML element as an editable property-sheet entry, described by a
 * separate description element that gives its name, display text, type, default, choices and
 * removeEmpty flag. getValue reads the attribute, falling back to the element's text for label and
 * then to the default, and converts the result to Color, XulRightsList or Boolean by the described
 * type. setValue writes changes back through XmlTreeModel. getValue must run first within setValue
 * because it sets the label-text flag that chooses between changing the element text and replacing
 * an attribute.
 */
package com.velnonex.ibis.configuration.form;

import com.velnonex.ibis.configuration.utils.GfxUtil;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeModel;
import com.velnonex.ibis.utils.IBISTracer;
import com.l2fprod.common.propertysheet.AbstractProperty;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import java.awt.Color;
import java.util.List;

import javax.swing.tree.TreeNode;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.tree.DefaultAttribute;

public class XulProperty extends AbstractProperty {

    static IBISTracer Tracer = IBISTracer.getTracer(XulProperty.class);

    private static final String LABEL = "label";

    private Element _xulPropertyDescription;
    private Element _xulElement;

    private String _category;
    /**
     * Set by getValue when the label value came from the element text instead of an attribute;
     * setValue then writes text instead of an attribute.
     */
    private boolean isLabelText = false;
    private XmlTreeModel _xmlTreeModel;

    private PropertySheetPanel _sheetPanel;

    public XulProperty(PropertySheetPanel sheetPanel, Element xulPropertyDescription, XmlTreeModel xmlTreeModel, Element xulElement, String category) {

        _xulPropertyDescription = xulPropertyDescription;
        _xmlTreeModel = xmlTreeModel;
        _xulElement = xulElement;
        _category = category;
        _sheetPanel = sheetPanel;


        _sheetPanel.getRendererRegistry().registerDefaults();

    }

    public boolean isRemoveEmpty(){
        return "true".equals(_xulPropertyDescription.attributeValue("removeEmpty"));
    }

    public String getName() {
        return _xulPropertyDescription.getName();
    }

    public String getDisplayName() {
        return _xulPropertyDescription.attributeValue("display", getName());
    }

    public String getShortDescription() {
        return _xulPropertyDescription.attributeValue("description");
    }

    /**
     * Loads the class named by the type attribute; a missing attribute or any failure to load
     * leaves String as the type.
     */
    public Class getType() {
        Class clazz = String.class;
        String type = _xulPropertyDescription.attributeValue("type");
        if (type != null) {
            try {
                clazz = Class.forName(type);
            } catch (Throwable thr) {
            }
        }
        return clazz;
    }

    public String[] getPossibleValues() {

        List list = _xulPropertyDescription.elements();
        int size = list.size();
        if (size > 0) {
            // One extra slot holds the empty choice, e.g. three child elements give four values
            // with the last one empty.
            String[] values = new String[size+1];
            int i;
            for (i = 0; i < size; i++) {
                values[i] = ((Element) list.get(i)).getText();
            }
            //add empty field for "no selection"
            values[i] = "";
            return values;
        } else
            return null;
    }

    public Object getValue() {

        Object value = _xulElement.attributeValue(getName());

        String textValue = _xulElement.getText().trim();
        if (value == null && textValue.length() > 0) {
            if (LABEL.equals(getName())) {
                value = textValue;
                isLabelText = true;
            }
        }
        // An empty attribute counts as unset, so the default attribute applies; if that is also
        // absent the value stays null.
        if (value == null || value.toString().length() == 0) {
            value = _xulPropertyDescription.attributeValue("default");
        }
        try {
            if (value != null) {
                if (getType() == Color.class)
                    value = Color.decode((String) value);
                else if (getType() == XulRightsList.class){
                    XulRightsList list = new XulRightsList();
                    list.setFromString((String)value);
                    value = list;
                }
                else if (getType() == Boolean.class)
                    value = new Boolean((String) value);
            }
        } catch (Throwable thr) {
            // Any conversion failure, such as a string Color.decode cannot parse, is logged and
            // yields null rather than an exception.
            value = null;
            Tracer.log(thr);
        }
        return value;
    }

    private void generateDynamicPermissionsConformance(){
      Document document = _xmlTreeModel.getDocument().getDocument();
      //add the necessary namespace
      if(document.getRootElement().getNamespaceForPrefix("p") == null){
        Namespace ns = DocumentHelper.createNamespace("p", "com.velnonex.ibis.xsltext.Portal");
        _xmlTreeModel.addXmlNode(ns, document.getRootElement(), 0);
      }

      //add a param tag for the currently logged user
      Node node = document.selectSingleNode("/xsl:stylesheet/xsl:param[@name='ISPortalUser']");
      if(node == null){
        Element param = DocumentHelper.createElement(new QName("param", new Namespace("xsl", "http://www.w3.org/1999/XSL/Transform")));
        param.addAttribute("name", "ISPortalUser");
        Element output = document.getRootElement().element("output");
        // The param is inserted right after the output element; without an output child of the
        // root no param is added.
        if(output != null){
          TreeNode outputTreeNode = _xmlTreeModel.getTreeNode(output);
          int idx = _xmlTreeModel.getIndexOfChild(outputTreeNode.getParent(), outputTreeNode);
          _xmlTreeModel.addXmlNode(param, document.getRootElement(), idx + 1);
        }
      }
    }

    public void setValue(Object value) {

      // Read first: besides giving the old value for the change event, getValue sets isLabelText,
      // which the branches below depend on.
      Object oldValue = getValue();

      if (value == null || ("true".equals(_xulPropertyDescription.attributeValue("removeEmpty")) && value.toString().length() == 0)) {
        removeAttribute(_xulElement.attribute(getName()));
      } else {
        String valueAsString;
        //workaround for colors
        if (getType() == Color.class)
          valueAsString = GfxUtil.getHtmlHex((Color) value);
        else if (getType() == XulRightsList.class){
          // An empty rights list removes the attribute and returns without a change event.
          if(((XulRightsList)value).size() == 0){
            removeAttribute(_xulElement.attribute(getName()));
            return;
          }else{
            //dynamic permissions conformance
            generateDynamicPermissionsConformance();
          }
          valueAsString = ((XulRightsList)value).toString();
        }else
          valueAsString = value.toString();
        String defaultValue = _xulPropertyDescription.attributeValue("default");

        // only do sth. if value != default || value != expression-default
        if (!( valueAsString.equals(defaultValue) && defaultValue.equals(getValue()) )) {
          if (valueAsString.length() > 0) {
            if (isLabelText) {
              _xmlTreeModel.changeXmlNode(_xulElement, valueAsString);
            } else {
              // replace the attribute by removing and re-adding it in one undoable step
              Attribute attribute = _xulElement.attribute(getName());
              // Removal and re-adding at index 0 are grouped so one undo restores the old
              // attribute.
              _xmlTreeModel.startUndoableTransaction();
              removeAttribute(attribute);
              Attribute newAttribute = new DefaultAttribute(getName(), valueAsString);
              _xmlTreeModel.addXmlNode(newAttribute, _xulElement, 0);
              _xmlTreeModel.stopUndoableTransaction();
            }
          } else {
            if (isLabelText) {
              _xmlTreeModel.changeXmlNode(_xulElement, valueAsString);
            } else if (_xulPropertyDescription.attributeValue("removeEmtpy", "false").equals("true")){
             //for backward compatibility
              removeAttribute(_xulElement.attribute(getName()));
            }else{
              // Otherwise the attribute is kept with an empty string value.
              _xmlTreeModel.changeOrAddAttribute(_xulElement, getName(), "");
            }
          }
          firePropertyChange(oldValue, getValue());
        }
      }
    }

    private void removeAttribute(Attribute attribute){
      // Null means the attribute does not exist, so nothing is removed.
      if(attribute != null)_xmlTreeModel.removeXmlNode(attribute);
    }

    public boolean isEditable() {
        return true;
    }

    public void writeToObject(Object object) {
    }

    public void readFromObject(Object object) {
    }

    public String getCategory() {
        return _category;
    }


}
