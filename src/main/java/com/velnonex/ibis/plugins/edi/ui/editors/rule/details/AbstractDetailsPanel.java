/*
 * Lays out a details panel as stacked rows in a fixed order: optional leading rows, a shared
 * properties panel, then subclass-specific rows. Subclasses plug in through hooks that the
 * constructor itself calls, so they run before any subclass field initializers. Selecting a node
 * always reaches the properties panel, and subclasses extend setNode for their own rows.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.rule.details;

import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlBaseTreeNode;
import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.plugins.edi.model.EDILayout;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.panels.PropertiesPanel;

public abstract class AbstractDetailsPanel extends DialogPanel {

  private PropertiesPanel propertiesPanel;


  /**
   * init runs here, inside super construction, so overridden hooks see subclass fields still
   * unset; a subclass field with an initializer would overwrite whatever a hook assigned to it.
   */
  public AbstractDetailsPanel() {
    super();
    init();
  }


  /**
   * Order of added dialog panels matters!
   */
  private void init() {
    addBeforePropertiesPanel();
    addPropertiesPanel();
    addAdditionalPanel();
  }

  public void addBeforePropertiesPanel() {
    //child class can override this method to get own components.
  }

  protected void addPropertiesPanel() {
    addAsRow(getPropertiesPanel());
  }

  /**
   * Lazily creates the panel through the overridable factory; init calls this first, so setNode
   * later reuses that same instance.
   */
  private PropertiesPanel getPropertiesPanel() {
    if(propertiesPanel == null) {
      propertiesPanel = createPropertiesPanel();
    }
    return propertiesPanel;
  }

  protected PropertiesPanel createPropertiesPanel() {
    return new PropertiesPanel();
  }

  protected abstract void addAdditionalPanel();

  /**
   * The base version uses only the node; format and layout are ignored here and left for
   * subclasses.
   */
  public void setNode(XmlBaseTreeNode selectedNode, EDIFormat format, EDILayout layout) {
    getPropertiesPanel().setNode(selectedNode);
  }
}
