/*
 * Builds the tool palette for the constraints diagram designer. The pane only supplies the nested
 * ConstraintsDiagramToolButtonContainer, which creates one set of tool instances and a button for
 * each action. Those are a selection button, one connection button for each of four line types and
 * one point-and-click button for each of five element types. Each button is bound to a
 * CompositeTool that the container's overridden factory methods assemble from the shared
 * instances. The pane also exposes the container's shared connection line tool and looks up the
 * user's last tool profile under the resource diagram designer key.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.tools.ConstraintsDiagramClipboardTool;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.tools.ConstraintsDiagramConnectionLineTool;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.tools.ConstraintsDiagramContextMenuEditTool;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.tools.ConstraintsDiagramDraggingTool;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.tools.ConstraintsDiagramTooltipTool;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.tools.ConstraintsDrawElementTool;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractToolsPane;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.Tool;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonContainer;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ChangeMouseCursorTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.CompositeTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ConnectionLineLabelMoverTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ConnectionLineShapingTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.DefaultKeyMappingsTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.HoverTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.MouseWheelScrollerTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.RectangularDrawElementShapingTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.RubberBandSelectionTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.SelectionTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ZoomTool;

/**
 * The pane adds no state of its own; everything it returns comes from the container built in
 * createToolButtonContainer.
 */
public class ConstraintsDiagramToolsPane extends AbstractToolsPane {

	/**
	 * ToolButtonContainer for the tools in the ConstraintsDiagram designer.
	 * <br>
	 * Creates all tools, the tool buttons and the tool composites:
	 * <ul>
	 * <li>selection composite, handling selection, shaping and moving of
	 * elements</li>
	 * <li>connection composite, drawing connection lines of a given type</li>
	 * <li>point-and-click composite, creating new draw elements</li>
	 * </ul>
	 */
	public static class ConstraintsDiagramToolButtonContainer extends ToolButtonContainer {

		/**
		 * These tools are created once per container and the same instances go into several
		 * composites, so any state a tool keeps is shared by every button that uses it.
		 */
		private final Tool hoverTool = new HoverTool();
		private final Tool tooltipTool = new ConstraintsDiagramTooltipTool();
		private final Tool changeMouseCursorTool = new ChangeMouseCursorTool();
		private final Tool rubberBandSelectionTool = new RubberBandSelectionTool();
		private final Tool selectionTool = new SelectionTool();
		private final Tool contextMenuTool = new ConstraintsDiagramContextMenuEditTool();
		private final Tool draggingTool = new ConstraintsDiagramDraggingTool();
		/**
		 * This shared connection line tool is the one placed in the selection composite and
		 * returned by getConnectionLineTool; the four typed connection buttons each get their own
		 * new instance instead.
		 */
		private final Tool connectionLineTool = new ConstraintsDiagramConnectionLineTool();
		private final Tool connectionLineShapingTool = new ConnectionLineShapingTool();
		private final Tool rectangularDrawElementShapingTool = new RectangularDrawElementShapingTool();
		private final Tool clipboardTool = new ConstraintsDiagramClipboardTool();
		private final Tool keyMappingsTool = new DefaultKeyMappingsTool();
		private final Tool zoomTool = new ZoomTool();
		private final Tool mouseWheelScrollerTool = new MouseWheelScrollerTool();
		private final Tool connectionLineLabelMoverTool = new ConnectionLineLabelMoverTool();

		/**
		 * Constructor
		 * @param drawSurface Reference to the draw surface
		 */
		public ConstraintsDiagramToolButtonContainer(DrawSurface drawSurface) {
			// Field initializers run only after super(drawSurface) returns, so the composite
			// factory methods find the shared tools set only when they are called after that
			// point, as they are by the button creation below.
			super(drawSurface);
			// Selection Tool Button
			this.addToolButton("Selection", createSelectionToolButton(
					"Selection"));
			// Generalization Tool Button
			this.addToolButton(
					"Generalization",
					this.createConnectionLineToolButton(
							new ConstraintsDiagramConnectionLineTool("generalization"),
							"generalization",
							"22x22/colored/BOD-tool_generalization_22.png",
							BasePanel.getLangString("DiagramGeneralizationToolTooltip")));
			// Association Tool Button
			this.addToolButton(
					"Association",
					this.createConnectionLineToolButton(
							new ConstraintsDiagramConnectionLineTool("association"),
							"association",
							"22x22/colored/BOD-tool_association_22.png",
							BasePanel.getLangString("DiagramAssociationToolTooltip")));
			// Aggregation Tool Button
			this.addToolButton(
					"Aggregation",
					this.createConnectionLineToolButton(
							new ConstraintsDiagramConnectionLineTool("aggregation"),
							"aggregation",
							"22x22/colored/BOD-tool_aggregation_22.png",
							BasePanel.getLangString("DiagramAggregationToolTooltip")));
			// Composition Tool Button
			this.addToolButton(
					"Composition",
					this.createConnectionLineToolButton(
							new ConstraintsDiagramConnectionLineTool("composition"),
							"composition",
							"22x22/colored/BOD-tool_composition_22.png",
							BasePanel.getLangString("DiagramCompositionToolTooltip")));
			// Class Tool Button
			this.addToolButton(ConstraintsDiagramElementTyp.Clazz.getDragAndDropIdentifier(),
					this.createPointAndClickToolButton(ConstraintsDiagramElementTyp.Clazz));
			// Frame Tool Button
			this.addToolButton(ConstraintsDiagramElementTyp.Frame.getDragAndDropIdentifier(),
					this.createPointAndClickToolButton(ConstraintsDiagramElementTyp.Frame));

			// Comment Tool Button
			this.addToolButton(ConstraintsDiagramElementTyp.Comment.getDragAndDropIdentifier(),
					this.createPointAndClickToolButton(ConstraintsDiagramElementTyp.Comment));
			// RepositoryImage Tool Button
			this.addToolButton(ConstraintsDiagramElementTyp.RepositoryImage.getDragAndDropIdentifier(),
					this.createPointAndClickToolButton(ConstraintsDiagramElementTyp.RepositoryImage));
			// Text Tool Button
			this.addToolButton(ConstraintsDiagramElementTyp.Text.getDragAndDropIdentifier(),
					this.createPointAndClickToolButton(ConstraintsDiagramElementTyp.Text));
		}

