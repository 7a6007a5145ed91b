/*
 * Marks a technical workflow module as an ad-hoc process starter by storing a translatable name
 * and a list of portal process roles as properties on the module's draw element value. perform
 * runs only when the process user server is available. It loads the portal roles, takes an undo
 * snapshot, and creates a value if the element has none. It then reads any existing name and roles
 * and opens either the read-only or the editable dialog, depending on the mode. After an edit that
 * is not canceled, it writes or removes the properties, posts the undo edit, and updates and
 * repaints the element. The view dialog reuses the edit dialog, disables its inputs and leaves
 * only a single closing button.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModuleSettingsEdit;
import com.velnonex.ibis.configuration.workflowtool.dialogs.PortalProcessRolesPanel;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.portal.PortalUtil;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Action for a help function which allows the user to define an ad-hoc process and
 * assign roles to this process.
 *
 */
public class ModuleAsProcessStarterAction extends AbstractToolsetAction {

	/**
	 * Chooses in perform between a read-only dialog whose result is ignored (View) and an editable
	 * dialog whose result is written back to the module (Edit).
	 */
	public enum Mode {
		View, Edit
	}

	/**
	 * Name key written on every save that has roles; it is read only when the module has no
	 * TranslatableName property.
	 */
	private static final String ADHOC_NAME_PROPERTYNAME = "AdHocName";
	/**
	 * The presence of this key alone marks a module as a process starter; it is removed together
	 * with AdHocName when the saved role list is empty.
	 */
	private static final String ADHOC_PROCESS_ROLES_PROPERTYNAME = "AdHocProcessRoles";
	/**
	 * Read in preference to AdHocName; on save it is only refreshed when already present, never
	 * newly created.
	 */
	private static final String TRANSLATABLE_NAME_PROPERTYNAME = "TranslatableName";

	private DrawPanelTechnicalWorkflowBase drawSurface;
	private TechnicalWorkflowModule drawElement;
	private Mode mode;

	public ModuleAsProcessStarterAction(Mode mode,
			                            DrawPanelTechnicalWorkflowBase drawSurface,
			                            TechnicalWorkflowModule drawElement) {
		this.mode = mode;
		this.drawSurface = drawSurface;
		this.drawElement = drawElement;
		setName(getLangString("Module.AdHocProcessStarter.Menu"));
	}

