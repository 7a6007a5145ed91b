/*
 * Shows a unit test start point read-only: the repository path of its start file and a
 * non-editable table of its variables. After the dialog is built, the constructor fills these
 * fields by looking up the start file by UUID through a repository client for the current user,
 * then handing the start point's variables to the table. The view-content button stays disabled
 * unless that lookup returns an object. Pressing it turns the shown path into a repository URI and
 * opens a StartFileContentDialog on it.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest.dialogs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSmallButton;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableInstanceTable;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.unittest.model.UnitTestStartFile;
import com.velnonex.ibis.server.unittest.model.UnitTestStartPoint;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Read-only dialog showing the start file and the variables of a unit test start point.
 */
public class StartfileDataViewDialog extends AbstractInfoDialog {
    
    /**
     * May be null, in which case the fill step does nothing and both the path field and the
     * variable table stay as created.
     */
    private UnitTestStartPoint startPoint;
    /**
     * Passed to the variable table when it is initialized.
     */
    private I_Workflow currentWorkflow = null;
    
    // components
    private IBISJTextField repositoryPath;
    /**
     * Only enabled by handleRepositoryTestFile, once a repository object for the start file has
     * been found.
     */
    private IBISImageButton viewContentButton;
    private VariableInstanceTable variablesComponent;

    /**
     * Creates a new <code>StartfileDataViewDialog</code> instance.
     * @param owner the owner of this dialog object
     * @param startPoint the start point to show
     * @param currentWorkflow the workflow the variables belong to
     */
    public StartfileDataViewDialog(Component owner, UnitTestStartPoint startPoint, I_Workflow currentWorkflow) {
        super(owner);
        this.startPoint = startPoint;
        this.currentWorkflow = currentWorkflow;
        // buildDialog has to come first because fillDialogWithExistingData writes into
        // repositoryPath, viewContentButton and variablesComponent, which createInputPane assigns.
        buildDialog();
        fillDialogWithExistingData();
    }

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog#getDialogTitle()
	 */
	@Override
	protected String getDialogTitle() {
		return getLangString("UnitTests.TestCase.StartPoint.View.title");
	}
	
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog#getDialogDescription()
	 */
	@Override
	protected String getDialogDescription() {
		return getLangString("UnitTests.TestCase.StartPoint.View.description");
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog#createInputPane()
	 */
	@Override
	protected JComponent createInputPane() {		
		// 1. Panel for Startfile
		// define the necessary components
		repositoryPath = IBISComponentFactory.createTextField("", 40).withName("RepositoryPath");
		// The path is only displayed here; it is read back from this field when the content is
		// opened.
		repositoryPath.setEditable(false);
		viewContentButton = IBISComponentFactory.createImageButton(
									IconConstants.CONTEXT_MENU_EDIT,
									BasePanel.getLangString("UnitTests.TestCase.BreakPoint.Dialog.View.Tooltip.ViewContent"),
									new ActionListener(){
										@Override
										public void actionPerformed(ActionEvent e) {
											viewContent();
										}
							}).withName("ViewContent");
		// Starts disabled, so the button cannot trigger viewContent while the field still holds
		// its empty initial text.
		viewContentButton.setEnabled(false);
		
		// 2. Panel for Variables
		// define the necessary components
		variablesComponent = new VariableInstanceTable();
		variablesComponent.setEditable(false);
		
		// build final panels
		// 1. group tab panel
		DialogGroupPanel startFilePanel = new DialogGroupPanel(getLangString("UnitTests.TestCase.StartPoint.Edit.StartFileGroup"));
		startFilePanel.addAsRow(repositoryPath);
		startFilePanel.addAsRow(DialogPanel.createRow(
											new DlgCellFilled(repositoryPath), new DlgCellSmallButton(viewContentButton)
										));
		
		DialogGroupPanel variablesGroupPanel = new DialogGroupPanel(
				getLangString("UnitTests.TestCase.StartPoint.Edit.VariablesGroup"),
				new BorderLayout());
		JPanel variablesPanel = new JPanel(new BorderLayout());
		variablesPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		variablesPanel.add(variablesComponent.getToolBar(), BorderLayout.NORTH);
		variablesPanel.add(variablesComponent.getScrollPane(), BorderLayout.CENTER);
		variablesGroupPanel.add(variablesPanel, BorderLayout.CENTER);
		
		// finally the input pane
		final JPanel panel = new JPanel(new RowLayout());
		panel.setBorder(INPUT_PANE_BORDER);
		panel.setPreferredSize(new Dimension(600, 400));
		panel.add(startFilePanel, "fix");
		panel.add(variablesGroupPanel, "fill");
		
		return panel;
	}
	
	/**
	 * opens the dialog window that shows the startFile content
	 */
	protected void viewContent() {
		// The text in the path field is the only source for the lookup. The resulting URI is
		// passed as a string to the content dialog's constructor and then again as a URI to
		// setContent.
		URI repositoryURI = RepositoryUtils.getRepositoryURI(repositoryPath.getText(), null);
		StartFileContentDialog dialog = new StartFileContentDialog(this, repositoryURI.toString());
		dialog.pack();
		dialog.pack();
		// Positioned after packing so that the placement uses the dialog's packed size.
		dialog.setLocationRelativeToOwner();
		dialog.setContent(repositoryURI);
		dialog.setVisible(true);
	}
	
    private void fillDialogWithExistingData() {
    	if (startPoint != null) {
    		
    		// check for start file
    		if (startPoint.hasStartFile()) {
	    		// A VelnonexException from the lookup is shown as an error. Because the catch sits
	    		// inside the start-file branch, the variables below are still loaded after a
	    		// failed lookup.
	    		try {    			
					UnitTestStartFile startFile = startPoint.getStartFile();
    				
    				// The client carries the current user's name, client UID and additional user
    				// group, so the object is fetched in the context of the logged-in user.
    				RepositoryClient repositoryClient = new RepositoryClient(
															IBISClient.getInstance(), CurrentUser.getName(),
															CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
										
					// If no object is found for the UUID, the path stays empty and the view button
					// stays disabled.
					handleRepositoryTestFile(repositoryClient.getObjectByUUID(startFile.getUUID()));
					
				} catch (VelnonexException e) {
					IBISMessage.getInstance().showError(e);
				}
    		}
			
			// check for variables
    		IBISPropertyHandler currentVariables;
			if (startPoint.hasVariables()) {
				// The table receives the result of copy() rather than the start point's own
				// handler instance.
				currentVariables = startPoint.getVariables().copy();
			} else {
				// With no variables on the start point, an empty handler is used, so the table is
				// still initialized and shows no rows.
				currentVariables = new IBISPropertyHandler();    				
			}
			variablesComponent.initialize(currentWorkflow, false, currentVariables, false);
    	}
    }

	/**
	 * A null object clears the path but does not touch the button, which keeps the disabled state
	 * set at creation. A found object shows its path and enables viewing.
	 */
	private void handleRepositoryTestFile(RepositoryObject repositoryTestFile) {
		if (repositoryTestFile == null) {
			repositoryPath.setText("");
		} else {
			repositoryPath.setText(repositoryTestFile.getPath());
			viewContentButton.setEnabled(true);
		}
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog#getComponentName()
	 */
	@Override
	public String getComponentName() {
		return "StartfileDataView";
	}
}
