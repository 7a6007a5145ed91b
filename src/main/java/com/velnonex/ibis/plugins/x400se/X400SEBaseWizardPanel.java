/*
 * Builds the starting page of the connector configuration wizard out of three setting groups
 * (addresses, authentication, keep-alive) and a connection-test pane. The inherited wizard logic
 * walks the group panes to load, validate and save them against the shared ModulePropertyHandler
 * model, each group owning its own x400.* properties. The connection test sends the whole model,
 * serialized, to the client, and setNextPanel picks the follow-up page by whether the model is an
 * input or an output connector.
 */
package com.velnonex.ibis.plugins.x400se;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.plugins.utils.TestCase;
import com.velnonex.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSmallButton;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSpacer;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.property.editor.DayToSecondTimePeriodDialog;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;
import javax.swing.JLabel;

/**
 * Define the wizard panel for the X400 Connector. This is the starting point for all Io and Ro connector configurations.
 * This panel will check many field inputs to get an early error recognition.
 */

public class X400SEBaseWizardPanel extends X400SEAbstractWizardPanel {

    /**
     * Title and description come from X400SEStatics.RES through the inherited getLangString.
     */
    public X400SEBaseWizardPanel() {
        setTitle(getLangString("X400SEConnectorBaseTitle"));
    }

    @Override
    public String getDescription() {
        return getLangString("X400SEConnectorBaseInfo");
    }

    @Override
    public final TestCase getTestCase() {
        // The test passes the current user name, the plugin name and the model serialized by
        // saveToString to the client's testConnection; any exception from the client propagates
        // out of runTest.
        return new TestCase(this) {
            @Override
            public final void runTest() throws Exception {
                I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
                client.testConnection(CurrentUser.getName(), X400SEBaseWizardPanel.this.getPluginName(),
                        X400SEBaseWizardPanel.this.getModel().saveToString());
            }
        };
    }

    @Override
    protected final void initializePanel() {
        // Panes are added in this order, and the inherited loops load, validate and save them in
        // that same component order, so errors are collected top to bottom.
        BasePane basePane;
        addGroupPane(basePane = new BasePane());
        AuthPane authPane;
        addGroupPane(authPane = new AuthPane());
        KeepalivePane keepalivePane;
        addGroupPane(keepalivePane = new KeepalivePane());
        TestConnectionPanel testPane;
        addGroupPane(testPane = new TestConnectionPanel(this));
        DialogPanel.normalizeDividerPosition(basePane, authPane, keepalivePane, testPane);
    }

    @Override
    protected final void setNextPanel() {
        // When the model is neither an input nor an output connector, no next page is registered.
        if (getModel().isInputConnector()) {
            getSequenceManager().setNext(getClass().getName(), X400SEInputDataPanel.class.getName());
        } else if (getModel().isOutputConnector()) {
            getSequenceManager().setNext(getClass().getName(), X400SEOutputDataPanel.class.getName());
        }
    }

    /**
     * Methods for loading, saving and validating configuration data for base fields, which are used by
     * io and ro connectors.
     *
     * @see X400SEBaseWizardPanel.AuthPane
     */
    private static class BasePane extends X400SEAbstractDialogGroupPanel {

        /**
         * The remote host to connect to.
         *
         * @see X400SEConnection
         */
        private final IBISJTextField paAddress;

        /**
         * Used to insert default address.
         */
        private final IBISJButton paAddressDefault;

        /**
         * The bind String to use within authentication to the given host.
         *
         * @see X400SEConnection
         */
        private final IBISJTextField dnBind;

        /**
         * Used to insert default bind.
         */
        private final IBISJButton dnBindDefault;

