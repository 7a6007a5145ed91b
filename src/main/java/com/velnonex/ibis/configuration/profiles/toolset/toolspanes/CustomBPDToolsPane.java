package com.velnonex.ibis.configuration.profiles.toolset.toolspanes;

import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.actions.AppendToolGroupAction;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.actions.DeleteToolButtonAction;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.actions.DeleteToolGroupAction;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.actions.EditToolGroupAction;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.dialogs.NewCustomTaskDialog;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.listeners.AbstractCustomToolsPaneDropTargetListener;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.listeners.AbstractCustomToolsPaneMouseListener;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.listeners.AbstractToolsGroupDropTargetListener;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.ElementType;
import com.velnonex.ibis.configuration.workflowtool.designer.Tool;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonContainer;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonGroup;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonPane;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Custom BPD toolset tool pane.
 * <p>
 * Supports: Appending custom task, toolset group (category) and   
 *   			deleting tool button, toolset group (category).<br>
 * Editing: Toolset group (category).
 */
public class CustomBPDToolsPane
	extends FullBPDToolsPane
	implements I_CustomToolsPane {

	/** Property fired when the toolset content changed */
	public static final String PROPERTY_BPDTOOL_CHANGED = "bpdtool_changed";

	//mouse adapter
	private MouseAdapter mouseAdapter;

	//custom actions
	private AppendToolGroupAction appendToolGroupAction;
	/**
	 * These actions are created lazily by their getters. The constructor's key binding
	 * registration creates all five.
	 */
	private AppendCustomTaskAction appendCustomTaskAction;
	private DeleteToolButtonAction deleteToolAction;
	private DeleteToolGroupAction deleteToolGroupAction;
	private EditToolGroupAction editToolGroupAction;

	/**
	 * Custom action used to perform appending a custom task
	 */
	class AppendCustomTaskAction
		extends AbstractToolsetAction {

		/**
		 * Constructor.
		 */
		public AppendCustomTaskAction() {
			super(BasePanel.getLangString("AppenCustomTaskAction.Name") + "...");
		}

		/**
		 * Determines if appending a custom task can be performed
		 * 
		 * @return true if appending is possible
		 */
		public boolean canAppend() {
			return CustomBPDToolsPane.this.getSelectedToolButtonGroup() != null;
		}

		/**
		 * Performs the custom task appending
		 * 
		 * @param e ActionEvent
		 * 
		 * @throws VelnonexException 
		 */
		@Override
		public void perform(ActionEvent e)
			throws VelnonexException {

			// canAppend requires a selected group, which keeps buttonGroup below from being null.
			if (isEnabled() && canAppend()) {
				NewCustomTaskDialog dialog = new NewCustomTaskDialog(CustomBPDToolsPane.this);
				dialog.pack();
				dialog.pack();
				dialog.setLocationRelativeToOwner();
				dialog.setVisible(true);

				// On cancel, the profile is left untouched and no change is fired.
				if (dialog.isCanceled()) {
					return;
				}

				//add tool
				ToolButtonGroup buttonGroup = CustomBPDToolsPane.this.getSelectedToolButtonGroup();

				// The new task goes into the profile group whose name matches the selected button
				// group. If there is none, it falls back to "Base", and if that is also missing, a
				// new base group is created and appended to the last used profile.
				ToolProfilesManager.ToolProfileGroup group = CustomToolsPaneHelper.getProfileGroup(buttonGroup.getTitle(), CustomBPDToolsPane.this.getLastUsedProfile());

				if (group == null) {
					group = CustomToolsPaneHelper.getProfileGroup("Base", CustomBPDToolsPane.this.getLastUsedProfile());

					if (group == null) {
						//no base group, create one
						group = CustomToolsPaneHelper.createBaseGroup();
						CustomBPDToolsPane.this.getLastUsedProfile().getToolProfileGroups().add(group);
					}
				}

				// The tool type is always "BPD_Task_Custom". Only the stereotype chosen in the
				// dialog varies.
				ToolProfilesManager.Tool tool = group.addTool("BPD_Task_Custom", dialog.getStereotype());

				Hashtable<String, String> displayNames = dialog.getTaskNames();

				Set<Map.Entry<String, String>> entries = displayNames.entrySet();

				// Each entry of the dialog's name table becomes one display name under its key. An
				// empty table leaves the tool without display names.
				for (Map.Entry<String, String> entry : entries) {
					tool.setDisplayName(entry.getKey(), entry.getValue());
				}

				// The pane is rebuilt from the profile so that the new tool button appears.
				CustomBPDToolsPane.this.setContent(CustomBPDToolsPane.this.getLastUsedProfile());

				// An append references no other element, so the referenced name is empty.
				CustomBPDToolsPane.this.fireProfileChanged(tool.getDisplayName(), "");
			}
		}
	}

	/**
	 * Tool button container.
	 * <p>
	 * Creates tool buttons carrying the pane's mouse adapter.
	 */
	class CustomToolButtonContainer
		extends FullBPDToolsPane.FullBPDToolButtonContainer {

		/**
		 * Constructor.
		 * 
		 * @param drawPanel Draw panel
		 */
		public CustomToolButtonContainer(DrawSurface drawPanel) {
			super(drawPanel);
		}

		/**
		 * Creates a connection line tool button
		 * 
		 * @param tool Tool to be included
		 * @param identifier Identifier
		 * 
		 * @return ToolButton
		 */
		@Override
		public ToolButtonContainer.ToolButton createConnectionLineToolButton(Tool tool,
														 String identifier) {
			ToolButtonContainer.ToolButton button = super.createConnectionLineToolButton(tool, identifier);
			// Every button factory attaches the same shared mouse adapter, so buttons and groups
			// get the same popup menu and append/delete handling.
			button.addMouseListener(CustomBPDToolsPane.this.getMouseAdapter());
			return button;
		}

		/**
		 * Creates a connection line tool button
		 * 
		 * @param tool Tool to be included
		 * @param identifier Identifier
		 * @param imageName Image name
		 * @param cmdAndToolTipText Command and tooltip text 
		 * 
		 * @return ToolButton
		 */
		@Override
		public ToolButtonContainer.ToolButton createConnectionLineToolButton(Tool tool, String identifier, String imageName, String cmdAndToolTipText) {
			ToolButtonContainer.ToolButton button = super.createConnectionLineToolButton(tool, identifier, imageName, cmdAndToolTipText);
			button.addMouseListener(CustomBPDToolsPane.this.getMouseAdapter());
			return button;
		}

		/**
		 * Creates a tool button
		 * 
		 * @param tool Tool
		 * 
		 * @return ToolButton
		 */
		@Override
		public ToolButtonContainer.ToolButton createPointAndClickToolButton(ElementType tool) {
			ToolButtonContainer.ToolButton button = super.createPointAndClickToolButton(tool);
			button.addMouseListener(CustomBPDToolsPane.this.getMouseAdapter());
			return button;
		}

		/**
		 * Creates a tool button
		 * 
		 * @param toolName Name of the tool
		 * @param iconImage Icon image
		 * @param cmdAndToolTipText Command and tooltip text
		 * 
		 * @return ToolButton
		 */
		@Override
		public ToolButtonContainer.ToolButton createPointAndClickToolButton(String toolName, Icon iconImage, String cmdAndToolTipText) {
			ToolButtonContainer.ToolButton button = super.createPointAndClickToolButton(toolName, iconImage, cmdAndToolTipText);
			button.addMouseListener(CustomBPDToolsPane.this.getMouseAdapter());
			return button;
		}

		/**
		 * Creates a tool button
		 * 
		 * @param identifier Identifier
		 * @param imageName Image name
		 * @param cmdAndToolTipText Command and tooltip text
		 * 
		 * @return ToolButton
		 */
		@Override
		public ToolButtonContainer.ToolButton createPointAndClickToolButton(String identifier, String imageName, String cmdAndToolTipText) {
			ToolButtonContainer.ToolButton button = super.createPointAndClickToolButton(identifier, imageName, cmdAndToolTipText);
			button.addMouseListener(CustomBPDToolsPane.this.getMouseAdapter());
			return button;
		}

		/**
		 * Creates a tool button
		 * 
		 * @param identifier Identifier
		 * @param subIdentifier Sub identifier
		 * @param imageName Image name
		 * @param cmdAndToolTipText Command and tooltip text 
		 * 
		 * @return ToolButton
		 */
		@Override
		public ToolButtonContainer.ToolButton createPointAndClickToolButton(String identifier, String subIdentifier, String imageName, String cmdAndToolTipText) {
			ToolButtonContainer.ToolButton button = super.createPointAndClickToolButton(identifier, subIdentifier, imageName, cmdAndToolTipText);
			button.addMouseListener(CustomBPDToolsPane.this.getMouseAdapter());
			return button;
		}
	}

	/**
	 * Constructor.
	 */
	public CustomBPDToolsPane() {
		// The superclass must be built first, because the drop target and the key bindings below
		// work on this pane.
		super();

		//initialize drop target
		@SuppressWarnings("unused")
		DropTarget dropTarget = new DropTarget(this,
											   AbstractCustomToolsPaneDropTargetListener.getAcceptableDropActions(),
											   new AbstractCustomToolsPaneDropTargetListener() {
													// The DropTarget is not stored because constructing
													// it already attaches it to this pane.
													@Override
													public I_CustomToolsPane getCustomToolsPane() {
														return CustomBPDToolsPane.this;
													}
											   }, true);

		// This also forces creation of all five actions, so they exist once construction is
		// finished.
		this.registerKeyBindings();
	}

	//constructor helper
	private void registerKeyBindings() {
		registerKeyBinding(getAppendCustomTaskAction());
		registerKeyBinding(getAppendToolGroupAction());
		registerKeyBinding(getDeleteToolButtonAction());
		registerKeyBinding(getDeleteToolGroupAction());
		registerKeyBinding(getEditToolGroupAction());
	}

	private void registerKeyBinding(AbstractToolsetAction action) {
		if (action != null) {
			registerKeyBinding(action.getAcceleratorKey(), action);
		}
	}

	private void registerKeyBinding(KeyStroke accKey, Action action) {
		// Actions without an accelerator key are skipped and stay reachable only through menus.
		if ((accKey != null) && (action != null)) {
			// action.toString() is the key that links the input map to the action map. Two actions
			// with equal strings would overwrite each other's binding. WHEN_IN_FOCUSED_WINDOW
			// makes the keys work anywhere in the window, not only when this pane has focus.
			this.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(accKey, action.toString());
			this.getActionMap().put(action.toString(), action);
		}
	}

	/**
	 * Creates the ToolButtonContainer
	 * 
	 * @return ToolButtonContainer Tool button container
	 */
	@Override
	protected ToolButtonContainer createToolButtonContainer(DrawSurface workFlowDrawPanel) {
		return new CustomToolButtonContainer(workFlowDrawPanel);
	}

	/**
	 * Create the tool button group objects
	 * 
	 * @param profile used profile
	 * 
	 * @return List of tool button groups
	 */
	@Override
	protected List<ToolButtonGroup> createToolButtonGroups(ToolProfilesManager.ToolProfile profile) {
		// A null profile yields an empty list, and groups keep the profile's order.
		final List<ToolButtonGroup> groups = new ArrayList<ToolButtonGroup>();

		if (profile != null) {
			for (ToolProfilesManager.ToolProfileGroup group : profile.getToolProfileGroups()) {
				final ToolButtonGroup toolButtonGroup = new ToolButtonGroup(group.getDisplayName());

				//add common mouse adapter
				toolButtonGroup.addMouseListener(getMouseAdapter());

				//initialize drop target
				@SuppressWarnings("unused")
				DropTarget dropTarget = new DropTarget
											(toolButtonGroup,
											 AbstractToolsGroupDropTargetListener.getAcceptableDropActions(),
											 new AbstractToolsGroupDropTargetListener() {
													/**
													 * @see com.velnonex.ibis.configuration.profiles.toolset.toolspanes.listeners.AbstractToolsGroupDropTargetListener#getCustomToolsPane()
													 */
													@Override
													public I_CustomToolsPane getCustomToolsPane() {
														return CustomBPDToolsPane.this;
													}

													/**
													 * @see com.velnonex.ibis.configuration.profiles.toolset.toolspanes.listeners.AbstractToolsGroupDropTargetListener#getToolButtonGroup()
													 */
													@Override
													public ToolButtonGroup getToolButtonGroup() {
														// Each group's listener returns the group it was
														// created for, taken from the final local.
														return toolButtonGroup;
													}
											 }, true);

				addToolsToGroup(group.getTools(), toolButtonGroup);

				groups.add(toolButtonGroup);
			}
		}

		return groups;
	}

	/**
	 * The source name is the old value and the referenced name the new one. Swing drops the event
	 * when both are equal and non-null, for example an empty source name with the empty reference
	 * used by appends.
	 */
	@Override
	public void fireProfileChanged(String sourceDisplayName, String referencedDisplayName) {
		//signal change
		firePropertyChange(PROPERTY_BPDTOOL_CHANGED, sourceDisplayName, referencedDisplayName);
	}

	/**
	 * Returns the action appending a custom task
	 * 
	 * @return Append custom task action
	 */
	public AppendCustomTaskAction getAppendCustomTaskAction() {
		// Created once and reused, so the key binding and the popup menu share one instance.
		if (appendCustomTaskAction == null) {
			appendCustomTaskAction = new AppendCustomTaskAction();
		}

		return appendCustomTaskAction;
	}

	/**
	 * @see com.velnonex.ibis.configuration.profiles.toolset.toolspanes.I_CustomToolsPane#getAppendToolGroupAction()
	 */
	@Override
	public AppendToolGroupAction getAppendToolGroupAction() {
		if (appendToolGroupAction == null) {
			appendToolGroupAction = new AppendToolGroupAction() {

				/**
				 * @see com.velnonex.ibis.configuration.profiles.toolset.toolspanes.actions.AppendToolGroupAction#appendDone(java.lang.String)
				 */
				@Override
				public void appendDone(String newGroupName) {
					// Like the other completion hooks below, this forwards the change to
					// fireProfileChanged, which turns every edit into a PROPERTY_BPDTOOL_CHANGED
					// event.
					CustomBPDToolsPane.this.fireProfileChanged(newGroupName, "");
				}

				/**
				 * @see com.velnonex.ibis.configuration.profiles.toolset.toolspanes.actions.AppendToolGroupAction#getCustomToolsPane()
				 */
				@Override
				public I_CustomToolsPane getCustomToolsPane() {
					return CustomBPDToolsPane.this;
				}
			};
		}

		return appendToolGroupAction;
	}

	/**
	 * @see com.velnonex.ibis.configuration.profiles.toolset.toolspanes.I_CustomToolsPane#getCustomToolButtonPane()
	 */
	@Override
	public ToolButtonPane getCustomToolButtonPane() {
		return getToolButtonPane();
	}

	/**
	 * @see com.velnonex.ibis.configuration.profiles.toolset.toolspanes.I_CustomToolsPane#getDeleteToolButtonAction()
	 */
	@Override
	public DeleteToolButtonAction getDeleteToolButtonAction() {
		if (deleteToolAction == null) {
			deleteToolAction = new DeleteToolButtonAction() {

				/**
				 * @see com.velnonex.ibis.configuration.profiles.toolset.toolspanes.actions.DeleteToolButtonAction#deletionDone(java.lang.String, java.lang.String)
				 */
				@Override
				public void deletionDone(String sourceDisplayName, String referencedDisplayName) {
					CustomBPDToolsPane.this.fireProfileChanged(sourceDisplayName, referencedDisplayName);
				}

				/**
				 * @see com.velnonex.ibis.configuration.profiles.toolset.toolspanes.actions.DeleteToolButtonAction#getCustomToolsPane()
				 */
				@Override
				public I_CustomToolsPane getCustomToolsPane() {
					return CustomBPDToolsPane.this;
				}
			};
		}

		return deleteToolAction;
	}

	/**
	 * @see com.velnonex.ibis.configuration.profiles.toolset.toolspanes.I_CustomToolsPane#getDeleteToolGroupAction()
	 */
	@Override
	public DeleteToolGroupAction getDeleteToolGroupAction() {
		if (deleteToolGroupAction == null) {
			deleteToolGroupAction = new DeleteToolGroupAction() {

				/**
				 * @see com.velnonex.ibis.configuration.profiles.toolset.toolspanes.actions.DeleteToolGroupAction#deletionDone(java.lang.String)
				 */
				@Override
				public void deletionDone(String sourceDisplayName) {
					CustomBPDToolsPane.this.fireProfileChanged(sourceDisplayName, "");
				}

				/**
				 * @see com.velnonex.ibis.configuration.profiles.toolset.toolspanes.actions.DeleteToolGroupAction#getCustomToolsPane()
				 */
				@Override
				public I_CustomToolsPane getCustomToolsPane() {
					return CustomBPDToolsPane.this;
				}
			};
		}

		return deleteToolGroupAction;
	}

	/**
	 * @see com.velnonex.ibis.configuration.profiles.toolset.toolspanes.I_CustomToolsPane#getEditToolGroupAction()
	 */
	@Override
	public EditToolGroupAction getEditToolGroupAction() {
		if (editToolGroupAction == null) {
			editToolGroupAction = new EditToolGroupAction() {

				/**
				 * @see com.velnonex.ibis.configuration.profiles.toolset.toolspanes.actions.EditToolGroupAction#editDone(java.lang.String)
				 */
				@Override
				public void editDone(String sourceDisplayName) {
					CustomBPDToolsPane.this.fireProfileChanged(sourceDisplayName, "");
				}

				/**
				 * @see com.velnonex.ibis.configuration.profiles.toolset.toolspanes.actions.EditToolGroupAction#getCustomToolsPane()
				 */
				@Override
				public I_CustomToolsPane getCustomToolsPane() {
					return CustomBPDToolsPane.this;
				}
			};
		}

		return editToolGroupAction;
	}

	/**
	 * @see com.velnonex.ibis.configuration.profiles.toolset.toolspanes.I_CustomToolsPane#getMouseAdapter()
	 */
	@Override
	public MouseAdapter getMouseAdapter() {
		// One adapter is shared by the pane's groups and buttons, and it is created on first
		// request.
		if (mouseAdapter == null) {
			mouseAdapter = new AbstractCustomToolsPaneMouseListener() {
				/**
				 * @see com.velnonex.ibis.configuration.profiles.toolset.toolspanes.listeners.AbstractCustomToolsPaneMouseListener#addAppendActions(com.velnonex.ibis.configuration.ui.ISPopupMenu)
				 */
				@Override
				protected void addAppendActions(ISPopupMenu popup) {
					// The menu item is shown always but enabled only while a tool button group is
					// selected.
					popup.addActionMenuItem(CustomBPDToolsPane.this.getAppendCustomTaskAction(), CustomBPDToolsPane.this.getAppendCustomTaskAction().canAppend());
				}

				/**
				 * @see com.velnonex.ibis.configuration.profiles.toolset.toolspanes.listeners.AbstractCustomToolsPaneMouseListener#getCustomToolsPane()
				 */
				@Override
				public I_CustomToolsPane getCustomToolsPane() {
					return CustomBPDToolsPane.this;
				}
			};
		}

		return mouseAdapter;
	}

	/**
	 * @see com.velnonex.ibis.configuration.profiles.toolset.toolspanes.I_CustomToolsPane#getProfile()
	 */
	@Override
	public ToolProfilesManager.ToolProfile getProfile() {
		// This is the profile last passed to setContent, which the append action also edits
		// directly.
		return getLastUsedProfile();
	}

	/**
	 * Returns the selected tool button
	 * 
	 * @return Tool button
	 */
	@Override
	public ToolButtonContainer.ToolButton getSelectedToolButton() {
		return CustomToolsPaneHelper.getSelectedButton(this);
	}

	/**
	 * Returns the selected tool button group
	 * @return Tool button group
	 */
	@Override
	public ToolButtonGroup getSelectedToolButtonGroup() {
		return CustomToolsPaneHelper.getSelectedButtonGroup(this);
	}
}
