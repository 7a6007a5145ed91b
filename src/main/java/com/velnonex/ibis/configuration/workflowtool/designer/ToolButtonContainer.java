package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.configuration.ui.components.RolloverButton;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISToolBarHelper;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager;
import com.velnonex.ibis.utils.property.type.SelectProperty;

import java.awt.Font;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Hashtable;
import java.util.TooManyListenersException;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * Multiple {@link ToolButton}s, each having its own {@link Tool}. Can activate a tool on a drawsurface. Supports drag-n-drop
 * 
 * 
 */
public abstract class ToolButtonContainer implements ToolListener {
	private DrawSurface drawSurface;
	private Tool currentTool;
	private ButtonGroup buttonGroup;
	/**
	 * When true, finishing a tool re-clicks the default button. Each click sets it again from the
	 * Ctrl modifier in fireActionPerformed.
	 */
	private boolean resetToolAfterUsage;
	private ToolButton defaultButton;
	/**
	 * Keyed by tool identifier. A Hashtable throws NullPointerException on a null key or value.
	 */
	private Hashtable<String, ToolButton> toolButtons;
	private static final String TOOL_BUTTON_NAME_PREFIX = "ConfigurationSuite.Designer.TechnicalWorkflowToolsPane.ToolButton.";

	/**
	 * Read once when the class loads.
	 */
	private static final String OS_NAME = System.getProperty("os.name").toLowerCase();

	/**
	 * @param drawSurface
	 */
	public ToolButtonContainer(final DrawSurface drawSurface) {
		this.drawSurface = drawSurface;
		this.currentTool = null;
		this.buttonGroup = new ButtonGroup();
		this.resetToolAfterUsage = true;
		this.defaultButton = null;
		this.toolButtons = new Hashtable<String, ToolButton>();
	}

	/**
	 * @return true if a tool button is registered for the passed {@link ToolProfilesManager.Tool}, false otherwise
	 */
	public boolean existsToolButtonFor(final ToolProfilesManager.Tool tool) {
		// The create methods do not fill this table; a button is found here only after
		// addToolButton with the same identifier.
		return toolButtons.containsKey(tool.getIdentifier());
	}

	/**
	 * @return the tool button registered for the passed {@link ToolProfilesManager.Tool}
	 */
	public ToolButton getToolButton(final ToolProfilesManager.Tool tool) {
		return toolButtons.get(tool.getIdentifier());
	}

	/**
	 * @return a collection of all registered tool buttons
	 */
	public Collection<ToolButton> getToolButtons() {
		// A live view backed by the Hashtable, not a snapshot.
		return toolButtons.values();
	}

	/**
	 * adds a mapping between tool identifier and tool button into the internal hashtable
	 * 
	 * @param identifier
	 *            syntax: groupIdentifier[:optionalSubIdentifier]
	 */
	public void addToolButton(final String identifier, final ToolButton toolButton) {
		toolButtons.put(identifier, toolButton);
	}

	/**
	 * creates a {@link ToolButton} containing a {@link Tool} to enable the selection of {@link DrawElement}s
	 */
	public ToolButton createSelectionToolButton(final String identifier) {
		ToolButton toolButton = createToolButton(identifier, null, ImageServer.getInstance().getImageIcon("22x22/colored/selection_22.png"),
				BasePanel.getLangString("DiagramSelectionToolTooltip"));
		// Replaces the name createToolButton set from the identifier, so this must come after it.
		toolButton.setName(TOOL_BUTTON_NAME_PREFIX + "SelectionTool");
		// selection tool is selected by default
		return modifyToolButton(createCompositeSelectionTool(), toolButton, false, true);
	}

	/**
	 * create the composite Selection Tool to enable the selection/deselection of single or multiple shapes
	 * 
	 * @return composite selection tool, never null
	 */
	protected abstract Tool createCompositeSelectionTool();

