/*
 * Guards a layout run on a root module ID and hands the actual layout work to the strategy given
 * at construction.
 */
package com.velnonex.ibis.server.utils.workflow.layout.horizontal;

import com.velnonex.ibis.server.utils.workflow.layout.interfaces.IWorkflowLayoutStrategy;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

public class WorkflowLayouter {

	private static final IBISTracer TRACER = IBISTracer
			.getTracer(WorkflowLayouter.class);

	private IWorkflowLayoutStrategy fStrategy = null;

	public WorkflowLayouter(IWorkflowLayoutStrategy strategy) {
		fStrategy = strategy;
	}

	public void layout(String rootModuleID) throws VelnonexException {
		// When StringUtil.isNotSet reports the ID as unset, the run only logs at info level and
		// returns without calling the strategy.
		if (StringUtil.isNotSet(rootModuleID)) {
			if (TRACER.isInfoEnabled()) {
				TRACER.info("layout(): stop layouting - no root module ID set!");
			}
			return;
		}

		fStrategy.layout(rootModuleID);
	}
}
