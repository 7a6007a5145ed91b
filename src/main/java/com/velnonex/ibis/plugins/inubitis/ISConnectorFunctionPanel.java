/*
 * First wizard page, where the user picks workflow execution or file saving with two radio buttons
 * and the following pages are linked up. prepareComponents fixes which button is enabled and
 * selected from the connector role. savePanel writes the WorkflowExecute and FileSave flags and
 * clears the properties the chosen path does not need. setNextPanel also runs whenever a button
 * becomes selected. It sends file saving on an output connector to the login panel, and possibly
 * the output file panel, and sends everything else to the connect panel. initializePanel must run
 * before the other methods, since it creates the buttons they use.
 */
package com.velnonex.ibis.plugins.inubitis;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;

public class ISConnectorFunctionPanel extends ModuleEditorWizardBasePanel implements ItemListener {

    private static final String PROP_WORKFLOW_EXECUTE = "WorkflowExecute";
    private static final String PROP_FILE_SAVE = "FileSave";

    private IBISJRadioButton rbWFExecute;
    private IBISJRadioButton rbFileSave;

    public ISConnectorFunctionPanel() {
        setTitle(getLangString("ISFunctionPanel.Title"));
        setDescription(getLangString("ISFunctionText"));
        
    }

    @Override
    public void initializePanel() {
		// The radio buttons are created here, not in the constructor, so they exist only after
		// this call.
		this.addCentered(createFunctionPanel());
    }

    private JPanel createFunctionPanel() {
        rbWFExecute = IBISComponentFactory.createRadioButton(getLangString("ISWFExecute")).withName("WFExecute");
        // Each selection immediately reroutes the following pages through itemStateChanged.
        rbWFExecute.addItemListener(this);

        rbFileSave = IBISComponentFactory.createRadioButton(getLangString("ISFileSave")).withName("FileSave");
        rbFileSave.addItemListener(this);

        // The group keeps the two choices mutually exclusive.
        ButtonGroup bg = new ButtonGroup();
        bg.add(rbWFExecute);
        bg.add(rbFileSave);

        JPanel panel = new DialogGroupPanel(getLangString("ISFunctionGroupTitle"));
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        panel.add(rbWFExecute);
        panel.add(rbFileSave);

        return panel;
    }

    @Override
    public void prepareComponents() {
        // For an output connector, a non-listener allows only WFExecute and a listener allows only
        // FileSave, and the allowed one is preselected. Input-only connectors are left unchanged
        // here.
        if (this.getModel().isOutputConnector()) {
            if (!this.getModel().isListenerConnector()) {
                // Output Client Connector
                this.rbWFExecute.setEnabled(true);
                this.rbFileSave.setEnabled(false);
                this.rbWFExecute.setSelected(true);
            } else {
                // Output File Connector
                this.rbWFExecute.setEnabled(false);
                this.rbFileSave.setEnabled(true);
                this.rbFileSave.setSelected(true);
            }
        }

        // This runs after the output check, so a connector flagged both output and medium ends
        // with WFExecute forced.
        if (this.getModel().isMediumConnector()) {
            // Medium Connector
            this.rbWFExecute.setEnabled(true);
            this.rbFileSave.setEnabled(false);
            this.rbWFExecute.setSelected(true);
        }
    }

    @Override
    public WizardErrors validatePanel() {
        // No Validation
        return null;
    }

    @Override
    public void savePanel() {
        // Both flags are first reset to "false", so at most one ends up "true", and neither does
        // if no button is selected.
        getModel().setProperty(PROP_WORKFLOW_EXECUTE, "false");
        getModel().setProperty(PROP_FILE_SAVE, "false");
        if (this.rbWFExecute.isSelected()) {
            getModel().setProperty(PROP_WORKFLOW_EXECUTE, "true");
        } else if (this.rbFileSave.isSelected()) {
            getModel().setProperty(PROP_FILE_SAVE, "true");
        }
        // Output connectors that save files call ISConnectorConnectPanel.clearProperties on the
        // model.
        if(getModel().isOutputConnector() && rbFileSave.isSelected())
        	ISConnectorConnectPanel.clearProperties(getModel());
        // File connector keys are removed whenever isFileConnectorPanelNeeded reports that no file
        // panel follows.
        if(!isFileConnectorPanelNeeded())
        	ISConnectorBaseFilePanel.cleanFCProperties(getModel());
    }

    @Override
    public void setNextPanel() {

        // Two links are registered each time: from this panel to the next, and from that panel
        // onward. An empty class name is given as the last successor.
        if (this.getModel().isOutputConnector() && rbFileSave.isSelected()) {
            // add login panel
            this.getSequenceManager().setNext(this.getClass().getName(), ISConnectorLoginPanel.class.getName());
            // Within this branch the output test already holds, so the choice depends on the
            // connector being a listener and not a medium connector.
            if (this.getModel().isOutputConnector() && this.getModel().isListenerConnector() && !this.getModel().isMediumConnector()) { 
                // Output File Connector requires File Connector Panel
                this.getSequenceManager().setNext(ISConnectorLoginPanel.class.getName(), ISConnectorOutputFilePanel.class.getName());
            } else { 
                // Output Client Connector requires no File Connector Panel
                this.getSequenceManager().setNext(ISConnectorLoginPanel.class.getName(), "");
            }
        } else {
            // Input and Medium Connectors show the 'Connection Properties' panel
            this.getSequenceManager().setNext(this.getClass().getName(), ISConnectorConnectPanel.class.getName());
            // Input and medium connectors, and outputs with WFExecute, continue to the connect
            // panel, which gets an empty successor.
            this.getSequenceManager().setNext(ISConnectorConnectPanel.class.getName(), "");
        }
    }

    /**
     * Returns true only for roles that none of the three exclusions match, for example an output
     * listener that is not medium, or an input connector that is not a listener.
     */
    private boolean isFileConnectorPanelNeeded() {
        // Medium Connector
        if (this.getModel().isMediumConnector())
            return false;

        // Input Client Connector
        if (this.getModel().isInputConnector() && this.getModel().isListenerConnector())
            return false;

        // Output Client Connector
        if (this.getModel().isOutputConnector() && !this.getModel().isListenerConnector())
            return false;

        // otherwise...
        return true;
    }

    @Override
    public void itemStateChanged(ItemEvent evt) {
        // Only SELECTED events reroute, so the DESELECTED event a group fires for the other button
        // does not call setNextPanel a second time.
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            setNextPanel();
        }
    }
}
