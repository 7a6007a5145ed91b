/*
 * Builds right-click menus and double-click actions for process map elements in view mode. Both
 * entry points dispatch on the element type. Labels stand for their parent element, workflow and
 * resource links offer navigation to linked workflows, and any other element gets the module
 * properties view. Holding Ctrl makes each navigation entry edit the linked workflow instead of
 * showing it. A double-click opens a link target directly when there is exactly one, and falls
 * back to the same popup when there are several.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap.tools;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.workflowtool.actions.DiagramPopupHelper;
import com.velnonex.ibis.configuration.workflowtool.actions.GeneralModulePropertiesViewAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ShowAnotherWorkflowAction;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractContextMenuTool;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLink;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLinkValue;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.EditAnotherWorkflowAction;

import java.awt.event.MouseEvent;
import java.util.ArrayList;

/**
 * Context menu tool for process maps in view mode. Offers the module properties
 * view for the selected element and navigation to linked workflows.
 */
public class ProcessMapContextMenuViewTool extends AbstractContextMenuTool {

    @Override
    protected void handlePopupTrigger(MouseEvent e, DrawSurface drawSurface,
            DrawElement drawElement) {
        // Delegates to the static doPopupTrigger so that handleWorkflowLinkDoubleClick can build
        // the identical menu without an instance.
        doPopupTrigger(e, drawSurface, drawElement);
    }

    private static void doPopupTrigger(MouseEvent e, DrawSurface drawSurface,
            DrawElement drawElement) {
        // A fresh menu is built for each trigger, filled by exactly one branch below and shown at
        // the mouse event at the end.
        ISPopupMenu thePopup = new ISPopupMenu();
        if(drawElement instanceof ConnectionLineLabel) {
            // A connection line label opens the properties view of the line it belongs to, not of
            // the label itself.
            addModulePopup(thePopup, drawSurface, ((ConnectionLineLabel) drawElement).getParent());
        }
        else if(drawElement instanceof ElementLabel) {
        	addElementLabelPopup(thePopup, drawSurface, (ElementLabel) drawElement);
        }
        else if(drawElement instanceof WorkflowLink) {
            /*
             * Workflow Link
             */
            addWorkflowLinkPopup(thePopup, e, drawSurface, (WorkflowLink) drawElement);
        }
        else if(drawElement instanceof ResourceLink) {
            /*
             * Resource Link
             */
            addResourceLinkPopup(thePopup, e, drawSurface, (ResourceLink) drawElement);
        }
        else {
            // This covers plain shapes and lines; a null element adds no entry, so the menu is
            // still shown but empty.
            addModulePopup(thePopup, drawSurface, drawElement);
        }
        thePopup.show(e);
    }


    /**
     * Adds a separator and then one entry per pool link, each navigating UP. It is public so
     * handleResourceLinkDoubleClick can reuse it when several links exist.
     */
    public static void addResourceLinkPopup(ISPopupMenu thePopup, MouseEvent e,
            DrawSurface drawSurface, ResourceLink resourceLink) {
        // The current workflow tag is handed to every action so it knows which diagram the
        // navigation starts from.
        String currentWorkflowTag = drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag();
        ResourceLinkValue resourceLinkValue = (ResourceLinkValue) resourceLink.getDrawElementValue();
        // A missing value or an empty pool container adds nothing at all, not even the separator.
        if(resourceLinkValue!= null && resourceLinkValue.getPoolLinksContainer().hasLinkDatas()) {
            thePopup.addSeparator();
            for(LinkData procesGroupLinkData : resourceLinkValue.getPoolLinksContainer().getLinkDatas()) {
                // The Ctrl state is read once per entry, but it comes from one event, so every
                // entry gets the same kind of action.
                if(e.isControlDown()) {
                    thePopup.addActionMenuItem(new EditAnotherWorkflowAction(procesGroupLinkData,currentWorkflowTag,DiagramPopupHelper.Direction.UP));
                }
                else {
                    thePopup.addActionMenuItem(new ShowAnotherWorkflowAction(procesGroupLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP));
                }
            }
        }
    }


