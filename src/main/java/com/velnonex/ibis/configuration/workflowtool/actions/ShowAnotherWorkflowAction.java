package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.WorkflowIdentifier;
import com.velnonex.ibis.configuration.workflowtool.WorkflowPanel;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataWatchPoint;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Opens another workflow in the diagram editor.
 */
public class ShowAnotherWorkflowAction extends AbstractToolsetAction {

    /**
     * filled workflow treenode which is shown by performing the action
     */
    private WorkflowTreeNode targetWorkflowTreeNode = null;

    /**
     * Filled, if the action was created by a workflow link and can be null!
     */
    private Object  workflowLinkObject = null;

    /**
     * Name (+ Tag) of workflow which is shown by performing the action - or null if
     * {@link #targetWorkflowTreeNode} is filled
     */
    private WorkflowIdentifier workflowIdentifier = null;
    
    /**
     * True, if the workflow is taken from the server tree, otherwise from the local tree.
     */
    private final boolean showServerWorkflow;
    
    /**
     * Wanted module id to select on showing
     * Note: if modulesToSelect is set, this id won't be used!
     */
    private String moduleIdOfModuleToSelect = null;
    /**
     * Wanted module name to select on showing
     * Note: if modulesToSelect is set, this name won't be used!
     */
    private String moduleNameOfModuleToSelect = null;
    /**
     * True, if moduleToSelect is for a technical module
     */
    private boolean moduleToSelectIsTechnicalModule = false;
    
    /**
     * List of diagram modules to select on showing
     * Note: if this is set, moduleIdOfModuleToSelect and moduleNameOfModuleToSelect won't be used!
     */
    private Collection<I_WorkflowModule> modulesToSelect = null;

    /**
     * Creates a new action where the workflow to open is defined by a {@link LinkData}.
     * Automatically calculates the icon to show (left-arrow (incoming), rigt-arrow (outgoing), ...).
     *
     * @param linkData defines the diagram to open
     * @param workflowTag the tag to open of the target diagram. can be empty for actual diagram.
     * @param direction steers the icon to show by this action.
     */
    public ShowAnotherWorkflowAction(LinkData linkData, String workflowTag, DiagramPopupHelper.Direction direction) {
        workflowLinkObject = linkData;
        workflowIdentifier = new WorkflowIdentifier(linkData.getTargetWorkflowName(), workflowTag);
        moduleIdOfModuleToSelect = linkData.getTargetModuleId();
        moduleNameOfModuleToSelect = linkData.getTargetModuleName();
        
        // Link-based actions always look the target up in the server tree, so perform also tries
        // the tagged-to-head fallback for them.
        this.showServerWorkflow = true;
        
        setName(DiagramPopupHelper.getLabel(linkData));
        setIcon(DiagramPopupHelper.decorateIcon(direction, DiagramPopupHelper.getIcon(linkData)));
    }

    /**
     * Creates a new action where the workflow to open is defined by {@link WorkflowLinkData}.
     *
     * @param linkData defines the diagram to open
     * @param workflowTag the tag to open of the target diagram. can be empty for actual diagram.
     * @param direction steers the icon to show by this action and which end of a single watch point
     *  is selected.
     */
    public ShowAnotherWorkflowAction(WorkflowLinkData linkData, String workflowTag, DiagramPopupHelper.Direction direction) {
        workflowLinkObject = linkData;
        workflowIdentifier = new WorkflowIdentifier(linkData.getWorkflowName(), workflowTag);
        this.showServerWorkflow = true;
        
        // A module is preselected only for exactly one watch point. With several,
        // moduleIdOfModuleToSelect stays null and perform selects every watch point instead.
        if (linkData.containsWatchPoints() && linkData.getWatchPoints().size() == 1) {
            WorkflowLinkDataWatchPoint wfLinkDataWatchPoint = linkData.getWatchPoints().get(0);
            // DOWN selects the target end of the watch point; any other direction selects its
            // source end.
            moduleIdOfModuleToSelect = Integer.toString(
                direction == DiagramPopupHelper.Direction.DOWN ? wfLinkDataWatchPoint.getModuleIdTo() : wfLinkDataWatchPoint.getModuleIdFrom());
        }
        
        setName(DiagramPopupHelper.getLabel(linkData));
        setIcon(DiagramPopupHelper.decorateIcon(direction, DiagramPopupHelper.getIcon(linkData)));
    }

    /**
     * Creates a new action where the workflow to open is defined by a workflow node.
     *
     * @param workflowNode defines the workflow to open
     * @param moduleIdOfModuleToSelect can be filled with the module id that should be selected. can be null
     * @param showServerWorkflow  true, if server tree has to be selected and displayed workflow has to shown
     *  from server tab
     */
    public ShowAnotherWorkflowAction(WorkflowTreeNode workflowNode, String moduleIdOfModuleToSelect, boolean showServerWorkflow) {
        // With a tree node given, perform skips the lookup and the head fallback, and
        // workflowIdentifier stays null.
        targetWorkflowTreeNode = workflowNode;
        this.moduleIdOfModuleToSelect = moduleIdOfModuleToSelect;
        this.showServerWorkflow = showServerWorkflow;
    }
    
