/*
 * A Swing dialog for editing how a module's properties map to workflow system properties, built
 * around one PropertiesTable. The constructor fills the table from the given properties and system
 * property map, copies any namespace mapping stored under "is_system_namespacesMap" into it, and
 * only then builds the dialog. On OK, validateDialog checks the table and lets the user save
 * anyway. The caller then reads the result through getSystemProperties, which writes the table's
 * namespaces back under the same key.
 */
package com.velnonex.ibis.configuration.workflowtool.properties;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowSystemPropertyMapping;
import com.velnonex.ibis.utils.workflow.WorkflowSystemPropertyMapping;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * reimplements AbstractDialog, this dialog is used for mapping and editing the variables of a module
 *
 */
public class ModuleMappingOfVariablesEditDialog extends AbstractDialog {

    private static IBISTracer Tracer = IBISTracer.getTracer(ModuleMappingOfVariablesEditDialog.class);
    /**
     * Held for the table and for the debug trace written on save.
     */
    private I_Workflow workflow = null;
    /**
     * Protected so that subclasses can put the ID and name into their own descriptions.
     */
    protected String moduleID = null;
    protected String moduleName = null;
    /**
     * Created in the constructor and used by every later method; the view subclass disables it to
     * make it read-only.
     */
    protected PropertiesTable pTable = null;


    /**
     * @param parent
     * @param moduleProperties
     * @param systemPropMap
     * @param _moduleData
     * @param _workfow
     * @param _moduleID
     * @param _showModuleIds
     */
    public ModuleMappingOfVariablesEditDialog(Component parent, Properties moduleProperties, Map systemPropMap,
        ModuleData _moduleData, I_Workflow _workfow, String _moduleID, boolean _showModuleIds ) {
        super( getTopParentFrame( parent ));

        workflow = _workfow;
        moduleID = _moduleID;
        // _moduleData must not be null, or construction fails here.
        moduleName = _moduleData.getModuleName();

        pTable = new PropertiesTable( moduleProperties, systemPropMap, workflow, moduleID );
        pTable.setRowHeight( 20 );
        pTable.showModuleID(_showModuleIds );
        // load namespaces into the table model
        I_WorkflowSystemPropertyMapping nsProp = (I_WorkflowSystemPropertyMapping) systemPropMap.get(
        	"is_system_namespacesMap");
        // With no entry under that key the table's namespaces are left untouched; an entry of
        // another type fails the cast above.
        if( nsProp != null ) {
        	pTable.setSourceNamespaces(nsProp.getNamespaces());
        }
        // createInputPane and getFirstFocusComponent read pTable, so the table must exist before
        // the dialog is built.
        buildDialog();
    }

    /**
     * gets the system properties mapping and all namespaces
     * and puts it into the mapping SystemProperties
     * @return Map
     */
    @SuppressWarnings("unchecked")
	public Map getSystemProperties() {
        PropertiesTableModel model = (PropertiesTableModel)pTable.getModel();
        // This map is what the caller gets back, with the namespace entry added to it.
        Map sysProperties = model.getPropertyMap();

        // set the namespaces in the transformation mapping
        if(sysProperties != null && !sysProperties.isEmpty()) {
        	Map nsMap = pTable.getSourceNamespaces();
        	if(nsMap != null && !nsMap.isEmpty()) {
        		try {
        			// If building the mapping throws, the entry is left out and the rest of the
        			// map is still returned.
        			I_WorkflowSystemPropertyMapping wspm = new WorkflowSystemPropertyMapping(nsMap);
        			sysProperties.put(
        				"is_system_namespacesMap",
						wspm);
        		} catch (Exception ex) {
					// ignored, the namespace mapping is then left out
				}
        	}
        }

        return sysProperties;
    }

    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogTitle()
     */
    protected String getDialogTitle() {
        return getLangString( "PropertyMappingTitle" );
    }

    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogDescription()
     */
    protected String getDialogDescription() {
        // The two values fill the placeholders of the description text, name first and ID second.
        return getLangString( "PropertyMappingDescription", new String[]{moduleName, moduleID} );
    }

    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getFirstFocusComponent()
     */
    protected JComponent getFirstFocusComponent() {
        return pTable;
    }

    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#validateDialog()
     */
    protected boolean validateDialog() {
        Tracer.debug( "save property mapping for module ID: " + moduleID +" wf ref: " +workflow );
        try {
            // Throws VelnonexException when the mapping has problems; the message is shown to the
            // user instead of blocking the save.
            pTable.validateTable();
        } catch( VelnonexException e ) {
            String text = e.getFormattedMessageForLog()+"\n"+ getLangString( "SavePropMapping" );
            // Only an explicit No keeps the dialog open. Yes, or closing the question window,
            // which returns CLOSED_OPTION, falls through and saves.
            if( IBISMessage.getInstance().showQuestion( this, text, BasePanel.getLangString( "Warning" ),
                JOptionPane.YES_NO_OPTION ) == JOptionPane.NO_OPTION ) {
                return false;
            }
        }
        return true;
    }

    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#createInputPane()
     */
    protected JComponent createInputPane() {
        JPanel panel = new JPanel(new BorderLayout());
        // Preferred size of 600 by 300 pixels for the area holding the table.
        panel.setPreferredSize( new Dimension( 600, 300 ));
        panel.add( pTable.getPanel(), BorderLayout.CENTER );
        return panel;
    }

    /**
     * inner class to reset the pTable
     *
     */
    protected class ResetAction extends AbstractAction {

        /**
         * constructor
         */
        public ResetAction() {
            // Label, icon and mnemonic all come from resources; the action empties the edits
            // through the table model's reset.
            super( getLangString( "Reset" ), ImageServer.getInstance().getImageIcon( "16x16/reset_16.png" ));
            putValue( MNEMONIC_KEY, getLangMnemonic( "Reset_MNEMONIC" ));
        }

        /* (non-Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed( ActionEvent e ) {
            ((PropertiesTableModel) pTable.getModel()).reset();
        }
    }

    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#createButtonPane()
     */
    protected JComponent createButtonPane() {
        // Assigns the inherited action and button fields so the base dialog's OK and Cancel
        // handling works with them.
        okAction = new OkAction();
        okButton = IBISComponentFactory.createButton( okAction ).withName( "Ok" );
        IBISJButton resetButton = IBISComponentFactory.createButton( new ResetAction() ).withName( "Reset" );
        cancelAction = new CancelAction();
        cancelButton = IBISComponentFactory.createButton( cancelAction ).withName( "Cancel" );
        // Reset is placed between OK and Cancel.
        return new DialogButtonsPanel( okButton, resetButton, cancelButton );
    }

	public String getComponentName() {
		return "EditModuleMappingOfVariables";
	}
}
