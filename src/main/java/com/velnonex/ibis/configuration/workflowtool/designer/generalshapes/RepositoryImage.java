/*
 * Diagram element showing an image chosen from the repository, built on the rectangular shape and
 * usable as a link source and target, with a label and a comment indicator. The image path is kept
 * as a string property of a DrawElementValue that the caller passes to getRepositoryImagePath and
 * setRepositoryImagePath, and RepositoryImageRenderer reads it from the element's own value. The
 * public constructors chain into the one taking a width and height, which checks the size,
 * connects the anchored-children arranger and creates the comment indicator. translate, setBounds
 * and clone keep the anchored children in step with the element.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.generalshapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildArranger;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableSizeDefaults;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableSizeElement;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Diagram element that contains an image from the repository
 * 
 */
public class RepositoryImage extends RectangularDrawElement implements ConnectableAsSourceDrawElement, ConnectableAsTargetDrawElement, LabeledDrawElement, ChangeableSizeElement, TooltipCaptionSupport, WorkflowLinkParentDrawElement
{
    /**
     * Key of the string property holding the image path; it has the same text as the key in
     * ImageDrawElement.
     */
    public static String IMAGE_PATH_IN_REPOSITORY_PROPERTYNAME = "ImagePathInRepository";

    /**
     * Static size defaults shared by every instance and returned as-is by
     * getChangeableSizeDefaultValues.
     */
    private static ChangeableSizeDefaults changeableSizeDefaultValues = new ChangeableSizeDefaults(10, 10, 40, 40);

    /**
     * Created without an arranger; the final constructor sets one.
     */
    private AnchoredChildren anchoredChildren = new AnchoredChildren(null);

    /* ****************************************************************************************************************
     * constructors
     * ****************************************************************************************************************
     */
    public RepositoryImage(Point position, AnchoredChildArranger anchoredChildArranger)
    {
        // Delegates down the chain; only the width-and-height constructor does real setup.
        this(position, changeableSizeDefaultValues.getDefaultSize(), anchoredChildArranger);
    }

    public RepositoryImage(StyleSheet styleSheet, AnchoredChildArranger anchoredChildArranger)
    {
        this(styleSheet.getPosition(), styleSheet.getDimension(), anchoredChildArranger);
    }

    protected RepositoryImage(Point position, Dimension dimension, AnchoredChildArranger anchoredChildArranger)
    {
        this(position, dimension.width, dimension.height, anchoredChildArranger);
    }

    protected RepositoryImage(Point position, double w, double h, AnchoredChildArranger anchoredChildArranger)
    {
        // The requested width and height are passed through getCheckedDefaultSize before the base
        // class stores them.
        super(position, changeableSizeDefaultValues.getCheckedDefaultSize(w, h));

        // The anchoredChildren field initializer has already run after super(), so it is non-null
        // here.
        getAnchoredChildren().setChildArranger(anchoredChildArranger);
        // attach a comment indicator to this element
        new CommentIndicator(this);
    }

    /* ****************************************************************************************************************
     * BasisDrawElement implementation
     * ****************************************************************************************************************
     */
    public String getWorkflowModuleIdentifier()
    {
        // Same module identifier as ImageDrawElement.
        return "RepositoryImage";
    }

    public String getTooltipCaption()
    {
        // Tooltip text comes from the language resources by key.
        return BasePanel.getLangString("RepositoryImage.Tooltip");
    }

    public ChangeableSizeDefaults getChangeableSizeDefaultValues()
    {
        return changeableSizeDefaultValues;
    }

    public AnchoredChildren getAnchoredChildren()
    {
        return anchoredChildren;
    }

    public ElementLabel getLabel()
    {
        // The label is found among the anchored children by class rather than kept in a field.
        return (ElementLabel) anchoredChildren.getFirstChildOfClass(ElementLabel.class);
    }

    public ElementLabelLocation getLabelLocation()
    {
        // The label location is always at the bottom.
        return ElementLabelLocation.BOTTOM;
    }

    public void translate(double dx, double dy)
    {
        super.translate(dx, dy);
        // Children move by the same delta so their offsets from the image stay the same.
        anchoredChildren.translate(dx, dy);
    }

    public void setBounds(double x, double y, double w, double h)
    {
        super.setBounds(x, y, w, h);
        // Children are arranged again against the new bounds, after the base class has stored
        // them.
        anchoredChildren.arrange(this);
    }

    /* ****************************************************************************************************************
     * RepositoryImage methods
     * ****************************************************************************************************************
     */
    public String getRepositoryImagePath(DrawElementValue repositoryImageDrawElementValue)
    {
        // Returns null when the value is null, has no properties, or lacks the key.
        if (null != repositoryImageDrawElementValue && repositoryImageDrawElementValue.hasProperties() && repositoryImageDrawElementValue.getProperties().containsProperty(IMAGE_PATH_IN_REPOSITORY_PROPERTYNAME))
        {
            return repositoryImageDrawElementValue.getProperties().get(IMAGE_PATH_IN_REPOSITORY_PROPERTYNAME).getStringValue();
        }
        return null;
    }

    public void setRepositoryImagePath(String repositoryImagePath, DrawElementValue repositoryImageDrawElementValue)
    {
        if (null != repositoryImageDrawElementValue)
        {
            // With a null value nothing is stored and no error is raised.
            repositoryImageDrawElementValue.getProperties().setProperty(new StringProperty(IMAGE_PATH_IN_REPOSITORY_PROPERTYNAME, repositoryImagePath));
        }
    }

    /* ****************************************************************************************************************
     * Cloneable implementation
     * ****************************************************************************************************************
     */

    public Object clone()
    {
    	RepositoryImage clone = (RepositoryImage) super.clone();
        // Replaces the shallow-copied children with a copy bound to the clone, so the two elements
        // no longer share child state.
        clone.anchoredChildren = (AnchoredChildren) anchoredChildren.clone(clone);
        return clone;
    }
}
