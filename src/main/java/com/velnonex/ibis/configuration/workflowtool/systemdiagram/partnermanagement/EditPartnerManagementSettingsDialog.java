package com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.docking.ISToolWindowManager;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.Partner;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.PartnerManagementSettings;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.ReferencedWorkflow;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The edit dialog for editing the partner management settings from the corresponding
 * menu item in the system diagram.
 * 
 */
public class EditPartnerManagementSettingsDialog extends AbstractDialog implements ObservationObserver {

	/** Used for identifying changes to the {@link PartnerManagementSettings} PartnerFields */
	public static String DEFINED_PARTNER_FIELD_ADDED_EVENT = "DefinedPartnerFieldAddedEvent"; 
	public static String DEFINED_PARTNER_FIELD_MODIFIED_EVENT = "DefinedPartnerFieldModifiedEvent"; 
	public static String DEFINED_PARTNER_FIELD_DELETED_EVENT = "DefinedPartnerFieldDeletedEvent"; 
	public static String DEFINED_PARTNER_FIELD_MOVED_EVENT = "DefinedPartnerFieldMovedEvent"; 
	
	/** Used for identifying changes to the {@link PartnerManagementSettings} ReferencedWorkflows */
	public static String REFERENCABLE_WORKFLOW_MODIFIED_EVENT = "ReferencableWorkflowModifiedEvent";
	/** Used for identifying changes to the {@link PartnerManagementSettings} ReferencedWorkflows */
	public static String REFERENCABLE_WORKFLOW_DELETED_EVENT = "ReferencableWorkflowDeletedEvent";
	
	/**
	 * Instance of the current partner management settings.
	 */
	private PartnerManagementSettings partnerManagementSettings;
    
    /**
     * The panel to display a PartnersTablePane inside.
     * @see PartnersTablePane
     */
    protected DialogGroupPanel decoratedPartnersTablePanel;
    /**
     * The pane to contain a table with Partners.
     */
    protected PartnersTablePane partnersTablePane;
    
    /**
     * The panel to display the referenced workflows of the selected partner inside.
     * @see PartnerReferencedWorkflowsPane
     */
    protected DialogGroupPanel decoratedPartnerReferencedWorkflowsPanel;
    /**
     * The pane to contain a table with PartnerReferencedWorkflows inside.
     */
    protected PartnerReferencedWorkflowsPane partnerReferencedWorkflowsPane;
    
    /**
     * The panel to display the protocol specific settings details for the selected referenced workflow inside.
     * @see PartnerProtocolDetailsPane
     */
    protected DialogGroupPanel decoratedPartnerProtocolSettingsDetailsPane;
    /**
     * The pane to contain the details of the selected referenced workflow inside.
     * @see PartnerReferencedWorkflowsPane
     */
    protected PartnerProtocolDetailsPane partnerProtocolDetailsPane;
    
    /**
     * The tool window manager to contain all tool windows inside.
     */
    protected ISToolWindowManager toolWindowManager;
    /**
     * The tool window to place the list of referencable workflows.
     */
    protected ReferencableTWFsToolPane referencedTWFsToolPane;
    
