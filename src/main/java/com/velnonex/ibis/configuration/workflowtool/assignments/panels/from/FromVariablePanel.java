/*
 * Edits an assignment source that reads a variable, optionally at an XPath inside it, with an
 * option to delete the variable afterwards. Variable selection and the XPath field come from the
 * superclass. showData fills the widgets from a FromVariable, and getCurrentFromData writes them
 * back into that object or creates one. The variable list leaves out message-part types and is
 * sorted without regard to case. A placeholder entry marks that no variable has been chosen yet,
 * and validation rejects it.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.panels.from;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentVariablePanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.EditAssignmentPanel;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromVariable;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.type.MessagePartType;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class FromVariablePanel extends AbstractAssignmentVariablePanel implements
		AssignmentSourcePanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Null for a new assignment; getCurrentFromData then creates one.
	 */
	private FromVariable fromVar;
	private final IBISJCheckBox srcVariableDeleteAfterwards;

	public FromVariablePanel(AbstractAssignmentPanel parent) {
		super(parent, I_SingleAssignment.From.Type.VARIABLE);
		srcVariableDeleteAfterwards = IBISComponentFactory.createCheckBox(
				BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.deleteVar")).withName(
				"SrcVariableDeleteAfterwards");

		srcVariableDeleteAfterwards.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Toggling the checkbox marks the parent changed but does not validate.
				getParentPanel().setChanged();
			}
		});

		// The checkbox is shown for any parent except an EditAssignmentPanel in EL mode. When
		// hidden, its unselected state is still written into the assignment.
		if (!(parent instanceof EditAssignmentPanel) || !((EditAssignmentPanel) parent).isElMode()) {
			add(srcVariableDeleteAfterwards, "FullRow");
		}
	}

	@Override
	public void clearData() {
		fromVar = null;
		super.clearData();
		srcVariableDeleteAfterwards.setSelected(false);
	}

	@Override
	public I_SingleAssignment.From getCurrentFromData() {
		String varName;
		String varComment;
		VariableDefinition varDef = getSelectedVariableDefinition();
		// Without a selected definition, the combo's selected item is taken as the name and must
		// be a String; no comment is stored then.
		if (varDef != null) {
			varName = varDef.getName();
			varComment = varDef.getComment();
		} else {
			varName = (String) variableNameSelector.getSelectedItem();
			varComment = null;
		}

		if (fromVar != null) {
			fromVar.setName(varName);
			fromVar.setXPath(variableXPath.getText());
			fromVar.setDeleteAfterwards(srcVariableDeleteAfterwards.isSelected());
			fromVar.setComment(varComment);
		} else {
			fromVar = new FromVariable(varName, variableXPath.getText(),
					srcVariableDeleteAfterwards.isSelected(), varComment);
		}
		return fromVar;
	}

	@Override
	public void showData(I_SingleAssignment.From from) {
		fromVar = (FromVariable) from;
		// The name, XPath and comment go to the inherited showData overload.
		showData(fromVar.getName(), fromVar.getXPath(), fromVar.getComment());
		srcVariableDeleteAfterwards.setSelected(fromVar.isDeleteAfterwards());
	}

	@Override
	public void setReadOnly() {
		super.setReadOnly();
		srcVariableDeleteAfterwards.setEnabled(false);
	}

	@Override
	public String getInvalidPanelDataErrorMsg() {
		String errorMsg = null;
		// The placeholder is still selected, so no source variable has been chosen.
		if (pleaseChooseString.equals(variableNameSelector.getSelectedItem())) {
			errorMsg = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Error.ChooseSrcVar");
		}
		return errorMsg;
	}

	@Override
	public void refreshVariableList() {
		// The placeholder is kept only if it was selected before the rebuild. The item listener is
		// switched off so removing and adding entries does not trigger selection handling.
		boolean varYetUndef = pleaseChooseString.equals(variableNameSelector.getSelectedItem());

		disableVariableItemListener = true;
		Object selectedItem = variableNameSelector.getSelectedItem();

		variableNameSelector.removeAllItems();
		for (VariableDefinition varDef : getVariableComboBoxItems("to")) {
			variableNameSelector.addItem(varDef);
		}
		if (varYetUndef) {
			variableNameSelector.insertItemAt(pleaseChooseString, 0);
		}
		variableNameSelector.setSelectedItem(selectedItem);

		disableVariableItemListener = false;
	}

	@Override
	public Vector<VariableDefinition> getVariableComboBoxItems(String assignmentType) {
		// all variables except message parts, sorted by name
		Vector<VariableDefinition> variableItems = new Vector<>();
		List<VariableDefinition> varDefList = getAssignmentParams().getVariables()
				.getVariableDefinitionsList();
		// The case-insensitive comparator orders names such as "alpha", "Beta" and "gamma"
		// alphabetically, whatever their case.
		Collections.sort(varDefList, VariableDefinition.CASE_INSENSITIVE_ORDER);
		for (VariableDefinition scopedVarDef : varDefList) {
			if (!(scopedVarDef.getVariableType() instanceof MessagePartType)) {
				variableItems.add(scopedVarDef);
			}
		}
		return variableItems;

	}

}
