/*
 * Represents a single BPM rule: either a standalone rule, or an instance whose data is
 * SingleRuleInstanceData and refers to a master rule by UUID. Most getters delegate to the
 * SingleRuleData held in ruleData. The abstract is picked per language, falling back to the
 * default text, and its $variables are replaced by plain values or by an HTML form. The XPath has
 * its variables substituted and, for decision rules, gets a boolean() wrapper. The icon shows
 * whether the rule is an instance and whether its master data is missing.
 */
package com.velnonex.ibis.configuration.repository.content;

import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleVariable;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.SingleRuleData;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.SingleRuleInstanceData;
import com.velnonex.ibis.server.repository.types.RepositoryRule;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.WorkflowUID;

import java.util.Map;
import java.util.regex.Matcher;

import javax.xml.namespace.QName;

/**
 * class representing BPM rules (not the rule lists)
 * 
 *
 */
public class SingleBpmRule extends BpmRule {

	private static final long serialVersionUID = 1L;

	private static final String ICON_RULE = "14x14/colored/repository_resource_rule_14.png";
	private static final String ICON_RULE_INSTANCE =
			"14x14/colored/repository_resource_rule-instance_14.png";
	private static final String ICON_RULE_INSTANCE_WARNING =
			"14x14/colored/repository_resource_rule-instance_warning_14.png";

	/**
	 * ctor
	 * 
	 * @param ruleData
	 * @param repositoryObject
	 * @param tagName
	 */
	public SingleBpmRule(final SingleRuleData ruleData, final RepositoryRule repositoryObject,
			final String tagName) {
		super(ruleData, repositoryObject, tagName);
	}

	/**
	 * 
	 * @return true if rule is rule instance, false otherwise
	 */
	public boolean isRuleInstance() {
		// Whether this is an instance depends only on the runtime type of ruleData, and every
		// instance-specific method below relies on this check.
		return ruleData instanceof SingleRuleInstanceData;
	}

	/**
	 * 
	 * @return rule master data
	 */
	public SingleRuleData getMasterRuleData() {
		// An instance returns the master's data held in its instance data; a plain rule acts as
		// its own master.
		if (this.isRuleInstance()) {
			return ((SingleRuleInstanceData) ruleData).getMasterRuleData();
		} else {
			return getRuleData();
		}
	}

	/**
	 * sets master rule
	 * 
	 * @param masterRule
	 */
	public void setMasterRule(final SingleBpmRule masterRule) {
		// Plain rules ignore the call; an instance stores only the UUID of the master's repository
		// object, not the master itself.
		if (!this.isRuleInstance()) {
			return;
		}

		((SingleRuleInstanceData) ruleData).setMasterRuleUUID(masterRule.getRepositoryObject()
				.getUUID());
	}

	/**
	 * 
	 * @return true if master data is missing, false otherwise
	 */
	public boolean isMasterRuleDataMissing() {
		// Plain rules never count as missing master data.
		if (!this.isRuleInstance()) {
			return false;
		}

		return ((SingleRuleInstanceData) ruleData).isMasterDataMissing();
	}

	/**
	 * 
	 * @param bpmRule
	 * @return true, if bpm rule is valid master rule
	 */
	public static boolean isValidMasterRule(final BpmRule bpmRule) {
		// Returns false for null; otherwise the candidate must be a single rule whose data
		// SingleRuleInstanceData accepts as master data.
		return (bpmRule != null) && (bpmRule.isSingleRule())
				&& (SingleRuleInstanceData.isValidMasterRuleData(bpmRule.getRuleData()));
	}

	/**
	 * 
	 * @see com.velnonex.ibis.configuration.repository.content.BpmRule#getRuleData()
	 */
	@Override
	public SingleRuleData getRuleData() {
		// The constructor passes a SingleRuleData to the superclass, and this cast relies on that.
		return (SingleRuleData) ruleData;
	}

	/**
	 * 
	 * @see com.velnonex.ibis.configuration.repository.content.BpmRule#getActualAbstract()
	 */
	@Override
	public String getActualAbstract() {
		return getActualAbstract(null);
	}

	/**
	 * 
	 * @see com.velnonex.ibis.configuration.repository.content.BpmRule#getActualAbstract(java.lang.String)
	 */
	@Override
	public String getActualAbstract(final String languageKey) {
		String abstractString = null;
		// The language-specific text wins when a key is given and that text is set. Otherwise the
		// untranslated abstract is used, and a missing abstract yields an empty string.
		if (languageKey != null) {
			abstractString = getRuleData().getTranslatableAbstract().getLanguageText(languageKey);
		}
		if (StringUtil.isNotSet(abstractString)) {
			abstractString = getRuleData().getAbstract();
		}
		if (abstractString != null) {
			return replaceVariablesInAbstract(abstractString);
		}
		return "";
	}

	/**
	 * 
	 * @param abstractString
	 * @return rule abstract with replaced variables
	 */
	private String replaceVariablesInAbstract(final String abstractString) {
		String changedAbstractString = abstractString;
		for (final RuleVariable ruleVariable : getRuleData().getVariablesList()) {
			// Each variable replaces "$" plus its name followed by a word boundary: with limit =
			// 100, "over $limit." becomes "over 100." while "$limitMax" is left alone.
			// quoteReplacement keeps any $ or \ in values literal, and once the text is empty the
			// remaining variables are skipped.
			if (!changedAbstractString.isEmpty()) {
				changedAbstractString =
						changedAbstractString.replaceAll("\\$" + ruleVariable.getName() + "\\b",
								Matcher.quoteReplacement(ruleVariable.getStringValue()));
			}
		}
		return changedAbstractString;
	}

