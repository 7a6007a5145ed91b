/*
 * Splits a workflow connection line when an element is dropped onto it, adding rules specific to
 * technical workflows on top of ConnectionLineSplitter. adjustProperties handles only
 * BaseTransition lines: it finds the elements that hold the values for both ends, records them for
 * undo, then rewires the old source-to-target link into a source-to-new link and a new-to-target
 * link through two TWFConnectionLineTool.connectionLineReassigned calls.
 * freeSpaceHandlingForInsertedDrawElement then lines the inserted element up with the old target
 * horizontally and runs a FreeSpaceLayouter to make room for it.
 */
package com.velnonex.ibis.configuration.workflowtool.twf;

import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionLineSplitter;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.InboundOutboundChild;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonDragAndDropSupporter;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ConnectionLineTool;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableAddDrawElementEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModulePropertiesEdit;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeHandlerChild;
import com.velnonex.ibis.configuration.workflowtool.twf.layouting.TWFDrawElementAdapter;
import com.velnonex.ibis.configuration.workflowtool.twf.layouting.TWFDrawModelAdapter;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.BaseTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScopeHandlerChild;
import com.velnonex.ibis.configuration.workflowtool.twf.tools.TWFConnectionLineTool;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.research.layouter.freeSpace.FreeSpaceLayouter;

import java.awt.Rectangle;
import java.util.Arrays;

/**
 * Overrides the functionality of the
 * ConnectionLineSplitter to handle the special cases that occur
 * when splitting a Sequence entry or an exception handler
 * 
 */
public class TWFConnectionLineSplitter extends ConnectionLineSplitter {

   private static IBISTracer Tracer = IBISTracer.getTracer(TWFConnectionLineSplitter.class);

   /**
    * Both arguments go straight to the base class, which provides the drawSurface field used by
    * every method here.
    */
   public TWFConnectionLineSplitter(DrawPanel drawSurface, ToolButtonDragAndDropSupporter toolButtonDragAndDropSupporter) {
      super(drawSurface, toolButtonDragAndDropSupporter);
   }

