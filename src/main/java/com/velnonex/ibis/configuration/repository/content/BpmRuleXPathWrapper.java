package com.velnonex.ibis.configuration.repository.content;

import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleSetData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.xpath.XPathUtil;
import com.velnonex.ibis.utils.xpath.XPathWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wraps the XPath expression and its version for validation.
 * It is extended to capture leaf rule uuid, which helps highlighting XPath
 * expressions.
 * 
 */
public class BpmRuleXPathWrapper extends XPathWrapper {

	/**
	 * For a joined wrapper this is the rule set's UUID; for a leaf it is the rule's own UUID.
	 */
	private final String ruleUUID;

	/**
	 * @param ruleUUID the UUID of the RuleData Object
	 */
	public BpmRuleXPathWrapper(String ruleUUID) {
		this.ruleUUID = ruleUUID;
	}

	public String getRuleUUID() {
		return this.ruleUUID;
	}

	/**
	 * Put together the XPath expressions of a ruleset into a final XPath expression.
	 * 
	 * Example XPath expression with rule names:
	 * ".//$Scope[contains(concat(' ', normalize-space(Aktivitäten|IncomingVessels/Vessel), ' '), ' Aktienkauf ')][$Flag and $NumPlanVessels > 2]
	 * $Scope := contains(concat(' ', normalize-space(Aktivitäten|IncomingVessels/Vessel), ' '), target)
	 * $Flag := Country='Republique francaise'
	 * $NumPlanVessels := count(IncomingVessels/Vessel)
	 * 
	 * The rule names will be replaced by the contained rules' XPath expressions.
	 * 
	 * Complete namespaces and adapt prefixes, if necessary.
	 * 
	 * @param ruleSetUUID UUID of the rule set whose XPath will be resolved
	 * @param xPathWithContainedRuleNames XPath expression with embedded names of contained rules
	 * @param ruleNameToUUIDMap map: rule name to UUID (which is the UUID of the BPMRule object)
	 * @param containedRuleXPathWrapperObjects XPath wrapper objects of all rules contained in the ruleset
	 * 
	 * @return the complete XPath expression for the ruleset
	 */
	public static BpmRuleXPathWrapper joinXPathExpressions(String ruleSetUUID, String xPathWithContainedRuleNames, Map<String, String> ruleNameToUUIDMap, List<BpmRuleXPathWrapper> containedRuleXPathWrapperObjects) {
		BpmRuleXPathWrapper joinedXPathWrapper = new BpmRuleXPathWrapper(ruleSetUUID);

		// Namespaces from all contained rules are merged into this map, which is set back on the
		// wrapper at the end.
		Map<String, String> xPathNamespaces = joinedXPathWrapper.getNamespaces();
		String xPathVersion = "1.0";
		IBISPropertyHandler variableValues = new IBISPropertyHandler();

		/*
		Create a temporary map which stores the UUID and the XPath expression (returned by the leaf rules). 
		This XPath will then be used to correctly put in the names of the leaf rules present in the rule set. 
		Once the names are replaced, there is no need of placing/substituting the contained rules, as those would already 
		be included in the final expression. This is accomplished using the below function.
		 */
		Map<String, String> ruleUUIDToXPathMap = new HashMap<String, String>();

		for (BpmRuleXPathWrapper containedXPathWrapper: containedRuleXPathWrapperObjects) {
			String xPath = containedXPathWrapper.getXPathExpression();

			if (containedXPathWrapper.getNamespaces().size() > 0) {
				// A copy is passed, so the contained wrapper's own map is not touched by the
				// adaptation or the merge.
				Map<String, String> containedXPathNamespaces = new HashMap<String, String>(containedXPathWrapper.getNamespaces());

				// Adapting before the merge means prefixes are checked against the namespaces of
				// rules processed earlier.
				xPath = XPathUtil.adaptXPathNamespaces(xPath, containedXPathNamespaces, xPathNamespaces);

				xPathNamespaces.putAll(containedXPathNamespaces);
			}

			// The last contained rule's version wins; with no contained rules the version stays
			// "1.0".
			xPathVersion = containedXPathWrapper.getXPathVersion();

			variableValues.setProperties(containedXPathWrapper.getVariableValues());

			// Keyed by rule UUID, so a later wrapper with the same UUID replaces an earlier one.
			ruleUUIDToXPathMap.put(containedXPathWrapper.getRuleUUID(), xPath);
		}

		// all leaf rules are collected and cataloged in respective maps
		// now place in the correct XPath for each rule in the rule set
		joinedXPathWrapper.setXPathExpression(replaceRuleNamesInXPath(xPathWithContainedRuleNames, ruleNameToUUIDMap, ruleUUIDToXPathMap));
		joinedXPathWrapper.setXPathVersion(xPathVersion);
		joinedXPathWrapper.setNamespaces(xPathNamespaces);
		joinedXPathWrapper.setVariableValues(variableValues);

		return joinedXPathWrapper;
	}

