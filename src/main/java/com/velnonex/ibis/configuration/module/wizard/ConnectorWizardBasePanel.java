/*
 * Base panel for connector wizard steps that offer a connection-test button. The button opens a
 * worker dialog that runs testConnection on a background worker thread. By default, testConnection
 * validates the panel, throws the collected errors as one exception, and otherwise saves the
 * panel; any exception is handed to the worker through setException. After initialization, when
 * the wizard supplies a system diagram configuration, each property with a set name and value has
 * its matching named component highlighted and given a tooltip with the value, masked for password
 * fields.
 */
package com.velnonex.ibis.configuration.module.wizard;

import com.velnonex.ibis.configuration.module.plugins.utils.TestCase;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public abstract class ConnectorWizardBasePanel extends ModuleEditorWizardBasePanel {

    private static final long serialVersionUID = 1L;

    protected IBISJButton myTestConnectionButton;

    /**
     * The default has no test case and returns null.
     */
    public TestCase getTestCase() {
        return null;
    }

    /**
     * Validation errors stop the method before savePanel runs, so a test never saves an invalid
     * panel; a null or empty error set counts as valid.
     */
    public void testConnection() throws Exception {
        WizardErrors err = validatePanel();
        if((err != null) && !err.getErrors().isEmpty()) {
            throw new VelnonexException(err.getErrorsAsString());
        }

        savePanel();
    }

    public JPanel getTestConnectionPanel() {
        return getTestConnectionPanel(getLangString("SystemConnectorConnectionTest"), "");
    }

    public JPanel getTestConnectionPanel(String infoText) {
        return getTestConnectionPanel(getLangString("SystemConnectorConnectionTest"), infoText);
    }

    /**
     * Each call builds a new button and stores it in myTestConnectionButton, so the field refers
     * to the button of the most recently built panel.
     */
    public JPanel getTestConnectionPanel(final String buttonText, final String infoText) {
        final JPanel connTestPanel = new DialogGroupPanel(getLangString("SystemConnectorConnectionTestTitle"));

        myTestConnectionButton = IBISComponentFactory.createButton(buttonText).withName("TestConnection");
        myTestConnectionButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A new worker is created on every click, so each press runs testConnection
                // afresh.
                TestWorkerThread tw = new TestWorkerThread();

                WorkerDialog wDialog = new WorkerDialog(getParentFrame(), tw);
                wDialog.setWorkerName(buttonText);
                wDialog.setWorkerInfo(infoText);
                // The dialog stays up for a minimum display time of 2000 even when the test
                // finishes quickly.
                wDialog.setMinimumDisplayTime(2000);
                wDialog.setSuccessInfo(getLangString("SystemConnectorConnectionTestSuccess"));
                wDialog.show(ConnectorWizardBasePanel.this);
            }
        });
        connTestPanel.add(myTestConnectionButton);

        return connTestPanel;
    }

    /**
     * Any exception from testConnection is recorded with setException instead of escaping run and
     * ending the thread.
     */
    protected class TestWorkerThread extends IBISWorkerThread {
        @Override
        public void run() {
            try {
                testConnection();
            } catch (Exception ex) {
                setException(ex);
            }
        }
    }

    /**
     * @see com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel#postInitializePanel()
     */
    @Override
    protected void postInitializePanel() {
        MapProperty systemDiagramConfiguration = getModuleEditorWizard().getSystemDiagramConfiguration();

        if(systemDiagramConfiguration != null) {
            for(IBISProperty property : systemDiagramConfiguration.getPropertyArray()) {
                String propertyName = property.getName();
                // Properties with an unset name or unset value are skipped.
                if(StringUtil.isSet(propertyName) && StringUtil.isSet(property.getStringValue())) {
                    Component component = getComponentForProperty(propertyName);
                    if(component != null) {
                        // Any matched component is highlighted, whatever its type, but only a
                        // JComponent gets a tooltip.
                        component.setBackground(Colors.WARNING_COMPONENT_BACKGROUND_COLOR);

                        if(component instanceof JComponent) {
                            // Password fields show a fixed mask so the stored value never appears
                            // in the tooltip.
                            if(component instanceof JPasswordField) {
                                ((JComponent) component).setToolTipText("******");
                            }
                            else {
                                ((JComponent) component).setToolTipText(property.getStringValue());
                            }
                        }
                    }
                }
            }
        }
        else {
            // The superclass step runs only when there is no diagram configuration.
            super.postInitializePanel();
        }
    }

    /**
     * Finds the component in this panel whose name equals the property name, or null if none
     * matches.
     */
    protected Component getComponentForProperty(String propertyName) {
        return ComponentUtils.getComponentByName(this, propertyName);
    }
}
