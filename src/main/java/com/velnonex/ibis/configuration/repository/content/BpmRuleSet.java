package com.velnonex.ibis.configuration.repository.content;

import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleSetData;
import com.velnonex.ibis.server.repository.types.RepositoryRule;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.WorkflowUID;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * A BPM rule that combines several single rules.
 *
 */
public class BpmRuleSet extends BpmRule {

	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer = IBISTracer.getTracer(BpmRuleSet.class);

	public BpmRuleSet(RuleSetData ruleData, RepositoryRule repositoryObject, String tagName) {
		super(ruleData, repositoryObject, tagName);
	}

	/**
	 * Returns the default join operator for contained rules in a ruleset.
	 *
	 * @param ruleType Type of rules the rule set must contain
	 * @return default join operator
	 */
	public static String getDefaultJoinOperator(RuleData.Type ruleType) {
		// Task rules are joined with "|" and every other rule type with "and"; for example,
		// TASK_RULE gives "|" and DECISION_RULE gives "and".
		return (ruleType == RuleData.Type.TASK_RULE) ? "|" : "and";
	}

	@Override
	public RuleSetData getRuleData() {
		// The constructor only accepts a RuleSetData, so this cast holds as long as ruleData is
		// not replaced by another type.
		return (RuleSetData) ruleData;
	}


	/**
	 * @return the containedRules. Contained rules that cannot be found in the repository
	 * 			or that are rulesets themselves are skipped.
	 */
	public List<SingleBpmRule> getContainedRules() {
		List<SingleBpmRule> containedRules = new ArrayList<SingleBpmRule>();
		Set<String> ruleUUIDs = getRuleData().getContainedRuleUUIDs();
		if (ruleUUIDs.size() == 0)
			return containedRules;

		for (String ruleUUID: ruleUUIDs) {
			try {
				// Each UUID is resolved under this rule set's tag name and the current user. A
				// failed lookup is logged and skipped, so the list can be shorter than the UUID
				// set.
				BpmRule bpmRule = BpmRuleAccess.getInstance(userName).get(ruleUUID, getTagName());
				if (bpmRule.getRuleData().isSingleRule()) {
					// Nested rule sets are not expanded; only single rules are returned.
					containedRules.add((SingleBpmRule) bpmRule);
				} else {
					Tracer.warn("RuleSet " + ruleData.getName() + ": Contained rule with UUID " + ruleUUID + " is a ruleset instead of a single rule!");
				}
			} catch (VelnonexException e) {
				Tracer.warn("RuleSet " + ruleData.getName() + ": Contained rule with UUID " + ruleUUID + " not found! (" + e.getMessage() + ")");
			}
		}
		return containedRules;
	}

	private SingleBpmRule getFirstContainedRule() {
		List<SingleBpmRule> containedRules = getContainedRules();
		// Returns null when no contained rule resolves. Which rule is "first" follows the
		// iteration order of the UUID set.
		return (containedRules.size() > 0) ? containedRules.get(0) : null;
	}

	/**
	 * Sets the rules contained in this rule set.<br>
	 * Note that you have to save the rule set to the repository after setting the containedRules!
	 * @param containedRules the containedRules to set
	 */
	public void setContainedRules(List<SingleBpmRule> containedRules) {
		List<String> ruleUUIDs = new ArrayList<String>();
		for (SingleBpmRule singleBpmRule: containedRules) {
			// Only the UUIDs are stored; nothing is persisted until the rule set is saved.
			ruleUUIDs.add(singleBpmRule.getRepositoryObject().getUUID());
		}
		getRuleData().setContainedRuleUUIDs(ruleUUIDs);
	}

	/**
	 * @return the contained rule names
	 */
	public List<String> getContainedRuleNames() {
		List<String> containedRuleNames = new ArrayList<String>();
		// Rules that fail to resolve are left out, so names can be fewer than stored UUIDs.
		List<SingleBpmRule> containedRules = getContainedRules();
		for (SingleBpmRule singleBpmRule: containedRules) {
			containedRuleNames.add(singleBpmRule.getRuleData().getName());
		}
		return containedRuleNames;
	}


	@Override
	public String getActualAbstract() {
		return getActualAbstract(null);
	}

	@Override
	public String getActualAbstract(String languageKey) {
		// A null key, or a missing or unset translation, falls back to the default abstract.
		if (languageKey != null) {
			String languageText = getRuleData().getTranslatableAbstract().getLanguageText(languageKey);
			if (StringUtil.isSet(languageText)) {
				return languageText;
			}
		}
		return getRuleData().getAbstract();
	}

	@Override
	public String getActualAbstractInHTML() {
		return getActualAbstractInHTML(null);
	}

	/**
	 * @return abstract in HTML
	 */
	@Override
	public String getActualAbstractInHTML(String languageKey) {
		String abstractInHTML = getActualAbstract(languageKey);
		// Line breaks are encoded first so they survive inside the html wrapper.
		abstractInHTML = StringUtil.encodeCR(abstractInHTML);
		return "<html>" + abstractInHTML + "</html>";
	}