		/**
		 * Used for the selection button, so this composite combines selecting, rubber-band
		 * selection, shaping, dragging and label moving with general tools.
		 */
		@Override
		protected Tool createCompositeSelectionTool() {
			// All fifteen shared tools are included, so plain selection mode can also reshape and
			// drag elements and draw connection lines with the shared connection tool.
			return new CompositeTool(new Tool[] { this.hoverTool, this.tooltipTool, this.keyMappingsTool,
					this.changeMouseCursorTool, this.rubberBandSelectionTool, this.selectionTool,
					this.connectionLineShapingTool, this.contextMenuTool, this.rectangularDrawElementShapingTool,
					this.draggingTool, this.connectionLineLabelMoverTool, this.connectionLineTool,
					this.clipboardTool, this.zoomTool, this.mouseWheelScrollerTool });
		}

		/**
		 * The connection line tool passed in is one of the typed instances from the constructor,
		 * for example the one built with "association".
		 */
		@Override
		protected Tool createCompositeConnectionTool(Tool connectionLineTool) {
			// The passed tool takes the place of the shared connection tool; cursor change, rubber
			// band, rectangle shaping, dragging and label moving are left out, so ten tools
			// remain.
			return new CompositeTool(new Tool[] { this.hoverTool, this.tooltipTool, this.keyMappingsTool,
					this.selectionTool, this.connectionLineShapingTool,
					this.contextMenuTool, connectionLineTool, this.clipboardTool, this.zoomTool, this.mouseWheelScrollerTool });
		}

		/**
		 * The identifier arrives from a point-and-click button, for example the drag-and-drop
		 * identifier of ConstraintsDiagramElementTyp.Clazz.
		 */
		@Override
		protected Tool createPointAndClickTool(String identifier, String subIdentifier) {
			// A new ConstraintsDrawElementTool is created on each call with the given identifier
			// and subIdentifier. Shaping, dragging, rubber band and connection tools are absent,
			// so this mode only creates elements while keeping selection, context menu, clipboard
			// and view tools.
			return new CompositeTool(new Tool[] { this.hoverTool,
					this.tooltipTool, this.keyMappingsTool, this.changeMouseCursorTool, this.selectionTool,
					this.contextMenuTool, new ConstraintsDrawElementTool(identifier, subIdentifier),
					this.clipboardTool, this.zoomTool, this.mouseWheelScrollerTool });
		}
	}

	public ConstraintsDiagramToolsPane(DrawSurface drawSurface) {
		super(drawSurface);
	}

	/**
	 * Getter for ConstraintsDiagramConnectionLineTool
	 * @return ConstraintsDiagramConnectionLineTool
	 */
	public ConstraintsDiagramConnectionLineTool getConnectionLineTool() {
		// The cast succeeds only while getToolButtonsContainer returns the container created
		// below; otherwise a ClassCastException is thrown.
		return (ConstraintsDiagramConnectionLineTool) ((ConstraintsDiagramToolButtonContainer) getToolButtonsContainer()).connectionLineTool;
	}

	@Override
	protected ToolButtonContainer createToolButtonContainer(DrawSurface drawSurface) {
		// Supplies the constraints-specific container, which is what makes the cast in
		// getConnectionLineTool valid.
		return new ConstraintsDiagramToolButtonContainer(drawSurface);
	}

	@Override
	public ToolProfilesManager.ToolProfile getLastUsedProfile() {
		// The profile is stored for the current user under the "Resource Diagram Designer" name
		// and the LastResourceDiagramToolProfile option.
		return ToolProfilesManager.getInstance().getCurrentUsersLastUsedProfile("Resource Diagram Designer",
				WorkbenchDiagramDesignerOptions.LastResourceDiagramToolProfile);
	}

}
