/*
 * Sets up the tool palette for the process map designer. The inner container creates one instance
 * of each shared tool, then registers the palette buttons: selection, two connection line types
 * and the element types. When the base class asks for them, it builds each button's composite tool
 * from those shared instances. Selection mode gets the full set of tools. Connection and
 * point-and-click modes get smaller sets plus a tool made for that button. The pane can return the
 * container's shared connection line tool and looks up the user's last tool profile for process
 * maps.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap;

import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractToolsPane;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.Tool;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonContainer;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ChangeMouseCursorTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.CompositeTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ConnectionLineLabelMoverTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ConnectionLineShapingTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.DefaultKeyMappingsTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ElementLabelMoverTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.HoverTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.MouseWheelScrollerTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.RubberBandSelectionTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ZoomTool;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramElementType;
import com.velnonex.ibis.configuration.workflowtool.processmap.tools.ProcessMapClipboardTool;
import com.velnonex.ibis.configuration.workflowtool.processmap.tools.ProcessMapConnectionLineTool;
import com.velnonex.ibis.configuration.workflowtool.processmap.tools.ProcessMapContextMenuEditTool;
import com.velnonex.ibis.configuration.workflowtool.processmap.tools.ProcessMapDraggingTool;
import com.velnonex.ibis.configuration.workflowtool.processmap.tools.ProcessMapDrawElementTool;
import com.velnonex.ibis.configuration.workflowtool.processmap.tools.ProcessMapRectangularDrawElementShapingTool;
import com.velnonex.ibis.configuration.workflowtool.processmap.tools.ProcessMapSelectionTool;
import com.velnonex.ibis.configuration.workflowtool.processmap.tools.ProcessMapTooltipTool;

public class ProcessMapToolsPane extends AbstractToolsPane
{
	public ProcessMapToolsPane(DrawSurface drawSurface)
	{
		super(drawSurface);
	}
	
	/**
	 * @return the currently configured ProcessMapConnectionLineTool 
	 */
	public ProcessMapConnectionLineTool getConnectionLineTool()
	{
		// Shares the connection line tool used in selection mode, not the per-button tools from
		// createConnectionToolButton. The cast holds because createToolButtonContainer always
		// returns a ProcessMapsToolButtonContainer.
		return (ProcessMapConnectionLineTool)((ProcessMapsToolButtonContainer)getToolButtonsContainer()).connectionLineTool;
	} 
	
	@Override
	protected ToolButtonContainer createToolButtonContainer(DrawSurface drawSurface)
	{
		// getConnectionLineTool depends on this override returning the process-map container type.
		return new ProcessMapsToolButtonContainer(drawSurface);
	}	

	@Override
	public ToolProfilesManager.ToolProfile getLastUsedProfile()
	{
		// Looks up the profile under the "Process Maps" key, with the last-used process map
		// profile option as the option key.
		return ToolProfilesManager.getInstance().getCurrentUsersLastUsedProfile("Process Maps", WorkbenchDiagramDesignerOptions.LastProcessMapDesignerToolProfile);
	}

	/**
	 * Process Map tool buttons container
	 */
	protected class ProcessMapsToolButtonContainer extends ToolButtonContainer
	{
		/**
		 * These sixteen instances are created once per container and reused by every composite
		 * below, so one tool object can take part in several modes. Java initializes them after
		 * super(drawSurface) returns and before the constructor body runs, so they are not null
		 * when the buttons are added.
		 */
		private Tool hoverTool = new HoverTool();
		private Tool tooltipTool = new ProcessMapTooltipTool();
		private Tool keyMappingsTool = new DefaultKeyMappingsTool();
		private Tool changeMouseCursorTool = new ChangeMouseCursorTool();
		private Tool rubberBandSelectionTool = new RubberBandSelectionTool();
		private Tool selectionTool = new ProcessMapSelectionTool();
		private Tool connectionLineShapingTool = new ConnectionLineShapingTool();
		private Tool rectangularDrawElementShapingTool = new ProcessMapRectangularDrawElementShapingTool();
		private Tool draggingTool = new ProcessMapDraggingTool();
		private Tool connectionLineTool = new ProcessMapConnectionLineTool();
		private Tool contextMenuTool = new ProcessMapContextMenuEditTool();
		private Tool clipboardTool = new ProcessMapClipboardTool();
		private Tool zoomTool = new ZoomTool();
		private Tool mouseWheelScrollerTool = new MouseWheelScrollerTool();
		private Tool connectionLineLabelMoverTool = new ConnectionLineLabelMoverTool();
		private Tool elementLabelMoverTool = new ElementLabelMoverTool();
		
		public ProcessMapsToolButtonContainer(DrawSurface drawSurface)
		{
			super(drawSurface);
			
			// add the tool buttons
			addToolButton("Selection", createSelectionToolButton("Selection"));
			// Each connection line type gets its own button and its own
			// ProcessMapConnectionLineTool, built in createConnectionToolButton.
			addToolButton("StandardConnectionLine", createConnectionToolButton(ProcessMapConnectionLineType.Standard));
			addToolButton("CommentsConnectionLine", createConnectionToolButton(ProcessMapConnectionLineType.Comments));
			// Element buttons are keyed by their element type's drag-and-drop identifier, and each
			// is backed by a point-and-click composite.
			addToolButton(ProcessMapElementType.ProcessMapProcessUser.getDragAndDropIdentifier(), createPointAndClickToolButton(ProcessMapElementType.ProcessMapProcessUser));
			addToolButton(ProcessMapElementType.ProcessMapProcess.getDragAndDropIdentifier(), createPointAndClickToolButton(ProcessMapElementType.ProcessMapProcess));
			addToolButton(ProcessMapElementType.ProcessMapProcessGroup.getDragAndDropIdentifier(), createPointAndClickToolButton(ProcessMapElementType.ProcessMapProcessGroup));
			addToolButton(ProcessMapElementType.ProcessMapRoundRectangleType.getDragAndDropIdentifier(), createPointAndClickToolButton(ProcessMapElementType.ProcessMapRoundRectangleType));
			addToolButton(ProcessMapElementType.ProcessMapArrowDownType.getDragAndDropIdentifier(), createPointAndClickToolButton(ProcessMapElementType.ProcessMapArrowDownType));
			addToolButton(ProcessMapElementType.ProcessMapArrowUpType.getDragAndDropIdentifier(), createPointAndClickToolButton(ProcessMapElementType.ProcessMapArrowUpType));
			addToolButton(OrganigramElementType.Frame.getDragAndDropIdentifier(), createPointAndClickToolButton(ProcessMapElementType.Frame));
			addToolButton(ProcessMapElementType.Comment.getDragAndDropIdentifier(), createPointAndClickToolButton(ProcessMapElementType.Comment));
			addToolButton(ProcessMapElementType.RepositoryImage.getDragAndDropIdentifier(), createPointAndClickToolButton(ProcessMapElementType.RepositoryImage));
			addToolButton(ProcessMapElementType.Text.getDragAndDropIdentifier(), createPointAndClickToolButton(ProcessMapElementType.Text));		
		}

		private ToolButton createConnectionToolButton(ProcessMapConnectionLineType connectionLineType)
		{
			// A fresh tool bound to this line type is made on every call, separate from the field
			// of the same name that the selection composite uses.
			Tool connectionLineTool = new ProcessMapConnectionLineTool(connectionLineType);
			
			return createConnectionLineToolButton(
					connectionLineTool,
					connectionLineType.getDragAndDropIdentifier(),
					connectionLineType.getToolIconPath(),									
					connectionLineType.getDisplayName());
		}

		@Override
		protected Tool createCompositeSelectionTool()
		{
			// Holds all sixteen shared tools in the order listed, including the field
			// connectionLineTool, so selection mode also takes part in line drawing, shaping,
			// dragging and label moving.
			return new CompositeTool(new Tool[] {
					hoverTool,
					tooltipTool,
					keyMappingsTool,
					changeMouseCursorTool,
					selectionTool,
					connectionLineShapingTool,
					contextMenuTool,
					rubberBandSelectionTool,
					rectangularDrawElementShapingTool,
					draggingTool,
					connectionLineLabelMoverTool,
					connectionLineTool,
					elementLabelMoverTool,
					clipboardTool,
					zoomTool,
					mouseWheelScrollerTool
			});
		}

		@Override
		protected Tool createCompositeConnectionTool(Tool connectionLineTool)
		{
			// The parameter hides the field, so this composite uses the per-button line tool. It
			// holds ten tools and leaves out cursor changes, rubber-band selection, rectangle
			// shaping, dragging and both label movers.
			return new CompositeTool(new Tool[] {
					hoverTool,
					tooltipTool,
					keyMappingsTool,
					selectionTool,
					connectionLineShapingTool,
					contextMenuTool,
					connectionLineTool,
					clipboardTool,
					zoomTool,
					mouseWheelScrollerTool
			});	
		}

		@Override
		protected Tool createPointAndClickTool(String identifier, String subIdentifier)
		{
			// Only the draw element tool is new on each call, built from identifier and
			// subIdentifier. The other nine tools are the shared instances.
			return new CompositeTool(new Tool[] {
					hoverTool,
					tooltipTool,
					keyMappingsTool,
					changeMouseCursorTool,
					selectionTool,
					contextMenuTool,
					new ProcessMapDrawElementTool(identifier, subIdentifier),
					clipboardTool,
					zoomTool,
					mouseWheelScrollerTool
			});			
		}		
	}
}
