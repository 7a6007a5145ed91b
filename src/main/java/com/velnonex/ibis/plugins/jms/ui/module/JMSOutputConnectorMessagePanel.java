/*
 * Shows an editable list of message header and property entries, each a name, value and type, for
 * an output connector. setFields fills the list from indexed model properties, but only when
 * "SetMessageProperties" is true, using "MessagePropertiesSize" as the entry count. savePanel
 * writes entries only for output connectors: it sets the flag and count, stores each entry under
 * keys suffixed by its index, then deletes leftover indexed keys past the new count. validatePanel
 * performs no checks and returns null.
 */
package com.velnonex.ibis.plugins.jms.ui.module;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.list.ListDecorator;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.jms.ui.module.lists.ContentLine;
import com.velnonex.ibis.plugins.jms.ui.module.lists.JMSConnectorPropertiesList;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.BorderLayout;

@SuppressWarnings("serial")
public class JMSOutputConnectorMessagePanel extends ModuleEditorWizardBasePanel
{
  private static IBISTracer Tracer = IBISTracer.getTracer(JMSOutputConnectorMessagePanel.class);
  private JMSConnectorPropertiesList propertiesList;

  public JMSOutputConnectorMessagePanel()
  {
    setTitle(getLangString("JMSConnectorDialogTitle6"));
  }

  /**
   * returns help string (description) for this section of the wizard.
   */
  @Override
  public String getDescription()
  {
    return getLangString("JMSConnectorDialogMessage6");
  }

  @Override
  public void initializePanel()
  {
    propertiesList = new JMSConnectorPropertiesList();
    IBISJPanel wizardPanel = new IBISJPanel(new BorderLayout(5, 5));
    wizardPanel.add(new ListDecorator(propertiesList), BorderLayout.CENTER);
    addCentered(wizardPanel);
  }

  @Override
  public void prepareComponents()
  {

  }

  @Override
  public void prepareElementsForModeEdit()
  {
    super.prepareElementsForModeEdit();
    setFields();
  }

  @Override
  public void prepareElementsForModeView()
  {
    super.prepareElementsForModeView();
    setFields();
  }

  /**
   * fills panel fields from model data
   */
  private void setFields()
  {
    if (getModel().getBoolProperty("SetMessageProperties", false)) {
      readMessageProperties();
    }
  }

  private void readMessageProperties()
  {
    // A missing size reads as 0, so no entries are loaded; with size 2 the keys read are the Name,
    // Value and Type keys suffixed 0 and 1.
    int size = getModel().getIntProperty("MessagePropertiesSize", 0);
    for (int i = 0; i < size; i++) {
      // Only the name has an explicit empty-string default; value and type use the one-argument
      // lookup.
      String name = getModel().getProperty("MessageHeaderAndPropertiesName" + i, "");
      String value = getModel().getProperty("MessageHeaderAndPropertiesValue" + i);
      String type = getModel().getProperty("MessageHeaderAndPropertiesType" + i);

      propertiesList.getListModel().appendEntry(new ContentLine(name, value, type));
    }
  }

  @Override
  public WizardErrors validatePanel()
  {
    return null;
  }

  /**
   * saves model data from panel fields
   */
  @Override
  public void savePanel()
  {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("savePanel:");
    }
    if (getModel().isOutputConnector()) {
      int count = propertiesList.getEntryCount();
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("savePanel: count = " + count);
      }
      // With no entries only the flag is cleared and MessagePropertiesSize keeps its old value;
      // setFields checks the flag before it reads the size.
      if (count > 0) {
        getModel().setProperty("SetMessageProperties", true);
        // The count is stored as a string and read back through getIntProperty.
        getModel().setProperty("MessagePropertiesSize", Integer.toString(count));
      } else {
        getModel().setProperty("SetMessageProperties", false);
      }
      for (int i = 0; i < count; i++) {
        ContentLine line = propertiesList.getListModel().getEntry(i);
        getModel().setProperty("MessageHeaderAndPropertiesName" + i, line.getName());
        getModel().setProperty("MessageHeaderAndPropertiesValue" + i, line.getValue());
        getModel().setProperty("MessageHeaderAndPropertiesType" + i, line.getType());
      }
      // Removes entries left from a longer earlier list. For example, going from 5 entries to 3
      // writes indexes 0–2, then removes 3 and 4, stopping at 5 where no Name key exists. The
      // post-increment on the Type key moves to the next index.
      while (getModel().containsProperty("MessageHeaderAndPropertiesName" + count)) {
        getModel().removeProperty("MessageHeaderAndPropertiesName" + count);
        getModel().removeProperty("MessageHeaderAndPropertiesValue" + count);
        getModel().removeProperty("MessageHeaderAndPropertiesType" + count++);
      }
    }
  }
}