	/**
	 * Returns the actual XPath wrapper with applied rules. Each rule in this ruleset will be analyzed for its actual XPath
	 * expression and these actual XPath expressions will be embedded into this XPath for the ruleset.
	 *
	 * The method does not catch any Exception, so the respective Exception will be handled by the caller.
	 *
	 */
	@Override
	public BpmRuleXPathWrapper getActualXPathWrapper() {
		// Contained rules are looked up again on every call, so getActualXPath and
		// getXPathNamespaces each repeat the repository lookups.
		return buildActualXPathWrapper(getRepositoryObject().getUUID(), getRuleData().getXPathWithRuleUUIDs(), getContainedRules());
	}

	/**
	 * Build the actual XPath expression by embedding the actual XPath expressions
	 * of the contained rules into the XPath expression.
	 *
	 * @param ruleSetUUID UUID of the rule set whose XPath will be resolved
	 * @param xPathWithContainedRuleNames XPath expression with embedded names of contained rules
	 * @param ruleNameToUUIDMap map: variable name to UUID
	 * @param containedRules contained rules
	 *
	 * @return the actual XPath wrapper
	 */
	public static BpmRuleXPathWrapper buildActualXPathWrapper(String ruleSetUUID, String xPathWithContainedRuleNames, Map<String, String> ruleNameToUUIDMap, List<SingleBpmRule> containedRules) {
		List<BpmRuleXPathWrapper> containedRuleXPathWrapperObjects = new ArrayList<BpmRuleXPathWrapper>(containedRules.size());

		for (SingleBpmRule singleBpmRule: containedRules) {
			containedRuleXPathWrapperObjects.add(singleBpmRule.getActualXPathWrapper());
		}

		return BpmRuleXPathWrapper.joinXPathExpressions(ruleSetUUID, xPathWithContainedRuleNames, ruleNameToUUIDMap, containedRuleXPathWrapperObjects);
	}

	/**
	 * Build the actual XPath expression by embedding the actual XPath expressions
	 * of the contained rules into the XPath expression.
	 *
	 * @param ruleSetUUID UUID of the rule set whose XPath will be resolved
	 * @param xPathWithContainedRuleUUIDs XPath expression with embedded UUIDs of contained rules
	 * @param containedRules contained rules
	 *
	 * @return the actual XPath wrapper
	 */
	public static BpmRuleXPathWrapper buildActualXPathWrapper(String ruleSetUUID, String xPathWithContainedRuleUUIDs, List<SingleBpmRule> containedRules) {
		List<BpmRuleXPathWrapper> containedRuleXPathWrapperObjects = new ArrayList<BpmRuleXPathWrapper>(containedRules.size());

		for (SingleBpmRule singleBpmRule: containedRules) {
			containedRuleXPathWrapperObjects.add(singleBpmRule.getActualXPathWrapper());
		}

		return BpmRuleXPathWrapper.joinXPathExpressions(ruleSetUUID, xPathWithContainedRuleUUIDs, containedRuleXPathWrapperObjects);
	}

	@Override
	public String getActualXPath() {
		return getActualXPathWrapper().getXPathExpression();
	}

	@Override
	public String getXPathVersion() {
		SingleBpmRule firstContainedRule = getFirstContainedRule();
		// An empty or unresolvable rule set reports XPath 1.0; otherwise the first contained
		// rule's version is used.
		if (firstContainedRule == null)
			return "1.0";
		else
			return firstContainedRule.getRuleData().getXPathVersion();
	}

	@Override
	public Map<String, String> getXPathNamespaces() {
		return getActualXPathWrapper().getNamespaces();
	}

	/**
	 * @return Task rules only
	 */
	@Override
	public WorkflowUID getOrganigramUID() {
		// Only task rules carry an organigram UID, and it is taken from the first contained rule.
		if (getRuleData().getRuleType() != RuleData.Type.TASK_RULE)
			return null;

		SingleBpmRule firstContainedRule = getFirstContainedRule();
		if (firstContainedRule == null)
			return null;
		else
			return firstContainedRule.getRuleData().getOrganigramUID();
	}

	/**
	 * @return non-Task rules only
	 */
	@Override
	public QName getSchemaElementName() {
		// Task rules have no schema element; for other types it is taken from the first contained
		// rule.
		if (getRuleData().getRuleType() == RuleData.Type.TASK_RULE)
			return null;

		SingleBpmRule firstContainedRule = getFirstContainedRule();
		if (firstContainedRule == null)
			return null;
		else
			return firstContainedRule.getRuleData().getSchemaElementName();
	}

	/**
	 * @return non-Task rules only
	 */
	@Override
	public String getSchemaFilePath() {
		// Returns an empty string rather than null, both for task rules and when nothing resolves.
		if (getRuleData().getRuleType() == RuleData.Type.TASK_RULE)
			return "";

		SingleBpmRule firstContainedRule = getFirstContainedRule();
		if (firstContainedRule == null)
			return "";
		else
			return firstContainedRule.getRuleData().getSchemaFilePath();
	}

	@Override
	public String getIcon() {
		return "14x14/colored/icon_ruleset_14.png";
	}


}
