/*
 * Modal dialog that lists the permissions which can be granted to a XUL element as checkable
 * entries. The choices come from the module currently open in the module editor. Each web
 * application in its WebApplications list is looked up in the server module tree, and the names in
 * that application's Permissions list are added once each. getSelectedRights and setSelectedRights
 * convert between the checked entries and a XulRightsList, and when no permission is found a
 * message is shown in place of the list.
 */
package com.velnonex.ibis.configuration.form;

import com.velnonex.ibis.configuration.module.LocalModules;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class XulRightsEditorDialog extends AbstractDialog {

	private XulList _list;

	public XulRightsEditorDialog() {
		super(BasePanel.myIBISConfigurationSuite);

		// Because the dialog is modal, the caller's setVisible blocks until the dialog closes, so
		// the selection can be read right after it.
		setModal(true);
		buildDialog();
		pack();
		setLocationRelativeToOwner();
	}

	@Override
	protected String getDialogTitle() {
		return BasePanel.getLangString("XulRightsTitle"); //$NON-NLS-1$
	}

	@Override
	protected String getDialogDescription() {
		return BasePanel.getLangString("XulRightsDesc"); //$NON-NLS-1$
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return this._list;
	}

	@Override
	protected boolean validateDialog() {
		// Any selection is accepted, including none.
		return true;
	}

	@SuppressWarnings("unchecked")
	public XulRightsList<String> getSelectedRights() {
		// Returns the checked list entries themselves, in list order; the result is empty when
		// nothing is checked or no permission was found.
		ArrayList<XulListValue> xulListValues = this._list.getXulListModel().getData();
		XulRightsList<String> selected = new XulRightsList<String>();
		for (XulListValue value : xulListValues) {
			if (value.isSelected()) {
				selected.add(value);
			}
		}
		return selected;
	}

	public void setSelectedRights(XulRightsList<String> rights) {
		ArrayList<XulListValue> list = this._list.getXulListModel().getData();
		for (XulListValue value : list) {
			// Compares by each entry's text: an entry is checked exactly when rights contains that
			// text, and every other entry is unchecked.
			value.setSelected(rights.contains(value.toString()));
		}
	}

	@Override
	protected JComponent createInputPane() {
		this._list = new XulList(true);
		this._list.setBorder(INPUT_PANE_BORDER);

		XulListModel model = this._list.getXulListModel();

		ArrayList<String> rights = new ArrayList<String>();

		// Any missing link in the chain (editor panel, open module, its properties,
		// WebApplications, tree node, Permissions) skips that branch, giving fewer rights or none.
		if (BasePanel.getModuleEditorPanel() != null) {

			ModuleTreeNode moduleTreeNode = BasePanel.getModuleEditorPanel().getCurrentModuleEditorPlugin().getCurrentModuleTreeNode();

			if (moduleTreeNode != null) {

				ModulePropertyHandler moduleProperties =
					LocalModules.getInstance().getModulePropertyHandler(moduleTreeNode.getModuleData().getModuleName());

				if (moduleProperties != null) {

					ListProperty webApplications = (ListProperty)moduleProperties.get("WebApplications"); //$NON-NLS-1$
					if (webApplications != null) {

						for (IBISProperty p : webApplications.getListValue()) {

							String webApplicationConnectorName = p.getName();
							ModuleTreeNode webAppTreeNode = BasePanel.getModuleEditorPanel().getServerModuleTree().findModuleTreeNode(webApplicationConnectorName);

							if (webAppTreeNode != null) {

								ModulePropertyHandler webAppProperties = ServerModules.getInstance().getModulePropertyHandler(webAppTreeNode);
								if (webAppProperties != null) {

									ListProperty permissions = (ListProperty)webAppProperties.get("Permissions"); //$NON-NLS-1$
									if (permissions != null) {

										for (IBISProperty permission : permissions.getListValue()) {
											// A permission offered by several web applications is
											// listed once, in the order it was first seen.
											if (!rights.contains(permission.getName())) {
												rights.add(permission.getName());
											}
										}

									}

								}

							}
						}
					}
				}
			}
		}

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		// With no rights, a label replaces the list; the list still exists but is empty, so
		// getSelectedRights then returns an empty result.
		if (rights.isEmpty()) {
			JLabel label = new JLabel("<html><a>"+BasePanel.getLangString("XulRightsNoPermissions")+"</a></html>");
			panel.add(label, BorderLayout.CENTER);
			label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		} else {
			for (String right : rights) {
				XulListValue value = new XulListValue(right);
				model.addElement(value);
			}
			this._list.setBorder(BorderFactory.createEmptyBorder(10, 10, 30, 10));
			panel.add(this._list, BorderLayout.CENTER);
		}

		return panel;
	}

	@Override
	public String getComponentName() {
		return "XulRightsEditor";
	}

}
