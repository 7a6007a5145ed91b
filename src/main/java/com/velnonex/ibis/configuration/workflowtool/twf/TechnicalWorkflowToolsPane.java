/*
 * Builds the side panel of tool buttons for a workflow draw surface. It holds a base "Tools" group
 * of selection, connection and element buttons, plus one group for each plugin group of the
 * current user, all wrapped in a stripped scroll pane. The inner container creates the individual
 * Tool objects and combines shared instances of them into one CompositeTool for each button kind.
 * The outer pane only decides which of those buttons appear in the base group. When a
 * "TOOLSET_DESTRUCTOR" event arrives, the pane uninstalls every tool and stops observing that
 * subject.
 */
package com.velnonex.ibis.configuration.workflowtool.twf;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.PluginSelector;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.Tool;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonContainer;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonGroup;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonPane;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ChangeMouseCursorTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.CompositeTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ConnectionLineLabelMoverTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.DefaultKeyMappingsTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.DisplacingOthersDuringShapingTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ElementLabelMoverTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.MouseWheelScrollerTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.RectangularDrawElementShapingTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.RubberBandSelectionTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ZoomTool;
import com.velnonex.ibis.configuration.workflowtool.twf.tools.TWFClipboardTool;
import com.velnonex.ibis.configuration.workflowtool.twf.tools.TWFConnectionLineShapingTool;
import com.velnonex.ibis.configuration.workflowtool.twf.tools.TWFConnectionLineTool;
import com.velnonex.ibis.configuration.workflowtool.twf.tools.TWFDraggingTool;
import com.velnonex.ibis.configuration.workflowtool.twf.tools.TWFDrawElementTool;
import com.velnonex.ibis.configuration.workflowtool.twf.tools.TWFEditModeContextMenuTool;
import com.velnonex.ibis.configuration.workflowtool.twf.tools.TWFHoverTool;
import com.velnonex.ibis.configuration.workflowtool.twf.tools.TWFSelectionTool;
import com.velnonex.ibis.configuration.workflowtool.twf.tools.TWFTooltipTool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class TechnicalWorkflowToolsPane extends JPanel implements ObservationObserver {

	/**
	 * Set once in each constructor, before createBaseGroup runs, because that method reads this
	 * container's button fields. It is read again in eventOccurred to uninstall the tools.
	 */
	private TWFToolButtonContainer tools;



	/**
	 * The order of steps matters here: the container must exist before the base group is built, or
	 * reading its button fields would throw a NullPointerException. Passing a null selector means
	 * every plugin name in each allowed group gets a button.
	 */
	public TechnicalWorkflowToolsPane(DrawSurface drawSurface) {
		super(new BorderLayout());
		// Keeps the panel at least 80 pixels wide and 100 high when a parent layout shrinks it.
		setMinimumSize(new Dimension(80, 100));
		tools = getTWFToolButtonContainer(drawSurface);
		// The pane handles this subject once: eventOccurred unregisters it after uninstalling the
		// tools.
		ObservationManager.register("TOOLSET_DESTRUCTOR", this);

		ToolButtonGroup baseGroup = createBaseGroup();
		ArrayList<ToolButtonGroup> pluginToolButtonGroups = createPluginToolButtonGroups(tools, null);

		ToolButtonPane toolButtonPane = new ToolButtonPane();
		toolButtonPane.add(baseGroup);
		toolButtonPane.add(pluginToolButtonGroups);
		// The base group is expanded and plugin groups start collapsed; the listener added next
		// keeps at most one group expanded as the user opens others.
		toolButtonPane.expandOnly(baseGroup);
		toolButtonPane.activateOnlyOneGroupExpandedListener();

		add(ScrollPaneFactory.createStrippedScrollPane(toolButtonPane), BorderLayout.CENTER);
	}

	/**
	 * Same assembly as the single-argument constructor, except that the frame is handed to the
	 * container, which passes it on to the context menu tool.
	 */
	public TechnicalWorkflowToolsPane(DrawSurface drawSurface, JFrame frame) {
		super(new BorderLayout());
		setMinimumSize(new Dimension(80, 100));
		tools = getTWFToolButtonContainer(drawSurface, frame);
		ObservationManager.register("TOOLSET_DESTRUCTOR", this);

		ToolButtonGroup baseGroup = createBaseGroup();
		ArrayList<ToolButtonGroup> pluginToolButtonGroups = createPluginToolButtonGroups(tools, null);

		ToolButtonPane toolButtonPane = new ToolButtonPane();
		toolButtonPane.add(baseGroup);
		toolButtonPane.add(pluginToolButtonGroups);
		toolButtonPane.expandOnly(baseGroup);
		toolButtonPane.activateOnlyOneGroupExpandedListener();

		add(ScrollPaneFactory.createStrippedScrollPane(toolButtonPane), BorderLayout.CENTER);
	}

	/**
	 * The cast holds because both container constructors assign a TWFConnectionLineTool to this
	 * field.
	 */
	public TWFConnectionLineTool getConnectionLineTool() {
		return (TWFConnectionLineTool) this.tools.connectionLineTool;
	}

	/**
	 * Protected factory hook for the one-argument constructor. It runs inside the outer
	 * constructor, so in a subclass override the subclass's own field initializers have not run
	 * yet.
	 */
	protected TWFToolButtonContainer getTWFToolButtonContainer(DrawSurface drawSurface) {
		return new TWFToolButtonContainer(drawSurface);
	}

	/**
	 * Frame-taking variant of the factory hook, used by the two-argument constructor.
	 */
	protected TWFToolButtonContainer getTWFToolButtonContainer(DrawSurface drawSurface, JFrame frame) {
		return new TWFToolButtonContainer(drawSurface, frame);
	}

	/**
	 * For each plugin group of the current user, except "Administration Tools" in any letter case,
	 * creates a group with one point-and-click button for each plugin the selector accepts. A null
	 * selector accepts every plugin. The plugin name serves as the button's identifier and label,
	 * and its scaled icon comes from ImageServer. Example: group "Reports" with plugins A and B
	 * and a selector that accepts only B yields a group holding one button; if the selector
	 * rejects both, no group is returned for "Reports".
	 */
	public static ArrayList<ToolButtonGroup> createPluginToolButtonGroups(
			ToolButtonContainer toolButtonContainer, PluginSelector selector){
		ArrayList<ToolButtonGroup> result = new ArrayList<ToolButtonGroup>();
		for (String pluginGroupName : CurrentUser.getPluginGroups()) {
			// the administration tools group gets no tool buttons
			if (!pluginGroupName.equalsIgnoreCase("Administration Tools")) {
				ToolButtonGroup pluginGroup = new ToolButtonGroup(pluginGroupName);
				boolean pluginAdded = false; //check if at least one plugin was added to this group
				for (String pluginName : CurrentUser.getPluginNames(pluginGroupName)) {
					if (selector == null || selector.select(pluginName)){
						pluginAdded = true;
						pluginGroup.add(toolButtonContainer
								.createPointAndClickToolButton(pluginName, ImageServer.getInstance()
										.getScaledIconForPlugin(pluginName, true), pluginName));
					}
				}
				// Groups in which the selector accepted no plugin are dropped, so an empty header
				// never shows in the pane.
				if (pluginAdded){
					result.add(pluginGroup);//add only if group is not empty
				}
			}
		}
		return result;
	}


	/**
	 * Reacts only to the destructor subject; any other subject is ignored.
	 */
	@Override
	public void eventOccurred(String subject, Object object) {
		if (subject == "TOOLSET_DESTRUCTOR") {
			// Tools are uninstalled before unregistering, so this pane receives no further
			// destructor events for the subject.
			tools.uninstallTools();
			ObservationManager.unregister("TOOLSET_DESTRUCTOR", this);
		}
	}



	/**
	 * The add order is the display order, with the selection button first. The group holds
	 * thirteen of the container's buttons.
	 */
	private ToolButtonGroup createBaseGroup() {
		ToolButtonGroup group = new ToolButtonGroup("Tools");
		group.add(tools.selectionToolButton);
		group.add(tools.connectionToolButton);
		group.add(tools.elSwitchToolButton);
		group.add(tools.elIfToolButton);
		group.add(tools.elWhileToolButton);
		group.add(tools.elRepeatUntilToolButton);
		group.add(tools.elForEachToolButton);
		group.add(tools.elScopeToolButton);
		group.add(tools.transactionScopeButton);
		group.add(tools.partnerManagementButton);
		group.add(tools.framesToolButton);
		group.add(tools.commentsToolButton);
		group.add(tools.textToolButton);
		return group;
	}

	/**
	 * Creates every tool and button for the pane. It overrides the base container's composite
	 * factories so each button kind gets its own CompositeTool, built from tool instances shared
	 * across all buttons.
	 */
	protected class TWFToolButtonContainer extends ToolButtonContainer {

		//tool buttons
		private ToolButton selectionToolButton;
		private ToolButton connectionToolButton;

		private ToolButton framesToolButton;
		private ToolButton commentsToolButton;
		private ToolButton textToolButton;

		private ToolButton transactionScopeButton;

		private ToolButton partnerManagementButton;

		private ToolButton elProcessToolButton;
		private ToolButton elScopeToolButton;
		private ToolButton elSwitchToolButton;
		private ToolButton elIfToolButton;
		private ToolButton elWhileToolButton;
		private ToolButton elRepeatUntilToolButton;
		private ToolButton elForEachToolButton;
		private ToolButton elFlowToolButton;
		private ToolButton elPickToolButton;


		/**
		 * These five tools are created by field initializers, and the same instance goes into
		 * every composite that lists it, so their state is shared by all buttons.
		 */
		protected Tool hoverTool = new TWFHoverTool();
		protected Tool changeMouseCursorTool = new ChangeMouseCursorTool();
		protected Tool rubberBandSelectionTool = new RubberBandSelectionTool();
		protected Tool selectionTool = new TWFSelectionTool();
		protected Tool connectionLineShapingTool = new TWFConnectionLineShapingTool();


		/**
		 * These are assigned in the constructors rather than at declaration, so the context menu
		 * tool can be created through an overridable method and, in one variant, receive the
		 * frame.
		 */
		protected Tool contextMenuTool;
		protected Tool draggingTool;
		protected Tool connectionLineTool;
		protected Tool displaceOthersDuringShapingTool;
		protected Tool rectangularDrawElementShapingTool;
		protected Tool clipboardTool;
		protected Tool keyMappingsTool;
		protected Tool zoomTool;
		protected Tool tooltipTool;
		protected Tool mouseWheelScrollerTool;
		protected Tool connectionLineLabelMoverTool;
		protected Tool elementLabelMoverTool;


		/**
		 * All tool fields are assigned before any button is created, so they are already set when
		 * button creation uses them; connectionLineTool is passed in explicitly.
		 */
		public TWFToolButtonContainer(DrawSurface drawSurface) {
			super(drawSurface);

			// the context menu tool is created first through an overridable method
			contextMenuTool = createContextToolMenu();
			draggingTool = new TWFDraggingTool();
			connectionLineTool = new TWFConnectionLineTool();
			displaceOthersDuringShapingTool = new DisplacingOthersDuringShapingTool();
			rectangularDrawElementShapingTool = new RectangularDrawElementShapingTool();
			clipboardTool = new TWFClipboardTool();
			keyMappingsTool = new DefaultKeyMappingsTool();
			zoomTool = new ZoomTool();
			tooltipTool = new TWFTooltipTool();
			mouseWheelScrollerTool = new MouseWheelScrollerTool();
			connectionLineLabelMoverTool = new ConnectionLineLabelMoverTool();
			elementLabelMoverTool = new ElementLabelMoverTool();

			// Both buttons get an empty string for the last argument.
			selectionToolButton = createSelectionToolButton("");
			connectionToolButton =  createConnectionLineToolButton(connectionLineTool, "");

			// Each element type gets its own point-and-click button; createPointAndClickTool
			// supplies the composite behind it.
			framesToolButton = createPointAndClickToolButton(TWFElementType.Frame);
			commentsToolButton = createPointAndClickToolButton(TWFElementType.Comment);
			textToolButton = createPointAndClickToolButton(TWFElementType.Text);

			// elements
			elProcessToolButton = createPointAndClickToolButton(TWFElementType.ElProcess);
			elScopeToolButton = createPointAndClickToolButton(TWFElementType.ElScope);
			elIfToolButton = createPointAndClickToolButton(TWFElementType.ElIf);
			elWhileToolButton = createPointAndClickToolButton(TWFElementType.ElWhile);
			elRepeatUntilToolButton = createPointAndClickToolButton(TWFElementType.ElRepeatUntil);
			elForEachToolButton = createPointAndClickToolButton(TWFElementType.ElForEach);
			elFlowToolButton = createPointAndClickToolButton(TWFElementType.ElFlow);
			elPickToolButton = createPointAndClickToolButton(TWFElementType.ElPick);
			elSwitchToolButton = createPointAndClickToolButton(TWFElementType.ElSwitch);

			partnerManagementButton = createPointAndClickToolButton(TWFElementType.PartnerManagement);
			transactionScopeButton = createPointAndClickToolButton(TWFElementType.TransactionScope);

		}

		/**
		 * Mirrors the one-argument constructor, differing only in passing the frame to
		 * createContextToolMenu.
		 */
		public TWFToolButtonContainer(DrawSurface drawSurface, JFrame frame) {
			super(drawSurface);

			// the context menu tool is created first through an overridable method
			contextMenuTool = createContextToolMenu(frame);
			draggingTool = new TWFDraggingTool();
			connectionLineTool = new TWFConnectionLineTool();
			displaceOthersDuringShapingTool = new DisplacingOthersDuringShapingTool();
			rectangularDrawElementShapingTool = new RectangularDrawElementShapingTool();
			clipboardTool = new TWFClipboardTool();
			keyMappingsTool = new DefaultKeyMappingsTool();
			zoomTool = new ZoomTool();
			tooltipTool = new TWFTooltipTool();
			mouseWheelScrollerTool = new MouseWheelScrollerTool();
			connectionLineLabelMoverTool = new ConnectionLineLabelMoverTool();
			elementLabelMoverTool = new ElementLabelMoverTool();

			selectionToolButton = createSelectionToolButton("");
			connectionToolButton =  createConnectionLineToolButton(connectionLineTool, "");

			framesToolButton = createPointAndClickToolButton(TWFElementType.Frame);
			commentsToolButton = createPointAndClickToolButton(TWFElementType.Comment);
			textToolButton = createPointAndClickToolButton(TWFElementType.Text);

			// elements
			elProcessToolButton = createPointAndClickToolButton(TWFElementType.ElProcess);
			elScopeToolButton = createPointAndClickToolButton(TWFElementType.ElScope);
			elIfToolButton = createPointAndClickToolButton(TWFElementType.ElIf);
			elWhileToolButton = createPointAndClickToolButton(TWFElementType.ElWhile);
			elRepeatUntilToolButton = createPointAndClickToolButton(TWFElementType.ElRepeatUntil);
			elForEachToolButton = createPointAndClickToolButton(TWFElementType.ElForEach);
			elFlowToolButton = createPointAndClickToolButton(TWFElementType.ElFlow);
			elPickToolButton = createPointAndClickToolButton(TWFElementType.ElPick);
			elSwitchToolButton = createPointAndClickToolButton(TWFElementType.ElSwitch);

			partnerManagementButton = createPointAndClickToolButton(TWFElementType.PartnerManagement);
			transactionScopeButton = createPointAndClickToolButton(TWFElementType.TransactionScope);

		}


		/**
		 * The composite for the selection button lists every tool this container holds, including
		 * rubber-band selection, dragging, shaping, label movers and the connection line tool, so
		 * all editing gestures are available in selection mode.
		 */
		@Override
		protected Tool createCompositeSelectionTool() {
			return new CompositeTool(new Tool[] { hoverTool,
					tooltipTool,
					keyMappingsTool, changeMouseCursorTool, rubberBandSelectionTool,
					selectionTool, connectionLineShapingTool, contextMenuTool,
					displaceOthersDuringShapingTool, rectangularDrawElementShapingTool,

					draggingTool, connectionLineLabelMoverTool, connectionLineTool,
					elementLabelMoverTool,
					clipboardTool, zoomTool, mouseWheelScrollerTool });
		}

		/**
		 * The parameter shadows the field of the same name, so the composite uses whichever tool
		 * the caller passes. It omits rubber-band selection, dragging, shaping, the label movers
		 * and the mouse cursor tool.
		 */
		@Override
		protected Tool createCompositeConnectionTool(Tool connectionLineTool) {
			return new CompositeTool(new Tool[] { hoverTool, tooltipTool,
					keyMappingsTool, selectionTool, connectionLineShapingTool,
					contextMenuTool,
					connectionLineTool,
					clipboardTool, zoomTool, mouseWheelScrollerTool });
		}



		/**
		 * A new TWFDrawElementTool is created on each call with the given identifiers, while the
		 * surrounding tools are the shared instances. This serves both element-type buttons and
		 * the plugin buttons built in createPluginToolButtonGroups.
		 */
		@Override
		protected Tool createPointAndClickTool(String identifier, String subIdentifier) {
			return new CompositeTool(new Tool[] { hoverTool, tooltipTool, keyMappingsTool,
					changeMouseCursorTool, selectionTool,
					contextMenuTool,
					new TWFDrawElementTool(identifier, subIdentifier),
					clipboardTool, zoomTool, mouseWheelScrollerTool });
		}

		/**
		 * Overridable hook called from the one-argument container constructor before the other
		 * tools are created.
		 */
		protected Tool createContextToolMenu() {
			return new TWFEditModeContextMenuTool();
		}

		/**
		 * Frame-taking variant of the hook, called from the two-argument constructor.
		 */
		protected Tool createContextToolMenu(JFrame frame) {
			return new TWFEditModeContextMenuTool(frame);
		}

	}

}