	/**
	 * creates a {@link ToolButton} containing a {@link Tool} to enable the drawing of {@link ConnectionDrawElement}s
	 */
	public ToolButton createConnectionLineToolButton(final Tool connectionLineTool, final String identifier) {
		ToolButton toolButton = createConnectionLineToolButton(connectionLineTool, identifier, "22x22/colored/connection-line_22.png",
				BasePanel.getLangString("DiagramConnectionToolTooltip"));
		// Replaces the name derived from the identifier.
		toolButton.setName(TOOL_BUTTON_NAME_PREFIX + "ConnectionLineTool");
		return toolButton;
	}

	/**
	 * creates a {@link ToolButton} containing a {@link Tool} to enable the drawing of {@link ConnectionDrawElement}s
	 * 
	 * @param connectionLineTool
	 *            used connection line tool
	 * @param identifier
	 *            shape type of the connection line, e.g. the arrow type used
	 * @param imageName
	 *            the name of the icon's resources
	 * @param cmdAndTooltipText
	 *            tool type and tooltip text
	 */
	public ToolButton createConnectionLineToolButton(final Tool connectionLineTool, final String identifier, final String imageName,
			final String cmdAndTooltipText) {
		// The button holds the composite tool, not the passed connectionLineTool.
		Tool tool = createCompositeConnectionTool(connectionLineTool);
		return createToolButton(tool, identifier, imageName, cmdAndTooltipText);
	}

	/**
	 * create the composite connection line tool that supports the change of the connection lines points
	 * 
	 * @param connectionLineTool
	 *            used connection line tool
	 * 
	 * @return the enhanced connection line tool, never null
	 */
	protected abstract Tool createCompositeConnectionTool(Tool connectionLineTool);

	/**
	 * creates a {@link ToolButton} that allows clicking into the drawing and immediate creation of a new node
	 */
	public ToolButton createPointAndClickToolButton(final String identifier, final String subIdentifier, final String imageName,
			final String cmdAndToolTipText) {
		final Tool tool = createPointAndClickTool(identifier, subIdentifier);
		return createPointAndClickToolButton(tool, identifier, subIdentifier, ImageServer.getInstance().getImageIcon(imageName), cmdAndToolTipText);
	}

	/**
	 * creates a {@link ToolButton} that allows clicking into the drawing and immediate creation of a new node
	 */
	public ToolButton createPointAndClickToolButton(final String identifier, final String imageName, final String cmdAndToolTipText) {
		final Tool tool = createPointAndClickTool(identifier, null);
		return createPointAndClickToolButton(tool, identifier, null, ImageServer.getInstance().getImageIcon(imageName), cmdAndToolTipText);
	}

	/**
	 * creates a {@link ToolButton} that allows clicking into the drawing and immediate creation of a new node
	 */
	public ToolButton createPointAndClickToolButton(final String identifier, final Icon icon, final String cmdAndToolTipText) {
		final Tool tool = createPointAndClickTool(identifier, null);
		return createPointAndClickToolButton(tool, identifier, null, icon, cmdAndToolTipText);
	}

	/**
	 * creates a {@link ToolButton} that allows clicking into the drawing and immediate creation of a new node of {@link ElementType}
	 * 
	 * @param pointAndClickToolSupported
	 *            the elementtype used for creating the draw element
	 */
	public ToolButton createPointAndClickToolButton(final ElementType pointAndClickToolSupported) {
		// The drag-and-drop identifier keys both the tool and the button. The display name serves
		// as label, tooltip and action command.
		final Tool tool = createPointAndClickTool(pointAndClickToolSupported.getDragAndDropIdentifier(), null);
		return createPointAndClickToolButton(tool, pointAndClickToolSupported.getDragAndDropIdentifier(), null, pointAndClickToolSupported
				.getToolIcon(), pointAndClickToolSupported.getDisplayName());
	}

