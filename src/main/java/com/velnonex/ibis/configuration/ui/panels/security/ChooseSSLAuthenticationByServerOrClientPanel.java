package com.velnonex.ibis.configuration.ui.panels.security;

import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.security.SSLConfigDialog;
import com.velnonex.ibis.configuration.ui.labels.HintLabel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.SSLConnectionData;
import com.velnonex.ibis.configuration.utils.VirtimoColors;
import com.velnonex.ibis.font.IconProvider;

import de.virtimo.FontAwesomeIcon;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

/**
 * Panel with the server and client authentication.
 */
public class ChooseSSLAuthenticationByServerOrClientPanel extends DialogPanel {

    /**
     * ResourceManager.
     */
    private final transient ResourceManager resourceManager = ResourceManager
            .getInstance(SSLConfigDialog.class, "ssldialog");

    /**
     * The SSL server authentication panel. May be null if not set.
     */
    private SSLServerAuthenticationPanel serverAuthenticationPanel;
    /**
     * The SSL client authentication panel. May be null if not set.
     */
    private SSLClientAuthenticationPanel clientAuthenticationPanel;
    /**
     * The SSL HSM client authentication panel. May be null if not set.
     */
    private SSLClientHSMAuthenticationPanel clientHSMAuthenticationPanel;
    /**
     * The CheckBox to disable the hostname verification of the connection. May be null if not set.
     */
    private IBISJCheckBox skipHostnameVerification;

    /**
     * Constructor with all parameters.
     *
     * @param showServerAuthenticationPanel Boolean if the server authentication panel
     *                                      should be shown
     * @param showClientAuthenticationPanel Boolean if the client authentication panel
     *                                      should be shown
     * @param showHSMAuthenticationPanel    Boolean if the HSM authentication panel
     *                                      should be shown
     * @param showWeakenSecurityPanel       Boolean if the weaken security panel should be shown
     * @param showAlias						Boolean if the alias panel should be shown in the client
     * 										and in the server panel. Usually {@code false} in connectivity context.
     */
    public ChooseSSLAuthenticationByServerOrClientPanel(boolean showServerAuthenticationPanel, boolean showClientAuthenticationPanel,
                                                        boolean showHSMAuthenticationPanel, boolean showWeakenSecurityPanel, boolean showAlias) {
        super();
        // Subpanels are created once here, and the flags cannot change later. Panels that are not
        // shown stay null, and every other method checks for that.
        initPanel(showServerAuthenticationPanel, showClientAuthenticationPanel, showHSMAuthenticationPanel, showWeakenSecurityPanel, showAlias);
    }

    /**
     * Methode to init components and panel. Creates the server and client panels and
     * adds them to the panel.
     *
     * @param showServerAuthenticationPanel Boolean if the server authentication panel
     *                                      should be shown
     * @param showClientAuthenticationPanel Boolean if the client authentication panel
     *                                      should be shown
     * @param showHSMAuthenticationPanel    Boolean if the HSM authentication panel
     *                                      should be shown
     * @param showWeakenSecurityPanel       Boolean if the weaken security panel shoulw be shown
     * @param showAlias						Boolean if the alias panel should be shown in the client
     * 										and in the server panel. Usually {@code false} in connectivity context.
     */
    private void initPanel(boolean showServerAuthenticationPanel, boolean showClientAuthenticationPanel, boolean showHSMAuthenticationPanel,
                           boolean showWeakenSecurityPanel, boolean showAlias) {
        // Rows are added in the order server, client, HSM, then the weak security options.
        if (showServerAuthenticationPanel) {
            serverAuthenticationPanel = createSSLServerAuthenticationPanel(showAlias);
            addAsRow(serverAuthenticationPanel);
        }
        if (showClientAuthenticationPanel) {
            clientAuthenticationPanel = createSSLClientAuthenticationPanel(showAlias);
            addAsRow(clientAuthenticationPanel);
        }
        if (showHSMAuthenticationPanel) {
            clientHSMAuthenticationPanel = createSSLClientHSMAuthenticationPanel();
            addAsRow(clientHSMAuthenticationPanel);
        }
        // The hostname checkbox exists only when this group is shown. Otherwise
        // skipHostnameVerification stays null and the hostname setting in the connection data is
        // never read or written.
        if (showWeakenSecurityPanel) {
            addAsRow(createServerAuthenticationWeaknessOptions());
        }
    }