	/**
	 * Substitutes all rule names found in an xpath expression, with the correspondingly
	 * mapped xpath replacement
	 *
	 * @param xPathWithContainedRuleNames XPath having names of the rules(to be substituted) in its expression
	 * @param ruleNameToUUIDMap A map for rule name to its corresponding UUID
	 * @param ruleUUIDToReplacementMap A map for rule UUID to its actual xpath expression
	 * @return An updated XPath expression, with rule names substituted with real xpath expressions
	 */
	public static String replaceRuleNamesInXPath(final String xPathWithContainedRuleNames, final Map<String, String> ruleNameToUUIDMap, final Map<String, String> ruleUUIDToReplacementMap ) {
		
		int last_match = 0;
		// Matches "$" plus word characters, so "$Flag" gives "Flag". Java's \w is ASCII-only here,
		// so "$Aktivitäten" only yields "Aktivit".
		Matcher m = Pattern.compile("\\$(\\w+)\\b").matcher(xPathWithContainedRuleNames);
		StringBuilder resultBuilder = new StringBuilder();
		
		// Replacements are appended to the builder and never rescanned, so a substituted XPath
		// that contains "$name" is not expanded again.
		while (m.find()) {
			resultBuilder.append(xPathWithContainedRuleNames.substring(last_match, m.start())); //append unprocessed part
			String ruleName = m.group(1);
			String ruleUUID = ruleNameToUUIDMap.get(ruleName);
			String mappedRuleXPath = ruleUUIDToReplacementMap.get(ruleUUID);
			// Names with no rule UUID or no XPath, such as a plain variable like $NumPlanVessels,
			// are left as written.
			if (mappedRuleXPath != null) {
				// put in actual xpath expression mapped with this rule, if available
				resultBuilder.append(mappedRuleXPath);
			} else {
				// since were not able to replace it, restore the actual subtring
				resultBuilder.append(m.group());
			}
			last_match = m.end(); // remember the position you were at
		}
		
		resultBuilder.append(xPathWithContainedRuleNames.substring(last_match));// append unprocessed part ahead of last_match (which is a final substring)
		return resultBuilder.toString();
	}

