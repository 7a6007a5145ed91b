/*
 * Lets the user pick a saved login profile from a list on the left of a split pane, view or edit
 * it in a details panel on the right, and then log in with it. Each time the dialog is shown,
 * setVisible reloads the list from a LoginProfilesHandler and reselects the last used entry. When
 * no profiles are stored, the list instead gets one default entry built from workspace properties.
 * Both OK and Cancel write the dialog size, divider position, startup checkbox and all list
 * entries back through saveProperties. The dialog receives login-entry-updated events from
 * ObservationManager from construction until closeDialog unregisters it.
 */
package com.velnonex.ibis.configuration.login;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJSplitPane;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.list.ListDecorator;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.utils.options.SystemUserOptions;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 *
 * the main login dialog
 */
public class AdvancedLoginDialog extends AbstractDialog implements ObservationObserver {

    /**
     * Serves as the subject both for registering with ObservationManager and for matching in
     * eventOccurred, so the two always agree.
     */
    private static final String EVENT_LOGIN_ENTRY_UPDATED = "LoginEntryUpdated";
    /**
     * Used by loadSavedLogins only when the configuration suite reports no server URLs.
     */
    private static final String DEFAULT_SERVER_URL = "https://localhost:8000/ibis/servlet/IBISSoapServlet";
    
    private final transient ResourceManager bundle =
            ResourceManager.getInstance(AdvancedLoginDialog.class, "login");
    
    /**
     * These four fields are assigned by createInputPane, createConnectionsList,
     * createAdvancedLoginDetailsPanel and createRightSideButtons, which set up the visible pieces.
     * setVisible, saveProperties and the action handlers dereference them, so those builders must
     * have run before any of them.
     */
    private IBISJSplitPane splitPane;
    private LoginList connectionsList;
    private AdvancedLoginDetailsPanel advancedLoginDetailsPanel;
    private IBISJCheckBox startupCkb;

    public AdvancedLoginDialog(JFrame parent) {
        super(parent);
        setMinimumSize(new Dimension(800, 400));
        setPreferredSize(new Dimension(800, 400));
        buildLoginDialog();
        // Registration comes after the dialog is built, so an update event cannot reach
        // eventOccurred before connectionsList exists.
        ObservationManager.register(EVENT_LOGIN_ENTRY_UPDATED, this);
    }
    
    public LoginEntry getLoginEntry() {
        return advancedLoginDetailsPanel.getSelectedLoginEntry();
    }

    @Override
    protected String getDialogTitle() {
        return getLangString("login.dialog.title");
    }

    @Override
    protected String getDialogDescription() {
        return "";
    }

    @Override
    protected JComponent createInputPane() {
        // The list and the details panel are created here as arguments, so both fields are set
        // once this method returns.
        splitPane = IBISComponentFactory.createHorizontalSplitPane(
                new ListDecorator(createConnectionsList()),
                createAdvancedLoginDetailsPanel())
            .withName("Split");
        splitPane.setOpaque(false);
        
        IBISJPanel panel = new IBISJPanel(new BorderLayout());
        panel.setBorder(INPUT_PANE_BORDER);
        panel.add(splitPane, BorderLayout.CENTER);
        return panel;
    }

