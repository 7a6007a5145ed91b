/*
 * Wizard page where an AS4 sender connector picks a CPA id and the message settings (content type,
 * character set and compression) and writes them into the module property model. initializePanel
 * builds the combos, and setFields then loads them from the model, filling in defaults. The
 * inherited lookup controls decide whether CPA ids come from a dynamically looked-up file or from
 * stored CPA content, and the refresh hooks fill the CPA combo to match. validatePanel checks the
 * selections and the CPA content before savePanel writes them back. When the gateway probe fails,
 * signalAS4GatewayAvailability disables the inputs and the Finish button and shows a warning
 * panel.
 */
package com.velnonex.ibis.plugins.as4.ui;

import com.velnonex.ibis.configuration.module.plugins.utils.TestCase;
import com.velnonex.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.repository.ClientSideRepositoryAccess;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.as4.utils.CpaUtils;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.DefaultComboBoxModel;

import org.jentrata.ebms.cpa.PartnerAgreement;

/**
 * A panel that is shown in the module wizard. It configures the CPA and the message settings
 * of AS4 senders.
 */
public class AS4CPAChooserForSenderPanel extends AbstractAS4SettingsPanel {

  /**
   * The MIME type and charset lists are only initial choices: both combos are made editable, so
   * saved values may lie outside these lists.
   */
  private static final String[] myDefaultMimeTypes = {"application/edi-x12", "application/edi-consent", "application/edifact", "application/xml", "application/gzip", "application/octet-stream",};
  private static final String[] defaultContentCharsets = {"UTF-8", "UTF-16", "ISO_8859_1"};
  /**
   * The compression combo is not made editable, so only these two values can be chosen from it.
   */
  private static final String[] defaultCompressionTypes = {"none", "application/gzip"};

  /**
   * Built during field initialization so it exists before createCPAConfigurationPanel adds it as a
   * row; signalAS4GatewayAvailability toggles its visibility.
   */
  private final IBISJPanel noAS4Gateway = createAS4GatewayNotAvailableWarningPanel();

  private IBISJComboBox<String> availableCPAsCombo;
  private IBISJComboBox<String> mimeTypesCombo;
  private IBISJComboBox<String> compressionTypeCombo;
  private IBISJComboBox<String> charsetCombo;

  private TestConnectionPanel testConnectionPanel;

  /**
   * Gets the title of the wizard panel
   *
   * @return the wizard panel title
   */
  @Override
  public String getTitle() {
    return getLangString("AS4CPAConfigurationTitle");
  }

  /**
   * performs the initialization. Creates the sub panels
   */
  @Override
  protected void initializePanel() {

    DialogPanel wizardPanel = new DialogPanel();
    wizardPanel.addAsRow(createCPAConfigurationPanel());

    addScrollable(wizardPanel);

    // setFields must run after createCPAConfigurationPanel has created the combos, since it
    // selects the stored values in them.
    setFields();
    setNextPanel();

  }

  /**
   * Called when the wizard action is executed. In this case, if "Next" or "Finish" is
   * clicked
   *
   * @return a list of {@link com.velnonex.ibis.configuration.ui.wizard.WizardErrors}. This list is checked by the wizard framework.
   * If it is not empty, the next page will not be shown
   */
  @Override
  public WizardErrors validatePanel() {
    CpaUtils cpaUtils = new CpaUtils(ClientSideRepositoryAccess.getInstance());
    WizardErrors errors = new WizardErrors();
    // The path comes from whichever lookup mode is active: the dynamic-lookup field when its radio
    // button is selected, otherwise the content-lookup field.
    String cpaFilePath = "";
    if (dynamicLookupRadioButton.isSelected()) {
      cpaFilePath = dynamicLookupTextField.getText();
    } else {
      cpaFilePath = contentLookupTextField.getText();
    }

    // Each empty selection adds its own error instead of returning early, so all missing fields
    // are reported at once.
    if (StringUtil.isNotSet(availableCPAsCombo.getSelectedItemString())) {
      errors.addError(getErrorLangString("AS4NoCPADefined"));
    }
    if (StringUtil.isNotSet(mimeTypesCombo.getSelectedItemString())) {
      errors.addError(getErrorLangString("AS4NoMIMETypeDefined"));
    }
    if (StringUtil.isNotSet(charsetCombo.getSelectedItemString())) {
      errors.addError(getErrorLangString("AS4NoCharsetDefined"));
    }

    // getValidatedCpaContent gets the same error list and may add to it. Its result is checked
    // against the CPA rules only when the model already holds a non-empty AS4CPAFileContent, and
    // each rule message becomes a separate wizard error.
    String content = getValidatedCpaContent(cpaUtils, errors, cpaFilePath);
    if (StringUtil.isSet(getModel().getProperty("AS4CPAFileContent"))) {
      List<String> cpaErrors = cpaUtils.validateCpa(content);
      for (String error : cpaErrors) {
        errors.addError(error);
      }
    }

    return errors;
  }