	/**
	 * Checks if the given value defines that this module is a process starter.
	 *
	 * @param twfModuleValue
	 * @return true, if the module, described by the given <code>twfModuleValue</code> is a process starter.
	 */
	public static boolean isAdHocProcessStarter(TechnicalWorkflowDrawElementValue twfModuleValue) {
		// The checks run in this order so that getProperties is reached only for a non-null value
		// that has properties. Only the roles key counts, so a module with a name but no roles is
		// not a starter.
		return twfModuleValue != null
				&& twfModuleValue.hasProperties()
				&& twfModuleValue.getProperties().containsProperty(ADHOC_PROCESS_ROLES_PROPERTYNAME);
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		// When the server is unavailable the action does nothing: it shows no dialog and adds no
		// undo entry.
		if (ServerConfiguration.isProcessUserServerAvailable()) {
			List<String> portalProcessRoles = PortalUtil.getPortalProcessRoles();

			//Undo redo
			UndoableModuleSettingsEdit undoableModuleSettingsEdit = new UndoableModuleSettingsEdit(drawSurface);
			// The old values are taken before a missing value is created below, so the snapshot
			// reflects the element as it was before this action.
			undoableModuleSettingsEdit.keepOldDrawElementValues(new DrawElement[] {drawElement });

			// DrawElementValue
			TechnicalWorkflowDrawElementValue twfModuleValue = (TechnicalWorkflowDrawElementValue) drawElement.getDrawElementValue();
			// A newly created value is attached to the element at once, so it stays attached even
			// in View mode or when the edit is canceled.
			if (twfModuleValue == null) {
				twfModuleValue = (TechnicalWorkflowDrawElementValue) drawSurface.createDrawElementValue();
				drawElement.setDrawElementValue(twfModuleValue);
			}

			TranslatableText existingAdHocName = null;
			// Stays null for modules that are not starters and is passed to the dialog that way.
			ArrayList<String> alreadyAssignedPortalProcessRoles = null;

			// Compatibility hack to read the old and new properties AdHocName and TranslatableName
			if (isAdHocProcessStarter(twfModuleValue)) {
				if (twfModuleValue.getProperties().containsProperty(TRANSLATABLE_NAME_PROPERTYNAME)) {
					// The cast requires the stored name property to be a MapProperty; the same
					// holds for the AdHocName fallback.
					existingAdHocName = new TranslatableText((MapProperty) twfModuleValue.getProperties().get(TRANSLATABLE_NAME_PROPERTYNAME));
				} else {
					existingAdHocName  = new TranslatableText((MapProperty) twfModuleValue.getProperties().get(ADHOC_NAME_PROPERTYNAME));
				}

				StringListProperty adhocProcessRolesProperty = (StringListProperty) twfModuleValue.getProperties().get(ADHOC_PROCESS_ROLES_PROPERTYNAME);
				// A new list is built from the property's array, so selections made in the dialog
				// do not act on the property object itself.
				alreadyAssignedPortalProcessRoles = new ArrayList<String>();
				Collections.addAll(alreadyAssignedPortalProcessRoles, adhocProcessRolesProperty.toArray());
			} else {
				// Non-starters begin with an empty name, which the edit dialog's validation
				// rejects until the user enters one.
				existingAdHocName = new TranslatableText("");
			}


			// Edit or view mode
			if (mode == Mode.View) {
				AssignProcessRolesViewDialog dialog = new AssignProcessRolesViewDialog(BasePanel.getWorkflowPanel(), existingAdHocName, portalProcessRoles, alreadyAssignedPortalProcessRoles);
				dialog.setSize(500, 400);
				dialog.setLocationRelativeToOwner();
				dialog.setVisible(true);

			} else {
				AssignProcessRolesEditDialog dialog = new AssignProcessRolesEditDialog(BasePanel.getWorkflowPanel(), existingAdHocName, portalProcessRoles, alreadyAssignedPortalProcessRoles);
				dialog.setSize(500, 400);
				dialog.setLocationRelativeToOwner();
				dialog.setVisible(true);

				// A canceled dialog leaves the properties untouched and records no undo entry.
				if (!dialog.isCanceled()) {
					TranslatableText adHocName = dialog.getAdHocName();
					ArrayList<String> selectedPortalProcessRoles = dialog.getSelectedPortalProcessRoles();

					// An empty selection turns the module back into a non-starter by removing both
					// keys. A TranslatableName property, if present, is kept, so the old name
					// appears again only if roles are added later.
					if (null != twfModuleValue
						&& selectedPortalProcessRoles.isEmpty() ) {
						// If no roles are assigned, remove the ad-hoc name and roles properties
						twfModuleValue.getProperties().removeProperty(ADHOC_NAME_PROPERTYNAME);
						twfModuleValue.getProperties().removeProperty(ADHOC_PROCESS_ROLES_PROPERTYNAME);
					} else if (null != twfModuleValue) {
						// Set the MapProperty with the new TranslatableText
						twfModuleValue.getProperties().setProperty(adHocName.asMapProperty(ADHOC_NAME_PROPERTYNAME));
						// The new string array property replaces the earlier role list under the
						// same key.
						twfModuleValue.getProperties().setProperty(new StringListProperty(ADHOC_PROCESS_ROLES_PROPERTYNAME,
								                                                          StringUtil.convertStringArray(selectedPortalProcessRoles)));

						// Values that never had TranslatableName keep storing the name only under
						// AdHocName.
						if (twfModuleValue.getProperties().containsProperty(TRANSLATABLE_NAME_PROPERTYNAME)) {
							// Compatiblity hack: if the value contains a TranslatableName property, update it aswell.
							twfModuleValue.getProperties().setProperty(adHocName.asMapProperty(TRANSLATABLE_NAME_PROPERTYNAME));
						}
					}

					// Undo redo
					undoableModuleSettingsEdit.keepNewDrawElementValues(new DrawElement[] { drawElement });
					// The new values are captured after the property changes so that the undo edit
					// holds both states; it is then posted synchronously to observers under this
					// event name.
					ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableModuleSettingsEdit);

					// Update draw element on draw surface
					drawSurface.getModel().update(drawElement);
					drawSurface.repaintDrawElement(drawElement);
				}
			}
		}
	}

	/**
	 * Dialog for viewing an existing ad-hoc process and its assigned roles.
	 *
	 */
	private class AssignProcessRolesViewDialog extends AssignProcessRolesEditDialog {

		private AssignProcessRolesViewDialog(Component parent, TranslatableText adHocName, List<String> portalProcessRoles, ArrayList<String> alreadyAssignedPortalProcessRoles) {
			super(parent, adHocName, portalProcessRoles, alreadyAssignedPortalProcessRoles);

			// The fields were filled by the super constructor, so they can be disabled here after
			// the dialog has been built.
			adHocNameField.setEditable(false);
			ComponentUtils.setEnableComponents(portalProcessRolesPanel, false);
		}

		@Override
		protected String getDialogDescription() {
			return getLangString("Module.AdHocProcessStarter.Dialog.View.Description");
		}

		@Override
		protected String getCancelButtonLabelKey() {
			// The cancel action keeps its behaviour but is labelled Ok, because in View mode
			// perform never reads the dialog's result.
			return "Ok";
		}

		@Override
		protected String getCancelButtonLabelMnemonicKey() {
			return "Ok_MNEMONIC";
		}

		@Override
		protected String getCancelButtonImageIconName() {
			return "16x16/colored/submit_16.png";
		}

		@Override
		protected JComponent createButtonPane() {
			// Create only a close button
			cancelAction = new CancelAction();
			cancelButton = IBISComponentFactory.createButton(cancelAction).withName("Cancel");

			// Create component.
			return new DialogButtonsPanel(cancelButton);
		}

		@Override
		public String getComponentName() {
			return "AssignProcessRolesView";
		}
	}

	/**
	 * Dialog for editing an existing ad-hoc process.
	 *
	 */
	private static class AssignProcessRolesEditDialog extends AbstractDialog {

		protected IBISTranslatableTextField adHocNameField;
		protected PortalProcessRolesPanel portalProcessRolesPanel;

		public AssignProcessRolesEditDialog(Component parent, TranslatableText adHocName, List<String> portalProcessRoles, ArrayList<String> alreadyAssignedPortalProcessRoles) {
			super(parent);

			this.adHocNameField = IBISComponentFactory.createTranslatableTextField(adHocName, 40).withName("AdHocName");
			this.portalProcessRolesPanel = new PortalProcessRolesPanel(portalProcessRoles);
			// Receives null for modules that are not yet starters.
			this.portalProcessRolesPanel.setSelectedPortalProcessRoles(alreadyAssignedPortalProcessRoles);
			buildDialog();
		}

		@Override
		protected String getDialogTitle() {
			return getLangString("Module.AdHocProcessStarter.Dialog.Title");
		}

		@Override
		protected String getDialogDescription() {
			return getLangString("Module.AdHocProcessStarter.Dialog.Edit.Description");
		}

		@Override
		protected JComponent getFirstFocusComponent() {
			return adHocNameField;
		}

		@Override
		protected boolean validateDialog() {
			// Only the default-language text is required; translations may stay empty. The result
			// of showError is what the dialog returns in that case.
			if (StringUtil.isNotSet(adHocNameField.getTranslatableText().getDefaultLanguageText())) {
				return showError(adHocNameField, "Module.AdHocProcessStarter.Dialog.Error.NoName");
			}

			return true;
		}

		@Override
		protected JComponent createInputPane() {
			// Name of the ad-hoc process
			DialogGroupPanel namePane = new DialogGroupPanel(getLangString("Module.AdHocProcessStarter.Dialog.Name"));
			namePane.addAsRow(adHocNameField);

			// Portal process roles list
			DialogGroupPanel rolesPane = new DialogGroupPanel(getLangString("Module.AdHocProcessStarter.Dialog.Roles"), new BorderLayout());
			rolesPane.add(portalProcessRolesPanel, BorderLayout.CENTER);

			// Panel for everything
			JPanel panel = new JPanel(new RowLayout());
			panel.setBorder(INPUT_PANE_BORDER);
			panel.add(namePane, "fix");
			panel.add(rolesPane, "fill");

			return panel;
		}

		/**
		 * perform reads this only after the dialog has closed without being canceled.
		 */
		public TranslatableText getAdHocName() {
			return adHocNameField.getTranslatableText();
		}

		public ArrayList<String> getSelectedPortalProcessRoles() {
			return portalProcessRolesPanel.getSelectedPortalProcessRoles();
		}

		@Override
		public String getComponentName() {
			return "AssignProcessRolesEdit";
		}
	}
}