    /**
     * The tool window to place the list of fields to be configured for a partner.
     */
    protected PartnerFieldsToolPane partnerFieldsToolPane;
    
    
    /**
     * Constructs the edit dialog.
     * 
     * @param owner the owning window
     * @param partnerManagementSettings the actual partner management settings
     */
    public EditPartnerManagementSettingsDialog(Component owner, PartnerManagementSettings partnerManagementSettings) {
        super(owner);
        
        // The settings must be assigned before buildDialog, because createInputPane passes them to
        // every pane it creates. The listeners below rely on those panes existing.
        this.partnerManagementSettings = partnerManagementSettings;
        buildDialog();
        
		// register a row selection listener to the partners table
		partnersTablePane.getPartnersTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Only react once the selection has settled, so dragging across rows updates the
				// details once instead of once per row.
				if (!e.getValueIsAdjusting()) {
					int selectedRow = partnersTablePane.getPartnersTable().getSelectedRow();
					// A selected row of -1 means the selection was cleared. The workflows panel is
					// then hidden, its title reset and the current partner set to null.
					if (selectedRow >= 0) {
						Partner selectedPartner = partnersTablePane.getPartnersTable().getTM().getRow(selectedRow);
						// show the decorated list of referenced workflows
						decoratedPartnerReferencedWorkflowsPanel.setVisible(true);
						// The title gets the value of the partner's "Name" field appended in
						// parentheses.
						decoratedPartnerReferencedWorkflowsPanel.setTitle(getLangString("SystemDiagram.partnermanagement.PartnerReferencedWorkflows.title") + " (" + selectedPartner.getFields().getFieldValue("Name") + ")");
						partnerReferencedWorkflowsPane.setAsCurrentPartner(selectedPartner);
					} else {
						decoratedPartnerReferencedWorkflowsPanel.setVisible(false);
						decoratedPartnerReferencedWorkflowsPanel.setTitle(getLangString("SystemDiagram.partnermanagement.PartnerReferencedWorkflows.title"));
						partnerReferencedWorkflowsPane.setAsCurrentPartner(null);
					}
				}
			}
		});
		
		// register a row selection listener to the referenced workflows table
		partnerReferencedWorkflowsPane.getReferencedWorkflowsTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting()) {
					int selectedRow = partnerReferencedWorkflowsPane.getReferencedWorkflowsTable().getSelectedRow();
					// With no referenced workflow selected, the details panel is hidden and its
					// title and current workflow are reset.
					if (selectedRow >= 0) {
						ReferencedWorkflow selectedReferencedWorkflow = partnerReferencedWorkflowsPane.getReferencedWorkflowsTable().getTM().getRow(selectedRow);
						// show the details of protocol settings
						decoratedPartnerProtocolSettingsDetailsPane.setVisible(true);
						// The title gets the selected workflow's protocol appended in parentheses.
						decoratedPartnerProtocolSettingsDetailsPane.setTitle(getLangString("SystemDiagram.partnermanagement.ProtocolSettingsDetails.title") + " (" + selectedReferencedWorkflow.getProtocol() + ")");
						partnerProtocolDetailsPane.setAsCurrentReferencedWorkflow(selectedReferencedWorkflow);
					} else {
						decoratedPartnerProtocolSettingsDetailsPane.setVisible(false);
						decoratedPartnerProtocolSettingsDetailsPane.setTitle(getLangString("SystemDiagram.partnermanagement.ProtocolSettingsDetails.title"));
						partnerProtocolDetailsPane.setAsCurrentReferencedWorkflow(null);
					}
				}
			}
		});
		
		// initially hide details when the table didn't contain any items to preselect
		if (partnerManagementSettings.getPartners().isEmpty()) {
			// With no partners, no row is ever selected, so neither listener runs and both panels
			// have to be hidden here.
			decoratedPartnerReferencedWorkflowsPanel.setVisible(false);
			decoratedPartnerProtocolSettingsDetailsPane.setVisible(false);
		} else {
			// preselect the first item
			partnersTablePane.getPartnersTable().setRowSelectionInterval(0, 0);
			// Selecting row 0 fires the partners listener at once, which shows the workflows
			// panel. The details panel is hidden only when that first partner has no referenced
			// workflows.
			if (partnersTablePane.getPartnersTable().getTM().getRow(0).getReferencedWorkflows().isEmpty()) {
				decoratedPartnerProtocolSettingsDetailsPane.setVisible(false);
			}
		}
		
		// register for defined partner field states, to update tables displaying fields
		ObservationManager.register(DEFINED_PARTNER_FIELD_ADDED_EVENT, this);
		// Every register here has a matching unregister in closeDialog. A missing unregister would
		// keep the closed dialog receiving events.
		ObservationManager.register(DEFINED_PARTNER_FIELD_MODIFIED_EVENT, this);
		ObservationManager.register(DEFINED_PARTNER_FIELD_DELETED_EVENT, this);
		ObservationManager.register(DEFINED_PARTNER_FIELD_MOVED_EVENT, this);
		
		// register for referenced workflow states
		ObservationManager.register(REFERENCABLE_WORKFLOW_MODIFIED_EVENT, this);
		ObservationManager.register(REFERENCABLE_WORKFLOW_DELETED_EVENT, this);
		
		// Restoring is queued on the event dispatch thread, so it runs after the constructor has
		// finished.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				toolWindowManager.restore();
			}
		});
    }
    
    public PartnerManagementSettings getPartnerManagementSettings() {
		return partnerManagementSettings;
	}
    
    @Override
    protected void closeDialog() {
    	// unregister
   		ObservationManager.unregister(DEFINED_PARTNER_FIELD_ADDED_EVENT, this);
		ObservationManager.unregister(DEFINED_PARTNER_FIELD_MODIFIED_EVENT, this);
		ObservationManager.unregister(DEFINED_PARTNER_FIELD_DELETED_EVENT, this);
		ObservationManager.unregister(DEFINED_PARTNER_FIELD_MOVED_EVENT, this);
		ObservationManager.unregister(REFERENCABLE_WORKFLOW_MODIFIED_EVENT, this);
		ObservationManager.unregister(REFERENCABLE_WORKFLOW_DELETED_EVENT, this);
		
		// save perspective
		toolWindowManager.persist();
		
    	// Listeners are removed and the tool window layout is persisted before the base class
    	// closes the dialog.
    	super.closeDialog();
    }
    
    @Override
    protected String getDialogTitle() {
        return getLangString("SystemDiagram.partnermanagement.edit.dialog.title");
    }
    
    @Override
    protected String getDialogDescription() {
        return null;
    }
    
    @Override
    protected JComponent getFirstFocusComponent() {
        return partnersTablePane;
    }
    
    @Override
    protected boolean validateDialog() {
    	// save the table values
    	partnerProtocolDetailsPane.stopCellEditing();
    	
    	// A value still being edited in the details pane is committed first. Validation never
    	// rejects the dialog.
    	return true;
    }
    
    @Override
    protected JComponent createInputPane() {
        decoratedPartnersTablePanel = new DialogGroupPanel(getLangString("SystemDiagram.partnermanagement.partnersTable.title"), new BorderLayout());
        // The panes are assigned to fields while being added, because the constructor and the
        // listeners use them after buildDialog.
        decoratedPartnersTablePanel.add(partnersTablePane = new PartnersTablePane(partnerManagementSettings), BorderLayout.CENTER);
        
        decoratedPartnerReferencedWorkflowsPanel = new DialogGroupPanel(getLangString("SystemDiagram.partnermanagement.PartnerReferencedWorkflows.title"), new BorderLayout());
        decoratedPartnerReferencedWorkflowsPanel.add(partnerReferencedWorkflowsPane = new PartnerReferencedWorkflowsPane(partnerManagementSettings), BorderLayout.CENTER);
        
        decoratedPartnerProtocolSettingsDetailsPane = new DialogGroupPanel(getLangString("SystemDiagram.partnermanagement.ProtocolSettingsDetails.title"), new BorderLayout());
        decoratedPartnerProtocolSettingsDetailsPane.add(partnerProtocolDetailsPane = new PartnerProtocolDetailsPane(partnerManagementSettings), BorderLayout.CENTER);
        
        JPanel contentPanel = new JPanel(new RowLayout());
        contentPanel.setBorder(INPUT_PANE_BORDER);
        contentPanel.add(decoratedPartnersTablePanel, "fill");
        contentPanel.add(decoratedPartnerReferencedWorkflowsPanel, "fill");
        contentPanel.add(decoratedPartnerProtocolSettingsDetailsPane, "fill");
        
        referencedTWFsToolPane = new ReferencableTWFsToolPane(partnerManagementSettings);
        partnerFieldsToolPane = new PartnerFieldsToolPane(partnerManagementSettings);
        
        // create the tool window manager
        toolWindowManager = new ISToolWindowManager("systemdiagram_partnermanagement_workspace.xml");
        toolWindowManager.setContent("PartnerManagementContentWindow", contentPanel);
        toolWindowManager.addToolWindow("SystemDiagram.partnermanagement.PartnerFields.tooltab", partnerFieldsToolPane);
        toolWindowManager.addToolWindow("SystemDiagram.partnermanagement.ReferencableWorkflows.tooltab", referencedTWFsToolPane);
        
        // The tool window manager itself is the input pane. contentPanel is its main content, and
        // the fields and referencable workflow panes are tool windows.
        return toolWindowManager;
    }
    
	public void eventOccurred(String subject, Object object) {
		// update the partners table when defined partner fields changed
		if (StringUtil.isOneOf(subject, DEFINED_PARTNER_FIELD_ADDED_EVENT, DEFINED_PARTNER_FIELD_MODIFIED_EVENT, DEFINED_PARTNER_FIELD_DELETED_EVENT, DEFINED_PARTNER_FIELD_MOVED_EVENT)) {
			// The selection is saved before the structure change, which clears a JTable's
			// selection, and restored afterwards. This keeps the same partner selected.
			int[] currentSelectedRows = partnersTablePane.getPartnersTable().getSelectedRows();
			// A structure change is fired because field changes can add, remove or reorder
			// columns.
			partnersTablePane.getPartnersTable().getTM().fireTableStructureChanged();
			partnersTablePane.getPartnersTable().setSelectedRows(currentSelectedRows);
		}
		if (StringUtil.isOneOf(subject, REFERENCABLE_WORKFLOW_MODIFIED_EVENT, REFERENCABLE_WORKFLOW_DELETED_EVENT)) {
			// Workflow changes only touch data, so the referenced workflows table keeps its
			// columns and is simply refreshed.
			partnerReferencedWorkflowsPane.getReferencedWorkflowsTable().getTM().fireTableDataChanged();
		}
	}

	public String getComponentName() {
		return "EditPartnerManagementSettings";
	}
	
}