   /**
    * The tools pane registered under "Designer.ToolsWindow" is cast to TechnicalWorkflowToolsPane,
    * so a surface holding any other pane type there fails with a ClassCastException.
    */
   @Override
   public ConnectionLineTool getConnectionLineTool() {
      TechnicalWorkflowToolsPane toolsPane = (TechnicalWorkflowToolsPane) drawSurface.getToolPane("Designer.ToolsWindow");
      return toolsPane.getConnectionLineTool();
   }
   
   
   @Override
   public void adjustProperties(ConnectionLine connectionLineToSplit, ConnectionLine newLeftConnectionLine, ConnectionLine newRightConnectionLine, UndoableAddDrawElementEdit undoableAddDrawElementEdit) {
         // Lines of any other type get no property changes and no extra undo edit.
         if( connectionLineToSplit instanceof BaseTransition ) {
            DrawElement sourceWithValue = connectionLineToSplit.getSource();
            // The endpoint is walked up to the element that owns the value, in a fixed order:
            // inbound child first, then scope handler child, then transaction scope handler child;
            // each step sees the result of the one before, so one endpoint can be lifted several
            // levels.
            if (sourceWithValue instanceof InboundOutboundChild && ((InboundOutboundChild)sourceWithValue).isInbound())            
               sourceWithValue = ((InboundOutboundChild)sourceWithValue).getParent();
            if( sourceWithValue instanceof ScopeHandlerChild) {
               sourceWithValue = ((ScopeHandlerChild ) sourceWithValue ).getParent();
            }
            if (sourceWithValue instanceof TransactionScopeHandlerChild) {
            	sourceWithValue = ((TransactionScopeHandlerChild)sourceWithValue).getParent();
            }
            // The target endpoint is unwrapped with the same three steps, in the same order, as
            // the source.
            DrawElement targetWithValue = connectionLineToSplit.getTarget();
            if (targetWithValue instanceof InboundOutboundChild && ((InboundOutboundChild)targetWithValue).isInbound() )
               targetWithValue = ((InboundOutboundChild)targetWithValue).getParent();
            if( targetWithValue instanceof ScopeHandlerChild) {
               targetWithValue = ((ScopeHandlerChild ) targetWithValue ).getParent();
            }
            if (targetWithValue instanceof TransactionScopeHandlerChild) {
            	targetWithValue = ((TransactionScopeHandlerChild)targetWithValue).getParent();
            }
            // This edit snapshots the unwrapped owner elements, not the raw line endpoints,
            // because the owners are where the rewired values end up.
            UndoableModulePropertiesEdit undoableModulePropertiesEdit = new UndoableModulePropertiesEdit(drawSurface);
            //Keep the old values so that we can undo the connection line reassignment later on.
            undoableModulePropertiesEdit.keepOldDrawElementValues(Arrays.asList(new DrawElement[] {sourceWithValue, targetWithValue}));

            // Clones are taken before either reassignment and keep the original ids, so the second
            // call sees the source value as it was before the first call ran, while still
            // referring to the same model entity.
            TechnicalWorkflowDrawElementValue sourceValueCopy = (TechnicalWorkflowDrawElementValue)connectionLineToSplit.getSource().getDrawElementValue().clone();
            sourceValueCopy.setId(connectionLineToSplit.getSource().getDrawElementValue().getId());
            TechnicalWorkflowDrawElementValue targetValueCopy = (TechnicalWorkflowDrawElementValue)connectionLineToSplit.getTarget().getDrawElementValue().clone();
            targetValueCopy.setId(connectionLineToSplit.getTarget().getDrawElementValue().getId());
            // First reassignment: the left half, from the old source to the inserted element; the
            // old target is passed as its pre-split copy.
            TWFConnectionLineTool.connectionLineReassigned(
                     drawSurface,
					 connectionLineToSplit.getSource(),
					 (TechnicalWorkflowDrawElementValue)connectionLineToSplit.getSource().getDrawElementValue(),
                     connectionLineToSplit.getTarget(),
                     targetValueCopy,
                     newLeftConnectionLine.getSource(),
                     (TechnicalWorkflowDrawElementValue)newLeftConnectionLine.getSource().getDrawElementValue(),
                     newLeftConnectionLine.getTarget(),
                     (TechnicalWorkflowDrawElementValue)newLeftConnectionLine.getTarget().getDrawElementValue(), 
                     null);
            // Second reassignment: the right half, from the inserted element to the old target;
            // here the source is the copy and the target is the live value.
            TWFConnectionLineTool.connectionLineReassigned(
                     drawSurface,
					 connectionLineToSplit.getSource(),
					 sourceValueCopy,
                     connectionLineToSplit.getTarget(),
                     (TechnicalWorkflowDrawElementValue)connectionLineToSplit.getTarget().getDrawElementValue(),
                     newRightConnectionLine.getSource(),
                     (TechnicalWorkflowDrawElementValue)newRightConnectionLine.getSource().getDrawElementValue(),
                     newRightConnectionLine.getTarget(),
                     (TechnicalWorkflowDrawElementValue)newRightConnectionLine.getTarget().getDrawElementValue(), 
                     null);
            //Keep the new values so that we can redo the connection line reassignment later on.
           undoableModulePropertiesEdit.keepNewDrawElementValues(Arrays.asList(new DrawElement[] {sourceWithValue, targetWithValue}));
           // Attaching the edit to the add-element edit means that undoing the insertion also
           // reverts the rewiring in the same step.
           undoableAddDrawElementEdit.addOtherEdit(undoableModulePropertiesEdit);
         }
         
      
   }

   @Override
   public void freeSpaceHandlingForInsertedDrawElement(ConnectionLine connectionLineToSplit, DrawElement drawElement) {
	   Rectangle drawElementBounds = drawElement.getBounds(); 
	   
	   connectionLineToSplit.getSource().getBounds();
	   Rectangle targetElementBounds = connectionLineToSplit.getTarget().getBounds();
	   // The shift is horizontal only and moves the new element's left edge onto the target's:
	   // with the element at x=100 and the target at x=300, it moves by 200.
	   drawElement.translate(targetElementBounds.x - drawElementBounds.x, 0.0);
	   
	   try {
        FreeSpaceLayouter layouter = new FreeSpaceLayouter();
        layouter.setSelectedNode(new TWFDrawElementAdapter(drawSurface.getModel(), drawElement));
        // The space to free is the element's width plus a 40-pixel margin, so a 120-wide element
        // frees 160.
        layouter.setSpaceToFree(drawElement.getBounds().width + 40);
        layouter.layoutModel(new TWFDrawModelAdapter(drawSurface.getModel()));       
      } catch (Exception ex) {
      	// Layout failures are only logged, so the inserted element and rewired lines stay in place
      	// even if the diagram is not spread out.
      	Tracer.error("Could not layout the diagram after inserting a draw element.", ex);
      }   
   }

}
