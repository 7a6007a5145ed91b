package com.velnonex.ibis.configuration.workflowtool.organigram.actions;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;

/**
 * Lets the user pick a process role from the profile engine's process profile names.
 * validateDialog accepts any state, including no selection.
 */
public class ChooseProcessRoleDialog extends AbstractDialog {

	private static final long serialVersionUID = 1L;

	private IBISJComboBox processRolesComboBox;


	/**
	 * Constructs a new ChooseProcessRoleDialog
	 *
	 * @param parent the parent component
	 */
	public ChooseProcessRoleDialog(Component parent) {
		super(getTopParentFrame(parent));

		buildDialog();
	}

	/**
	 * get the titel of the dialog
	 *
	 * @see AbstractDialog#getDialogTitle()
	 */
	protected String getDialogTitle() {
		return getLangString("organigram.processrole.assign.dialog.title");
	}

	/**
	 * get the description of the dialog
	 *
	 * @see AbstractDialog#getDialogDescription()
	 */
	protected String getDialogDescription() {
		return null;
	}

	/**
	 * the chosen processrole by the user
	 * @return the role
	 */
	public String getChosenProcessRole() {
		// Returns null when nothing is selected, for example when there are no process profiles.
		Object selectedElement = this.processRolesComboBox.getSelectedItem();

		return (selectedElement != null ?
				selectedElement.toString() : null);
	}

	/**
	 * The component which has to get the focus after opening the dialog.
	 *
	 * @see AbstractDialog#getFirstFocusComponent()
	 */
	protected JComponent getFirstFocusComponent() {
		return this.processRolesComboBox;
	}

	/**
	 * Validates the user-input.
	 *
	 * @see AbstractDialog#validateDialog()
	 */
	protected boolean validateDialog() {
	        return true;
	}

	/**
	 * This method creates the layout-pane where the user can put
	 * the input-values.
	 *
	 * @see AbstractDialog#createInputPane()
	 */
	protected JComponent createInputPane() {
		JPanel panelInput = new JPanel(new PropertyLayout());
		panelInput.setBorder(INPUT_PANE_BORDER);

		/** Process role */
		JLabel colorNameLabel = new JLabel(getLangString("organigram.processrole.assign.dialog.field.processrole"));

		this.processRolesComboBox = (IBISJComboBox) IBISComponentFactory.createComboBox(getProcessRoles()).withName("ProcessRoles");
		// The width is fixed at 350 and the combo box's own preferred height is kept.
		this.processRolesComboBox.setPreferredSize(new Dimension(350, (int)this.processRolesComboBox.getPreferredSize().getHeight()));


		panelInput.add(colorNameLabel);
		panelInput.add(this.processRolesComboBox);

		return panelInput;
	}


	/**
	 * Get all processrole-names from the underlying profile-engine
	 * to be selectable for the user
	 *
	 * @return a sorted list
	 */
	private List<String> getProcessRoles() {
		
		// Copied into a new list so that sorting never reorders the engine's own collection.
		List<String> processRoles = new ArrayList<String>(BasePanel.myProfileEngine.getProcessProfileNames());

		// Sorting happens before capitalizing, case-insensitively, so "apple" and "Banana" end up
		// as "Apple", "Banana".
		Collections.sort(processRoles,String.CASE_INSENSITIVE_ORDER);
		
		return getFirstCharCapital(processRoles);
	}

	/**
	 * Capitalizes the first letter of every entry.
	 * @param list
	 * @return list with every first letter capitalized
	 */
	private List<String> getFirstCharCapital(List<String> list){
		
		List<String> newList = new ArrayList<String>();
		for (int i = 0; i<list.size(); i++){
			// StringUtils.capitalize changes only the first character ("sales lead" becomes "Sales
			// lead") and passes null and "" through. The returned role text is this capitalized
			// form, so it can differ in case from the profile name.
			newList.add(i, StringUtils.capitalize(list.get(i)));
		}
		return newList;
	}
	
	public String getComponentName() {
		return "ChooseProcessRole";
	}

}