        /**
         * The PA and DN default strings appear both here and in the button listeners below, so a
         * change to one default has to be made in both places.
         */
        BasePane() {
            super("X400SEConnectorBaseConfig");
            paAddress = IBISComponentFactory
                    .createTextField("\"OMSPSAP\"/\"SOMS_OSI_SERVER\"/\"TOMS_OSI_SERVER\"/URI+0000+URL+itot://localhost:5432")
                    .withName("PaAddress");
            paAddress.setHint(getLangString("Hint.X400PAAdress"));
            paAddress.setMandatory(true);
            // Caret at 0 keeps the start of the long address visible in the field.
            paAddress.setCaretPosition(0);
            paAddressDefault = IBISComponentFactory.createButton(getLangString("X400SEConnectorDBBindDefault"))
                    .withName("DefaultAddress");
            paAddressDefault.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    paAddress.setText("\"OMSPSAP\"/\"SOMS_OSI_SERVER\"/\"TOMS_OSI_SERVER\"/URI+0000+URL+itot://localhost:5432");
                    paAddress.setCaretPosition(0);
                }
            });
            // Unlike the PA address, the DN is not marked mandatory and validateSettings does not
            // check it.
            dnBind = IBISComponentFactory
                    .createTextField("C=de", 10)
                    .withName("DnBind");
            dnBind.setHint(getLangString("Hint.X400DNBind"));
            dnBindDefault = IBISComponentFactory.createButton(getLangString("X400SEConnectorDBBindDefault"))
                    .withName("DefaultBind");
            dnBindDefault.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dnBind.setText("C=de");
                    dnBind.setCaretPosition(0);
                }
            });
            addAsRow("X400SEConnectorPAAddress", new DlgCellFilled(paAddress), new DlgCellSmallButton(paAddressDefault));
            addAsRow("X400SEConnectorDNBind", new DlgCellFilled(dnBind), new DlgCellSmallButton(dnBindDefault));
        }

        @Override
        void loadSettings(ModulePropertyHandler ph) {
            // Missing properties load as empty strings, replacing the default text set in the
            // constructor.
            paAddress.setText(ph.getProperty("x400.pa.address", ""));
            paAddress.setCaretPosition(0);
            dnBind.setText(ph.getProperty("x400.dn", ""));
        }

        @Override
        void validateSettings(WizardErrors errors) {
            // Trimming means an address of only spaces, such as "   ", is reported as missing; the
            // saved value itself is not trimmed.
            if (paAddress.getText().trim().isEmpty()) {
                errors.addError(getLangString("X400SEConnectorMissingPAAddress"), paAddress);
            }
        }

        @Override
        void saveSettings(ModulePropertyHandler ph) {
            // Values are stored as typed, including surrounding spaces.
            ph.setProperty("x400.pa.address", paAddress.getText());
            ph.setProperty("x400.dn", dnBind.getText());
        }

    }

    /**
     * Methods for loading, saving and validating configuration data for authentication fields, which are used by
     * io and ro connectors.
     *
     * @see X400SEBaseWizardPanel.BasePane
     */
    private static class AuthPane extends X400SEAbstractDialogGroupPanel {

        private final static int PASSWORD_FIELD_COLUMNS = 20;

        /**
         * The target OR String of this connector.
         *
         * @see X400SEConnection
         */
        private final IBISJTextField orAddress;

        /**
         * The password to use within authentication to the given host.
         *
         * @see X400SEConnection
         */
        private final IBISJPasswordField password;

        /**
         * Both fields are mandatory, and validateSettings enforces that for each.
         */
        AuthPane() {
            super("X400SEConnectorAuthConfig");
            orAddress = IBISComponentFactory
                    .createTextField()
                    .withName("OrAddress");
            orAddress.setHint(getLangString("Hint.X400ORAdress"));
            orAddress.setMandatory(true);
            password = IBISComponentFactory
                    .createPasswordField(PASSWORD_FIELD_COLUMNS)
                    .withName("Password");
            password.setDefaultHint();
            password.setMandatory(true);
            addAsRow("X400SEConnectorORAddress", orAddress);
            addAsRow("X400SEConnectorPassword", password);
        }

        @Override
        void loadSettings(ModulePropertyHandler ph) {
            orAddress.setText(ph.getProperty("x400.or.address", ""));
            orAddress.setCaretPosition(0);
            // The stored password is loaded as plain text from the property handler, while saving
            // wraps the char array in a PasswordProperty.
            password.setText(ph.getProperty("x400.password", ""));
        }

        @Override
        void validateSettings(WizardErrors errors) {
            // The OR address is checked after trimming, but the password only by length, so a
            // password made of spaces passes.
            if (orAddress.getText().trim().isEmpty()) {
                errors.addError(getLangString("X400SEConnectorMissingORAddress"), orAddress);
            }
            if (password.getPassword().length == 0) {
                errors.addError(getLangString("X400SEConnectorMissingPassword"), password);
            }
        }

        @Override
        void saveSettings(ModulePropertyHandler ph) {
            ph.setProperty("x400.or.address", orAddress.getText());
            ph.setProperty(new PasswordProperty("x400.password", password.getPassword()));
        }
    }

    /**
     * Methods for loading, saving and validating configuration data for keepalive fields.
     */
    private static class KeepalivePane extends X400SEAbstractDialogGroupPanel {

        /**
         * Initial text of the timeout field and fallback when x400.keepaliveTimeout is not stored.
         */
        private static final int DEFAULT_TIMEOUT_VALUE = 1800;

        private final IBISJCheckBox keepalive;
        private final IBISJTextField keepaliveTimeout;
        /**
         * Wraps keepaliveTimeout with a browse button; both are enabled and disabled together.
         */
        private final BrowsableTextComponent timeout;

        public KeepalivePane() {
            super("x400.base.keepalive.config");
            keepalive = IBISComponentFactory
                    .createCheckBox(getLangString("x400.base.keepalive"))
                    .withName("KeepAlive");
            // Toggling the checkbox enables or disables both the timeout text and its browse
            // button.
            keepalive.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    setKeepaliveEditable(keepalive.isSelected());
                }
            });
            keepaliveTimeout = IBISComponentFactory
                    .createTextField(6)
                    .withName("KeepaliveTimeout");
            keepaliveTimeout.setText("" + DEFAULT_TIMEOUT_VALUE);
            // The browse button opens a time-period dialog seeded with the current field value and
            // writes the chosen value back; on cancel the old value is written back unchanged.
            timeout = new BrowsableTextComponent(keepaliveTimeout, "", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    String time = keepaliveTimeout.getText();
                    Long oldTime = Long.valueOf(time);
                    Long newTime = openTimeDialog(oldTime);
                    keepaliveTimeout.setText(String.valueOf(newTime));
                }
            });
            // Starts disabled because the checkbox starts unselected; loadSettings later aligns
            // the editors with the stored flag.
            setKeepaliveEditable(false);
            addAsRow(keepalive, new DlgCellSpacer(),
                    new DlgCellFixed(new JLabel(getLangString("x400.base.keepalive.timeout"))),
                    new DlgCellFixed(timeout));
        }

        @Override
        void loadSettings(ModulePropertyHandler ph) {
            keepalive.setSelected(ph.getBoolProperty("x400.keepalive"));
            keepaliveTimeout.setText(ph.getProperty("x400.keepaliveTimeout", DEFAULT_TIMEOUT_VALUE));
            // setSelected fires the item listener only when the state changes, so the editable
            // state is set explicitly here as well.
            setKeepaliveEditable(keepalive.isSelected());
        }

        @Override
        void validateSettings(WizardErrors errors) {
            // The timeout is checked only while keep-alive is on; with it off any text is accepted
            // and saved as is.
            if (keepalive.isSelected()) {
                try {
                    // Examples: " 600 " parses to 600 and passes, "-5" is negative and "ten" fails
                    // to parse; both of the last two add the same invalid-timeout error.
                    long timeout = Long.parseLong(keepaliveTimeout.getText().trim());
                    if (timeout < 0) {
                        errors.addError(getLangString("x400.base.keepalive.timeout.invalid"), keepaliveTimeout);
                    }
                } catch (Exception ex) {
                    errors.addError(getLangString("x400.base.keepalive.timeout.invalid"), keepaliveTimeout);
                }
            }
        }

        /**
         * Sets both the text field and the browse button so the timeout cannot be changed by
         * either path while keep-alive is off.
         */
        private void setKeepaliveEditable(boolean editable) {
            keepaliveTimeout.setEditable(editable);
            timeout.getBrowseButton().setEnabled(editable);
        }

        @Override
        void saveSettings(ModulePropertyHandler ph) {
            ph.setProperty("x400.keepalive", keepalive.isSelected());
            // The timeout is saved trimmed, unlike the address fields.
            ph.setProperty("x400.keepaliveTimeout", keepaliveTimeout.getText().trim());
        }

        /**
         * Returns the dialog's value, or the value passed in when the dialog was cancelled, so
         * cancelling leaves the field as it was.
         */
        private Long openTimeDialog(Long value) {
            DayToSecondTimePeriodDialog myDialog = new DayToSecondTimePeriodDialog(this);
            myDialog.setValue(value);
            myDialog.pack();
            myDialog.setLocationRelativeTo(this);
            myDialog.setVisible(true);
            if (myDialog.isCanceled()) {
                return value;
            } else {
                return myDialog.getValue();
            }
        }
    }
}
