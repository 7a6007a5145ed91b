/*
 * Sets up a workflow diagram surface for use outside the full designer. The constructor installs
 * default draw, selection and scaler models, and the surface reports server mode. Status-panel and
 * bird-view refreshes do nothing, and both tool-install methods add the same zoom and mouse-wheel
 * scroll tools.
 */
package com.velnonex.ibis.plugins.workflowconnector;

import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultSelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.Tool;
import com.velnonex.ibis.configuration.workflowtool.designer.scaler.DefaultScaler;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.MouseWheelScrollerTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ZoomTool;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;

public class TechnicalWorkflowDrawSurface extends DrawPanelTechnicalWorkflowTestBase
{

	public TechnicalWorkflowDrawSurface()
	{
		// Setting the models here gives getModel and getSelectionModel working defaults until a
		// caller replaces the draw model.
		this.setModel(new DefaultDrawModel());
		this.setSelectionModel(new DefaultSelectionModel());
		this.setScaler(new DefaultScaler());
	}
	
	@Override
	public boolean isServerMode() {
		return true;
	}

	public void installEditTools()
	{
		Tool zoomTool = new ZoomTool(); zoomTool.install(this);
		Tool mouseWheelScrollerTool = new MouseWheelScrollerTool(); mouseWheelScrollerTool.install(this);
	}
		
	/**
	 * This is identical to installEditTools, so view and edit mode differ only where a subclass
	 * overrides installEditTools, as the choose-module panel's surface does.
	 */
	public void installViewTools() 
	{
		Tool zoomTool = new ZoomTool(); zoomTool.install(this);
		Tool mouseWheelScrollerTool = new MouseWheelScrollerTool(); mouseWheelScrollerTool.install(this);
	}
	
	
	@Override
	public void updateStatusPanel()
	{
		/**
		 * do nothing 
		 */
	}
	
	
	@Override
	public void refreshBirdView()
	{
	}
	
	@Override
	public String getComponentName()
	{
		return "TechnicalWorkflow";
	}
	
	
}
