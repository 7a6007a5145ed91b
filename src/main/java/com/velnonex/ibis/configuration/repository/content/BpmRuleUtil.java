package com.velnonex.ibis.configuration.repository.content;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Helper methods
 *
 */
public class BpmRuleUtil {

	private static final IBISTracer Tracer = IBISTracer.getTracer(BpmRuleUtil.class);

	/**
	 * Read all rules for the given organigram UID (only Task rules)
	 *
	 * @param organigramUID organigram UID
	 * @return list with all Task rules for the given organigram UID
	 */
	public static List<BpmRule>getOrganigramTaskRules(String organigramUID) throws VelnonexException {
		List<BpmRule> organigramTaskRulesList = new ArrayList<BpmRule>();
		// Loads every rule and filters in memory, so the cost grows with the repository size.
		List<BpmRule> allRules = BpmRuleAccess.getInstance().getAll(null);
		for (BpmRule bpmRule: allRules) {
			if (bpmRule.getRuleData().getRuleType() == RuleData.Type.TASK_RULE) {
				// Rules without an organigram UID are skipped. A null organigramUID throws
				// NullPointerException as soon as a task rule with a UID is reached.
				if (bpmRule.getOrganigramUID() != null && organigramUID.equals(bpmRule.getOrganigramUID().toString())) {
					organigramTaskRulesList.add(bpmRule);
				}
			}
		}
		return organigramTaskRulesList;
	}

	/**
	 * Returns the rule type name (translated) for the given rule type.
	 *
	 * @param ruleType rule type
	 * @return translated rule type name
	 */
	public static String getRuleTypeName(RuleData.Type ruleType) {
		switch (ruleType) {
		case DECISION_RULE:
			return BasePanel.getLangString("Repository.businessRules.type.DecisionRule");
		case TASK_RULE:
			return BasePanel.getLangString("Repository.businessRules.type.TaskRule");
		case DATA_RULE:
			return BasePanel.getLangString("Repository.businessRules.type.DataRule");
		case ACTION_RULE:
			return BasePanel.getLangString("Repository.businessRules.type.ActionRule");
		default:
			// Types without a mapping yield an empty string.
			return "";
		}
	}

	/**
	 *
	 * @param bpmRule BPM rule to check. may be null
	 * @param ruleTypesToCheck rule types to check
	 * @return true, if the bpmRule has any of the rule types
	 */
	public static boolean isOfRuleType(BpmRule bpmRule, Set<RuleData.Type> ruleTypesToCheck) {
		if (bpmRule != null) {
			for (RuleData.Type type: ruleTypesToCheck) {
				// A null rule or an empty type set gives false.
				if (type == bpmRule.getRuleData().getRuleType())
					return true;
			}
		}
		return false;
	}

}
