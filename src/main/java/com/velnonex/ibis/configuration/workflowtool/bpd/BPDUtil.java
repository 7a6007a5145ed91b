/*
 * Static helpers for BPD (BPMN process diagram) editing. Pool links that point at a given workflow
 * are gathered from the BPD workflows held by the server or the workflow panel, keyed by target
 * module id, and processPoolLink then attaches them to matching diagram elements as ResourceLink
 * children. Other helpers walk the draw model's parent chain to find the enclosing pool or
 * subprocess, or to decide visibility under collapsed parents. Lane helpers keep nested lanes
 * ordered by position and spread size changes up the lane hierarchy. The rest look up data
 * objects, workflow links and executable flags on workflow modules.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNSubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.data.BPMNDataObject;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataInput;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataObject;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataOutput;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataStore;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Group;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.IntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Message;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Pool;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolLane;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.TextAnnotation;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CollapsibleDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleSpecificBaseElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.RepositoryImage;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapUtil;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLink;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLinkValue;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowLink;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowModuleSelector;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.ModuleSelectorFactory;
import com.velnonex.ibis.utils.workflow.PoolOrLaneWorkflowModule;
import com.velnonex.ibis.utils.workflow.WorkflowSelectorFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public final class BPDUtil {

   private static final IBISTracer Tracer = IBISTracer.getTracer(BPDUtil.class);


	/**
	 * Outside server mode, the BPDs come from the workflow panel's server workflow tree, filtered
	 * to type "bpd" and to the given tag. In server mode the tag name is ignored, and the
	 * single-argument overload collects from the user, group and super group collections.
	 */
	public static Hashtable<String, ArrayList<LinkData>> getPoolLinks(String workflowName, String workflowTagName) {
		Tracer.debugf("getPoolLinks(workflowName, workflowTagName) (workflowName= %s , workflowTagName= %s )", workflowName, workflowTagName);
		Hashtable<String, ArrayList<LinkData>> result = new Hashtable<String, ArrayList<LinkData>>();
		if (!IBISConfigurationSuite.ToolsetInServerMode) {
			Collection<I_Workflow> bpds = BasePanel.getWorkflowPanel().getServerWorkflowTree().getAllWorkflows(new String[]{"bpd"}, workflowTagName);
			getPoolLinks(workflowName, bpds, result);			
		} else {
			// Replaces the empty table created above with the one filled by the overload.
			result = getPoolLinks(workflowName);			
		}
		return result; 		
	}

		
	/**
	 * collects the pool links to the given workflow from all BPDs of the user,
	 * group and super group server workflows.
	 * 
	 * @param workflowName name of the linked workflow
	 * @return pool links, keyed by the id of the linked module
	 */
	public static Hashtable<String, ArrayList<LinkData>> getPoolLinks(String workflowName) {
		Tracer.debugf("getPoolLinks(WorkflowName)) (workflowName = %s )", workflowName);
		Hashtable<String, ArrayList<LinkData>> result = new Hashtable<String, ArrayList<LinkData>>();
		// All three collections write into the same result map, so links found in each are
		// appended to the lists under the same target module id. Nothing checks for duplicates.
		getPoolLinks(workflowName, ServerWorkflows.getInstance().getUserWorkflows(), result);
		getPoolLinks(workflowName, ServerWorkflows.getInstance().getUserGroupWorkflows(), result);
		getPoolLinks(workflowName, ServerWorkflows.getInstance().getUserSuperGroupWorkflows(), result);
		return result;
	}

	   /**
	    * A null workflow collection adds nothing. Otherwise only workflows of type "bpd" are
	    * passed on.
	    */
	   public static void getPoolLinks(String workflowName, I_Workflows wfs, Map<String, ArrayList<LinkData>> poolLinksResult) {
	        if (wfs != null) {
	            Collection<I_Workflow> bpds = wfs.getWorkflows(WorkflowSelectorFactory.onlyOfType("bpd"));
	            getPoolLinks(workflowName, bpds, poolLinksResult);
	        }  
	    }
	    
	    /**
	     * For each BPD, only modules of the four pool and lane types are selected, and each one is
	     * checked by updatePoolLinkData. A null BPD collection, or a BPD with no pool modules,
	     * leaves the map unchanged.
	     */
	    public static void getPoolLinks(String workflowName, Collection<I_Workflow> bpds, Map<String, ArrayList<LinkData>> poolLinksResult) {
	        Tracer.debugf("getPoolLinks(workflowName, bpds, poolLinkResult) (workflowName= %s, bpds=..., poolLinks=...)", workflowName);
	        if (bpds != null) {
	            for (I_Workflow bpd : bpds) {        
	                Collection<I_WorkflowModule> poolModules = bpd.getModules(ModuleSelectorFactory.onlyOfType("PoolHorizontal", "PoolVertical", "PoolLane", "PoolBlackBox"));	                
	                if (poolModules != null && !poolModules.isEmpty()) {     
	                    for (I_WorkflowModule poolModule : poolModules) {
	                        updatePoolLinkData(workflowName, poolLinksResult, bpd, poolModule);                                              
	                    }     
	                }         
	            }
	        }
	    }

	    /**
	     * Records a pool only when it has pool link data whose target workflow name equals
	     * workflowName exactly, which is case sensitive. Example: a pool in BPD "A" that links to
	     * workflow "Orders", module "m7", queried with "Orders", adds LinkData(false, A, pool) to
	     * the list under "m7".
	     */
	    private static void updatePoolLinkData(String workflowName, Map<String, ArrayList<LinkData>> poolLinksResult, I_Workflow bpd, I_WorkflowModule poolModule) {
	        // The cast expects every module selected by the pool-type filter to be a
	        // PoolOrLaneWorkflowModule. Any other module class would throw ClassCastException
	        // here.
	        PoolOrLaneWorkflowModule poolOrLaneWorkflowModule = (PoolOrLaneWorkflowModule) poolModule;
	        if (poolOrLaneWorkflowModule.hasPoolLinkData()) {
	            LinkData poolLinkData = poolOrLaneWorkflowModule.getPoolLinkData();
	            // Calling equals on workflowName means it must not be null.
	            if (workflowName.equals(poolLinkData.getTargetWorkflowName())) {
	                String workflowModuleId = poolLinkData.getTargetModuleId();                  
	                ArrayList<LinkData> values;
	                // Get or create the list for this target module, so several pools that link to
	                // the same module share one list.
	                if (poolLinksResult.containsKey(workflowModuleId)) {
	                    values = poolLinksResult.get(workflowModuleId);                
	                } else {
	                    values = new ArrayList<LinkData>();
	                    poolLinksResult.put(workflowModuleId, values);
	                }
	                // Each matching pool gets its own new LinkData that refers to the BPD and the
	                // pool module.
	                values.add(new LinkData(false, bpd, poolModule));
	            }
	        }
	    }

	    /**
	     * Only compound elements are handled, and they are matched by their value's id against the
	     * keys built by getPoolLinks. For each link, the data is added to every ResourceLink
	     * already anchored to the element. If there is none, one new ResourceLink is created with
	     * the link data and added to the model.
	     */
	    public static void processPoolLink(Hashtable<String, ArrayList<LinkData>> poolLinks, DrawElement drawElement, DrawModel drawModel) {
	        if(drawElement instanceof CompoundDrawElement) {
	            String drawElementId = drawElement.getDrawElementValue().getId();
	            if (poolLinks.containsKey(drawElementId)) {
	                ArrayList<LinkData> linkedPools = poolLinks.get(drawElementId);
	                for (LinkData poolLinkData : linkedPools) {
	                	// The anchored children are read again for each link. A ResourceLink
	                	// created for an earlier link is reused only if it has become an anchored
	                	// child of this element by then.
	                	ArrayList<AnchoredDrawElement> anchoredChildren = ((CompoundDrawElement)drawElement).getAnchoredChildren().getAllChildren();
	                    boolean createNewResourceLink = true;
	                    if (anchoredChildren != null) {
	                        // If several ResourceLink children exist, the same link data is added
	                        // to each of them.
	                        for (DrawElement anchoredChild : anchoredChildren) {
	                            if (anchoredChild instanceof ResourceLink) {
	                                ResourceLinkValue resourceLinkValue = (ResourceLinkValue)anchoredChild.getDrawElementValue();
	                                resourceLinkValue.getPoolLinksContainer().addLinkData(poolLinkData);
	                                createNewResourceLink = false;
	                            }
	                        }
	                    }
	                    if (createNewResourceLink) {
	                        ResourceLinkValue resourceLinkValue = new ResourceLinkValue();
	                        resourceLinkValue.getPoolLinksContainer().addLinkData(poolLinkData);
	                        ResourceLink resourceLink = new ResourceLink(drawElement);
	                        resourceLink.setDrawElementValue(resourceLinkValue);
	                        drawModel.add(resourceLink);
	                    }
	                }
	            }
	        }
	    }    

	    /**
	     * Returns true only for a SubProcess whose BPMN data is marked as triggered by an event.
	     * For a SubProcess, the module-specific data object must not be null.
	     */
	    public static boolean isEventSubProcess(DrawElement drawElement) {
	        if(drawElement instanceof SubProcess) {
	            SubProcess subProcess = (SubProcess)drawElement;
	            BPMNSubProcess bpmnSubProcessData = subProcess.getModuleSpecificDataObject();
	            return bpmnSubProcessData.isTriggeredByEvent();
	        }
	        return false;
	    }
	    
        /**
	     * looks for Pool the given DrawElement belongs to
	     *
	     * @param drawSurface
	     * @param drawElement
	     * @return Pool or null
	     */
	    public static Pool getPoolOfDrawElement(DrawSurface drawSurface, DrawElement drawElement) {
	        return getPoolOfDrawElement(drawSurface.getModel(), drawElement); 
	    }