  /**
   * Save the manipulated model data
   */
  @Override
  public void savePanel() {
    savePanel(getModel());
  }

  private void savePanel(ModulePropertyHandler model) {
    //Before we save the content clean the property handler from irrelevant properties
    cleanPropertyHandler();

    // cleanPropertyHandler has already run at this point, so the values set below are not removed
    // by it.
    model.setProperty("cpaId", availableCPAsCombo.getSelectedItemString());
    model.setProperty("AS4ContentType", mimeTypesCombo.getSelectedItemString());
    model.setProperty("AS4ContentCharacterSet", charsetCombo.getSelectedItemString());
    model.setProperty("AS4CompressionType", compressionTypeCombo.getSelectedItemString());
    model.setProperty("AS4CPAFilePath", getSelectedCpaFilePath());
    // The sender file name, service and action are cleared to empty strings on every save,
    // whatever they held before.
    model.setProperty("AS4SenderFileName", "");
    model.setProperty("AS4Service", "");
    model.setProperty("AS4Action", "");
    // The content and the two flags come from inherited helpers that read the current state of the
    // lookup controls.
    model.setProperty("AS4CPAFileContent", getCpaFileContent());
    model.setProperty("isCpaFileFromFileSystem", checkIsCpaFromFileSystem());
    model.setProperty("IsCPALookupDynamic", checkIsCpaLookupDynamic());
  }

  private DialogPanel createCPAConfigurationPanel() {
    DialogPanel panel = new DialogPanel();
    // The gateway warning is the first row, shown above the CPA and message settings groups.
    panel.addAsRow(noAS4Gateway);
    panel.addAsRow(createCPASettingsSubPanel());
    panel.addAsRow(createAS4MessageSettingsSubPanel());

    testConnectionPanel = new TestConnectionPanel(this);

    addScrollable(panel);

    return panel;
  }

  private IBISJPanel createCPASettingsSubPanel() {
    //This group panel has two rows
    DialogGroupPanel cpaConfigurationPanel = new DialogGroupPanel(getLangString("AS4CPASelectionTitle"));

    IBISJPanel cpaPanel = new IBISJPanel(new BorderLayout(5, 5));

    availableCPAsCombo = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("AS4AvailableCPAs");
    cpaPanel.add(availableCPAsCombo);

    // The lookup-type selection row is placed above the row holding the CPA combo.
    cpaConfigurationPanel.addAsRow(createCPALookupTypeSelection());
    cpaConfigurationPanel.addAsRow(new IBISJLabel(getLangString("AS4AvailableCPAs")), cpaPanel);

    return cpaConfigurationPanel;
  }

