/*
 * Diagram element holding an image, built on the rectangular shape with a set of anchored child
 * elements. The image path is not stored on the element. getImagePath and setImagePath read and
 * write it as a string property of a DrawElementValue passed in by the caller, under
 * IMAGE_PATH_IN_REPOSITORY_PROPERTYNAME. Every constructor funnels into the one that takes a width
 * and height, which checks the size against the shared defaults and connects the child arranger.
 * translate, setBounds and clone keep the anchored children in step with the element. Several
 * interface methods return null here, including getFillStyle, getChangeableBorderColor,
 * getStyleIdentifier and getImageName.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.generalshapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildArranger;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableColor;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableFillStyle;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableSizeDefaults;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBackgroundElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBorderColorElement;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Dimension;
import java.awt.Point;

/**
*
* Draw element that displays an image in a workflow diagram.
*
 */
public class ImageDrawElement extends RectangularDrawElement implements ChangeableBackgroundElement, ChangeableBorderColorElement
{	
	
	/**
	 * Static, so every instance shares these size defaults, and getChangeableSizeDefaultValues
	 * hands out this same object.
	 */
	private static ChangeableSizeDefaults changeableSizeDefaultValues = new ChangeableSizeDefaults(10, 10, 40, 40);
	
	/**
	 * Property key used by both image path methods; it has the same text as the key in
	 * RepositoryImage, so either class can read a path stored by the other.
	 */
	public static String IMAGE_PATH_IN_REPOSITORY_PROPERTYNAME = "ImagePathInRepository";
	/* ****************************************************************************************************************
     * members
     * ****************************************************************************************************************
     */
	private AnchoredChildren anchoredChildren = new AnchoredChildren(null);
	
	/* ****************************************************************************************************************
     * constructors
     * ****************************************************************************************************************
     */
	public ImageDrawElement(Point position, AnchoredChildArranger anchoredChildArranger)
	{
		// Delegates down the chain to the constructor taking a width and height, which does all
		// the setup.
		this(position, changeableSizeDefaultValues.getDefaultSize(), anchoredChildArranger);
	}	
	
	public ImageDrawElement(StyleSheet styleSheet, AnchoredChildArranger anchoredChildArranger)
	{
		this(styleSheet.getPosition(), styleSheet.getDimension(), anchoredChildArranger);
	}
	
	protected ImageDrawElement(Point position, Dimension dimension, AnchoredChildArranger anchoredChildArranger)
	{
		this(position, dimension.width, dimension.height, anchoredChildArranger);
	}

	protected ImageDrawElement(Point position, double w, double h, AnchoredChildArranger anchoredChildArranger)
	{
		// The requested width and height go through getCheckedDefaultSize before the base class
		// stores them.
		super(position, changeableSizeDefaultValues.getCheckedDefaultSize(w, h));
		// Field initializers have run by this point, after super() returned, so anchoredChildren
		// already exists when the arranger is set.
		getAnchoredChildren().setChildArranger(anchoredChildArranger);
	}
	
	/* ****************************************************************************************************************
     * ChangeableBackgroundElement implementation
     * ****************************************************************************************************************
     */
	public ChangeableFillStyle getFillStyle()
	{
		// Returns null: this element supplies no fill style.
		return null;
	}

	/* ****************************************************************************************************************
     * ChangeableBorderColorElement implementation
     * ****************************************************************************************************************
     */
	public ChangeableColor getChangeableBorderColor()
	{
		// Returns null: this element supplies no border colour.
		return null;
	}

	/* ****************************************************************************************************************
     * BasisDrawElement implementation
     * ****************************************************************************************************************
     */	
	public String getWorkflowModuleIdentifier()
	{
		// Reports the same module identifier as RepositoryImage.
		return "RepositoryImage";
	}
	
	public String getStyleIdentifier()
	{
		return null;
	}
	
	public String getTooltipCaption()
	{
		// Tooltip text is looked up from the language resources by key.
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
		// The label is not a field; it is found among the anchored children by class, so adding or
		// removing an ElementLabel child changes what this returns.
		return (ElementLabel) anchoredChildren.getFirstChildOfClass(ElementLabel.class);
	}
	
	public ElementLabelLocation getLabelLocation()
	{
		// The label location is fixed and cannot be configured.
		return ElementLabelLocation.BOTTOM;
	}

	public void translate(double dx, double dy)
	{
		super.translate(dx, dy);
		// Children are moved by the same delta so they keep their position relative to the image.
		anchoredChildren.translate(dx, dy);
	}
	
	public void setBounds(double x, double y, double w, double h)
	{
		super.setBounds(x, y, w, h);
		// After the bounds change, the arranger places the children again against the new bounds;
		// children are not moved before super.setBounds has stored the new values.
		anchoredChildren.arrange(this);
	}
	
	/* ****************************************************************************************************************
     * image path methods
     * ****************************************************************************************************************
     */	
	public String getImagePath(DrawElementValue repositoryImageDrawElementValue)
	{
		// Returns null when the value is null, has no properties, or lacks the key; for example, a
		// value whose properties hold only other keys yields null.
		if( null!=repositoryImageDrawElementValue && repositoryImageDrawElementValue.hasProperties() && repositoryImageDrawElementValue.getProperties().containsProperty(IMAGE_PATH_IN_REPOSITORY_PROPERTYNAME))
		{
			return	repositoryImageDrawElementValue.getProperties().get(IMAGE_PATH_IN_REPOSITORY_PROPERTYNAME).getStringValue();
		}
		return null;
	}
	
	public void setImagePath(String repositoryImagePath, DrawElementValue repositoryImageDrawElementValue)
	{
		if( null!=repositoryImageDrawElementValue )
		{
			// A null value makes this a no-op, so the path is silently not stored.
			repositoryImageDrawElementValue.getProperties().setProperty(new StringProperty(IMAGE_PATH_IN_REPOSITORY_PROPERTYNAME, repositoryImagePath));
		}
	}
	
	/* ****************************************************************************************************************
	 * Cloneable implementation
	 * ****************************************************************************************************************
	 */	
	
	public Object clone()
	{
		ImageDrawElement clone = (ImageDrawElement) super.clone();
		// super.clone copies fields shallowly, so the children are replaced with a copy bound to
		// the clone; otherwise moving the clone would move the original's children.
		clone.anchoredChildren = (AnchoredChildren) anchoredChildren.clone(clone);
		return clone;
	}

	public String getImageName() 
	{
		// ImageDrawElementRenderer passes this value to ImageServer.getImage to find the image.
		return null;
	}

}
