/*
 * Supplies the tool palette for editing organigram diagrams on a DrawSurface. The pane overrides
 * the factory hook to build an OrganigramToolButtonContainer. That container creates one instance
 * of each interaction tool and registers a selection button, a connection-line button and one
 * point-and-click button per organigram element type. It combines the shared tool instances into
 * CompositeTool sets for selection, connection and element placement. getConnectionLineTool
 * reaches into that container for its connection tool, and getLastUsedProfile looks up the stored
 * tool profile for the current user.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram;

import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractToolsPane;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.Tool;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonContainer;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ChangeMouseCursorTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ClipboardTool;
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
import com.velnonex.ibis.configuration.workflowtool.organigram.tools.OrganigramConnectionLineTool;
import com.velnonex.ibis.configuration.workflowtool.organigram.tools.OrganigramContextMenuEditTool;
import com.velnonex.ibis.configuration.workflowtool.organigram.tools.OrganigramDraggingTool;
import com.velnonex.ibis.configuration.workflowtool.organigram.tools.OrganigramDrawElementTool;
import com.velnonex.ibis.configuration.workflowtool.organigram.tools.OrganigramTooltipTool;

public class OrganigramToolsPane extends AbstractToolsPane {

    public OrganigramToolsPane(DrawSurface drawSurface) {
        super(drawSurface);
    }

    /**
     * Casts the container to OrganigramToolButtonContainer, which holds as long as
     * createToolButtonContainer returns that type; a subclass returning another container would
     * make this throw ClassCastException. The second cast holds because the field is initialised
     * with an OrganigramConnectionLineTool and never reassigned. Reading the private field is
     * allowed because the container is an inner class of this pane.
     */
    public OrganigramConnectionLineTool getConnectionLineTool() {
        return (OrganigramConnectionLineTool) ((OrganigramToolButtonContainer) getToolButtonsContainer()).connectionLineTool;
    }

    @Override
    protected ToolButtonContainer createToolButtonContainer(DrawSurface drawSurface) {
        return new OrganigramToolButtonContainer(drawSurface);
    }

    /**
     * Asks the ToolProfilesManager singleton for the current user's last used profile, keyed by
     * the designer name and the LastOrganigramToolProfile option.
     */
    @Override
    public ToolProfilesManager.ToolProfile getLastUsedProfile() {
        return ToolProfilesManager.getInstance().getCurrentUsersLastUsedProfile("Organigram Designer",
                WorkbenchDiagramDesignerOptions.LastOrganigramToolProfile);
    }

    /**
     * Holds one instance of every tool used by the organigram editor. The same instances are
     * shared by the composites built below, so any state a tool keeps is seen in each mode that
     * includes it. Only the element-drawing tool is created anew, on each call to
     * createPointAndClickTool.
     */
    protected class OrganigramToolButtonContainer extends ToolButtonContainer {
        private Tool hoverTool = new HoverTool();
        private Tool tooltipTool = new OrganigramTooltipTool();
        private Tool changeMouseCursorTool = new ChangeMouseCursorTool();
        private Tool rubberBandSelectionTool = new RubberBandSelectionTool();
        private Tool selectionTool = new SelectionTool();
        private Tool contextMenuTool = new OrganigramContextMenuEditTool();
        private Tool draggingTool = new OrganigramDraggingTool();
        /**
         * Also read by getConnectionLineTool in the outer pane and passed to the connection-line
         * button below, so both refer to this one instance.
         */
        private Tool connectionLineTool = new OrganigramConnectionLineTool();
        private Tool connectionLineShapingTool = new ConnectionLineShapingTool();
        private Tool rectangularDrawElementShapingTool = new RectangularDrawElementShapingTool();
        private Tool clipboardTool = new ClipboardTool();
        private Tool keyMappingsTool = new DefaultKeyMappingsTool();
        private Tool zoomTool = new ZoomTool();
        private Tool mouseWheelScrollerTool = new MouseWheelScrollerTool();
        private Tool connectionLineLabelMoverTool = new ConnectionLineLabelMoverTool();
        private Tool elementLabelMoverTool = new ElementLabelMoverTool();

        public OrganigramToolButtonContainer(DrawSurface drawSurface) {
            // The body runs after super returns and after all field initialisers, so every tool
            // field passed to the button factories below is already set.
            super(drawSurface);
            addToolButton("Selection", createSelectionToolButton("Selection"));
            //line
            addToolButton("ConnectionLine", createConnectionLineToolButton(connectionLineTool, ""));
            //organigram elements
            addToolButton(OrganigramElementType.OrgUnit.getDragAndDropIdentifier(),
                    createPointAndClickToolButton(OrganigramElementType.OrgUnit));
            addToolButton(OrganigramElementType.OrgRole.getDragAndDropIdentifier(),
                    createPointAndClickToolButton(OrganigramElementType.OrgRole));
            addToolButton(OrganigramElementType.OrgChiefRole.getDragAndDropIdentifier(),
                    createPointAndClickToolButton(OrganigramElementType.OrgChiefRole));
            addToolButton(OrganigramElementType.OrgPerson.getDragAndDropIdentifier(),
                    createPointAndClickToolButton(OrganigramElementType.OrgPerson));
            addToolButton(OrganigramElementType.OrgSubstitutePerson.getDragAndDropIdentifier(),
                    createPointAndClickToolButton(OrganigramElementType.OrgSubstitutePerson));
            addToolButton(OrganigramElementType.Frame.getDragAndDropIdentifier(),
                    createPointAndClickToolButton(OrganigramElementType.Frame));
            addToolButton(OrganigramElementType.Comment.getDragAndDropIdentifier(),
                    createPointAndClickToolButton(OrganigramElementType.Comment));
            addToolButton(OrganigramElementType.RepositoryImage.getDragAndDropIdentifier(),
                    createPointAndClickToolButton(OrganigramElementType.RepositoryImage));
            addToolButton(OrganigramElementType.Text.getDragAndDropIdentifier(),
                    createPointAndClickToolButton(OrganigramElementType.Text));
        }

        /**
         * Selection mode combines all sixteen shared tools, including rubber-band selection,
         * dragging, both shaping tools, both label movers and the connection-line tool.
         */
        @Override
        protected Tool createCompositeSelectionTool() {
            return new CompositeTool(new Tool[] { this.hoverTool, this.tooltipTool, this.keyMappingsTool,
                    this.changeMouseCursorTool, this.rubberBandSelectionTool,
                    this.selectionTool, this.connectionLineShapingTool, this.contextMenuTool,
                    this.rectangularDrawElementShapingTool, this.draggingTool, this.connectionLineLabelMoverTool,
                    this.connectionLineTool, this.elementLabelMoverTool, this.clipboardTool, this.zoomTool,
                    this.mouseWheelScrollerTool });
        }

        /**
         * The parameter connectionLineTool shadows the field of the same name, so this composite
         * uses whichever tool the caller passes rather than the container's own field. The set
         * leaves out cursor changing, rubber-band selection, dragging, element shaping and both
         * label movers.
         */
        @Override
        protected Tool createCompositeConnectionTool(Tool connectionLineTool) {
            return new CompositeTool(new Tool[] { this.hoverTool, this.tooltipTool, this.keyMappingsTool,
                    this.selectionTool, this.connectionLineShapingTool, this.contextMenuTool, connectionLineTool,
                    this.clipboardTool, this.zoomTool, this.mouseWheelScrollerTool });
        }

        /**
         * Builds a fresh OrganigramDrawElementTool for the given identifier and subIdentifier on
         * every call, while the other nine tools are the shared instances. The set has no
         * rubber-band, dragging, shaping, label-moving or connection-line tool.
         */
        @Override
        protected Tool createPointAndClickTool(String identifier, String subIdentifier) {
            return new CompositeTool(new Tool[] { this.hoverTool, this.tooltipTool, this.keyMappingsTool,
                    this.changeMouseCursorTool, this.selectionTool,
                    this.contextMenuTool, new OrganigramDrawElementTool(identifier, subIdentifier), this.clipboardTool,
                    this.zoomTool, this.mouseWheelScrollerTool });
        }
    }
}