  /**
   * In this configuration panel a user can set the details of the AS4 message sent
   * by this connector.
   *
   * @return the configuration panel
   */
  private DialogGroupPanel createAS4MessageSettingsSubPanel() {
    DialogGroupPanel as4SettingsPanel = new DialogGroupPanel(getLangString("AS4MessageSettingsTitle"));

    //mime type
    mimeTypesCombo = (IBISJComboBox) IBISComponentFactory.createComboBox(myDefaultMimeTypes).withName("MimeType");
    // Editable so a user can type a MIME type that is not in the default list; validatePanel only
    // rejects an empty value.
    mimeTypesCombo.setEditable(true);
    as4SettingsPanel.addAsRow(new IBISJLabel(getLangString("ASContentType") + ":"), DialogPanel.createKeepPreferredSizePane(mimeTypesCombo));

    //content character set
    charsetCombo = (IBISJComboBox) IBISComponentFactory.createComboBox(defaultContentCharsets).withName("CharacterSet");
    // Editable for the same reason as the MIME type combo; an empty value is rejected in
    // validatePanel.
    charsetCombo.setEditable(true);
    as4SettingsPanel.addAsRow(new IBISJLabel(getLangString("AS4ContentCharset") + ":"), DialogPanel.createKeepPreferredSizePane(charsetCombo));


    //compression type
    compressionTypeCombo = (IBISJComboBox) IBISComponentFactory.createComboBox(defaultCompressionTypes).withName("CompressionType");
    as4SettingsPanel.addAsRow(new IBISJLabel(getLangString("AS4CompressionType")), DialogPanel.createKeepPreferredSizePane(compressionTypeCombo));

    return as4SettingsPanel;
  }

  @Override
  protected void signalAS4GatewayAvailability() {
    // A single gateway probe decides the state of every control. On failure, Finish and all four
    // combos are disabled and the warning panel is shown; on success the reverse holds.
    boolean as4GatewayAvailable = isAS4GatewayAvailable();
    getNavigator().getFinishButton().setEnabled(as4GatewayAvailable);
    availableCPAsCombo.setEnabled(as4GatewayAvailable);
    mimeTypesCombo.setEnabled(as4GatewayAvailable);
    charsetCombo.setEnabled(as4GatewayAvailable);
    compressionTypeCombo.setEnabled(as4GatewayAvailable);
    noAS4Gateway.setVisible(!as4GatewayAvailable);
  }

  @Override
  protected void refreshCPAsFormContent(boolean isCpaLookupDynamic) {
    // Dynamic lookup reloads from the selected file path as a non-refresh call. Static lookup
    // parses the stored model content only if the content-lookup field has text; otherwise the CPA
    // list is emptied.
    if (isCpaLookupDynamic) {
      refreshCPAs(getSelectedCpaFilePath(), isCpaLookupDynamic, false);
    } else {
      if (StringUtil.isSet(contentLookupTextField.getText())) {
        refreshCPAsFromContentAndUpdateAvailableComboBox(getModel().getProperty("AS4CPAFileContent"));
      } else {
        availableCPAsCombo.setModel(new DefaultComboBoxModel<>(new String[]{}));
      }
    }
  }

  @Override
  protected void refreshCPAs(String cpaFilePath, boolean isCpaLookupDynamic, boolean isRefreshClicked) {
    // Dynamic lookup, or an explicit refresh click in either mode, loads through
    // fillCpaComboTable. Only a non-refresh call in static mode re-parses the content already
    // stored in the model.
    if (isCpaLookupDynamic) {
      fillCpaComboTable(cpaFilePath);
    } else {
      if (isRefreshClicked) {
        fillCpaComboTable(cpaFilePath);
      } else {
        refreshCPAsFromContentAndUpdateAvailableComboBox(getModel().getProperty("AS4CPAFileContent"));
      }
    }
  }

  private void fillCpaComboTable(String cpaFilePath) {
    // With no path, the combo is emptied only when the model holds a cpaId; without one the
    // current list stays as it is. The early return also skips the reselection at the end.
    if (StringUtil.isNotSet(cpaFilePath)) {
      if (!StringUtil.isNotSet(getModel().getProperty("cpaId", ""))) {
        availableCPAsCombo.setModel(new DefaultComboBoxModel<>(new String[]{}));
      }
      return;
    }
    // The stored id is read before setModel replaces the list, so it can be selected again
    // afterwards, even after a load failure.
    String selectedCPA = getModel().getProperty("cpaId", "");
    try {
      // The agreements are loaded from the model; here cpaFilePath only serves the emptiness check
      // above.
      List<PartnerAgreement> allCPAs = getPartnerAgreementList(getModel());
      String[] cpaIds = getCpaIdsFromPartnerAgreementList(allCPAs);
      availableCPAsCombo.setModel(new DefaultComboBoxModel<>(cpaIds));
    } catch (VelnonexException e) {
      IBISMessage.getInstance().showError(this, e.getShortMessage());
    } catch (IOException e) {
      IBISMessage.getInstance().showError(this, e.getMessage());
    }
    availableCPAsCombo.setSelectedItem(selectedCPA);
  }

