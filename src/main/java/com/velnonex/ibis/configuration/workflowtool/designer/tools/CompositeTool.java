/*
 * Groups several tools so that they can be installed, uninstalled and given tool listeners as one
 * unit. Each of these calls is forwarded to every member tool, in the order the tools were added.
 * A listener reaches only the tools that are members at the moment it is added.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.AbstractTool;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.Tool;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolListener;

import java.util.ArrayList;

/**
 * a composite tool is a tool that contains other tools
 * it can be used to build tools from other tools
 */
public class CompositeTool extends AbstractTool
{
	private ArrayList<Tool> tools;
	
	public CompositeTool()
	{
		this.tools = new ArrayList<Tool>();
	}
	
	public CompositeTool(Tool[] toolList)
	{
		this.tools = new ArrayList<Tool>();
		// A null or empty array leaves the composite with no tools.
		if(toolList != null && toolList.length > 0)
		{
			for(Tool tool : toolList)
			{
				addTool(tool);
			}
		}
	}
	
	public void addTool(Tool tool)
	{
		// Duplicates, judged by equals, are skipped, so a tool is never installed twice through
		// the same composite.
		if(!tools.contains(tool))
			this.tools.add(tool);
	}
	
	public void removeTool(Tool tool)
	{
		this.tools.remove(tool);
	}
	
	/**
	 * Returns the first member, in insertion order, that is an instance of clazz, subclasses
	 * included; returns null if none matches.
	 */
	public Tool getToolByClass(Class clazz)
	{
		for(Tool tool : tools)
		{
			if(clazz.isInstance(tool))
			{
				return tool;
			}
		}
		return null;
	}

	@Override
	public void addToolListener(ToolListener listener)
	{
		for(Tool tool : tools)
		{
			tool.addToolListener(listener);
		}
	}

	@Override
	public void removeToolListener(ToolListener listener)
	{
		for(Tool tool : tools)
		{
			tool.removeToolListener(listener);
		}
	}

	public void install(DrawSurface surface)
	{
		for(Tool tool: tools)
			tool.install(surface);
	}

	public void uninstall(DrawSurface surface)
	{
		for(Tool tool: tools)
			tool.uninstall(surface);
	}
}
