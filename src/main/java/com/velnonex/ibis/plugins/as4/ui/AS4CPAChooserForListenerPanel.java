/*
 * Wizard panel that lists the partner agreements (CPAs) from a CPA source and lets the user tick
 * the ones a listener should use. The source is either a dynamically looked-up file path or CPA
 * content stored in the module model. Refresh methods rebuild the table model from that source and
 * pre-tick IDs already stored under cpaIdsListenerMode. The as4GatewayAvailable flag, set by
 * signalAS4GatewayAvailability, gates the finish button, the table and validation. Validation
 * requires at least one selected CPA, and all selected CPAs must share one signing key alias.
 * savePanel writes the ticked IDs and the lookup settings back into the model.
 */
package com.velnonex.ibis.plugins.as4.ui;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.repository.ClientSideRepositoryAccess;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.as4.ui.listener.CPAChooserTable;
import com.velnonex.ibis.plugins.as4.ui.listener.CPAChooserTableModel;
import com.velnonex.ibis.plugins.as4.ui.listener.CPAChooserTableRow;
import com.velnonex.ibis.plugins.as4.utils.CpaUtils;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.StringListProperty;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.apache.commons.lang3.StringUtils;
import org.jentrata.ebms.cpa.PartnerAgreement;

public class AS4CPAChooserForListenerPanel extends AbstractAS4SettingsPanel {
  /**
   * Shown only while no AS4 gateway is available; its visibility is toggled in
   * signalAS4GatewayAvailability.
   */
  private final IBISJPanel noAS4Gateway = createAS4GatewayNotAvailableWarningPanel();
  private CPAChooserTable availableCPAsTable;
  /**
   * Stays false until signalAS4GatewayAvailability runs; while false, validatePanel reports only
   * the missing gateway and skips CPA checks.
   */
  private boolean as4GatewayAvailable = false;

  @Override
  public String getTitle() {
    return getLangString("AS4CPAConfigurationTitle");
  }

  @Override
  protected void initializePanel() {
    availableCPAsTable = new CPAChooserTable();
    DialogPanel wizardPanel = new DialogPanel();
    wizardPanel.addAsRow(createCPAConfigurationPanel(availableCPAsTable));
    addScrollable(wizardPanel);
  }

  @Override
  protected void prepareComponents() {
    // Model values are loaded into the table before the superclass prepares components.
    setFields();
    super.prepareComponents();
  }

  private void setFields() {
    ModulePropertyHandler model = getModel();
    isCpaLookupDynamic = checkAndUpdateIsCpaDynamicLookupEnabled(model);
    StringListProperty selectedCPAs = (StringListProperty) model.get("cpaIdsListenerMode");
    if (selectedCPAs != null) {
      // Without a stored cpaIdsListenerMode list the table keeps its current selection.
      setSelectedValues(availableCPAsTable, selectedCPAs);
    }
  }

  private void setSelectedValues(CPAChooserTable cpaChooserTable, StringListProperty values) {
    cpaChooserTable.clearSelection();
    cpaChooserTable.setSelectedCPAs(values);
  }

  private IBISJPanel createCPAConfigurationPanel(final JComponent cpaComponent) {
    DialogPanel panel = new DialogPanel();
    panel.addAsRow(noAS4Gateway);
    panel.addAsRow(createCPASettingsSubPanel(cpaComponent));
    return panel;
  }

  @Override
  protected void signalAS4GatewayAvailability() {
      as4GatewayAvailable = isAS4GatewayAvailable();
      getNavigator().getFinishButton().setEnabled(as4GatewayAvailable);
      availableCPAsTable.setEnabled(as4GatewayAvailable);
      noAS4Gateway.setVisible(!as4GatewayAvailable);
  }

  /**
   * With dynamic lookup the table is rebuilt from the selected file path. In static mode it is
   * rebuilt from the model's stored AS4CPAFileContent when the content field is non-empty.
   * Otherwise the table is reset to an empty one with nothing selected.
   */
  @Override protected void refreshCPAsFormContent(boolean isCpaLookupDynamic) {
    if (isCpaLookupDynamic) {
      refreshCPAs(getSelectedCpaFilePath(), isCpaLookupDynamic, false);
      } else if (StringUtil.isSet(contentLookupTextField.getText())) {
        refreshCPAsFromContentAndUpdateAvailableCpaTable(
            getModel().getProperty("AS4CPAFileContent"));
    } else {
      getAvailableCPAs(new StringListProperty(), new ArrayList<>());
    }
  }