	/**
	 * 
	 * @see com.velnonex.ibis.configuration.repository.content.BpmRule#getActualAbstractInHTML()
	 */
	@Override
	public String getActualAbstractInHTML() {
		return getActualAbstractInHTML(null);
	}

	/**
	 * 
	 * @see com.velnonex.ibis.configuration.repository.content.BpmRule#getActualAbstractInHTML(java.lang.String)
	 */
	@Override
	public String getActualAbstractInHTML(final String languageKey) {
		String abstractString = null;
		if (languageKey != null) {
			abstractString = getRuleData().getTranslatableAbstract().getLanguageText(languageKey);
		}
		if (StringUtil.isNotSet(abstractString)) {
			abstractString = getRuleData().getAbstract();
		}
		// Unlike getActualAbstract, a missing abstract still goes through substitution and
		// wrapping, so the result always carries the <html> wrapper.
		if (abstractString == null) {
			abstractString = "";
		}

		String abstractInHTML = replaceVariablesInAbstractIntoHTML(abstractString);
		abstractInHTML = StringUtil.encodeCR(abstractInHTML);

		return "<html>" + abstractInHTML + "</html>";
	}

	/**
	 * sets variables in abstract as HTML
	 * 
	 * @param abstractString
	 * @return rule abstract with variables in HTML format
	 */
	private String replaceVariablesInAbstractIntoHTML(final String abstractString) {
		String changedAbstractString = abstractString;
		for (final RuleVariable ruleVariable : getRuleData().getVariablesList()) {
			if (!changedAbstractString.isEmpty()) {
				// Matches the same way as the plain variant, but each match becomes the italic
				// name plus the bold value: $limit with value 100 becomes "<i>limit</i>
				// (<b>100</b>)".
				changedAbstractString =
						changedAbstractString.replaceAll("\\$" + ruleVariable.getName() + "\\b",
								Matcher.quoteReplacement("<i>" + ruleVariable.getName() + "</i> " + "(<b>"
										+ ruleVariable.getStringValue() + "</b>)"));
			}
		}
		return changedAbstractString;
	}

	/**
	 * 
	 * @see com.velnonex.ibis.configuration.repository.content.BpmRule#getActualXPathWrapper()
	 */
	@Override
	public BpmRuleXPathWrapper getActualXPathWrapper() {
		// The wrapper carries the substituted expression but the variable values in their
		// unreplaced form, together with the rule data's XPath version and namespaces.
		final BpmRuleXPathWrapper xPathObject =
				new BpmRuleXPathWrapper(getRepositoryObject().getUUID());

		final IBISPropertyHandler variableValues =
				getRuleData().getVariables().getUnreplacedVariableValues();
		xPathObject.setVariableValues(variableValues);
		xPathObject.setXPathExpression(getActualXPath());
		xPathObject.setXPathVersion(getXPathVersion());
		xPathObject.setNamespaces(getXPathNamespaces());

		return xPathObject;
	}

	/**
	 * 
	 * @see com.velnonex.ibis.configuration.repository.content.BpmRule#getActualXPath()
	 */
	@Override
	public String getActualXPath() {
		String xPath = getRuleData().getXPath();

		// replace variables in the xPath
		xPath = getRuleData().getVariables().replaceInXPath(xPath);

		// For a decision rule, "count(//item)" becomes "boolean(count(//item))"; the test is a
		// plain prefix match on the already substituted text.
		if (getRuleData().getRuleType() == RuleData.Type.DECISION_RULE) {
			if (!xPath.startsWith("boolean(")) {
				// if not started with the boolean function: wrap the expression in it
				xPath = "boolean(" + xPath + ")";
			}
		}
		return xPath;
	}

	/**
	 * 
	 * @see com.velnonex.ibis.configuration.repository.content.BpmRule#getXPathVersion()
	 */
	@Override
	public String getXPathVersion() {
		return getRuleData().getXPathVersion();
	}

	/**
	 * 
	 * @see com.velnonex.ibis.configuration.repository.content.BpmRule#getXPathNamespaces()
	 */
	@Override
	public Map<String, String> getXPathNamespaces() {
		return getRuleData().getXPathNamespaces();
	}

	/**
	 * 
	 * @see com.velnonex.ibis.configuration.repository.content.BpmRule#getOrganigramUID()
	 */
	@Override
	public WorkflowUID getOrganigramUID() {
		return getRuleData().getOrganigramUID();
	}

	/**
	 * 
	 * @see com.velnonex.ibis.configuration.repository.content.BpmRule#getSchemaElementName()
	 */
	@Override
	public QName getSchemaElementName() {
		return getRuleData().getSchemaElementName();
	}

	/**
	 * 
	 * @see com.velnonex.ibis.configuration.repository.content.BpmRule#getSchemaFilePath()
	 */
	@Override
	public String getSchemaFilePath() {
		return getRuleData().getSchemaFilePath();
	}

	/**
	 * 
	 * @see com.velnonex.ibis.configuration.repository.content.BpmRule#getIcon()
	 */
	@Override
	public String getIcon() {
		// There are three icons: an instance with missing master data gets the warning icon, other
		// instances get the instance icon, and plain rules get the rule icon.
		if (this.isRuleInstance()) {
			if (this.isMasterRuleDataMissing()) {
				return ICON_RULE_INSTANCE_WARNING;
			} else {
				return ICON_RULE_INSTANCE;
			}
		} else {
			return ICON_RULE;
		}
	}

}
