package com.velnonex.ibis.configuration.repository.content.views.bpmrules.dialogs;

import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.utils.xpath.XPathAssistantDialog;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.TaskRuleXPathResult;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.xpath.XPathResult;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * XPath assistant dialog used for BPM rules.
 * It adds an additional panel showing the rule result.
 */
public class BpmRuleXPathAssistantDialog
extends XPathAssistantDialog
{

	/** Implementation specific value. */
	private static final long serialVersionUID = 1L;

	/** The rule type. */
	private final RuleData.Type ruleType;

	/** Displays the rule result. */
	private JTextArea ruleResultTextField;

	/**
	 * Constructor.
	 *
	 * @param ruleType The rule type.
	 * @param parent The parent component.
	 * @param useEmptySrcDoc Flag indicating whether to use an empty source document.
	 * @param disableVariablesPanel Flag indicating whether to hide the variables panel.
	 * @param disableVariableExampleValues Flag indicating whether to disable example values for variables.
	 * @param showContextField True, if the context field has to be shown.
	 * @param xsltMode True for XSLT mode.
	 */
	private BpmRuleXPathAssistantDialog(
		RuleData.Type ruleType,
		Component parent,
		boolean useEmptySrcDoc,
		boolean disableVariablesPanel,
		boolean disableVariableExampleValues,
		boolean showContextField,
		boolean xsltMode)
	{
		super(
			parent,
			useEmptySrcDoc,
			disableVariablesPanel,
			disableVariableExampleValues,
			showContextField,
			xsltMode,
			true);
		// ruleType must be set before createBpmRuleResultPanel(), which reads it to pick the
		// label.
		this.ruleType = ruleType;

		xPathResultPanel.add(createBpmRuleResultPanel(), BorderLayout.SOUTH);

		// Task rules get a read-only source document. The tree shows values and attributes as
		// separate, non-distinct rows.
		if( ruleType == RuleData.Type.TASK_RULE ) {
			// Do not allow to change and set the source document or to expand values.
			dataPanel.getXmlPanel().setEditable(false);
			dataPanel.getXmlPanel().setEditableItemEnable(false);

			// Do not handle nodes as distinct. Show values and attributes as nodes.
			dataPanel.getXmlPanel().getTreeComponent().getTreeModel().setDistinct(false);
			dataPanel.getXmlPanel().getTreeComponent().getTreeModel().setValuesAsRows(true);
			dataPanel.getXmlPanel().getTreeComponent().getTreeModel().setAttributesAsRows(true);
		}
	}

	/**
	 * Builder for the BPM rule assistant dialog.
	 */
	public static class Builder
	extends XPathAssistantDialog.Builder
	{
		/** The rule type. */
		private RuleData.Type ruleType;

		/**
		 * Constructor.
		 *
		 * @param ruleType The rule type.
		 */
		public Builder(RuleData.Type ruleType) {
			this.ruleType = ruleType;
		}

		@Override
		public BpmRuleXPathAssistantDialog build(Component parentComp, boolean isModal) {
			BpmRuleXPathAssistantDialog dialog = new BpmRuleXPathAssistantDialog(
				ruleType,
				parentComp,
				useEmptySrcDoc,
				disableVariablesPanel,
				disableVariableExampleValues,
				showContextField,
				xsltMode);
			// The dialog is filled with the values collected by the builder after it is
			// constructed.
			dialog.setData(
				xPath,
				xPathNamespaces,
				xPathVersion,
				srcDocument,
				variables,
				variableValues,
				schemas,
				contextPath);
			return dialog;
		}
	}

	/**
	 * Creates the panel for the result of the executed rule.
	 * @return the initialized JPanel
	 */
	private JPanel createBpmRuleResultPanel() {

		DialogPanel ruleResultPanel = new DialogPanel();

		ruleResultTextField = new JTextArea(2, 20);
		ruleResultTextField.setEditable(false);
		ruleResultTextField.setWrapStyleWord(true);
		ruleResultTextField.setBackground(UIManager.getColor("TextField.inactiveBackground"));
		ruleResultTextField.setForeground(UIManager.getColor("TextField.foreground"));

		// For types other than decision and task rules, the text field is created but not added,
		// so the panel stays empty.
		if( ruleType == RuleData.Type.DECISION_RULE ) {
			ruleResultPanel.addAsRow("Repository.businessRules.xPathAssistant.decisionRuleResult",
				ScrollPaneFactory.createScrollPane(ruleResultTextField));
		}
		else if( ruleType == RuleData.Type.TASK_RULE ) {
			ruleResultPanel.addAsRow("Repository.businessRules.xPathAssistant.taskRuleResult",
				ScrollPaneFactory.createScrollPane(ruleResultTextField));
		}

		return ruleResultPanel;
	}

	@Override
	protected void showXPathResult(XPathResult xPathResult) {

		// The standard XPath result is shown first, then the rule-specific interpretation.
		super.showXPathResult(xPathResult);

		if( ruleType == RuleData.Type.DECISION_RULE ) {
			String booleanValueString = null;
			try {
				// If the result cannot be read as a boolean, the exception's short message is
				// shown in place of true or false.
				booleanValueString = Boolean.toString(xPathResult.getBooleanValue());
			}
			catch (VelnonexException ex) {
				booleanValueString = ex.getShortMessage();
			}
			ruleResultTextField.setText(booleanValueString);
		}
		else if( ruleType == RuleData.Type.TASK_RULE ) {
			TaskRuleXPathResult ruleResult = new TaskRuleXPathResult(xPathResult);
			ruleResultTextField.setText(ruleResult.getLocalizedString());
		}
	}

	/**
	 * Executes the XPath expression.
	 */
	@Override
	protected void evaluateXPath() {
		// This field is only assigned after the superclass constructor returns, so it is null for
		// any call made before that.
		if( ruleResultTextField != null ) {
			ruleResultTextField.setText("");
		}

		super.evaluateXPath();
	}
}
