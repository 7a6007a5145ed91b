/*
 * First choice page of the HTTP connector wizard: the user picks DATA or XML mode, and the pick
 * decides which page comes next. setNextPanel runs on every combo change, so the route always
 * follows the current selection. The mode is stored under OPTION_MODE and defaults to DATA.
 */
package com.velnonex.ibis.plugins.http;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.compressor.AbstractWizardPanel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class HTTPConnectorModePanel extends AbstractWizardPanel implements HTTPConnectorStatics {

    private ModePanel modePanel;

    public HTTPConnectorModePanel() {
        setTitle(getLangString("ModePanelTitle"));
        setDescription(getLangString("ModePanelInfo"));
    }

    public ResourceManager getResourceManager() {
        return RES;
    }

    protected void initializePanel() {
        addGroupPane(modePanel = new ModePanel());
        DialogPanel.normalizeDividerPosition(modePanel);
    }

    /**
     * XML on a listener connector leads to the input page, XML on any other connector leads to the
     * medium page, and DATA leads to HTTPConnectorPanel.
     */
    protected void setNextPanel() {
        if(MODE_XML.equals(modePanel.getMode()) && getModel().isListenerConnector()) {
            getSequenceManager().setNext(getClass().getName(), HTTPConnectorInputPanel.class.getName());
        } else if(MODE_XML.equals(modePanel.getMode())) {
            getSequenceManager().setNext(getClass().getName(), HTTPConnectorMediumPanel.class.getName());
        } else {
            getSequenceManager().setNext(getClass().getName(), HTTPConnectorPanel.class.getName());
        }
    }

    private class ModePanel extends HTTPAbstractDialogGroupPanel {

        private IBISJComboBox mode;

        ModePanel() {
            super("ModePanelConfig");

            mode = (IBISJComboBox)
                    IBISComponentFactory.createComboBox(new String[]{MODE_DATA, MODE_XML})
                    .withName("Mode");
            mode.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    setNextPanel();
                }
            });

            addAsRow("ModePanelMode", new DlgCellFixed(mode));
        }

        public Object getMode() {
            return mode.getSelectedItem();
        }

        public void loadSettings(ModulePropertyHandler ph) {
            // DATA is selected when no mode has been stored yet.
            mode.setSelectedItem(ph.getProperty(OPTION_MODE, MODE_DATA));
        }

        public void validateSettings(WizardErrors errors) {
            if (MODE_XML.equals(getMode())) {
                // XML is accepted only for a module that is both an input and a listener
                // connector. Any other module gets the localized ModePanelErrorNoInput error.
                if (!getModel().isInputConnector() || !getModel().isListenerConnector()) {
                    errors.addError(getLangString("ModePanelErrorNoInput"));
                }
            }
        }

        public void saveSettings(ModulePropertyHandler ph) {
            ph.setProperty(OPTION_MODE, (String) mode.getSelectedItem());
        }

    }

}
