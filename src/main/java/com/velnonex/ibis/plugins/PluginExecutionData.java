/*
 * Getter-only view of a plugin's run context: the global module data and name, the workflow data
 * and name, and the workflow's system properties.
 */
package com.velnonex.ibis.plugins;

import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.utils.ISProperties;

public interface PluginExecutionData {

	public abstract GlobalModuleData getModuleData();

	public abstract String getModuleName();

	public abstract WorkflowData getWorkflowData();

	public abstract String getWorkflowName();

	public abstract ISProperties getWorkflowSystemProperties();
}