    /**
     * Creates a new action where the workflow to open is defined by a workflow and
     * a technical workflow module.
     *
     * @param workflow defines the workflow to open
     * @param workflowTag the tag to open of the target diagram. can be empty for actual diagram.
     * @param moduleIdOfModuleToSelect module id of the module which should be opened/selected
     * @param moduleNameOfModuleToSelect module name of the module which should be opened/selected
     * @param showServerWorkflow see {@link #ShowAnotherWorkflowAction(WorkflowTreeNode, String, boolean)}
     */
    public ShowAnotherWorkflowAction(I_Workflow workflow, String workflowTag, String moduleIdOfModuleToSelect,
            String moduleNameOfModuleToSelect, boolean showServerWorkflow) {
        this.workflowIdentifier = new WorkflowIdentifier(
                workflow.getName(), workflowTag);
        this.moduleIdOfModuleToSelect = moduleIdOfModuleToSelect;
        this.moduleNameOfModuleToSelect = moduleNameOfModuleToSelect;
        // Passed on to scrollToAndSelectModule so the id and name are matched as a technical
        // module.
        this.moduleToSelectIsTechnicalModule = true;
        this.showServerWorkflow = showServerWorkflow;
        
        setName(DiagramPopupHelper.getLabel(workflow.getName(), moduleNameOfModuleToSelect));
        setIcon(DiagramPopupHelper.getIcon(workflow));
    }

    /**
     * Creates a new action where the workflow to open is defined by a workflow and
     * the workflow modules to select.
     *
     * @param workflow defines the workflow to open
     * @param workflowTag the tag to open of the target diagram. can be empty for actual diagram.
     * @param modulesToSelect affected modules to select in wanted workflow
     * @param showServerWorkflow see {@link #ShowAnotherWorkflowAction(WorkflowTreeNode, String, boolean)}
     */
    public ShowAnotherWorkflowAction(I_Workflow workflow, String workflowTag, Collection<I_WorkflowModule> modulesToSelect,
            boolean showServerWorkflow) {
        this.workflowIdentifier = new WorkflowIdentifier(
                workflow.getName(), workflowTag);
        this.modulesToSelect = modulesToSelect;
        this.showServerWorkflow = showServerWorkflow;
        
        // No module name goes into the label because several modules may be selected; the cast
        // picks the String overload.
        setName(DiagramPopupHelper.getLabel(workflow.getName(), (String)null));
        setIcon(DiagramPopupHelper.getIcon(workflow));
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        WorkflowPanel workflowPanel = BasePanel.getWorkflowPanel();
        
        // The node found here is kept in the field, so a later perform reuses it and does not look
        // it up again.
        if (targetWorkflowTreeNode == null) {
            if (showServerWorkflow) {
                targetWorkflowTreeNode = workflowPanel.getServerWorkflowTree()
                    .getWorkflowTreeNode(workflowIdentifier);
            }
            else {
                targetWorkflowTreeNode = workflowPanel.getLocalWorkflowTree()
                    .getWorkflowTreeNode(workflowIdentifier);
            }
        }
        
        // tagged version not found on server: fall back to the head version
        if (targetWorkflowTreeNode == null && showServerWorkflow && StringUtil.isSet(workflowIdentifier.getWorkflowTag())) {
            WorkflowIdentifier headWorkflowIdentifier = new WorkflowIdentifier(workflowIdentifier.getWorkflowName(), null);
            targetWorkflowTreeNode = workflowPanel.getServerWorkflowTree()
                .getWorkflowTreeNode(headWorkflowIdentifier);
            
            // The identifier switches to head only on success, so the messages below still name
            // the tagged version that was asked for.
            if (targetWorkflowTreeNode != null) {
                workflowIdentifier = headWorkflowIdentifier;
            }
        }
        
        
        // The user is told why nothing opens. The workflow may exist on the server but is absent
        // from the tree (no rights), may exist only locally, or may not exist at all. Any failure
        // of the server check is reported as a missing connection. Nothing is shown afterwards
        // because the next block needs a node.
        if (targetWorkflowTreeNode == null) {
            try {
                if (ServerWorkflows.existsOnServer(workflowIdentifier.getWorkflowName())) {
                    IBISMessage.getInstance().showInformation(getLangString(
                            "DiagramLink.Error.NoRights",
                        new String[] { workflowIdentifier.getId(false) }));
                }
                else if (showServerWorkflow && workflowPanel.getLocalWorkflowTree().getWorkflowTreeNode(workflowIdentifier) != null) {
                    IBISMessage.getInstance().showInformation(getLangString("DiagramLink.Error.OnlyLocal", new String[] { workflowIdentifier.getId(false) }));
                }
                else {
                    IBISMessage.getInstance().showInformation(getLangString("DiagramLink.Error.NotFound", new String[] { workflowIdentifier.getId(false) }));
                }
            } catch (Exception ex) {
                IBISMessage.getInstance().showErrorByKey(getLangString("MissingIBISServerConnection"));
            }
        }
        
        if (targetWorkflowTreeNode != null) {
            // Tab 0 is made visible before the diagram is shown, unless it is already selected.
            if(BasePanel.myIBISConfigurationSuite.getTabbedPane()
                    .getSelectedIndex() != 0){
                BasePanel.myIBISConfigurationSuite.getTabbedPane()
                    .setSelectedIndex(0);
            }
            DrawSurface drawSurface = workflowPanel.showWorkflow(targetWorkflowTreeNode, showServerWorkflow, true, true, null);

            // showWorkflow may return null; nothing is then selected or scrolled.
            if (drawSurface != null) {
                // select wanted module/s
                if (modulesToSelect != null) {
                    selectModules(drawSurface, modulesToSelect);
                }
                else {
                    drawSurface.scrollToAndSelectModule(moduleIdOfModuleToSelect, moduleNameOfModuleToSelect, moduleToSelectIsTechnicalModule);
                }
                
                // scroll to watch points and select connection lines
                if (workflowLinkObject instanceof WorkflowLinkData) {
                    scrollToAndSelectWatchPoints(drawSurface, (WorkflowLinkData) workflowLinkObject);
                }
            }
        }
    }

