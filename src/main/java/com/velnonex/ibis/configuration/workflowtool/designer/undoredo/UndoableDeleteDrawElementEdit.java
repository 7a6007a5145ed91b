/*
 * Makes the deletion of draw elements undoable. addDrawElement collects the deleted elements and
 * records each one's group parent. addOtherEdit attaches related edits. Undo first undoes the
 * related edits from last to first, then re-adds the elements in reverse order and restores global
 * variable definitions, group membership and test-mode start points and breakpoints. Redo removes
 * the elements in forward order, updates the global variables, notifies observers once and then
 * redoes the related edits in the order they were added. Both directions finish by recalculating
 * layer levels.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.undoredo;

import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ModuleTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TestModePointDrawElement;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 * Task: keep deleted draw elements
 */
public class UndoableDeleteDrawElementEdit extends AbstractUndoableEdit {

	private final static IBISTracer Tracer = IBISTracer.getTracer(UndoableDeleteDrawElementEdit.class);

	protected DrawSurface drawSurface;
	protected ArrayList<DrawElement> drawElements = new ArrayList<DrawElement>();
	/**
	 * Keyed by object identity rather than equals; it holds only elements that had a group parent
	 * when they were added.
	 */
	private Map<DrawElement, GroupedDrawElement> childAssignedToParentContainer = new IdentityHashMap<DrawElement, GroupedDrawElement>();
	
	/** keep other edits related to this edit */
	private ArrayList<UndoableEdit> otherUndoableEdits;
	
	public UndoableDeleteDrawElementEdit(DrawSurface drawSurface) {
		this.drawSurface = drawSurface;
	}
	
	public UndoableDeleteDrawElementEdit(DrawSurface drawSurface, DrawElement drawElement) {
		this.drawSurface = drawSurface;
		
		addDrawElement(drawElement);
	}
	
	public void addDrawElement(DrawElement drawElement) {
		// Duplicates, as judged by equals, are ignored. The parent is read at this moment, so this
		// must be called while the element is still in its group.
		if (!drawElements.contains(drawElement)) {
			drawElements.add(drawElement);
			
			GroupedDrawElement parentDrawElement = drawSurface.getModel().getParentDrawElement(drawElement);
			if (parentDrawElement != null) {
				childAssignedToParentContainer.put(drawElement, parentDrawElement);
			}
		}
	}

	public void addOtherEdit(UndoableEdit undoableEdit) {
		// Null edits are ignored; the list order is the replay order for redo and is reversed for
		// undo.
		if (undoableEdit != null) {
			if (otherUndoableEdits == null) {
				otherUndoableEdits = new ArrayList<UndoableEdit>();
			}
			
			otherUndoableEdits.add(undoableEdit);
		}
	}

	@Override
	public void undo() throws CannotUndoException {
		// AbstractUndoableEdit throws CannotUndoException unless undo is currently allowed, and
		// then switches the edit to its undone state.
		super.undo();

		if (otherUndoableEdits != null) {
			// Undoing the related edits first, newest first, is the exact reverse of redo, which
			// replays them after its own removals.
			for (int i = otherUndoableEdits.size() - 1; i >= 0; i--) {
				UndoableEdit undoableEdit = otherUndoableEdits.get(i);
				undoableEdit.undo(); // order important!
			}
		}
		
		// Walking backwards mirrors the forward removal order in redo.
		for (int i = drawElements.size() - 1; i >= 0; i--) {
			DrawElement drawElement = drawElements.get(i);
			
			drawSurface.getModel().add(drawElement);
			
			I_Workflow workflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
			
			// For an element with data assignments, the global variable cache is updated for that
			// element. Then every global definition in the workflow is replaced by the current
			// global set, and observers are notified synchronously once per such element.
			if (drawElement.getDrawElementValue() instanceof TechnicalWorkflowDrawElementValue 
					&& ((TechnicalWorkflowDrawElementValue) drawElement.getDrawElementValue()).hasDataAssignments()) {
				
				GlobalVariableUtil.updateGlobalVariableCacheRedoData(drawSurface.getCurrentWorkflowTreeNode().getWorkflow().getName(), drawElement);
				
				for (VariableDefinition vdef : workflow.getVariableDefinitions().getVariableDefinitionsList()) {
					if (vdef.isGlobalVariable()) {
						workflow.getVariableDefinitions().removeVariableDefinition(vdef.getName());
					}
				}
				
				workflow.getVariableDefinitions().putAll(GlobalVariableUtil.getGlobalVariableDefinitions());
				
				drawSurface.getCurrentWorkflowTreeNode().getWorkflow().setVariableDefinitions(workflow.getVariableDefinitions());
				
				ObservationManager.notifySync("WORKFLOW_PROPERTIES_UPDATED_EVENT", drawSurface.getCurrentWorkflowTreeNode());
			}
			
			// Group membership recorded by addDrawElement is restored once the element is back in
			// the model.
			if (childAssignedToParentContainer.containsKey(drawElement)) {
				drawSurface.getModel().assignToGroupedDrawElement(drawElement, childAssignedToParentContainer.get(drawElement));
			}
			
			try {
				// On a test panel, a restored transition brings back the start points and
				// breakpoints anchored on its connection line, keyed by the ids of the line's
				// source and target. Any exception is only logged, so the rest of the undo still
				// runs.
				if (drawElement instanceof ModuleTransition && drawSurface instanceof DrawPanelTechnicalWorkflowTestBase) {
					ArrayList<AnchoredDrawElement> lists = ((ModuleTransition)drawElement).getAnchoredChildren().getAllChildren();
					
					for (AnchoredDrawElement list : lists) {
						
						if (list instanceof TestModePointDrawElement && list.getParent() instanceof ConnectionLine) {
							String sourceId = ((ConnectionLine)list.getParent()).getSource().getDrawElementValue().getId();
							String targetId = ((ConnectionLine)list.getParent()).getTarget().getDrawElementValue().getId();
							if (((TestModePointDrawElement)list).isStartPoint()) {
								((DrawPanelTechnicalWorkflowTestBase)drawSurface).setStartPoint(sourceId, targetId);
							} else if (((TestModePointDrawElement)list).isBreakPoint()) {
								((DrawPanelTechnicalWorkflowTestBase)drawSurface).addBreakPoint(sourceId, targetId);
							}
						} 

					}

				}
			} catch (Exception ex) {
				//unexpected
				Tracer.error("Exception ignored during undo of Connection line " + ex);
			}
			
			
			// Marks the restored element's area for repainting.
			drawSurface.damageDrawElement(drawElement);
		}
		
		drawSurface.getLayerHandler().updateLayerLevels();
	}
	
