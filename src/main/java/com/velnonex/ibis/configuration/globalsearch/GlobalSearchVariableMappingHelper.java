/*
 * Turns the source and target of a variable-mapping assignment into display text for global search
 * results. Every method is static and switches on the assignment's type enum, mostly returning
 * localized labels looked up through BasePanel.getLangString. The value methods return the
 * concrete content, such as a variable name, XPath or rule name, while the type methods return
 * only the category label. The two data stream types give the same text from both value and type
 * methods. The only shared state is the tracer.
 */
package com.velnonex.ibis.configuration.globalsearch;

import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.repository.content.BpmRuleAccess;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromBpmRule;
import com.velnonex.ibis.utils.workflow.assignments.from.FromExpression;
import com.velnonex.ibis.utils.workflow.assignments.from.FromMetaDataProperty;
import com.velnonex.ibis.utils.workflow.assignments.from.FromModuleProperty;
import com.velnonex.ibis.utils.workflow.assignments.from.FromPartnerLink;
import com.velnonex.ibis.utils.workflow.assignments.from.FromStaticValue;
import com.velnonex.ibis.utils.workflow.assignments.from.FromVariable;
import com.velnonex.ibis.utils.workflow.assignments.from.FromWorkflowOutputVariable;
import com.velnonex.ibis.utils.workflow.assignments.from.FromXslt;
import com.velnonex.ibis.utils.workflow.assignments.to.ToModuleProperty;
import com.velnonex.ibis.utils.workflow.assignments.to.ToPartnerLink;
import com.velnonex.ibis.utils.workflow.assignments.to.ToVariable;
import com.velnonex.ibis.utils.workflow.assignments.to.ToWorkflowInputVariable;

/**
 * internal helper class to display variable mapping assignments in the global search
 *
 */
class GlobalSearchVariableMappingHelper {
	
	/**
	 * The class has only static methods, so the private constructor keeps it from being
	 * instantiated.
	 */
	private GlobalSearchVariableMappingHelper() {
		super();
	}
	
	/**
	 * Used only to log a failed business rule lookup in getSourceValue.
	 */
	private static final IBISTracer tracer = IBISTracer.getTracer(GlobalSearchVariableMappingHelper.class);
	
