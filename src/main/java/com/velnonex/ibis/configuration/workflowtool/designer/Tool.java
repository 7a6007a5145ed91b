package com.velnonex.ibis.configuration.workflowtool.designer;

/**
*
* Tools can be installed and uninstalled to an arbitrary draw surface ;)
*
*/
public interface Tool {
	public void addToolListener(ToolListener l);
	public void removeToolListener(ToolListener l);
	
	/**
	 * ToolButtonContainer uninstalls the current tool before installing the next one on the same
	 * surface.
	 */
	public void install(DrawSurface drawSurface);
	public void uninstall(DrawSurface drawSurface);
}
