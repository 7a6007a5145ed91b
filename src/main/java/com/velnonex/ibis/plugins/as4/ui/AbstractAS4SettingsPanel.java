/*
 * Builds the wizard step where the user picks the CPA file for an AS4 connector, either as a
 * repository path looked up dynamically or as content loaded from the repository or the local file
 * system. Two radio-button rows decide which text field and buttons are enabled. Browsing fills
 * the active field and validates the file with CpaUtils. On success it writes the path, the lookup
 * mode, the source flag and, in content mode, the file text into the module property model.
 * Subclasses supply gateway signalling and the CPA list refresh, which this class calls after each
 * accepted selection and on every mode switch. createCPALookupTypeSelection must run before
 * prepareComponents or any method that reads the radio buttons.
 */
package com.velnonex.ibis.plugins.as4.ui;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.repository.ClientSideRepositoryAccess;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.browser.RepositoryFileBrowserDialog;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointFile;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointRepositoryUtil;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.plugins.as4.ui.listener.AS4SecurityConfigPanel;
import com.velnonex.ibis.plugins.as4.utils.CpaUtils;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;

import javax.swing.JFileChooser;
import org.jentrata.ebms.cpa.PartnerAgreement;
import org.jentrata.ebms.cpa.PartnerAgreements;

@SuppressWarnings("serial")
public abstract class AbstractAS4SettingsPanel extends ConnectorWizardBasePanel {

    /**
     * Loaded with AS4ConnectorPanel as the anchor class, so every subclass reads its texts and
     * error texts from that one bundle.
     */
    private final ResourceManager bundle;

    protected IBISJRadioButton dynamicLookupRadioButton;
    private IBISJRadioButton contentLookupRadioButton;

    protected IBISJTextField dynamicLookupTextField;
    protected IBISJTextField contentLookupTextField;

    private IBISImageButton contentBrowseFromSystemButton;
    private IBISImageButton dynamicBrowseFromRepositoryButton;
    private IBISImageButton contentBrowseFromRepositoryButton;
    private IBISImageButton dynamicRefreshCPAsButton;
    private IBISImageButton contentRefreshCPAsButton;

    /**
     * Mirrors the radio selection. Only setLookupWiseViewAndData and
     * checkAndUpdateIsCpaDynamicLookupEnabled write it, so it can lag behind the buttons until one
     * of them runs.
     */
    protected boolean isCpaLookupDynamic = true;
    /**
     * Last path chosen through either browser, kept as an absolute file path or a repository path.
     */
    protected String selectedCpaFilePath;

    public AbstractAS4SettingsPanel() {
        bundle = ResourceManager.getInstance(AS4ConnectorPanel.class, "bundle");
    }

    /**
     * Gateway signalling runs first, then the subclass refresh with the stored path, the current
     * radio state and reloadList false. checkIsCpaLookupDynamic dereferences the radio buttons, so
     * they must already exist here or a NullPointerException follows.
     */
    @Override
    protected void prepareComponents() {
        signalAS4GatewayAvailability();
        refreshCPAs(getModel().getProperty("AS4CPAFilePath", ""), checkIsCpaLookupDynamic(), false);
    }

    protected IBISJPanel createAS4GatewayNotAvailableWarningPanel() {
        IBISJPanel panel = new IBISJPanel();
        IBISJLabel warningLabel = IBISComponentFactory.createLabel(getLangString("AS4NoAS4GatewayAvailable"), 2).withName("as4gatewaynotavaliablepanel");
        panel.add(warningLabel);
        return panel;
    }

    /**
     * The radio buttons are created before the two row panels because each row places its button
     * in its WEST slot. Dynamic starts selected, which matches the content row's components
     * starting disabled.
     */
    public DialogPanel createCPALookupTypeSelection() {
        DialogPanel dialogPanel = new DialogPanel();
        dynamicLookupRadioButton = IBISComponentFactory.createRadioButton(getLangString("AS4.RadioButton.Dynamic") + ":").withName("DynamicLookup");
        contentLookupRadioButton = IBISComponentFactory.createRadioButton(getLangString("AS4.RadioButton.Content") + ":").withName("ContentLookup");
        ComponentUtils.group(dynamicLookupRadioButton, contentLookupRadioButton);
        dynamicLookupRadioButton.setSelected(true);
        contentLookupRadioButton.setSelected(false);
        dynamicLookupRadioButton.addActionListener(e -> setLookupWiseViewAndData(true));
        contentLookupRadioButton.addActionListener(e -> setLookupWiseViewAndData(false));

        dialogPanel.addAsRow(getDynamicCpaSelectionPanel());
        dialogPanel.addAsRow(getContentCpaSelectionPanel());

        return dialogPanel;
    }

