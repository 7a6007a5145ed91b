/*
 * Validates the new name for an existing workflow variable before a rename is accepted.
 * validateDialog runs two stages in order: basicValidation rejects an empty name or one equal to
 * the old name and shows its own error. externalValidationCheck then calls validVariableName,
 * which applies the name rules and writes the message for the first rule that fails into a buffer.
 * On failure that message is shown as a warning, and the text field is selected and focused so the
 * user can correct it.
 */
package com.velnonex.ibis.configuration.module.dialogs;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.dialogs.AbstractRenameDialog;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;

import java.awt.Component;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dialog for renaming a variable.
 */
public class RenameVarDialog extends AbstractRenameDialog {

	private static final IBISTracer Tracer = IBISTracer.getTracer(RenameVarDialog.class);

	/**
	 * The old definition supplies the variable type used in the validity check, and the two
	 * definition sets are the scopes searched for duplicates.
	 */
	VariableDefinition oldVarDef;
	VariableDefinitions variables;
	WorkflowVariableDefinitions globalVariableDefinitions;

	public RenameVarDialog(Component parent, String oldName, VariableDefinition oldVarDef, VariableDefinitions variables, WorkflowVariableDefinitions globalVariableDefinitions) {
		super(parent, oldName);

		this.oldVarDef = oldVarDef;
		this.variables = variables;
		this.globalVariableDefinitions = globalVariableDefinitions;
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("RenameVariableTitle");
	}

	@Override
	protected String getDialogDescription() {
		return getLangString("RenameVariableDescription");
	}

	@Override
	protected boolean validateDialog() {
		if(!basicValidation())
			return false;
		return externalValidationCheck();
	}

	protected boolean externalValidationCheck() {
		StringBuffer externalCheckwarnings = new StringBuffer();
		if(!validVariableName(this.getNewName(), externalCheckwarnings)) {
			IBISMessage.getInstance().showWarning(this, externalCheckwarnings.toString(), this.getLangString("MissingInput"));
			getNewNameTextField().selectAll();
			requestFocus(getNewNameTextField());
			return false;
		}
		return true;
	}

	private boolean basicValidation() {
		String newName = getNewName();
		if(StringUtil.isNotSet(newName))
			return showError(getNewNameTextField(), "VariableDialog.error.EnterVarName");
		// String.equals is case-sensitive, so renaming "Amount" to "amount" passes this step.
		if(this.getOldName().equals(newName)) {
			getNewNameTextField().selectAll();
			return showError(getNewNameTextField(), "Rename.Error.NamesAreTheSame");
		}
		return true;
	}

	public boolean validVariableName(String newVariableName, StringBuffer warnings) {
		if(Tracer.isDebugEnabled())
			Tracer.debug("validVariableName(newVariableName=" + newVariableName + ", warnings=" + warnings + ")");

		// Each rule returns at its first failure, so at most one line is appended to warnings per
		// call.
		if(StringUtil.isNotSet(newVariableName)) {
			warnings.append(BasePanel.getLangString("VariableDialog.error.EnterVarName")).append("\n");
			return false;
		}
		// A name present in either the local set or the global workflow definitions is rejected.
		if(variables.containsVariableDefinition(newVariableName) || globalVariableDefinitions.containsVariableDefinition(newVariableName)) {
			warnings.append(BasePanel.getLangString("VariableDialog.error.DuplicateVarName")).append("\n");
			return false;
		}
		// The message-kind flag of the variable's current type is passed, so which names are valid
		// depends on the type being kept.
		if(!variables.isValidNewVariableName(newVariableName, oldVarDef.getVariableType().isOfMessageKind())) {
			warnings.append(BasePanel.getLangString("VariableDialog.error.InvalidVarName")).append("\n");
			return false;
		}
		// The contains test skips compiling the pattern for most names; the pattern needs a '['
		// followed later by a ']', so "list[x]" is rejected while "a]b[" passes.
		if(newVariableName.contains("[")) {
			Pattern squaredBracketPattern = Pattern.compile("\\[.*\\]");
			Matcher squaredBracketMatcher = squaredBracketPattern.matcher(newVariableName);
			if(squaredBracketMatcher.find()) {
				warnings.append(BasePanel.getLangString("VariableDialog.error.ReplaceSquaredBracketText")).append("\n");
				return false;
			}
		}
		return true;
	}

	@Override
	public String getComponentName() {
		return "Rename_Var";
	}


}
