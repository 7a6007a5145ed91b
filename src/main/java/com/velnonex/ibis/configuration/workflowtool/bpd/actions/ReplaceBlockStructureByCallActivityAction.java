/*
 * Refactors a selected block of a process diagram into a separate workflow, leaving an expanded
 * call activity in its place that links to it. Once BlockStructure accepts the selection, a new
 * workflow is created, the selection is cut to the shared clipboard tool, and a call activity
 * padded around the cut area is added and regrouped into any pool, lane, task or subprocess under
 * its centre. The saved incoming and outgoing lines are reattached to it. The clipboard is then
 * pasted into a temporary BPDEdit, a start event is ensured, the result is converted into the new
 * workflow, and a link with a watch point on the start element is added to the call activity
 * before the undo history is cleared.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.BlockStructure;
import com.velnonex.ibis.configuration.workflowtool.actions.WorkflowCreateAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDEdit;
import com.velnonex.ibis.configuration.workflowtool.bpd.converter.DrawModelToBPDConverter;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNCallActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNSequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNSequenceFlowType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNStartEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNStartEventType;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Pool;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolLane;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.StartEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Task;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleWithSpecificDataElement;
import com.velnonex.ibis.configuration.workflowtool.designer.Snapper;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.StyleableDrawElementUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ClipboardTool;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataWatchPoint;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This action identifies block structures ({@link BlockStructure})
 * from drawElements, extracts the
 * IncomingConnectionLine and OutgoingConnectionLine
 * to the outside of the blockstructure, replaces the blockstructure by a call activity
 * and extracts the blockstructure to a new diagram linked to the newly created callactivity element.
 * </p>
 */
public class ReplaceBlockStructureByCallActivityAction extends AbstractToolsetAction {
  
  private BPDEdit bpdEdit;
  /**
   * The selection that forms the block: it is checked by BlockStructure and also gives the bounds
   * that the call activity covers.
   */
  private ArrayList<DrawElement> drawElementsToExtract;
  
  public ReplaceBlockStructureByCallActivityAction(
      BPDEdit bpdEdit,
      ArrayList<DrawElement> drawElementsToExtract) {
    super();
    
    this.bpdEdit = bpdEdit;
    this.drawElementsToExtract = drawElementsToExtract;
    
    setName(getLangString("BPD.Refactoring.ContextMenu.ReplaceBlockStructureByCallActivity"));
  }

