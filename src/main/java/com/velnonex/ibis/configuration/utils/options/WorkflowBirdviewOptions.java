/*
 * Holds two map-valued settings for the workflow bird view, one for local options and one for
 * server options, each stored under its own key.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.MapProperty;

public final class WorkflowBirdviewOptions {
	
	/**
     * utility class - no instance
	 */
	private WorkflowBirdviewOptions() {
	}
	
	public static final MapProperty LocalBirdViewOptions = new MapProperty("WorkflowBirdview.localoptions"); //$NON-NLS-1$

	public static final MapProperty ServerBirdViewOptions = new MapProperty("WorkflowBirdview.serveroptions"); //$NON-NLS-1$

}
