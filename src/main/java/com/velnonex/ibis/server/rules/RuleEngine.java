/*
 * Loads every r:Rule element from a rules document as a Rule and runs all of them against a model
 * document. The result list of each rule is stored in a map keyed by that Rule instance. The
 * constructor fills Rule's shared action registry, and setRules must be called before execute.
 * Each execute replaces the previous results.
 */
package com.velnonex.ibis.server.rules;

import com.velnonex.ibis.server.rules.actions.CalcAction;
import com.velnonex.ibis.server.rules.actions.ExistAction;
import com.velnonex.ibis.server.rules.actions.NameEqualAction;
import com.velnonex.ibis.server.rules.actions.NotExistAction;
import com.velnonex.ibis.server.rules.actions.SetAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;

public class RuleEngine
{

	public static String RULE_ELEMENT_NAME = "r:Rule";
	public static String RULES_NAMESPACE_URI = "http://velnonex.com/rules";
	public static String RULES_NAMESPACE_PREFIX = "r";
	public static String MODEL_NAMESAPCE_URI = "http://velnonex.com/rules/model";
	public static String MODEL_NAMESAPCE_PREFIX = "p";

	private List<Rule> rules;

	private HashMap<Rule, List<RuleActionResult>> results;

	/**
	 * Each construction repeats these registrations; the same name maps to the same class, so the
	 * registry ends up unchanged.
	 */
	public RuleEngine()
	{
		Rule.registerAction(ExistAction.NAME, ExistAction.class);
		Rule.registerAction(NotExistAction.NAME, NotExistAction.class);
		Rule.registerAction(NameEqualAction.NAME, NameEqualAction.class);
		Rule.registerAction(SetAction.NAME, SetAction.class);
		Rule.registerAction(CalcAction.NAME, CalcAction.class);
	}

	public void setRules(Document rulesDocument)
	{
		// The leading double slash matches rule elements at any depth. The r prefix only resolves
		// through the namespace map bound just below.
		XPath path = rulesDocument.createXPath("//" + RULE_ELEMENT_NAME);
		Map<String, String> namespaces = new HashMap<String, String>();
		namespaces.put(RULES_NAMESPACE_PREFIX, RULES_NAMESPACE_URI);
		path.setNamespaceURIs(namespaces);
		@SuppressWarnings("unchecked")
		List<Node> ruleElements = path.selectNodes(rulesDocument);
		this.rules = new ArrayList<Rule>(ruleElements.size());
		for(Node ruleElement: ruleElements)
		{
			Rule rule = new Rule((Element) ruleElement);
			this.rules.add(rule);
		}
	}

	/**
	 * Null until execute has run once.
	 */
	public HashMap<Rule, List<RuleActionResult>> getResults()
	{
		return this.results;
	}

	/**
	 * With no types given, the actions receive an empty array. Rule does not override equals or
	 * hashCode, so result keys compare by identity.
	 */
	public void execute(Document model, RuleAction.Type... types)
	{
		results = new HashMap<Rule, List<RuleActionResult>>();
		for(Rule rule: this.rules)
		{
			List<RuleActionResult> localResults = rule.execute(model, types);
			results.put(rule, localResults);
		}
	}

}
