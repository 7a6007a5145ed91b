/*
 * Shows a form for choosing a saved login profile and editing its user name, password,
 * save-password flag and language. Each time the panel is shown, setVisible reloads the profiles
 * from a LoginProfilesHandler and selects the last used one. If no profiles exist, a single
 * default profile is created and saved first. Selecting a profile copies its values into the
 * fields, and getSelectedLoginEntry writes the field values back into that same entry object.
 * validatePanel builds on that write-back and runs its checks in a fixed order, stopping at the
 * first failure. The language is stored as the code "en" or "de" and shown as one of two display
 * strings.
 */
package com.velnonex.ibis.configuration.login;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.login.errors.LoginEntryValidationError;
import com.velnonex.ibis.configuration.login.errors.PasswordChangeError;
import com.velnonex.ibis.configuration.login.errors.WrongUserGroupError;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.SystemUserOptions;

import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class SimpleLoginDetailsPanel extends DialogPanel {

    /**
     * Messages come from the "login" bundle of this class and are served through both
     * getLangString overrides.
     */
    private final transient ResourceManager bundle = ResourceManager.getInstance(SimpleLoginDetailsPanel.class, "login");

    /**
     * These display strings fill the language combo box. getSelectedLanguage, selectLanguage and
     * clearLoginFields compare against them exactly, so any change must stay consistent across all
     * four places.
     */
    private static final String GERMAN_DEUTSCH_DE = "German - Deutsch (DE)";
    private static final String ENGLISH_ENGLISCH_EN = "English - Englisch (EN)";

    /**
     * Used only when no server URL has been remembered yet.
     */
    private static final String DEFAULT_SERVER_URL = "https://localhost:8000/ibis/servlet/IBISSoapServlet";

    private IBISJTextField username;
    private IBISJPasswordField password;
    /**
     * Holds the actual LoginEntry objects. Field edits reach an entry only through
     * getSelectedLoginEntry, so switching to another item refills the fields and drops any unsaved
     * edits of the previous one.
     */
    private IBISJComboBox<LoginEntry> connections;
    private IBISJCheckBox savePassword;
    private IBISJComboBox<String> language;

    public SimpleLoginDetailsPanel() {
        setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
        initPanel();
    }

    private void initPanel() {
        connections = IBISComponentFactory.createComboBox(new LoginEntry[0])
            .withName("Connection");
        // Only SELECTED events are handled. The DESELECTED event for the old item is ignored, so
        // each switch refills the form once.
        connections.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                LoginEntry selectedItem = connections.getSelectedItem();
                fillLoginFields(selectedItem);
            }
        });

        username = IBISComponentFactory.createTextField().withName("Username");
        username.setMandatory(true);
        username.setHint("Username");

        password = IBISComponentFactory.createPasswordField().withName("Password");
        password.setMandatory(true);
        password.setHint("Password");

        savePassword = IBISComponentFactory.createCheckBox(getLangString("login.dialog.savePassword"))
            .withName("SavePassword");

        // The list order sets the combo order, with German first. German is also the fallback in
        // every mapping below.
        String[] languages = List.of(GERMAN_DEUTSCH_DE, ENGLISH_ENGLISCH_EN)
            .toArray(length -> new String[length]);
        language = IBISComponentFactory.createComboBox(languages)
            .withName("Language");

        // The savePassword row gets an empty label so the checkbox lines up in the same column as
        // the other inputs.
        addAsRow(createFontAwesomeImageLabel('\uf8dd'), connections);
        addAsRow(createFontAwesomeImageLabel('\uf007'), username);
        addAsRow(createFontAwesomeImageLabel('\uf023'), password);
        addAsRow(new IBISJLabel(), savePassword);
        addAsRow(createFontAwesomeImageLabel('\uf0ac'), language);

    }

    /**
     * The character, turned into a one-character string, is the key ImageServer looks the icon up
     * by.
     */
    private IBISJLabel createFontAwesomeImageLabel(char c) {
        ImageIcon icon = ImageServer.getInstance().getImageIcon(Character.toString(c));
        return new IBISJLabel(icon, SwingConstants.CENTER);
    }

    public JComponent getFirstFocusComponent() {
        return connections;
    }

    /**
     * Mutates the entry held in the combo model, not a copy. getLoginEntries therefore returns the
     * edited values as well. Returns null when nothing is selected, and then leaves the fields
     * untouched.
     */
    public LoginEntry getSelectedLoginEntry() {
        LoginEntry loginEntry = connections.getSelectedItem();
        if (loginEntry != null) {
            loginEntry.getConnectionData().setUserName(username.getText());
            loginEntry.getConnectionData().setPassword(new String(password.getPassword()));
            loginEntry.setSavePassword(savePassword.isSelected());
            loginEntry.setLanguage(getSelectedLanguage());
        }
        return loginEntry;
    }

    /**
     * Clearing first means a null entry leaves an empty form. It also means a new entry never
     * inherits the previous entry's state.
     */
    private void fillLoginFields(LoginEntry loginEntry) {
        clearLoginFields();
        if (loginEntry == null) {
            return;
        }

        username.setText(loginEntry.getConnectionData()
                .getUserName());
        password.setText(loginEntry.getConnectionData()
                .getPassword());

        // The box is ticked only if saving is both requested and possible, and it is hidden when
        // saving is not possible. For example, the default entry sets possible to false, so for it
        // the box is unticked and hidden.
        savePassword.setSelected(loginEntry.isSavePassword() && loginEntry.isSavingPasswordPossible());
        savePassword.setVisible(loginEntry.isSavingPasswordPossible());

        selectLanguage(loginEntry.getLanguage());
    }

    /**
     * Any selection other than the English string, including null, maps to "de".
     */
    private String getSelectedLanguage() {
        String selectedLanguage = language.getSelectedItemString();
        if (ENGLISH_ENGLISCH_EN.equals(selectedLanguage)) {
            return "en";
        }
        return "de";
    }

    /**
     * Only the code "en" selects English. Null, "de" or any other code such as "fr" selects
     * German.
     */
    private void selectLanguage(String languageValue) {
        if ("en".equals(languageValue)) {
            language.setSelectedItem(ENGLISH_ENGLISCH_EN);
        } else {
            language.setSelectedItem(GERMAN_DEUTSCH_DE);
        }
    }

    private void clearLoginFields() {
        username.setText("");
        password.setText("");
        savePassword.setSelected(false);
        language.setSelectedItem(GERMAN_DEUTSCH_DE);
    }

    /**
     * Returns the stored profiles when there are any. Otherwise it builds the default entry and
     * saves it immediately, so the next start finds it. The list returned in that case is
     * immutable.
     */
    private List<LoginEntry> loadSavedLogins(LoginProfilesHandler loginProfilesHandler) {
        if (loginProfilesHandler.hasLoginEntries()) {
            return loginProfilesHandler.getLoginEntries();
        }

        List<LoginEntry> loginEntries = List.of(createDefaultLoginEntry());
        loginProfilesHandler.setLoginEntries(loginEntries);
        loginProfilesHandler.save();
        return loginEntries;
    }

    /**
     * Default entry: id 1, user "root", empty password, the first remembered server URL, password saving
     * disabled. Its language comes from the workspace language option.
     */
    private LoginEntry createDefaultLoginEntry() {
        ConnectionData connectionData = new ConnectionData();
        connectionData.setUserName("root");
        connectionData.setPassword("");
        // As in AdvancedLoginDialog: the first remembered server URL, which the -url of the start
        // seeds when the list is empty.
        connectionData.setServerURL(IBISConfigurationSuite.getServerURLS().stream().findFirst().orElse(DEFAULT_SERVER_URL));

        LoginData loginData = new LoginData();
        loginData.setId(1);
        loginData.setName("Default");
        loginData.setComment("");
        loginData.setSavePassword(false);
        loginData.setSavingPasswordPossible(false);
        loginData.setLanguage(WorkSpace.getStringProperty(SystemUserOptions.Language));
        return new LoginEntry(loginData, connectionData);
    }

    /**
     * Entries are matched by id. If no displayed entry carries the last used id, for instance
     * after that profile was removed, the first item is selected instead.
     */
    private void selectedLastLoginEntry(LoginProfilesHandler loginProfilesHandler) {
        int lastUsedLoginId = loginProfilesHandler.getLastUserLoginId();
        getAllDisplayedLogins().stream()
            .filter(loginEntry -> loginEntry.getId() == lastUsedLoginId)
            .findFirst()
            .ifPresentOrElse(loginEntry -> connections.setSelectedItem(loginEntry),
                    () -> connections.setFirstItemSelected());
    }

    /**
     * Reads every model element by index into a new mutable list. getLoginEntries does the same
     * walk but returns an immutable copy.
     */
    private List<LoginEntry> getAllDisplayedLogins() {
        ArrayList<LoginEntry> displayedLogins = new ArrayList<>();
        int itemCount = connections.getItemCount();
        for (int i = 0; i < itemCount; i++) {
            LoginEntry loginEntry = connections.getModel()
                .getElementAt(i);
            displayedLogins.add(loginEntry);
        }
        return displayedLogins;
    }

    public List<LoginEntry> getLoginEntries() {
        ArrayList<LoginEntry> loginEntries = new ArrayList<>();
        ComboBoxModel<LoginEntry> model = connections.getModel();
        for (int i = 0; i < model.getSize(); i++) {
            LoginEntry loginEntry = model.getElementAt(i);
            loginEntries.add(loginEntry);
        }
        // List.copyOf gives callers an unmodifiable snapshot that later combo changes do not
        // affect.
        return List.copyOf(loginEntries);
    }

    public boolean validatePanel() {
        // Called first so the validator sees the current field values rather than the stored ones.
        LoginEntry loginEntry = getSelectedLoginEntry();
        if (loginEntry == null) {
            IBISMessage.getInstance()
                .showWarning(this, getLangString("login.dialog.loginWarning"));
            return false;
        }
        return !isInvalidLoginEntry(loginEntry);
    }

    /**
     * Each helper shows its own message and reports failure, and the first failure ends the chain.
     * As a result, the connection is checked only once the username and password checks pass, and
     * the user group only after the connection check passes.
     */
    private boolean isInvalidLoginEntry(LoginEntry loginEntry) {
        LoginEntryValidator validator = new LoginEntryValidator(loginEntry);

        if (isInvalidUsername(validator.isValidUsername())) {
            return true;
        }
        if (isInvalidPassword(validator.isValidPassword())) {
            return true;
        }
        if (isInvalidConnection(validator.validateConnection())) {
            return true;
        }
        return isInvalidUserGroup(validator.isValidUserGroup());
    }

    private boolean isInvalidUsername(boolean validUsername) {
        if (validUsername) {
            return false;
        }
        IBISMessage.getInstance()
            .showWarning(this, getLangString("LoginMissingUsername"), getLangString("LoginMissingInput"));
        ComponentUtils.requestFocus(username);
        return true;
    }

    private boolean isInvalidPassword(boolean validPassword) {
        if (validPassword) {
            return false;
        }
        IBISMessage.getInstance()
            .showWarning(this, getLangString("LoginMissingPassword"), getLangString("LoginMissingInput"));
        ComponentUtils.requestFocus(password);
        return true;
    }

    /**
     * The outcome is passed to showErrorMessage whatever it is, and isError alone decides the
     * result. For a PasswordChangeError the field takes the new password, so the next
     * getSelectedLoginEntry copies it into the entry.
     */
    private boolean isInvalidConnection(LoginEntryValidationError error) {
        error.showErrorMessage(this);
        if (error instanceof PasswordChangeError pwChangeError) {
            password.setText(pwChangeError.getNewPassword());
        }
        return error.isError();
    }

    private boolean isInvalidUserGroup(LoginEntryValidationError error) {
        error.showErrorMessage(this);
        // A wrong user group is tied to the account, so focus goes back to the user name.
        if (error instanceof WrongUserGroupError) {
            ComponentUtils.requestFocus(username);
        }
        return error.isError();
    }

    @Override
    public void setVisible(boolean visible) {
        // Runs on every show. A fresh handler re-reads the stored profiles, and clearing the combo
        // first prevents duplicates. Adding items can fire selection events that refill the
        // fields, and selectedLastLoginEntry then sets the final selection. Hiding the panel skips
        // all of this.
        if (visible) {
            LoginProfilesHandler loginProfilesHandler = new LoginProfilesHandler();
            connections.removeAllItems();
            loadSavedLogins(loginProfilesHandler).forEach(loginEntry -> connections.addItem(loginEntry));
            selectedLastLoginEntry(loginProfilesHandler);
        }
        super.setVisible(visible);
    }

    @Override
    protected String getLangString(String keyString) {
        return bundle.getString(keyString);
    }

    @Override
    protected String getLangString(String keyString, Object[] params) {
        return bundle.getMessage(keyString, params);
    }
}
