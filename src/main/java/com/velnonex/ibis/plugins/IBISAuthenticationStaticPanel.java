/*
 * Creates the login and password fields once in the constructor and adds them as two rows in that
 * order. The panel holds no other state and does no checks on the values entered.
 */
package com.velnonex.ibis.plugins;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;

/**
 * Rows with the user name and password fields of a static login. The owning panel reads and
 * enables the fields through the getters.
 */
public class IBISAuthenticationStaticPanel extends DialogPanel {

    private final IBISJTextField userNameField;
    private final IBISJPasswordField passwordField;

    public IBISAuthenticationStaticPanel() {
        userNameField = IBISComponentFactory.createTextField().withName("Login");
        // The user name hint is looked up through getLangString, while the password field uses its
        // default hint.
        userNameField.setHint(getLangString("HintUserNameNotSet"));
        passwordField = IBISComponentFactory.createPasswordField().withName("Password");
        passwordField.setDefaultHint();
        addAsRow("Auth.username", userNameField);
        addAsRow("Auth.password", passwordField);
    }

    public IBISJTextField getUserNameField() {
        return userNameField;
    }

    public IBISJPasswordField getPasswordField() {
        return passwordField;
    }
}
