/*
 * A diagram shape for a call activity: a resizable rectangle with its own colours and font, a
 * collapse flag, a hover flag and a set of anchored children that follow its moves and resizes.
 * Its settings pass through a BPMNCallActivity object that is built fresh from the element and
 * written back into the element's draw value. From the workflow links stored in that draw value it
 * looks up a linked BPD and the first Task module reached by one of the link's watch points. The
 * renderer uses that result to choose between an inline diagram and a task marker.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.CallActivitySettingsPane;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNCallActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTask;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.CollapsibleDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.HoverableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleWithSpecificDataElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabelLocation;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableColor;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableFont;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableSizeDefaults;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableFontStyleElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableSizeElement;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataContainer;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataWatchPoint;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;

public class CallActivity extends RectangularDrawElement implements
		CollapsibleDrawElement, ChangeableSizeElement, ChangeableFontStyleElement, ConnectableAsSourceDrawElement,
                ConnectableAsTargetDrawElement, WorkflowLinkParentDrawElement, LabeledDrawElement,
                ModuleWithSpecificDataElement<BPMNCallActivity>, GroupedDrawElement, HoverableDrawElement, TooltipCaptionSupport {

    /**
     * Static, so every CallActivity shares one defaults object; the constructors take the default
     * size from it, and explicit sizes pass through its getCheckedDefaultSize before they reach
     * the superclass.
     */
    private static ChangeableSizeDefaults changeableSizeDefaultValues = new ChangeableSizeDefaults(40, 30, 100, 60);
    /**
     * Per-instance style values; clone gives the copy its own instances, so restyling a copy
     * leaves the source untouched.
     */
    private ChangeableColor changeableBackgroundColor = new ChangeableColor(Color.white);
    private ChangeableColor changeableBorderColor = new ChangeableColor(Color.black);
    private ChangeableFont changeableFont = new ChangeableFont(11, Font.PLAIN, Color.black);
    /**
     * Searched by getLabel for the ElementLabel; translate, setBounds and clone all forward to it
     * so the children follow this shape.
     */
    private AnchoredChildren anchoredChildren = new AnchoredChildren(BPDChildArranger.getInstance());
    protected boolean hovered = false;

    /**
     * Starts collapsed, matching isDefaultExpanded; the renderer also resets it to false whenever
     * the element has no links or is linked to a global task.
     */
    private boolean expanded = false;

    /**
     * Only this constructor adds a CommentIndicator; it chains through the (Point, double, double)
     * constructor, so it ends with the state child, the rule indicator and the comment indicator,
     * while the StyleSheet and Dimension constructors stop at the first two.
     */
    public CallActivity(Point position) {
        this(position, changeableSizeDefaultValues.getDefaultSize());
        // create the comment indicator child
        new CommentIndicator(this);
    }

    public CallActivity(StyleSheet styleSheet) {
        this(styleSheet.getPosition(), styleSheet.getDimension());
    }

    public CallActivity(Point position, Dimension dimension) {
        this(position, dimension.width, dimension.height);
    }

    /**
     * Every other constructor ends here: the superclass gets the checked size, then a
     * SubProcessStateChild at the given position joins the anchored children and a
     * BpmRuleIndicator is created for this element without being kept in a field.
     */
    public CallActivity(Point position, double w, double h) {
        super(position, changeableSizeDefaultValues.getCheckedDefaultSize(w, h));
        anchoredChildren.addChild(new SubProcessStateChild(this, position));
        // create the bpm rule indicator
        new BpmRuleIndicator(this);
    }

    @Override
    public String getWorkflowModuleIdentifier() {
        return "CallActivity";
    }

    @Override
    public String getStyleIdentifier() {
        return "CallActivity";
    }

    @Override
    public String getTooltipCaption() {
        return BasePanel.getLangString("BPD_CallActivity");
    }

    @Override
    public ChangeableSizeDefaults getChangeableSizeDefaultValues() {
        return changeableSizeDefaultValues;
    }

    @Override
    public ChangeableColor getChangeableBackgroundColor() {
        return changeableBackgroundColor;
    }

    @Override
    public ChangeableColor getChangeableBorderColor() {
        return changeableBorderColor;
    }

    @Override
    public ChangeableFont getChangeableFont() {
        return changeableFont;
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public boolean isCollapsed() {
        // Always the inverse of isExpanded, since both read the single expanded flag.
        return !expanded;
    }

    @Override
    public boolean isDefaultExpanded() {
        return false;
    }

    @Override
    public void setExpanded(boolean expandedFlag) {
        this.expanded = expandedFlag;
    }

    @Override
    public ElementLabel getLabel() {
        // Returns the first anchored child that is an ElementLabel; the cast relies on
        // getFirstChildOfClass being asked for exactly that class.
        return (ElementLabel)anchoredChildren.getFirstChildOfClass(ElementLabel.class);
    }

    @Override
    public ElementLabelLocation getLabelLocation() {
        return ElementLabelLocation.TOP;
    }

    @Override
    public boolean isHovered() {
        return hovered;
    }

    @Override
    public void setHovered(boolean hoveredFlag) {
        this.hovered = hoveredFlag;
    }

    @Override
    public AnchoredChildren getAnchoredChildren() {
        return anchoredChildren;
    }

    @Override
    public void translate(double x, double y) {
        super.translate(x, y);
        // Anchored children move by the same offset after the shape, so their positions relative
        // to it are kept.
        anchoredChildren.translate(x, y);
    }

    @Override
    public void setBounds(double x, double y, double w, double h) {
        super.setBounds(x, y, w, h);
        // Arranging runs after super.setBounds, so the arranger is handed this element with its
        // new position and size already set.
        anchoredChildren.arrange(this);
    }

    @Override
    public Class[] getModuleSpecificPaneClasses() {
        return new Class[] { CallActivitySettingsPane.class};
    }

    @Override
    public BPMNCallActivity getModuleSpecificDataObject() {
        // A new BPMNCallActivity is built from the element on every call, so edits to it reach the
        // element only when passed back through setModuleSpecificDataObject.
        return new BPMNCallActivity(this);
    }

    @Override
    public void setModuleSpecificDataObject(BPMNCallActivity bpmnCallActivity) {
        // The object's settings are written into this element's draw value; the object itself is
        // not kept.
        bpmnCallActivity.saveSettingsTo(getDrawElementValue());
    }

    public boolean hasLinks() {
        // Assumes the draw value is a BPDDrawElementValue; any other value type makes this cast
        // throw ClassCastException.
        BPDDrawElementValue drawElementValue = (BPDDrawElementValue)getDrawElementValue();
        WorkflowLinkDataContainer linkContainer = drawElementValue.getWorkflowLinkDataContainer();
        return linkContainer.hasWorkflowLinks();
    }

    public boolean isLinkedToGlobalTask() {
        // True only when a Task module was found and that task reports itself global; with no
        // links or no matching module the result is false.
        BPMNTask task = linkedTask();
        return task != null && task.isGlobalTask();
    }

    /**
     * Walks every link of type "bpd" in order, loads its workflow by name and checks each watch
     * point's source module, returning a BPMNTask for the first module of type Task, or null when
     * no link, workflow or watch point yields one.
     */
    public BPMNTask linkedTask() {
        BPDDrawElementValue drawElementValue = (BPDDrawElementValue)getDrawElementValue();
        WorkflowLinkDataContainer linkContainer = drawElementValue.getWorkflowLinkDataContainer();
        if(linkContainer.hasWorkflowLinks()) {
            for(WorkflowLinkData workflowLinkData : drawElementValue.getWorkflowLinkDataContainer().getWorkflowLinkDataIterator()) {
                if(workflowLinkData.isWorkflowType("bpd")) {
                    I_Workflow bpd = null;
                    // Outside server mode the local workflow tree is asked first; in server mode,
                    // or when the local tree has no such workflow, the lookup falls back to
                    // ServerWorkflows.
                    if(!IBISConfigurationSuite.ToolsetInServerMode) {
                        bpd = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflow(workflowLinkData.getWorkflowName());
                    }
                    if(bpd == null) {
                        bpd = ServerWorkflows.getInstance().getWorkflow(workflowLinkData.getWorkflowName());
                    }
                    // A link whose workflow cannot be found or that has no watch points is
                    // skipped, and the search goes on with the next bpd link.
                    if(bpd != null && workflowLinkData.containsWatchPoints()) {
                        for(WorkflowLinkDataWatchPoint workflowLinkWatchPoint : workflowLinkData.getWatchPoints()) {
                            // The watch point's source module id is turned into a string with
                            // String.valueOf, e.g. an id 17 is looked up as "17".
                            I_WorkflowModule module = bpd.getModuleById(String.valueOf(workflowLinkWatchPoint.getModuleIdFrom()));
                            if(module != null && module.isType("Task")) {
                                return new BPMNTask(module);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * super.clone gives a shallow copy, so the reassignments below are needed to keep the copy
     * from sharing colours, font and anchored children with this element; the children's clone is
     * given the new element rather than this one.
     */
    @Override
    public Object clone() {
        // clone all "normal" settings
        CallActivity clone = (CallActivity)super.clone();
        // deep cloning of all "changeable" settings
        clone.changeableBackgroundColor = (ChangeableColor)changeableBackgroundColor.clone();
        clone.changeableBorderColor = (ChangeableColor)changeableBorderColor.clone();
        clone.changeableFont = (ChangeableFont)changeableFont.clone();
        // deep cloning of the anchored children
        clone.anchoredChildren = (AnchoredChildren)anchoredChildren.clone(clone);
        return clone;
    }

}