    /**
     * Re-reads the file named in the active field into the model before asking the subclass to
     * reload its list, so the list is built from fresh content.
     */
    protected void refreshCPAsContentAndReloadListForDynamic() {
        String cpaFilePath = getSelectedCpaFilePath();
        updateCpaFileContentFromFilePath(cpaFilePath, true);
        refreshCPAs(cpaFilePath, true, true);
    }

    /**
     * Same sequence as the dynamic variant, but in content mode the stored file-system flag
     * decides whether the text comes from disk or from the repository.
     */
    protected void refreshCPAsContentAndReloadListForContent() {
        String cpaFilePath = getSelectedCpaFilePath();
        updateCpaFileContentFromFilePath(cpaFilePath, false);
        refreshCPAs(cpaFilePath, false, true);
    }

    /**
     * An unset path returns without touching the model. If the read fails, the error is shown and
     * AS4CPAFileContent keeps its previous value.
     */
    private void updateCpaFileContentFromFilePath(String cpaFilePath, boolean isCpaLookupDynamic) {
        if (StringUtil.isNotSet(cpaFilePath)) {
            return;
        }

        CpaUtils cpaUtils = new CpaUtils(ClientSideRepositoryAccess.getInstance());
        try {
            final String repositoryCpaFileContent;

            if (isCpaLookupDynamic) {
                repositoryCpaFileContent = cpaUtils.getCpaRepositoryContent(cpaFilePath);
            } else {
                if (getModel().getBoolProperty("isCpaFileFromFileSystem")) {
                    repositoryCpaFileContent = cpaUtils.getCpaFileSystemContent(cpaFilePath);
                } else {
                    repositoryCpaFileContent = cpaUtils.getCpaRepositoryContent(cpaFilePath);
                }
            }
            getModel().setProperty("AS4CPAFileContent", repositoryCpaFileContent);
        } catch (VelnonexException e) {
            IBISMessage.getInstance().showError(this, e.getShortMessage());
        }
    }

    private void validateAndSetCpaRepository(String cpaRepositoryPath) {
        List<String> cpaErrors;
        cpaErrors = validateCpaRepository(cpaRepositoryPath);
        validateCpaErrorAndSetModelData(cpaErrors, false, cpaRepositoryPath);
    }

    private void validateAndSetCpaRepositoryForSystemFileBrowser(String cpaRepositoryPath) {
        List<String> cpaErrors;
        cpaErrors = validateCpaRepositoryForFileBrowser(cpaRepositoryPath);
        validateCpaErrorAndSetModelData(cpaErrors, true, cpaRepositoryPath);
    }

    /**
     * Any validation error shows the errors dialog and leaves the model unchanged. Otherwise path,
     * mode and source are stored first, and then the content is set by case. Dynamic clears the
     * cached content and the content field. Content from a file reads the disk. Content from the
     * repository reads the repository. The refresh then uses the path just stored, not the
     * argument.
     */
    private void validateCpaErrorAndSetModelData(List<String> cpaErrors, boolean isCpaFromFile, String cpaRepositoryPath) {
        if (!cpaErrors.isEmpty()) {
            showCpaErrors(cpaErrors);
        } else {
            getModel().setProperty("AS4CPAFilePath", cpaRepositoryPath);
            getModel().setProperty("IsCPALookupDynamic", checkIsCpaLookupDynamic());
            getModel().setProperty("isCpaFileFromFileSystem", isCpaFromFile);

            if (checkIsCpaLookupDynamic()) {
                getModel().setProperty("AS4CPAFileContent", "");
                contentLookupTextField.setText("");
            } else if (!checkIsCpaLookupDynamic() && isCpaFromFile) {
                getModel().setProperty("AS4CPAFileContent",getCpaFileContentForModelDataFormSystem(cpaRepositoryPath));
                dynamicLookupTextField.setText("");
            } else {
                getModel().setProperty("AS4CPAFileContent", getCpaFileContentForModelDataFromRepository(cpaRepositoryPath));
                dynamicLookupTextField.setText("");
            }
            refreshCPAs(getModel().getProperty("AS4CPAFilePath", ""), checkIsCpaLookupDynamic(), false);
        }
    }