	@Override
	public void redo() throws CannotRedoException {
		super.redo();

		// Removal runs in the order the elements were added.
		int numberOfDrawElements = drawElements.size();
		for (int i = 0; i < numberOfDrawElements; i++) {
			DrawElement drawElement = drawElements.get(i);

			// The area is marked while the element is still in the model.
			drawSurface.damageDrawElement(drawElement);

			drawSurface.getModel().remove(drawElement);
			
			I_Workflow workflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
			
			// For a deleted module, its id is removed from the usage records of global variables,
			// the workflow's global definitions are replaced with the current set, and the
			// overview is refreshed.
			if (drawElement instanceof TechnicalWorkflowModule) {
				
				GlobalVariableUtil.removeUsedModuleIdFRomGlobalVariable(workflow.getName(), ((TechnicalWorkflowModule)drawElement).getDrawElementValue().getId());
				
				for (VariableDefinition vdef : drawSurface.getCurrentWorkflowTreeNode().getWorkflow().getVariableDefinitions().getVariableDefinitionsList()) {
					if (vdef.isGlobalVariable()) {
						workflow.getVariableDefinitions().removeVariableDefinition(vdef.getName());
					}
				}
				
				workflow.getVariableDefinitions().putAll(GlobalVariableUtil.getGlobalVariableDefinitions());

				drawSurface.refreshBirdView();
			}
			
			try {
				// Reverse of the undo step: start points and breakpoints on the removed
				// transition's line are dropped from the test panel.
				if (drawElement instanceof ModuleTransition && drawSurface instanceof DrawPanelTechnicalWorkflowTestBase) {
					ArrayList<AnchoredDrawElement> lists = ((ModuleTransition)drawElement).getAnchoredChildren().getAllChildren();
					
					for (AnchoredDrawElement list : lists) {
						
						if (list instanceof TestModePointDrawElement && list.getParent() instanceof ConnectionLine) {
							String sourceId = ((ConnectionLine)list.getParent()).getSource().getDrawElementValue().getId();
							String targetId = ((ConnectionLine)list.getParent()).getTarget().getDrawElementValue().getId();
							if (((TestModePointDrawElement)list).isStartPoint()) {
								((DrawPanelTechnicalWorkflowTestBase)drawSurface).removeStartPoint(sourceId, targetId);
							} else if (((TestModePointDrawElement)list).isBreakPoint()) {
								((DrawPanelTechnicalWorkflowTestBase)drawSurface).removeBreakPoint(sourceId, targetId);
							}
						} 

					}
					
				}
			} catch (Exception ex) {
				//unexpected
				Tracer.error("Exception ignored during undo of Connection line " + ex);
			}
			
		}
		
		// Unlike undo, redo sends a single notification after all elements have been removed.
		ObservationManager.notifySync("WORKFLOW_PROPERTIES_UPDATED_EVENT", drawSurface.getCurrentWorkflowTreeNode());

		// The related edits are redone only after this edit's own removals, in the order they were
		// added.
		if (otherUndoableEdits != null) {
			int numberOfOtherUndoableEdits = otherUndoableEdits.size();
			for (int i = 0; i < numberOfOtherUndoableEdits; i++) {
				UndoableEdit undoableEdit = otherUndoableEdits.get(i);
				undoableEdit.redo(); // order important!
			}
		}

		drawSurface.getLayerHandler().updateLayerLevels();
	}

}
