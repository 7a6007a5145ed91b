/*
 * Builds the wizard page that holds per-method options for a REST listener, plus general response
 * options. The model's comma-separated AllowedMethods property decides which of the four method
 * panels (GET, POST, PUT, PATCH) are shown. prepareComponents loads the model into the components
 * and savePanel writes them back, so the two must be kept in step. The headers button opens a
 * dialog that edits response header properties stored under one prefix per allowed method, then
 * reloads the page from the model.
 */
package com.velnonex.ibis.plugins.rest.ui;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.ListLayout;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.rest.RESTConnectorClient;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class RESTListenerWizardPanel2 extends ModuleEditorWizardBasePanel {

  private static final long serialVersionUID = 1L;

  private ListenerMethodOptionsPanel methodGETPanel;
  private ListenerMethodOptionsPanel methodPOSTPanel;
  private ListenerMethodOptionsPanel methodPUTPanel;
  private ListenerMethodOptionsPanel methodPATCHPanel;
  /**
   * Holds the same four panels in the fixed order GET, POST, PUT, PATCH, so that hiding, loading,
   * saving and validating can loop over them without naming each one.
   */
  private List<ListenerMethodOptionsPanel> methodPanels;

  private IBISJCheckBox encodeResponseDataCheckbox;

  /**
   * A TreeSet keeps the default header names sorted and free of duplicates before they are handed
   * to the headers dialog.
   */
  private final Set<String> defaultHeaderNames = new TreeSet<>();

  /**
   * Creates a new instance of RESTListenerWizardPanel2.
   */
  public RESTListenerWizardPanel2() {
    this.defaultHeaderNames.add("Content-Encoding");
    this.defaultHeaderNames.add("Content-Language");
    this.defaultHeaderNames.add("Content-Disposition");
    this.defaultHeaderNames.add("Content-Type");
    this.defaultHeaderNames.add("Location");
    this.defaultHeaderNames.add("x-openid-token");
  }

  @Override
  public String getTitle() {
    return RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel2.Title");
  }

  @Override
  public String getDescription() {
    return RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel2.Description");
  }

  @Override
  protected void initializePanel() {
    IBISJPanel wizardPanel = new IBISJPanel(new RowLayout());

    this.methodGETPanel = new ListenerMethodGETOptionsPanel(getModuleEditorWizard());
    this.methodPOSTPanel = new ListenerMethodPOSTOptionsPanel(getModuleEditorWizard());
    this.methodPUTPanel = new ListenerMethodPUTOptionsPanel(getModuleEditorWizard());
    this.methodPATCHPanel = new ListenerMethodPATCHOptionsPanel(getModuleEditorWizard());

    this.methodPanels = new ArrayList<>();
    this.methodPanels.add(this.methodGETPanel);
    this.methodPanels.add(this.methodPOSTPanel);
    this.methodPanels.add(this.methodPUTPanel);
    this.methodPanels.add(this.methodPATCHPanel);

    // Every method panel is added here, whatever the allowed methods are, because visibility is
    // only decided later in prepareComponents.
    wizardPanel.add(this.methodGETPanel);
    wizardPanel.add(this.methodPOSTPanel);
    wizardPanel.add(this.methodPUTPanel);
    wizardPanel.add(this.methodPATCHPanel);
    wizardPanel.add(buildGeneralOptionsPanel());

    addScrollable(wizardPanel);
  }

  private Component buildGeneralOptionsPanel() {
    DialogGroupPanel generalOptionsGroupPanel = new DialogGroupPanel(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel2.GeneralOptions"));

    this.encodeResponseDataCheckbox = IBISComponentFactory.createCheckBox(
            RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel2.EncodeResponseData"))
            .withName("EncodeResponseData");

    IBISJButton editHeadersButton = IBISComponentFactory.createButton(
            RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel2.EditHeaders"))
            .withName("EditHeaders");
    // At least one allowed method is required, because header properties are grouped per method;
    // with none, only a warning is shown and no dialog opens.
    editHeadersButton.addActionListener(e -> {
      List<String> selectedMethods = getAllowedMethods();
      if (selectedMethods.isEmpty()) {
        IBISMessage.getInstance().showWarning(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.Error.NoMethodsSelected"));
        return;
      }

      // Maps the localized property set name of each method to its property prefix, e.g. method
      // "PUT" gives the prefix "PUT.Response.Header.".
      Map<String, String> propertySetNameToPropertyPrefixMap = new HashMap<>();
      for (String selectedMethod : selectedMethods) {
        String propertySetName = RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel2.HeaderPropertySetName", selectedMethod);
        String propertyPrefix = selectedMethod + ".Response.Header.";
        propertySetNameToPropertyPrefixMap.put(propertySetName, propertyPrefix);
      }
      HTTPHeadersDialog dialog = HTTPHeadersDialog.createForMultiplePropertySets(this, propertySetNameToPropertyPrefixMap, this.defaultHeaderNames);
      // Saves first so the dialog reads the model with the page's current edits, including the
      // removal of properties for hidden method panels.
      savePanel();
      dialog.setData(getModel());
      dialog.pack();
      dialog.pack();
      dialog.setLocationRelativeToOwner();
      dialog.setVisible(true);
      // Writes back only on OK, then reloads every component from the updated model so the page
      // matches what the dialog stored.
      if (!dialog.isCanceled()) {
        dialog.writeDataToPropertyHandler(getModel());
        prepareComponents();
      }
    });
    IBISJPanel editHeadersButtonPanel = new IBISJPanel(new ListLayout(ListLayout.FIX, ListLayout.FILL));
    editHeadersButtonPanel.add(editHeadersButton);
    editHeadersButtonPanel.add(new IBISJLabel());

    generalOptionsGroupPanel.addAsRow(this.encodeResponseDataCheckbox);
    generalOptionsGroupPanel.addAsRow(editHeadersButtonPanel);

    return generalOptionsGroupPanel;
  }

  @Override
  protected void prepareComponents() {
    // A missing EnableResponseEncoding property counts as false.
    this.encodeResponseDataCheckbox.setSelected(getModel().getBoolProperty("EnableResponseEncoding", false));

    // All panels are hidden first, so a method removed from AllowedMethods loses its panel. The
    // contains checks below match exactly and are case-sensitive, so "get" would not show the GET
    // panel.
    for (ListenerMethodOptionsPanel methodPanel : this.methodPanels) {
      methodPanel.setVisible(false);
    }

    List<String> allowedMethods = getAllowedMethods();
    if (allowedMethods.contains("GET")) {
      this.methodGETPanel.setVisible(true);
    }
    if (allowedMethods.contains("POST")) {
      this.methodPOSTPanel.setVisible(true);
    }
    if (allowedMethods.contains("PUT")) {
      this.methodPUTPanel.setVisible(true);
    }
    if (allowedMethods.contains("PATCH")) {
      this.methodPATCHPanel.setVisible(true);
    }

    // Data is loaded into every panel, the hidden ones included.
    for (ListenerMethodOptionsPanel methodPanel : this.methodPanels) {
      methodPanel.setData();
    }
  }

  @Override
  public void savePanel() {
    getModel().setProperty("EnableResponseEncoding", this.encodeResponseDataCheckbox.isSelected());

    // A visible panel saves its data. A hidden panel removes its properties instead, so settings
    // for a method that is no longer allowed do not stay in the model.
    for (ListenerMethodOptionsPanel methodPanel : this.methodPanels) {
      if (methodPanel.isVisible()) {
        methodPanel.saveData();
      } else {
        methodPanel.removeProperties();
      }
    }
  }

  /**
   * Reads AllowedMethods fresh from the model on each call and splits it at commas with
   * StringUtil.explodeWithTrim.
   */
  private List<String> getAllowedMethods() {
    String allowedMethods = getModel().getProperty("AllowedMethods");
    return StringUtil.explodeWithTrim(",", allowedMethods);
  }

  /**
   * Only visible panels are checked, and every panel adds its findings to the same WizardErrors
   * object.
   */
  @Override
  public WizardErrors validatePanel() {
    WizardErrors errors = new WizardErrors();
    for (ListenerMethodOptionsPanel methodPanel : this.methodPanels) {
      if (methodPanel.isVisible()) {
        methodPanel.validateData(errors);
      }
    }
    return errors;
  }
}
