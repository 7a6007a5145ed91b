/*
 * A 13 by 13 circular marker attached to a technical workflow module; it stores its parent module,
 * offers a localized variables tooltip and can be cloned.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.CircularDrawElement;

public class VariablesIndicator extends CircularDrawElement implements
		AnchoredDrawElement<TechnicalWorkflowModule>, TooltipCaptionSupport {
	
	public static final int IMAGE_WIDTH = 13;
	public static final int IMAGE_HEIGHT = 13;
	
	private TechnicalWorkflowModule parent;

	/**
	 * The marker starts at the parent's top-left corner. It then adds itself to the parent's
	 * anchored children and has them re-arranged, so the parent's bounds and child list must
	 * already exist.
	 */
	public VariablesIndicator(TechnicalWorkflowModule parent) {
		super(parent.getBounds().x, parent.getBounds().y, IMAGE_WIDTH, IMAGE_HEIGHT);
		this.parent = parent;
		getParent().getAnchoredChildren().addChild(this);
		getParent().getAnchoredChildren().arrange(getParent());
	}

	@Override
	public String getWorkflowModuleIdentifier() {
		//when a part of a module, it is not needed anymore.
		return null;
	}
	
	@Override
	public String getTooltipCaption() {
		return BasePanel.getLangString("twf.module.tooltip.variables");
	}

	@Override
	public TechnicalWorkflowModule getParent() {
		return parent;
	}
	
	@Override
	public void setParent(TechnicalWorkflowModule parent) {
		this.parent = parent;
	}

	/**
	 * Always false.
	 */
	@Override
	public boolean drawWithParent() {
		return false;
	}

	@Override
	public boolean isCloneable() {
		return true;
	}

}
