/*
 * Builds the tool palette for the system diagram designer. The pane hands button creation to its
 * inner container, which creates one instance of each tool and registers buttons in a fixed order:
 * selection, connection line, then one point-and-click button for each of the eleven element types
 * in SystemDiagramElementType.availableValues. The container's overrides then combine those shared
 * tool instances into the composite tool each mode runs, so all modes act through the same hover,
 * tooltip, selection, clipboard and zoom objects. getConnectionLineTool reaches into that
 * container and so relies on it being the one createToolButtonContainer returned.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram;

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
import com.velnonex.ibis.configuration.workflowtool.designer.tools.RectangularDrawElementShapingTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.RubberBandSelectionTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.SelectionTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ZoomTool;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.tools.SystemDiagramClipboardTool;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.tools.SystemDiagramConnectionLineTool;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.tools.SystemDiagramContextMenuEditTool;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.tools.SystemDiagramDraggingTool;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.tools.SystemDiagramDrawElementTool;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.tools.SystemDiagramTooltipTool;

/**
 * Tools pane for the system diagram with its own set of tools
 *
 */
public class SystemDiagramToolsPane extends AbstractToolsPane {

	/**
	 * The draw surface is handed on unchanged; the container that builds the tools is supplied by
	 * the createToolButtonContainer override.
	 */
	public SystemDiagramToolsPane( DrawSurface drawModel ){
		super( drawModel );
	}
	
	/**
	 * @return Kindly casted (short cut) {@link SystemDiagramConnectionLineTool}
	 */
	public SystemDiagramConnectionLineTool getConnectionLineTool(){
		// Two casts are needed: the container to reach its private field, and the field, typed
		// Tool, to the concrete tool. Both hold while createToolButtonContainer returns this inner
		// class and its constructor assigns a SystemDiagramConnectionLineTool.
		return (SystemDiagramConnectionLineTool) ((SystemDiagramToolButtonContainer) this.getToolButtonsContainer()).connectionLineTool;
	}
	
	/**
	 * Hook that makes the base pane use the system-diagram tool set instead of a generic one.
	 */
	@Override
	protected ToolButtonContainer createToolButtonContainer( DrawSurface drawSurface ){
		return new SystemDiagramToolButtonContainer( drawSurface );
	}

    @Override
    public ToolProfilesManager.ToolProfile getLastUsedProfile() {
        // Looks up the current user's last profile under the designer name and the system diagram
        // option key, so this diagram type remembers its profile apart from the other designers.
        return ToolProfilesManager.getInstance().getCurrentUsersLastUsedProfile(
                "System Diagram Designer",
                WorkbenchDiagramDesignerOptions.LastSystemDiagramToolProfile );
    }

		
	/**
	 * A small tool button factory class
	 *
	 */
	protected class SystemDiagramToolButtonContainer extends ToolButtonContainer 
	{		
		/**
		 * One instance per tool, shared by every composite built from this container, so state
		 * held by a tool such as the current selection carries over when the user switches between
		 * modes.
		 */
		private Tool hoverTool, tooltipTool, changeMouseCursorTool, rubberBandSelectionTool, selectionTool, contextMenuTool, draggingTool, connectionLineTool,
					connectionLineShapingTool, rectangularDrawElementShapingTool, clipboardTool, keyMappingsTool, zoomTool,
					mouseWheelScrollerTool, connectionLineLabelMoverTool, elementLabelMoverTool;
		