    /**
     * Returns an empty string when the read fails, so the model ends up holding "" and the error
     * is only shown.
     */
    private String getCpaFileContentForModelDataFormSystem(String cpaRepositoryPath) {
        String cpaContent = "";
        CpaUtils cpaUtils = new CpaUtils(ClientSideRepositoryAccess.getInstance());
        try {
            cpaContent = cpaUtils.getCpaFileSystemContent(cpaRepositoryPath);
        } catch (VelnonexException e) {
            IBISMessage.getInstance().showError(this, e.getShortMessage());
        }
        return cpaContent;
    }

    private String getCpaFileContentForModelDataFromRepository(String cpaRepositoryPath) {
        String cpaContent = "";
        CpaUtils cpaUtils = new CpaUtils(ClientSideRepositoryAccess.getInstance());
        try {
            cpaContent = cpaUtils.getCpaRepositoryContent(cpaRepositoryPath);
        } catch (VelnonexException e) {
            IBISMessage.getInstance().showError(this, e.getShortMessage());
        }
        return cpaContent;
    }

    /**
     * Dynamic counts only when its button is selected and the content button is not. If neither is
     * selected, the result is false, the same as content mode.
     */
    public boolean checkIsCpaLookupDynamic() {
        boolean isCpaDynamic = dynamicLookupRadioButton.isSelected();
        if (contentLookupRadioButton.isSelected()) {
            isCpaDynamic = false;
        }
        return isCpaDynamic;
    }

    public boolean checkIsCpaFromFileSystem() {
        return getModel().getBoolProperty("isCpaFileFromFileSystem");
    }

    /**
     * Normalises an unset AS4CPAFileContent to "". It never loads anything, unlike
     * getCpaFileContent.
     */
    public String getCpaFileContentFromModel() {
        if (StringUtil.isNotSet(getModel().getProperty("AS4CPAFileContent"))) {
            return "";
        }
        return getModel().getProperty("AS4CPAFileContent", "");
    }

    /**
     * Prefers the cached model content. Only when that is unset does it fall back to reading the
     * file named in the content field.
     */
    public String getCpaFileContent() {
        String cpaFileContent = "";
        if (StringUtil.isNotSet(getModel().getProperty("AS4CPAFileContent"))) {
            cpaFileContent = getSelectedCpaFileContentOnContentSelection();
        } else {
            cpaFileContent = getModel().getProperty("AS4CPAFileContent");
        }
        return cpaFileContent;
    }

    /**
     * Reads only when content mode is selected and the content field holds a path. In every other
     * case, and on a read failure, it returns "".
     */
    public String getSelectedCpaFileContentOnContentSelection() {
        CpaUtils cpaUtils = new CpaUtils(ClientSideRepositoryAccess.getInstance());
        String cpaFileContent = "";
        try {
            if (contentLookupRadioButton.isSelected() && StringUtil.isSet(contentLookupTextField.getText())) {
                if (getModel().getBoolProperty("isCpaFileFromFileSystem")) {
                    cpaFileContent = cpaUtils.getCpaFileSystemContent(contentLookupTextField.getText());
                } else {
                    cpaFileContent = cpaUtils.getCpaRepositoryContent(contentLookupTextField.getText());
                }
            }
        } catch (VelnonexException e) {
            IBISMessage.getInstance().showError(this, e.getShortMessage());
        }

        return cpaFileContent;
    }

    /**
     * The dynamic field wins when its button is selected; otherwise the content field is returned,
     * even if it is empty.
     */
    public String getSelectedCpaFilePath() {
        if (dynamicLookupRadioButton.isSelected()) {
            return dynamicLookupTextField.getText();
        }
        return contentLookupTextField.getText();
    }

    /**
     * Resets the source flag before browsing, so a later content read goes to the repository
     * rather than to a disk path chosen earlier.
     */
    void loadFromRepositoryForContent() {
        getModel().setProperty("isCpaFileFromFileSystem", false);
        loadFromRepository();
    }

    /**
     * The dialog is modal; setVisible returns after the user closes it. Cancel leaves fields and
     * model untouched.
     */
    void loadFromRepository() {
        RepositoryFileBrowserDialog dialog = new RepositoryFileBrowserDialog(this, 1);
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
        if (dialog.isCanceled()) {
            return;
        }

        RepositoryObject repObj = dialog.getSelectedRepositoryObject();
        setRepositoryObject(repObj);
        setLookupTextAreaAndValidateCpa(repObj);
    }

