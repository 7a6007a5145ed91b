/*
 * A 13-by-13 circular indicator anchored to any compound element, whether a module or a
 * transition, that carries a localized comments tooltip. Creating it adds it to the parent's
 * anchored children and arranges them at once. isVisible returns false for every surface, so the
 * indicator stays in the model and is cloneable but is never shown.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.VisibilityDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.CircularDrawElement;

/**
 * Indicator for an on-hover message
 * 
 * 
 */

public class CommentIndicator extends CircularDrawElement 
implements AnchoredDrawElement<CompoundDrawElement>, TooltipCaptionSupport, VisibilityDrawElement
{
	public final static int IMAGE_WIDTH = 13;
	public final static int IMAGE_HEIGHT = 13;
	
	/** the TechnicalWorkflowModule (or Transition) that has this indicator */
	private CompoundDrawElement parent;

	/**
	 * Creates a new CommentIndicator
	 * 
	 * @param parent
	 */
	public CommentIndicator(CompoundDrawElement parent)
	{
		// Starts at the parent's top-left corner before arranging. A null parent throws
		// NullPointerException.
		super(parent.getBounds().x, parent.getBounds().y,	
				IMAGE_WIDTH, IMAGE_HEIGHT);

		this.parent = parent;
		// Because the parent type is CompoundDrawElement, the same indicator class attaches to
		// modules and to transitions, whose anchored children are arranged by their own arrangers.
		parent.getAnchoredChildren().addChild(this);
		parent.getAnchoredChildren().arrange(parent);
	}

	@Override
	public String getWorkflowModuleIdentifier()
	{
		return null;
	}

	@Override
	public String getTooltipCaption()
	{
		return BasePanel.getLangString("twf.module.tooltip.comments");
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement#getParent()
	 */
	@Override
	public CompoundDrawElement getParent()
	{
		return parent;
	}

	@Override
	public void setParent(CompoundDrawElement parent)
	{
		// Only the reference changes; membership in the old or new parent's anchored children is
		// not updated.
		this.parent = parent;
	}

	@Override
	public boolean drawWithParent()
	{
		// Drawing depends on the indicator itself rather than on its parent, and isVisible below
		// always answers false.
		return false;
	}

	@Override
	public boolean isCloneable()
	{
		return true;
	}

	@Override
	public boolean isVisible(DrawSurface drawSurface)
	{
		// never visible, regardless of the draw surface
		return false;
	}
}