	/**
	 * Put together the XPath expressions of a ruleset into a final XPath expression.
	 * 
	 * Example XPath expression with rule UUIDs:
	 * ".//${11df8aee-686f-492b-86c7-53720d52163c}[${c48bb6ef-c3f9-46a5-b5d4-d99c149c5056} and $NumPlanVessels > 2]
	 * 
	 * The rule UUIDs will be replaced by the contained rules' XPath expressions.
	 * 
	 * Complete namespaces and adapt prefixes, if necessary.
	 * 
	 * @param ruleSetUUID UUID of the rule set whose XPath will be resolved
	 * @param xPathWithContainedRuleUUIDs XPath expression with embedded UUIDs of contained rules
	 * @param containedRuleXPathWrapperObjects XPath wrapper objects of all rules contained in the ruleset
	 * 
	 * @return the complete XPath expression for the ruleset
	 */
	public static BpmRuleXPathWrapper joinXPathExpressions(String ruleSetUUID, String xPathWithContainedRuleUUIDs, List<BpmRuleXPathWrapper> containedRuleXPathWrapperObjects) {
		// Same merge as the name-based variant; only the substitution step differs.
		BpmRuleXPathWrapper joinedXPathWrapper = new BpmRuleXPathWrapper(ruleSetUUID);

		Map<String, String> xPathNamespaces = joinedXPathWrapper.getNamespaces();
		String xPathVersion = "1.0";
		IBISPropertyHandler variableValues = new IBISPropertyHandler();

		/*
		Create a temporary map which stores the UUID and the XPath expression (returned by the leaf rules). 
		This XPath will then be used to correctly put in the UUIDs of the leaf rules present in the rule set. 
		Once the UUIDs are replaced, there is no need of placing/substituting the contained rules, as those would already 
		be included in the final expression. This is accomplished using the below function.
		 */
		Map<String, String> ruleUUIDToXPathMap = new HashMap<String, String>();

		for (BpmRuleXPathWrapper containedXPathWrapper: containedRuleXPathWrapperObjects) {
			String xPath = containedXPathWrapper.getXPathExpression();

			if (containedXPathWrapper.getNamespaces().size() > 0) {
				Map<String, String> containedXPathNamespaces = new HashMap<String, String>(containedXPathWrapper.getNamespaces());

				xPath = XPathUtil.adaptXPathNamespaces(xPath, containedXPathNamespaces, xPathNamespaces);

				xPathNamespaces.putAll(containedXPathNamespaces);
			}

			xPathVersion = containedXPathWrapper.getXPathVersion();

			variableValues.setProperties(containedXPathWrapper.getVariableValues());

			ruleUUIDToXPathMap.put(containedXPathWrapper.getRuleUUID(), xPath);
		}

		// all leaf rules are collected and cataloged in respective maps
		// now place in the correct XPath for each rule in the rule set
		joinedXPathWrapper.setXPathExpression(replaceRuleUUIDsInXPath(xPathWithContainedRuleUUIDs, ruleUUIDToXPathMap));
		joinedXPathWrapper.setXPathVersion(xPathVersion);
		joinedXPathWrapper.setNamespaces(xPathNamespaces);
		joinedXPathWrapper.setVariableValues(variableValues);

		return joinedXPathWrapper;
	}

	/**
	 * Substitutes all rule IDs found in an XPath expression, with the correspondingly
	 * mapped XPath replacement
	 *
	 * @param xPathWithRuleUUIDs XPath having UUIDs of the rules (to be substituted) in its expression
	 * @param ruleUUIDToReplacementMap A map for rule UUID to its actual xpath expression
	 * @return An updated XPath expression, with rule UUIDs substituted with real xpath expressions
	 */
	public static String replaceRuleUUIDsInXPath(String xPathWithRuleUUIDs, Map<String, String> ruleUUIDToReplacementMap) {
		int last_match = 0;
		// Group 1 of the RuleSetData pattern is taken as the rule UUID.
		Matcher m = RuleSetData.XPATH_RULE_UUID_PATTERN.matcher(xPathWithRuleUUIDs);
		StringBuilder resultBuilder = new StringBuilder();

		while (m.find()) {
			resultBuilder.append(xPathWithRuleUUIDs.substring(last_match, m.start())); //append unprocessed part
			String ruleUUID = m.group(1);
			// Rules skipped by getContainedRules have no entry here. Unlike the name-based
			// variant, they become a visible error marker instead of being kept.
			String mappedRuleXPath = ruleUUIDToReplacementMap.get(ruleUUID);
			if (mappedRuleXPath != null) {
				// put in actual xpath expression mapped with this rule, if available
				resultBuilder.append(mappedRuleXPath);
			} else {
				// since were not able to replace it, insert an error marker
				resultBuilder.append("{ERROR_RULE_" + ruleUUID + "_NOT_FOUND}");
			}
			last_match = m.end(); // remember the position you were at
		}

		resultBuilder.append(xPathWithRuleUUIDs.substring(last_match));// append unprocessed part ahead of last_match (which is a final substring)
		return resultBuilder.toString();
	}

}