    /**
     * Only checks whether the chosen object parses as XML and shows a notice if it does not. The
     * caller continues to validation either way. A watch point file is checked through its data
     * stream file, anything else through a repository input stream.
     */
    private void setRepositoryObject(RepositoryObject repObj) {
        try {
            WatchPointFile wpf = WatchPointRepositoryUtil.getWatchPointFile(repObj);
            if (wpf != null) {
                setWatchpoint(wpf);
            } else {
                InputStream is = GenericRepositoryAccess.getInstance(CurrentUser.getName()).getInputStream(repObj.getPath(), null);
                NamespaceAware nsa = new NamespaceAware(is);
                if (nsa.getDocument() == null) {
                    IBISMessage.getInstance().showInformation(BasePanel.getLangString("XmlDiffComponent.Info.FileContainsNoXML"));
                }
            }
        } catch (IOException e) {
            IBISMessage.getInstance().showError(this, e);
        }
    }

    /**
     * The path goes into whichever field is active. Validation always goes through the repository
     * path, and it stores isCpaFileFromFileSystem as false on success.
     */
    private void setLookupTextAreaAndValidateCpa(RepositoryObject repObj) {
        selectedCpaFilePath = repObj.getPath();
        if (dynamicLookupRadioButton.isSelected()) {
            dynamicLookupTextField.setText(selectedCpaFilePath);
        } else {
            contentLookupTextField.setText(selectedCpaFilePath);
        }
        validateAndSetCpaRepository(selectedCpaFilePath);
    }

    /**
     * Try-with-resources closes the watch point file once the XML check has run, even when the
     * check throws.
     */
    private void setWatchpoint(WatchPointFile wpf) {
        try (WatchPointFile file = wpf) {
            setWatchPointFile(wpf);

        } catch (VelnonexException e) {
            IBISMessage.getInstance().showError(this, e);
        }
    }

    private void setWatchPointFile(WatchPointFile wpf) throws VelnonexException {
        NamespaceAware nsa = new NamespaceAware(wpf.getDataStreamFile().getAbsolutePath());
        if (nsa.getDocument() == null) {
            IBISMessage.getInstance().showInformation(BasePanel.getLangString("XmlDiffComponent.Info.FileContainsNoXML"));
        }
    }

    /**
     * Builds the dynamic row: radio on the left, the path field in the centre, and the browse and
     * refresh buttons on the right. It reads dynamicLookupRadioButton, so that button must already
     * exist.
     */
    private DialogPanel getDynamicCpaSelectionPanel() {
        DialogPanel dialogPanel = new DialogPanel(new BorderLayout());
        dynamicLookupTextField = IBISComponentFactory.createTextField().withName("RepositoryPath");
        dynamicBrowseFromRepositoryButton = IBISComponentFactory
                .createImageButton("16x16/colored/context-menu_repository-open_16.png",
                        getLangString("AS4.Tooltip.RepositoryBrowse"), e -> loadFromRepository()).withName("RepositoryBrowse");
        dynamicRefreshCPAsButton = IBISComponentFactory.createImageButton(
                IconConstants.TOOLBAR_REFRESH_14, getLangString("AS4CPARefreshButton"), e -> refreshCPAsContentAndReloadListForDynamic())
                .withName("RefreshCPAs");

        dialogPanel.add(dynamicLookupRadioButton, BorderLayout.WEST);
        dialogPanel.add(dynamicLookupTextField, BorderLayout.CENTER);
        dialogPanel.add(getRightSidePanel(dynamicBrowseFromRepositoryButton, dynamicRefreshCPAsButton), BorderLayout.EAST);
        addScrollable(dialogPanel);
        return dialogPanel;
    }

