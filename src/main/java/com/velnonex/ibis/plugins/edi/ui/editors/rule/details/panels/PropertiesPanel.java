/*
 * Shows a titled group of three labelled inputs, an ID, a description and an XML tag, and fills
 * them from an element node's attributes. init adds the rows in that fixed order through the
 * protected add methods. setNode then reads the id, name and xmlTag attributes and routes each
 * value through a setter that writes to the matching component.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.rule.details.panels;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlBaseTreeNode;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlElementTreeNode;
import com.velnonex.ibis.plugins.edi.ui.utils.EDIUIUtil;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;

public class PropertiesPanel
extends DialogGroupPanel {

  private IBISJTextField txtID;
  private IBISJTextArea  txtDescription;
  private IBISJTextField txtXmlTag;

  public PropertiesPanel() {
    super(EDIUIUtil.getLangString("EDIAdapter.Details.Panel.Properties.Title"));
    init();
  }


  /**
   * The call order sets the visual order of the rows: ID first, then description, then XML tag.
   */
  private void init() {
    addID();
    addDescription();
    addXmlTag();
  }

  protected void addID() {
    JLabel lblID = new JLabel(EDIUIUtil.getLangString("EDIAdapter.Details.Panel.Properties.ID") + ":");
    txtID = IBISComponentFactory.createTextField().withName("ID");
    // The ID is marked mandatory and shows "12345" as its input hint.
    txtID.setMandatory(true);
    txtID.setHint("12345");
    txtID.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
      }
    });
    addAsRow(lblID, txtID);
  }

  protected void addDescription() {
    JLabel lblDescription = new JLabel(EDIUIUtil.getLangString("EDIAdapter.Details.Panel.Properties.Desc") + ":");
    // An alignment of 0 requests top vertical alignment, so the label can line up with the first
    // line of the three-row area next to it.
    lblDescription.setAlignmentY(0);
    // The text area is 3 rows by 10 columns, and word wrapping breaks long descriptions at word
    // boundaries rather than scrolling sideways.
    txtDescription = IBISComponentFactory.createTabTextArea(3, 10).withName("Description");
    txtDescription.setLineWrap(true);
    txtDescription.setWrapStyleWord(true);
    txtDescription.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
      }
    });
    // The text area is placed in the row inside a scroll pane, so text beyond three rows scrolls
    // instead of growing the panel.
    addAsRow(lblDescription, ScrollPaneFactory.createScrollPane(txtDescription));
  }

  protected void addXmlTag() {
    JLabel lblXmlTag = new JLabel(EDIUIUtil.getLangString("EDIAdapter.Details.Panel.Properties.Tag")+ ":");
    txtXmlTag = IBISComponentFactory.createTextField().withName("xmlTag");
    txtXmlTag.setMandatory(true);
    txtXmlTag.setHint("Field_ABC");
    txtXmlTag.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
      }
    });
    addAsRow(lblXmlTag, txtXmlTag);
  }

  /**
   * Only element nodes carry attributes here; any other node type, including null, leaves all
   * three fields unchanged.
   */
  public void setNode(XmlBaseTreeNode selectedNode) {
    if(selectedNode instanceof XmlElementTreeNode){
      XmlElementTreeNode node = (XmlElementTreeNode) selectedNode;
      setID(node.getAttributeValue("id"));
      // The description box shows the node's "name" attribute, not an attribute called
      // description.
      setDescription(node.getAttributeValue("name"));
      setXmlTag(node.getAttributeValue("xmlTag"));
    }
  }

  /**
   * The null guard skips the write when the text field has not been created, as can happen if a
   * subclass overrides addID without assigning txtID.
   */
  public void setID(String value) {
    if(txtID != null){
      txtID.setText(value);
    }
  }

  public void setDescription(String value) {
    if(txtDescription != null){
      txtDescription.setText(value);
    }
  }

  public void setXmlTag(String value) {
    if(txtXmlTag != null){
      txtXmlTag.setText(value);
    }
  }

}
