/*
 * Variant of XmlPanelWithVariables whose created VariablesXmlPanel gets an error table through
 * XmlValidationPanelWrapper. On each content change of that panel, the split pane's resize weight
 * becomes 0.75 while the error table is visible and 0.5 otherwise. resetToPreferredSizes is then
 * called so the new weight takes effect.
 */
package com.velnonex.ibis.configuration.utils.validation;

import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelWithVariables;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class XmlValidationPanelWithVariables extends XmlPanelWithVariables {

  public XmlValidationPanelWithVariables(boolean variableValuesEditable) {
    super(variableValuesEditable);
  }

  @Override
  protected VariablesXmlPanel createXmlPanel(String title, Color foreground, Color backgroundColor, Color secondBackground) {
    VariablesXmlPanel xmlPanel = new VariablesXmlPanel(title, foreground, backgroundColor, secondBackground);
    // The wrapper registers its own content-change listener when it is constructed, which is
    // before this listener is added.
    final XmlValidationPanelWrapper xmlValidationPanelWrapper = new XmlValidationPanelWrapper(xmlPanel);
    xmlPanel.addPropertyChangeListener("xml_panel_content_changed", new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        if (xmlValidationPanelWrapper.isErrorTableVisible()) {
          // A weight of 0.75 gives the upper component three quarters of any extra space.
          getSplitPane().setResizeWeight(0.75D);
          getSplitPane().resetToPreferredSizes();
        } else {
          getSplitPane().setResizeWeight(0.5D);
          getSplitPane().resetToPreferredSizes();
        }
      }
    });

    return xmlPanel;
  }
}