    /**
     * Builds the content row the same way, with an extra file-system browse button. Every content
     * control starts disabled to match the initial dynamic selection.
     */
    private DialogPanel getContentCpaSelectionPanel() {
        DialogPanel dialogPanel = new DialogPanel(new BorderLayout());
        contentLookupTextField = IBISComponentFactory.createTextField().withName("FilePathForContent");
        contentBrowseFromSystemButton = IBISComponentFactory
                .createImageButton(IconConstants.CONTEXT_MENU_OPEN_14, getLangString("AS4.Tooltip.FileBrowse"),
                        e -> loadFromFileSystem()).withName("FileBrowseForContent");
        contentBrowseFromRepositoryButton = IBISComponentFactory
                .createImageButton("16x16/colored/context-menu_repository-open_16.png",
                        getLangString("AS4.Tooltip.RepositoryBrowse"), e -> loadFromRepositoryForContent())
                .withName("RepositoryBrowseForContent");
        contentRefreshCPAsButton = IBISComponentFactory.createImageButton(
                IconConstants.TOOLBAR_REFRESH_14, getLangString("AS4CPARefreshButton"), e -> refreshCPAsContentAndReloadListForContent())
                .withName("RefreshCPAsForContent");

        contentLookupTextField.setEnabled(false);
        contentBrowseFromSystemButton.setEnabled(false);
        contentBrowseFromRepositoryButton.setEnabled(false);
        contentRefreshCPAsButton.setEnabled(false);

        dialogPanel.add(contentLookupRadioButton, BorderLayout.WEST);
        dialogPanel.add(contentLookupTextField, BorderLayout.CENTER);
        dialogPanel.add(getRightSidePanel(contentBrowseFromSystemButton, contentBrowseFromRepositoryButton, contentRefreshCPAsButton),
                BorderLayout.EAST);
        addScrollable(dialogPanel);
        return dialogPanel;
    }

    /**
     * Adds the buttons left to right in the order they are passed.
     */
    private IBISJPanel getRightSidePanel(IBISImageButton... ibisImageButtons) {
        IBISJPanel rightPanel = new IBISJPanel();
        for (IBISImageButton ibisButton : ibisImageButtons) {
            rightPanel.add(ibisButton);
        }
        return rightPanel;
    }

    /**
     * Enables one row and disables the other, then hands the mode to the subclass. Toggling to
     * content, for example, disables the dynamic field and both dynamic buttons and enables all
     * four content controls.
     */
    private void setLookupWiseViewAndData(boolean isDynamicSelected) {
        isCpaLookupDynamic = isDynamicSelected;

        dynamicLookupTextField.setEnabled(isDynamicSelected);
        dynamicBrowseFromRepositoryButton.setEnabled(isDynamicSelected);
        dynamicRefreshCPAsButton.setEnabled(isDynamicSelected);

        contentLookupTextField.setEnabled(!isDynamicSelected);
        contentBrowseFromSystemButton.setEnabled(!isDynamicSelected);
        contentBrowseFromRepositoryButton.setEnabled(!isDynamicSelected);
        contentRefreshCPAsButton.setEnabled(!isDynamicSelected);
        refreshCPAsFormContent(isDynamicSelected);
    }

