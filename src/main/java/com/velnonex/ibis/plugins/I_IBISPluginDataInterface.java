/*
 * Lets an implementer receive a PluginExecutionData holding module and workflow context.
 */
package com.velnonex.ibis.plugins;

public interface I_IBISPluginDataInterface {

	void setPluginData(final PluginExecutionData pluginData);

}
