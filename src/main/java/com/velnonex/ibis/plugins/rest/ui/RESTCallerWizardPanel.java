/*
 * A wizard page for a REST caller that combines a request-properties panel, two error-handling
 * checkboxes and a test button. prepareComponents loads the model into these controls, savePanel
 * writes them back, and validatePanel checks only the request properties. The
 * return-actual-message box is usable only while throw-exception is checked. The test button runs
 * the request in a dialog and, if that dialog is accepted, replaces the model with the dialog's
 * properties.
 */
package com.velnonex.ibis.plugins.rest.ui;

import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.rest.RESTConnectorClient;

import java.awt.Component;

import javax.swing.Box;

public class RESTCallerWizardPanel extends ConnectorWizardBasePanel {

  private static final long serialVersionUID = 1L;

  /**
   * Becomes true after the first prepareComponents call, so defaults are applied only once to a
   * new connector and re-entering the page keeps the user's edits.
   */
  private boolean newConnectorInitialized = false;
  private RequestPropertiesPanel requestPropertiesPanel;
  private IBISJCheckBox throwExceptionOnErrorResponseCB;
  private IBISJCheckBox returnActualErrorMessageForISErrorString;

  @Override
  public String getTitle()
  {
    return RESTConnectorClient.getLangString("RESTConnector.CallerWizardPanel.Title");
  }

  @Override
  public String getDescription()
  {
    return RESTConnectorClient.getLangString("RESTConnector.CallerWizardPanel.Description");
  }

  @Override
  protected void initializePanel()
  {
      IBISJPanel wizardPanel = new IBISJPanel(new RowLayout());
      requestPropertiesPanel = new RequestPropertiesPanel();
      wizardPanel.add(requestPropertiesPanel);
      wizardPanel.add(buildExtendedOptionsGroupPanel());
      wizardPanel.add(buildTestGroupPanel());
      addScrollable(wizardPanel);
  }

  protected Component buildExtendedOptionsGroupPanel()
  {
    DialogGroupPanel extendedOptionsGroupPanel = new DialogGroupPanel(RESTConnectorClient.getLangString("RESTConnector.CallerWizardPanel.Extended"));
    throwExceptionOnErrorResponseCB = IBISComponentFactory
        .createCheckBox(RESTConnectorClient.getLangString("RESTConnector.CallerWizardPanel.Extended.ThrowExceptionOnErrorResponse"))
        .withName("ThrowExceptionOnErrorResponse");
    returnActualErrorMessageForISErrorString = IBISComponentFactory
        .createCheckBox(RESTConnectorClient.getLangString("RESTConnector.CallerWizardPanel.Extended.ReturnActualErrorMessageForISErrorString"))
        .withName("ReturnActualErrorMessageOnISErrorString");
    // Unchecking throw-exception disables the second box and clears it. prepareComponents sets
    // this box after the second one, so loading it as unchecked also clears a loaded true value in
    // the second box.
    throwExceptionOnErrorResponseCB.addItemListener( e -> {
      returnActualErrorMessageForISErrorString.setEnabled(throwExceptionOnErrorResponseCB.isSelected());
      if(!throwExceptionOnErrorResponseCB.isSelected()) returnActualErrorMessageForISErrorString.setSelected(false);
    });
    extendedOptionsGroupPanel.addAsRow(throwExceptionOnErrorResponseCB);
    extendedOptionsGroupPanel.addAsRow(returnActualErrorMessageForISErrorString);
    return extendedOptionsGroupPanel;
  }

  protected Component buildTestGroupPanel()
  {
    DialogGroupPanel testGroupPanel = new DialogGroupPanel(RESTConnectorClient.getLangString("RESTConnector.CallerWizardPanel.Test"));

    IBISJButton testButton = IBISComponentFactory
        .createButton(RESTConnectorClient.getLangString("RESTConnector.CallerWizardPanel.Button.Test"))
        .withName("Test");
    // Unsaved request edits are flushed first so the dialog sees them. The dialog works on a copy
    // and may edit only outside view mode. Unless it is cancelled, the whole model is cleared and
    // replaced by the dialog's properties, then the request panel is reloaded without defaults.
    testButton.addActionListener(e -> {
      requestPropertiesPanel.saveData();
      RESTCallerTestDialog dialog = new RESTCallerTestDialog(RESTCallerWizardPanel.this, requestPropertiesPanel.getProperties().copy(), !isModeView());
      dialog.pack();
      dialog.pack();
      dialog.setSize(1600,900);
      dialog.setLocationRelativeToOwner();
      dialog.setVisible(true);
      if (!dialog.isCanceled())
      {
        getModel().clear();
        getModel().setProperties(dialog.getModuleProperties());
        requestPropertiesPanel.setData(getModel(), false);
      }
    });

    testGroupPanel.addAsRow(testButton, Box.createHorizontalGlue());
    return testGroupPanel;
  }

  @Override
  protected void prepareComponents()
  {
    // True only in new mode on the first call; later calls just reload the model.
    boolean initDefaults = isModeNew() && !newConnectorInitialized;
    requestPropertiesPanel.setData(getModel(), initDefaults);
    returnActualErrorMessageForISErrorString.setSelected(getModel().getBoolProperty("ReturnActualErrorMessageOnISErrorString", false));
    // Throw-exception defaults to on and return-actual-message defaults to off.
    throwExceptionOnErrorResponseCB.setSelected(getModel().getBoolProperty("ThrowExceptionOnErrorResponse", true));
    newConnectorInitialized = true;
  }

  @Override
  public void savePanel()
  {
    requestPropertiesPanel.saveData();
    getModel().setProperty("ThrowExceptionOnErrorResponse", throwExceptionOnErrorResponseCB.isSelected());
    getModel().setProperty("ReturnActualErrorMessageOnISErrorString", returnActualErrorMessageForISErrorString.isSelected());
  }

  @Override
  public WizardErrors validatePanel()
  {
    // The two checkboxes have no validation rule, so any errors come only from the request panel.
    return requestPropertiesPanel.validateData();

  }

  @Override
  protected Component getComponentForProperty(String propertyName)
  {
    // Both URI override properties resolve to the component for "Request.URI", so anything looked
    // up by either name is tied to that control.
    if("Request.URI.Override.SchemeDomainPort".equals(propertyName) || "Request.URI.Override.PathQuery".equals(propertyName)) {
      return super.getComponentForProperty("Request.URI");
    }
    return super.getComponentForProperty(propertyName);
  }

}