    /**
     * The file-system flag is set before the chooser opens, so it stays true even if the user
     * cancels. A chosen path that is not an existing regular file is ignored silently.
     */
    private void loadFromFileSystem() {
        getModel().setProperty("isCpaFileFromFileSystem", true);
        IBISFileChooser fileChooser = new IBISFileChooser();
        // 0 = file approved in the open dialog
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            final File selectedFile = fileChooser.getSelectedFile();
            if (selectedFile.exists() && selectedFile.isFile()) {
                selectedCpaFilePath = selectedFile.getAbsolutePath();
                if (dynamicLookupRadioButton.isSelected()) {
                    dynamicLookupTextField.setText(selectedCpaFilePath);
                } else {
                    contentLookupTextField.setText(selectedCpaFilePath);
                }
                validateAndSetCpaRepositoryForSystemFileBrowser(selectedCpaFilePath);
            }
        }
    }

    /**
     * The mode comes from the panel's radio buttons, but the file-system flag comes from the
     * passed model, defaulting to false. A disk file is read as UTF-8 and parsed. An empty
     * agreement set leaves the fresh empty list, and read failures propagate to the caller.
     */
    public List<PartnerAgreement> getPartnerAgreementList(ModulePropertyHandler model) throws IOException, VelnonexException {
        List<PartnerAgreement> allCPAs = new ArrayList<>();
        CpaUtils cpaUtils = new CpaUtils(ClientSideRepositoryAccess.getInstance());
        String cpaFilePath = getSelectedCpaFilePath();

        if (checkIsCpaLookupDynamic()) {
            allCPAs = cpaUtils.getAllCPAs(cpaFilePath);
        } else {
            if (model.getBoolProperty("isCpaFileFromFileSystem", false)) {
                String content = IBISFileHandler.readFileAsStringUTF8(cpaFilePath);
                PartnerAgreements agreements = cpaUtils.xmlToAgreement(content);
                if (!agreements.getPartnerAgreements().isEmpty()) {
                    allCPAs = agreements.getPartnerAgreements();
                }
            } else {
                allCPAs = cpaUtils.getAllCPAs(cpaFilePath);
            }
        }

        return allCPAs;
    }

    /**
     * Parses the given XML text directly, with no file access. Parse failures surface as
     * VelnonexException.
     */
    public List<PartnerAgreement> getPartnerAgreementListFromContent(String cpaFileContent) throws VelnonexException {
        CpaUtils cpaUtils = new CpaUtils(ClientSideRepositoryAccess.getInstance());
        PartnerAgreements agreements = cpaUtils.xmlToAgreement(cpaFileContent);
        return agreements.getPartnerAgreements();
    }

    /**
     * Restores the selection from a saved model. With IsCPALookupDynamic set, its value decides
     * the mode. Without it, a stored file-system flag of true means content and anything else
     * means dynamic. The saved path goes into the field of the chosen mode. The final
     * setLookupWiseViewAndData call is what enables the matching row and triggers the subclass
     * refresh.
     */
    public boolean checkAndUpdateIsCpaDynamicLookupEnabled(ModulePropertyHandler model) {
        if (StringUtil.isNotSet(model.getProperty("IsCPALookupDynamic"))) {
            if (StringUtil.isNotSet(model.getProperty("isCpaFileFromFileSystem"))) {
                dynamicLookupRadioButton.setSelected(true);
                dynamicLookupTextField.setText(model.getProperty("AS4CPAFilePath"));
                isCpaLookupDynamic = true;
            } else {
                if (model.getBoolProperty("isCpaFileFromFileSystem")) {
                    contentLookupRadioButton.setSelected(true);
                    contentLookupTextField.setText(model.getProperty("AS4CPAFilePath"));
                    isCpaLookupDynamic = false;
                } else {
                    dynamicLookupRadioButton.setSelected(true);
                    dynamicLookupTextField.setText(model.getProperty("AS4CPAFilePath"));
                    isCpaLookupDynamic = true;
                }
            }
        } else {
            if (model.getBoolProperty("IsCPALookupDynamic")) {
                dynamicLookupRadioButton.setSelected(true);
                dynamicLookupTextField.setText(model.getProperty("AS4CPAFilePath"));
                isCpaLookupDynamic = true;
            } else {
                contentLookupRadioButton.setSelected(true);
                contentLookupTextField.setText(model.getProperty("AS4CPAFilePath"));
                isCpaLookupDynamic = false;
            }
        }

        setLookupWiseViewAndData(isCpaLookupDynamic);

        return isCpaLookupDynamic;
    }

    /**
     * Joins all messages into one error box. Its owner is the nearest enclosing dialog, or null
     * when the panel sits in none.
     */
    private void showCpaErrors(List<String> cpaErrors) {
        WizardErrors wizardErrors = new WizardErrors();
        for (String cpaError : cpaErrors) {
            wizardErrors.addError(cpaError);
        }
        JDialog myDialog = findMyDialog(this);
        IBISMessage.getInstance().showError(myDialog, wizardErrors.getErrorsAsString(), wizardErrors.getTitle());
    }

    /**
     * A failed read is reported and then validated as an empty string, so the caller still
     * receives whatever list validateCpa returns for "".
     */
    protected List<String> validateCpaRepository(String cpaFileRepoPath) {
        CpaUtils cpaUtils = new CpaUtils(ClientSideRepositoryAccess.getInstance());
        String content;
        try {
            content = cpaUtils.getCpaRepositoryContent(cpaFileRepoPath);
        } catch (VelnonexException e) {
            IBISMessage.getInstance().showError(e);
            content = "";
        }
        return cpaUtils.validateCpa(content);
    }

    /**
     * Reads the path as a local UTF-8 file; an IOException is handled like a repository read
     * failure.
     */
    protected List<String> validateCpaRepositoryForFileBrowser(String cpaFileRepoPath) {
        CpaUtils cpaUtils = new CpaUtils(ClientSideRepositoryAccess.getInstance());
        String content;
        try {
            content = IBISFileHandler.readFileAsStringUTF8(cpaFileRepoPath);
        } catch (IOException e) {
            IBISMessage.getInstance().showError(e);
            content = "";
        }
        return cpaUtils.validateCpa(content);
    }

    /**
     * Walks up the parent chain from the container's parent and returns the first JDialog, or null
     * at the top.
     */
    private static JDialog findMyDialog(Container startContainer) {
        Container parent = startContainer.getParent();
        while (parent != null) {
            if (parent instanceof JDialog) {
                return (JDialog) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * Adds problems to the caller's error collection instead of stopping. For an unset path, the
     * first error is added and, outside file-system mode, the repository existence check still
     * runs and can add a second. Content is read only for a set path. In file-system content mode,
     * the cached model text is returned rather than a fresh read. A read failure is shown and
     * yields "".
     */
    public String getValidatedCpaContent(CpaUtils cpaUtils, WizardErrors errors, String cpaFilePath) {
        if (StringUtil.isNotSet(cpaFilePath)) {
            errors.addError(getErrorLangString("AS4NoCPAFileLoaded"));
        }
        if (!getModel().getBoolProperty("isCpaFileFromFileSystem") && cpaUtils.cpaFileExistsInRepository(cpaFilePath) == false) {
            errors.addError(getErrorLangString("AS4CpaFileNotExists"));
        }
        String content = "";
        try {
            if (StringUtil.isSet(cpaFilePath)) {
                if (getModel().getBoolProperty("IsCPALookupDynamic")) {
                    content = cpaUtils.getCpaRepositoryContent(cpaFilePath);
                } else if (!getModel().getBoolProperty("IsCPALookupDynamic") && getModel().getBoolProperty("isCpaFileFromFileSystem")) {
                    content = getCpaFileContentFromModel();
                } else {
                    content = cpaUtils.getCpaRepositoryContent(cpaFilePath);
                }
            }
        } catch (VelnonexException e) {
            IBISMessage.getInstance().showError(e);
        }

        return content;
    }

    @Override
    protected void setNextPanel() {
        // Uses the runtime class name, so the concrete subclass is the step followed by the
        // security configuration panel.
        getSequenceManager().setNext(getClass().getName(), AS4SecurityConfigPanel.class.getName());
    }

    protected abstract void signalAS4GatewayAvailability();

    /**
     * Any exception while building or querying the gateway helper is swallowed and reported as
     * unavailable.
     */
    protected boolean isAS4GatewayAvailable() {
        boolean as4GatewayAvailable = false;
        try {
            AS4GatewayUIUtil uiUtil = new AS4GatewayUIUtil();
            as4GatewayAvailable = uiUtil.isAS4GatewayAvailable();
        } catch (Exception e) {
        }
        return as4GatewayAvailable;
    }

    /**
     * Called after each accepted selection, from the refresh buttons and from prepareComponents.
     * reloadList is true only on the refresh button paths.
     */
    protected abstract void refreshCPAs(String cpaFilePath, boolean isCpaLookupDynamic, boolean reloadList);

    /**
     * Called on every mode switch, including the one made while restoring from the model.
     */
    protected abstract void refreshCPAsFormContent(boolean isDynamicSelected);

    /**
     * Removes the AS4 CPA and message properties from the current PropertyHandler.
     */
    protected void cleanPropertyHandler() {
        // AS4CPAFileContent and isCpaFileFromFileSystem are not among the removed keys and stay in
        // the model.
        ModulePropertyHandler model = getModel();
        model.removeProperty("AS4CPAFilePath");
        model.removeProperty("cpaIdsListenerMode");
        model.removeProperty("cpaId");
        model.removeProperty("AS4ContentType");
        model.removeProperty("AS4CompressionType");
        model.removeProperty("AS4ContentCharacterSet");
        model.removeProperty("AS4SenderFileName");
        model.removeProperty("AS4Action");
        model.removeProperty("AS4Service");
        model.removeProperty("IsCPALookupDynamic");
    }

    @Override
    protected String getLangString(String keyString) {
        return bundle.getString(keyString);
    }

    @Override
    protected String getLangString(String keyString, Object... params) {
        return bundle.getMessage(keyString, params);
    }

    @Override
    protected String getErrorLangString(String keyString) {
        // Error texts come from the same bundle as ordinary labels; there is no separate error
        // bundle.
        return getLangString(keyString);
    }

    protected String getErrorLangString(String keyString, Object... params) {
        return getLangString(keyString, params);
    }
}
