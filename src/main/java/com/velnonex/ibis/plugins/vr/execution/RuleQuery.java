package com.velnonex.ibis.plugins.vr.execution;

import com.velnonex.ibis.plugins.vr.execution.dataobject.Rule;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

/**
 * Queries a rule server step by step: the names of rule services, then the versions of one
 * service, then the rules of one service version, each failing with VelnonexException.
 */
public interface RuleQuery {

    List<String> queryRuleServices() throws VelnonexException;

    List<String> queryVersionsOfRuleService(String ruleServiceName) throws VelnonexException;

    List<Rule> queryRules(String ruleServiceName, String ruleServiceVersion) throws VelnonexException;

}
