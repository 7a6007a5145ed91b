package com.velnonex.ibis.configuration.workflowtool.designer.undoredo;

import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataContainer;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataIterator;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataSupport;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ModuleTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TestModePointDrawElement;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.ArrayList;
import java.util.Stack;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 * UndoableEdit that manages an object's addition to a Model
 */
public class UndoableAddDrawElementEdit extends AbstractUndoableEdit
{

	private static final IBISTracer Tracer = IBISTracer
			.getTracer(UndoableAddDrawElementEdit.class);

	private DrawSurface drawSurface;

	/**
	 * Order matters: redo adds elements in list order and undo removes them in reverse.
	 */
	private ArrayList<DrawElement> drawElements = new ArrayList<DrawElement>();
	private ArrayList<UndoableEdit> otherUndoableEdits;
	
	/**
	 * We need a stack data structure since undo is in the reverse order
	 */
	private final Stack<WorkflowLinkData> undoRedoWorkflowLinkData = new Stack<WorkflowLinkData>();
	/**
	 * Containers the link data was removed from, kept in step with undoRedoWorkflowLinkData
	 */
	private final Stack<WorkflowLinkDataContainer> undoRedoWorkflowLinkDataContainers = new Stack<WorkflowLinkDataContainer>();
	/**
	 * Create a new UndoableAddDrawElement , for adding a set of given DrawElements to a
	 * DrawSurface. Further {@link DrawElement} can be added later on. The
	 * DrawElements should be added in such an order, that they get correctly
	 * removed when undo() is called
	 * 
	 * @param drawSurface
	 *            the DrawSurface to add the DrawElement
	 */
	public UndoableAddDrawElementEdit(DrawSurface drawSurface)
	{
		this.drawSurface = drawSurface;
	}

	/**
	 * Create a new UndoableAddDrawElement , for adding the specific {@link DrawElement}
	 * to a DrawSurface. Further DrawElements can be added later on.
	 * 
	 * @param drawSurface
	 *            the DrawSurface to add the DrawElement
	 * @param drawElement
	 *            the new DrawElement
	 */
	public UndoableAddDrawElementEdit(DrawSurface drawSurface, DrawElement drawElement)
	{
		this.drawSurface = drawSurface;
		drawElements.add(drawElement);
	}

	/**
	 * Adds another UNDOABLE edit to this class, so once this class is called to
	 * undo/redo, that operation will also be performed for the added UnEdit
	 * 
	 * @param undoableEdit
	 *            UnEdit to add
	 */
	public boolean addOtherEdit(UndoableEdit undoableEdit)
	{
		// Null is rejected and reported as false.
		if (undoableEdit != null)
		{
			if (otherUndoableEdits == null)
			{
				otherUndoableEdits = new ArrayList<UndoableEdit>();
			}
			otherUndoableEdits.add(undoableEdit);
			return true;
		}
		return false;
	}

	public boolean removeOtherEdit(UndoableEdit undoableEdit)
	{
		if (undoableEdit != null && otherUndoableEdits != null)
		{
			return otherUndoableEdits.remove(undoableEdit);
		}
		return false;
	}

	public void addDrawElement(DrawElement drawElement)
	{
		// Duplicates are skipped so an element is never removed or added twice.
		if (!drawElements.contains(drawElement))
		{
			drawElements.add(drawElement);
		}
	}

