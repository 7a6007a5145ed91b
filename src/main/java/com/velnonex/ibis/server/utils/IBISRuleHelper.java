package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.repository.content.BpmRuleAccess;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.xpath.WorkflowXPathUtil;
import com.velnonex.ibis.utils.xpath.XPathWrapper;

import org.dom4j.Document;

/**
 * The methods are instance methods, so callers need an instance even though the class holds no
 * state.
 */
public class IBISRuleHelper {

    //Initializing Tracer
    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISRuleHelper.class );

    /**
     * Checks decision rule for input document <br>
     * If the rule is not a decision rule then a {@link VelnonexException} will be thrown <br>
     * This is the method which should be used if your want to apply a rule
     * to a certain document.
     * <br><br>
     * @param ruleUUID the Uuid of the Business rule to be applied
     * @param inputDocument the original xml data
     * @param inputDocXPath must not be set; evaluating a sub-document is not implemented
     * @param variables the variables made available to the XPath expression
     * @param tagName the tag of the rule to load
     * @return whether the XPath expression of the rule evaluates to true
     * @throws VelnonexException if the rule cannot be applied
     */
    public boolean checkDecisionBpmRuleForData(String ruleUUID,
                                                    Document inputDocument,
                                                    String inputDocXPath,
                                                    IBISPropertyHandler variables,
                                                    String tagName) throws VelnonexException {

        // The guard skips building the message string when debug output is off.
        if(Tracer.isDebugEnabled()){
            Tracer.debug("checkDecisionBpmRuleForData(): ruleUUID=" + ruleUUID );
        }

        // get rule
        BpmRule bpmRuleData = BpmRuleAccess.getInstance().get(ruleUUID, tagName);

        // if it is not a Decision Rule we throw an Exception!
        if (bpmRuleData.getRuleData().getRuleType() != RuleData.Type.DECISION_RULE){
            throw new VelnonexException("BpmRules.CannotApplyRule.NotADecisionRule", bpmRuleData.getRuleData().getName());
        }

        // This runs after the rule lookup and type check, so a rule that is not a decision rule
        // fails with its own message first. Any set inputDocXPath is rejected, and the whole
        // inputDocument is always evaluated.
        if (StringUtil.isSet(inputDocXPath)){
            throw new VelnonexException("not implemented");
        }

        // invoke XPath evaluation on xml document
        XPathWrapper xpathWrapper = bpmRuleData.getActualXPathWrapper();

        // The variables must be added before the evaluation call below, which reads them back
        // through getVariableValues().
        xpathWrapper.addVariableValues(variables);

        if(Tracer.isDebugEnabled()){
            Tracer.debug("checkDecisionBpmRuleForData(): evaluating XPath " + xpathWrapper.getXPathExpression());
        }
        return WorkflowXPathUtil.evaluateXPathAsBoolean(inputDocument,
    	        xpathWrapper.getNamespaces(),
    	        xpathWrapper.getXPathExpression(),
    	        xpathWrapper.getVariableValues(),
    	        xpathWrapper.getXPathVersion()
    	);
    }

    /**
     * Checks decision rule for the xml document held by a variable <br>
     * If the variable is not found, does not contain xml or the rule is not a decision rule
     * then a {@link VelnonexException} will be thrown
     * <br><br>
     * @param ruleUUID the Uuid of the Business rule to be applied
     * @param variableName the name of the variable holding the xml data
     * @param variables the variables, also made available to the XPath expression
     * @param tagName the tag of the rule to load
     * @return whether the XPath expression of the rule evaluates to true
     * @throws VelnonexException if the rule cannot be applied
     */
    public boolean checkDecisionBpmRuleForVariables(String ruleUUID,
                                                    String variableName,
                                                    IBISPropertyHandler variables,
                                                    String tagName) throws VelnonexException {

        if(Tracer.isDebugEnabled()){
            Tracer.debug("checkDecisionBpmRuleForVariables(): ruleUUID=" + ruleUUID + ", variableName=" + variableName + ")");
        }

        // get XML data
        if (variables == null || variables.containsProperty(variableName) == false)
        {
            throw new VelnonexException("can not apply BPM rule: data of input variable not found");
        }

        IBISProperty propery = variables.get(variableName);
        // This check also rejects a variable whose value is null, because instanceof is false for
        // null.
        if (propery instanceof XMLDocumentProperty == false) {
            throw new VelnonexException("can not apply BPM rule: input variable does not contain xml");
        }

        // get rule
        BpmRule bpmRuleData = BpmRuleAccess.getInstance().get(ruleUUID, tagName);

        // if it is not a Decision Rule we throw an Exception!
        if (bpmRuleData.getRuleData().getRuleType() != RuleData.Type.DECISION_RULE){
            throw new VelnonexException("BusinessRules.CannotApplyRule.NotADecisionRule", bpmRuleData.getRuleData().getName());
        }

        // The same handler supplies both the input document and the XPath variables, so the
        // expression can also see the input variable itself.
        Document inputDocument = ((XMLDocumentProperty)propery).documentValue();

        // invoke XPath evaluation on xml document
        XPathWrapper xpathWrapper = bpmRuleData.getActualXPathWrapper();

        xpathWrapper.addVariableValues(variables);

        if(Tracer.isDebugEnabled()){
            Tracer.debug("checkDecisionBpmRuleForVariables(): evaluating XPath " + xpathWrapper.getXPathExpression());
        }
        return WorkflowXPathUtil.evaluateXPathAsBoolean(inputDocument,
    	        xpathWrapper.getNamespaces(),
    	        xpathWrapper.getXPathExpression(),
    	        xpathWrapper.getVariableValues(),
    	        xpathWrapper.getXPathVersion()
    	);
    }


}