	/**
	 * setDraggable is never called here, so these buttons keep the default draggable = true.
	 * Buttons built through modifyToolButton are not draggable.
	 */
	private ToolButton createPointAndClickToolButton(final Tool tool, final String identifier, final String subIdentifier, final Icon buttonIcon,
			final String cmdAndToolTipText) {
		ToolButton button = createToolButton(identifier, subIdentifier, buttonIcon, cmdAndToolTipText);
		button.setTool(tool);
		// Registered so toolFinished can switch back to the default tool.
		tool.addToolListener(this);
		return button;
	}

	/**
	 * @param identifier
	 *            the shape type identifier, e.g. tool identifier or the identifier in the {@link ToolProfilesManager}
	 * @param subIdentifier
	 * @return a point-and-click tool that allows the creation of the passed element type
	 */
	protected abstract Tool createPointAndClickTool(String identifier, String subIdentifier);

	/**
	 * creates a {@link ToolButton} containing the passed tool
	 */
	public ToolButton createToolButton(final Tool tool, final String identifier, final String imageName, final String cmdAndToolTipText) {
		ToolButton toolButton = createToolButton(identifier, null, ImageServer.getInstance().getImageIcon(imageName), cmdAndToolTipText);
		// Generic tool buttons are neither draggable nor selected on creation.
		return modifyToolButton(tool, toolButton, false, false);
	}

	/**
	 * adds passed tool to the button
	 * 
	 * @param tool
	 * @param button
	 *            {@link ToolButton}
	 * @param draggable
	 *            if true, the tool button can be dragged on the drawsurface, thus creating a shape; the shape type is given by the identifier
	 * @param selected
	 *            if true, the button wil be selected on creation
	 * @return a button containing the passed tool and associated drag-n-drop identifier
	 */
	private ToolButton modifyToolButton(final Tool tool, final ToolButton button, final boolean draggable, final boolean selected) {
		// The tool must be set before doClick, because the click installs it. With a null tool,
		// fireActionPerformed throws.
		button.setTool(tool);
		button.setDraggable(draggable);
		// The ButtonGroup deselects any other selected button.
		button.setSelected(selected);
		// set default button
		if (selected) {
			this.defaultButton = button;
			defaultButton.doClick();
		}

		// Added after the initial click, so that click cannot reach toolFinished.
		tool.addToolListener(this);
		return button;
	}

