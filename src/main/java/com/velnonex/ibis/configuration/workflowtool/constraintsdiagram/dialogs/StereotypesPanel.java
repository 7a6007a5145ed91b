/*
 * A Swing panel for choosing stereotypes: a check-box list of stereotype names, with a text field
 * and button underneath for adding names to the list. Callers fill it with setStereotypes and read
 * the checked names back with getSelectedStereotypes. The add button's listener checks the typed
 * text against the list. It adds the name if the text is new, and shows a warning otherwise.
 * setEnabled switches between an editable panel and one that only shows the list.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.list.ListDecorator;
import com.velnonex.ibis.configuration.ui.list.buttons.CheckBoxList;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLStereotype;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * This Panel displays a list of Stereotypes used on this ClassDiagram and
 * a text field with a button to add a new Stereotype
 */
public class StereotypesPanel extends IBISJPanel{

	/**
	 * Holds one entry per stereotype name. The add listener, setStereotypes and
	 * getSelectedStereotypes all work on this list.
	 */
	private CheckBoxList list;
	private IBISJTextField newStereotypeName;
	private IBISJButton addNewStereotypeButton;

	/**
	 * Constructor which initializes the components and the layout
	 */
	public StereotypesPanel(){
		setLayout(new BorderLayout());

		list = new CheckBoxList();
		newStereotypeName = IBISComponentFactory.createTextField(40).withName("StereotypeName");
		addNewStereotypeButton = IBISComponentFactory.createButton(BasePanel.getLangString("ConstraintsDiagram.stereotypes.addButtonLabel")).withName("AddStereotype");
		// Input is checked in two steps: first it must be non-empty, then it must not already be
		// in the list. Either failure shows a warning and moves focus back to the text field so
		// the user can correct it.
		addNewStereotypeButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				String stereotypeName = newStereotypeName.getText();
				// An empty or unset text takes the else branch and shows the missing-input warning
				// instead of adding anything.
				if(StringUtil.isSet(stereotypeName)){
					if(!list.existsButton(stereotypeName, false)){
						// The name is added with true here, where setStereotypes adds available
						// names with false.
						list.addButton(stereotypeName, true);
						// Clearing the field after a successful add leaves it ready for the next
						// name.
						newStereotypeName.setText("");
					}
					else{
						IBISMessage.getInstance().showWarning(BasePanel.getLangString("ConstraintsDiagram.stereotypes.error.existsAlready"));
						ComponentUtils.requestFocus(newStereotypeName);
					}
				}
				else{
					IBISMessage.getInstance().showWarning(BasePanel.getLangString("ConstraintsDiagram.stereotypes.error.missingInput"));
					ComponentUtils.requestFocus(newStereotypeName);
				}
			}
		});

		// Places the text field and button side by side. The 5-pixel top border separates this row
		// from the list above it.
		JPanel addNewSterotypePanel = DialogPanel.createBoxLayoutPanel(new Component[]{newStereotypeName, addNewStereotypeButton});
		addNewSterotypePanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));

		// The decorated list goes in CENTER, so it takes the remaining height, and the input row
		// sits at SOUTH.
		this.add(new ListDecorator(list), BorderLayout.CENTER);
		this.add(addNewSterotypePanel, BorderLayout.SOUTH);
	}

	/**
	 * Initializes this panel with a Vector containing all available Stereotypes from the ClassDiagram
	 * and a List containing all checked Stereotypes of the current class
	 *
	 * @param availableStereotypeNames - the Stereotypes from the ClassDiagram
	 * @param stereotypes - the Stereotypes of the currently selected class
	 */
	public void setStereotypes(Vector<String> availableStereotypeNames, List<UMLStereotype> stereotypes){
		// A null or empty vector simply adds nothing. The available names are added before the
		// second loop applies the class's stereotypes to entries by name.
		if(availableStereotypeNames != null && !availableStereotypeNames.isEmpty()){
			for(String availableStereotypeName : availableStereotypeNames){
				list.addButton(availableStereotypeName, false);
			}
		}

		if(stereotypes != null && !stereotypes.isEmpty()){
			for(UMLStereotype stereotype : stereotypes){
				// Entries are matched by the stereotype's name string, not by the UMLStereotype
				// object.
				list.setSelectedButton(stereotype.getName(), true, false, true);
			}
		}
	}

	/**
	 * @return the ArrayList of selected Stereotypes
	 */
	public ArrayList<UMLStereotype> getSelectedStereotypes(){
		// Each checked entry's text becomes a fresh UMLStereotype. The objects passed to
		// setStereotypes are not handed back.
		ArrayList<UMLStereotype> selected = new ArrayList<UMLStereotype>();
		for(String stereotypeName : list.getSelectedButtonTexts()){
			selected.add(new UMLStereotype(stereotypeName));
		}

		return selected;
	}

	/**
	 * @see java.awt.Component#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean enabledFlag){
		// The list is disabled, while the text field and button are hidden rather than greyed out.
		// A disabled panel therefore shows only the list.
		list.setEnabled(enabledFlag);
		newStereotypeName.setVisible(enabledFlag);
		addNewStereotypeButton.setVisible(enabledFlag);
	}

	@Override
	public String getComponentName() {
		return "Stereotypes";
	}
}
