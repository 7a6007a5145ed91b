/*
 * Turns draw-model elements into workflow modules and transitions. One shared cache maps each draw
 * element to the workflow object made from it, and typed lookups read that cache back.
 * groupDrawElements sets workflow parents from the draw model's groups, so it finds parents and
 * children only after they have been cached. setWorkflowModuleData copies position, size, style,
 * label and snapping data into a module's style sheet. The static link method writes a value's
 * workflow link data onto a module, as the inverse of
 * WorkflowToDrawModelConverter.fillDrawElementValueWorkflowLinks.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.converter;

import com.velnonex.ibis.configuration.workflowtool.designer.AutomaticallyResizableElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionLineSnappingDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.StyleableDrawElementUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableSizeDefaults;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableSizeElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableTextAlignmentElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.StyleableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataSupport;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataWatchPoint;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_WorkflowDrawObject;
import com.velnonex.ibis.utils.workflow.I_WorkflowLink;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;

import java.awt.Rectangle;
import java.util.HashMap;

public class DrawModelToWorkflowConverter {
    /**
     * The tracer for this class.
     */
    private static IBISTracer Tracer = IBISTracer.getTracer(DrawModelToWorkflowConverter.class);
    /**
     * This hashtable holds already converted draw elements, so that the 
     * resulting workflow modules and transitions can be referenced later, 
     * e.g. group modules, which are set in their modules as parents.
     */
    private HashMap<DrawElement, I_WorkflowDrawObject> modulesCache = 
        new HashMap<DrawElement, I_WorkflowDrawObject>();
    
    /**
     * Returns null when the element was never cached, and also when it was cached as a transition
     * rather than a module.
     */
    protected I_WorkflowModule getWorkflowModule(DrawElement drawElement) {        
        if (modulesCache.containsKey(drawElement)) {
            I_WorkflowDrawObject workflowDrawObject = modulesCache.get(drawElement);
            if (workflowDrawObject instanceof I_WorkflowModule) {
                return (I_WorkflowModule) workflowDrawObject;
            }
        }
        return null;
    }
    
    /**
     * Modules and transitions share one map, so caching a transition for the same draw element
     * later replaces this module entry, and the reverse.
     */
    protected void cacheModules (DrawElement drawElement, I_WorkflowModule workflowModule) {
        this.modulesCache.put(drawElement, workflowModule);
    }
    
    /**
     * Mirrors getWorkflowModule: a cached module yields null here.
     */
    protected I_WorkflowTransition getWorkflowTransition(DrawElement drawElement) {        
        if (modulesCache.containsKey(drawElement)) {
            I_WorkflowDrawObject workflowDrawObject = modulesCache.get(drawElement);
            if (workflowDrawObject instanceof I_WorkflowTransition) {
                return (I_WorkflowTransition) workflowDrawObject;
            }
        }
        return null;
    }
    
    protected void cacheTransitions (DrawElement drawElement, I_WorkflowTransition workflowTransition) {
        this.modulesCache.put(drawElement, workflowTransition);
    }
    
    /**
     * For each group, the parent is looked up as a transition when the group is a ConnectionLine
     * and as a module otherwise. Children that were not cached as modules, for example cached
     * transitions, are skipped, and groups with no cached parent are skipped entirely.
     */
    protected void groupDrawElements(DrawModel drawModel) {
        for (GroupedDrawElement groupedDrawElement : drawModel.getGroupedDrawElements()) {
            I_WorkflowDrawObject wfModuleParent = null;
            if (groupedDrawElement instanceof ConnectionLine) {
                wfModuleParent = getWorkflowTransition(groupedDrawElement);
            } else {
                wfModuleParent = getWorkflowModule(groupedDrawElement);
            }
            if (wfModuleParent != null) {
                for (DrawElement childDrawElement : drawModel.getChildDrawElements(groupedDrawElement)) {
                    I_WorkflowModule wfModuleChild = getWorkflowModule(childDrawElement);
                    if (wfModuleChild != null) {
                        wfModuleChild.setParent(wfModuleParent);
                    }
                }
            }
        }
    }
    
    protected void setWorkflowModuleData(DrawElement fromDrawElement, I_WorkflowModule toModule) {
        Rectangle drawElementBounds = fromDrawElement.getBounds();
        // Position is always taken from the bounds' top-left corner, whatever the element type.
        toModule.getStyleSheet().getPosition().setLocation(drawElementBounds.x, drawElementBounds.y);
        
        // Size is written only by the first matching branch: a ChangeableSizeElement contributes a
        // size only when it differs from its default, even if the element is also automatically
        // resizable. Elements of neither type leave the module's dimension as it was.
        if (fromDrawElement instanceof ChangeableSizeElement) {
            ChangeableSizeElement changeableSizeElement = (ChangeableSizeElement) fromDrawElement;
            ChangeableSizeDefaults changeableSizeDefaultValues = changeableSizeElement.getChangeableSizeDefaultValues();
            if (changeableSizeDefaultValues.sizeIsModified(fromDrawElement)) {
                toModule.getStyleSheet().getDimension().setSize(changeableSizeDefaultValues.getCurrentSize(fromDrawElement));
            }
        } else if (fromDrawElement instanceof AutomaticallyResizableElement) {
            toModule.getStyleSheet().getDimension().setSize(drawElementBounds.width, drawElementBounds.height);
        }
        
        if (fromDrawElement instanceof StyleableDrawElement) {
            StyleableDrawElementUtil.setStyleTo((StyleableDrawElement) fromDrawElement, toModule.getStyleSheet());
        }
        
        if (fromDrawElement instanceof ChangeableTextAlignmentElement) {
            ChangeableTextAlignmentElement element = (ChangeableTextAlignmentElement) fromDrawElement;
            if (element.getChangeableTextAlignment().isHorizontalAlignmentModified()) {
                toModule.getStyleSheet().setLabelHorizontalAlignment(element.getChangeableTextAlignment().getHorizontalAlignment());
            }
            if (element.getChangeableTextAlignment().isVerticalAlignmentModified()) {
                toModule.getStyleSheet().setLabelVerticalAlignment(element.getChangeableTextAlignment().getVerticalAlignment());
            }
        }
        
        if (fromDrawElement instanceof LabeledDrawElement) {
            ElementLabel elementLabel = ((LabeledDrawElement) fromDrawElement).getLabel();
            // A labeled element without a label clears the stored label delta to null rather than
            // leaving an old value.
            toModule.getStyleSheet().setLabelDelta(elementLabel == null ? null : elementLabel.getDeltaFromParent());
        }
        
        if (fromDrawElement instanceof ConnectionLineSnappingDrawElement) {
            ConnectionLineSnappingDrawElement connectionLineSnappingDrawElement = (ConnectionLineSnappingDrawElement) fromDrawElement;
            // The percentage along the source line is stored only while the element is snapped, so
            // an unsnapped element keeps whatever percentage the style sheet already had.
            if (connectionLineSnappingDrawElement.isSnappedToConnectionLine()) {
                toModule.getStyleSheet().setPercentOnSourceConnectionLine(connectionLineSnappingDrawElement.getPercentFromSource());
            }
        }
    }
    
    /**
     * An VelnonexException from one link is logged and the remaining links are still processed.
     * Watch point module ids are written as decimal strings, which
     * fillDrawElementValueWorkflowLinks parses back with Integer.parseInt.
     */
    protected static void setDrawElementValueWorkflowLinks(DrawElementValue drawElementValue, I_WorkflowModule workflowModule) {
        // Values that do not support workflow links, or whose container has no links, leave the
        // module untouched.
        if ((drawElementValue instanceof WorkflowLinkDataSupport) && (((WorkflowLinkDataSupport) drawElementValue).getWorkflowLinkDataContainer().hasWorkflowLinks())) {
            WorkflowLinkDataSupport workflowLinkDataSupport = (WorkflowLinkDataSupport) drawElementValue;
            for (WorkflowLinkData workflowLinkData : workflowLinkDataSupport.getWorkflowLinkDataContainer().getWorkflowLinkDataIterator()) {
                // The try covers a single link, so a failure in addWorkflowLink or its setters
                // skips the rest of that link, including its watch points, but not the links after
                // it.
                try {
                    I_WorkflowLink workflowLinkToAdd = workflowModule.addWorkflowLink(workflowLinkData.getId());
                    workflowLinkToAdd.setWorkflowName(workflowLinkData.getWorkflowName());
                    workflowLinkToAdd.setWorkflowType(workflowLinkData.getWorkflowType());
                    if (workflowLinkData.containsWatchPoints()) {
                        for (WorkflowLinkDataWatchPoint watchPoint : workflowLinkData.getWatchPoints()) {
                            // For example, a watch point from module 12 to module 7 is stored with
                            // the strings "12" and "7".
                            workflowLinkToAdd.addWatchPoint(watchPoint.getId(), Integer.toString(watchPoint.getModuleIdFrom()), Integer.toString(watchPoint.getModuleIdTo()));
                        }
                    }
                } catch (VelnonexException ex) {
                    Tracer.error("Could not add the workflow link to the workflow module.", ex);
                }
            }
        }
    }
}