	/**
	 * Try to Undo the addition. To undo, we remove the object from the Model.
	 * 
	 */
	public void undo() throws CannotUndoException
	{
		super.undo();

		// Reverse of the order redo uses.
		for (int i = drawElements.size() - 1; i >= 0; i--)
		{
			DrawElement drawElement = drawElements.get(i);
			drawSurface.getModel().remove(drawElement);
			if (drawElement instanceof WorkflowLink)
			{
				WorkflowLink workflowLinkDrawElement = (WorkflowLink)drawElement;
				DrawElement parentDrawElement = workflowLinkDrawElement.getParent();
				// The parent's value must implement WorkflowLinkDataSupport, or the cast throws.
				WorkflowLinkDataContainer workflowLinkDataContainer = ((WorkflowLinkDataSupport)parentDrawElement.getDrawElementValue()).getWorkflowLinkDataContainer();
				if (parentDrawElement.getDrawElementValue() instanceof BPDDrawElementValue)
				{
					BPDDrawElementValue workflowLinkParentDrawElementValue = (BPDDrawElementValue)parentDrawElement.getDrawElementValue();
					WorkflowLinkDataIterator workflowLinkDataIterator = workflowLinkParentDrawElementValue.getWorkflowLinkDataContainer().getWorkflowLinkDataIterator();
					// Each link entry is pushed before it is removed so that redo can put it back.
					// Pops come out in reverse of push order.
					for (WorkflowLinkData workflowLinkData : workflowLinkDataIterator)
					{
						undoRedoWorkflowLinkData.push(workflowLinkData);
						undoRedoWorkflowLinkDataContainers.push(workflowLinkDataContainer);
						workflowLinkDataContainer.removeWorkflowLinkData(workflowLinkData);
					}
					/* no link data left, so detach the link from its parent as well */
					if(!workflowLinkDataContainer.hasWorkflowLinks() && parentDrawElement instanceof WorkflowLinkParentDrawElement)
						((WorkflowLinkParentDrawElement)parentDrawElement).getAnchoredChildren().removeChild(workflowLinkDrawElement);
				}
			}
			// For a module transition on a test panel, its start and break points are removed from
			// the panel, keyed by the source and target ids of the connection line. Any exception
			// is logged and ignored so the rest of the undo still runs.
			try
			{
				if(drawElement instanceof ModuleTransition && drawSurface instanceof DrawPanelTechnicalWorkflowTestBase){
					ArrayList<AnchoredDrawElement> lists = ((ModuleTransition)drawElement).getAnchoredChildren().getAllChildren();
					for(AnchoredDrawElement list : lists){
						if(list instanceof TestModePointDrawElement && list.getParent() instanceof ConnectionLine){
							String sourceId = ((ConnectionLine)list.getParent()).getSource().getDrawElementValue().getId();
							String targetId = ((ConnectionLine)list.getParent()).getTarget().getDrawElementValue().getId();
							if(((TestModePointDrawElement)list).isStartPoint()){
								((DrawPanelTechnicalWorkflowTestBase)drawSurface).removeStartPoint(sourceId, targetId);
							}else if(((TestModePointDrawElement)list).isBreakPoint()){
								((DrawPanelTechnicalWorkflowTestBase)drawSurface).removeBreakPoint(sourceId, targetId);
							}
						}
					}
				}
			}catch(Exception ex){
				Tracer.error("Exception ignored during undo of Connection line "+ex);
			}

			
			// Marks the element's area for repaint after removal.
			drawSurface.damageDrawElement(drawElement);
		}
		
		// Layer levels are recomputed once, after all removals.
		drawSurface.getLayerHandler().updateLayerLevels();

		if (otherUndoableEdits != null)
		{
			// Chained edits are undone after this edit's own elements, in reverse of the order
			// they were added.
			for (int i = otherUndoableEdits.size() - 1; i >= 0; i--)
			{
				UndoableEdit undoableEdit = otherUndoableEdits.get(i);
				undoableEdit.undo();
			}
		}
	}

	/**
	 * Try to redo the addition. To redo, we add the object to the Model.
	 * 
	 */
	public void redo() throws CannotRedoException
	{
		super.redo();

		int numberOfDrawElements = drawElements.size();
		for (int i = 0; i < numberOfDrawElements; i++)
		{
			DrawElement drawElement = drawElements.get(i);
			drawSurface.getModel().add(drawElement);
			WorkflowLinkData redoworkflowLinkData = null;
			
			// The first WorkflowLink met restores every stacked entry into the container it was
			// removed from, because the loop empties the stack. Its parent's value must be a
			// BPDDrawElementValue here, or the cast throws.
			if (!undoRedoWorkflowLinkData.empty() && drawElement instanceof WorkflowLink)
			{
				for (int j = undoRedoWorkflowLinkData.size(); j > 0; j--)
				{
					redoworkflowLinkData = undoRedoWorkflowLinkData.pop();
					WorkflowLink workflowLinkDrawElement = (WorkflowLink)drawElement;
					DrawElement parentDrawElement = workflowLinkDrawElement.getParent();
					((WorkflowLinkDataSupport)parentDrawElement.getDrawElementValue()).getWorkflowLinkDataContainer();
					BPDDrawElementValue workflowLinkParentDrawElementValue = (BPDDrawElementValue)parentDrawElement.getDrawElementValue();
					undoRedoWorkflowLinkDataContainers.pop().addWorkflowLinkData(redoworkflowLinkData);
					
				}
			}
			try
			{
				// Mirror of undo: start and break points are registered with the panel again.
				if(drawElement instanceof ModuleTransition && drawSurface instanceof DrawPanelTechnicalWorkflowTestBase){
					ArrayList<AnchoredDrawElement> lists = ((ModuleTransition)drawElement).getAnchoredChildren().getAllChildren();
					for(AnchoredDrawElement list : lists){
						if(list instanceof TestModePointDrawElement && list.getParent() instanceof ConnectionLine){
							String sourceId = ((ConnectionLine)list.getParent()).getSource().getDrawElementValue().getId();
							String targetId = ((ConnectionLine)list.getParent()).getTarget().getDrawElementValue().getId();
							if(((TestModePointDrawElement)list).isStartPoint()){
								((DrawPanelTechnicalWorkflowTestBase)drawSurface).setStartPoint(sourceId, targetId);
							}else if(((TestModePointDrawElement)list).isBreakPoint()){
								((DrawPanelTechnicalWorkflowTestBase)drawSurface).addBreakPoint(sourceId, targetId);
							}
						}
					}
				}
			}catch(Exception ex){
				Tracer.error("Exception ignored during undo of Connection line "+ex);
			}
			drawSurface.damageDrawElement(drawElement);
		}

		drawSurface.getLayerHandler().updateLayerLevels();

		if (otherUndoableEdits != null)
		{
			int numberOfOtherUndoableEdits = otherUndoableEdits.size();
			// Chained edits are redone in the order they were added, after this edit's own
			// elements.
			for (int i = 0; i < numberOfOtherUndoableEdits; i++)
			{
				UndoableEdit undoableEdit = otherUndoableEdits.get(i);
				undoableEdit.redo();
			}
		}
	}
}