  /**
   * Runs the whole refactoring in one pass; an invalid selection only shows a warning and changes
   * nothing.
   */
  public void perform(ActionEvent event) throws VelnonexException {
	//create an instance of blockstructure
	BlockStructure blockStructp = new BlockStructure(bpdEdit, drawElementsToExtract);
	//check if parameters are valid.
	if(!blockStructp.valid()){
		IBISMessage.getInstance().showWarning(getLangString("BPD.Refactoring.Error.NoBlockStructure"));
	}else{
	  
		// When no workflow tree node comes back, the rest is skipped and the diagram stays as it
		// was.
		WorkflowTreeNode localWorkflowTreeNode = WorkflowCreateAction.createWorkflow(bpdEdit.getCurrentWorkflowTreeNode(), false);
	    if (localWorkflowTreeNode != null) {

	        // The boundary lines and their values are captured before the clipboard cut, so they
	        // can be re-added later with their original values and pointed at the call activity.
	        ConnectionLine incomingConnectionLine = null;
	        DrawElementValue incomingConnectionLineValue = null;
	        if(blockStructp.hasValidIncomingConnectionLine()){
	          incomingConnectionLine = blockStructp.getIncomingConnectionLine();
	          incomingConnectionLineValue = incomingConnectionLine.getDrawElementValue();
	        }
	        
	        ConnectionLine outgoingConnectionLine = null;
	        DrawElementValue outgoingConnectionLineValue = null;
	        if(blockStructp.hasValidOutgoingConnectionLine()){
	          outgoingConnectionLine = blockStructp.getOutgoingConnectionLine();
	          outgoingConnectionLineValue = outgoingConnectionLine.getDrawElementValue();
	        }

	        // save all contents of blockstructure to clipboard
	        ClipboardTool clipboardTool = bpdEdit.getClipboardTool();
	        // Copy fills the clipboard and cut then takes the elements off the surface; the paste
	        // into the new diagram relies on what was stored here.
	        clipboardTool.doCopy();
	        clipboardTool.doCut(false);
	        
	        // Computed after the cut from the saved element list, which still holds the removed
	        // elements.
	        Rectangle boundsOfSelectedDrawElements = bpdEdit.getDecoratedUnionBounds(drawElementsToExtract, null);
	        
			// create and add callactivity to mainDiagram
			BPDDrawElementValue newCallActivityValue = new BPDDrawElementValue();
			BPMNCallActivity bpmnCallActivity = new BPMNCallActivity();
			bpmnCallActivity.saveSettingsTo(newCallActivityValue);
	        
			// Adds a 5-pixel margin on each side. For example, selection bounds at (100,40) of
			// size 200x120 give a call activity at (95,35) of size 210x130.
			Point callActivityLocation = new Point(boundsOfSelectedDrawElements.getLocation().x-5 , boundsOfSelectedDrawElements.getLocation().y-5);
			Dimension callActivityDimension = new Dimension(boundsOfSelectedDrawElements.getSize().width+10, boundsOfSelectedDrawElements.getSize().height+10);
			CallActivity newCallActivity = new CallActivity(callActivityLocation, callActivityDimension);
			newCallActivity.setExpanded(true);
			newCallActivity.setDrawElementValue(newCallActivityValue);
			ModuleWithSpecificDataElement moduleWithSpecificDataElement = newCallActivity;
			StyleableDrawElementUtil.restoreServerDefaults(moduleWithSpecificDataElement); // add style values to new call activity 
			
	        // The container is looked up at the call activity's centre before the activity is
	        // added to the surface.
	        DrawElement groupableDrawElement = bpdEdit.getLayerHandler()
	                .findDrawElementByClasses(newCallActivity.getCenter(null), new Class<?>[] {Pool.class, PoolLane.class, Task.class, SubProcess.class});
	        
			bpdEdit.addDrawElement(newCallActivity, null, false);
			
			// The found element is cast to GroupedDrawElement, so each of the four searched
			// classes must be one; layer levels are refreshed after the regrouping.
			if(groupableDrawElement != null){
				// Place new modules on grouped draw elements
				bpdEdit.getModel().assignToGroupedDrawElement(newCallActivity,
						(GroupedDrawElement) groupableDrawElement);
				bpdEdit.getLayerHandler().updateLayerLevels();
			}
			
			// connect callActivity with two connectionLines
			if(incomingConnectionLine != null){
			  incomingConnectionLine.setAsTarget(newCallActivity);
			  incomingConnectionLine.setDrawElementValue(incomingConnectionLineValue);
			  bpdEdit.addDrawElement(incomingConnectionLine, null, false);
			}
			if(outgoingConnectionLine != null){
			  outgoingConnectionLine.setAsSource(newCallActivity);
			  outgoingConnectionLine.setDrawElementValue(outgoingConnectionLineValue);
			  bpdEdit.addDrawElement(outgoingConnectionLine, null, false);
			}
			
			// Snapping comes after the lines are attached, so they are connected to the element
			// that then gets snapped.
			Snapper.getInstance().snapToGrid(newCallActivity);
				        
	        // Temporary surface for the new workflow, used only to build its model and released by
	        // the destructor at the end.
	        BPDEdit newBPD = new BPDEdit();
	        newBPD.setCurrentWorkflowTreeNode(localWorkflowTreeNode);
			// paste everything from clipboard in new diagram
	        Point savedClipboardMouseLocation = clipboardTool.getCurrentMouseLocation();
	        //arbitrary paste location
	        clipboardTool.setCurrentMouseLocation(new Point(60,60));
	        clipboardTool.setDrawSurface(newBPD);
	        clipboardTool.doPaste(false);
	        clipboardTool.setCurrentMouseLocation(savedClipboardMouseLocation);
	        clipboardTool.setDrawSurface(bpdEdit);
	        
	        //check if the new diagram contains a start event
			List<StartEvent> startElements = newBPD.getModel().getDrawElementsByClass(StartEvent.class);
			String startElementId;
		      // With no start event pasted, a new one is placed at (10,10) and linked by a
		      // sequence flow to the first element that has no incoming connection.
		      if(startElements.isEmpty()){
		        //no startevent was found
		    	  DrawElement uniqueFirstElement = getUniqueFirstElement(newBPD);
		    	
		          // create start event
		          BPMNStartEvent bpmnStartEvent = new BPMNStartEvent();
		          bpmnStartEvent.setTriggerType(BPMNStartEventType.None);
		          BPDDrawElementValue startEventValue = new BPDDrawElementValue();
		          startEventValue.setId(null); // creates new ID internally
		          bpmnStartEvent.saveSettingsTo(startEventValue);
		          startElementId = startEventValue.getId();
		          StartEvent startEvent = new StartEvent(new Point(10,10));
		          startEvent.setDrawElementValue(startEventValue);
		          
		          newBPD.addDrawElement(startEvent, null, false);
	
		          // When every element already has an incoming connection, the new start event
		          // stays unconnected.
		          if(uniqueFirstElement!=null){
	    	          // create sequence flow
	    	          BPMNSequenceFlow bpmnSequenceFlow = new BPMNSequenceFlow();
	    	          bpmnSequenceFlow.setConditionType(BPMNSequenceFlowType.None);
	    	          BPDDrawElementValue sequenceFlowValue = new BPDDrawElementValue();
	    	          bpmnSequenceFlow.saveSettingsTo(sequenceFlowValue);
	
	    	          SequenceFlow sequenceFlow = new SequenceFlow(startEvent, uniqueFirstElement);
	    	          sequenceFlow.setDrawElementValue(sequenceFlowValue);
	
	    	          newBPD.addDrawElement(sequenceFlow, null, true);
		          }
		      } else {
		        //take an startevent and get its id
		        StartEvent startEvent = startElements.get(0);
		        BPDDrawElementValue startEventValue = (BPDDrawElementValue)startEvent.getDrawElementValue();
		        startElementId = startEventValue.getId();
		      }
			
			//save created process to workflow
	        DrawModelToBPDConverter.convert(newBPD.getModel(),	localWorkflowTreeNode.getWorkflow());
	        
	        // create new link and set start element to watchpoint
			WorkflowLinkData workflowLinkData = 
			  new WorkflowLinkData(localWorkflowTreeNode.getWorkflow().getName(), "bpd");
			// The id is parsed for both watch point arguments, so it must be a decimal integer
			// string, otherwise Integer.parseInt throws NumberFormatException.
			if(null != startElementId){
				workflowLinkData.addWatchPoint(new WorkflowLinkDataWatchPoint(Integer.parseInt(startElementId), Integer.parseInt(startElementId)));
			}
			newCallActivityValue.getWorkflowLinkDataContainer().addWorkflowLinkData(workflowLinkData);
			
			// The link shape for the call activity is added to the current model so it appears on
			// the original diagram.
			WorkflowLink workflowLink = new WorkflowLink(newCallActivity);
			// Add the new created CallActivity.WorkflowLink to the current model
			bpdEdit.getModel().add(workflowLink);
			
			bpdEdit.repaintDrawSurface();
			
			// No undoable edit is recorded for this refactoring, and the undo history is cleared
			// instead.
			ObservationManager.notifySync("WORKFLOW_UNDOREDO_CLEAR");
			
			newBPD.destructor();
			
	    }

	}
  }
  
  
  
  
  
  
  
  /**
   * Looks at every ModuleWithSpecificDataElement that is not a connection line and collects those
   * for which getDirectConnectedModulesWithTarget returns null. It returns the first one in model
   * order, or null when there are none; it does not check that only one such element exists.
   */
  private DrawElement getUniqueFirstElement(BPDEdit newBPD) {
    List<DrawElement> drawElementsWithoutIncomingConnectionLines = new ArrayList<DrawElement>();

    List<ModuleWithSpecificDataElement> moduleWithSpecificDataElements = newBPD.getModel().getDrawElementsByClass(
        ModuleWithSpecificDataElement.class);
    for (ModuleWithSpecificDataElement me : moduleWithSpecificDataElements) {
      if (!(me instanceof ConnectionLine)) {
        if (newBPD.getDirectConnectedModulesWithTarget(me) == null) {
          drawElementsWithoutIncomingConnectionLines.add(me);
        }
      }
    }

    if (!drawElementsWithoutIncomingConnectionLines.isEmpty()) {
      return drawElementsWithoutIncomingConnectionLines.get(0);
    } else {
      return null;
    }    
  }
}