    /**
     * Methode where you can add options for weakening the security. Items should be added to the returned panel and will be displayed in the same.
     *
     * @return Panel where you can add components for editing the connection data.
     */
    private Component createServerAuthenticationWeaknessOptions() {
        final DialogGroupPanel dgp = new DialogGroupPanel(getLangString("login.dialog.ssl.weakSecurity.title")) {
            @Override
            protected JLabel createTitleComponent(String title) {
                // The group title gets a 16x16 FontAwesome icon in the secondary yellow. If the
                // provider yields no icon, a plain text label is used.
                return IconProvider.getIcon(new FontAwesomeIcon('\uf071'), 16, 16, VirtimoColors.SECONDARY_YELLOW).map(icon -> new IBISJLabel(title, icon, SwingConstants.LEADING))
                        .orElseGet(() -> new IBISJLabel(title));
            }
        };
        // Kept in a field so prepareComponents, validatePanel and getConnectionData can read it.
        skipHostnameVerification = new IBISJCheckBox(getLangString("login.dialog.ssl.weakSecurity.skipHostNameVerification"));
        final InfoButtonWithBalloonTip skipHostnameVerificationTip = new InfoButtonWithBalloonTip(getLangString("login.dialog.ssl.weakSecurity.skipHostNameVerification.tip"));


        dgp.addAsRow(new HintLabel(getLangString("login.dialog.ssl.weakSecurity.warning")));
        dgp.addAsRow(skipHostnameVerification, skipHostnameVerificationTip);

        return dgp;
    }

    /**
     * Creates the {@link SSLClientAuthenticationPanel}.
     *
     * @param showAlias
     *            Boolean if the alias panel should be shown in the client panel.
     * @return the created panel
     */
    private SSLClientAuthenticationPanel createSSLClientAuthenticationPanel(boolean showAlias) {
        return new SSLClientAuthenticationPanel(showAlias) {

            @Override
            protected KeyStoreFileLoaderStrategy getKeyStoreLoaderStrategy(char[] password) {
                // The outer panel's hook takes precedence. A strategy returned by the hook ignores
                // the password passed here. The default strategy built from the password is used
                // only when the hook returns null.
                KeyStoreFileLoaderStrategy loaderStrategyInstance = ChooseSSLAuthenticationByServerOrClientPanel.this.getKeyStoreLoaderStrategy();
                if (loaderStrategyInstance != null) {
                    return loaderStrategyInstance;
                }
                return super.getKeyStoreLoaderStrategy(password);
            }

        };
    }

    /**
     * @return the specific instance of a {@link KeyStoreFileLoaderStrategy} or null.
     */
    public KeyStoreFileLoaderStrategy getKeyStoreLoaderStrategy() {
        // Hook for subclasses. Returning null keeps the client panel's own key store loading.
        return null;
    }

    /**
     * Creates the {@link SSLClientHSMAuthenticationPanel}.
     *
     * @return the created panel
     */
    private SSLClientHSMAuthenticationPanel createSSLClientHSMAuthenticationPanel() {
        return new SSLClientHSMAuthenticationPanel();
    }

    /**
     * Creates the server authentication panel
     *
     * @param showAlias
     *            Boolean if the alias panel should be shown.
     * @return the created panel
     */
    private SSLServerAuthenticationPanel createSSLServerAuthenticationPanel(boolean showAlias) {
        return new SSLServerAuthenticationPanel(showAlias) {

            @Override
            protected TrustStoreFileLoaderStrategy getTrustStoreLoaderStrategy() {
                // The outer panel's hook takes precedence. The server panel's own strategy is used
                // only when the hook returns null.
                TrustStoreFileLoaderStrategy loaderStrategyInstance = ChooseSSLAuthenticationByServerOrClientPanel.this.getTrustStoreLoaderStrategy();
                if (loaderStrategyInstance != null) {
                    return loaderStrategyInstance;
                }
                return super.getTrustStoreLoaderStrategy();
            }

        };
    }

    /**
     * @return the specific instance of a {@link TrustStoreFileLoaderStrategy} or null.
     */
    public TrustStoreFileLoaderStrategy getTrustStoreLoaderStrategy() {
        // Hook for subclasses. Returning null keeps the server panel's own trust store loading.
        return null;
    }

