/*
 * Wizard page for listing the permission names of a web application module. Names typed into a
 * text field are added as crumbs with the + button. In edit and view mode, setFields adds one
 * crumb per entry of the model's Permissions list, and savePanel rebuilds that list from the crumb
 * names. Each permission is stored as a string property whose name is the permission and whose
 * value is empty, which is why setFields reads getName.
 */
package com.velnonex.ibis.plugins.webapplication.ui.module;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.crumbcomponent.CrumbPane;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSmallButton;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

@SuppressWarnings("serial")
public class WebApplicationRightManagementPanel extends ModuleEditorWizardBasePanel {

	/**
	 * The crumbs hold the current permission names and are what savePanel reads.
	 */
	private CrumbPane fCrumbPermissions;
	private IBISJTextField fTxtPermission;

	public WebApplicationRightManagementPanel() {
		setTitle(getLangString("WebAppPermissionsTitle"));
	}

	@Override
	public String getDescription() {
		return getLangString("WebAppPermissionsDescription");
	}

	@Override
	protected void initializePanel() {
		addCentered(createPermissionsPanel());
	}

	private DialogGroupPanel createPermissionsPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("WebAppPermissionsDirect"), new BorderLayout(5, 5));

		this.fCrumbPermissions = new CrumbPane(false);
		this.fTxtPermission = IBISComponentFactory.createTextField().withName
				("Permission");
		IBISJButton btnAddPermission = IBISComponentFactory.createButton("+").withName
				("AddPermission");
		btnAddPermission.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String permission = fTxtPermission.getText();
				// Input that StringUtil.isSet rejects is ignored and the field keeps its text.
				// Otherwise the text is added as typed, without being compared to existing crumbs,
				// and the field is cleared for the next entry.
				if (StringUtil.isSet(permission)) {
					fCrumbPermissions.addCrumb(permission);
					fTxtPermission.setText("");
				}
			}
		});

		IBISJPanel inputPanel = DialogPanel.createRow(new DlgCellFilled(fTxtPermission), new DlgCellSmallButton(
				btnAddPermission));

		panel.add(this.fCrumbPermissions, BorderLayout.CENTER);
		panel.add(inputPanel, BorderLayout.SOUTH);

		return panel;
	}

	@Override
	protected void prepareComponents() {

	}

	@Override
	public void prepareElementsForModeEdit() {
		super.prepareElementsForModeEdit();
		setFields();
	}

	@Override
	public void prepareElementsForModeView() {
		super.prepareElementsForModeView();
		setFields();
	}

	private void setFields() {
		if (getModel().containsProperty("Permissions")) {
			// The cast relies on Permissions being stored as a ListProperty, as savePanel writes
			// it; these crumbs are appended after any already in the pane.
			ListProperty permissions = (ListProperty) getModel().get("Permissions");
			for (IBISProperty property : permissions.getListValue()) {
				this.fCrumbPermissions.addCrumb(property.getName());
			}
		}
	}

	@Override
	public WizardErrors validatePanel() {
		return null;
	}

	@Override
	public void savePanel() {
		// A new list is built on every save instead of editing the stored one; with no crumbs the
		// loop adds nothing and an empty list is set.
		ListProperty listProperty = new ListProperty("Permissions");
		ArrayList<String> permissions = this.fCrumbPermissions.getCrumbNames();
		for (String permission : permissions) {
			listProperty.addProperty(new StringProperty(permission, ""));
		}
		getModel().setProperty(listProperty);
	}
}
