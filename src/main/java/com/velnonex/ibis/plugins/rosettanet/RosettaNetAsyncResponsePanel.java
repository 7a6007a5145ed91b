/*
 * Wizard page with a single checkbox that stores whether the RosettaNet connector works with an
 * asynchronous response, kept in the model property "RN.asyncWFResponse". initializePanel builds
 * the checkbox group once, prepareComponents fills in input or output wording, and each prepare
 * mode loads the saved flag and recomputes the following page. Because the checkbox listener also
 * calls setNextPanel, toggling the option immediately changes the route: for an input connector a
 * ticked box ends the wizard and a cleared one leads to the HTTP page; for an output connector a
 * ticked box leads to the HTTP page and a cleared one to the connector page.
 */
package com.velnonex.ibis.plugins.rosettanet;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JPanel;

public class RosettaNetAsyncResponsePanel extends ModuleEditorWizardBasePanel {

    
    private IBISJCheckBox asyncResponse;
    private DialogGroupPanel panel;
    
    @Override
    protected void initializePanel() {
        // createPanel assigns both fields; prepareComponents, setFields and savePanel all
        // dereference them, so this has to run before any of those.
        panel = createPanel();
        
        JPanel wizardPanel = new JPanel( new RowLayout());
        wizardPanel.add(panel);
        addScrollable(wizardPanel);
    }

    private DialogGroupPanel createPanel() {
        
        asyncResponse = IBISComponentFactory.createCheckBox().withName("AsyncResponse");
        // The listener keeps the next-page routing in step with the box whenever the user toggles
        // it, not only when the page is prepared.
        asyncResponse.addItemListener(new ItemListener() {
            
            @Override
            public void itemStateChanged(ItemEvent e) {
                setNextPanel();
            }
        });
                
        // Created with an empty title because prepareComponents sets the real one, which depends
        // on the connector direction.
        DialogGroupPanel panel = new DialogGroupPanel("");
        panel.addAsRow(asyncResponse);
        return panel;
    }

    @Override
    public void prepareElementsForModeNew() {
        setFields();
    }

    @Override
    public void prepareElementsForModeEdit() {
        setFields();        
    }

    @Override
    public void prepareElementsForModeView() {
        setFields();        
    }

    private void setFields() {
        // The same key is written in savePanel; both places must use identical spelling or the
        // saved choice is never read back.
        asyncResponse.setSelected(getModel().getBoolProperty( "RN.asyncWFResponse" ));
        
        // Called explicitly so routing matches the loaded value whether or not setSelected
        // triggered the item listener.
        setNextPanel();
    }

    @Override
    protected void prepareComponents() {
        if( getModel().isInputConnector()) {
            setTitle(getLangString("rn.async.input.title"));
            setDescription(getLangString("rn.async.input.info"));
            panel.setTitle(getLangString("rn.async.input.asyncTitle"));
            asyncResponse.setText(getLangString("rn.async.input.asyncOption")); 
            
        } else {
            setTitle(getLangString("rn.async.output.title"));
            setDescription(getLangString("rn.async.output.info"));
            panel.setTitle(getLangString("rn.async.output.asyncTitle"));
            asyncResponse.setText(getLangString("rn.async.output.asyncOption")); 
        }

    }

    @Override
    public void savePanel() {
        getModel().setProperty( "RN.asyncWFResponse", asyncResponse.isSelected());
        
    }

    @Override
    public WizardErrors validatePanel() {
        return null;
    }

    @Override
    public void setNextPanel() {
        // Direction is checked first, then the box; for example, an output connector with the box
        // cleared routes to RosettaNetConnectorPanel.
        if( getModel().isInputConnector()) {
            if( asyncResponse.isSelected()) {
                getSequenceManager().setNextFinish(getClass().getName());
            } else {
                getSequenceManager().setNext( getClass().getName(), RosettaNetHttpPanel2.class.getName());
            }
        } else {
            if( asyncResponse.isSelected()) {
                getSequenceManager().setNext( getClass().getName(), RosettaNetHttpPanel2.class.getName());
            } else {
                getSequenceManager().setNext( getClass().getName(), RosettaNetConnectorPanel.class.getName());
            }
        }
        
    }
}
