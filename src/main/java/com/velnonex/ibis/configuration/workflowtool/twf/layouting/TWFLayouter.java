/*
 * Runs the grid layouter over a draw model wrapped in a TWFDrawModelAdapter. Both entry points set
 * the same grid spacing and flags and differ only in the maximum width. Interactive layout takes
 * that width from the draw surface's visible area, while generated workflows get a very large
 * limit. Exceptions from the layouter pass through to the caller.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.layouting;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.AbstractDiagramLayouter;
import com.velnonex.research.layouter.gridLayouter.GridLayouter;

import java.util.Properties;

/**
 * Performs Technical Workflow Layouting.
 * 
 */
public class TWFLayouter extends AbstractDiagramLayouter
{
	@Override
	public void layout(DrawModel model) throws Exception
	{
		// Requires an attached draw surface; its visible width is cast to int, so fractional
		// pixels are dropped.
		layout(model, (int) getDrawSurface().getVisibleRect().getWidth());
	}

	public void layout(DrawModel model, int width) throws Exception
	{
		// The adapter is built fresh per run, so it reflects the model's elements as they are at
		// this moment.
		TWFDrawModelAdapter drawModel = new TWFDrawModelAdapter(model);
		
		// Properties hold only strings, so the numeric settings are turned into text with
		// String.valueOf.
		Properties props = new Properties();
		props.setProperty("RectifyEdges", "0");
		props.setProperty("LayouterMaxTWFWidth", String.valueOf(width));
        props.setProperty("SynchronizePools", "1");
        // Grid cells are 80 units apart horizontally and 50 vertically; layoutGeneratedTWF uses
        // the same spacing.
        props.setProperty("LayouterXDistanceGrid", String.valueOf(80));
        props.setProperty("LayouterYDistanceGrid", String.valueOf(50));
        props.setProperty("LayouterBPMNRouteMessageFlow", "0");
        
        GridLayouter layoutAlgorithm = new GridLayouter(props);
	
		layoutAlgorithm.layoutModel(drawModel);
	}
	
	public void layoutGeneratedTWF(DrawModel model) throws Exception
	{
		TWFDrawModelAdapter drawModel = new TWFDrawModelAdapter(model);
		
		Properties props = new Properties();
		props.setProperty("RectifyEdges", "0");
		//very high width limit
		props.setProperty("LayouterMaxTWFWidth", String.valueOf(100000));
        props.setProperty("SynchronizePools", "1");
        props.setProperty("LayouterXDistanceGrid", String.valueOf(80));
        props.setProperty("LayouterYDistanceGrid", String.valueOf(50));
        props.setProperty("LayouterBPMNRouteMessageFlow", "0");
        
        GridLayouter layoutAlgorithm = new GridLayouter(props);
	
		layoutAlgorithm.layoutModel(drawModel);
	}

	
}
