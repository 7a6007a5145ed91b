/*
 * Opens the partner management configuration dialog for the parent shape of a selected partner
 * management child and stores the confirmed result on that shape. The constructor resolves the
 * parent and its draw element value once. perform gathers the workflow's variable definitions and
 * the server's inbound and outbound protocols and parameter types, then shows the dialog. On
 * confirmation it writes the configuration and namespace map, refreshes the global variable usage
 * cache, updates the model, and posts an undo entry and a save request.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModulePropertiesEdit;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.PartnerManagementConfiguration;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagementChild;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.partnermanagement.PartnerManagementServerConfig;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Map;

public class EditPartnerManagementConfigurationAction extends AbstractToolsetAction {
	
	private static IBISTracer Tracer = IBISTracer.getTracer(EditPartnerManagementConfigurationAction.class);
	
	private DrawPanelTechnicalWorkflowBase	drawSurface;
	private PartnerManagementChild			partnerManagementChild;
	private PartnerManagement				partnerManagement;
	private TechnicalWorkflowDrawElementValue partnerManagementValue;
	
	
	
	public EditPartnerManagementConfigurationAction(DrawPanelTechnicalWorkflowBase drawSurface,
			PartnerManagementChild partnerManagementChild) {
		super(BasePanel.getLangString("PartnerManagement.edit.popup"));
		this.drawSurface = drawSurface;
		this.partnerManagementChild = partnerManagementChild;
		// The child must be non-null, because its parent is read here at once; the parent's value
		// is kept for the writes in perform.
		this.partnerManagement = this.partnerManagementChild.getParent();
		this.partnerManagementValue = (TechnicalWorkflowDrawElementValue) this.partnerManagement.getDrawElementValue();
	}

	
	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		I_Workflow currentWorkflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
		
		CombinedScopeVariableDefinitions currentVariableDefinitions = new CombinedScopeVariableDefinitions(
				currentWorkflow, drawSurface, partnerManagement);
		
		PartnerManagementConfiguration pmConfig = new PartnerManagementConfiguration(partnerManagementValue);
		
		String[] inBoundProtocolNames = PartnerManagementServerConfig.getInstance().getSupportedProtocols(PartnerManagementServerConfig.ProtocolType.INBOUND);
		String[] outBoundProtocolNames = PartnerManagementServerConfig.getInstance().getSupportedProtocols(PartnerManagementServerConfig.ProtocolType.OUTBOUND);
		
		// The dialog is skipped only when both directions offer no protocol, with null counting as
		// empty; one non-empty list is enough to continue.
		if ((inBoundProtocolNames == null || inBoundProtocolNames.length == 0) && (outBoundProtocolNames == null || outBoundProtocolNames.length == 0)) {
			Tracer.error("No protocols exist!");
			return;
		}
		
		String[] parameterTypes = PartnerManagementServerConfig.getInstance().getSupportedParameterTypes();
		
		
		EditPartnerManagementConfigurationDialog dialog = new EditPartnerManagementConfigurationDialog(
				drawSurface, pmConfig, inBoundProtocolNames, outBoundProtocolNames, parameterTypes, currentVariableDefinitions);
		
				// The dialog gets a fixed size of 700 by 630 pixels and is placed relative to its
				// owner before it is shown.
				dialog.setSize(new Dimension(700,630));
				dialog.setLocationRelativeToOwner();
		dialog.saveAndShowFrame();
		
		if (!dialog.isCanceled()) {

		  UndoableModulePropertiesEdit undoableEdit = new UndoableModulePropertiesEdit(drawSurface);
			  // The old snapshot precedes every property write, so undo restores the values from
			  // before the dialog.
			  undoableEdit.keepOldDrawElementValues(new DrawElement[]{partnerManagement});

			//Write the new properties to tec wf module value
			  partnerManagementValue.getProperties().setProperty(dialog.getConfiguration());
			//namespace + uri map of xpath namespaces will be applied extra
			  partnerManagementValue.getProperties().removeProperty("namespacesMap");
			  // Any earlier namespace map is removed above, and a new one is set only when the
			  // dialog returns a non-empty map. An empty or null result therefore leaves the
			  // module with no namespacesMap property.
			  Map<String, String> namespaces = dialog.getXpathNamespaces();
			  if (namespaces != null && !namespaces.isEmpty()) {
			      partnerManagementValue.getProperties().setProperty(MapProperty.valueOf("namespacesMap", namespaces));
			  }
			  
			  // Runs after the new configuration is written, so it reads the properties of this
			  // edit.
			  GlobalVariableUtil.updateGlobalVariableUsageCacheForTools(
					  new IBISPropertyHandler(partnerManagement.getDrawElementValue().getProperties()),
					  drawSurface.getCurrentWorkflowTreeNode().getWorkflow().getName(),
					  partnerManagement.getDrawElementValue().getId(),
					  partnerManagement.getWorkflowModuleIdentifier());
		  // The model update and the new snapshot follow all property writes, so the undo entry
		  // records the full edit, including the namespace map.
		  drawSurface.getModel().update(partnerManagement);
		  undoableEdit.keepNewDrawElementValues(new DrawElement[]{partnerManagement});
		  ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);
		  ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
		}
	}

}