	/**
	 * Declared as Object, but every branch assigns a String. A type without a case here keeps the
	 * initial empty string. For example, a FromVariable named "orderId" yields "orderId", while a
	 * NULL_VALUE source yields only its localized label.
	 */
	public static Object getSourceValue(I_SingleAssignment.From src) {
		
		String result = "";
		switch (src.getType()) {
			case INPUT_DATASTREAM:
				result = getInputTypeAssignmentText();
				break;
			case OUTPUT_DATASTREAM:
				result = getOutputTypeAssignmentText();
				break;
			case VARIABLE:
				result = ((FromVariable) src).getName();
				break;
			case MODULE_PROPERTY:
				result = ((FromModuleProperty) src).getName();
				break;
			// The XPath label and the expression text are joined directly, with no separator added
			// here.
			case EXPRESSION:
				result = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.XPath") //$NON-NLS-1$
						+ ((FromExpression) src).getStringValue();
				break;
			case NULL_VALUE:
				result = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.NullValue"); //$NON-NLS-1$
				break;
			// There are three outcomes. The XSLT can run on the data stream, or on a set XPath,
			// which is passed to the localized pattern as a parameter. If neither applies, the
			// empty-document label is used.
			case XSLT:
				FromXslt fromXslt = (FromXslt) src;
				if (fromXslt.isTransformationSourceUseDataStream()) {
					result = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.XsltOnDataStream"); //$NON-NLS-1$
				} else {
					if (StringUtil.isSet(fromXslt.getTransformationSourceXPath())) {
						result = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.XsltOnXPath", fromXslt.getTransformationSourceXPath()); //$NON-NLS-1$
					} else {
						result = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.XsltOnEmptyDoc"); //$NON-NLS-1$
					}
				}
				break;
			case STATIC_VALUE:
				FromStaticValue fromStaticValue = (FromStaticValue) src;
				result = fromStaticValue.getDisplayValue(-1);
				break;
			// A null partner link still produces "PartnerLink " with a trailing space. A link
			// "orders" gives "PartnerLink orders".
			case PARTNERLINK:
				FromPartnerLink fromPartnerLink = (FromPartnerLink) src;
				result = "PartnerLink " + (fromPartnerLink.getPartnerLink() != null ? fromPartnerLink.getPartnerLink() : ""); //$NON-NLS-1$ //$NON-NLS-2$
				break;
			// The label is assigned first. The rule name is appended after a space only when a
			// rule UUID is set and the lookup succeeds. If the lookup throws VelnonexException,
			// the error is logged and the bare label is returned.
			case BUSINESS_RULE:
				result = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.BusinessRule"); //$NON-NLS-1$
				FromBpmRule fromBpmRule = (FromBpmRule) src;
				if (StringUtil.isSet(fromBpmRule.getRuleUUID())) {
					try {
						BpmRule bpmRule = BpmRuleAccess.getInstance().get(fromBpmRule.getRuleUUID(), null);
						result += " " + bpmRule.getName(); //$NON-NLS-1$
					} catch (VelnonexException ex) {
						tracer.error("Rule name could not be found " + ex);
					}
				}
				break;
			case METADATA_PROPERTY:
				result = ((FromMetaDataProperty) src).getName();
				break;
			case WORKFLOW_OUTPUT_VARIABLE:
				result = ((FromWorkflowOutputVariable) src).getName();
				break;
			// The square brackets set this value apart from getSourceType, which returns the same
			// localized text without brackets.
			case WORKFLOW_INPUT_VARIABLE_DEFAULT_VALUE:
				result = "[" + BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.WorkflowInputVariableDefaultValue") + "]"; //$NON-NLS-1$
				break;
		}
		return result;
	}

	/**
	 * Works like getSourceValue, but for assignment targets, and has fewer cases. NOTHING is shown
	 * as "-", and any target type without a case returns the empty string.
	 */
	public static String getTargetValue(I_SingleAssignment.To target) {
		
		String result = ""; //$NON-NLS-1$
		switch (target.getType()) {
			case INPUT_DATASTREAM:
				result = getInputTypeAssignmentText();
				break;
			case OUTPUT_DATASTREAM:
				result = getOutputTypeAssignmentText();
				break;
			case VARIABLE:
				result = ((ToVariable) target).getName();
				break;
			case MODULE_PROPERTY:
				result = ((ToModuleProperty) target).getName();
				break;
			case PARTNERLINK:
				ToPartnerLink toPL = (ToPartnerLink) target;
				result = "PartnerLink " + (toPL.getPartnerLink() != null ? toPL.getPartnerLink() : ""); //$NON-NLS-1$ //$NON-NLS-2$
				break;
			case WORKFLOW_INPUT_VARIABLE:
				result = ((ToWorkflowInputVariable) target).getName();
				break;
			case NOTHING:
				result = "-"; //$NON-NLS-1$
				break;
		}
		return result;
	}

	/**
	 * Maps a source type to its category label only, without looking at any assignment's content.
	 * Types without a case return the empty string.
	 */
	public static String getSourceType(I_SingleAssignment.From.Type type) {
		
		String sourceType = ""; //$NON-NLS-1$
		switch (type) {
			case INPUT_DATASTREAM:
				sourceType = getInputTypeAssignmentText();
				break;
			case OUTPUT_DATASTREAM:
				sourceType = getOutputTypeAssignmentText();
				break;
			case VARIABLE:
				sourceType = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.Variable"); //$NON-NLS-1$
				break;
			case MODULE_PROPERTY:
				sourceType = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.ModuleProperty"); //$NON-NLS-1$
				break;
			case EXPRESSION:
				sourceType = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.Expression"); //$NON-NLS-1$
				break;
			case NULL_VALUE:
				sourceType = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.NullValue"); //$NON-NLS-1$
				break;
			case XSLT:
				sourceType = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.Xslt"); //$NON-NLS-1$
				break;
			case STATIC_VALUE:
				sourceType = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.StaticValue"); //$NON-NLS-1$
				break;
			case PARTNERLINK:
				sourceType = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.PartnerLink"); //$NON-NLS-1$
				break;
			case BUSINESS_RULE:
				sourceType = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.BusinessRule"); //$NON-NLS-1$
				break;
			case METADATA_PROPERTY:
				sourceType = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.MetaData"); //$NON-NLS-1$
				break;
			case WORKFLOW_OUTPUT_VARIABLE:
				sourceType = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.WorkflowOutputVariable"); //$NON-NLS-1$
				break;
			case WORKFLOW_INPUT_VARIABLE_DEFAULT_VALUE:
				sourceType = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.WorkflowInputVariableDefaultValue"); //$NON-NLS-1$
				break;
		}
		return sourceType;
	}
	
	/**
	 * Maps a target type to its category label. NOTHING gets a localized label here, whereas
	 * getTargetValue shows "-".
	 */
	public static String getTargetType(I_SingleAssignment.To.Type type) {
		String targetType = ""; //$NON-NLS-1$
		switch (type) {
			case INPUT_DATASTREAM:
				targetType = getInputTypeAssignmentText();
				break;
			case OUTPUT_DATASTREAM:
				targetType = getOutputTypeAssignmentText();
				break;
			case VARIABLE:
				targetType = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.Variable"); //$NON-NLS-1$
				break;
			case MODULE_PROPERTY:
				targetType = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.ModuleProperty"); //$NON-NLS-1$
				break;
			case PARTNERLINK:
				targetType = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.PartnerLink"); //$NON-NLS-1$
				break;
			case WORKFLOW_INPUT_VARIABLE:
				targetType = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.WorkflowInputVariable"); //$NON-NLS-1$
				break;
			case NOTHING:
				targetType = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.Nothing"); //$NON-NLS-1$
				break;
		}
		return targetType;
	}
	
	/**
	 * Both helpers keep the data stream label text identical across the value and type methods.
	 */
	private static String getInputTypeAssignmentText() {
    	return BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.InputDataStream"); //$NON-NLS-1$
	}
	
	private static String getOutputTypeAssignmentText() {
    	return BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.OutputDataStream"); //$NON-NLS-1$
	}

}
