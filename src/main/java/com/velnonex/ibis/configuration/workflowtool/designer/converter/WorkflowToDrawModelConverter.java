/*
 * Builds draw-model data from a workflow and adds link markers that come from other diagrams.
 * modulesCache maps each workflow object to the draw element made for it, and groupDrawElements
 * reads that cache back. modulesById maps module id strings to draw elements and must be filled
 * before addLinkInformationsFromOtherDiagrams, which resolves watch point ends through it.
 * setDrawElementData, addElementLabel and fillDrawElementValueWorkflowLinks copy a module's style
 * sheet, label and workflow links onto its draw element, and addLinkChangesElements adds marker
 * elements for values that record link changes.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.converter;

import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolLane;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionLineSnappingDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.StyleableDrawElementUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableTextAlignmentElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.StyleableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.links.LinkDataSupport;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataSupport;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataWatchPoint;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.LinkChangesElement;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.BaseTransition;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowDrawObject;
import com.velnonex.ibis.utils.workflow.I_WorkflowLink;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowWatchPoint;
import com.velnonex.ibis.utils.workflow.ModuleSelectorFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class WorkflowToDrawModelConverter {

    private static final IBISTracer Tracer = IBISTracer.getTracer(WorkflowToDrawModelConverter.class);

    protected I_Workflow workflowToConvert = null;
    protected boolean processLinksFromOtherDiagrams = true;
    /**
     * When null, addLinkInformationsFromOtherDiagrams adds nothing.
     */
    protected Collection<I_Workflow> allOtherDiagramsWithLinksToThisDiagram = null;

    /**
     * Keys are compared with the from and to strings of watch points, so they must use the same id
     * text that the workflow links store.
     */
    protected Hashtable<String, DrawElement> modulesById;

    /**
     * This hashtable holds already converted draw elements, so that the draw
     * element of a workflow module can be found later, e.g. the draw element
     * of a parent group module when grouping the draw elements.
     */
    private final HashMap<I_WorkflowDrawObject, DrawElement> modulesCache =
        new HashMap<I_WorkflowDrawObject, DrawElement>();

    /**
     * modulesById always starts empty and modulesCache starts empty too, so both have to be filled
     * before the lookups that read them can succeed.
     */
    public WorkflowToDrawModelConverter(I_Workflow workflowToConvert,
            boolean processLinksFromOtherDiagrams,
            Collection<I_Workflow> allOtherDiagramsWithLinksToThisDiagram) {
        this.workflowToConvert = workflowToConvert;
        this.processLinksFromOtherDiagrams = processLinksFromOtherDiagrams;
        this.allOtherDiagramsWithLinksToThisDiagram = allOtherDiagramsWithLinksToThisDiagram;
        this.modulesById = new Hashtable<String, DrawElement>();
    }

    /**
     * Adds the link information from all the other diagrams to this workflow
     * new diagram data model.
     *
     * @param drawModel the newly created draw model
     */
    protected void addLinkInformationsFromOtherDiagrams(DrawModel drawModel) {
        Tracer.debug("addLinkInformationsFromOtherDiagrams(drawModel=...)");
        if (allOtherDiagramsWithLinksToThisDiagram == null) {
            return;
        }

        for (I_Workflow diagram : allOtherDiagramsWithLinksToThisDiagram) {
            // Only modules that carry workflow links are visited.
            for (I_WorkflowModule module : diagram.getModules(ModuleSelectorFactory.onlyModulesWithWorkflowLinks())) {
                for (I_WorkflowLink workflowLink : module.getWorkflowLinks()) {
                    // The link target is matched by workflow name ignoring case, so a link to
                    // "ORDER" counts for a workflow named "Order".
                    if (workflowToConvert.getName().equalsIgnoreCase(workflowLink.getWorkflowName())) {
                        addLinkInformationForGivenLink(drawModel, diagram, module, workflowLink);
                    }
                }
            }
        }
    }

    /**
     * Adds the {@link LinkData} to the corresponding workflow draw element,
     * which is involved in the given link.
     *
     * @param drawModel the draw model to find the draw elements to link
     * @param diagram from which diagram the link comes from
     * @param module from which module the link comes from
     * @param workflowLink the workflow link object to add
     */
    private void addLinkInformationForGivenLink(DrawModel drawModel, I_Workflow diagram,
                                                    I_WorkflowModule module, I_WorkflowLink workflowLink) {

        // A link without watch points adds no link data to this diagram.
        if (!workflowLink.hasWatchPoints()) {
            return;
        }

        for (I_WorkflowWatchPoint watchPoint : workflowLink.getWatchPoints()) {
            DrawElement possibleDrawElement = null;
            // Watch points missing either end are skipped.
            if (watchPoint.getFrom() == null || watchPoint.getTo() == null) {
                continue;
            }
            // Equal ends mark a single module, which is used only if its draw element is a
            // WorkflowLinkParentDrawElement.
            if (watchPoint.getFrom().equals(watchPoint.getTo())) {
                DrawElement drawElement = modulesById.get(watchPoint.getFrom());
                if (drawElement instanceof WorkflowLinkParentDrawElement) {
                    possibleDrawElement = drawElement;
                }
            } else {
                // Different ends mark the transition between two modules. Both must be known by
                // id, and only a connection line that is a BaseTransition qualifies.
                DrawElement source = modulesById.get(watchPoint.getFrom());
                DrawElement target = modulesById.get(watchPoint.getTo());
                if (source != null && target != null) {
                    ConnectionLine connectionLine = DrawSurface.getConnectionLine(drawModel, source, target);
                    if (connectionLine instanceof BaseTransition) {
                        possibleDrawElement = connectionLine;
                    }
                }
            }

            // Only compound elements can carry the marker. The WorkflowLink child is created only
            // when none is anchored yet, so several watch points hitting one element add one
            // marker but one LinkData each.
            if (possibleDrawElement instanceof CompoundDrawElement) {
                WorkflowLink wfLink = ((CompoundDrawElement) possibleDrawElement).getAnchoredChildren().getWorkflowLink();
                if (wfLink == null) {
                    WorkflowLink workflowLinkElement = new WorkflowLink(possibleDrawElement);
                    drawModel.add(workflowLinkElement);
                }
                // Each matching watch point adds its own LinkData naming the source diagram and
                // module, so the same module can be recorded more than once.
                LinkData workflowLinkData = new LinkData(false, diagram, module);
                if (possibleDrawElement.getDrawElementValue() instanceof LinkDataSupport) {
                    ((LinkDataSupport) possibleDrawElement.getDrawElementValue()).getLinkDataContainer().addLinkData(workflowLinkData);
                } else {
                    // The marker may already have been added at this point even though no link
                    // data could be stored.
                    Tracer.info("Could not find the link data container of the draw element:" + possibleDrawElement);
                }
            }
        }
    }

    /**
     * Goes through all the draw elements in the draw model and checks if
     * their values have non-empty link changes. In this case a link changes
     * element will be added to the containing draw model.
     *
     * @param drawModel the draw model to add the link changes elements to
     */
    protected void addLinkChangesElements(DrawModel drawModel) {
        Tracer.debug("addLinkChangesElements(drawModel=...)");
        // Iterates over a snapshot, so the LinkChangesElements added below are not themselves
        // visited and adding does not alter the collection being iterated.
        for (DrawElement drawElement : new ArrayList<DrawElement>(drawModel.getDrawElements())) {
            DrawElementValue drawElementValue = drawElement.getDrawElementValue();
            if (drawElementValue != null && drawElementValue.hasProperties()) {
                MapProperty drawElementValueProperties = drawElementValue.getProperties();
                if (drawElementValueProperties.containsProperty("LinkChanges")) {
                    // The LinkChanges property must be a ListProperty, otherwise the cast throws
                    // ClassCastException.
                    List linkChanges = ((ListProperty) drawElementValueProperties.get("LinkChanges")).toList();
                    if (!linkChanges.isEmpty()) {
                        // Only compound elements get a marker; any other element with changes is
                        // just logged as an error.
                        if (drawElement instanceof CompoundDrawElement) {
                            LinkChangesElement linkChangesElement = new LinkChangesElement(drawElement);
                            drawModel.add(linkChangesElement);
                        } else {
                            Tracer.error("Found a invalid draw element with link changes:" + drawElement);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null for workflow objects that were never cached.
     */
    protected DrawElement getDrawElement(I_WorkflowDrawObject workflowModule) {
        if (modulesCache.containsKey(workflowModule)) {
            return modulesCache.get(workflowModule);
        }
        return null;
    }

    protected void cacheModules(I_WorkflowDrawObject workflowDrawObject, DrawElement drawElement) {
        this.modulesCache.put(workflowDrawObject, drawElement);
    }

    /**
     * Empties the cache, so getDrawElement returns null for every object until caching is done
     * again.
     */
    protected void clearModulesCache() {
        modulesCache.clear();
    }

    /**
     * Each module's parent is resolved to a group through modulesCache, so all modules and their
     * parents must be cached first. Modules without a parent, or whose parent does not resolve to
     * a GroupedDrawElement, stay ungrouped.
     */
    protected void groupDrawElements(Collection<I_WorkflowModule> modules, DrawModel drawModel) {
        if (modules == null || modules.isEmpty()) {
            return;
        }

        for (I_WorkflowModule module : modules) {
            if (module != null && module.getParent() != null) {
                DrawElement parentDrawElement = getDrawElement(module.getParent());
                // A parent cached as an anchored, non-group element is replaced by the element it
                // is anchored to, which is then accepted only if that one is a group.
                if (parentDrawElement instanceof AnchoredDrawElement
                        && !(parentDrawElement instanceof GroupedDrawElement)) {
                    parentDrawElement = ((AnchoredDrawElement) parentDrawElement).getParent();
                }
                if (parentDrawElement instanceof GroupedDrawElement) {
                    DrawElement drawElement = getDrawElement(module);
                    // An anchored child is grouped through the element it hangs on, except a
                    // PoolLane, which is grouped itself.
                    if (drawElement instanceof AnchoredDrawElement && !(drawElement instanceof PoolLane)) {
                        drawElement = ((AnchoredDrawElement) drawElement).getParent();
                    }
                    // Skips the case where the child resolves to the group itself, for example
                    // when the module's anchored element hangs on its own parent group, so a group
                    // is never assigned into itself.
                    if (drawElement != null && drawElement != parentDrawElement) {
                        drawModel.assignToGroupedDrawElement(drawElement, (GroupedDrawElement) parentDrawElement);
                    }
                }
            }
        }
    }

    /**
     * A value of -1 in the style sheet means not set, and leaves the draw element's current
     * alignment or snap percentage unchanged.
     */
    protected void setDrawElementData(I_WorkflowModule fromWorkflowModule, DrawElement toDrawElement) {
        if (toDrawElement instanceof StyleableDrawElement) {
            StyleableDrawElement toStyleableDrawElement = (StyleableDrawElement) toDrawElement;
            StyleableDrawElementUtil.setStyleFrom(fromWorkflowModule.getStyleSheet(), toStyleableDrawElement);
        }

        if (toDrawElement instanceof ChangeableTextAlignmentElement) {
            int horizontalLabelAlignment = fromWorkflowModule.getStyleSheet().getLabelHorizontalAlignment();
            int verticalLabelAlignment = fromWorkflowModule.getStyleSheet().getLabelVerticalAlignment();
            ChangeableTextAlignmentElement element = ((ChangeableTextAlignmentElement) toDrawElement);
            if (horizontalLabelAlignment != -1) {
                element.getChangeableTextAlignment().setHorizontalAlignment(horizontalLabelAlignment);
            }
            if (verticalLabelAlignment != -1) {
                element.getChangeableTextAlignment().setVerticalAlignment(verticalLabelAlignment);
            }
        }

        if (toDrawElement instanceof ConnectionLineSnappingDrawElement) {
            ConnectionLineSnappingDrawElement connectionLineSnappingDrawElement = (ConnectionLineSnappingDrawElement) toDrawElement;
            if (fromWorkflowModule.getStyleSheet().getPercentOnSourceConnectionLine() != -1) {
                connectionLineSnappingDrawElement.setPercentFromSource(fromWorkflowModule.getStyleSheet().getPercentOnSourceConnectionLine());
            }
        }
    }

    protected void addElementLabel(
            DrawModel toDrawModel, DrawElement forDrawElement, DrawElementValue forDrawElementValue, I_WorkflowModule workflowModule) {

        // A label is created only for labeled elements whose value has a name. Its offset comes
        // from the stored label delta, which setWorkflowModuleData writes as null when there was
        // no label.
        if (forDrawElement instanceof LabeledDrawElement
                && forDrawElementValue.hasName()) {
            ElementLabel elementLabel = new ElementLabel((LabeledDrawElement) forDrawElement, workflowModule.getStyleSheet().getLabelDelta());
            toDrawModel.add(elementLabel);
        }
    }

    /**
     * Reverse of DrawModelToWorkflowConverter.setDrawElementValueWorkflowLinks: every module link
     * becomes one WorkflowLinkData added to the value's container. Watch points missing an end are
     * dropped.
     */
    public static void fillDrawElementValueWorkflowLinks(DrawElementValue drawElementValue, I_WorkflowModule workflowModule) {
        if ((drawElementValue instanceof WorkflowLinkDataSupport) && (workflowModule.hasWorkflowLinks())) {
            for (I_WorkflowLink workflowLink : workflowModule.getWorkflowLinks()) {
                WorkflowLinkData workflowLinkToAdd = new WorkflowLinkData(
                        workflowLink.getId(),
                        workflowLink.getWorkflowName(),
                        workflowLink.getWorkflowType());
                if (workflowLink.hasWatchPoints()) {
                    for (I_WorkflowWatchPoint watchPoint : workflowLink.getWatchPoints()) {
                        if (null != (watchPoint.getFrom()) && null != (watchPoint.getTo())) {
                            // Watch point ends must be decimal text such as "12", which becomes
                            // 12. Other text makes Integer.parseInt throw NumberFormatException,
                            // which is not caught here and ends the whole fill.
                            int moduleIdFrom = Integer.parseInt(watchPoint.getFrom());
                            int moduleIdTo = Integer.parseInt(watchPoint.getTo());
                            workflowLinkToAdd.addWatchPoint(new WorkflowLinkDataWatchPoint(watchPoint.getId(), moduleIdFrom, moduleIdTo));
                        }
                    }
                }
                // The container receives links in the order the module returns them, and nothing
                // here removes links it already holds.
                WorkflowLinkDataSupport workflowLinkDataSupport = (WorkflowLinkDataSupport) drawElementValue;
                workflowLinkDataSupport.getWorkflowLinkDataContainer().addWorkflowLinkData(workflowLinkToAdd);
            }
        }
    }
}
