/*
 * Defines the resizable communication cloud shape of the system diagram. It can be a connection
 * source or target and has anchored child components such as a label, comment or document. All
 * constructors end in the position-and-size one, which passes the requested size through the
 * shared size defaults before building the rectangle. Moving, resizing and cloning each keep the
 * anchored children in step with the shape.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableSizeDefaults;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableSizeElement;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Dimension;
import java.awt.Point;

public class CommunicationCloud extends RectangularDrawElement
        implements ChangeableSizeElement, ConnectableAsSourceDrawElement,
        ConnectableAsTargetDrawElement, CompoundDrawElement, TooltipCaptionSupport, WorkflowLinkParentDrawElement {
    /**
     * Static and shared by every cloud, so changing this object changes the size rules of all
     * instances at once.
     */
    private static ChangeableSizeDefaults changeableSizeDefaultValues = new ChangeableSizeDefaults(40, 30, 150, 100);
    private AnchoredChildren anchoredChildren = new AnchoredChildren(SDChildArranger.getInstance());

    public CommunicationCloud(Point position) {
        this(position, changeableSizeDefaultValues.getDefaultSize());
    }

    public CommunicationCloud(StyleSheet styleSheet) {
        this(styleSheet.getPosition(), styleSheet.getDimension());
    }

    public CommunicationCloud(Point position, Dimension dimension) {
        this(position, dimension.width, dimension.height);
    }

    public CommunicationCloud(Point position, double w, double h) {
        // The requested width and height go through getCheckedDefaultSize instead of being used
        // directly, so the stored size is whatever those defaults return for them.
        super(position, changeableSizeDefaultValues.getCheckedDefaultSize(w, h));
        // A comment indicator is created for each new cloud, with this shape passed in.
        new CommentIndicator(this);
    }

    @Override
    public String getWorkflowModuleIdentifier() {
        return "sdCommunicationCloud";
    }

    @Override
    public String getTooltipCaption() {
        return BasePanel.getLangString("SystemDiagramTooltipCommunicationCloud");
    }

    @Override
    public ChangeableSizeDefaults getChangeableSizeDefaultValues() {
        return changeableSizeDefaultValues;
    }

    // Handling child components (label, comment, document)
    @Override
    public AnchoredChildren getAnchoredChildren() {
        return anchoredChildren;
    }

    @Override
    public void translate(double x, double y) {
        super.translate(x, y);
        // The children move by the same offset as the shape, so they keep their relative position
        // without being arranged again.
        anchoredChildren.translate(x, y);
    }

    @Override
    public void setBounds(double x, double y, double w, double h) {
        super.setBounds(x, y, w, h);
        // The children are arranged only after super.setBounds, so they are placed against the new
        // bounds, not the old ones.
        anchoredChildren.arrange(this);
    }

    @Override
    public Object clone() {
        CommunicationCloud clone = (CommunicationCloud) super.clone();
        // super.clone leaves the copy sharing this object's anchored children, so they are cloned
        // for the copy; otherwise moving the copy would also move the original's children.
        clone.anchoredChildren = (AnchoredChildren) anchoredChildren.clone(clone);
        return clone;
    }
}
