/*
 * Builds and drives the first page of a wizard that configures a REST listener module: the
 * resource URL template, listener authentication, allowed HTTP methods, multipart encoding and
 * CORS settings. initializePanel builds the components once, prepareComponents fills them from the
 * module model and links this page to RESTListenerWizardPanel2, validatePanel checks them, and
 * savePanel writes them back as properties such as URITemplate, AllowedMethods,
 * EncodingForMultipartContentParsing and UseCORS. The method checkboxes are shared by the defaults
 * combo and prepareComponents, with methodsDefaultsBeenSet recording whether a preset was applied.
 * CORS values live in a separate dialog whose model savePanel merges into the module model.
 */
package com.velnonex.ibis.plugins.rest.ui;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.profiles.application.ApplicationProfileHelper;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.MenuButton;
import com.velnonex.ibis.configuration.ui.MenuButtonPanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.labels.HintLabel;
import com.velnonex.ibis.configuration.ui.layout.ListLayout;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.panels.CallerAuthenticationPanel;
import com.velnonex.ibis.configuration.ui.panels.ListenerAuthenticationPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.plugins.rest.RESTConnectorClient;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;

/**
 * Wizard page for a REST listener; all state is held in the Swing components and copied to and
 * from getModel() on prepare and save.
 */
public class RESTListenerWizardPanel extends ModuleEditorWizardBasePanel {

  private static final long serialVersionUID = 1L;
  private static final IBISTracer TRACER = IBISTracer.getTracer(RESTListenerWizardPanel.class);
  /**
   * Property key for the CORS switch; the same key is read in prepareComponents and written in
   * savePanel.
   */
  private static final String USE_CORS = "UseCORS";

  private IBISJComboBox<String> useDefaultsCB;
  private IBISJTextField uriTemplateTextField;
  private MenuButton menuButton;
  private IBISJCheckBox methodGETCheckbox;
  private IBISJCheckBox methodPOSTCheckbox;
  private IBISJCheckBox methodPUTCheckbox;
  private IBISJCheckBox methodDELETECheckbox;
  private IBISJCheckBox methodPATCHCheckbox;
  private ListenerAuthenticationPanel authenticationPanel;
  private IBISJComboBox<String> multipartContentEncodingCB;
  private IBISJCheckBox ckbUseCORS;
  private IBISJButton btnCORSSettings;
  /**
   * Created in initializePanel with this panel as owner; the null checks elsewhere recreate it
   * with the workflow panel as owner.
   */
  private CORSSettingsDialog corsSettingsDialog = null;
  /**
   * Stays null until the CORS dialog is confirmed for the first time.
   */
  private CORSSettingsModel corsSettingsModel;
  /**
   * Set only by setViewMode and handed to the CORS dialog each time it opens.
   */
  private boolean viewMode = false;
  /**
   * Becomes true once a preset from useDefaultsCB has been applied, so prepareComponents does not
   * reset the checkboxes to GET only.
   */
  private boolean methodsDefaultsBeenSet = false;
  // index in CB for defaults
  private static final int DEFAULTS_INDEX_SINGLE_RESOURCE = 0;
  private static final int DEFAULTS_INDEX_COLLECTION_RESOURCE = 1;
  private static final int DEFAULTS_INDEX_MEMBER_RESOURCE = 2;

  @Override
  public String getTitle() {
    return RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.Title");
  }

  @Override
  public String getDescription() {
    return RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.Description");
  }

  @Override
  protected void initializePanel() {

    IBISJPanel wizardPanel = new IBISJPanel(new RowLayout());

    wizardPanel.add(buildResourceGroupPanel());

    authenticationPanel = new ListenerAuthenticationPanel(CallerAuthenticationPanel.ConnectorType.REST_CONN_TYPE, getModel());
    wizardPanel.add(authenticationPanel);

    wizardPanel.add(buildSupportedMethodsGroupPanel());
    wizardPanel.add(buildRequestProcessingGroupPanel());
    wizardPanel.add(buildCORSSettingsPanel());
    // From here on corsSettingsDialog is non-null, which savePanel relies on when it reads the
    // dialog's model.
    corsSettingsDialog = new CORSSettingsDialog(this);

    addScrollable(wizardPanel);
  }