    /**
     * Lists two groups separated by a separator: the configured workflow links of the parent
     * element, navigating DOWN, and its other link data, navigating UP.
     */
    private static void addWorkflowLinkPopup(ISPopupMenu thePopup, MouseEvent e, DrawSurface drawSurface, WorkflowLink workflowLink) {
        DrawElement workflowLinkParent = workflowLink.getParent();
        // The link itself carries no targets; they live on its parent, whose value must be a
        // ProcessMapDrawElementValue or the cast throws ClassCastException.
        ProcessMapDrawElementValue workflowLinkParentDrawElementValue = (ProcessMapDrawElementValue) workflowLinkParent.getDrawElementValue();
        if(workflowLinkParentDrawElementValue != null) {
            if(workflowLinkParentDrawElementValue.getWorkflowLinkDataContainer().hasWorkflowLinks()) {
                String currentWorkflowTag = drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag();
                for(WorkflowLinkData linkData : workflowLinkParentDrawElementValue.getWorkflowLinkDataContainer().getWorkflowLinkDataIterator()) {
                    if(e.isControlDown()) {
                        thePopup.addActionMenuItem(new EditAnotherWorkflowAction(linkData, currentWorkflowTag, DiagramPopupHelper.Direction.DOWN));
                    }
                    else {
                        thePopup.addActionMenuItem(new ShowAnotherWorkflowAction(linkData, currentWorkflowTag, DiagramPopupHelper.Direction.DOWN));
                    }
                }
            }
        }
        // The separator is added even when one or both groups are empty.
        thePopup.addSeparator();
        if(workflowLinkParentDrawElementValue != null) {
            if(workflowLinkParentDrawElementValue.getLinkDataContainer().hasLinkDatas()) {
                String currentWorkflowTag = drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag();
                for(LinkData linkData : workflowLinkParentDrawElementValue.getLinkDataContainer().getLinkDatas()) {
                    if(e.isControlDown()) {
                        thePopup.addActionMenuItem(new EditAnotherWorkflowAction(linkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP));
                    }
                    else {
                        thePopup.addActionMenuItem(new ShowAnotherWorkflowAction(linkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP));
                    }
                }
            }
        }
    }

    private static void addElementLabelPopup(ISPopupMenu thePopup,
			DrawSurface drawSurface, ElementLabel elementLabel) {
     	
        if(elementLabel != null) {            
	     // Like the connection line label case, the properties view is opened for the element the
	     // label belongs to.
	     thePopup.addActionMenuItem(new GeneralModulePropertiesViewAction(drawSurface, elementLabel.getParent()));    
        }
	}

	private static void addModulePopup(ISPopupMenu thePopup,
            DrawSurface drawSurface, DrawElement drawElement) {
        if(drawElement != null) {            
            thePopup.addActionMenuItem(new GeneralModulePropertiesViewAction(drawSurface, drawElement));    
        }
    }


	/**
	 * Uses the same type dispatch as the popup, but runs the chosen action at once instead of
	 * offering a menu.
	 */
	@Override
    protected void handleDoubleClick(MouseEvent e, DrawSurface drawSurface,
            DrawElement drawElement) {
        if(drawElement instanceof ResourceLink) {
            handleResourceLinkDoubleClick(e, drawSurface, (ResourceLink) drawElement);
        }
        else if(drawElement instanceof WorkflowLink) {
            handleWorkflowLinkDoubleClick(e, drawSurface, (WorkflowLink) drawElement);
        }
        else if(drawElement instanceof ConnectionLineLabel) {
            // actionPerformed is called with null because a double-click produces no ActionEvent
            // to pass on.
            new GeneralModulePropertiesViewAction(drawSurface, ((ConnectionLineLabel) drawElement).getParent()).actionPerformed(null);
        }
        else if(drawElement instanceof ElementLabel) {
            new GeneralModulePropertiesViewAction(drawSurface, ((ElementLabel) drawElement).getParent()).actionPerformed(null);
        }
        else {
            /*
             * GeneralProperties Panel View.
             */
            new GeneralModulePropertiesViewAction(drawSurface, drawElement).actionPerformed(null);
        }
    }