    /**
     * Exchanges the current selection of the draw surface with the draw elements of the wanted modules.
     *
     * @param drawSurface
     * @param modulesToSelect
     */
    private static void selectModules(DrawSurface drawSurface, Collection<I_WorkflowModule> modulesToSelect) {
        // Modules with no draw element are skipped, and an element is added only once even if
        // several modules map to it.
        ArrayList<DrawElement> drawElements = new ArrayList<DrawElement>();
        
        for(I_WorkflowModule module : modulesToSelect) {  
                DrawElement drawElement = drawSurface.getModel().getDrawElementById(module.getId());
                if(drawElement != null && !drawElements.contains(drawElement)){
                  drawElements.add(drawElement);
                }
        } 
        
        // The old selection is replaced. If no module is found, the selection ends up empty.
        drawSurface.getSelectionModel().removeAll();
        drawSurface.getSelectionModel().add(drawElements);
    }

    /**
     * Scrolls at least one time to a watchpoint and all watchpoints are selected (which are the endpoints of
     * wanted connection line in the given diagram draw surface).
     *
     * @param drawSurface
     * @param workflowLinkData
     */
    public static void scrollToAndSelectWatchPoints(DrawSurface drawSurface, WorkflowLinkData workflowLinkData) {
        // Watch points add to the current selection and do not clear it. A null or empty list
        // changes nothing.
        List<WorkflowLinkDataWatchPoint> watchPoints = workflowLinkData.getWatchPoints();
        DrawElement drawElementToSelect;
        
        if (watchPoints != null && !watchPoints.isEmpty()) {
            DrawModel newDrawSurfaceModel = drawSurface.getModel();
            boolean alreadyScrolledToAModule = false;
            
            for (WorkflowLinkDataWatchPoint watchPoint : watchPoints) {
                drawElementToSelect = null;
                
                // Equal from and to ids mark a single module. Different ids mark the connection
                // line between the two modules, and nothing is selected when getConnectionLine
                // returns null.
                if (watchPoint.getModuleIdFrom() == watchPoint.getModuleIdTo()) {
                    drawElementToSelect = newDrawSurfaceModel.getDrawElementById(Integer.toString(watchPoint.getModuleIdFrom()));
                }
                else {
                    DrawElement firstDrawElement = newDrawSurfaceModel.getDrawElementById(Integer.toString(
                            watchPoint.getModuleIdFrom()));
                    DrawElement secondDrawElement = newDrawSurfaceModel.getDrawElementById(Integer.toString(
                            watchPoint.getModuleIdTo()));
                    
                    drawElementToSelect = drawSurface.getConnectionLine(firstDrawElement, secondDrawElement);
                }
                
                if (drawElementToSelect != null) {
                    drawSurface.getSelectionModel().add(drawElementToSelect);
                    
                    // select also watcher of DrawElementToSelect
                    if(drawElementToSelect instanceof CompoundDrawElement){
                        AnchoredChildren anchoredChildren = 
                            ((CompoundDrawElement)drawElementToSelect).getAnchoredChildren();
                        drawSurface.getSelectionModel().add(anchoredChildren.getWorkflowLink());
                    }
                    
                    // The view scrolls only to the first element found, so later watch points do
                    // not move it again.
                    if (!alreadyScrolledToAModule) {
                        alreadyScrolledToAModule = true;
                        drawSurface.scrollToDrawElement(drawElementToSelect);
                    }
                }
            }
        }
    }
}
