/*
 * A small circular element anchored to a technical workflow module that marks the module's
 * additional settings and shows a localized tooltip. Creating it registers it among the parent's
 * anchored children and arranges them at once, so no separate attach step is needed. It is drawn
 * on its own rather than with the parent and may be cloned.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.CircularDrawElement;

/**
 * Indicator for an on-hover message
 * 
 * 
 */

public class AdditionalSettingsIndicator extends CircularDrawElement 
implements AnchoredDrawElement<TechnicalWorkflowModule>, TooltipCaptionSupport
{
	/**
	 * The size of the element's initial bounds; the renderer centres its icon using the element's
	 * actual size.
	 */
	public final static int IMAGE_WIDTH = 13;
	public final static int IMAGE_HEIGHT = 13;
	
	/** the TechnicalWorkflowModule that has this indicator */
	private TechnicalWorkflowModule parent;

	/**
	 * Creates a new AdditionalSettingsIndicator
	 * 
	 * @param parent
	 */
	public AdditionalSettingsIndicator(TechnicalWorkflowModule parent)
	{
		// Starts at the parent's top-left corner; the arrange call below may move it. A null
		// parent throws NullPointerException here.
		super(parent.getBounds().x, parent.getBounds().y,	
				IMAGE_WIDTH, IMAGE_HEIGHT);

		this.parent = parent;
		// Registration happens inside the constructor, so each new indicator is added to the
		// parent's anchored children.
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
		return BasePanel.getLangString("twf.module.tooltip.additionalSettings");
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement#getParent()
	 */
	@Override
	public TechnicalWorkflowModule getParent()
	{
		return parent;
	}

	@Override
	public void setParent(TechnicalWorkflowModule parent)
	{
		// Only the reference changes; the indicator is not removed from the old parent's children
		// or added to the new parent's.
		this.parent = parent;
	}

	@Override
	public boolean drawWithParent()
	{
		return false;
	}

	@Override
	public boolean isCloneable()
	{
		return true;
	}

}
