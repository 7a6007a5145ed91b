/*
 * Module-property source panel. The base panel supplies the property name selector and the XPath
 * field; this class maps them to and from a FromModuleProperty and names the error key used when
 * no property is chosen.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.panels.from;

import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentModulePropertyPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentPanel;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromModuleProperty;

public class FromModulePropertyPanel extends AbstractAssignmentModulePropertyPanel
		implements AssignmentSourcePanel {
	/** Default serialVersionUID */
	private static final long serialVersionUID = 1L;

	/**
	 * Held assignment that getCurrentFromData reuses; null after clearData.
	 */
	private FromModuleProperty fromMP;

	public FromModulePropertyPanel(final AbstractAssignmentPanel parent) {
		super(parent, I_SingleAssignment.From.Type.MODULE_PROPERTY);
	}

	@Override
	public void clearData() {
		this.fromMP = null;
		super.clearData();
	}

	/**
	 * Sets the selected property name and the XPath field's text on the held FromModuleProperty,
	 * or creates one on first use.
	 */
	@Override
	public I_SingleAssignment.From getCurrentFromData() {
		if (this.fromMP != null) {
			this.fromMP.setName(getSelectedModulePropertyName());
		} else {
			this.fromMP = new FromModuleProperty(getSelectedModulePropertyName());
		}
		this.fromMP.setXPath(this.xPathField.getText());
		return this.fromMP;
	}

	@Override
	public void showData(final I_SingleAssignment.From from) {
		this.fromMP = (FromModuleProperty) from;
		// The "please choose" entry at index 0 is removed before the stored name is selected, so a
		// loaded assignment no longer offers the placeholder.
		if (this.pleaseChooseString.equals(this.modulePropertyNameSelector.getItemAt(0))) {
			this.modulePropertyNameSelector.removeItemAt(0);
		}
		this.modulePropertyNameSelector.setSelectedItem(this.fromMP.getName());
		this.xPathField.setText(this.fromMP.getXPath());
	}

	@Override
	protected String getModulePropertyEmptyErrorMsgKey() {
		return "ModuleDataAssignments.Edit.Dialog.Error.ChooseSrcModuleProperty";
	}
}
