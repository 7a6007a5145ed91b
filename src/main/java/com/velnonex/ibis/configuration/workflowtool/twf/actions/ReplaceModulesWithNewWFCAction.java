package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.LocalModules;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.actions.LocalModuleCreateAction;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.module.wizard.StandardPanelsModuleEditorWizard;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.PluginManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.BlockStructure;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.ExtBounds;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ClipboardTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.OriginalAndDuplicateContainer;
import com.velnonex.ibis.configuration.workflowtool.trees.LocalWorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanel;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.converter.DrawModelToTechnicalWorkflowConverter;
import com.velnonex.ibis.configuration.workflowtool.twf.tools.TWFConnectionLineTool;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.ObjectProperty;
import com.velnonex.ibis.utils.workflow.DefaultWorkflow;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.WorkflowUID;
import com.velnonex.ibis.xsltext.Misc;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

/*---------------ReplaceModulesWithNewWFCAction implementation-----------------*/
public class ReplaceModulesWithNewWFCAction extends AbstractToolsetAction{

	private DrawPanel currentDrawPanel;
	private DrawElement startDrawElement;
	private ArrayList<DrawElement> drawElementsToExtract;

	/**This action replaces the selected modules by a new workflow connector module which
	 * calls a new workflow containing the selected modules. The selection must form a valid
	 * block structure, otherwise a warning is shown.
	 *
	 * @param currentDrawPanel Is the selected draw panel with all subordinate elements.
	 * @param drawElementsToExtract Is the selected Arrraylist of Drawelements of the current Model
	 * @param startDrawElement can be one of the selected modules. It is used
	 * to preset the module name and id in the dialog of the new module.
	 */
	public ReplaceModulesWithNewWFCAction(
			DrawPanel currentDrawPanel, ArrayList<DrawElement> drawElementsToExtract,
			DrawElement startDrawElement ) {

		this.currentDrawPanel = currentDrawPanel;
		this.drawElementsToExtract = drawElementsToExtract;
		this.startDrawElement = startDrawElement;

        this.setName( getLangString( "Refactoring.wfc.menu" ) );
	}