    @Override
    protected void refreshCPAs(String cpaFilePath, boolean isCpaLookupDynamic, boolean isRefreshClicked) {
      // Dynamic lookup and an explicit refresh click both read from the file path; an implicit
      // static refresh re-reads the stored content instead.
      if (isCpaLookupDynamic) {
        fillCpaTable(cpaFilePath);
      } else if (!isRefreshClicked) {
        refreshCPAsFromContentAndUpdateAvailableCpaTable(getModel().getProperty("AS4CPAFileContent"));
      } else {
        fillCpaTable(cpaFilePath);
      }
    }

    private void fillCpaTable(String cpaFilePath) {
    if (StringUtil.isNotSet(cpaFilePath)) {
      // With no path, the table is emptied only when the model already holds selected listener CPA
      // IDs; otherwise it is left as is.
      if (!StringUtil.isNotSet(getModel().getProperty("cpaIdsListenerMode"))) {
        availableCPAsTable.setModel(new CPAChooserTableModel(getColumnNames()));
      }
      return;
    }
    StringListProperty selectedCPAs = (StringListProperty) getModel().get("cpaIdsListenerMode");
    try {
      // The agreements are loaded from the model; the path argument only decides whether loading
      // happens at all.
      List<PartnerAgreement> allCPAs = getPartnerAgreementList(getModel());
      getAvailableCPAs(selectedCPAs, allCPAs);
    } catch (VelnonexException e) {
      IBISMessage.getInstance().showError(this, e.getShortMessage());
    } catch (IOException e) {
      IBISMessage.getInstance().showError(this, e.getMessage());
    }
  }

    private void refreshCPAsFromContentAndUpdateAvailableCpaTable(String cpaFileContent) {
        StringListProperty selectedCPAs = (StringListProperty) getModel().get("cpaIdsListenerMode");
        try {
            List<PartnerAgreement> allCPAs = getPartnerAgreementListFromContent(cpaFileContent);
            getAvailableCPAs(selectedCPAs, allCPAs);
        } catch (VelnonexException e) {
            IBISMessage.getInstance().showError(this, e.getShortMessage());
        }
    }

    /**
     * Replaces the table model, so any rows added before are discarded. A row is ticked only when
     * its CPA ID is in selectedCPAs; a null selection leaves every row unticked.
     */
    private void getAvailableCPAs(StringListProperty selectedCPAs, List<PartnerAgreement> allCPAs) {
    availableCPAsTable.setModel(new CPAChooserTableModel(getColumnNames()));
    // Column 0 is the unlabeled tick-box column, so it gets a narrow preferred width.
    availableCPAsTable.getColumnModel().getColumn(0).setPreferredWidth(10);
    setSelectedValues(availableCPAsTable, selectedCPAs);
    allCPAs.forEach(
            cpa -> {
              String cpaId = cpa.getId(); // column value
              String service = getServiceFromCpa(cpa); // column value
              String action = getActionFromCpa(cpa); // column value
              boolean isSelected =
                  selectedCPAs != null
                      && selectedCPAs.getValue().contains(cpaId);
              CPAChooserTableRow rowObject =
                  new CPAChooserTableRow(isSelected, cpaId, service, action);
              availableCPAsTable.getBaseTableModel().appendRow(rowObject);
            });
  }

  private String getActionFromCpa(PartnerAgreement cpa) {
    // A null, empty or whitespace-only action is shown as "undefined".
    String action = "undefined";
    if (StringUtils.isNotBlank(cpa.getBusinessInfo().getAction())) {
      action = cpa.getBusinessInfo().getAction();
    }
    return action;
  }

  private List<String> getColumnNames() {
    // The empty first header belongs to the tick-box column.
    return List.of(
        "", getLangString("AS4CPAChooser.ColHeader.CPAID"),
        getLangString("AS4CPAChooser.ColHeader.Service"),
        getLangString("AS4CPAChooser.ColHeader.Action"));
  }

  private String getServiceFromCpa(PartnerAgreement cpa) {
    // A blank service is shown as "undefined", the same rule used for actions.
    String action = "undefined";
    if (StringUtils.isNotBlank(cpa.getBusinessInfo().getService().getService())) {
      action = cpa.getBusinessInfo().getService().getService();
    }
    return action;
  }

  protected IBISJPanel createCPASettingsSubPanel(JComponent cpaComponent) {
    DialogGroupPanel cpaConfigurationPanel = new DialogGroupPanel(getLangString("AS4CPASelectionTitle"));
    IBISJPanel cpaPanel = new IBISJPanel(new BorderLayout(5, 5));
    cpaPanel.add(ScrollPaneFactory.createScrollPane(cpaComponent));
    cpaConfigurationPanel.addAsRow(createCPALookupTypeSelection());
    cpaConfigurationPanel.addAsRow(cpaPanel);
    return cpaConfigurationPanel;
  }