    public static void handleResourceLinkDoubleClick(MouseEvent e,
            DrawSurface drawSurface, ResourceLink drawElement) {
        String currentWorkflowTag = drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag();
        ResourceLinkValue resourceLinkValue = (ResourceLinkValue) drawElement.getDrawElementValue();
        // A null list stands for "no targets" when the value is missing or has no pool links, so
        // the count below becomes 0.
        ArrayList<LinkData> processGroupLinkDatas = (resourceLinkValue!= null && resourceLinkValue.getPoolLinksContainer().hasLinkDatas() ? resourceLinkValue.getPoolLinksContainer().getLinkDatas() : null);
        int numberOfProcessGroupLinks = (processGroupLinkDatas == null ? 0 : processGroupLinkDatas.size());
        // several links: let the user choose from a popup, a single link is opened directly
        if(numberOfProcessGroupLinks > 1) {
            ISPopupMenu thePopup = new ISPopupMenu();
            addResourceLinkPopup(thePopup, e, drawSurface, drawElement);
            thePopup.show(e);
        }
        else {
            // With zero links linkData stays null and the double-click has no effect.
            LinkData linkData = null;
            if(numberOfProcessGroupLinks == 1) {
                linkData = processGroupLinkDatas.get(0);
            }
            if(linkData != null) {
                if(e.isControlDown()) {
                    new EditAnotherWorkflowAction(linkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP).actionPerformed(null);
                }
                else {
                    new ShowAnotherWorkflowAction(linkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP).actionPerformed(null);
                }
            }
        }
    }


    public static void handleWorkflowLinkDoubleClick(MouseEvent e,
            DrawSurface drawSurface, WorkflowLink workflowLink) {
        DrawElement workflowLinkParent = workflowLink.getParent();
        ProcessMapDrawElementValue workflowLinkParentDrawElementValue = (ProcessMapDrawElementValue) workflowLinkParent.getDrawElementValue();
        if(workflowLinkParentDrawElementValue != null) {
            // Both counts are taken from the parent element, matching the two groups that
            // addWorkflowLinkPopup lists.
            int numberOfConfiguredWorkflowLinks = workflowLinkParentDrawElementValue.getWorkflowLinkDataContainer().getWorkflowLinksCount();
            int numberOfOtherLinkedOrganigrams = workflowLinkParentDrawElementValue.getLinkDataContainer().getLinkDataCount();
            // Example: one workflow link plus one other link gives 2, which is more than 1, so the
            // full popup is shown; doPopupTrigger routes a WorkflowLink to addWorkflowLinkPopup. A
            // total of 0 matches neither inner branch and does nothing.
            if((numberOfConfiguredWorkflowLinks + numberOfOtherLinkedOrganigrams) > 1) {
                doPopupTrigger(e, drawSurface, workflowLink);
            }
            else {
                String currentWorkflowTag = drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag();
                // The total here is at most 1, so at most one of the two counts can be 1;
                // configured workflow links are checked first.
                if(numberOfConfiguredWorkflowLinks == 1) {
                    // Takes the single configured workflow link and navigates DOWN, as in the
                    // popup.
                    WorkflowLinkData workflowLinkData = workflowLinkParentDrawElementValue.getWorkflowLinkDataContainer().getWorkflowLinkDataIterator().next();
                    if(e.isControlDown()) {
                        new EditAnotherWorkflowAction(workflowLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.DOWN).actionPerformed(null);
                    }
                    else {
                        new ShowAnotherWorkflowAction(workflowLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.DOWN).actionPerformed(null);
                    }
                }
                else
                if(numberOfOtherLinkedOrganigrams == 1) {
                    // Only one entry exists, so index 0 is the target; it navigates UP, as the
                    // popup does for this group.
                    ArrayList<LinkData> wlds = workflowLinkParentDrawElementValue.getLinkDataContainer().getLinkDatas();
                    // TODO there is no direction up/down configured!
                    if(e.isControlDown()) {
                        new EditAnotherWorkflowAction(wlds.get(0), currentWorkflowTag, DiagramPopupHelper.Direction.UP).actionPerformed(null);
                    }
                    else {
                        new ShowAnotherWorkflowAction(wlds.get(0), currentWorkflowTag, DiagramPopupHelper.Direction.UP).actionPerformed(null);
                    }
                }
            }
        }
    }

}