	/**
	 * Every created button joins the ButtonGroup, so at most one is selected. Display options are
	 * read only here; changing them later needs calls to the show and set methods.
	 */
	private ToolButton createToolButton(final String identifier, final String subIdentifier, final Icon icon, final String cmdAndToolTipText) {
		ToolButton button = new ToolButton(identifier, subIdentifier);
		button.setIcon(icon);
		// Must follow setIcon, since showIcon restores the cached icon or hides it. setText and
		// setToolTipText likewise come before showLabel and showToolTip.
		button.showIcon(WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.ToolPane_ShowIcon));
		button.setText(cmdAndToolTipText);
		button.setForeground(WorkSpace.getColorProperty(WorkbenchDiagramDesignerOptions.ToolPane_LabelColor));
		button.setLabelSize(WorkSpace.getIntegerProperty(WorkbenchDiagramDesignerOptions.ToolPane_LabelSize));
		button.showLabel(WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.ToolPane_ShowLabel));
		// Assumes the option is a SelectProperty; any other type throws ClassCastException.
		SelectProperty labelAlignmentProperty = (SelectProperty) WorkSpace.getProperty(WorkbenchDiagramDesignerOptions.ToolPane_LabelAlignment);
		String labelAlignment = labelAlignmentProperty.getStringValue();
		button.setLabelAlignment(labelAlignment);
		button.setToolTipText(cmdAndToolTipText);
		button.showToolTip(WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.ToolPane_ShowToolTip));
		button.setMargin(IBISToolBarHelper.INSETS);
		// The action command is the same text as the tooltip.
		button.setActionCommand(cmdAndToolTipText);
		// setEnabled(true) also re-registers the drag gesture listener.
		button.setEnabled(true);
		button.setName(TOOL_BUTTON_NAME_PREFIX + identifier);
		if (OS_NAME.contains("win")) {
			// paint the button border under windows
			button.setPaintBorder(true);
		}
		buttonGroup.add(button);
		return button;
	}

	/**
	 * uninstalls the installed tool from the drawsurface
	 */
	public void uninstallTools() {
		// Does nothing when there is no surface or no tool has been installed yet.
		if (drawSurface != null && currentTool != null) {
			currentTool.uninstall(drawSurface);
		}
	}

	public void toolStarted(Tool tool) {
	}

	public void toolFinished(Tool tool) {
		// Skipped when Ctrl was held on the last click, or when the finished tool is the default
		// one.
		if (resetToolAfterUsage && defaultButton != null && defaultButton.getTool() != tool) {
			defaultButton.doClick();
		}
	}

	/**
	 * A toggle button that installs its tool on click and, when draggable, starts a drag carrying
	 * its identifiers.
	 */
	public class ToolButton extends RolloverButton implements DragSourceListener, DragGestureListener, I_ToolButton {
		private Tool tool = null;

		private Transferable transferable;

		private boolean draggable = true;
		private String labelText = "";
		private String tooltipText = "";
		private Icon icon = null;
		private DragGestureRecognizer dragRecognizer;
		private String identifier = "";
		private String subIdentifier = "";

		public ToolButton(final String identifier, final String subIdentifier) {
			this.identifier = identifier;
			this.subIdentifier = subIdentifier;
			// The toggle model and the ToggleButtonUI ID make the button keep and paint a selected
			// state.
			this.setModel(new JToggleButton.ToggleButtonModel());
			// Built once from the constructor identifiers, which never change afterwards.
			this.transferable = new ToolButtonTransferable(identifier, subIdentifier);
			// The recognizer is null until this line. setEnabled calls made earlier only change
			// the enabled state.
			this.dragRecognizer = DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
		}

		public String getIdentifier() {
			return identifier;
		}

		public String getSubIdentifier() {
			return subIdentifier;
		}

		public String getUIClassID() {
			return "ToggleButtonUI";
		}

		/**
		 * associates the tool with the button. On click, this tool will be installed to the active draw surface
		 * 
		 * @param tool
		 *            the tool to install on click
		 */
		public void setTool(Tool tool) {
			this.tool = tool;
		}

		/**
		 * @return associated tool
		 */
		public Tool getTool() {
			return tool;
		}

		/**
		 * sets whether button can be dragged to active drawsurface
		 * 
		 * @param draggable
		 */
		public void setDraggable(boolean draggable) {
			this.draggable = draggable;
		}

		public boolean isDraggable() {
			return draggable;
		}

		/**
		 * DragGestureListener call-back method
		 */
		public void dragGestureRecognized(DragGestureEvent e) {
			// Non-draggable buttons ignore the gesture, and no drag starts.
			if (draggable) {
				e.startDrag(DragSource.DefaultCopyDrop, transferable, this);
			}
		}

		/**
		 * DragSourceListener call-back method
		 */
		public void dragDropEnd(DragSourceDropEvent e) {
			// Runs after any drop, successful or not. It clears the pressed, armed, selected and
			// rollover state so the button does not stay highlighted.
			model.setPressed(false);
			model.setArmed(false);

			model.setSelected(false);
			model.setRollover(false);

			normalize();
			repaint();

			// Dragging ends by returning to the default tool.
			if (defaultButton != null) {
				defaultButton.doClick();
			}
		}

		/**
		 * DragSourceListener call-back method
		 */
		public void dragEnter(DragSourceDragEvent e) {
		}

		/**
		 * DragSourceListener call-back method
		 */
		public void dragExit(DragSourceEvent e) {
			e.getDragSourceContext().setCursor(DragSource.DefaultCopyNoDrop);
		}

		/**
		 * DragSourceListener call-back method
		 */
		public void dragOver(DragSourceDragEvent e) {
			int action = e.getDropAction();
			// ACTION_NONE means the current target refuses the drop.
			if (action == DnDConstants.ACTION_NONE) {
				e.getDragSourceContext().setCursor(DragSource.DefaultCopyNoDrop);
			} else {
				e.getDragSourceContext().setCursor(DragSource.DefaultCopyDrop);
			}

		}

		/**
		 * DragSourceListener call-back method
		 */
		public void dropActionChanged(DragSourceDragEvent e) {
		}

		public void setIcon(Icon defaultIcon) {
			super.setIcon(defaultIcon);
			// Cached so showIcon(true) can restore it after hiding.
			this.icon = defaultIcon;
		}

		public void showIcon(boolean showIcon) {
			super.setIcon(showIcon ? icon : null);
		}

		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			// Removed first so the listener is never added twice. A DragGestureRecognizer accepts
			// one listener and throws TooManyListenersException for a second.
			if (dragRecognizer != null) {
				try {
					// disable drag n' drop
					dragRecognizer.removeDragGestureListener(this);
				} catch (IllegalArgumentException e) {
					// listener was not registered
				}
				if (enabled) {
					try {
						// enable drag n' drop
						dragRecognizer.addDragGestureListener(this);
					} catch (TooManyListenersException e) {
					}
				}
			}
		}

		public void setText(String text) {
			super.setText(text);
			this.labelText = text;
		}

		public void showLabel(boolean showLabel) {
			// A null text hides the label; labelText is kept for showing it again.
			super.setText(showLabel ? labelText : null);
		}

		public void setToolTipText(String text) {
			super.setToolTipText(text);
			this.tooltipText = text;
		}

		public void showToolTip(boolean showTooltip) {
			super.setToolTipText(showTooltip ? tooltipText : null);
		}

		/**
		 * set label alignment
		 * 
		 * @param alignment
		 */
		public void setLabelAlignment(String alignment) {
			// Unknown alignment strings leave the layout unchanged.
			if ("TOP".equals(alignment)) {
				setIconTextGap(1);
				setVerticalTextPosition(SwingConstants.TOP);
				setHorizontalTextPosition(SwingConstants.CENTER);
				setVerticalAlignment(SwingConstants.CENTER);
				setHorizontalAlignment(SwingConstants.CENTER);
			} else if ("BOTTOM".equals(alignment)) {
				setIconTextGap(1);
				setVerticalTextPosition(SwingConstants.BOTTOM);
				setHorizontalTextPosition(SwingConstants.CENTER);
				setVerticalAlignment(SwingConstants.CENTER);
				setHorizontalAlignment(SwingConstants.CENTER);
			} else if ("CENTERED".equals(alignment)) {
				setIconTextGap(4);
				setVerticalTextPosition(SwingConstants.CENTER);
				setHorizontalTextPosition(SwingConstants.CENTER);
				setVerticalAlignment(SwingConstants.CENTER);
				setHorizontalAlignment(SwingConstants.CENTER);
			} else if ("RIGHT".equals(alignment)) {
				setIconTextGap(4);
				setVerticalTextPosition(SwingConstants.CENTER);
				setHorizontalTextPosition(SwingConstants.RIGHT);
				setVerticalAlignment(SwingConstants.CENTER);
				setHorizontalAlignment(SwingConstants.LEFT);
			}
		}

		/**
		 * set the label font size of the button label
		 */
		public void setLabelSize(float size) {
			Font font = getFont();
			// deriveFont also forces the plain style.
			setFont(font.deriveFont(Font.PLAIN, size));
		}

		protected void fireActionPerformed(ActionEvent event) {
			// Without a surface nothing is installed, and currentTool stays unchanged.
			if (drawSurface != null) {
				if (currentTool != null) {
					// The previous tool is uninstalled first, so only one tool is installed on the
					// surface.
					currentTool.uninstall(drawSurface);
				}
				tool.install(drawSurface);
				ToolButtonContainer.this.currentTool = tool;
				// Holding Ctrl keeps this tool active after it finishes, instead of returning to
				// the default.
				resetToolAfterUsage = (event.getModifiers() & ActionEvent.CTRL_MASK) == 0;
			}
			super.fireActionPerformed(event);
		}

	}
}