  private void refreshCPAsFromContentAndUpdateAvailableComboBox(String cpaFileContent) {
    // Same pattern as fillCpaComboTable, but the CPAs are parsed from the given content and only
    // VelnonexException is caught.
    String selectedCPA = getModel().getProperty("cpaId", "");
    try {
      List<PartnerAgreement> allCPAs = getPartnerAgreementListFromContent(cpaFileContent);
      String[] cpaIds = getCpaIdsFromPartnerAgreementList(allCPAs);
      availableCPAsCombo.setModel(new DefaultComboBoxModel<>(cpaIds));
    } catch (VelnonexException e) {
      IBISMessage.getInstance().showError(this, e.getShortMessage());
    }

    availableCPAsCombo.setSelectedItem(selectedCPA);
  }

  private static String[] getCpaIdsFromPartnerAgreementList(List<PartnerAgreement> allCPAs) {
    // Ids keep the order of the list, an empty list gives an empty array, and duplicate ids are
    // kept.
    String[] cpaIds = new String[allCPAs.size()];
    IntStream.range(0, allCPAs.size())
            .forEach(i -> {
              PartnerAgreement cpa = allCPAs.get(i);
              cpaIds[i] = cpa.getId();
            });
    return cpaIds;
  }

  protected void setFields() {
    ModulePropertyHandler model = getModel();

    availableCPAsCombo.setSelectedItem(model.getProperty("cpaId", ""));
    // Defaults apply when the model lacks a property, so a new module shows application/xml, UTF-8
    // and none.
    mimeTypesCombo.setSelectedItem(model.getProperty("AS4ContentType", "application/xml"));
    charsetCombo.setSelectedItem(model.getProperty("AS4ContentCharacterSet", "UTF-8"));
    compressionTypeCombo.setSelectedItem(model.getProperty("AS4CompressionType", "none"));

    // The lookup mode must be set before checkAndUpdateCPAFilePath runs, because that method reads
    // isCpaLookupDynamic to pick a text field.
    isCpaLookupDynamic = checkAndUpdateIsCpaDynamicLookupEnabled(model);
    selectedCpaFilePath = checkAndUpdateCPAFilePath(model);
  }

  private String checkAndUpdateCPAFilePath(ModulePropertyHandler model) {
    // A stored AS4CPAFilePath wins. Only when it is empty does the path fall back to the text
    // field of the current lookup mode. The field is assigned here, and the caller assigns the
    // same value again.
    if (StringUtil.isNotSet(model.getProperty("AS4CPAFilePath", ""))) {
      if (isCpaLookupDynamic) {
        selectedCpaFilePath = dynamicLookupTextField.getText();
      } else {
        selectedCpaFilePath = contentLookupTextField.getText();
      }
    } else {
      selectedCpaFilePath = model.getProperty("AS4CPAFilePath");
    }
    return selectedCpaFilePath;
  }

  /**
   * Get the test case for this wizard panel
   *
   * @return the test case
   */
  @Override
  public TestCase getTestCase() {
    return new MyTestCase(this);
  }

  /**
   * Asks the gateway to test the connection with the CPA id selected when the test runs; any
   * exception from the call goes to the TestCase framework.
   */
  private class MyTestCase extends TestCase {

    public MyTestCase(WizardBasePanel panel) {
      super(panel);
    }

    @Override
    public void runTest() throws Exception {
      AS4GatewayUIUtil uiUtil = new AS4GatewayUIUtil();
      uiUtil.getAS4Client().invokeTestConnectionWithGivenCPA(availableCPAsCombo.getSelectedItemString());
    }
  }
}
