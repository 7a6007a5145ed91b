/*
 * Displays a message's descriptive attributes in a disabled panel: a group with standard,
 * custom-name and layout fields above the properties rows, whose ID and XML-tag slots are replaced
 * by name, version, release, agency and association fields. setNode copies the matching attributes
 * of an element node into those text fields; no row follows the properties panel.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.rule.details;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlBaseTreeNode;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlElementTreeNode;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.plugins.edi.model.EDILayout;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.panels.PropertiesPanel;
import com.velnonex.ibis.plugins.edi.ui.utils.EDIUIUtil;

import java.awt.Component;

import javax.swing.JLabel;

public class MessageDetailsPanel extends AbstractDetailsPanel {

  private IBISJTextField txtStandardType;
  private IBISJTextField txtStandardName;
  private IBISJTextField txtLayout;
  private IBISJTextField txtName;
  private IBISJTextField txtVersion;
  private IBISJTextField txtRelease;
  private IBISJTextField txtAgency;
  private IBISJTextField txtAssociation;

  /**
   * Disabling runs after super(), so it covers every row that was built during construction.
   */
  public MessageDetailsPanel() {
    super();
    normalizeDividerPosition();
    ComponentUtils.setEnableComponent(this, false);
  }

  @Override
  public void addBeforePropertiesPanel() {
    addAsRow(createMessageStandardPanel());
  }

  /**
   * Intentionally empty: message details add no rows after the properties panel.
   */
  @Override
  protected void addAdditionalPanel() {
  }

  /**
   * Assigns txtStandardType, txtStandardName and txtLayout, which setNode later writes to; the
   * rows appear in the order they are added.
   */
  private Component createMessageStandardPanel() {
    DialogGroupPanel panel = new DialogGroupPanel(EDIUIUtil.getLangString("EDIAdapter.Details.Panel.Message.Title"));
    JLabel lblStandardType = new JLabel(EDIUIUtil.getLangString("Standard")+":");
    txtStandardType = IBISComponentFactory.createTextField().withName("StandardType");
    JLabel lblStandardName = new JLabel(EDIUIUtil.getLangString("EDIAdapter.Details.Panel.Message.Custom")+":");
    txtStandardName = IBISComponentFactory.createTextField().withName("StandardName");
    JLabel lblLayout = new JLabel(EDIUIUtil.getLangString("EDIAdapter.Details.Panel.Message.Layout")+":");
    txtLayout = IBISComponentFactory.createTextField().withName("Layout");
    panel.addAsRow(lblStandardType, txtStandardType);
    panel.addAsRow(lblStandardName, txtStandardName);
    panel.addAsRow(lblLayout, txtLayout);
    return panel;
  }

  @Override
  protected PropertiesPanel createPropertiesPanel() {
    // The hook overrides assign the outer class's name, version, release, agency and association
    // fields, so those fields are only set once the properties panel calls these hooks.
    return new PropertiesPanel() {
      @Override
      protected void addID() {
        JLabel lblName = new JLabel(EDIUIUtil.getLangString("EDIAdapter.Details.Panel.Message.Name")+":");
        txtName = IBISComponentFactory.createTextField().withName("MsgType");
        addAsRow(lblName, txtName);
      }

      @Override
      protected void addDescription() {
        super.addDescription();
      }

      @Override
      protected void addXmlTag() {
        addVersion();
        addRelease();
        addAgency();
        addAssociation();
      }

      private void addVersion() {
        JLabel lblVersion = new JLabel(EDIUIUtil.getLangString("Version")+":");
        txtVersion = IBISComponentFactory.createTextField().withName("MsgVersion");
        addAsRow(lblVersion, txtVersion);
      }
      private void addRelease() {
        JLabel lblRelease = new JLabel(EDIUIUtil.getLangString("Release")+":");
        txtRelease = IBISComponentFactory.createTextField().withName("MsgRelease");
        addAsRow(lblRelease, txtRelease);
      }
      private void addAgency() {
        JLabel lblAgency = new JLabel(EDIUIUtil.getLangString("Agency")+":");
        txtAgency = IBISComponentFactory.createTextField().withName("MsgAgency");
        addAsRow(lblAgency, txtAgency);
      }
      private void addAssociation() {
        JLabel lblAssociation = new JLabel(EDIUIUtil.getLangString("Association.Assigned")+":");
        txtAssociation = IBISComponentFactory.createTextField().withName("MsgAssociationAssigned");
        addAsRow(lblAssociation, txtAssociation);
      }

    };
  }

  @Override
  public void setNode(XmlBaseTreeNode selectedNode, EDIFormat format, EDILayout layout) {
    // Attributes map to fields as follows: "standard" goes to the custom-name field, "type" to the
    // standard field, and the rest go to their same-named fields, for example "assoc_assigned"
    // goes to the association field.
    super.setNode(selectedNode,format, layout);
    if (selectedNode instanceof XmlElementTreeNode) {
      XmlElementTreeNode node = (XmlElementTreeNode)selectedNode;
      setStandard(node.getAttributeValue("standard"));
      setType(node.getAttributeValue("type"));
      setLayout(node.getAttributeValue("layout"));
      setVersion(node.getAttributeValue("version"));
      setRelease(node.getAttributeValue("release"));
      setAgency(node.getAttributeValue("agency"));
      setAssociationAssigned(node.getAttributeValue("assoc_assigned"));
    }
  }

  /**
   * Writes the "standard" attribute into txtStandardName, the field labelled with the custom key.
   */
  private void setStandard(String value) {
    txtStandardName.setText(value);
  }

  /**
   * Writes the "type" attribute into txtStandardType, the field labelled as the standard.
   */
  private void setType(String value) {
    txtStandardType.setText(value);
  }

  private void setLayout(String value) {
    txtLayout.setText(value);
  }

  private void setVersion(String value) {
    txtVersion.setText(value);
  }

  private void setRelease(String value) {
    txtRelease.setText(value);
  }

  private void setAgency(String value) {
    txtAgency.setText(value);
  }

  private void setAssociationAssigned(String value) {
    txtAssociation.setText(value);
  }


  @Override
  public String getComponentName() {
    return "MessageDetails";
  }

}