    public JComponent getFirstFocusComponent() {
        // Focus goes to the first shown panel, in the order server, client, HSM.
        if (serverAuthenticationPanel != null) {
            return serverAuthenticationPanel.getFirstFocusComponent();
        }
        if (clientAuthenticationPanel != null) {
            return clientAuthenticationPanel.getFirstFocusComponent();
        }
        if (clientHSMAuthenticationPanel != null) {
            return clientHSMAuthenticationPanel.getFirstFocusComponent();
        }
        return null;
    }

    /**
     * Prepares all components that are set with {@link ConnectionData}.
     *
     * @param connectionData
     *            to use for stored values
     */
    public void prepareComponents(ConnectionData connectionData) {
        // A null connection data leaves every field as it was.
        if (connectionData != null) {
            if (serverAuthenticationPanel != null) {
                serverAuthenticationPanel.prepareAuthenticationPanel(connectionData);
            }
            if (clientAuthenticationPanel != null) {
                clientAuthenticationPanel.prepareAuthenticationPanel(connectionData);
            }
            if (clientHSMAuthenticationPanel != null) {
                clientHSMAuthenticationPanel.prepareAuthenticationPanel(connectionData);
            }
            if (skipHostnameVerification != null) {
                // The checkbox holds the inverse: selected means hostname verification is
                // disabled.
                boolean skipHostnameVerificationSelected = !connectionData.isEnableHostnameVerification();
                skipHostnameVerification.setSelected(skipHostnameVerificationSelected);
            }
        }
    }

    /**
     * Validate all components and show messageboxes if invalid.
     *
     * @return {@code true} if all components are valid, otherwise {@code false}
     */
    public boolean validatePanel() {
        // Stops at the first invalid subpanel; later panels are not validated and show no
        // messages.
        if (serverAuthenticationPanel != null && !serverAuthenticationPanel.isValidPanel()) {
            return false;
        }
        if (clientAuthenticationPanel != null && !clientAuthenticationPanel.isValidPanel()) {
            return false;
        }
        if (clientHSMAuthenticationPanel != null && !clientHSMAuthenticationPanel.isValidPanel()) {
            return false;
        }

        // Cancel fails validation. Yes unselects the checkbox and then passes. No, or closing the
        // dialog, passes with the checkbox still selected.
        if (skipHostnameVerification != null && skipHostnameVerification.isSelected()) {
            int confirmDialog = IBISMessage.getInstance().showQuestion(this,
                    getLangString("login.dialog.ssl.weakSecurity.skipHostNameVerification.question"), getLangString("Warning"),
                    JOptionPane.YES_NO_CANCEL_OPTION);
            if (confirmDialog == JOptionPane.CANCEL_OPTION) {
                return false;
            } else if (confirmDialog == JOptionPane.YES_OPTION) {
                skipHostnameVerification.setSelected(false);
            }
        }
        return true;
    }

    /**
     * Disable all fields and delete/move buttons to set all read only.
     */
    public void setReadOnly() {
        ComponentUtils.setEnableComponents(this, false);
    }

    /**
     * Get all data from all components and create a {@link SSLConnectionData}.
     *
     * @return the read {@link SSLConnectionData}
     */
    public ConnectionData getConnectionData() {
        // Always a fresh object. Each shown subpanel writes into it in row order, so a later panel
        // overwrites any field an earlier one set.
        SSLConnectionData connectionData = new SSLConnectionData();
        if (serverAuthenticationPanel != null) {
            serverAuthenticationPanel.savePanelToConnectionData(connectionData);
        }
        if (clientAuthenticationPanel != null) {
            clientAuthenticationPanel.savePanelToConnectionData(connectionData);
        }
        if (clientHSMAuthenticationPanel != null) {
            clientHSMAuthenticationPanel.savePanelToConnectionData(connectionData);
        }

        if (skipHostnameVerification != null) {
            // Inverse of the checkbox, matching prepareComponents.
            connectionData.setEnableHostnameVerification(!skipHostnameVerification.isSelected());
        }

        return connectionData;
    }

    @Override
    protected String getLangString(String key) {
        // Strings come from the SSL dialog's "ssldialog" bundle, not from this panel's own
        // resources.
        return resourceManager.getString(key);
    }

}
