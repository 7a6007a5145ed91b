/*
 * Produces an assignment source value from a business rule looked up by UUID. When a rule
 * parameter is named, the value is that parameter's property value. Otherwise the rule's XPath
 * wrapper is attached together with a document to run it on, which is the data stream, an
 * XPath-selected node, or an empty document. The rule-parameter path and the XPath path both end
 * in the base class's processXPath. prepareSourceValueXPathWrapper binds the chosen document, the
 * assignment namespaces and the workflow system properties to the rule's wrapper.
 */
package com.velnonex.ibis.server.utils.assignments.sourcehandlers;

import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.repository.content.BpmRuleAccess;
import com.velnonex.ibis.configuration.repository.content.SingleBpmRule;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.ELConstants;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleVariable;
import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.server.utils.assignments.AssignmentSourceValue;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.assignments.from.FromBpmRule;
import com.velnonex.ibis.utils.xpath.WorkflowXPathUtil;
import com.velnonex.ibis.utils.xpath.XPathResult;
import com.velnonex.ibis.utils.xpath.XPathWrapper;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class FromBpmRuleHandler extends AbstractAssignmentSourceHandler<FromBpmRule>
{
	private static final IBISTracer Tracer = IBISTracer.getTracer(FromBpmRuleHandler.class);
	
	public FromBpmRuleHandler(
		FromBpmRule from, AssignmentSourceParams params,
		AssignmentExecutionData executionData)
	{
		super(from, params, executionData);
	}

	@Override
	protected AssignmentSourceValue getSourceValueInternal()
		throws VelnonexException
	{
		final AssignmentSourceValue assignmentSourceValue = new AssignmentSourceValue();
		
		final BpmRule bpmRule;
		try
		{
			// A failed lookup is rethrown under a rule-not-found message that carries the UUID,
			// and the original exception is kept as its cause.
			bpmRule = BpmRuleAccess.getInstance().get(getFrom().getRuleUUID(),
					this.getTagName());
		}
		catch (VelnonexException e)
		{
			throw new VelnonexException("VariableMappingBusinessRuleNotFound", 
					e, getFrom().getRuleUUID());
		}
		
		if (Tracer.isDebugEnabled())
			Tracer.debug("from BPM rule: " + bpmRule.getRuleData().getName());
		if (StringUtil.isSet(getFrom().getUsedRuleParam()))
		{
			RuleVariable ruleVariable = null;
			
			// Only single rules expose named variables; for any other rule kind ruleVariable stays
			// null and the parameter-not-found error below is raised.
			if (bpmRule.isSingleRule())
			{
				ruleVariable = ((SingleBpmRule)bpmRule).getRuleData().
						getVariables().getVariable(getFrom().getUsedRuleParam());
			}
			
			if (ruleVariable == null)
			{
				throw new VelnonexException("VariableMappingBusinessRuleParameterNotFound",
					getFrom().getUsedRuleParam());
			}
			
			assignmentSourceValue.setPropertyValue(ruleVariable.getPropertyValue());
		}
		else
		{
			assignmentSourceValue.setXPathWrapper(bpmRule.getActualXPathWrapper());
			
			if (getFrom().isExecuteRuleOnDataStream())
			{
				setDataStreamXMLAsSourceValueDocument(assignmentSourceValue);
			}
			else
			{
				if (StringUtil.isSet(getFrom().getXPathToExecuteRuleOn()))
				{
					Document ruleXPathSrcDoc = DocumentHelper.createDocument();

					final String xPathVersion = getXPathVersion();
					
					// The expression is evaluated against a new empty document, so its result
					// cannot come from document content, only from the namespaces and the workflow
					// system properties passed in.
					final XPathResult xPathResult =
						WorkflowXPathUtil.createXPathResult(ruleXPathSrcDoc, 
								getAssignments().getNamespaces(),
								getFrom().getXPathToExecuteRuleOn(),
								getWorkflowSystemProperties(), xPathVersion);
					final Object xPathResultObject = xPathResult.getObject();
					
					if (Tracer.isDebugEnabled())
					{
						Tracer.debug("getting the document to evaluate the rule XPath on: "
							+ "result of evaluating XPath " + xPathVersion + " expression '" +
							getFrom().getXPathToExecuteRuleOn() + "': "
							+ StringUtil.getStringValueForTrace(xPathResultObject));
					}
					
					final Node node;
					// A result that is not a node, such as a string, number or boolean, is
					// reported as a selection failure.
					if (xPathResultObject instanceof Node)
					{
						node = (Node) xPathResultObject;
					}
					else
					{
						throw new VelnonexException(
							ELConstants.FAULT_SELECTION_FAILURE.toString(),
							new VelnonexException(
								"VariableMappingErrorInvalidBusinessRuleXPathSrcDoc"));
					}
					
					// An element has to be parentless to become the root of a new document, so it
					// is detached when it sits in the scratch document and cloned otherwise, which
					// leaves its owning document untouched. Other node types, such as attributes
					// or text, keep the empty document.
					if (node.getNodeType() == Node.ELEMENT_NODE)
					{
						if (node.getDocument() != null && node.getDocument() == ruleXPathSrcDoc)
							ruleXPathSrcDoc = DocumentHelper.createDocument((Element)node.detach());
						else
							ruleXPathSrcDoc = DocumentHelper.createDocument((Element)node.clone());
					}
					else if (node.getNodeType() == Node.DOCUMENT_NODE)
					{
						ruleXPathSrcDoc = (Document)node;
					}
				
					final boolean copyOfDocNeeded = false;
					assignmentSourceValue.setDocumentValue(ruleXPathSrcDoc, copyOfDocNeeded);
				}
				else
				{
					final boolean copyOfDocNeeded = false;
					assignmentSourceValue.setDocumentValue(DocumentHelper.createDocument(), copyOfDocNeeded);
				}
			}
		}
		
		super.processXPath(assignmentSourceValue);
		
		return assignmentSourceValue;
	}

	/**
	 * Binds the document stored in the source value to the rule's wrapper, adds the assignment
	 * namespaces to its namespace map and the workflow system properties as variables, and returns
	 * that same wrapper instance.
	 */
	@Override
	protected XPathWrapper prepareSourceValueXPathWrapper(
		AssignmentSourceValue assignmentSourceValue)
	{
		assignmentSourceValue.getXPathWrapper().
			setDocument(assignmentSourceValue.getDocumentValue());
		
		assignmentSourceValue.getXPathWrapper().
			getNamespaces().putAll(getAssignments().getNamespaces());
		
		assignmentSourceValue.getXPathWrapper().
			addVariableValues(getWorkflowSystemProperties());
		
		return assignmentSourceValue.getXPathWrapper();
	}
}