/**
 * A PoolableDrawElement answers with its own pool. Any other element climbs the model's parent
 * chain and takes the pool of the first poolable ancestor. A null element, or one with no poolable
 * ancestor, gives null.
 */
public static Pool getPoolOfDrawElement(DrawModel drawModel, DrawElement drawElement) {
   if (drawElement != null) {
       if (drawElement instanceof PoolableDrawElement) {
           return ((PoolableDrawElement) drawElement).getPool();
       } else {
           GroupedDrawElement parent = drawModel.getParentDrawElement(drawElement);
           while (parent != null) {
              if (parent instanceof PoolableDrawElement) {
                  return ((PoolableDrawElement) parent).getPool();
              } else {
                  parent = drawModel.getParentDrawElement(parent);
              }
          }
       }
   }
   return null;
}

    
    /**
     * looks for Subprocess the given DrawElement belongs to
     * 
     * @param drawSurface
     * @param drawElement
     * @return SubProcess
     */
    public static SubProcess getSubProcessOfDrawElement(DrawSurface drawSurface, DrawElement drawElement) {
        // The search starts at the parent, so the element itself is never returned even when it is
        // a SubProcess. The nearest enclosing SubProcess wins.
        if (drawElement != null) {
            GroupedDrawElement parent = drawSurface.getModel().getParentDrawElement(drawElement);
            while (parent != null) {
                if (parent instanceof SubProcess) {
                    return ((SubProcess) parent);
                } else {
                    parent = drawSurface.getModel().getParentDrawElement(parent);
                }
            }
        }
        return null;
    }
    
    /**
     * check if given DrawElement is boundary element of given Subprocess
     *
     * @param element drawElement which should be checked
     * @param subProcess possible parent of this boundary element
     * @return true or false depending on check result 
     */
    public static boolean isBoundaryElementOf(DrawElement element, SubProcess subProcess) {
        // Both tests must pass: the event must be flagged as a boundary event and must also be
        // placed geometrically on the given subprocess's boundary.
        if (subProcess != null) {
            if ((element instanceof IntermediateEvent)) {
                IntermediateEvent bel = (IntermediateEvent)element;
                if (bel.isBoundaryEvent() && bel.isPlacedOnBoundaryOf(subProcess)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * check if given DrawElement is placed as a boundary element on its parent element
     * 
     * @param drawSurface
     * @param drawElement for which boundary element check should be performed
     * @return true or false depending on result
     */
    public static boolean isBoundaryElement(DrawSurface drawSurface, DrawElement drawElement) {
        // Unlike isBoundaryElementOf, this checks only against the element's immediate parent in
        // the model. An element without a parent is never a boundary element.
        if ((drawElement instanceof IntermediateEvent)) {
            IntermediateEvent bel = (IntermediateEvent) drawElement;
            if (bel.isBoundaryEvent()) {
                GroupedDrawElement parent = drawSurface.getModel().getParentDrawElement(bel);
                if (parent != null) {
                    if (bel.isPlacedOnBoundaryOf(parent)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
	
	 /**
	  * An anchored element is judged by the element it is anchored to. A connection is visible if
	  * either end is visible, checked recursively. Any other element is visible unless an ancestor
	  * is collapsed, and the nearest collapsed ancestor decides. Under a collapsed SubProcess,
	  * boundary events on its edge or outside its bounds stay visible. Under a collapsed
	  * CallActivity everything stays visible. Under other collapsed ancestors the element is
	  * hidden.
	  */
	 public static boolean isVisible(DrawSurface drawSurface, DrawElement drawElement) {
	        if (drawElement instanceof AnchoredDrawElement) {
	            // The parameter is reassigned, so every test below, including the parent walk,
	            // applies to the anchor parent.
	            drawElement = ((AnchoredDrawElement) drawElement).getParent(); 
	        }
	        
	        if (drawElement instanceof ConnectionLine) {
	            ConnectionLine connection = (ConnectionLine) drawElement;
	            return isVisible(drawSurface, connection.getSource()) || isVisible(drawSurface, connection.getTarget());
	        }
	        
	        GroupedDrawElement parent = drawSurface.getModel().getParentDrawElement(drawElement);
	             
	        while (parent != null) {
	            // The method returns at the first collapsed ancestor, so collapsed ancestors
	            // further up are never examined.
	            if (parent instanceof CollapsibleDrawElement && ((CollapsibleDrawElement) parent).isCollapsed()) {
	                if(parent instanceof SubProcess) {
	                    
	                    SubProcess process = (SubProcess) parent; 
	                    if(isBoundaryElementOf(drawElement, process)) {
	                        return true;
	                    }
	                    
	                    if (drawElement instanceof IntermediateEvent) {
                            IntermediateEvent bel = (IntermediateEvent) drawElement;
                            // A boundary event that does not intersect the collapsed subprocess's
                            // bounds stays visible.
                            if(bel.isBoundaryEvent() && !bel.intersects(parent.getBounds())) {
                                return true;
                            }
                        }                    
	                }
	             
	                if (parent instanceof CallActivity) {
	                    return true;
	                }
	                
	                return false;
	            }
	            parent = drawSurface.getModel().getParentDrawElement(parent);
	        }

	        return true;
	    }

	  /**
	   * Inserts the new lane before the first existing lane that lies further along the pool's
	   * axis: Y for horizontal pools, X for vertical ones. Example: with lanes at Y=0, 100 and 200
	   * in a horizontal pool, a new lane at Y=150 goes in at the child index of the Y=200 lane.
	   * Equal coordinates place the new lane after the existing one.
	   */
	  public static void setLane(PoolableDrawElement toParent, PoolLane newPoolLane) {
	        ArrayList<PoolLane> poolLanes = toParent.getPoolLanes();
	        
	        boolean added = false;
	        for (PoolLane existingPoolLane : poolLanes) {
	            if (toParent.getPool().isHorizontal()) {
	                // vertically sorted
	                if (newPoolLane.getY() < existingPoolLane.getY()) {
	                    // The position is taken from the anchored-children list, because that is
	                    // the list the lane is inserted into.
	                    int existingPoolLaneIndex = toParent.getAnchoredChildren().getChildIndex(existingPoolLane);
	                    toParent.getAnchoredChildren().addChild(newPoolLane, existingPoolLaneIndex);
	                    added = true;
	                    break;
	                }
	            } else if (toParent.getPool().isVertical()) {
	                // horizontally sorted
	                if (newPoolLane.getX() < existingPoolLane.getX()) {
	                    int existingPoolLaneIndex = toParent.getAnchoredChildren().getChildIndex(existingPoolLane);
	                    toParent.getAnchoredChildren().addChild(newPoolLane, existingPoolLaneIndex);
	                    added = true;
	                    break;
	                }
	            }
	        }
	        
	        // The lane is appended at the end when no lane lies further along, when there are no
	        // lanes yet, or when the pool is neither horizontal nor vertical.
	        if (!added) {
	            toParent.getAnchoredChildren().addChild(newPoolLane);
	        }
	    }

	 /**
	  * Gathers every descendant of the lanes returned by getPoolLanesBelow into one list. It then
	  * strips out the PoolLane objects, so only the shapes inside those lanes remain.
	  */
	 public static ArrayList<DrawElement> getChildsBelowPoolLaneButWithoutTheLanes(DrawSurface drawSurface, PoolLane poolLane, boolean includingGivenLane) {
		 ArrayList<DrawElement> result = new ArrayList<DrawElement>();	     
		 ArrayList<PoolLane> poolLanesBelow = getPoolLanesBelow(poolLane, includingGivenLane);
		 for (PoolLane poolLaneBelow : poolLanesBelow) {
			 drawSurface.getLayerHandler().getAllChildsOfGroupedDrawElement(poolLaneBelow, result);
		 }
		 removePoolLanes(result);	        
		 return result;
	 }
	 
	 /**
	  * Iterates over a copy so that removing from the container does not break the loop. Every
	  * occurrence is visited, so duplicate lanes are all removed.
	  */
	 public static void removePoolLanes(ArrayList<DrawElement> container) {
		 if (container != null && !container.isEmpty()) {
			 for (DrawElement drawElement : new ArrayList<DrawElement>(container)) {
				 if (drawElement instanceof PoolLane) {
					 container.remove(drawElement);
				 }
			 }
		 }	        
	 }
	 
	 /**
	  * Walks up through nested lanes, collecting at each level the sibling lanes that follow the
	  * current one. Example: pool lanes [A, B, C], where A holds [A1, A2, A3]. Starting at A2
	  * gives [A3, B, C], or [A2, A3, B, C] when includingGivenOne is true.
	  */
	 public static ArrayList<PoolLane> getPoolLanesBelow(PoolLane thisPoolLane, boolean includingGivenOne) { 
		 ArrayList<PoolLane> result = new ArrayList<PoolLane>();
		 
		 if (includingGivenOne) {
			 result.add(thisPoolLane);
		 }
		 
		 PoolableDrawElement currentPoolableDrawElement = thisPoolLane;
		 while (currentPoolableDrawElement != null) {
			 // The cast holds because the loop only continues with values that were checked to be
			 // PoolLanes.
			 PoolLane currentPoolLane = (PoolLane)currentPoolableDrawElement;
			 getPoolLanesBelow(currentPoolLane, result, false);
			 // The loop stops once the parent is no longer a lane, for example the pool itself.
			 currentPoolableDrawElement = (currentPoolLane.getParent() instanceof PoolLane) ? ((PoolLane)currentPoolableDrawElement).getParent() : null;
		 }        
    	
		 return result;	    	
	 }
 
	    
	 /**
	  * Adds the siblings after thisPoolLane, in the parent's lane order. If the lane is not in its
	  * parent's list, indexOf gives -1, and with includingGivenOne false the loop starts at 0 and
	  * adds every lane.
	  */
	 private static void getPoolLanesBelow(PoolLane thisPoolLane, ArrayList<PoolLane> result, boolean includingGivenOne) { 
		 ArrayList<PoolLane> parentPoolLanes = thisPoolLane.getParent().getPoolLanes();
		 int poolLaneIdx = parentPoolLanes.indexOf(thisPoolLane);
		 for (int i=poolLaneIdx+(includingGivenOne ? 0 : 1); i<parentPoolLanes.size(); i++) {
			 result.add(parentPoolLanes.get(i));
		 }
	 }
	 
	 /**
	  * Applies the same delta to the start element and to each enclosing lane and pool. Example: a
	  * delta of 40 on a sub-lane grows the sub-lane, its parent lane and the pool by 40 each.
	  */
	 public static void adjustHeightOrWidth(PoolableDrawElement startPoolableDrawElement, double poolHeightOrWidthDelta) {
		 ArrayList<PoolableDrawElement> poolableHierarchy = getPoolableHierarchy(startPoolableDrawElement);	        
		 for (PoolableDrawElement poolableDrawElement : poolableHierarchy) {
			 poolableDrawElement.adjustHeightOrWidth(poolHeightOrWidthDelta);
		 }    	
	 }	 
	 
	 /**
	  * Starts with the given element and follows getParent while the current element is a
	  * PoolLane. The result ends with the first non-lane parent, such as the pool. The contains
	  * check keeps each element only once.
	  */
	 public static ArrayList<PoolableDrawElement> getPoolableHierarchy(PoolableDrawElement startPoolableDrawElement) {
		 ArrayList<PoolableDrawElement> result = new ArrayList<PoolableDrawElement>();
		 PoolableDrawElement poolableDrawElement = startPoolableDrawElement;
		 while (poolableDrawElement != null) {
			 if (!result.contains(poolableDrawElement)) {
				 result.add(poolableDrawElement);
			 }
			 poolableDrawElement = (poolableDrawElement instanceof PoolLane) ? ((PoolLane)poolableDrawElement).getParent() : null;
		 }	    
		 return result;	    	
	 }

	 /**
	  * A null list gives false. An empty list gives true, because the loop finds no non-artifact.
	  */
	 public static boolean allElementsAreArtifacts(ArrayList<DrawElement> drawElements) {
		 if (drawElements != null) {
			 for (DrawElement drawElement : drawElements) {
				 if (!isArtifact(drawElement)) {
					 return false;
				 }
			 }
			 return true;
		 }
		 return false;
	 }

	 /**
	  * Data objects, stores, inputs and outputs, messages, groups, text annotations and repository
	  * images count as artifacts. Null counts as no artifact.
	  */
	 public static boolean isArtifact(DrawElement drawElement) {
		 return (drawElement != null && 
				 (drawElement instanceof DataObject ||
						 drawElement instanceof DataStore ||
						 drawElement instanceof DataInput ||
						 drawElement instanceof DataOutput ||
						 drawElement instanceof Message ||
						 drawElement instanceof Group ||
						 drawElement instanceof TextAnnotation ||
						 drawElement instanceof RepositoryImage));
	 }

	 /**
	  * Null and non-"bpd" workflows are never executable. Otherwise the "IsExecutable" property
	  * decides, and it defaults to false when absent.
	  */
	 public static boolean isExecutableBPD(I_Workflow workflow) {
		 return (isBPDWorkflow(workflow)) ? getWFBooleanProperty(workflow, "IsExecutable") : false;
	 }

	 private static boolean isBPDWorkflow(I_Workflow workflow) {
		 return (workflow != null && workflow.isOfType("bpd"));
	 }

	 private static boolean getWFBooleanProperty(I_Workflow workflow, String propertyKey) {
		 return workflow.getProperties().getBoolProperty(propertyKey, false);
	 }

	 /**
	  * Returns the first DataObject module, in getModules order, whose module-specific map has a
	  * "Type" entry equal to type, or null if there is none. The type argument must not be null,
	  * because equals is called on it.
	  */
	 public static I_WorkflowModule getBPDDataObjectWithType(I_Workflow bpdWorkflow, String type) {
		 Collection<I_WorkflowModule> bpdDataObjects = bpdWorkflow.getModules(ModuleSelectorFactory.onlyOfType("DataObject"));
		 for (I_WorkflowModule bpdDataObjectModule : bpdDataObjects) {
		     MapProperty moduleSpecificProperty = ModuleSpecificBaseElement.getMapProperty(bpdDataObjectModule);
			 if (moduleSpecificProperty != null) {
			     if ( moduleSpecificProperty.containsProperty("Type")) {
			         // The empty default applies only if the value cannot be read, since the key's
			         // presence was checked above.
			         String dataObjectType = ModuleSpecificBaseElement.getStringPropertyValue("Type", moduleSpecificProperty, "");
			         if (type.equals(dataObjectType)) {
			             return bpdDataObjectModule;
			         }
			     }
			 }
	     }
         return null;
	 }
	
     /**
      * Does the same search on the draw-model side, comparing type with each DataObject's BPMN
      * data type. It returns the first match or null. Elements without BPMN data are skipped.
      */
     public static DrawElement getBPDDataObjectWithType(DrawModel bpdDrawModel, String type) {
         List<DataObject> bpdDataObjects = bpdDrawModel.getDrawElementsByClass(DataObject.class);
         for (DataObject dataObject : bpdDataObjects) {
             BPMNDataObject bpmnDataObject = dataObject.getModuleSpecificDataObject();
             if (bpmnDataObject != null) {
                 if (type.equals(bpmnDataObject.getType())) {
                     return dataObject;
                 }
             }
         }
         return null;
     }    

    
    /**
     * returns the linked workflow, either from server or local workflows 
     *
     * @param workflowLink
     * @return the linked workflow or null
     */
    public static I_Workflow getWorkflow(I_WorkflowLink workflowLink) {
        // A null link gives null. Otherwise the workflow is looked up by name among the server
        // workflows first, and the local workflow tree is used only when the server has no
        // workflow of that name.
        if (workflowLink == null) {
            return null;         
        } else {
            I_Workflow targetWorkflow = ServerWorkflows.getInstance().getWorkflow(workflowLink.getWorkflowName());
            if (targetWorkflow == null) {
            	targetWorkflow = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflow(workflowLink.getWorkflowName());
            }        
            return targetWorkflow;
        }
    }


    /**
     * returns workflow link of given module with linked workflow of type targetWorkflowType 
     * 
     * 
     * @param module which should have a link to targetWorkflowType
     * @param targetWorkflowType
     * @return workflow link for given module and workflow type or null if no link found
     */
    public static I_WorkflowLink getWorkflowLink(I_WorkflowModule module, String targetWorkflowType) {
        if (!module.hasWorkflowLinks()) {
            return null;                
        }
        // The first link whose workflow type matches, ignoring case, is returned. Links later in
        // the list are not examined.
        for (I_WorkflowLink workflowLink : module.getWorkflowLinks()) {
            if (targetWorkflowType.equalsIgnoreCase(workflowLink.getWorkflowType())) {
                return workflowLink;
            }
        }
        return null;
    } 

    /**
     * Collects from the user, group and super group collections in turn into one table, like the
     * single-argument getPoolLinks. The matching of links to workflowName is left to
     * ProcessMapUtil with the given selector.
     */
    public static Hashtable<String, ArrayList<LinkData>> getDataLinks(String workflowName, I_WorkflowModuleSelector selector) {
        // The guard avoids building the message string when debug output is off.
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getDataLinks(workflowName=" + workflowName + ")");
        }
        Hashtable<String, ArrayList<LinkData>> bpdLinksResult = new Hashtable<String, ArrayList<LinkData>>();
        getDataLinks(workflowName, ServerWorkflows.getInstance().getUserWorkflows(), bpdLinksResult, selector);
        getDataLinks(workflowName, ServerWorkflows.getInstance().getUserGroupWorkflows(), bpdLinksResult, selector);
        getDataLinks(workflowName, ServerWorkflows.getInstance().getUserSuperGroupWorkflows(), bpdLinksResult, selector);
        return bpdLinksResult;
    }
        
    private static void getDataLinks(String workflowName, I_Workflows wfs, Hashtable<String, ArrayList<LinkData>> bpdLinksResult, 
        I_WorkflowModuleSelector selector) {    
        // A null collection adds nothing. Only workflows of type "bpd" are handed to
        // ProcessMapUtil.getProcessMapLinks, which fills bpdLinksResult.
        if (wfs != null) {
            Collection<I_Workflow> processMaps = wfs.getWorkflows(WorkflowSelectorFactory.onlyOfType("bpd"));
            ProcessMapUtil.getProcessMapLinks(workflowName, processMaps, bpdLinksResult, selector);
        }
    }
    
}