    private LoginList createConnectionsList() {
        // The anonymous subclass forwards every list selection to the details panel, which is how
        // the right side follows the left.
        connectionsList = new LoginList() {
            @Override
            public void showDetailsOfSelectedEntry(LoginEntry selectedEntry) {
                advancedLoginDetailsPanel.setLoginEntry(selectedEntry);
            }
        };
        connectionsList.setBackground(Colors.SOURCE_TREE_BACKGROUND);
        connectionsList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click (click count 2 or more) presses the OK button programmatically,
                // so it goes through the same validateDialog and doOkAction path as a real press.
                if (e.getClickCount() >= 2) {
                    getOkButton().doClick();
                }
            }
        });
        return connectionsList;
    }

    private Component createAdvancedLoginDetailsPanel() {
        advancedLoginDetailsPanel = new AdvancedLoginDetailsPanel(
                getLangString("login.dialog.connectionTitle")) {
            @Override
            public Dimension getMinimumSize() {
                return new Dimension(200, 200);
            }
        };
        return advancedLoginDetailsPanel;
    }

    /**
     * Stored profiles win. Otherwise one entry is built from workspace values. Example: with no
     * profiles, an empty LastLogin value and no server URLs, the entry has user "root", an empty
     * password and DEFAULT_SERVER_URL.
     */
    private List<LoginEntry> loadSavedLogins(LoginProfilesHandler loginProfilesHandler) {

        if (loginProfilesHandler.hasLoginEntries()) {
            return loginProfilesHandler.getLoginEntries();
        }
        
        // A null or empty property value falls back to "root". Optional.ofNullable covers the null
        // case.
        String username = Optional.ofNullable(WorkSpace.getProperty(SystemUserOptions.LastLogin).getStringValue())
            .filter(value -> !value.isEmpty())
            .orElse("root");

        String url = Optional.ofNullable(IBISConfigurationSuite.getServerURLS())
                .filter(list -> !list.isEmpty())
                .map(list -> list.get(0))
                .orElse(DEFAULT_SERVER_URL);

        String password = Optional.ofNullable(WorkSpace.getProperty(SystemUserOptions.LastPassword).getStringValue())
                .filter(value -> !value.isEmpty())
                .orElse("");

        return Collections.singletonList(createDefaultLoginEntry(username, password, url));
    }

    private LoginEntry createDefaultLoginEntry(String userName, String password, String serverURL) {
        ConnectionData connectionData = new ConnectionData();
        connectionData.setUserName(userName);
        connectionData.setPassword(password);
        connectionData.setServerURL(serverURL);

        LoginData loginData = new LoginData();
        // The default entry always has id 1. The LoginEntry constructor raises its shared counter
        // to at least 1, so entries created later by name get ids from 2 upward.
        loginData.setId(1);
        loginData.setName("Default");
        loginData.setComment("");
        loginData.setSavePassword(false);
        loginData.setSavingPasswordPossible(false);
        loginData.setLanguage(WorkSpace.getStringProperty(SystemUserOptions.Language));

        return new LoginEntry(loginData, connectionData);
    }
    
    private void selectedLastLoginEntry(LoginProfilesHandler loginProfilesHandler) {
        // Selects the entry whose id equals the stored last-used id. If none matches, for example
        // when the stored id is 5 but only the default entry with id 1 is listed, the first entry
        // is selected instead.
        int lastUsedLoginId = loginProfilesHandler.getLastUserLoginId();
        connectionsList.getListModel().getAllEntries().stream()
            .filter(entry -> entry.getId() == lastUsedLoginId)
            .findFirst()
            .ifPresentOrElse(entry -> connectionsList.setSelectedEntry(entry, true),
                    () -> connectionsList.selectFirstEntry());
    }

    @Override
    protected List<AbstractButton> createRightSideButtons() {
        List<AbstractButton> rightSideButtons = super.createRightSideButtons();
        // startupCkb is assigned only here, and saveProperties relies on it.
        rightSideButtons.add(createOpenAdvancedDialogInitiallyCheckbox());
        return rightSideButtons;
    }

    private IBISJCheckBox createOpenAdvancedDialogInitiallyCheckbox() {
        startupCkb = IBISComponentFactory
                .createCheckBox(getLangString("OpenAdvancedLoginDialogInitially"))
                .withName("OpenAdvancedDialogInitially");
        startupCkb.setSelected(WorkSpace.getBooleanProperty(SystemUserOptions.ShowAdvancedLoginDialogOnStartup));
        return startupCkb;
    }

    @Override
    protected String getOkButtonLabelKey() {
        return "ServerLogin";
    }
    
    @Override
    protected String getOkButtonLabelMnemonicKey() {
        return "ServerLogin_MNEMONIC";
    }
    
    @Override
    protected JComponent getFirstFocusComponent() {
        // Focus falls back to the OK button when the details panel offers no component.
        final JComponent component = advancedLoginDetailsPanel.getFirstFocusComponent();
        if (component != null) {
            return component;
        }
        return getOkButton();
    }
    
    @Override
    protected boolean validateDialog() {
        // Only after the details panel accepts its input is the entry's id stored as last used. It
        // is saved immediately, before doOkAction runs.
        if (advancedLoginDetailsPanel.validatePanel()) {
            LoginProfilesHandler loginProfilesHandler = new LoginProfilesHandler();
            loginProfilesHandler.setLastUserLoginId(getLoginEntry().getId());
            loginProfilesHandler.save();
            return true;
        }
        return false;
    }

    @Override
    protected void doOkAction() {
        // The additional group is cleared first, so a value from an earlier login does not carry
        // over. It is set again only when the panel returns a non-blank group.
        CurrentUser.setLoginAdditionalUserGroup(null);
        saveProperties();
        String additionalUserGroup = advancedLoginDetailsPanel.getUserGroup();
        if (StringUtil.isSet(additionalUserGroup)) {
            CurrentUser.setLoginAdditionalUserGroup(additionalUserGroup);
        }
        super.doOkAction();
    }
    
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            LoginProfilesHandler loginProfilesHandler = new LoginProfilesHandler();
            splitPane.setDividerLocation(loginProfilesHandler.getDividerLocation());
            // The model is emptied before appending, so showing the dialog repeatedly does not
            // duplicate entries. Hiding skips this whole reload.
            connectionsList.getListModel().deleteAllEntries();
            loadSavedLogins(loginProfilesHandler)
                    .forEach(entry -> connectionsList.getListModel().appendEntry(entry));
            selectedLastLoginEntry(loginProfilesHandler);
        }

        super.setVisible(visible);
    }    

    /**
     * invoked when the dialog is closed by pressing
     * the 'Cancel' button. In this case we check if the cancel was
     * invoked at the beginning of a 'WorkbenchStarttup'.
     */
    @Override
    protected void doCancelAction() {
        saveProperties();
        // During workbench startup, cancel does not close the dialog. It marks the dialog as not
        // canceled and passes control to the suite's exitCheck. Otherwise the dialog is marked
        // canceled and closed.
        if (BasePanel.myIBISConfigurationSuite.isWorkbenchStartup()) {
            setCanceled(false);
            BasePanel.myIBISConfigurationSuite.exitCheck();
        } else {
            setCanceled(true);
            closeDialog();
        }
    }

    @Override
    protected void closeDialog() {
        super.closeDialog();
        // Registration only happens in the constructor, so after this the instance no longer
        // receives update events.
        ObservationManager.unregister(EVENT_LOGIN_ENTRY_UPDATED, this);
    }

    /**
     * save the current settings
     */
    private void saveProperties() {
        WorkSpace.setBooleanProperty(SystemUserOptions.ShowAdvancedLoginDialogOnStartup, startupCkb.isSelected());

        LoginEntry currentLoginEntry = advancedLoginDetailsPanel.getSelectedLoginEntry();
        LoginProfilesHandler loginProfilesHandler = new LoginProfilesHandler();
        // clear() comes before the setters, so the stored profile data is fully replaced by what
        // the dialog currently holds. Entries removed from the list are dropped from storage, and
        // the last-used id stays unset when no entry is shown.
        loginProfilesHandler.clear();
        loginProfilesHandler.setDialogWidth(getSize().width);
        loginProfilesHandler.setDialogHeight(getSize().height);
        loginProfilesHandler.setDividerLocation(splitPane.getDividerLocation());
        if (currentLoginEntry != null) {
            loginProfilesHandler.setLastUserLoginId(currentLoginEntry.getId());
        }
        loginProfilesHandler.setLoginEntries(connectionsList.getListModel().getAllEntries());
        loginProfilesHandler.save();
    }

    @Override
    public void eventOccurred(String subject, Object object) {
        if (EVENT_LOGIN_ENTRY_UPDATED.equals(subject)) {
            // The payload is assumed to be a LoginEntry for this subject. Selection is by equals,
            // which compares ids only, so an edited entry with the same id is still found in the
            // refreshed list.
            LoginEntry updatedLoginEntry = (LoginEntry) object;
            connectionsList.updateListModelEntries();
            connectionsList.getSelectionModel().clearSelection();
            connectionsList.setSelectedValue(updatedLoginEntry, true);
        }
    }

    @Override
    public String getComponentName() {
        return "Login";
    }

    @Override
    public String getHelpIdentifier() {
        return "Creating.and.Deleting.Login.Profiles";
    }

    @Override
    protected String getLangString(String keyString) {
        // Both overloads read from the "login" bundle loaded for this class.
        return bundle.getString(keyString);
    }

    @Override
    protected String getLangString(String keyString, Object[] params) {
        return bundle.getMessage(keyString, params);
    }
    
}