	@Override
	public void perform(ActionEvent evt) throws VelnonexException {

		// The selection is checked as a block before anything is copied or changed. If the check
		// fails, only a warning is shown and the draw panel stays as it is.
		BlockStructure blockStructure = new BlockStructure( currentDrawPanel, drawElementsToExtract );

		if (!blockStructure.valid()) {
			IBISMessage.getInstance().showWarning( getLangString( "Refactoring.wfc.NotPossible" ) );
		} else {
			/////////////////////////////////////
			/////////////////////////////////////
			// SAVE STATE BEFORE CHANGE
			/////////////////////////////////////
			/////////////////////////////////////

			// savety: only save incoming/outoging connections if there is, at all, only one
			ConnectionLine incomingConnectionLine = null;
			// These snapshots are taken before the cut so the reassignment call below can compare
			// old and new line ends. The cloned neighbour values can also be put back afterwards.
			// They stay null when there is no single valid line, and then that side is not
			// rewired.
			ConnectionLineData oldIncomingConnectionLineData = null;
			if (blockStructure.hasValidIncomingConnectionLine()) {
				incomingConnectionLine = blockStructure.getIncomingConnectionLine();
				oldIncomingConnectionLineData = new ConnectionLineData(incomingConnectionLine);
			}

			ConnectionLine outgoingConnectionLine = null;
			ConnectionLineData oldOutgoingConnectionLineData = null;
			if (blockStructure.hasValidOutgoingConnectionLine()) {
				outgoingConnectionLine = blockStructure.getOutgoingConnectionLine();
				oldOutgoingConnectionLineData = new ConnectionLineData(outgoingConnectionLine);
			}

			/////////////////////////////////////
			/////////////////////////////////////
			// PREPARE DATA
			/////////////////////////////////////
			/////////////////////////////////////

			WorkflowTreeNode currentWorkflowTreeNode = currentDrawPanel.getCurrentWorkflowTreeNode();
			// The temporary tree node gets this same parent.
			WorkflowTreeNode parentWorkflowTreeNode = (WorkflowTreeNode) currentWorkflowTreeNode.getParent();
			I_Workflow currentWorkflow = currentWorkflowTreeNode.getWorkflow();

			// the ClipBoardTool supports all shapes copy&paste including child
			ClipboardTool currentClipboardTool = currentDrawPanel.getClipboardTool();
			// This copy is what doPaste later places on the temporary panel. The same tool's doCut
			// later removes the selection from the current panel.
			currentClipboardTool.doCopy();

			// the clone of the current workflow becomes the new workflow
			// which is called by the new workflow connector module
			I_Workflow newWorkflow = (DefaultWorkflow) ((DefaultWorkflow) currentWorkflow).clone();
			if (newWorkflow == null) {
				return;
			}

			// fill structure
			newWorkflow.setName( "TWF " + Misc.guid() );
			newWorkflow.setStatus( "new" );
			// A fresh UID keeps the clone from sharing its identity with the current workflow.
			newWorkflow.setUID( new WorkflowUID() );

			// clean structure
			newWorkflow.clean();
			// Test case infos are cleared so the new workflow does not inherit those of the
			// source.
			if (newWorkflow.hasTestCaseInfos()) {
				newWorkflow.getTestCaseInfos().clear();
			}

			// a new workflowtreenode is necessary to enter the new workflow to the
			// temporary draw panel
			LocalWorkflowTreeNode temporaryNewLocalWorkflowTreeNode = new LocalWorkflowTreeNode(
					currentWorkflowTreeNode.getUser(), currentWorkflowTreeNode.getUserGroup(), newWorkflow );
			temporaryNewLocalWorkflowTreeNode.setParent( parentWorkflowTreeNode );

			// copy&paste
			DrawPanel temporaryDrawPanel = new DrawPanel();

			temporaryDrawPanel.setCurrentWorkflowTreeNode( temporaryNewLocalWorkflowTreeNode );
			// The tool belongs to the current panel and is used again for doCut. Its mouse
			// location and draw surface are therefore saved here and restored right after the
			// paste. The paste lands at the fixed point (60, 60) of the temporary panel.
			Point savedClipboardMouseLocation = currentClipboardTool.getCurrentMouseLocation();
			currentClipboardTool.setCurrentMouseLocation( new Point( 60, 60 ) );
			currentClipboardTool.setDrawSurface( temporaryDrawPanel );
			// paste all stored drawelements
			currentClipboardTool.doPaste( false );
			// roll back mouse location and draw surface of the clipboard tool
			currentClipboardTool.setCurrentMouseLocation( savedClipboardMouseLocation );
			currentClipboardTool.setDrawSurface( currentDrawPanel );

			// don't forget to fill the structure with the paste result
			DrawModelToTechnicalWorkflowConverter.convert( temporaryDrawPanel.getModel(), newWorkflow );

			// This maps each original to its pasted duplicate. It is used both ways: original to
			// duplicate for the dialog preset, and the user's chosen duplicate back to its
			// original for placement.
			OriginalAndDuplicateContainer<DrawElement> associationBetweenOriginalsAndDuplicates =
				currentClipboardTool.getAssociationBetweenOriginalAndDuplicate();

			/////////////////////////////////////
			////////////////////////////////////
			// NEW MODULE LOGIC BEGINS
			/////////////////////////////////////
			/////////////////////////////////////
			// find and prepare properties for module dialog

			DrawElement duplicatedStartElement = associationBetweenOriginalsAndDuplicates.getDuplicate( startDrawElement );
            // startDrawElement is expected to be among the copied elements, so it has a duplicate
            // here.
            DrawElementValue duplicatedStartElementValue = duplicatedStartElement.getDrawElementValue();

			String moduleNameAndIdOfDuplicatedStartElement = ModulePropertiesHelper.getDecoratedModuleName(
					duplicatedStartElementValue );

			// The plugin name is a lookup key, and PluginManager must know a plugin under exactly
			// this name.
			String workflowConnectorPluginName = "Workflow Connector";
			String workflowConnectorPluginGroupName =
				PluginManager.getInstance().getPluginData( workflowConnectorPluginName ).getPluginGroup();
			ModulePropertyHandler wfcPropertyHandler = ModulePropertyHandler.getInitializedModulePropertyHandler(
					workflowConnectorPluginGroupName, workflowConnectorPluginName
					);

			/////////////////////////////////////
			/////////////////////////////////////
			// put out a dialog for the two needed properties
			wfcPropertyHandler.setProperty( "WorkflowName", newWorkflow.getName() );
			// The preset names the duplicate, not the original. This is why the chosen ID is later
			// resolved on the temporary panel.
			wfcPropertyHandler.setProperty( "ModuleNameAndId", moduleNameAndIdOfDuplicatedStartElement );

			// the plugin of the new module cannot be chosen in the dialog
			wfcPropertyHandler.setProperty( "CannotChoosePlugin", true );

			// modulepanel must be informed about the refactoring
			wfcPropertyHandler.setProperty( "Refactoring", true );

			// pass the new workflow object to the module dialog
			wfcPropertyHandler.setProperty( new ObjectProperty( "IWorkflowObject", newWorkflow ) );

			StandardPanelsModuleEditorWizard moduleEditorWizard =
				new StandardPanelsModuleEditorWizard( wfcPropertyHandler, WizardMode.NEW );
			moduleEditorWizard.addStandardWizardPanels();
			// The finished() check below assumes the wizard has been closed when this call
			// returns.
			moduleEditorWizard.showAsFrame( "", true );

			/////////////////////////////////////
			/////////////////////////////////////
			// if finished do additional logic
			if( moduleEditorWizard.finished() ) {

				/////////////////////////////////////
				/////////////////////////////////////
				// set name for new workflow where it belongs to
				String newWorkflowName = wfcPropertyHandler.getProperty( "WorkflowName" );
				// The user may have changed the preset name in the dialog.
				newWorkflow.setName( newWorkflowName );

				/////////////////////////////////////
				/////////////////////////////////////
				// get the moduleId of the selected module
				String selectedModuleNameAndId = wfcPropertyHandler.getProperty( "ModuleNameAndId", "" );
				// If no selection was stored, the empty default is passed on to extractModuleId.
				String selectedModuleId = ModulePropertiesHelper.extractModuleId( selectedModuleNameAndId );
				DrawElement selectedDrawElement =
					temporaryDrawPanel.getModel().getDrawElementById( selectedModuleId );
				DrawElement selectedDrawElementOriginal =
					associationBetweenOriginalsAndDuplicates.getOriginal( selectedDrawElement );

				/////////////////////////////////////
				/////////////////////////////////////
				// clean handler
				wfcPropertyHandler.removeProperty( "CannotChoosePlugin" );
				// These refactoring-only entries are removed before getModuleData builds the
				// module data from the handler.
				wfcPropertyHandler.removeProperty( "Refactoring" );
				wfcPropertyHandler.removeProperty( "IWorkflowObject" );

				/////////////////////////////////////
				/////////////////////////////////////
				// extract the new moduledata from ModuleDialog
				ModuleData moduleData = LocalModuleCreateAction.getModuleData( wfcPropertyHandler );

				/////////////////////////////////////
				/////////////////////////////////////
				// extend LocalModules with the just finished new module
				LocalModules.getInstance().addModuleData( moduleData );

				/////////////////////////////////////
				/////////////////////////////////////
				// extend the local module tree of the workflow panel
				BasePanel.getWorkflowPanel().getLocalModulesTreeForDragAndDrop().addModuleTreeNode(
						CurrentUser.getName(), CurrentUser.getGroup(), moduleData, true
				);
				// extend the local module tree of the module editor
				ModuleTreeNode newLocalWorkflowConnectorNode =
					BasePanel.getModuleEditorPanel().getLocalModuleTree().addModuleTreeNode(
							CurrentUser.getName(), CurrentUser.getGroup(), moduleData, false
					);

				// Only when the module tree returns a node are the modules saved, the selection
				// cut and the lines rewired. Otherwise the module stays in LocalModules and the
				// current panel is left unchanged.
				if( newLocalWorkflowConnectorNode != null ) {

					BasePanel.getModuleEditorPanel().saveLocalModules();

					/////////////////////////////////////
					/////////////////////////////////////
					// deleting of selected drawelements with all children and childtopics free of connectionlines
					currentClipboardTool.doCut( false );

					/////////////////////////////////////
					/////////////////////////////////////
					// create final Workflow
					BasePanel.getWorkflowPanel().getLocalWorkflowTree().addWorkflowNode(
						CurrentUser.getName(), "", newWorkflow
					);

					/////////////////////////////////////
					/////////////////////////////////////
					// insert a wfc module on the right place
					// in this case we use the absolute position data for the insertion point
					// instead of using a mousedropping

					// we use the origin position of the original drawelement
					ExtBounds originalBounds = selectedDrawElementOriginal.getExtBounds();
					// The new module takes the top-left corner of the chosen original. The float
					// bounds are truncated, so x = 120.7 becomes 120.
					DrawElement newWFCDrawElement =
						currentDrawPanel.droppingTechnicalWorkflowModule(
								new Point( (int) originalBounds.x, (int) originalBounds.y ),
								newLocalWorkflowConnectorNode.getModuleData(), false);

					/////////////////////////////////////
					/////////////////////////////////////
					// create/takeover connection lines

					// only incoming
					if( incomingConnectionLine != null ) {
						// The line object that survived the cut is retargeted and re-added to the
						// model below.
						incomingConnectionLine.setAsTarget( newWFCDrawElement );
						ConnectionLineData newIncomingConnectionLineData = new ConnectionLineData( incomingConnectionLine );
						TWFConnectionLineTool.connectionLineReassigned(
				    			this.currentDrawPanel,
				    			oldIncomingConnectionLineData.source,
				    			oldIncomingConnectionLineData.sourceValue,
				    			oldIncomingConnectionLineData.target,
				    			oldIncomingConnectionLineData.targetValue,
				    			newIncomingConnectionLineData.source,
				    			newIncomingConnectionLineData.sourceValue,
				    			newIncomingConnectionLineData.target,
				    			newIncomingConnectionLineData.targetValue,
				    			null
						);

						// bring to drawpanel
						currentDrawPanel.getModel().add( incomingConnectionLine );

						// don't forget repair value of the old predecessor element
						oldIncomingConnectionLineData.source.setDrawElementValue( oldIncomingConnectionLineData.sourceValue );
					}

					// only outgoing
					if( outgoingConnectionLine != null ) {
						outgoingConnectionLine.setAsSource( newWFCDrawElement );
						ConnectionLineData newOutgoingConnectionLineData = new ConnectionLineData( outgoingConnectionLine );
						TWFConnectionLineTool.connectionLineReassigned(
				    			this.currentDrawPanel,
				    			oldOutgoingConnectionLineData.source,
				    			oldOutgoingConnectionLineData.sourceValue,
				    			oldOutgoingConnectionLineData.target,
				    			oldOutgoingConnectionLineData.targetValue,
				    			newOutgoingConnectionLineData.source,
				    			newOutgoingConnectionLineData.sourceValue,
				    			newOutgoingConnectionLineData.target,
				    			newOutgoingConnectionLineData.targetValue,
				    			null
						);

						// bring to drawpanel
						currentDrawPanel.getModel().add( outgoingConnectionLine );

						// don't forget repair value of the old successor element
						oldOutgoingConnectionLineData.target.setDrawElementValue( oldOutgoingConnectionLineData.targetValue );
					}

					/////////////////////////////////////
					/////////////////////////////////////
					// save all local workflows
					BasePanel.getWorkflowPanel().saveAllLocalWorkflows( true );
				}
			}

			// Cleanup and the undo/redo clear run in every outcome, including a cancelled wizard
			// or a rejected tree node.
			temporaryDrawPanel.destructor();
			ObservationManager.notifySync( "WORKFLOW_UNDOREDO_CLEAR" );
		}
	}

	/**
	 * Holds source and target of a connection line together with copies of their values
	 * to repair the predecessor and successor references after redirecting them to the new wfc.
	 */
	public static class ConnectionLineData {
		/**
		 * Values are cloned and their IDs copied explicitly, so a restored value keeps the
		 * element's ID.
		 */
		DrawElement source, target;
		TechnicalWorkflowDrawElementValue sourceValue, targetValue;
		public ConnectionLineData(ConnectionLine cl) {
			source = cl.getSource();
			sourceValue = ( TechnicalWorkflowDrawElementValue ) source.getDrawElementValue( ).clone( );
			sourceValue.setId( source.getDrawElementValue( ).getId( ) );
			target = cl.getTarget();
			targetValue = ( TechnicalWorkflowDrawElementValue ) target.getDrawElementValue( ).clone( );
			targetValue.setId( target.getDrawElementValue( ).getId( ) );
		}
	};
}
/*---------------ReplaceModulesWithNewWFCAction implementation done-----------------*/