		/**
		 * All tool fields are filled before any button is added, because the composite factory
		 * methods below read them and would otherwise pass null tools into a CompositeTool.
		 */
		public SystemDiagramToolButtonContainer( DrawSurface drawModel ){
			super( drawModel );
			
			// instanciate tools
			this.hoverTool = new HoverTool();
			this.tooltipTool = new SystemDiagramTooltipTool();
			this.changeMouseCursorTool = new ChangeMouseCursorTool();
			this.rubberBandSelectionTool = new RubberBandSelectionTool();
			this.selectionTool = new SelectionTool();
			this.contextMenuTool = new SystemDiagramContextMenuEditTool();
			this.draggingTool = new SystemDiagramDraggingTool();
			this.connectionLineTool = new SystemDiagramConnectionLineTool();
			this.connectionLineShapingTool = new ConnectionLineShapingTool();
			this.rectangularDrawElementShapingTool = new RectangularDrawElementShapingTool();
			this.clipboardTool = new SystemDiagramClipboardTool();
			this.keyMappingsTool = new DefaultKeyMappingsTool();
			this.zoomTool = new ZoomTool();
			this.mouseWheelScrollerTool = new MouseWheelScrollerTool();
			this.connectionLineLabelMoverTool = new ConnectionLineLabelMoverTool();
			this.elementLabelMoverTool = new ElementLabelMoverTool();
			
			// add all tool buttons
			this.addToolButton( "Selection", this.createSelectionToolButton( "Selection" ) );
			// The container's own connectionLineTool is passed in, the same object
			// getConnectionLineTool returns and createCompositeSelectionTool includes.
			this.addToolButton( "ConnectionLine", this.createConnectionLineToolButton( this.connectionLineTool, "" ) );
            // Each element button is keyed by the type's drag-and-drop identifier and built from
            // the type itself, so a new type in SystemDiagramElementType shows no button unless a
            // matching call is added here.
            this.addToolButton(SystemDiagramElementType.Partner.
                getDragAndDropIdentifier(), this.createPointAndClickToolButton(SystemDiagramElementType.Partner));
            this.addToolButton(SystemDiagramElementType.VelnonexIS.
                getDragAndDropIdentifier(), this.createPointAndClickToolButton(SystemDiagramElementType.VelnonexIS));
            this.addToolButton(SystemDiagramElementType.VelnonexRC.
                getDragAndDropIdentifier(), this.createPointAndClickToolButton(SystemDiagramElementType.VelnonexRC));
            this.addToolButton(SystemDiagramElementType.ExtSystem.
                getDragAndDropIdentifier(), this.createPointAndClickToolButton(SystemDiagramElementType.ExtSystem));
            this.addToolButton(SystemDiagramElementType.UserTask.
                getDragAndDropIdentifier(), this.createPointAndClickToolButton(SystemDiagramElementType.UserTask));
            this.addToolButton(SystemDiagramElementType.CommunicationCloud.
                getDragAndDropIdentifier(), this.createPointAndClickToolButton(SystemDiagramElementType.CommunicationCloud));
            this.addToolButton(SystemDiagramElementType.Firewall.
                getDragAndDropIdentifier(), this.createPointAndClickToolButton(SystemDiagramElementType.Firewall));
			// Frame is registered under the identifier "Label", not "Frame", because its key is
			// taken from the type's drag-and-drop identifier.
			this.addToolButton( SystemDiagramElementType.Frame.getDragAndDropIdentifier(),
					this.createPointAndClickToolButton( SystemDiagramElementType.Frame ) );
			this.addToolButton( SystemDiagramElementType.Comment.getDragAndDropIdentifier(),
					this.createPointAndClickToolButton( SystemDiagramElementType.Comment ) );
            this.addToolButton( SystemDiagramElementType.RepositoryImage.getDragAndDropIdentifier(),
                    this.createPointAndClickToolButton( SystemDiagramElementType.RepositoryImage ) );
            this.addToolButton( SystemDiagramElementType.Text.getDragAndDropIdentifier(),
                    this.createPointAndClickToolButton( SystemDiagramElementType.Text ) );
		}
		
		/**
		 * Creates composite tool, which is used as default tool 
		 * for drag and drop nodes
		 */
		@Override
		protected Tool createCompositeSelectionTool(){
			// The default mode combines every shared tool, including the connection line,
			// dragging, shaping and label-mover tools, so elements can be moved, reshaped and
			// connected without changing buttons.
			return new CompositeTool( new Tool[]{
					this.hoverTool, this.tooltipTool, this.keyMappingsTool, this.changeMouseCursorTool, this.rubberBandSelectionTool, this.selectionTool,
					this.connectionLineShapingTool, this.contextMenuTool, this.rectangularDrawElementShapingTool, this.draggingTool,
					this.connectionLineLabelMoverTool, this.connectionLineTool, this.elementLabelMoverTool,  this.clipboardTool, this.zoomTool, this.mouseWheelScrollerTool
			} );	
		}
		
		/**
		 * Creates a composite connectionline tool, which is used as default
		 * tool when drawing new nodes
		 * @param connectionLineTool This tool will be used for drawing
		 */
		@Override
		protected Tool createCompositeConnectionTool( Tool connectionLineTool ){
			// Uses the tool passed in rather than the field, and leaves out rubber-band selection,
			// dragging, shaping and the cursor tool, so while drawing a connection those gestures
			// are not handled.
			return new CompositeTool( new Tool[]{
					this.hoverTool, this.tooltipTool, this.keyMappingsTool, this.selectionTool, this.contextMenuTool,
					connectionLineTool, this.clipboardTool, this.zoomTool, this.mouseWheelScrollerTool
			} );
		}
		
		/**
		 * Create Point & Click tool which allows drawing new elements
		 * by just clicking on the canvas
		 * @param elementType - The draw element type
		 * @param name - The (element type specific) name of the new drawn element
		 * @return Point&Click tool
		 */
		@Override
		protected Tool createPointAndClickTool( String elementType, String name ) {
			// The draw tool is created fresh on each call with the given type and name, while all
			// other tools are the shared instances; dragging and shaping are left out of this
			// mode.
			return new CompositeTool( new Tool[]{
					this.hoverTool, this.tooltipTool, this.keyMappingsTool, this.changeMouseCursorTool,
					this.selectionTool, this.contextMenuTool,
					new SystemDiagramDrawElementTool( elementType, name ), this.clipboardTool, this.zoomTool, this.mouseWheelScrollerTool } );
		}

	}
}