  private Component buildCORSSettingsPanel() {
    IBISJPanel panelCORSSettings = new IBISJPanel();
    panelCORSSettings.setLayout(new BoxLayout(panelCORSSettings, BoxLayout.X_AXIS));

    ckbUseCORS = IBISComponentFactory.createCheckBox(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.UseCORS"))//
        .withName("UseCORS");

    // The lambda reads btnCORSSettings when the event fires, so assigning the button below is fine
    // as long as the box is not toggled earlier.
    ckbUseCORS.addItemListener(e -> btnCORSSettings.setEnabled(ckbUseCORS.isSelected()));

    btnCORSSettings = IBISComponentFactory.createButton(getLangString("EditSettings"))//
        .withName("CORSSettings");
    btnCORSSettings.setToolTipText(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.CORSettingsDialogTitle"));
    btnCORSSettings.setMargin(new Insets(0, 2, 0, 2));
    // Starts disabled to match the initially unchecked CORS box; the item listener keeps the two
    // in step afterwards.
    btnCORSSettings.setEnabled(false);
    btnCORSSettings.addActionListener(e -> showCORSSettingsDialog());

    panelCORSSettings.add(ckbUseCORS);
    panelCORSSettings.add(btnCORSSettings);
    panelCORSSettings.add(Box.createRigidArea(new Dimension(5, 0)));
    return panelCORSSettings;
  }

  /**
   * Marks the page read-only; the flag reaches the CORS dialog on its next opening, and the button
   * is enabled so stored CORS settings can still be viewed.
   */
  public void setViewMode() {
    viewMode = true;
    if (ckbUseCORS.isSelected()) {
      this.setCORSSettingsButtonEnabled(viewMode);
    }
  }

  private void setCORSSettingsButtonEnabled(boolean enabled) {
    // The button is enabled only when it is requested and the CORS box is checked, so an unchecked
    // box always wins.
    btnCORSSettings.setEnabled(enabled && ckbUseCORS.isSelected());
  }

  private Component buildResourceGroupPanel() {
    DialogGroupPanel resourceGroupPanel = new DialogGroupPanel(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.ProvidedResource"));

    List<String> useDefaultsItems = new ArrayList<>();
    useDefaultsItems.add(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.ResourceKind.SingleResource")); // index 0
    useDefaultsItems.add(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.ResourceKind.CollectionResource")); // index 1
    useDefaultsItems.add(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.ResourceKind.MemberResource")); // index 2
    useDefaultsCB = IBISComponentFactory.createComboBox(useDefaultsItems.toArray(new String[] {}))//
        .withName("UseDefaults");
    // Only SELECTED events are handled, so the DESELECTED event for the previous item is ignored
    // and each choice applies exactly one preset; choosing the member entry ticks GET, PUT, PATCH
    // and DELETE and appends "/{myItemID}" to the path.
    useDefaultsCB.addItemListener(e -> {
      if (e.getStateChange() == ItemEvent.SELECTED) {
        switch (useDefaultsCB.getSelectedIndex()) {
          case DEFAULTS_INDEX_SINGLE_RESOURCE:
            setDefaultsForSingleResource();
            break;
          case DEFAULTS_INDEX_COLLECTION_RESOURCE:
            setDefaultsForCollectionResource();
            break;
          case DEFAULTS_INDEX_MEMBER_RESOURCE:
            setDefaultsForMemberResource();
            break;
          default:
            break;
        }
        // Set even for an unmatched index, so any selection stops prepareComponents from forcing
        // the GET-only default.
        methodsDefaultsBeenSet = true;
      }
    });

    uriTemplateTextField = IBISComponentFactory.createTextField()//
        .withName("URITemplate");
    uriTemplateTextField.setHint(getLangString("Hint.RESTListenerWizard.URIMissing"));
    uriTemplateTextField.setMandatory(true);
    uriTemplateTextField.setName("URITemplate");

    IBISJTextField uriTemplatePrefixTextField = IBISComponentFactory.createTextField()//
        .withName("UriTemplatePrefix");
    uriTemplatePrefixTextField.setEditable(false);
    // Read-only prefix shown in front of the editable template; its path part matches the one used
    // by getCurrentConnectorURL and the deployed-resources action.
    String uriTemplatePrefix = "http(s)://[ServerName]:[Port]/ibis/rest/rc";
    int stringWidth = uriTemplatePrefixTextField.getFontMetrics(uriTemplatePrefixTextField.getFont()).stringWidth(uriTemplatePrefix);
    // The prefix field is fixed to the measured text width plus 18 pixels and 20 pixels high, so
    // the template field beside it takes the remaining width.
    uriTemplatePrefixTextField.setMaximumSize(new Dimension(stringWidth + 18, 20));
    uriTemplatePrefixTextField.setMinimumSize(new Dimension(stringWidth + 18, 20));
    uriTemplatePrefixTextField.setText(uriTemplatePrefix);

    // 'RESTConnector' menu button
    ISPopupMenu popupMenu = new ISPopupMenu();
    Action copyURLAction = new AbstractAction(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.CopyURL"), //
        ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-copy_16.png")) {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e) {
        // Copies the full URL built from the current server and the template text, not the
        // displayed placeholder prefix.
        StringSelection stringSelection = new StringSelection(getCurrentConnectorURL());
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // A null owner means this panel is not notified when the clipboard content is later
        // replaced.
        clipboard.setContents(stringSelection, null);
      }
    };
    IBISJMenuItem copyURLMenuItem = new IBISJMenuItem(copyURLAction);
    popupMenu.add(copyURLMenuItem);
    Action showExistingResourcesAction = new AbstractAction(
        RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.ShowExistingConnectors")) {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e) {
        ExistingResourcesDialog dialog = new ExistingResourcesDialog(RESTListenerWizardPanel.this);
        dialog.setSize(700, 450);
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
      }
    };
    IBISJMenuItem showExistingResourcesMenuItem = new IBISJMenuItem(showExistingResourcesAction);
    popupMenu.add(showExistingResourcesMenuItem);
    Action showDeployedServicesAction = new AbstractAction(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.ShowDeployedResources")) {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e) {
        try {
          // Opens the base REST path with an OPTIONS method query in the "Browser" application
          // profile; any failure, including a malformed URL, is reported with the
          // missing-connection message.
          URL url = new URL(getServerUrl() + "/ibis/rest/rc?method=OPTIONS");
          ApplicationProfileHelper.runProfileUI("Browser", url, true);
        } catch (Exception ex) {
          IBISMessage.getInstance().showErrorByKey("MissingInternetConnection", ex);
        }
      }
    };
    IBISJMenuItem showDeployedServicesMenuItem = new IBISJMenuItem(showDeployedServicesAction);
    popupMenu.add(showDeployedServicesMenuItem);
    menuButton = new MenuButton(popupMenu);

    JPanel uriTemplateFieldsPanel = DialogPanel.createBoxLayoutPanel(//
        BoxLayout.X_AXIS, uriTemplatePrefixTextField, uriTemplateTextField);

    // The defaults chooser is shown only for new modules, so editing an existing module never
    // overwrites its stored methods through a preset.
    if (isModeNew()) {
      ListLayout listLayout = new ListLayout(ListLayout.FIX, ListLayout.FILL);
      listLayout.setHgap(5);
      IBISJPanel useDefaultsPanel = new IBISJPanel(listLayout);
      useDefaultsPanel.add(new IBISJLabel(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.Field.UseDefaultsFor")));
      useDefaultsPanel.add(useDefaultsCB);
      resourceGroupPanel.addAsRow(useDefaultsPanel);
    }
    resourceGroupPanel.add(new IBISJLabel(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.Field.URL")));
    resourceGroupPanel.add(new MenuButtonPanel(uriTemplateFieldsPanel, menuButton));
    // The URL hint is hidden in view mode, where the template cannot be edited.
    if (!isModeView()) {
      resourceGroupPanel.addAsRow(new HintLabel(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.Field.URL.Hint")));
    }
    return resourceGroupPanel;
  }

  /**
   * Passes the current model (null before the first confirmation) to the dialog; on cancel
   * corsSettingsModel is left as it was, on confirm it is created from or updated with the
   * dialog's model.
   */
  private void showCORSSettingsDialog() {
    if (corsSettingsDialog == null) {
      corsSettingsDialog = new CORSSettingsDialog(BasePanel.getWorkflowPanel());
    }
    corsSettingsDialog.setModel(corsSettingsModel);
    corsSettingsDialog.setViewMode(viewMode);
    corsSettingsDialog.pack();
    corsSettingsDialog.pack();
    corsSettingsDialog.setLocationRelativeToOwner();
    corsSettingsDialog.setVisible(true);
    if (corsSettingsDialog.isCanceled()) {
      return;
    } else {
      // dialog was confirmed
      if (corsSettingsModel == null) {
        corsSettingsModel = new CORSSettingsModel(corsSettingsDialog.getModel().getPropertyHandler());
      } else {
        corsSettingsModel.setCORSSettings(corsSettingsDialog.getModel());
      }
    }
  }

  protected void setDefaultsForSingleResource() {
    methodGETCheckbox.setSelected(true);
    methodPOSTCheckbox.setSelected(false);
    methodPUTCheckbox.setSelected(false);
    methodPATCHCheckbox.setSelected(false);
    methodDELETECheckbox.setSelected(false);
    // All presets derive the path from the module name the same way prepareComponents builds its
    // default template, so the URL looks the same whichever route sets it.
    String uriTemplate = "/" + XmlUtil.convertToNmtoken(StringUtil.replaceUmlauts(getModuleName()));
    uriTemplateTextField.setText(uriTemplate);
  }

  protected void setDefaultsForCollectionResource() {
    methodGETCheckbox.setSelected(true);
    methodPOSTCheckbox.setSelected(true);
    methodPUTCheckbox.setSelected(false);
    methodPATCHCheckbox.setSelected(false);
    methodDELETECheckbox.setSelected(false);
    String uriTemplate = "/" + XmlUtil.convertToNmtoken(StringUtil.replaceUmlauts(getModuleName()));
    uriTemplateTextField.setText(uriTemplate);
  }

  protected void setDefaultsForMemberResource() {
    methodGETCheckbox.setSelected(true);
    methodPOSTCheckbox.setSelected(false);
    methodPUTCheckbox.setSelected(true);
    methodPATCHCheckbox.setSelected(true);
    methodDELETECheckbox.setSelected(true);
    // The member preset adds a placeholder path segment so the resource addresses a single item,
    // matching its PUT, PATCH and DELETE methods.
    String uriTemplate = "/" + XmlUtil.convertToNmtoken(StringUtil.replaceUmlauts(getModuleName())) + "/{myItemID}";
    uriTemplateTextField.setText(uriTemplate);
  }

  /**
   * Only five methods get a checkbox; OPTIONS has none because savePanel always adds it.
   */
  private DialogGroupPanel buildSupportedMethodsGroupPanel() {
    DialogGroupPanel supportedMethodsGroupPanel = new DialogGroupPanel(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.SupportedMethods"));

    methodGETCheckbox = IBISComponentFactory.createCheckBox(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.MethodGET"))//
        .withName("MethodGET");
    supportedMethodsGroupPanel.addAsRow(methodGETCheckbox);
    methodPOSTCheckbox = IBISComponentFactory.createCheckBox(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.MethodPOST"))//
        .withName("MethodPOST");
    supportedMethodsGroupPanel.addAsRow(methodPOSTCheckbox);
    methodPUTCheckbox = IBISComponentFactory.createCheckBox(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.MethodPUT"))//
        .withName("MethodPUT");
    supportedMethodsGroupPanel.addAsRow(methodPUTCheckbox);
    methodPATCHCheckbox = IBISComponentFactory.createCheckBox(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.MethodPATCH"))//
        .withName("MethodPATCH");
    supportedMethodsGroupPanel.addAsRow(methodPATCHCheckbox);
    methodDELETECheckbox = IBISComponentFactory.createCheckBox(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.MethodDELETE"))//
        .withName("MethodDELETE");
    supportedMethodsGroupPanel.addAsRow(methodDELETECheckbox);
    // OPTIONS is always enabled and not customizable
    return supportedMethodsGroupPanel;
  }

  private DialogGroupPanel buildRequestProcessingGroupPanel() {
    DialogGroupPanel requestProcessingGroupPanel = new DialogGroupPanel(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.RequestProcessing"));

    multipartContentEncodingCB = IBISComponentFactory.createEncodingComboBox()//
        .withName("MultipartContentEncoding");
    // UTF-8 is the initial choice until prepareComponents loads the stored encoding, which also
    // defaults to UTF-8.
    multipartContentEncodingCB.setSelectedItem("UTF-8");
    IBISJPanel multipartContentEncodingPanel = new IBISJPanel(new ListLayout(ListLayout.FIX, ListLayout.FILL));
    multipartContentEncodingPanel.add(new IBISJLabel(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.Field.MultipartContentEncoding")));
    multipartContentEncodingPanel.add(multipartContentEncodingCB);
    requestProcessingGroupPanel.addAsRow(multipartContentEncodingPanel);

    return requestProcessingGroupPanel;
  }

  protected String getCurrentConnectorURL() {
    String resourcePath = uriTemplateTextField.getText();
    resourcePath = StringUtils.removeEnd(resourcePath, "*");
    return getServerUrl() + "/ibis/rest/rc" + resourcePath;
  }

  @Override
  protected void prepareComponents() {
    // Set links to next panel and its corresponding next wizard
    getSequenceManager().setNext(this.getClass().getName(), RESTListenerWizardPanel2.class.getName());
    // A missing URITemplate property reads as the empty string, which triggers the generated
    // default below.
    String uriTemplate = getModel().getProperty("URITemplate", "");
    if (uriTemplate.isEmpty()) {
      // Generate a default value which can be changed by the user
      uriTemplate = "/" + XmlUtil.convertToNmtoken(StringUtil.replaceUmlauts(getModuleName()));
    }
    uriTemplateTextField.setText(uriTemplate);
    authenticationPanel.prepareComponents(getModel());

    // Supported methods
    String allowedMethods = getModel().getProperty("AllowedMethods");
    // Three cases: nothing stored and no preset chosen gives GET only; stored methods are ticked;
    // nothing stored but a preset chosen leaves the preset untouched. Checkboxes are only ever
    // set, never cleared, here.
    if (allowedMethods == null && !methodsDefaultsBeenSet) {
      // default value
      methodGETCheckbox.setSelected(true);
    } else if (allowedMethods != null) {
      // Names are split on commas, trimmed and compared case-insensitively, so "get, Post,OPTIONS"
      // ticks GET and POST while OPTIONS needs no box.
      List<String> allowedMethodsList = StringUtil.explodeWithTrim(",", allowedMethods);
      List<String> otherMethodsList = new ArrayList<>();
      for (String methodName : allowedMethodsList) {
        if ("GET".equalsIgnoreCase(methodName)) {
          methodGETCheckbox.setSelected(true);
        } else if ("POST".equalsIgnoreCase(methodName)) {
          methodPOSTCheckbox.setSelected(true);
        } else if ("PUT".equalsIgnoreCase(methodName)) {
          methodPUTCheckbox.setSelected(true);
        } else if ("PATCH".equalsIgnoreCase(methodName)) {
          methodPATCHCheckbox.setSelected(true);
        } else if ("DELETE".equalsIgnoreCase(methodName)) {
          methodDELETECheckbox.setSelected(true);
        } else if ("OPTIONS".equalsIgnoreCase(methodName)) {
          // is always enabled
        } else {
          otherMethodsList.add(methodName);
        }
      }

      // CORS values are read only inside this branch, that is when AllowedMethods is stored;
      // savePanel always writes AllowedMethods, so every saved module reaches it.
      boolean useCorsChecked = getModel().getBoolProperty(USE_CORS, false);
      ckbUseCORS.setSelected(useCorsChecked);

      if (useCorsChecked) {
        CORSSettingsModel corsModel = new CORSSettingsModel();
        List<String> originsList = getListValueByKey("cors.origins");
        // A missing origin or header list becomes a single blank entry, and a missing method list
        // becomes just OPTIONS, so the dialog never receives a null array.
        if (originsList == null) {
          originsList = new ArrayList<>();
          originsList.add(" ");
        }
        List<String> methodsList = getListValueByKey("cors.methods");
        if (methodsList == null) {
          methodsList = new ArrayList<>();
          methodsList.add("OPTIONS");
        }
        List<String> headersList = getListValueByKey("cors.headers");
        if (headersList == null) {
          headersList = new ArrayList<>();
          headersList.add(" ");
        }
        corsModel.setCORSAllowedOrigins(originsList.toArray(new String[] {}));
        corsModel.setCORSAllowedMethods(methodsList.toArray(new String[] {}));
        corsModel.setCORSAllowedHeaders(headersList.toArray(new String[] {}));
        // Without stored values, credentials default to false and the max age to 600.
        corsModel.setCORSAllowCredentials(getModel().getBoolProperty("cors.credentials", false));
        corsModel.setCORSAllowedMaxAge(getModel().getIntProperty("cors.maxage", 600));
        // Reuses the dialog built in initializePanel when present, otherwise creates one owned by
        // the workflow panel, so the loaded CORS model is available for editing and saving.
        if (corsSettingsDialog != null) {
          corsSettingsDialog.setModel(corsModel);
        } else {
          corsSettingsDialog = new CORSSettingsDialog(BasePanel.getWorkflowPanel());
          corsSettingsDialog.setModel(corsModel);
        }
      }
    }

    // Falls back to UTF-8 when no encoding is stored, matching the combo's initial selection.
    String multipartContentEncoding = getModel().getProperty("EncodingForMultipartContentParsing", "UTF-8");
    multipartContentEncodingCB.setSelectedItem(multipartContentEncoding);

  }

  /**
   * Returns the stored value cast to a list of strings, or null when the key is absent so the
   * caller can substitute its defaults.
   */
  private List<String> getListValueByKey(String key) {
    if (getModel().containsProperty(key)) {
      return (List<String>) getModel().get(key).getValue();
    } else {
      return null;
    }
  }

  @Override
  public void prepareAfterShow() {
    super.prepareAfterShow();
    // Focus goes to the defaults combo only in new mode, the only mode in which it is shown.
    if (isModeNew()) {
      useDefaultsCB.requestFocusInWindow();
    } else {
      uriTemplateTextField.requestFocusInWindow();
    }
    // The URL menu button is enabled after the page is shown, whatever the mode, so copying or
    // browsing URLs also works in view mode.
    menuButton.setEnabled(true);
  }

  @Override
  public void savePanel() {
    String uriTemplateText = uriTemplateTextField.getText();
    // A missing leading slash is added, so "orders" is saved as "/orders".
    if (!uriTemplateText.startsWith("/")) {
      uriTemplateText = "/" + uriTemplateText;
    }
    getModel().setProperty("URITemplate", uriTemplateText);
    authenticationPanel.saveData(getModel());
    List<String> methodsList = new ArrayList<>();
    if (methodGETCheckbox.isSelected())
      methodsList.add("GET");
    if (methodPOSTCheckbox.isSelected())
      methodsList.add("POST");
    if (methodPUTCheckbox.isSelected())
      methodsList.add("PUT");
    if (methodPATCHCheckbox.isSelected())
      methodsList.add("PATCH");
    if (methodDELETECheckbox.isSelected())
      methodsList.add("DELETE");
    // OPTIONS is always appended last; ticking GET and DELETE stores "GET,DELETE,OPTIONS".
    methodsList.add("OPTIONS");
    getModel().setProperty("AllowedMethods", StringUtil.implode(",", methodsList));
    getModel().setProperty("EncodingForMultipartContentParsing", multipartContentEncodingCB.getSelectedItemString());

    getModel().setProperty(USE_CORS, ckbUseCORS.isSelected());
    // The CORS properties held by the dialog's model are merged into the module model whether or
    // not the CORS box is checked.
    getModel().setProperties(corsSettingsDialog.getModel().getPropertyHandler());

  }

  @Override
  public WizardErrors validatePanel() {
    WizardErrors errors = new WizardErrors();
    // Both an empty text and a lone slash count as missing, since savePanel would store either as
    // just "/".
    if (uriTemplateTextField.getText().isEmpty() || uriTemplateTextField.getText().equals("/")) {
      errors.addError(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.Error.URITemplateEmpty"), uriTemplateTextField);
    }
    authenticationPanel.validatePanel(errors);
    // At least one of the five checkboxes must be ticked; the implicit OPTIONS does not count.
    if (!(methodGETCheckbox.isSelected() || methodPOSTCheckbox.isSelected() || methodPUTCheckbox.isSelected() || methodDELETECheckbox.isSelected()
        || methodPATCHCheckbox.isSelected())) {
      errors.addError(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.Error.NoMethodsSelected"));
    }
    return errors;
  }

  private String getServerUrl() {
    String url = CurrentUser.getUrl();
    if (url.contains("localhost")) {
      // if server is reached via localhost, we want to show an URL where
      // an affected rule can be reached from everywhere
      // (localhost probably does not work from outside)
      try {
        String hostName = ServerConfiguration.getServerName();
        // The configured server name is preferred; the local machine's host name is used only when
        // none is set.
        if (StringUtil.isNotSet(hostName)) {
          InetAddress localhost = InetAddress.getLocalHost();
          hostName = localhost.getHostName();
        }
        // If the lookup fails, the catch below keeps the localhost URL and only logs the error.
        url = IBISUtilsHandler.replaceChars(url, "localhost", hostName);
      } catch (Exception ex) {
        // omit only this dynamic replacement
        TRACER.error("getServerUrl() error: ", ex);
      }
    }

    try {
      URI uri = new URI(url);
      url = uri.getScheme() + "://" + uri.getHost();
      // getPort returns -1 when the URL has no explicit port, in which case no port is appended;
      // if parsing fails the URL is returned unshortened.
      if (uri.getPort() != -1) {
        url += ":" + uri.getPort();
      }
    } catch (Exception e) {
      TRACER.error("parse host error ", e);
    }
    return url;
  }

}
