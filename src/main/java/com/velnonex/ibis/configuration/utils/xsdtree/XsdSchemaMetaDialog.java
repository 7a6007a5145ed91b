/*
 * Dialog for editing the attributes on the root element of an XSD document: form defaults, block
 * and final defaults, id, version and target namespace. `createInputPane` builds the form from the
 * "schema" panel of `XsdEditDialog.xml`, looks up its fields by name and fills them from the
 * document. `save` writes the field values back onto the same root element. Because the fields are
 * only assigned in `createInputPane`, `save` relies on it having run first.
 */
package com.velnonex.ibis.configuration.utils.xsdtree;

import com.velnonex.ibis.configuration.form.Form;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.HashMap;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.dom4j.Element;

public class XsdSchemaMetaDialog extends AbstractDialog {

  private JPanel panel;

  private final XsdDocument schema;
  private JComboBox attributeFormDefault, elementFormDefault, blockDefault, finalDefault;
  private JTextField id, version, targetNamespace, targetNamespacePrefix;

  public XsdSchemaMetaDialog(Component parent, XsdDocument schema) {
    super(parent);
    this.schema = schema;
    buildDialog();
  }

  @Override
  protected String getDialogTitle() {
    return BasePanel.getLangString("XsdEditorEditSchemaTitle");
  }

  @Override
  protected String getDialogDescription() {
    return null;
  }

  @Override
  protected JComponent getFirstFocusComponent() {
    return panel;
  }

  @Override
  protected boolean validateDialog() {
    return true;
  }

  @Override
  protected JComponent createInputPane() {
    panel = new JPanel(new BorderLayout());

    Form form = new Form();
    // The form layout comes from a resource next to this class; the component names looked up
    // below must exist in this panel with the matching Swing types, or the casts fail.
    Element p = (Element) XmlUtilUI.getDocumentUI(XsdSchemaMetaDialog.class.getResourceAsStream("XsdEditDialog.xml")).selectSingleNode("//Panel[@name='schema']");

    JPanel inner = new JPanel();
    panel.add(inner, BorderLayout.CENTER);

    form.showForm(inner, p);

    attributeFormDefault = (JComboBox) form.getByName("attributeFormDefault");
    elementFormDefault = (JComboBox) form.getByName("elementFormDefault");
    blockDefault = (JComboBox) form.getByName("blockDefault");
    finalDefault = (JComboBox) form.getByName("finalDefault");
    id = (JTextField) form.getByName("id");
    version = (JTextField) form.getByName("version");
    targetNamespace = (JTextField) form.getByName("targetNamespace");
    targetNamespacePrefix = (JTextField) form.getByName("targetNamespacePrefix");

    attributeFormDefault.setSelectedItem(schema.getXmlDefinition().getRootElement().attributeValue("attributeFormDefault"));
    elementFormDefault.setSelectedItem(schema.getXmlDefinition().getRootElement().attributeValue("elementFormDefault"));
    blockDefault.setSelectedItem(schema.getXmlDefinition().getRootElement().attributeValue("blockDefault"));
    finalDefault.setSelectedItem(schema.getXmlDefinition().getRootElement().attributeValue("finalDefault"));
    // The id comes from the schema object, while the other values are read straight from
    // root-element attributes.
    id.setText(schema.getId());
    version.setText(schema.getXmlDefinition().getRootElement().attributeValue("version"));

    // Without a target namespace the field stays empty and read-only, so `save` then removes the
    // attribute.
    if (!StringUtil.isSet(schema.getTargetNamespaceURI())) {
      targetNamespace.setEditable(false);
    } else {
      targetNamespace.setText(schema.getTargetNamespaceURI());
    }

    if (!StringUtil.isSet(schema.getTargetNamespacePrefix())) {
      targetNamespacePrefix.setEditable(false);
    } else {
      targetNamespacePrefix.setText(schema.getTargetNamespacePrefix());
    }

    return panel;
  }

  /**
   * Each value is written or removed through `setOrRemove`, so clearing a field or choosing an
   * empty item deletes the attribute instead of storing an empty string.
   */
  public void save() {
    setOrRemove("attributeFormDefault", attributeFormDefault.getSelectedItem());
    setOrRemove("elementFormDefault", elementFormDefault.getSelectedItem());
    setOrRemove("blockDefault", blockDefault.getSelectedItem());
    setOrRemove("finalDefault", finalDefault.getSelectedItem());
    setOrRemove("id", id.getText());
    setOrRemove("version", version.getText());
    setOrRemove("targetNamespace", targetNamespace.getText());
    // Namespaces are rewritten only when the prefix text differs from the current one; the new
    // prefix is mapped to the existing namespace URI.
    if (!targetNamespacePrefix.getText().equals(schema.getTargetNamespacePrefix())) {
      HashMap<String, String> ns = new HashMap<String, String>();
      ns.put(targetNamespacePrefix.getText(), schema.getTargetNamespaceURI());
      XsdHelper.changeDocumentRootNamespaces(schema.getXmlDefinition(), ns, true);
    }
  }

  /**
   * Null or empty values remove the attribute; otherwise dom4j `addAttribute` sets it, replacing
   * any earlier value.
   */
  private void setOrRemove(String attribute, Object value) {
    if (value == null || value.toString().isEmpty()) {
      XmlUtil.removeAttribute(schema.getXmlDefinition().getRootElement(), attribute);
    } else {
      schema.getXmlDefinition().getRootElement().addAttribute(attribute, value.toString());
    }
  }

  @Override
  public String getComponentName() {
    return "XsdSchemaMeta";
  }

}
