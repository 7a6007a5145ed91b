/*
 * Base for queue manager actions that gates use on two checks in order: the inherited toolset
 * check first, then the subclass's own hasRight.
 */
package com.velnonex.ibis.configuration.admin.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;

import java.util.List;

public abstract class AbstractQueueManagerAction extends
		AbstractToolsetAction {

	/**
	 * @param actionName
	 */
	protected AbstractQueueManagerAction(String actionName) {
		super(actionName);
	}

	/**
	 * 
	 * @return result
	 */
	@Override
	public boolean canUseAction() {
		if (super.canUseAction()) {
			// hasRight is only asked when the toolset check already passed.
			return hasRight();
		}
		return false;
	}

	/**
	 * 
	 * @return bol
	 */
	protected abstract boolean hasRight();
	/**
	 * 
	 * @return perform status list
	 */
	protected abstract List<Integer> getPerformStatusList();
	
	/**
	 * 
	 * @return bol
	 */
	protected boolean isDisplayMonitoringOnly() {
		// True when the current user holds the monitoring_display_only use right; the delete
		// subclasses treat this as read-only and refuse.
		return CurrentUser.hasUseRight("monitoring_display_only");
	}
}