  @SuppressWarnings("java:S3776")
  @Override
  public WizardErrors validatePanel() {
    WizardErrors errors = new WizardErrors();
    CpaUtils cpaUtils = new CpaUtils(ClientSideRepositoryAccess.getInstance());
    String cpaFilePath;
    // The CPA source text comes from whichever lookup mode is currently selected.
    if (dynamicLookupRadioButton.isSelected()) {
      cpaFilePath = dynamicLookupTextField.getText();
    } else {
      cpaFilePath = contentLookupTextField.getText();
    }

    if (!as4GatewayAvailable) {
      errors.addError(getLangString("AS4NoAS4GatewayAvailableShort"));
    } else {
      List<String> selectedCPAIds = availableCPAsTable.getSelectedCPAs();
      // An empty selection is recorded, but the key-alias check below still runs.
      if (selectedCPAIds.isEmpty()) {
        errors.addError(getErrorLangString("AS4NoCPADefined"));
      }
      List<PartnerAgreement> selectedCpas;
      // Content is fetched and validated in both branches, even when the agreements are then read
      // by path.
      final String content = getValidatedCpaContent(cpaUtils, errors, cpaFilePath);
      if (!getModel().getBoolProperty("isCpaFileFromFileSystem")) {
        selectedCpas =
            cpaUtils.getCPAs(selectedCPAIds, cpaFilePath).getPartnerAgreements();
      } else {
        selectedCpas =
            cpaUtils.getCPAsFromFileContent(selectedCPAIds, content).getPartnerAgreements();
      }
      // Any map entry beyond the first means the selected CPAs use different signing key aliases.
      Map<String, List<String>> pkAliasToCpaIds = getReferencedPKsBySelectedCPAS(selectedCpas);
        if (!pkAliasToCpaIds.isEmpty()) {
            Iterator<Map.Entry<String, List<String>>> iterator = pkAliasToCpaIds.entrySet().iterator();
            // Only the first two aliases in the HashMap's iteration order are named in the error,
            // even when there are more.
            Map.Entry<String, List<String>> next = iterator.next();
            if (pkAliasToCpaIds.size() > 1) {
                String alias1 = next.getKey();
                String cpaIdsWithAlias1 = prepareForOutput(next.getValue());
                next = iterator.next();
                String alias2 = next.getKey();
                String cpaIdsWithAlias2 = prepareForOutput(next.getValue());
                errors.addError(
                    getErrorLangString("AS4MultiplePKReferencesOnSelectedCPAs", cpaIdsWithAlias1, alias1, cpaIdsWithAlias2,
                        alias2));
            }
        }
    }
    return errors;
  }

    /**
     * Joins IDs as a quoted set: ["a", "b"] gives {'a', 'b'}, and an empty list gives {''}.
     */
    private String prepareForOutput(List<String> stringList) {
        StringBuilder sb = new StringBuilder();
        sb.append("{'");
        for (int i = 0; i < stringList.size(); i++) {
            if (i > 0) {
                sb.append("', '");
            }
            sb.append(stringList.get(i));
        }
        sb.append("'}");
        return sb.toString();
    }

    /**
     * Groups selected CPA IDs by signing key alias; for example, CPAs c1 and c2 with alias k1 and
     * c3 with k2 give {k1=[c1, c2], k2=[c3]}.
     */
    private Map<String, List<String>> getReferencedPKsBySelectedCPAS(final List<PartnerAgreement> selectedCPAs) {
        Map<String, List<String>> certAliasToCpaIds = new HashMap<String, List<String>>();
        for (PartnerAgreement cpa : selectedCPAs) {
            String signatureCertificate = cpa.getSecurity().getX509().getSignature().getSigningKeyAlias();
            List<String> certCpaIds = certAliasToCpaIds.computeIfAbsent(signatureCertificate, (k) -> new ArrayList<>());
            certCpaIds.add(cpa.getId());
        }
        return certAliasToCpaIds;
    }

    @Override
  public void savePanel() {
    savePanel(getModel());
  }

  private void savePanel(ModulePropertyHandler model) {
    // Runs before any property is written, so the five properties below are set afterward.
    cleanPropertyHandler();
    StringListProperty selectedCPAs = new StringListProperty();
    selectedCPAs.setName("cpaIdsListenerMode");
    // The saved IDs come from the table's currently selected CPAs, not from the list read out of
    // the model earlier.
    List<String> selectedRows = availableCPAsTable.getSelectedCPAs();
    selectedCPAs.addAll(selectedRows);
    model.setProperty(selectedCPAs);
    model.setProperty("AS4CPAFilePath", getSelectedCpaFilePath());
    model.setProperty("IsCPALookupDynamic", checkIsCpaLookupDynamic());
    model.setProperty("isCpaFileFromFileSystem", checkIsCpaFromFileSystem());
    model.setProperty("AS4CPAFileContent", getCpaFileContent());
  }
}
