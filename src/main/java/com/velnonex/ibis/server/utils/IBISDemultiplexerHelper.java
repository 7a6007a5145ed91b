package com.velnonex.ibis.server.utils;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.ELConstants;
import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.data.RuntimeWorkflowModuleData;
import com.velnonex.ibis.server.data.TransactionData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngineHelper;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.WSDLMessageProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitionFactory;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.type.SchemaType;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;
import com.velnonex.ibis.utils.xpath.WorkflowXPathUtil;
import com.velnonex.ibis.utils.xpath.XPathResult;
import com.velnonex.ibis.utils.xpath.XPathUtil;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.wsdl.Part;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Determines the next workflow parts for loop and frame modules, at both begin and end, and keeps
 * ForEach state in hidden workflow properties between passes.
 *
 * Builds the workflow parts that follow a Demultiplexer or Splitter. Connector properties are read
 * as "<moduleNameAndId>@@@<flag>" pairs, and each module that is reached gets one or more sub
 * tasks in the result.
 *
 * Static helpers for demultiplexer conditions (exists, XPath, arithmetic) and for splitting an
 * input message into one workflow part per selected node.
 *
 * helper class for the demultiplexer
 *
 * Orders workflow parts for demultiplexing and evaluates watch mode conditions against the input
 * message or workflow system properties.
 */
public class IBISDemultiplexerHelper
{
  /** The Tracer. */
    static final IBISTracer Tracer = IBISTracer.getTracer(IBISDemultiplexerHelper.class);

    /**
     * Recognizes a name this class has already split: a digit, an optional '.digits' part, then
     * '_split<n>_<digits>' at the very end. For example 'order7_split2_15' matches, while
     * 'order_split2_15' does not, because the character before '_split' must be a digit.
     * getSplittingFileName uses a match to replace the old split suffix instead of appending a
     * second one.
     */
    private static final Pattern DEMUX_SPLIT_FILENAME_PATTERN =
        Pattern.compile("(.*)\\d(\\.\\d+)?_split\\d+_\\d+$");

    /**
     * Same shape as the pattern above, for names ending in '_vm'; for example
     * 'order7_split2_15_vm' matches. getSplittingFileName picks this pattern whenever the input
     * name ends with '_vm'.
     */
    private static final Pattern DEMUX_SPLIT_VARIABLE_MAPPING_FILENAME_PATTERN =
        Pattern.compile("(.*)\\d(\\.\\d+)?_split\\d+_\\d+_vm$");

    /**
     * Shared by every thread that builds split names. incrementAndGet hands out a distinct number
     * for each generated name, so two split files created in the same millisecond with the same
     * split counter still get different names.
     */
    private static AtomicInteger uniqueSplitCounter = new AtomicInteger();

    /**
     * Parses the Properties child of the loop module registered under moduleId in
     * loopModuleInputList into a new property handler. Returns null both when moduleId is not a
     * loop input module and when that module has no Properties element, so the result alone cannot
     * tell the two cases apart.
     */
    public static IBISPropertyHandler getPropertyHandlerForLoopBegin(String moduleId,
    		Hashtable<String, Element> loopModuleInputList
    		)
    {
    	IBISPropertyHandler returnPH = null;
    	// Loop input modules are keyed by module id. An id that does not begin a loop yields null
    	// here, and the method returns at once.
    	Element frameWorkflowModuleElement = loopModuleInputList.get(moduleId);

		if (frameWorkflowModuleElement == null)
		{
			if (Tracer.isDebugEnabled()) Tracer.debug("getPropertyHandlerForLoopBegin: frameWorkflowModuleElement == null");

			return null;
		}

		Element propertiesElement = frameWorkflowModuleElement.element("Properties");

		if (propertiesElement != null)
		{
			returnPH = new IBISPropertyHandler();
			returnPH.read(propertiesElement);

			if (Tracer.isDebugEnabled()) Tracer.debug("getPropertyHandlerForLoopBegin: propertyHandler found for moduleId="+moduleId);
		}

		return returnPH;
    }

    /**
     * Returns the variable definitions visible in scope moduleParentScopeId: the merged set of its
     * parent scope, or the workflow-wide definitions when no parent set is found, overlaid with
     * the scope's own definitions. Parents are resolved recursively. A chain root > A > B
     * therefore yields the root definitions, then A's, then B's, and later entries replace earlier
     * ones of the same name. Merged sets are cached in scopeVariableDefinitionsCacheList, so
     * sibling scopes can reuse a parent's result.
     */
    public static WorkflowVariableDefinitions getVariableDefinitionsForScope(
    		String moduleParentScopeId,
    		Hashtable<String, WorkflowVariableDefinitions> scopeVariableDefinitionsCacheList,
    		WorkflowData workflowData,
    		WorkflowFrameModulesContainer workflowFrameModulesContainer
    		)
    {
    	if (Tracer.isDebugEnabled()) Tracer.debug("getVariableDefinitionsForScope(... moduleParentScopeId="+moduleParentScopeId+" ...)");

		WorkflowVariableDefinitions scopeParentVariableDefinitions = null;
		// The scope's own definitions. Null when the scope declares none; then only the parent or
		// workflow definitions are returned.
		WorkflowVariableDefinitions scopeVariableDefinitions =
			workflowFrameModulesContainer.getScopeVariableDefinitions().get(moduleParentScopeId);

		// Direct parent as recorded by the frame analysis. When it is missing,
		// getNextParentScopeId walks the ParentModule links of the module elements instead, and it
		// only returns ids that are error scopes.
		String currentParentScopeId =
			workflowFrameModulesContainer.getScopeParentList().get(moduleParentScopeId);

		// The two branches below exclude each other. Without a recorded parent, the ParentModule
		// walk supplies the base. With a recorded parent, the cache and then the scope parent list
		// supply it.
		if (currentParentScopeId == null)
		{
			// search for the 'next' parentModule
			String nextParentScopeId =
				getNextParentScopeId(moduleParentScopeId, workflowFrameModulesContainer);

            if (Tracer.isDebugEnabled()) Tracer.debug("getVariableDefinitionsForScope: nextParentScopeId="+nextParentScopeId);

			// No enclosing scope was found, so scopeParentVariableDefinitions stays null and the
			// workflow-wide definitions become the base below.
			if (nextParentScopeId != null)
			{
				// recursion is used to merge the scope variables from the parent scope
				scopeParentVariableDefinitions = getVariableDefinitionsForScope(
					nextParentScopeId,
					scopeVariableDefinitionsCacheList,
					workflowData,
					workflowFrameModulesContainer
				);
			}
		}

		if (currentParentScopeId != null)
		{
            if (Tracer.isDebugEnabled()) Tracer.debug("getVariableDefinitionsForScope: currentParentScopeId="+currentParentScopeId);

			// A cache hit reuses the parent's merged set from an earlier call, so no recursion is
			// needed.
			scopeParentVariableDefinitions =
				scopeVariableDefinitionsCacheList.get(currentParentScopeId);

			if (scopeParentVariableDefinitions == null)
			{
    			// search for the 'next' parentModule
    			// this information is at the currentParentScope
    			currentParentScopeId =
    				workflowFrameModulesContainer.getScopeParentList().get(currentParentScopeId);

    			// On a cache miss the search restarts one level higher, from the parent recorded
    			// for currentParentScopeId. When that id is null, the merge base falls back to the
    			// workflow-wide definitions.
    			if (currentParentScopeId != null)
    			{
                    // recursion is used to merge the scope variables from the parent scope
                    scopeParentVariableDefinitions = getVariableDefinitionsForScope(
                        currentParentScopeId,
                        scopeVariableDefinitionsCacheList,
                        workflowData,
						workflowFrameModulesContainer
                    );
    			}
    			else
    			{
                    if (Tracer.isDebugEnabled()) Tracer.debug("getVariableDefinitionsForScope: currentParentScopeId==null");
    			}
			}
			else
			{
                if (Tracer.isDebugEnabled()) Tracer.debug("getVariableDefinitionsForScope: scopeVariableDefinitions found for scopeId="+currentParentScopeId);
			}
		}

		// Built fresh on each call. When the scope has definitions, this object is stored in the
		// cache below, and later callers that hit that cache entry receive the same object.
		WorkflowVariableDefinitions moduleVariableDefinitions =
			new WorkflowVariableDefinitions();

		// first add the scopeParentVariableDefinitions or the workflow scope definitions,
		// if scopeVariableDefinitions are defined as well, these overwrite the scopeParentVariableDefinitions !!!
		if (scopeParentVariableDefinitions != null)
		{
			moduleVariableDefinitions.putAll(scopeParentVariableDefinitions);
		}
		else
		{
			// Workflow-level definitions are the base for top-level scopes and for scopes whose
			// parent chain could not be resolved.
			moduleVariableDefinitions.putAll(workflowData.getVariableDefinitions());
		}

		// then add the scopeVariableDefinitions of the current scope
		if (scopeVariableDefinitions != null)
		{
			// we found child scope variable definitions
            moduleVariableDefinitions.putAll(scopeVariableDefinitions);
            // Only scopes with their own definitions are cached. A scope without any is merged
            // anew on each call, and its children miss the cache at its id and climb one level
            // further.
            scopeVariableDefinitionsCacheList.put(moduleParentScopeId, moduleVariableDefinitions);
		}
		else
		{
            if (Tracer.isDebugEnabled()) Tracer.debug("getVariableDefinitionsForScope: current scope has no variable definitions");
		}

		if (Tracer.isDebugEnabled())
		{
            Tracer.debug("getVariableDefinitionsForScope: variables merged for scopeId="+moduleParentScopeId);

			// DEBUG: total variable list at this scope level
			for (String variableName : moduleVariableDefinitions.getVariableNames())
			{
				Tracer.debug("getVariableDefinitionsForScope: moduleVariableDefinitions: variableName="+variableName);
			}
		}

		return moduleVariableDefinitions;
    }

	/** Checks whether errorScopeId is one of the parent scopes of scopeId.
	 * @param scopeId
	 * @param errorScopeId
	 * @param scopeParentList
	 * @return
	 */
	public static boolean checkIfScopeMustBeCompensated(
		String scopeId,
		String errorScopeId,
		Hashtable<String, String> scopeParentList)
	{
		// Starts at the parent of scopeId, so scopeId never matches itself. Example: with parents
		// A->B and B->C, scopeId A with errorScopeId C checks B, then C, and returns true;
		// errorScopeId A returns false.
		String currentParentScopeId =
			scopeParentList.get(scopeId);

        if (Tracer.isDebugEnabled()) Tracer.debug("checkIfScopeMustBeCompensated; scopeId="+scopeId+", errorScopeId="+errorScopeId+", currentParentScopeId="+currentParentScopeId);

		while (currentParentScopeId != null)
		{
			// The comparison ignores case. errorScopeId is dereferenced here, so it must not be
			// null.
			if (errorScopeId.equalsIgnoreCase(currentParentScopeId))
			{
		        if (Tracer.isDebugEnabled()) Tracer.debug("checkIfScopeMustBeCompensated: scopeId="+scopeId+" found in currentParentScopeId="+currentParentScopeId);

				return true;
			}

			// Climbs one level. The loop ends when an id has no entry in scopeParentList.
			currentParentScopeId =
				scopeParentList.get(currentParentScopeId);

	        if (Tracer.isDebugEnabled()) Tracer.debug("checkIfScopeMustBeCompensated: new currentParentScopeId="+currentParentScopeId);
		}

		return false;
	}

	/** Finds the id of the next enclosing error scope of the given module.
	 * @param moduleId
	 * @param workflowFrameModulesContainer
	 * @return
	 */
	public static String getNextParentScopeId(String moduleId, WorkflowFrameModulesContainer workflowFrameModulesContainer)
	{
		if (Tracer.isDebugEnabled()) Tracer.debug("getNextParentScopeId(moduleId="+moduleId+" ...)");

		// The result is null or an id that is a key of the error scope list, because the recursion
		// at the end passes over parents of every other kind.
		String returnParentScopeId = null;

    	try
    	{
        	// The module element is looked up as an error scope first and as a loop input module
        	// second. A label frame is consulted only when neither list knows the id, and it
        	// yields the parent id directly, without a ParentModule element.
        	Element frameWorkflowModuleElement = workflowFrameModulesContainer
        		.getErrorScopeList().get(moduleId);

        	if (frameWorkflowModuleElement == null)
        	{
            	frameWorkflowModuleElement = workflowFrameModulesContainer
            		.getLoopModuleInputList().get(moduleId);
        	}

        	if (frameWorkflowModuleElement == null && workflowFrameModulesContainer.getLabelFrameList().containsKey(moduleId))
        	{
            	returnParentScopeId = workflowFrameModulesContainer
            		.getLabelFrameList().get(moduleId);
        	}

        	if (frameWorkflowModuleElement != null)
    		{
        		// The enclosing module is named by the moduleId attribute of the ParentModule
        		// child. A module that names itself is ignored, so the upward walk cannot stay on
        		// one id.
        		Element parentModuleElement =
        			frameWorkflowModuleElement.element("ParentModule");

    			if (parentModuleElement != null)
    			{
    				// search for the parentModule
    				String tmpParentScopeId =
    					parentModuleElement.attributeValue("moduleId");

    				if (tmpParentScopeId != null)
    				{
    					if (!tmpParentScopeId.equalsIgnoreCase(moduleId))
    					{
    						returnParentScopeId = tmpParentScopeId;
    					}
            			else if (Tracer.isDebugEnabled())
            			{
            				Tracer.debug("Endless loop parentId=moduleId, error in WF model ...");
            			}
    				}
        			else if (Tracer.isDebugEnabled())
        			{
        				Tracer.debug("moduleId attribute == null ...");
        			}
    			}
    			else if (Tracer.isDebugEnabled())
    			{
    				Tracer.debug("parentModuleElement == null ...");
    			}
        	}
        	else if (Tracer.isDebugEnabled())
        	{
        		Tracer.debug("frameWorkflowModuleElement == null ...");
        	}
    	}
    	catch (Exception e)
    	{
    		// Any lookup failure is logged and treated as "no parent", so callers fall back to
    		// workflow-level data instead of failing.
    		Tracer.error("Exception in getNextParentScopeId ignored ...",e);
    	}

    	if (returnParentScopeId != null)
    	{
    		Element errorScopeElement = workflowFrameModulesContainer
    			.getErrorScopeList()
    			.get(returnParentScopeId);

    		// Example: module M inside loop L inside error scope S first yields L. L is not an
    		// error scope, so the search repeats from L and returns S.
    		if (errorScopeElement == null)
    		{
    			// parent is no error scope, continue searching upwards
    			returnParentScopeId =
    				getNextParentScopeId(returnParentScopeId, workflowFrameModulesContainer);
    		}
    	}

        if (Tracer.isDebugEnabled()) Tracer.debug("getNextParentScopeId: moduleId="+moduleId+", returnParentScopeId="+returnParentScopeId);

    	return returnParentScopeId;
	}

	/**
	 * Chooses the branch that leaves error scope errorScopeId and returns at most one workflow
	 * part for it. The connection types set the priority. A compensation connection wins when
	 * isCompensation is set; otherwise a transaction connection; otherwise, if there is no alarm
	 * connection, the scope's error-name properties and then its CatchAll; and finally the alarm
	 * connection. Each chosen branch starts with a Scope or Pick frame-begin module built by
	 * addScopeWorkflowPart. When nothing matches, the returned vector is empty.
	 */
	public static Vector<Vector<RuntimeWorkflowModuleData>> getNextWorkflowPartComplexForScope(
		WorkflowData workflowData,
		String errorScopeId,
		String parmInputFileName,
		WorkflowFrameModulesContainer workflowFrameModulesContainer,
		String parmErrorText,
		boolean isCompensation,
		String parmErrorKey,
		IBISPropertyHandler workflowSystemProperties,
        WorkflowVariableDefinitions moduleVariableDefinitions,
        String wfThreadName,
        boolean isSynchronousExecMode,
        boolean watchOrTestWorkflowMode
		)
		throws VelnonexException
	{
        if (Tracer.isDebugEnabled()) Tracer.debug("getNextWorkflowPartComplexForScope(errorScopeId="+errorScopeId+", parmInputFileName="+parmInputFileName
                                                    +", parmErrorText="+parmErrorText+", parmErrorKey="+parmErrorKey+", isCompensation="+isCompensation+" ...)");

        Vector<Vector<RuntimeWorkflowModuleData>> returnVector = new Vector<Vector<RuntimeWorkflowModuleData>>();

        Element errorScopeWorkflowModuleElement =
        	workflowFrameModulesContainer.getErrorScopeList().get(errorScopeId);

        // An unknown scope id is not an error: the caller receives an empty vector.
        if (errorScopeWorkflowModuleElement == null)
        {
            if (Tracer.isDebugEnabled()) Tracer.debug("ErrorScope "+errorScopeId+" not found in ErrorScopeList ...");
            return returnVector;
        }

        try
        {
            if (Tracer.isDebugEnabled()) Tracer.debug("Scope found ...");

            // Targets of connections without a recognized type. Only these can be chosen by
            // error-name or CatchAll properties.
            HashSet<String> errorModuleOutIdList = new HashSet<String>();
            // Each of these three holds the target of the last connection of its type, or null
            // when there is none.
            String compensationModuleOutId = null;
            String transactionModuleOutId = null;
            String alarmModuleOutId = null;

            List<Element> scopeConnectionElements = errorScopeWorkflowModuleElement.elements("Connection");

            // When several connections share the compensation, transaction or alarm type, the last
            // one in document order is kept, because each match overwrites the earlier id.
            for (Element scopeConnectionElement : scopeConnectionElements)
            {
                String foundModuleId = scopeConnectionElement.attributeValue("moduleOutId");

                String typeAttributeValue = scopeConnectionElement.attributeValue("type");

                if ("compensation".equalsIgnoreCase(typeAttributeValue))
                {
                    compensationModuleOutId = foundModuleId;
                }
                else if ("transaction".equalsIgnoreCase(typeAttributeValue))
                {
                    transactionModuleOutId = foundModuleId;
                }
                else if ("alarm".equalsIgnoreCase(typeAttributeValue))
                {
                	alarmModuleOutId = foundModuleId;
                }
                else
                {
                    errorModuleOutIdList.add(foundModuleId);
                }
            }

            // If isCompensation is set but there is no compensation connection, control falls
            // through to the transaction, error and alarm checks below.
            if (compensationModuleOutId != null && isCompensation)
            {
                if (Tracer.isDebugEnabled()) Tracer.debug("Use compensation branch ...");

                addScopeWorkflowPart(
					compensationModuleOutId,
					workflowData,
					returnVector,
					parmInputFileName,
					scopeConnectionElements,
					workflowFrameModulesContainer,
					false,
                    wfThreadName,
                    isSynchronousExecMode,
                    watchOrTestWorkflowMode
				);
            }
            else if (transactionModuleOutId != null)
            {
                if (Tracer.isDebugEnabled()) Tracer.debug("Use transaction branch ...");

                addScopeWorkflowPart(
					transactionModuleOutId,
					workflowData,
					returnVector,
					parmInputFileName,
					scopeConnectionElements,
					workflowFrameModulesContainer,
					false,
                    wfThreadName,
                    isSynchronousExecMode,
                    watchOrTestWorkflowMode
				);
            }
			else if (alarmModuleOutId == null)
            {
            	String catchAllModuleOutId = null;

            	// A scope without a Properties element gets an empty list. Then neither a named
            	// error nor CatchAll can match, and no part is added.
            	Element propertiesElement = errorScopeWorkflowModuleElement.element("Properties");
            	List<Element> scopeConfigPropertyElements =
            		propertiesElement != null ? propertiesElement.elements("Property") : Collections.<Element> emptyList();

                // Set once a named error matched. CatchAll is tried only while it is still false.
                boolean errorScopeHandled = false;

            	for (Element propertyElement : scopeConfigPropertyElements)
            	{
            		String foundScopeCondition = propertyElement.getText();
            		Attribute nameAttribute = propertyElement.attribute("name");
            		if (nameAttribute == null)
            		{
                        if (Tracer.isDebugEnabled()) Tracer.debug("nameAttribute not found for scope condition ="+foundScopeCondition);
            			continue;
            		}
            		String foundModuleNameAndId = nameAttribute.getText();

            		// The CatchAll entry is recognized by its property name. Its value, not its
            		// name, carries the target module, and the id is taken from that value.
            		if (foundModuleNameAndId.equalsIgnoreCase("error@@@CatchAll"))
            		{
            			catchAllModuleOutId = IBISFileHandler.getModuleIdFromFileName(foundScopeCondition);
                        if (Tracer.isDebugEnabled()) Tracer.debug("Found catchAllModuleOutId="+catchAllModuleOutId);
            			continue;
            		}

            		// For ordinary entries the property name holds the target module and the value
            		// holds '<errorName>@@@<variable definition>'.
            		String foundModuleId = IBISFileHandler.getModuleIdFromFileName(foundModuleNameAndId);
            		// condition format: <errorName>@@@<serialized error variable definition>
            		int index = foundScopeCondition.indexOf("@@@");
            		// Values without the separator carry no error name and are skipped. Example:
            		// 'Timeout@@@<var/>' gives errorName 'Timeout' and errorVariable '<var/>'.
            		// 'Timeout@@@' gives errorVariable null, because nothing follows the
            		// separator.
            		if (index == -1)
            		{
            			continue;
            		}

            		String errorName = foundScopeCondition.substring(0, index);
            		String errorVariable = null;

            		if (foundScopeCondition.length() > index + 3)
            		{
            			errorVariable = foundScopeCondition.substring(index + 3, foundScopeCondition.length());
            		}

            		if (Tracer.isDebugEnabled()) Tracer.debug("Found moduleId=" + foundModuleId +", errorName="+ errorName+", errorVariable="+ errorVariable);

            		// The error key or error text must match ignoring case, and the target must be
            		// a plain error connection of this scope. parmErrorKey and parmErrorText must
            		// be non-null, or the resulting exception is rethrown as VelnonexException
            		// below.
            		if (   (
                                parmErrorKey.equalsIgnoreCase(errorName)
                                || parmErrorText.equalsIgnoreCase(errorName)
                            )
            			&& errorModuleOutIdList.contains(foundModuleId))
            		{
                        // The fault variable is declared and filled before the part is built, so
                        // it is already among the workflow system properties when the part is
                        // returned.
                        if (errorVariable != null)
                        {
                            setFaultVariableContent(
                                errorVariable,
                                workflowSystemProperties,
                                moduleVariableDefinitions);
                        }

                		addScopeWorkflowPart(
							foundModuleId,
							workflowData,
							returnVector,
							parmInputFileName,
							scopeConnectionElements,
							workflowFrameModulesContainer,
							false,
                            wfThreadName,
                            isSynchronousExecMode,
                            watchOrTestWorkflowMode
						);

                		// Properties are tried in document order, and the first match ends the
                		// search. A later property naming the same error never runs.
                		errorScopeHandled = true;
            			break;
            		}
            	}

                // CatchAll applies only when no named error matched and its target is one of the
                // untyped connections of this scope.
                if (    (! errorScopeHandled)
            		 && (catchAllModuleOutId != null)
            		 && (errorModuleOutIdList.contains(catchAllModuleOutId)))
            	{
                    if (Tracer.isDebugEnabled()) Tracer.debug("Use catchAll condition ...");

                    addScopeWorkflowPart(
						catchAllModuleOutId,
						workflowData,
						returnVector,
						parmInputFileName,
						scopeConnectionElements,
						workflowFrameModulesContainer,
						false,
                        wfThreadName,
                        isSynchronousExecMode,
                        watchOrTestWorkflowMode
					);
            	}
            }
			else // the alarm case
			{
                if (Tracer.isDebugEnabled()) Tracer.debug("Use alarm branch ...");

                // Only the alarm branch passes true, which makes the frame-begin module a Pick
                // instead of a Scope.
                addScopeWorkflowPart(
					alarmModuleOutId,
					workflowData,
					returnVector,
					parmInputFileName,
					scopeConnectionElements,
					workflowFrameModulesContainer,
					true,
                    wfThreadName,
                    isSynchronousExecMode,
                    watchOrTestWorkflowMode
				);
            }
        }
        catch (Exception e)
        {
            Tracer.error("Exception in getNextWorkflowPartComplexForScope "+e);
            // Every failure, including an VelnonexException from the calls above, is rewrapped with
            // the key "IError".
            throw new VelnonexException("IError", e);
        }

        if (Tracer.isDebugEnabled())
        {
        	Tracer.debug("getNextWorkflowPartComplexForScope: workflowParts==>");
			debugWorkflowParts(returnVector);
        }

        if (Tracer.isDebugEnabled()) Tracer.debug("getNextWorkflowPartComplexForScope ---> return number of workflowParts="+returnVector.size());

        return returnVector;
    }

    /**
     * @param serializedErrorVarDef
     * @param workflowSystemProperties
     * @param moduleVariableDefinitions
     * @throws VelnonexException
     */
    private static void setFaultVariableContent(
        String serializedErrorVarDef,
        IBISPropertyHandler workflowSystemProperties,
        WorkflowVariableDefinitions moduleVariableDefinitions)
    throws VelnonexException
    {
        // Declares the scope's fault variable from its serialized definition and stores the
        // current ISErrorString under it. Only text starting with '<' is parsed as a definition.
        // Null, empty or other text means the scope has no fault variable, and nothing changes.
        if (serializedErrorVarDef == null || serializedErrorVarDef.isEmpty())
        {
            // assume "no variable"
            return;
        }

        // create variable definition
        VariableDefinition errorVarDef;
        if (serializedErrorVarDef.startsWith("<"))
        {
            // parse variable definition XML
            try
            {
                // A parse failure is rethrown with its own message; the caller then wraps every
                // failure again as IError.
                Document varDefDocument = XmlUtil.getDocument(new StringReader(serializedErrorVarDef));
                errorVarDef = WorkflowVariableDefinitionFactory.newInstance(
                    varDefDocument.getRootElement(), null);
            }
            catch (VelnonexException e)
            {
                Tracer.debug("loadProperties() VariableDefinition xml is invalid:" + serializedErrorVarDef);
                throw new VelnonexException("Invalid definition of error variable", e);
            }
        }
        else
        {
            // assume "no variable"
            return;
        }

        if (errorVarDef == null)
        {
            throw new VelnonexException("Invalid definition of error variable");
        }
        // The definition joins the caller's module definitions, which the message-part lookup
        // below also searches.
        moduleVariableDefinitions.put(errorVarDef);

        // Every fault variable receives this same string, whatever type its definition declares. A
        // missing property passes null on as the value.
        String errorString = workflowSystemProperties.getProperty("ISErrorString");

        if (Tracer.isDebugEnabled())
        {
            Tracer.debug("setFaultVariableContent(): errorVariable is set!"
                + " variable :"+ errorVarDef
                + "; errorString: " + errorString
                + "; workflowSystemProperties: " + workflowSystemProperties
                + "; moduleVariableDefinitions: " + moduleVariableDefinitions);
        }

        // create workflow property of error variable
        IBISProperty errorVarProperty = null;
        // A message variable needs at least one part. Only the first part returned by the parts
        // map is filled; extra parts only produce a warning. Example: a message variable 'fault'
        // whose first part is 'detail' needs a definition named 'fault.detail'. The error string
        // then goes into a property named after that definition, using that definition's base
        // type.
        if (errorVarDef.getVariableType().isOfMessageKind())
        {
            if (    errorVarDef.getVariableType().getMessageParts() == null
                 || errorVarDef.getVariableType().getMessageParts().isEmpty())
            {
                throw new VelnonexException ("Message variable "
                    + errorVarDef.getName() + " does not contain any parts");
            }

            if (errorVarDef.getVariableType().getMessageParts().size() > 1)
            {
                Tracer.warn("setFaultVariableContent(): error message variable "
                    + errorVarDef.getName() + " contains more than one part - only the first will be used");
            }

            // get first (and normally ONLY) message part
            Part messagePart = errorVarDef.getVariableType().getMessageParts().keySet().iterator().next();
            VariableDefinition errorMsgPartVarDef = moduleVariableDefinitions.getVariableDefinition(
                errorVarDef.getName() + "." + messagePart.getName());
            if (errorMsgPartVarDef == null)
            {
                throw new VelnonexException("No definition found for message part "
                    + errorVarDef.getName() + "." + messagePart.getName());
            }

            // The whole message is registered as a WSDLMessageProperty before its part property is
            // set.
            workflowSystemProperties.setProperty(new WSDLMessageProperty(errorVarDef, workflowSystemProperties));

            errorVarProperty = PropertyFactory.createProperty(errorMsgPartVarDef.getVariableType().getBaseType(), errorMsgPartVarDef.getName());

        }
        else // error variable is of base type
        {
            // A base-type variable gets a property of its own name and base type directly.
            errorVarProperty = PropertyFactory.createProperty(errorVarDef.getVariableType().getBaseType(), errorVarDef.getName());
        }

        errorVarProperty.setValue(errorString);

        if (Tracer.isDebugEnabled())
        {
            Tracer.debug("setFaultVariableContent() adding property " + errorVarProperty);
        }

        workflowSystemProperties.setProperty(errorVarProperty);
    }

    /**
     * @param scopeOutConnectionTargetModuleId
     * @param workflowData
     * @param returnVector
     * @param parmInputFileName
     * @param scopeConnectionElements
     * @param workflowFrameModulesContainer
     * @param isAlarm
     * @throws VelnonexException
     */
    private static void addScopeWorkflowPart(
        String scopeOutConnectionTargetModuleId,
        WorkflowData workflowData,
        Vector<Vector<RuntimeWorkflowModuleData>> returnVector,
        String parmInputFileName,
        List<Element> scopeConnectionElements,
        WorkflowFrameModulesContainer workflowFrameModulesContainer,
        boolean isAlarm,
        String wfThreadName,
        boolean isSynchronousExecMode,
        boolean watchOrTestWorkflowMode
        )
    throws VelnonexException
    {
        // Builds one workflow part whose start module is the frame-begin module of the scope child
        // that owns the connection to scopeOutConnectionTargetModuleId, and appends the part to
        // returnVector.
        if (Tracer.isDebugEnabled()) Tracer.debug("addScopeWorkflowPart: add WF part for scopeOutConnectionTargetModuleId="+scopeOutConnectionTargetModuleId);

        // 1) find connection from scope begin module to target module
        String scopeChildId = null;
        for (Element scopeConnectionElement : scopeConnectionElements)
        {
            // The first connection to the target that carries a scopeChildId attribute wins. The
            // id comparison ignores case, and every connection element must have a moduleOutId
            // attribute.
            if (scopeConnectionElement.attributeValue("moduleOutId").equalsIgnoreCase(scopeOutConnectionTargetModuleId))
            {
                if (scopeConnectionElement.attribute("scopeChildId") != null)
                {
                    scopeChildId = scopeConnectionElement.attributeValue("scopeChildId");
                    break;
                }
            }
        }

        // A missing attribute falls back to '0'. addOneWorkflowPart still receives the real target
        // id, so the walk itself proceeds.
        if (StringUtil.isNotSet(scopeChildId))
        {
            // this should not happen
            Tracer.warnf("addScopeWorkflowPart: 'scopeChildId' attribute not set for outgoing scope connection leading to module '%s' (workflow=%s)",
                scopeOutConnectionTargetModuleId, workflowData.getWorkflowName());
            // note that this is only a means to catch the NullpointerException, runtime behaviour will be strange !!!
            scopeChildId = "0";
        }
        if (Tracer.isDebugEnabled()) Tracer.debug("addScopeWorkflowPart: scopeChildId="+scopeChildId);

        // 2) add active workflow part
        String moduleType = isAlarm ? "Pick" : "Scope";
        // The frame-begin module becomes the start of the part. Its id is the scopeChildId, not
        // the target id.
        WorkflowModuleData scopeModuleBeginData = WorkflowModuleData.createModuleDataForFrame(moduleType, scopeChildId, WorkflowModuleData.FrameBeginOrEndSuffix.BEGIN);

        // A split counter of -1 keeps parmInputFileName as the part's input file, and 1/1 marks
        // the part as a single iteration that was not split.
        addOneWorkflowPart(
            workflowData,
            new RuntimeWorkflowModuleData(scopeModuleBeginData),
            null,
            scopeOutConnectionTargetModuleId,
            returnVector,
            workflowFrameModulesContainer,
            parmInputFileName,
            -1,
            false,
            wfThreadName,
            isSynchronousExecMode,
            watchOrTestWorkflowMode,
            1,
            1);
    }

    /**
     * Complex version of getNextWorkflowPart for loop modules:
     * searches the next module of a loop (frame) module.
     * ForEach loops are handled here too.
     * The returned vector is empty if no condition matched, otherwise it holds
     * the workflow parts to be executed next.
     * @return Vector(Vector(workflowPart1), Vector(workflowPart2), ...)
     * @throws VelnonexException 
     */
    static public Vector<Vector<RuntimeWorkflowModuleData>> getNextWorkflowPartComplexForLoop(WorkflowData workflowData, RuntimeWorkflowModuleData inputConnector, 
    				IBISPropertyHandler workflowSystemProperties, InputStream inputMessages[], WorkflowFrameModulesContainer workflowFrameModulesContainer, 
    				String parmInputFileName, boolean ignoreError, boolean firstLoopCall,
    				String tagName, String wfThreadName, boolean isSynchronousExecMode, boolean watchOrTestWorkflowMode) 
    				throws VelnonexException
    {
        // Handles a module that begins or ends a loop or frame. At a begin, it evaluates the
        // frame's conditions (If, While, RepeatUntil, ForEach and plain frames) and picks the next
        // parts. At an end, it evaluates the matching begin again to decide between another pass
        // and leaving the loop. Exactly one non-null input message is required.
        if (inputMessages == null || (inputMessages.length == 0 || inputMessages[0] == null))
        {
            throw new VelnonexException("MissingInputMessage");
        }
        if (inputMessages.length != 1)
        {
            throw new VelnonexException("OnlyOneInputMessageSupported");
        }
        
        String moduleId = inputConnector.getModuleId();
        String pluginName = inputConnector.getModuleData().getPluginName();
        // Stays empty when the module is no known frame, when its moduleType is missing, or when
        // no branch below adds a part.
        Vector<Vector<RuntimeWorkflowModuleData>> returnVector = new Vector();
        String workflowName = "";
        if (workflowData != null)
        {
            workflowName = workflowData.getWorkflowName();
        }       
        
        // The current section id is part of every hidden ForEach key,
        // '_hidden.<sectionId>.<moduleId>.<name>', so the same loop module in different sections
        // keeps separate state. It defaults to 0.
        long currentSectionID = workflowSystemProperties.getLongProperty("_hidden.ISWFConnector.SectionID.current", 0L);
        
        boolean inputIsWrongXMLMessage = false;
        try {
        
            //Variablen initialisieren
            boolean messageOKForModule = false;
            boolean conditionExists = false;
            List<Element> loopInputModules = null;
            NamespaceAware nsa = null;
            // Records whether any branch added a part. If it is still false after the property
            // loop, the default and fallback handling runs.
            boolean conditionFound = false;
            
            Document inputDocument = null; // reference to XML document - used within Loop configuration for process data
            Document wfspDocument = null; // reference to WFSP document - used within Loop configuration for WFSP XPath  
            String defaultModuleNameAndId = null;
            
            String foundModuleId = null; // resulting next module

            boolean existNamespacesInModuleProperties = false;
            Map<String, String> namespaces = new HashMap();
            boolean isLoopBegin=false;
            boolean isLoopEnd=false;
            // An id found in the loop input list is treated as a loop begin; otherwise an entry in
            // the loop output list marks a loop end. An id in neither list leaves the result
            // empty.
            Element loopWorkflowModuleElement = workflowFrameModulesContainer.getLoopModuleInputList().get(moduleId);
            
            if (loopWorkflowModuleElement != null)
            {
                isLoopBegin=true; 
            }
            else
            {
                loopWorkflowModuleElement = workflowFrameModulesContainer.getLoopModuleOutputList().get(moduleId);
                if (loopWorkflowModuleElement != null)
                {
                    isLoopEnd=true;
                }              
            }
            
            if (Tracer.isDebugEnabled())
            {
                Tracer.debug("getNextWorkflowPartComplexForLoop ---> workflowName=" + workflowName + 
						 ", inputConnectorName=" + inputConnector.getModuleName() + 
						 ", pluginName=" + pluginName + 
					     ", moduleId=" + moduleId +
					     ", isLoopBegin=" + isLoopBegin +
					     ", isLoopEnd=" + isLoopEnd +
					     ", firstLoopCall=" + firstLoopCall);
            }
            
            // ... Loop Modules
                
            String forEachVariableName = null; // name of the loop counter variable
            String forEachVariableValue = null; // value of the loop counter variable
            String forEachCounterValue = null; // number of the current loop run, starting with 1
            String forEachEndVariableValue = null; // end value of the loop counter variable
            String forEachCompleteConditionValue = null; // completion condition for loop
            
            if (loopWorkflowModuleElement != null)
            {
                // Without a moduleType attribute nothing is evaluated and no part is returned.
                String loopType = loopWorkflowModuleElement.attributeValue("moduleType");
                if (loopType != null)
                {
                    if(Tracer.isDebugEnabled())
                    {
                        Tracer.debug("Found loopType=" + loopType);
                    }
	                // Partner management frames take no conditions: every connection of the module
	                // becomes its own part.
	                if (pluginName.equalsIgnoreCase("PartnerManagement"))
	                {
	                    if (Tracer.isDebugEnabled())
	                    {
	                        Tracer.debug("Process loop begin for partner management ...");
	                    }
	                    List<Element> loopOutputModules = loopWorkflowModuleElement.elements("Connection");
	                	for (Element element : loopOutputModules) {
	                		
	                		String foundModuleId2 = element.attributeValue("moduleOutId");
	                		addOneWorkflowPart(workflowData, inputConnector, null, foundModuleId2, returnVector, workflowFrameModulesContainer,  parmInputFileName,
	    				   			-1, false, wfThreadName, 
	    				   			isSynchronousExecMode, watchOrTestWorkflowMode, 1, 1);
	                	}
	                	
	                }
	                else if (isLoopEnd == false)
	                {
	                    if (Tracer.isDebugEnabled())
	                    {
	                        Tracer.debug("Process loop begin ...");
	                    }
	                    
	                    // For ForEach loops the body starts at the connection without a type
	                    // attribute. If there are several, the last one is used, and every
	                    // property below targets it.
	                    String foundModuleIdForEach = null;
	                    if (loopType.equalsIgnoreCase("ForEachLoop"))
	                    {
	                        List<Element> loopOutputModules = loopWorkflowModuleElement.elements("Connection");
	                        for (Element element : loopOutputModules) {
	                        	if (element.attributeValue("type") == null) {
	                        		foundModuleIdForEach = element.attributeValue("moduleOutId");
	                        		if (Tracer.isDebugEnabled())
	                        		{
	                        		    Tracer.debug("ForEachLoop: found output moduleId=" + foundModuleIdForEach);
	                        		}
	                        	}	                   	
	                        }
	                    }
	                    
	                    String loopCondition = "";
	                    Element propertiesElement = loopWorkflowModuleElement.element("Properties");
	                    IBISPropertyHandler loopModulePH = null;
	            		
	                    // Namespace prefixes come from the module's namespacesMap when it is
	                    // present. existNamespacesInModuleProperties then keeps the input document
	                    // from replacing them when the document is parsed later.
	                    if (null != propertiesElement) {
	                    	loopModulePH = new IBISPropertyHandler();
	                    	loopModulePH.read(propertiesElement);
	                    	namespaces = IBISMultiplexerHelper.readNamespacesFromModuleProperty(loopModulePH);
	                    	existNamespacesInModuleProperties = (loopModulePH.get("namespacesMap") != null);
	                    } else {
	                    	if (Tracer.isDebugEnabled())
	                    		Tracer.debug("element PH == null");
	                    }
	                    
	                    // Order matters: the first passing property ends the search, so its
	                    // position after sorting decides which branch wins.
	                    List<Element> loopInputModulePropertyElements = (propertiesElement != null) ? propertiesElement.elements("Property") : Collections.emptyList();
	                    // sort properties from "Property" by processing order
	                    loopInputModules = sortLoopInputModulesByProcessingOrder(loopInputModulePropertyElements);
	                    
	                    // Evaluation state for this call only. Nothing of it survives into the
	                    // next call except what is written to the hidden properties.
	                    conditionFound = false;
	                    boolean increaseForEachCounter = false;
	                    messageOKForModule = false;
	                    conditionExists = false;
	                    inputDocument = null;
	                    wfspDocument = null;
	                    
	                    boolean conditionForEachCompletionExists = false;
	
	                    boolean endRepeatUntilLoop = false;
	                    
	                    if (loopType.equalsIgnoreCase("ForEachLoop"))
	                    {
	                		// The variable name is read once, up front. The start, end and
	                		// completion entries below take effect only when it is set.
	                		forEachVariableName = getForEachVariableName(loopInputModules);
	                    }
	                    
						for (Element element : loopInputModules) {
							loopCondition = element.getText();

							Attribute nameAttribute = element.attribute("name");
							
							String foundModuleNameAndId = null;
							boolean descriptionPropertyFound = false;
							boolean errorPropertyFound = false;
							// Description and 'error@@@' properties do not count as conditions.
							// Any other named property sets conditionExists, which the If and
							// RepeatUntil checks after the loop require.
							if (nameAttribute != null) {
								foundModuleNameAndId = nameAttribute.getText();
								if (foundModuleNameAndId.endsWith("@@@Description")) {
									descriptionPropertyFound = true;
								}

								if (foundModuleNameAndId.startsWith("error@@@")) {
									errorPropertyFound = true;
								}

								if (descriptionPropertyFound == false && errorPropertyFound == false) {
									conditionExists = true;
								}
							}

							boolean isRoutingRule = false;
							if (foundModuleNameAndId != null) {
								// The DefaultOutput value names the else-branch module. It is used
								// only when no condition matches.
								if (foundModuleNameAndId.equalsIgnoreCase("DefaultOutput")) {
									defaultModuleNameAndId = loopCondition;
								}

								if (foundModuleNameAndId.endsWith("RoutingRule")) {
									isRoutingRule = true;
								}
							}

							// next module can be deterministic determined
							foundModuleId = IBISFileHandler.getModuleIdFromFileName(foundModuleNameAndId);

							// Normally the property name names the target module; for ForEach
							// loops the target is replaced by the body connection found before the
							// loop.
							if (loopType.equalsIgnoreCase("ForEachLoop")) {
							   foundModuleId = foundModuleIdForEach;
							}

							if (Tracer.isDebugEnabled()) {
								Tracer.debug("LoopBegin: found moduleId=" + foundModuleId + 
									", propertyName=" + foundModuleNameAndId + 
									", loopCondition=" + loopCondition);
							}

							// A value is split either on '@@@AND@@@' or on '@@@OR@@@', whichever
							// yields more parts; a tie means AND. Example:
							// 'a@@@Exists@@@@@@OR@@@b@@@Exists@@@' gives one AND part and two OR
							// parts, so it is treated as OR. A value with neither separator is a
							// single AND part.
							boolean conditionANDFlag = true;
							List<String> andCondParts = StringUtil.explode("@@@AND@@@", loopCondition);
							List<String> orCondParts = StringUtil.explode("@@@OR@@@", loopCondition);

							List<String> condParts = null;
							if (andCondParts.size() >= orCondParts.size()) {
								condParts = andCondParts;
							} else {
								condParts = orCondParts;
								conditionANDFlag = false;
							}

							if (Tracer.isDebugEnabled()) {
								Tracer.debug("andCondParts.size()=" + andCondParts.size() + 
									", orCondParts.size()=" + orCondParts.size() +
									", condParts.size()=" + condParts.size() +
									", conditionANDFlag=" + conditionANDFlag);
							}

							for (int x = 0; x < condParts.size(); x++) {
								// Each part starts from false, so the outcome is the result of the
								// part that ended the loop, or of the last part checked.
								messageOKForModule = false;
								String tmpString = condParts.get(x);
								Tracer.debug("--->  " + x + ".) condition = " + tmpString);

								// Each part is split once more on '@@@' into its fields.
								List<String> conditionArray = StringUtil.explode("@@@", tmpString);

								if (Tracer.isDebugEnabled()) {
									Tracer.debug("conditionArray.size() = " + conditionArray.size());
								}

								if (loopType.equalsIgnoreCase("ForEachLoop")) {
									// The first pass is recognized by the absence of a hidden
									// CounterValue for this section and module. That property is
									// written on each pass that continues the loop and removed
									// when the loop ends.
									boolean isInitialForEachRun = !(workflowSystemProperties.containsProperty("_hidden." + currentSectionID + "." + moduleId + ".CounterValue"));

									if (Tracer.isDebugEnabled()) {
									    Tracer.debug("ForEachLoop: propertyName=" + foundModuleNameAndId);
									}

									// Each ForEach value entry has the form
									// '<source>@@@<expression>'. STATIC uses the expression text,
									// EXPXPATH evaluates it without a document, WFSP reads the
									// named property, and anything else evaluates it as XPath on
									// the input message. The entry must have at least two fields.
									if (foundModuleNameAndId.equalsIgnoreCase("ForEach.StartCounterValue")) {
										String forEachStartXmlElementName = conditionArray.get(0);
										String forEachStartCondition = conditionArray.get(1);

										if (forEachVariableName != null) {
											if (Tracer.isDebugEnabled()) {
												Tracer.debug("forEachStartXmlElementName=" + forEachStartXmlElementName + 
													", forEachStartCondition=" + forEachStartCondition);
											}

											// After the first pass, the current counter comes from
											// the loop variable itself, as written by the previous
											// pass that continued the loop.
											forEachVariableValue = workflowSystemProperties.getProperty(forEachVariableName);

											if (isInitialForEachRun) {
												if ("STATIC".equalsIgnoreCase(forEachStartXmlElementName)) {
													forEachVariableValue = forEachStartCondition;
												} else if ("EXPXPATH".equalsIgnoreCase(forEachStartXmlElementName)) {
													forEachVariableValue = String.valueOf(checkExpXPathAsUnsignedInt(namespaces, 
														forEachStartCondition, workflowSystemProperties, workflowData.getXPathVersion()));
												} else if ("WFSP".equalsIgnoreCase(forEachStartXmlElementName)) {
													// Values read from properties are used as they are,
													// and they then face the same integer check as the
													// others.
													forEachVariableValue = workflowSystemProperties.getProperty(forEachStartCondition);
												} else {
													// The input message is parsed at most once per call
													// and reused by the later ForEach entries and
													// conditions.
													if (inputDocument == null) {
														nsa = new NamespaceAware(inputMessages[0]);
														inputDocument = nsa.getDocument();
                						
                                                        if(!existNamespacesInModuleProperties) {
                                                        	namespaces = nsa.getNamespacesByPrefix();
                                                        }
                                                        
														if (inputDocument == null)
														{
														    Tracer.error("Input message has no xml format ....");
		                                                    inputIsWrongXMLMessage = true;
														    throw new VelnonexException("InputIsNOTXMLMessage");
														}
													}
                                                    forEachVariableValue = String.valueOf(
                                                        WorkflowXPathUtil.evaluateXPathAsUnsignedInt(inputDocument, namespaces, 
                                                        forEachStartCondition, workflowSystemProperties, workflowData.getXPathVersion()));
												}
        
												// The pass counter restarts at 1 on every first
												// pass, independent of the start value.
												forEachCounterValue = "1";
        
        										// Start values must be non-negative whole numbers.
        										// For example, '2.5' fails as NotAnInteger and '-1'
        										// as NotAPositiveInteger, both wrapped in the
        										// invalid-expression fault.
        										String checkXPathValueExceptionKey = checkForEachExpressionXPathValue(forEachVariableValue);
        										if (checkXPathValueExceptionKey != null) {
        											throw new VelnonexException(ELConstants.FAULT_INVALID_EXPRESSION_VALUE.toString(), 
        												new VelnonexException(checkXPathValueExceptionKey, forEachStartCondition, forEachVariableValue)); 
        										}
        									} else {
        										// On later passes the stored pass counter is reused,
        										// and both counters are advanced after all entries
        										// have been read.
        										increaseForEachCounter = true;
												forEachCounterValue = workflowSystemProperties.getProperty("_hidden." + currentSectionID + "." + moduleId + ".CounterValue");
        									}
        								}
        							} else if (foundModuleNameAndId.equalsIgnoreCase("ForEach.FinalCounterValue")) {
        								String forEachEndXmlElementName = conditionArray.get(0);
        								String forEachEndCondition = conditionArray.get(1);
        
        								if (forEachVariableName != null) {
        									// End values are computed only on the first pass and
        									// afterwards read back from the hidden EndValue
        									// property. A change to the end expression's inputs
        									// during the loop therefore has no effect.
        									if (isInitialForEachRun) {
        										if (forEachEndXmlElementName != null && forEachEndXmlElementName.equalsIgnoreCase("STATIC")) {
        											forEachEndVariableValue = forEachEndCondition;
        										} else if (forEachEndXmlElementName != null && forEachEndXmlElementName.equalsIgnoreCase("EXPXPATH")) {
        											forEachEndVariableValue = String.valueOf(checkExpXPathAsUnsignedInt(namespaces, forEachEndCondition, workflowSystemProperties, workflowData.getXPathVersion()));
        										} else if (forEachEndXmlElementName != null && forEachEndXmlElementName.equalsIgnoreCase("WFSP")) {
        											forEachEndVariableValue = workflowSystemProperties.getProperty(forEachEndCondition);
        										} else {
        											if (inputDocument == null) {
        												nsa = new NamespaceAware(inputMessages[0]);
        												inputDocument = nsa.getDocument();

                                                        if (!existNamespacesInModuleProperties) {
                                                    		namespaces = nsa.getNamespacesByPrefix();
                                                        }
                                                    
        												if (inputDocument == null) {
        											        Tracer.error("Input message has no xml format ....");
        											        inputIsWrongXMLMessage = true;
        													throw new VelnonexException("InputIsNOTXMLMessage"); 
        												}
        											}
                                                    forEachEndVariableValue = String.valueOf(WorkflowXPathUtil.evaluateXPathAsUnsignedInt(inputDocument, namespaces, forEachEndCondition, workflowSystemProperties, workflowData.getXPathVersion()));
                                                }

        										// End values face the same non-negative integer
        										// check as the start value.
        										String checkXPathValueExceptionKey = checkForEachExpressionXPathValue(forEachEndVariableValue);
        										if (checkXPathValueExceptionKey != null) {
        											throw new VelnonexException(ELConstants.FAULT_INVALID_EXPRESSION_VALUE.toString(), 
        												new VelnonexException(checkXPathValueExceptionKey, forEachEndCondition, forEachEndVariableValue)); 
                                                }
                                            } else {
        										forEachEndVariableValue = workflowSystemProperties.getProperty("_hidden." + currentSectionID + "." + moduleId + ".EndValue");
                                            }
                                        }
        							} else if (foundModuleNameAndId.equalsIgnoreCase("ForEach.CompletionCondition")) {
        								// The mere presence of this entry enables the completion
        								// check after the loop, even if its value cannot be
        								// resolved.
        								conditionForEachCompletionExists = true;
        								String forEachCompleteXmlElementName = conditionArray.get(0);
        								String forEachCompleteCondition = conditionArray.get(1);
        
        								if (forEachVariableName != null) {
        									// Like the end value, the completion value is fixed on
        									// the first pass and kept in the hidden
        									// CompletionValue property afterwards.
        									if (isInitialForEachRun) {
        										if (forEachCompleteXmlElementName != null && forEachCompleteXmlElementName.equalsIgnoreCase("STATIC")) {
        											forEachCompleteConditionValue = forEachCompleteCondition;
        										} else if (forEachCompleteXmlElementName != null && forEachCompleteXmlElementName.equalsIgnoreCase("EXPXPATH")) {
        											forEachCompleteConditionValue = String.valueOf(checkExpXPathAsUnsignedInt(namespaces, forEachCompleteCondition, workflowSystemProperties, workflowData.getXPathVersion()));
        										} else if (forEachCompleteXmlElementName != null && forEachCompleteXmlElementName.equalsIgnoreCase("WFSP")) {
        											forEachCompleteConditionValue = workflowSystemProperties.getProperty(forEachCompleteCondition);
        										} else {
        											if (inputDocument == null) {
        												nsa = new NamespaceAware(inputMessages[0]);
        												inputDocument = nsa.getDocument();
        								
                                                        if (!existNamespacesInModuleProperties) {
                                                            namespaces = nsa.getNamespacesByPrefix();
                                                        }
        
        												if (inputDocument == null) {
        											        Tracer.error("Input message has no xml format ....");
        											        inputIsWrongXMLMessage = true;
        													throw new VelnonexException("InputIsNOTXMLMessage");
        												}
        											} 
                                                    forEachCompleteConditionValue = String.valueOf(WorkflowXPathUtil.evaluateXPathAsUnsignedInt(inputDocument, namespaces, forEachCompleteCondition, workflowSystemProperties, workflowData.getXPathVersion()));
        										}
        
        										String checkXPathValueExceptionKey = checkForEachExpressionXPathValue(forEachCompleteConditionValue);

        										if (checkXPathValueExceptionKey != null) {
        											throw new VelnonexException(ELConstants.FAULT_INVALID_EXPRESSION_VALUE.toString(), 
        												new VelnonexException(checkXPathValueExceptionKey, forEachCompleteCondition, forEachCompleteConditionValue));
        										}
        									} else {
        										forEachCompleteConditionValue = workflowSystemProperties.getProperty("_hidden." + currentSectionID + "." + moduleId + ".CompletionValue");
        									}
        								}
        							}
								}

								// ForEach entries, error properties and parts with fewer than two
								// fields are not checked as conditions. For ForEach loops the
								// decision is made after this loop, from the counters.
								if (conditionArray.size() < 2 || loopType.equalsIgnoreCase("ForEachLoop") || errorPropertyFound) {
									continue;
								}

								String xmlElementName = conditionArray.get(0);
								String condition = conditionArray.get(1);
								boolean isWFSPCondition = false;
								
                                // check if we have a condition for WFSP. all those conditions started with WFSP
								if (condition.startsWith("WFSP")) {
                                    isWFSPCondition = true;
									condition = condition.substring(4, condition.length());
								}
								
								String conditionValue = "";
								// A part has the form '<xpath or property
								// name>@@@<operator>@@@<value>'. A missing third field means an
								// empty value.
								if (conditionArray.size() > 2) {
									conditionValue = conditionArray.get(2);
								}

								if (Tracer.isDebugEnabled()) {
									Tracer.debug("xmlElementName=" + xmlElementName + 
										", condition=" + condition + 
										", conditionValue=" + conditionValue + 
										", isWFSPCondition=" + isWFSPCondition);
								}

								// When the input connector's plugin is RepeatUntilLoop, every part
								// is skipped, and the result comes only from the first-call rule
								// after this loop.
								if (xmlElementName == null || xmlElementName.equals("") || "RepeatUntilLoop".equals(pluginName)) {
								    if (Tracer.isDebugEnabled())
                                    {
                                        Tracer.debug("xmlElementName not valid");
                                    }
									
								    continue; // not valid data (xmlElementName isn't checked for RepeatUntilLoop)
								}
                                
								// Routing rules are delegated to IBISRuleHelper. DATA rules
								// receive the input document; the others see only the workflow
								// properties. The continue bypasses the AND/OR short-circuit, so
								// the last rule part decides.
								if (isRoutingRule == true) {
									if (condition.endsWith("DATA")) {
										// Unlike the ForEach entries, this branch reads the
										// message again from parmInputFileName through the
										// execution data facade, not from inputMessages.
										if (inputDocument == null) {
											InputStream inputStream = null;
											try {
												inputStream = IBISCore.getAACExecutionDataFacade().getWFExecutionInputStream(parmInputFileName);
												nsa = new NamespaceAware(inputStream);
												inputDocument = nsa.getDocument();
		
		                                        if (!existNamespacesInModuleProperties) {
		                                            namespaces = nsa.getNamespacesByPrefix();
		                                        }
												if (inputDocument == null)
												{
				                                    Tracer.error("isRoutingRule: input message has no xml format ....");
													throw new VelnonexException("InputIsNOTXMLMessage");
												}
		
											} finally {
												CoreHelper.closeInputStream(inputStream);
											}
										}
										// The rule helper receives the raw value and the workflow
										// log tag, and its result is final for this part.
										messageOKForModule = new IBISRuleHelper().checkDecisionBpmRuleForData(xmlElementName, inputDocument, conditionValue, workflowSystemProperties, tagName);
									} else {
										messageOKForModule = new IBISRuleHelper().checkDecisionBpmRuleForVariables(xmlElementName, conditionValue, workflowSystemProperties, tagName);
									}
									// routing rules don't end the check of the condition parts
									continue;
								} else {
									//we don't read document for Expression XPath Conditions and WFSP Conditions that check against variables
									if (!condition.equalsIgnoreCase("EXPXPATH") && (isWFSPCondition == false || condition.endsWith("DATA")) && inputDocument == null) {
										// The input is parsed only when the check needs it: never
										// for EXPXPATH, and for WFSP checks only when the operator
										// carries the DATA suffix. Like the routing branch, it
										// reads from parmInputFileName.
										InputStream inputStream = null;
										try {
											inputStream = IBISCore.getAACExecutionDataFacade().getWFExecutionInputStream(parmInputFileName);
											nsa = new NamespaceAware(inputStream);
											inputDocument = nsa.getDocument();
											if (!existNamespacesInModuleProperties) {
                                                namespaces = nsa.getNamespacesByPrefix();
                                            }
											if (inputDocument == null)
											{
											    Tracer.error("Input message has no xml format ....");
												throw new VelnonexException("InputIsNOTXMLMessage");
											}
										} finally {
											CoreHelper.closeInputStream(inputStream);
										}
									}
	        				
									//different handling depending on condition (Exists, NotExists, XPath or standard)
									if (condition.endsWith("WFSP")) {
										// A trailing 'WFSP' turns the value into a property name.
										// Example: operator '>=WFSP' with value 'limit' compares
										// against the property 'limit' using '>='. A missing
										// property compares against an empty string.
										conditionValue = workflowSystemProperties.getProperty(conditionValue);
										condition = condition.substring(0, condition.length() - 4);
										if (conditionValue == null) {
											conditionValue = "";
										}
										if (Tracer.isDebugEnabled())
										{
											Tracer.debug("Complex WFSP condition: condition=" + condition + ", conditionValue=" + conditionValue);
                                        }
                                    } else if (condition.endsWith("DATA")) {
                                        // A trailing 'DATA' turns the value into an XPath on the
                                        // input document. The comparison value becomes the text of
                                        // the last selected node, or the string value of the
                                        // expression under XPath 2.0 and 3.1.
                                        conditionValue = executeComplexConditionDataStreamXPath(conditionValue, inputDocument, workflowSystemProperties, 
												   namespaces, workflowData.getXPathVersion());
										condition = condition.substring(0, condition.length() - 4);
										if (conditionValue == null )
										{
											conditionValue = "";
										}
                                        if (Tracer.isDebugEnabled()) {
                                            Tracer.debug("Complex Data condition: condition=" + condition + ", conditionValue=" + conditionValue);
                                        }
									}
	                                
	                                if (condition.equals("Exists") || condition.equals("NotExists")) {
	                                	// Exists and NotExists are matched exactly and
	                                	// case-sensitively here. Every other operator goes on to
	                                	// XPath, EXPXPATH or the arithmetic comparison.
	                                	messageOKForModule = checkExistsOrNotExistsCondition(condition, xmlElementName, inputDocument, isWFSPCondition,
                                            workflowSystemProperties, namespaces, workflowData.getXPathVersion());
                                    }
                                    else {
										if (condition.equals("XPath")) {
                                            if (isWFSPCondition == true && wfspDocument == null) {
                                                // The property document is built only once per call,
                                                // on the first WFSP XPath part.
                                                wfspDocument = workflowSystemProperties.getDocument();
											}
                                            messageOKForModule = checkXPathCondition(xmlElementName, inputDocument, wfspDocument, isWFSPCondition, workflowSystemProperties,
                                                namespaces, workflowData.getXPathVersion());
										} else if (condition.equalsIgnoreCase("EXPXPATH")){
											// EXPXPATH evaluates xmlElementName without a context
											// document, with the workflow properties as variables.
											messageOKForModule = checkExpXPathAsBoolean(namespaces, xmlElementName, workflowSystemProperties, workflowData.getXPathVersion());
                                        } else {
											// All remaining operators compare after the WFSP or
											// DATA value resolution above. For example, '>' with
											// value 5 passes as soon as one selected node's text
											// compares above 5, such as a node with text 7.
											messageOKForModule = checkArithmeticCondition(condition, conditionValue, xmlElementName, inputDocument, 
                                                isWFSPCondition, workflowSystemProperties, namespaces, workflowData.getXPathVersion());
										}
                                    }
								}
	                            
								// Under OR a true part ends the loop here; under AND a false part
								// ends it below.
								if (conditionANDFlag == false && messageOKForModule == true) {
									if (Tracer.isDebugEnabled()) {
									    Tracer.debug("OR condition and messageOKForModule is true ... break-1 condition loop");
									}
									break; // OR condition: the first valid part is enough
								}

								// For a RepeatUntil loop type a false part never stops the loop,
								// so its AND chains are decided by their last part.
								if (conditionANDFlag == false || messageOKForModule == true || loopType.equalsIgnoreCase("RepeatUntilLoop")) {
									continue;
								}

								if (Tracer.isDebugEnabled()) {
								    Tracer.debug("AND condition and messageOKForModule is false ... break-1 condition loop");
								}
								break;
							}

							// A RepeatUntil body always runs at least once: on the first call
							// every non-description property passes, whatever its condition.
							if (pluginName.equalsIgnoreCase("RepeatUntilLoop")) {
								if (descriptionPropertyFound == false && firstLoopCall == true) {
									if (Tracer.isDebugEnabled()) {
									    Tracer.debug("For RepeatUntil always first loop call is OK");
									}
									messageOKForModule = true;
								}
							}

							// When the end of a RepeatUntil loop evaluates its begin with plugin
							// endLoop, a true condition means stop, so the result is inverted and
							// that property adds no part. The first property that holds sets
							// endRepeatUntilLoop, and later properties are no longer inverted.
							if (pluginName.equalsIgnoreCase("endLoop") && loopType.equalsIgnoreCase("RepeatUntilLoop")) {
								if (descriptionPropertyFound == false) {
									if (endRepeatUntilLoop == false) {
										if (messageOKForModule == true) {
											endRepeatUntilLoop = true;
										}
										//Invertieren
										messageOKForModule = !(messageOKForModule);
									}
									if (Tracer.isDebugEnabled()) {
									    Tracer.debug("For RepeatUntil end the result must be inverted, new messageOKForModule=" + messageOKForModule);
									}
								}
							}

							// The first property that passes adds a part to its target and ends
							// the property loop.
							if (messageOKForModule == true) {
								//at the end of the conditional checking at the end of the module, we have to add the next-to-be-executed module
							    if (Tracer.isDebugEnabled())
                                {
                                    Tracer.debug("Loop condition OK ...");
                                }
								
								addOneWorkflowPart(workflowData, inputConnector, null, foundModuleId, returnVector, workflowFrameModulesContainer, 
								 	parmInputFileName, -1, false, wfThreadName, 
									isSynchronousExecMode, watchOrTestWorkflowMode, 1, 1);
								
								// Breaking here keeps later branches from starting in the same
								// call.
								conditionFound = true;
								break; // exit the for loop that examines all moduleInputList elements
							}
						}
	                
	                    //Process end of loop results --- 
	                    //	  for forEach loop check counter values
						if (loopType.equalsIgnoreCase("ForEachLoop")) {
							if (Tracer.isDebugEnabled()) {
							    Tracer.debug("forEachVariableName=" + forEachVariableName + 
							        ", forEachVariableValue=" + forEachVariableValue + 
							        ", forEachCounterValue=" + forEachCounterValue +  
							        ", forEachEndVariableValue=" + forEachEndVariableValue + 
							        ", forEachCompleteConditionValue=" + forEachCompleteConditionValue);
							}
	    	
							// The loop variable, the start value and the end value must all be
							// resolved, and a body connection must exist; otherwise the ForEach
							// configuration is incomplete.
							if (forEachVariableName == null || forEachVariableValue == null || forEachEndVariableValue == null) {
								throw new VelnonexException("WFMissingForEachConfig", moduleId);
							}
                        	
							if (foundModuleId == null) {
								throw new VelnonexException("WFMissingForEachConfig", moduleId);
							}
								
							boolean forEachLoopEnd = false;
							try {
								boolean firstAndOnlyLoopRun = false;                                    
								// Equal start and end text marks a single pass: the range check
								// below is skipped, and the loop ends only when the '<=' check
								// fails. Example: with start '3' and end '3', the first pass runs
								// with 3; the next call raises the variable to 4, '4 <= 3' fails,
								// and the loop ends.
								if (forEachVariableValue.equalsIgnoreCase(forEachEndVariableValue)) {
								    firstAndOnlyLoopRun = true;
								}
                                    
								// Non-numeric values throw here. The catch below ignores that,
								// leaving forEachLoopEnd false, so the '<=' check decides.
								long forEachCounter = Long.valueOf(forEachVariableValue);
								long forEachEnd = Long.valueOf(forEachEndVariableValue);
	    							
								long counter = Long.valueOf(forEachCounterValue);
							    
								if (conditionForEachCompletionExists) {
							        if (forEachCompleteConditionValue != null) {
							        	try {
							        		long completionLong = Long.valueOf(forEachCompleteConditionValue);
        
							        		if (Tracer.isDebugEnabled()) {
							        			Tracer.debug("getNextWorkflowPartComplexForLoop: completion condition OK");
							        		}

							        		// The completion value ends the loop only when the
							        		// input connector's plugin is endLoop and the pass
							        		// counter has reached it. Example: completion 2 with
							        		// start 1 and end 10 stops after the second pass.
							        		if (counter >= completionLong && pluginName.equalsIgnoreCase("endLoop")) {
							        			forEachLoopEnd = true;
							        		}
							        	} catch (Exception ex) {
							        		if (Tracer.isDebugEnabled()) {
							        			Tracer.debug("getNextWorkflowPartComplexForLoop: exception ignored during completionLong parsing...", ex);
							        		}
							        	}
							        }
								}
	    							
								// Both counters move only on calls after the first pass.
								// forEachCounter keeps the value from before the increment for the
								// range check below.
								if (increaseForEachCounter) {
									forEachVariableValue = String.valueOf(forEachCounter + 1L);
									forEachCounterValue = String.valueOf(counter + 1L);
								}
	    							
								// Example with start 1 and end 3: the first pass uses 1. Later
								// calls see 1 and 2 before the increment and continue with 2 and
								// 3. The call that sees 3 ends the loop, so the body runs three
								// times.
								if (forEachCounter >= forEachEnd && firstAndOnlyLoopRun == false) {
									forEachLoopEnd = true;
								}
	    		
							} catch (Exception ex) {
								if (Tracer.isDebugEnabled()) {
									Tracer.debug("getNextWorkflowPartComplexForLoop: exception ignored during counter parsing...", ex); 
								}
							}
	    									
							if (Tracer.isDebugEnabled()) {
								Tracer.debug("ForEachLoop: new forEachVariableValue=" + forEachVariableValue + ", forEachLoopEnd=" + forEachLoopEnd);
							}

							// The value the variable had before this call is kept, so that the
							// first pass can back it up as the value to restore after the loop.
							IBISProperty oldForEachVariableValue = null;
							if (!forEachLoopEnd) {
								oldForEachVariableValue = workflowSystemProperties.get(forEachVariableName);                               
								workflowSystemProperties.setProperty(forEachVariableName, forEachVariableValue);

								// With the variable just set, its property value is compared
								// against the end value using '<='. Both are parsed as numbers
								// when possible, so '2' against '10' passes.
								messageOKForModule = checkArithmeticCondition("<=", forEachEndVariableValue, forEachVariableName, 
									inputDocument, true, workflowSystemProperties, namespaces, workflowData.getXPathVersion());
							}

							// A call whose variable is still in range adds the body part and saves
							// the state the next call needs.
							if (messageOKForModule)
							{
								if (Tracer.isDebugEnabled()) {
								    Tracer.debug("ForEach loop condition OK ...");
								}

								addOneWorkflowPart(workflowData, inputConnector, null, foundModuleId, returnVector, workflowFrameModulesContainer, 
									parmInputFileName, -1, false, wfThreadName, isSynchronousExecMode, 
									watchOrTestWorkflowMode, 1, 1);

								conditionFound = true;
																	
								// The hidden keys carry the pass counter, end value and completion
								// value into the next call. Without them that call would count as
								// a first pass and start over.
								workflowSystemProperties.setProperty("_hidden." + currentSectionID + "." + moduleId + ".CounterValue", 
									forEachCounterValue);
								
								workflowSystemProperties.setProperty("_hidden." + currentSectionID + "." + moduleId + ".EndValue", 
									forEachEndVariableValue);
	    							
								workflowSystemProperties.setProperty("_hidden." + currentSectionID + "." + moduleId + ".CompletionValue", 
									forEachCompleteConditionValue);
        							
								// The loop module must have an entry in the scope variable
								// definitions. The counter variable is declared there as an
								// unsigned int if it is missing.
								WorkflowVariableDefinitions scopeVarDefs = workflowFrameModulesContainer.getScopeVariableDefinitions().get(moduleId);

								if(!scopeVarDefs.containsVariableDefinition(forEachVariableName)) {
                                    WorkflowVariableDefinition forEachCounterVarDef = new WorkflowVariableDefinition(
                                        forEachVariableName, SchemaType.newSchemaBaseType(XsdConstants.QNAME_XSD_UNSIGNEDINT), "");
                                    scopeVarDefs.put(forEachCounterVarDef);
                                }
                                
                                // On the first pass, each scope variable that already has a value
                                // is backed up under
                                // '_hidden.<section>.<module>.ScopeVarBak.<name>'. On every pass,
                                // all of them except the loop variable are removed, so each
                                // iteration starts without values from the previous one.
                                for(String scopeVarName: scopeVarDefs.getVariableNames())
                                {
                                    IBISProperty scopeVarProperty = (scopeVarName.equals(forEachVariableName)) ? 
										oldForEachVariableValue : workflowSystemProperties.get(scopeVarName);                               	                    							
                                    
                                    if (scopeVarProperty != null)
                                    {                                       
                                        if(forEachCounterValue.equals("1"))
                                        {
											if (Tracer.isDebugEnabled()) {
                                                Tracer.debug("ForEach-begin: store variable as hidden variable=_hidden." + currentSectionID + "." + moduleId + ".ScopeVarBak." + scopeVarName);
											}

                                            workflowSystemProperties.setProperty(scopeVarProperty.copy("_hidden." + currentSectionID + "." + moduleId + ".ScopeVarBak." + scopeVarName));
                                        }

                                        if (!scopeVarName.equals(forEachVariableName)) {
                                            workflowSystemProperties.removeProperty(scopeVarName);
                                        }
                                    }
                                }
							} else {
								// Leaving the loop removes the loop variable, the hidden counters
								// and every scope variable, and the values backed up before the
								// loop are restored under their own names.
								workflowSystemProperties.removeProperty(forEachVariableName);

								workflowSystemProperties.removeProperty("_hidden." + currentSectionID + "." + moduleId + ".CounterValue");
								workflowSystemProperties.removeProperty("_hidden." + currentSectionID + "." + moduleId + ".EndValue");
								workflowSystemProperties.removeProperty("_hidden." + currentSectionID + "." + moduleId + ".CompletionValue");
        							
								WorkflowVariableDefinitions varDefs = workflowFrameModulesContainer.getScopeVariableDefinitions().get(moduleId);

								for(String variableName: varDefs.getVariableNames()) {
									if (Tracer.isDebugEnabled()) {
                                        Tracer.debug("ForEach-end scopeVariableDefinitions: variableName=" + variableName);
									}

									workflowSystemProperties.removeProperty(variableName);

									// Backups exist only for variables that had a value on the
									// first pass; variables without one stay removed.
									IBISProperty hiddenProperty = workflowSystemProperties.get("_hidden." + currentSectionID + "." + moduleId + ".ScopeVarBak." + variableName);
									if(hiddenProperty != null) {
										workflowSystemProperties.setProperty(hiddenProperty.copy(variableName));

										workflowSystemProperties.removeProperty("_hidden." + currentSectionID + "." + moduleId + ".ScopeVarBak." + variableName);

										if (Tracer.isDebugEnabled()) {
                                            Tracer.debug("ForEach-end: rewrite hidden variable=" + variableName);
										}
									}
								}
							}
						}

	                    //-----------------------------------
						if (conditionFound == false) {
							if (Tracer.isDebugEnabled()) {
							    Tracer.debug("No loop begin condition found, check default condition");
							}
	                        
	                        // check if RepeatUntilLoop, then a condition must exist, otherwise ERROR
							if (pluginName.equalsIgnoreCase("RepeatUntilLoop") && conditionExists == false) {
								// RepeatUntil and If frames without any condition property are
								// configuration errors. Other frame types fall through to their
								// default handling.
								throw new VelnonexException("WFMissingRepeatUntilConfig", moduleId);
							}

	                        // check if If, then a condition must exist, otherwise ERROR
							if (pluginName.equalsIgnoreCase("If") && conditionExists == false) {
								throw new VelnonexException("WFMissingIfConfig", moduleId);
							}
	                        
							// The default output counts only if the loop module has a connection
							// to it; otherwise it is dropped and handled as if none were set.
							if (defaultModuleNameAndId != null) {
								// keep the default output only if its module is connected to the loop module
								String defaultModuleId = IBISFileHandler.getModuleIdFromFileName(defaultModuleNameAndId);
								String tmpDefaultModuleNameAndId = defaultModuleNameAndId;
								defaultModuleNameAndId = null;

								List<Element> loopOutputModules = loopWorkflowModuleElement.elements("Connection");
								for (Element element : loopOutputModules) {
									String foundModuleId2 = element.attributeValue("moduleOutId");
									if (Tracer.isDebugEnabled()) {
									    Tracer.debug("LoopBegin: found connected moduleId=" + foundModuleId2);
									}
									if (foundModuleId2.equalsIgnoreCase(defaultModuleId)) {
										defaultModuleNameAndId = tmpDefaultModuleNameAndId;
										break;
									}
								}
							}

							// Without a usable default, frames other than Flow, Scope, Process,
							// Pick and TransactionScope continue after their end: every connection
							// of the end module named by EndLoopId becomes a part starting at that
							// end frame. The five listed types instead start all their untyped
							// connections.
							if (defaultModuleNameAndId == null && !loopType.equalsIgnoreCase("Flow") && 
								!loopType.equalsIgnoreCase("Scope") && !loopType.equalsIgnoreCase("Process") &&
								!loopType.equalsIgnoreCase("Pick") && !loopType.equalsIgnoreCase("TransactionScope"))
							{
								// The end module is named by the EndLoopId element of the begin
								// module. Without that element no part is added.
								Element endLoopIdNode = loopWorkflowModuleElement.element("EndLoopId");
								if (endLoopIdNode != null)
								{
									String endLoopId = endLoopIdNode.getText();
									if(Tracer.isDebugEnabled())
									{
										Tracer.debug("Found endLoopId=" + endLoopId);     
									}
								
									Element tmpWorkflowModuleElement = workflowFrameModulesContainer.getLoopModuleOutputList().get(endLoopId);
									if (tmpWorkflowModuleElement == null)
									{
										// If the end module is not in the current container, the
										// frame lists are rebuilt from workflowData. The new
										// container is local to this call and is used only for the
										// remaining parts of this branch.
										workflowFrameModulesContainer = new WorkflowFrameModulesContainer();
										IBISWorkflowEngineHelper.analyzeLoopModuleList(workflowFrameModulesContainer, workflowData);
										tmpWorkflowModuleElement = workflowFrameModulesContainer.getLoopModuleOutputList().get(endLoopId);
									}
																
									if (tmpWorkflowModuleElement == null)
									{
										if (Tracer.isDebugEnabled())
										{
											Tracer.error("getNextWorkflowPartComplexForLoop: Internal error ... tmpWorkflowModuleElement == null");
										}
									}
									else
									{
									    List<Element> tmpLoopOutputModules = tmpWorkflowModuleElement.elements("Connection");
			                            for(Element tmpElement : tmpLoopOutputModules)
			                            {
			                                String tmpFoundModuleId = tmpElement.attributeValue("moduleOutId");
			                                if (Tracer.isDebugEnabled())
			                                {
			                                    Tracer.debug("LoopEnd: found output moduleId=" + tmpFoundModuleId);
			                                }
									
			                                // Each part starts at the end frame rather than at the
			                                // begin, so the body is not part of it.
			                                WorkflowModuleData loopModuleData = WorkflowModuleData.createModuleDataForFrame(pluginName, endLoopId,
	                                                                          WorkflowModuleData.FrameBeginOrEndSuffix.END);
			                                addOneWorkflowPart(workflowData, new RuntimeWorkflowModuleData(loopModuleData), null, tmpFoundModuleId, returnVector, 
			                                									workflowFrameModulesContainer, parmInputFileName, -1, 
			                                									false, wfThreadName, isSynchronousExecMode, watchOrTestWorkflowMode, 1, 1);
			                            }
									}
								}
							}
							else if (!loopType.equalsIgnoreCase("Flow") && !loopType.equalsIgnoreCase("Scope") &&
								!loopType.equalsIgnoreCase("Process") && !loopType.equalsIgnoreCase("Pick") &&
								!loopType.equalsIgnoreCase("TransactionScope"))
							{
								if (Tracer.isDebugEnabled())
								{
									Tracer.debug("Else/OtherWise Loop Condition found, defaultModuleNameAndId=" + defaultModuleNameAndId);
								}
								// The else branch: the module named by DefaultOutput is started
								// directly from the loop begin.
								String tmpFoundModuleId = IBISFileHandler.getModuleIdFromFileName(defaultModuleNameAndId);
								addOneWorkflowPart(workflowData, inputConnector, null, tmpFoundModuleId, returnVector, workflowFrameModulesContainer, 
									parmInputFileName, -1, false, wfThreadName, isSynchronousExecMode, 
									watchOrTestWorkflowMode, 1, 1);
							}
							else
							{
								// Flow, Scope, Process, Pick and TransactionScope frames start
								// each untyped connection as its own part; typed connections are
								// skipped here.
								List<Element> loopOutputModules = loopWorkflowModuleElement.elements("Connection");
	                            for (Element element : loopOutputModules) 
	                            {
	                                String tmpFoundModuleId = element.attributeValue("moduleOutId");
	                                String type = element.attributeValue("type");
	                                if (type == null)
	                                {
	                                    if (Tracer.isDebugEnabled())
	                                    {
	                                        Tracer.debug("Flow/Pick/ScopeBegin: found connected moduleId=" + tmpFoundModuleId);
	                                    }
	    
	                                    addOneWorkflowPart(workflowData, inputConnector, null, tmpFoundModuleId, returnVector, workflowFrameModulesContainer, 
	                                        parmInputFileName, -1, false, wfThreadName, isSynchronousExecMode, 
											watchOrTestWorkflowMode, 1, 1);
	                                }
	                                else
	                                {
	                                    if (Tracer.isDebugEnabled())
	                                    {
	                                        Tracer.debug("Flow/ScopeBegin: missing type node, ignore connection for moduleId=" + foundModuleId);
	                                    }
	                                }
	                            }
							}
						}
	                }
                    else
                    {
	                	if (Tracer.isDebugEnabled())
		                {
		                    Tracer.debug("Process loop end ...");
		                }
		                    
		                // The begin of the loop that ends here is searched as While, then
		                // RepeatUntil, then ForEach. Null means a frame without repetition, such
		                // as a switch, whose end simply continues.
		                String loopBeginId = workflowFrameModulesContainer.getLoopWhileBeginModuleId(moduleId);
		                if (loopBeginId == null) // no while loop
	                    {
		                    loopBeginId = workflowFrameModulesContainer.getLoopRepeatUntilBeginModuleId(moduleId);
		                    if (loopBeginId == null) // no repeatUntil loop
		                    {
		                        loopBeginId = workflowFrameModulesContainer.getLoopForEachBeginModuleId(moduleId);
		                        if (loopBeginId == null)
		                        {
		                            if (Tracer.isDebugEnabled())
		                            {
		                                Tracer.debug("LoopEnd: found no loopBeginId ...");
		                            }
		                        }
		                        else
		                        {
		                            if (Tracer.isDebugEnabled())
		                            {
		                                Tracer.debug("LoopEnd: found forEach loopBeginId=" + loopBeginId);
		                            }
		                        }
		                    }
		                    else
		                    {
		                        if (Tracer.isDebugEnabled())
		                        {
		                            Tracer.debug("LoopEnd: found repeatUntil loopBeginId=" + loopBeginId);
		                        }
		                    }
		                }
		                else
		                {
		                    if (Tracer.isDebugEnabled())
		                    {
		                        Tracer.debug("LoopEnd: found while loopBeginId=" + loopBeginId);
		                    }
		                }

						List<Element> loopOutputModules = loopWorkflowModuleElement.elements("Connection");
	                    for (Element element : loopOutputModules) 
	                    {
	                        String foundModuleId2 = element.attributeValue("moduleOutId");
							if (Tracer.isDebugEnabled()) {
	                            Tracer.debug("LoopEnd: found output moduleId=" + foundModuleId2);
							}

			                if (loopBeginId == null)
			                {
						        if (Tracer.isDebugEnabled()) {
						            Tracer.debug("getNextWorkflowPartComplexForLoop: 1X-End for switch loop found ...");
						        }
								
								// Without a repeating begin, the end continues along each of its
								// connections.
								addOneWorkflowPart(workflowData, inputConnector, null, foundModuleId2, returnVector, workflowFrameModulesContainer, 
						            parmInputFileName, -1, false, wfThreadName, isSynchronousExecMode, watchOrTestWorkflowMode, 1, 1);
							}
	                        else
	                        {
							    WorkflowModuleData loopModuleData = WorkflowModuleData.createModuleDataForFrame(pluginName, loopBeginId,
	                                                                              WorkflowModuleData.FrameBeginOrEndSuffix.BEGIN);

								// To choose between another pass and leaving the loop, the begin
								// is evaluated again with firstLoopCall false. An empty result
								// means the loop is finished, and the end's own connection is
								// taken instead.
								returnVector = IBISDemultiplexerHelper.getNextWorkflowPartComplexForLoop(workflowData, new RuntimeWorkflowModuleData(loopModuleData), 
										   workflowSystemProperties, inputMessages, workflowFrameModulesContainer, 
										   parmInputFileName,
										   true, 
										   false, tagName, wfThreadName, isSynchronousExecMode, watchOrTestWorkflowMode);

							    if (returnVector.isEmpty())
	                            {
	                                if (Tracer.isDebugEnabled()) {
	                                    Tracer.debug("getNextWorkflowPartComplexForLoop: 1X-End for while, repeatUntil or forEach loop found ...");
	                                }
	   
	    							addOneWorkflowPart(workflowData, inputConnector, null, foundModuleId2, returnVector, workflowFrameModulesContainer, 
	    								parmInputFileName, -1, false, wfThreadName, isSynchronousExecMode, watchOrTestWorkflowMode, 1, 1);
	                            }
								else
								{
									if (Tracer.isDebugEnabled()) {
									    Tracer.debug("getNextWorkflowPartComplexForLoop: 1X-Next part for while, repeatUntil or forEach loop found, no end ...");
									}
							    }
							}					
						}

						// An end module without connections still evaluates its begin again, so
						// the loop can repeat even when nothing follows it.
						if (loopOutputModules.isEmpty() && loopBeginId != null)
						{
							WorkflowModuleData loopModuleData = WorkflowModuleData.createModuleDataForFrame(pluginName, loopBeginId,
	                                                                           WorkflowModuleData.FrameBeginOrEndSuffix.BEGIN);			

							returnVector = IBISDemultiplexerHelper.getNextWorkflowPartComplexForLoop(workflowData, new RuntimeWorkflowModuleData(loopModuleData), 
																									 workflowSystemProperties, inputMessages, workflowFrameModulesContainer, 
											   														 parmInputFileName, true, false, tagName, wfThreadName, isSynchronousExecMode, 
											   														 watchOrTestWorkflowMode);
						}
                    }
                } else
                {
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("loopType not found ...");
                    }
                }
                
            } else {
                if (Tracer.isDebugEnabled()) 
                {
                    Tracer.debug("Node not found in loopModuleInputList ...");
                }                   
            }
        } catch (VelnonexException e1) {
            // VelnonexExceptions keep their key. Any other failure becomes IError, or
            // InputIsNOTXMLMessage when that flag was set.
            Tracer.error("VelnonexException in getNextWorkflowPartComplexForLoop "+e1);
            throw e1;
        } catch (Exception e) {
            Tracer.error("Exception in getNextWorkflowPartComplexForLoop "+e);
            if(inputIsWrongXMLMessage)
            {
                throw new VelnonexException("InputIsNOTXMLMessage");    
            } else {
                throw new VelnonexException("IError",e);
            }
        }
        
        boolean missingLoopConfiguration = false;
        if (ignoreError == false && missingLoopConfiguration) 
        {
            throw new VelnonexException("MissingLoopConfiguration");
        }
        
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getNextWorkflowPartComplexForLoop: workflowParts==>");
            debugWorkflowParts(returnVector);
        }           
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getNextWorkflowPartComplexForLoop ---> return number of workflowParts="+returnVector.size());
        }
        return returnVector;
    }

	/**
	 * Returns the text of the first property named 'ForEach.VariableName', compared ignoring case,
	 * or null when there is none. A null later triggers WFMissingForEachConfig.
	 */
	private static String getForEachVariableName(List<Element> propertyElements) {
        
        for (Element propertyElement : propertyElements) {
            String propertyName = propertyElement.attributeValue("name"); 
            if ("ForEach.VariableName".equalsIgnoreCase(propertyName)) {
                String forEachVarName = propertyElement.getText();
                Tracer.debugf("forEachVariableName=%s", forEachVarName);
                return forEachVarName;
            }
        }
        
        /* not found => return null */
        return null;
        
    }

	private static List<Element> sortLoopInputModulesByProcessingOrder(List<Element> loopInputModulePropertyElements) {
        if (Tracer.isDebugEnabled()) Tracer.debug("sortLoopInputModulesByProcessingOrder(...)");
		List<Element> loopInputModulesReturn = new ArrayList<Element>();
		TreeMap<Integer, Vector<String>> processingOrderList = new TreeMap<Integer, Vector<String>>();
		Set<String> processingOrderModuleList = new HashSet<String>();
		for (Element propertyElement : loopInputModulePropertyElements) {
    		String processingOrder = propertyElement.getText();
            Attribute nameAttribute = propertyElement.attribute("name");
            if (nameAttribute == null) continue; //ignore
            String propName = nameAttribute.getText();
            // The name must split into exactly two parts, the second being 'ProcessingOrder'.
            // Condition properties whose names have no separator are grouped by their whole name.
            List<String> temp = StringUtil.explode("@@@", propName);
            if (temp.size() != 2) continue;
            if (!temp.get(1).equals("ProcessingOrder")) continue;
            String moduleNameAndId = temp.get(0);
            if (Tracer.isDebugEnabled()) Tracer.debug("sortLoopInputModulesByProcessingOrder: found processingOrder=" + processingOrder + " for moduleNameAndId=" + moduleNameAndId);
            Integer key = new Integer(processingOrder);
            Vector<String> moduleIdList = processingOrderList.get(key);
            if (moduleIdList == null) moduleIdList = new Vector<String>();
            moduleIdList.add(moduleNameAndId);
            processingOrderList.put(key, moduleIdList);
            processingOrderModuleList.add(moduleNameAndId);
		}
		/* First, we add all LoopInputModulesWithoutProcessingOrder*/
		for (Element element : loopInputModulePropertyElements) {
            Attribute nameAttribute = element.attribute("name");
            if (nameAttribute == null) continue; //ignore
            String propName = nameAttribute.getText();
            List<String> temp = StringUtil.explode("@@@", propName);
            String moduleNameAndId = temp.get(0);
            // This membership test is exact, while the ordered pass below matches names ignoring
            // case.
            if (!processingOrderModuleList.contains(moduleNameAndId)) {
            	loopInputModulesReturn.add(element);
            	if (Tracer.isDebugEnabled()) Tracer.debug("Put to loopInputModulesReturn-1: propName=" + propName + ", propValue=" + element.getText());
            }
		}
		
		/* Now, append all LoopInputModulesWithProcessingOrder, sorted by their ProcessingOrder */
	    Iterator<Integer> keys = processingOrderList.keySet().iterator();
        while (keys.hasNext()) {
            Integer processingOrder = keys.next();
    		Vector<String> moduleIdList = processingOrderList.get(processingOrder);
    		for (int x=0; x<moduleIdList.size(); x++) {
    			String moduleNameAndId = moduleIdList.elementAt(x);
	            if (Tracer.isDebugEnabled()) Tracer.debug("sortLoopInputModulesByProcessingOrder: process processingOrder=" + processingOrder + "for moduleNameAndId=" + moduleNameAndId);
				// For each ordered module the full list is scanned again, so all of that module's
				// properties are appended in their original relative order.
				for (Element element : loopInputModulePropertyElements) {
		            Attribute nameAttribute = element.attribute("name");
		            if (nameAttribute == null) continue; //ignore
		            String propName = nameAttribute.getText();
		            List<String> temp = StringUtil.explode("@@@", propName);
		            String moduleNameAndIdTmp = temp.get(0);
		            if (moduleNameAndId.equalsIgnoreCase(moduleNameAndIdTmp)) {
		            	loopInputModulesReturn.add(element);
		            	if (Tracer.isDebugEnabled()) Tracer.debug("Put to loopInputModulesReturn-2: propName=" + propName + ", propValue=" + element.getText());
		            }
				}
    		}
        }
		return loopInputModulesReturn;
	}

    /**
     * Check whether the String-Input is a non-negative integer value.
     * @param value
     * @return the exception key describing the problem, or null if the value is valid
     */
    private static String checkForEachExpressionXPathValue(String value) {
        
        // Returns null for non-negative whole numbers within int range, written as '3' or '3.0'.
        // '2.5', 'abc', null and values beyond int range such as '3000000000' give NotAnInteger;
        // '-1' gives NotAPositiveInteger.
        String exceptionKey = null;
        try {
            Double doubleValue = Double.valueOf(value);
            if (!(doubleValue.equals(new Double(doubleValue.intValue())))) exceptionKey = "InvalidXPathExpressionValue.NotAnInteger";
            int intValue = doubleValue.intValue();
            if (intValue < 0) exceptionKey = "InvalidXPathExpressionValue.NotAPositiveInteger";
        }
        catch (Exception ex) {
            if (Tracer.isDebugEnabled()) Tracer.debug("checkForEachExpressionXPathValue: exception caught", ex);
            exceptionKey = "InvalidXPathExpressionValue.NotAnInteger";
        }
        
        if (Tracer.isDebugEnabled()) {
            if (exceptionKey != null) {
                Tracer.debug("checkForEachExpressionXPathValue: return exceptionKey=" + exceptionKey);
            }
        }
        return exceptionKey;
    }

    /**
     * Evaluates a condition on the input document. A trailing "WFSP" or "DATA" in the
     * condition name means that the condition value is taken from the workflow system
     * properties or evaluated as an XPath on the input document before the arithmetic
     * condition is checked.
     * @param workflowSystemProperties - a property-handler object
     *        which contains all the workflowSystem parameters
     * @param namespaces - a Map which knows all XML NameSpaces
     * @param inputDocument  - the input Document from the InputFile
     * @param wfspDocument - the document which holds the properties from the workflowSystemProperties hashtable 
     * @param xmlElementName - the XPath expression or element name to check
     * @param conditionParam - the condition name
     * @param conditionValueParam - value of the condition or null
     * @param isWFSPCondition - whether the condition is evaluated on the workflow system properties
     * @param xPathVersion - the XPath version to use
     * @return boolean if the condition is valid
     * @exception VelnonexException
     */
    private static boolean checkComplexConditions(IBISPropertyHandler workflowSystemProperties,  
            Map<String, String> namespaces, Document inputDocument,
            Document wfspDocument,
            String xmlElementName, String conditionParam, String conditionValueParam,
            boolean isWFSPCondition, String xPathVersion) throws VelnonexException {

        // Dispatches one parsed condition part. A trailing WFSP or DATA is removed first, so
        // 'ExistsDATA' is handled as Exists; the suffix only changes how the value is resolved for
        // the arithmetic operators. Example: '>=DATA' with value '/order/limit' compares the
        // element against the text of the last node that the XPath selects.
        String condition = conditionParam;
        String conditionValue = conditionValueParam;
        boolean conditionEndedWithWFSP = false;
        boolean conditionEndedWithDATA = false;
        
        if (condition.endsWith("WFSP")) {
            conditionEndedWithWFSP = true;
            condition = condition.substring(0, condition.length() - 4);
        }
        else if (condition.endsWith("DATA")) {
            conditionEndedWithDATA = true;
            condition = condition.substring(0, condition.length() - 4);
        }
        
        boolean messageOKForModule = false;
        /* first treat all existing conditions */
        if (condition.equals("Exists") || condition.equals("NotExists")) {
            messageOKForModule = checkExistsOrNotExistsCondition(condition, xmlElementName, inputDocument, isWFSPCondition, workflowSystemProperties, namespaces, xPathVersion); 
        }
        else if (condition.equals("XPath")) {
            messageOKForModule = checkXPathCondition(xmlElementName, inputDocument, wfspDocument, isWFSPCondition, workflowSystemProperties, namespaces, xPathVersion);
        }
        else if (condition.equals("EXPXPATH")) {
            messageOKForModule = checkExpXPathAsBoolean(namespaces, xmlElementName, workflowSystemProperties, xPathVersion);
        }
        else { 
            /* resolve the condition value from WFSP or DATA, then check arithmetically */
            if (conditionEndedWithWFSP) {
                // A missing property resolves to the empty string, which is then compared as text.
                conditionValue = workflowSystemProperties.getProperty(conditionValue, "");
                if (Tracer.isDebugEnabled()) 
                    Tracer.debug("checkComplexConditions: complex WFSP condition: condition=" + condition + ", conditionValue=" + conditionValue);
            }
            else if (conditionEndedWithDATA) {
                conditionValue = executeComplexConditionDataStreamXPath(conditionValue, inputDocument, workflowSystemProperties, namespaces, xPathVersion);
                if (conditionValue == null) conditionValue = "";
                if (Tracer.isDebugEnabled()) 
                Tracer.debug("checkComplexConditions: complex Data condition: condition=" + condition + ", conditionValue=" + conditionValue);
            }
            messageOKForModule = checkArithmeticCondition(condition, conditionValue, xmlElementName, inputDocument, isWFSPCondition, workflowSystemProperties, namespaces, xPathVersion); 
        }
        return messageOKForModule;
    }

    /**
     * Get the Workflow Parts that continue from the modules the given waiting transactions
     * of this workflow are currently at.
     * @param workflowData
     * @param workflowEngine 
     * @param userWorkDir 
     * @param workflowFrameModulesContainer - structure to store the module data
     * @param sortedWaitTransactionDataList - the waiting transactions
     * @param wfThreadName
     * @param isSynchronousExecMode
     * @param watchOrTestWorkflowMode
     * @return Vector with all liable Modules for the next Transaction
     */
    public static Vector<Vector<RuntimeWorkflowModuleData>> getNextWorkflowPartComplexForResumeOrRestart(
            WorkflowData workflowData, IBISWorkflowEngine workflowEngine,
            String userWorkDir,
            WorkflowFrameModulesContainer workflowFrameModulesContainer,
            Collection<TransactionData> sortedWaitTransactionDataList, final String wfThreadName,
            boolean isSynchronousExecMode, final boolean watchOrTestWorkflowMode) 
    {
        // Produces one part per outgoing connection of the module at which each waiting
        // transaction of this workflow stopped. Transactions of other workflows are skipped, and
        // the collection's iteration order becomes the order of the parts.
        Vector<Vector<RuntimeWorkflowModuleData>> returnVector = new Vector<Vector<RuntimeWorkflowModuleData>>();
        if ((sortedWaitTransactionDataList == null) || (sortedWaitTransactionDataList.isEmpty()) ) {
            if (Tracer.isDebugEnabled()) Tracer.debug("getNextWorkflowPartComplexForResumeOrRestart: waitTransactionDataList" +
                    " is null or empty");
            return returnVector;
        }
        
        if (Tracer.isDebugEnabled()) Tracer.debug("getNextWorkflowPartComplexForResumeOrRestart(...)");
        
        /* search all transactions, that are waiting on the current module */
        String workflowName = workflowData.getWorkflowName();
        try {
            String tmpTransactionFilePath, waitTaWorkflowName;
            Iterator<TransactionData> iteratorSortedWaitTransactionDataList = sortedWaitTransactionDataList.iterator();
            while (iteratorSortedWaitTransactionDataList.hasNext()) {
                TransactionData waitTaData = iteratorSortedWaitTransactionDataList.next();
                // The workflow name comparison ignores case.
                waitTaWorkflowName = waitTaData.getWorkflowName();
                
                /* ignore waiting transactions of other workflows */
                if (!waitTaWorkflowName.equalsIgnoreCase(workflowName)) {
                    if (Tracer.isDebugEnabled()) Tracer.debug("getNextWorkflowPartComplexForResumeOrRestart: "
                            + "ignore waitTaWorkflowName=" + waitTaWorkflowName + " "
                                + "(we are only interested in workflowName=" + workflowName + ")");  
                    continue;
                }
                
                // The input path is rebuilt as userWorkDir plus the file name of the transaction's
                // current input.
                tmpTransactionFilePath = userWorkDir + File.separator + 
                    CoreHelper.getFileNameFromPath(waitTaData.getCurrentModuleInputFileName());
                String waitTaModuleNameAndId = waitTaData.getCurrentModuleNameAndId();
                // The module id comes from the transaction's current module name-and-id. A module
                // the engine cannot find adds no part.
                String waitTaModuleId = IBISFileHandler.getModuleIdFromFileName(waitTaModuleNameAndId);
                /* search the corresponding module data of the waiting transaction for its outputModuleInIds */
                WorkflowModuleData waitTaModuleData = workflowEngine.getModuleDataForWorkflowAndModuleId(
                        workflowName, waitTaModuleId, false, null); 
                if (waitTaModuleData != null) {
                    // The out ids are copied into a new table before iterating, so the loop does
                    // not walk the module data's own table.
                    Hashtable<String, I_WorkflowTransition> allOutputModuleIDs = 
                        new Hashtable<String, I_WorkflowTransition>(waitTaModuleData.getModuleOutIds());
                    
                    if (Tracer.isDebugEnabled()) Tracer.debug("getNextWorkflowPartComplexForResumeOrRestart: ...) " +
                        "waiting tmpTransactionFilePath=" + tmpTransactionFilePath + ", " +
                        "waitTaModuleNameAndId=" + waitTaModuleNameAndId + ", " +
                        "allOutputModuleIDs.size()=" + allOutputModuleIDs.size()); 
                    
                    Iterator<String> iOutputModules = allOutputModuleIDs.keySet().iterator();
                    while (iOutputModules.hasNext()) {
                        String tmpOutputModuleId = iOutputModules.next();
                        if (Tracer.isDebugEnabled()) Tracer.debug("getNextWorkflowPartComplexForResumeOrRestart: ...) " +
                        "found objectOutKey=" + tmpOutputModuleId);
                        
                        // isResume true puts the start module in front of the part a second time,
                        // and -1 keeps the rebuilt path as the input.
                        addOneWorkflowPart(workflowData, 
                                new RuntimeWorkflowModuleData(waitTaModuleData), null, 
                                tmpOutputModuleId, returnVector, workflowFrameModulesContainer,
                                tmpTransactionFilePath, -1,  
                                true, wfThreadName, isSynchronousExecMode, 
                                watchOrTestWorkflowMode, 1, 1);
                    }
                }
                else {
                    if (Tracer.isDebugEnabled()) Tracer.debug("getNextWorkflowPartComplexForResumeOrRestart: waitTaModuleData==null");
                }
            }
        }
        catch (Exception ex) {
            /* log the error and ignore it */
            Tracer.error("getNextWorkflowPartComplexForResumeOrRestart: ignore error=", ex);
        }
        
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getNextWorkflowPartComplexForResumeOrRestart: --- workflowParts before return ---");
            debugWorkflowParts(returnVector);
            Tracer.debug("getNextWorkflowPartComplexForResumeOrRestart: return number of " +
                    "workflowParts.size()=" + returnVector.size());
        }        
        return returnVector;
    }

    /**
     * This method calculates with the input parameters and the conditions the new workflow parts. <p/>
     *
     * @param workflowData - the workflow data (includes all modules)
     * @param inputConnector - the current modul of the demultiplexer or splitter
     * @param demuxProperties - the demultiplexer properties
     * @param workflowSystemProperties - the workflow system properties
     * @param inputMessages - the input messages
     * @param workflowFrameModulesContainer - the loop container
     * @param parmInputFileName - the name of the current data file
     * @param tagName - workflow log tag
     * @param wfThreadName - the name of the current workflow thread
     * @param isSynchronousExecMode - whether the workflow runs synchronously
     * @param watchOrTestWorkflowMode - whether the workflow runs in watch or test mode
     * @return Vector with all sub tasks, each sub task is a vector of workflow modules
     * @throws VelnonexException if the input message is missing or invalid, or the parts cannot be calculated
     */
    @SuppressWarnings("unchecked")
    public static Vector<Vector<RuntimeWorkflowModuleData>> getNextWorkflowPartComplex (WorkflowData workflowData,
                                                                                        RuntimeWorkflowModuleData inputConnector,
                                                                                        IBISPropertyHandler demuxProperties,
                                                                                        IBISPropertyHandler workflowSystemProperties,
                                                                                        InputStream[] inputMessages,
                                                                                        WorkflowFrameModulesContainer workflowFrameModulesContainer,
                                                                                        String parmInputFileName,
                                                                                        String tagName,
                                                                                        String wfThreadName,
                                                                                        boolean isSynchronousExecMode,
                                                                                        boolean watchOrTestWorkflowMode) throws VelnonexException {

        // Works in three passes over the demultiplexer properties and the connected modules.
        // First, XMLSplitting flags are collected; then DeMuxInput and RoutingRule conditions
        // decide which targets receive a part; finally, connected targets without a condition
        // always receive one. DefaultOutput is used only when nothing else produced a part. The
        // result is ordered by ProcessingOrder or, when no order exists, with Multiplexer parts
        // first.
        String moduleName;
        String moduleID;
        WorkflowModuleData workflowModuleData;
        String propName, propValue;
        int cnt;

        if (inputMessages == null || inputMessages.length == 0 || inputMessages[0] == null) {
            throw new VelnonexException("MissingInputMessage");
        }

        if (inputMessages.length != 1) {
            throw new VelnonexException("OnlyOneInputMessageSupported");
        }

        String moduleId = inputConnector.getModuleId();
        String pluginName = inputConnector.getModuleData().getPluginName();

        // fill the result
        Vector<Vector<RuntimeWorkflowModuleData>> returnVector = new Vector<Vector<RuntimeWorkflowModuleData>>();

        // all output module ids of the input connector
        String workflowName = workflowData.getWorkflowName();
        // Working set of target ids. A target leaves it once one of its condition parts is
        // evaluated, so whatever remains afterwards is started without a condition.
        Set<String> allOutputModuleIDs = new HashSet(inputConnector.getModuleData().getModuleOutIds().keySet());
        // Loop frame ids accepted from properties are tracked here. allProcessedLoopModuleIDs
        // records every target whose condition was evaluated, which keeps loops from being started
        // again in the last pass.
        Set<String> allLoopModuleIDs = new HashSet<String>();
        Set<String> allProcessedLoopModuleIDs = new HashSet<String>();

        // get all module from this workflow, we need it to get the moduleIds
        Vector<WorkflowModuleData> allModuleData = workflowData.getModuleList();

        //fill the list for the sorting order logic
        final TreeMap<Integer, Vector<String>> processingOrderList = new TreeMap();

        //check DefaultOutput tag
        String defaultOutputModuleNameAndId = demuxProperties.getProperty("DefaultOutput");

        if (Tracer.isDebugEnabled()) { Tracer.debug("getNextWorkflowPartComplex ---> workflowName=" + workflowName + ", inputConnectorName=" + inputConnector.getModuleName()
                            + ", moduleId=" + moduleId + ", pluginName=" + pluginName
                            + ", allOutputModuleIDs.size()=" + allOutputModuleIDs.size()
                            + ", allModuleData.size()=" + allModuleData.size()
                            + ", parmInputFileName=" + parmInputFileName
                            + ", inputConnector.getWFModulePropertyHandler()=" + inputConnector.getModuleData().getWFModulePropertyHandler()
                            + ", defaultOutputModuleNameAndId=" + defaultOutputModuleNameAndId);
        }

        if (Tracer.isDebugEnabled()) {
            for (String outputModuleID: allOutputModuleIDs) {
                Tracer.debug("Initial module outId found = " + outputModuleID);
            }
        }

        boolean inputIsWrongXMLMessage = false;
        try {
            NamespaceAware nsa;
            List<String> tempCondList;
            List<String> conditionArray; // xmlElementName + condition + conditionValue
            List<String> tempCondList2;
            List<String> andCondParts, orCondParts;

            WorkflowModuleData moduleData;
            Document inputDocument = null;
            Document wfspDocument = null;
            String tmpModuleNameAndId;
            String tmpModuleName;
            String tmpModuleId;
            // The splitting XPath per module, and the modules whose split messages keep their
            // parent element. Both tables are keyed by the name-and-id text exactly as it appears
            // in the property names.
            Hashtable<String, String> splittingModuleNameAndIds = new Hashtable<String, String>(); // moduleNameAndId => splitting condition
            Hashtable<String, String> splittingParentModuleNameAndIds = new Hashtable<String, String>(); // moduleNameAndId => "true"

            // initialize namespaces and prefixes
            Map<String, String> namespaces = IBISMultiplexerHelper.readNamespacesFromModuleProperty(demuxProperties);

            boolean existNamespacesInModuleProperties = false;
            // When the module defines namespacesMap, those prefixes are kept; otherwise the
            // prefixes of the input message replace them once it is parsed.
            if (demuxProperties.get("namespacesMap") != null) {
                 existNamespacesInModuleProperties = true;
             }

            // Shared by every copy and split in this call, so each copied or split message file
            // gets a different split number.
            int splitCounter = 0;

            // Demultiplexer and splitting is separate
            if (pluginName.equals("Demultiplexer")
                    || pluginName.equals("Splitter")) {

                // First pass: only properties named '<moduleNameAndId>@@@XMLSplitting' or
                // '@@@XMLParentSplitting' are read, and only for targets that are connected or are
                // loop frames.
                cnt = 0;
                Iterator<String> it = demuxProperties.getPropertyNames().iterator();
                while (it.hasNext()) {
                    propName = it.next();
                    // Only names with exactly one separator are considered in this pass.
                    List<String> temp = StringUtil.explode("@@@", propName);
                    if (temp.size() == 2) {
                        String splittingFlag = temp.get(1);
                        if (splittingFlag.equals("XMLSplitting")
                            || splittingFlag.equals("XMLParentSplitting")) {

                            String moduleNameAndId = temp.get(0);
                            moduleName = IBISFileHandler.getModuleNameFromFileName(moduleNameAndId);
                            moduleID = IBISFileHandler.getModuleIdFromFileName(moduleNameAndId);
                            boolean handleSplittingTags = false;

                            // this method return null, if the module does not exist
                            workflowModuleData = IBISWorkflowEngine.getCompleteModuleDataForWorkflow(workflowData, moduleName, moduleID);
                            // Targets that are not connected modules are accepted when the
                            // container lists them as loop frames. They are added to the working
                            // set, so the later passes treat them as connected.
                            if (workflowModuleData != null && allOutputModuleIDs.contains(workflowModuleData.getModuleId())) {
                                handleSplittingTags = true;
                            } else {
                                if (Tracer.isDebugEnabled()) { Tracer.debug("1.) workflowModuleData==null, not connected ..."); }
                                // the module is in a connected loop
                                if ((workflowFrameModulesContainer.isLoopOutputModule(moduleID)
                                        || workflowFrameModulesContainer.isLoopInputModule(moduleID))) {

                                    if (Tracer.isDebugEnabled()) { Tracer.debug("1.) " + moduleNameAndId + " found in loop condition"); }
                                    handleSplittingTags = true;
                                    allOutputModuleIDs.add(moduleID);
                                    allLoopModuleIDs.add(moduleID);
                                } else {
                                    if (Tracer.isDebugEnabled()) { Tracer.debug("1.) workflowModuleData not in loop, not connected ..."); }
                                    // nothing to do, the module is not connected
                                }
                            }

                            if (handleSplittingTags) {
                                propValue = demuxProperties.getProperty(propName);
                                if (splittingFlag.equalsIgnoreCase("XMLSplitting")) {
                                    if (Tracer.isDebugEnabled()) { Tracer.debug("XMLSplitting for " + moduleNameAndId + ", splittingCondition=" + propValue); }
                                    splittingModuleNameAndIds.put(moduleNameAndId, propValue);
                                } else {
                                    if (Tracer.isDebugEnabled()) { Tracer.debug("XMLParentSplitting for " + moduleNameAndId + "=" + propValue); }
                                    // Only the value 'true', ignoring case, enables parent
                                    // wrapping.
                                    if (propValue != null && propValue.equalsIgnoreCase("true")) {
                                        splittingParentModuleNameAndIds.put(moduleNameAndId, "true");
                                        if (Tracer.isDebugEnabled()) { Tracer.debug("Put to splittingParentHashtable " + moduleNameAndId); }
                                    }
                                }
                            } else {
                                if (Tracer.isDebugEnabled()) { Tracer.debug("1.) moduleID=" + moduleID + " not connected ..."); }
                            }
                        }
                    }
                    cnt++;
                }

                boolean messageOKForModule;
                cnt = 0;
                Iterator<String> it1 = demuxProperties.getPropertyNames().iterator();
                // Second pass: condition properties named '<moduleNameAndId>@@@DeMuxInput' or
                // '@@@RoutingRule'.
                loopProperties: while (it1.hasNext()) {
                    propName = it1.next();
                    tempCondList2 = StringUtil.explode("@@@", propName);
                    if (tempCondList2.size() == 2) {
                        String tmpOperation = tempCondList2.get(1);

                        // accept both the DeMuxInput and the RoutingRule property
                        if (tmpOperation.equals("DeMuxInput") || tmpOperation.equalsIgnoreCase("RoutingRule")) {

                            //calculate flag, is the configuration based on the old Demultiplexer or has the user configured an velnoNex Rule?
                            final boolean isRoutingRule = tmpOperation.equalsIgnoreCase("RoutingRule");

                            String moduleNameAndId = tempCondList2.get(0);
                            moduleName = IBISFileHandler.getModuleNameFromFileName(moduleNameAndId);
                            moduleID = IBISFileHandler.getModuleIdFromFileName(moduleNameAndId);
                            if (Tracer.isDebugEnabled()) { Tracer.debug("###->2.) process moduleName=" + moduleName + ", moduleId=" + moduleID); }

                            // check, if moduleId is member of the loop frames
                            if (workflowFrameModulesContainer.isLoopOutputModule(moduleID)
                                    || workflowFrameModulesContainer.isLoopInputModule(moduleID)) {

                                if (Tracer.isDebugEnabled()) { Tracer.debug("2.) " + moduleNameAndId + " found in loop condition"); }
                                // A loop frame named by a condition joins the working set here, so
                                // its condition is honored even though it is not a direct out id.
                                allOutputModuleIDs.add(moduleID);
                                allLoopModuleIDs.add(moduleID);
                            }

                            // ignore default output here also
                            if (defaultOutputModuleNameAndId != null
                                    && defaultOutputModuleNameAndId.equalsIgnoreCase(moduleNameAndId)) {
                                // default output module found -> ignore it here
                                if (Tracer.isDebugEnabled()) { Tracer.debug("Ignore DeMuxInput for defaultOutput=" + moduleNameAndId); }
                                // The default output is never checked as a condition; it is
                                // handled after all other targets.
                                cnt++;
                                continue loopProperties;
                            }

                            // if there is only one output allow missing moduleId in the property
                            workflowModuleData = IBISWorkflowEngine.getCompleteModuleDataForWorkflowWithFirstModuleFallback(workflowData, moduleName, moduleID);
                            // When no module data is found, a loop frame id named in the property
                            // is used instead. A target that is neither connected nor a loop is
                            // skipped.
                            tmpModuleId = null;
                            if (workflowModuleData != null) {
                                tmpModuleId = workflowModuleData.getModuleId();
                            }
                            if (tmpModuleId == null) {
                                // is this a loop?
                                if (allLoopModuleIDs.contains(moduleID)) {
                                    // loop found
                                    tmpModuleId = moduleID;
                                }
                            }
                            if (Tracer.isDebugEnabled()) { Tracer.debug("2-0.) tmpModuleId=" + tmpModuleId); }

                            // Conditions for targets that are neither connected nor loop frames
                            // are ignored.
                            if (tmpModuleId != null
                                    && allOutputModuleIDs.contains(tmpModuleId)) {

                                propValue = demuxProperties.getProperty(propName);
                                if (Tracer.isDebugEnabled()) { Tracer.debug("\n--------------------" + cnt + ".) propName=" + propName + ", propValue=" + propValue + ", moduleName=" + moduleName + ", moduleID=" + moduleID); }

                                // The value '@@@=@@@' counts as no condition: the target stays in
                                // the working set and is started without a condition in a later
                                // pass.
                                if (!propValue.equals("@@@=@@@")) {
                                    boolean conditionANDFlag = true;
                                    // Check AND or OR condition
                                    // either "aa@@@EXISTS@@@NULL@@@AND@@@cc@@@EXISTS@@@NULL" or "aa@@@EXISTS@@@NULL@@@OR@@@cc@@@EXISTS@@@DATA" (only one possible!)
                                    // check AND first
                                    andCondParts = StringUtil.explode("@@@AND@@@", propValue);
                                    orCondParts = StringUtil.explode("@@@OR@@@", propValue);
                                    if (andCondParts.size() >= orCondParts.size()) {
                                        tempCondList = andCondParts;
                                    } else {
                                        tempCondList = orCondParts;
                                        conditionANDFlag = false;
                                    }
                                    if (Tracer.isDebugEnabled()) { Tracer.debug("andCondParts.size()=" + andCondParts.size() + ", orCondParts.size()=" + orCondParts.size() + ", condParts.size()=" + tempCondList.size() + ", conditionANDFlag=" + conditionANDFlag);}

                                    // empty properties does not exist, at least 1 @@@ is allowed in the properties
                                    messageOKForModule = false;
                                    conditionsloop: for (int x = 0; x < tempCondList.size(); x++) {
                                        messageOKForModule = false;
                                        String tmpString = tempCondList.get(x);
                                        if (Tracer.isDebugEnabled()) { Tracer.debug("--->  " + x + ".) condition = " + tmpString); }
                                        conditionArray = StringUtil.explode("@@@", tmpString);
                                        if (Tracer.isDebugEnabled()) { Tracer.debug("conditionArray.size() = " + conditionArray.size()); }

                                        // Parts with fewer than two fields are skipped and do not
                                        // remove the target from the working set.
                                        if(conditionArray.size()<2){
                                            //don't allow empty or incorrect conditions
                                            continue conditionsloop;
                                        }

                                        if (Tracer.isDebugEnabled()) { Tracer.debug("Remove moduleID in allOutputModuleIDs = " + moduleID); }
                                        // From the first valid part on, the target is out of the
                                        // unconditional set, so it starts only if its condition
                                        // holds.
                                        allOutputModuleIDs.remove(moduleID);
                                        allLoopModuleIDs.remove(moduleID);
                                        allProcessedLoopModuleIDs.add(moduleID);

                                        String xmlElementName = conditionArray.get(0);
                                        String condition = conditionArray.get(1);
                                        boolean isWFSPCondition = false;
                                        // A leading 'WFSP' makes xmlElementName a property name.
                                        // The operator may still end in DATA, in which case the
                                        // value is an XPath on the message.
                                        if (condition.startsWith("WFSP")) {
                                            isWFSPCondition = true;
                                            condition = condition.substring(4, condition.length());
                                        }

                                        String conditionValue = conditionArray.size() > 2 ? conditionArray.get(2) : "";
                                        if (Tracer.isDebugEnabled()) { Tracer.debug("xmlElementName=" + xmlElementName + ", condition=" + condition + ", conditionValue=" + conditionValue + ", isWFSPCondition=" + isWFSPCondition); }

                                        // an empty xmlElementName is not a valid condition and is ignored
                                        if (xmlElementName == null || xmlElementName.equals("")) {
                                            if (Tracer.isDebugEnabled()) { Tracer.debug("xmlElementName not valid"); }
                                            continue conditionsloop;
                                        }

                                        //calculate flag, is the configuration based on the old Demultiplexer or has the user configured an velnoNex Rule?
                                        if (isRoutingRule) {
                                            // Routing rules are evaluated by IBISRuleHelper. The
                                            // continue skips the AND/OR short-circuit, so the last
                                            // rule part decides.
                                            if (condition.endsWith("DATA")) {  //DataCheck or ParentCheck
                                                //lazy / delayed message parsing does not make sense here - better to do right here
                                                if (inputDocument == null) {
                                                    nsa = new NamespaceAware(inputMessages[0]);
                                                    inputDocument = nsa.getDocument();
                                                    if (!existNamespacesInModuleProperties) {
                                                        namespaces = nsa.getNamespacesByPrefix();
                                                    }

                                                    if (inputDocument == null) {
                                                        Tracer.error("isRoutingRule: input message has no xml format ....");
                                                        inputIsWrongXMLMessage = true;
                                                        throw new VelnonexException("InputIsNOTXMLMessage");
                                                    }
                                                }

                                                // DATA rules receive the parsed message; the others
                                                // see only the workflow properties and the value.
                                                messageOKForModule = new IBISRuleHelper().checkDecisionBpmRuleForData(xmlElementName, inputDocument, conditionValue, workflowSystemProperties, tagName);
                                            } else { //ConfigParCheck or EnvVarCheck
                                                messageOKForModule = new IBISRuleHelper().checkDecisionBpmRuleForVariables(xmlElementName, conditionValue, workflowSystemProperties, tagName);
                                            }
                                            continue conditionsloop;
                                        }

                                        // The property document is built once and reused by all
                                        // later WFSP parts.
                                        if (isWFSPCondition && wfspDocument == null) {
                                            wfspDocument = workflowSystemProperties.getDocument();
                                        }

                                        // parse the input message when the condition needs it
                                        if ((!isWFSPCondition || condition.endsWith("DATA"))
                                                && !condition.equals("EXPXPATH")
                                                && inputDocument == null) {

                                            // The message is parsed only once, on the first part
                                            // that needs it. EXPXPATH parts and pure property
                                            // checks never trigger parsing.
                                            nsa = new NamespaceAware(inputMessages[0]);
                                            inputDocument = nsa.getDocument();
                                            if (!existNamespacesInModuleProperties) {
                                                namespaces = nsa.getNamespacesByPrefix();
                                            }

                                            if (inputDocument == null) {
                                                Tracer.error("Input message has no xml format ....");
                                                inputIsWrongXMLMessage = true;
                                                throw new VelnonexException("InputIsNOTXMLMessage");
                                            }
                                        }

                                        // Example: 'a@@@Exists@@@@@@AND@@@b@@@>@@@5' stops at the
                                        // first failing part; under OR, evaluation stops at the
                                        // first passing part.
                                        messageOKForModule = checkComplexConditions(workflowSystemProperties, namespaces, inputDocument, wfspDocument, xmlElementName, condition, conditionValue, isWFSPCondition, workflowData.getXPathVersion());
                                        if (!conditionANDFlag && messageOKForModule) { //( 1 || 1 ) = 1
                                            if (Tracer.isDebugEnabled()) { Tracer.debug("OR condition and messageOKForModule is true ... break-2 condition loop"); }
                                            break conditionsloop;
                                        } else if (conditionANDFlag && !messageOKForModule) { //( 1 && 0 ) = 0
                                            if (Tracer.isDebugEnabled()) { Tracer.debug("AND condition and messageOKForModule is false ... break-2 condition loop"); }
                                            break conditionsloop;
                                        }
                                    }

                                    if (Tracer.isDebugEnabled()) { Tracer.debug("messageOKForModule=" + messageOKForModule + ", moduleName=" + moduleName  + ", moduleID=" + moduleID); }
                                    // A false condition also drops the id that the property resolved to.
                                    if (!messageOKForModule && allProcessedLoopModuleIDs.contains(moduleID)) {
                                        allOutputModuleIDs.remove(tmpModuleId);
                                    }
                                    if (messageOKForModule) {
                                        if (Tracer.isDebugEnabled()) { Tracer.debug("Add new workflow part to the returnVector"); }

                                        // check whether moduleOutId is a loop
                                        if (workflowFrameModulesContainer.isLoopOutputModule(moduleID)
                                            || workflowFrameModulesContainer.isLoopInputModule(moduleID)) {

                                            // A loop frame target is started directly from its id,
                                            // since it has no entry in the module list.
                                            if (Tracer.isDebugEnabled()) { Tracer.debug("Loop moduleOutId found = " + tmpModuleId); }
                                            tmpModuleNameAndId = "(" + tmpModuleId + ")";

                                            if (splittingModuleNameAndIds.get(moduleNameAndId) != null) {
                                                splitCounter = doDemultiplexerSplitting(workflowData, inputConnector, tmpModuleId, returnVector, splittingModuleNameAndIds.get(tmpModuleNameAndId), splitCounter, splittingParentModuleNameAndIds.get(tmpModuleNameAndId), workflowFrameModulesContainer, parmInputFileName, namespaces, workflowData.getXPathVersion(), wfThreadName, isSynchronousExecMode, watchOrTestWorkflowMode);
                                            } else {
                                                splitCounter = addOneWorkflowPart(workflowData, inputConnector, null, tmpModuleId, returnVector, workflowFrameModulesContainer, parmInputFileName, splitCounter, false, wfThreadName, isSynchronousExecMode, watchOrTestWorkflowMode, 1, 1);
                                            }
                                        } else {
                                            // add new workflow part to the returnVector here
                                            for (int mCnt = 0; mCnt < allModuleData.size(); mCnt++) {

                                                // Other targets are matched by exact module name and
                                                // id. Each matching module gets a part, or one part
                                                // per selected node when an XMLSplitting condition
                                                // is set for it.
                                                moduleData = allModuleData.elementAt(mCnt);
                                                tmpModuleName = moduleData.getModuleName();
                                                tmpModuleId = moduleData.getModuleId();
                                                if (Tracer.isDebugEnabled()) { Tracer.debug(mCnt + ".) tmpModuleName=" + tmpModuleName + ", tmpModuleId=" + tmpModuleId); }

                                                if (tmpModuleName.equals(moduleName) && tmpModuleId.equals(moduleID)) {
                                                    // found the workflowModuleData
                                                    if (splittingModuleNameAndIds.get(moduleNameAndId) != null) {
                                                        splitCounter = doDemultiplexerSplitting(workflowData, inputConnector, tmpModuleId, returnVector, splittingModuleNameAndIds.get(moduleData.getModuleNameAndId()), splitCounter, splittingParentModuleNameAndIds.get(moduleData.getModuleNameAndId()), workflowFrameModulesContainer, parmInputFileName, namespaces, workflowData.getXPathVersion(), wfThreadName, isSynchronousExecMode, watchOrTestWorkflowMode);
                                                    } else {
                                                        splitCounter = addOneWorkflowPart(workflowData, inputConnector, null, tmpModuleId, returnVector, workflowFrameModulesContainer, parmInputFileName, splitCounter, false, wfThreadName, isSynchronousExecMode, watchOrTestWorkflowMode, 1, 1);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (Tracer.isDebugEnabled()) { Tracer.debug("2.) tmpModuleId=" + tmpModuleId + " not connected ..."); }
                            }
                        }
                    }
                    cnt++;
                }

                // Processing orders come from the demultiplexer properties and then from the
                // module's workflow properties. A module listed in both with the same order is
                // recorded once.
                fillDemuxProcessingOrderList(processingOrderList, demuxProperties, workflowData);
                // also fill from the workflow module properties
                IBISPropertyHandler wfModulePropertyHandler = inputConnector.getModuleData().getWFModulePropertyHandler();
                if (wfModulePropertyHandler != null) {
                    fillDemuxProcessingOrderList(processingOrderList, wfModulePropertyHandler, workflowData);
                } else {
                    if (Tracer.isDebugEnabled()) { Tracer.debug("wfModulePropertyHandler == null"); }
                }
            }

            // get all module-IDs without condition for the demultiplexer
            if (Tracer.isDebugEnabled()) {
                for (String outputModuleID: allOutputModuleIDs) {
                    Tracer.debug("Module outId not found = " + outputModuleID);
                }
            }

            // process the remaining connected modules without a condition
            if (Tracer.isDebugEnabled()) { Tracer.debug("Process workflow parts without configuration ..."); }
            // Third pass: every connected module still in the working set is started without a
            // condition and then removed, so the loop pass below cannot start it again.
            for (int mCnt = 0; mCnt < allModuleData.size(); mCnt++) {
                moduleData = allModuleData.elementAt(mCnt);
                tmpModuleId = moduleData.getModuleId();
                tmpModuleNameAndId = moduleData.getModuleNameAndId();

                if (Tracer.isDebugEnabled()) { Tracer.debug(mCnt + ".) tmpModuleNameAndId=" + tmpModuleNameAndId + ", tmpModuleId=" + tmpModuleId); }
                // ignore default output here
                if (defaultOutputModuleNameAndId != null
                        && defaultOutputModuleNameAndId.equalsIgnoreCase(tmpModuleNameAndId)) {
                    // default output module found -> ignore it here
                    if (Tracer.isDebugEnabled()) { Tracer.debug("Ignore default workflowPart for defaultOutput=" + tmpModuleNameAndId); }
                    continue;
                }

                if (allOutputModuleIDs.contains(tmpModuleId)) {
                    // A target with an XMLSplitting condition gets one part per selected node
                    // instead of a single part.
                    if (splittingModuleNameAndIds.get(tmpModuleNameAndId) != null) {
                        splitCounter = doDemultiplexerSplitting(workflowData, inputConnector, tmpModuleId, returnVector, splittingModuleNameAndIds.get(tmpModuleNameAndId), splitCounter, splittingParentModuleNameAndIds.get(tmpModuleNameAndId), workflowFrameModulesContainer, parmInputFileName, namespaces, workflowData.getXPathVersion(), wfThreadName, isSynchronousExecMode, watchOrTestWorkflowMode);
                    } else {
                        splitCounter = addOneWorkflowPart(workflowData, inputConnector, null, tmpModuleId, returnVector, workflowFrameModulesContainer, parmInputFileName, splitCounter, false, wfThreadName, isSynchronousExecMode, watchOrTestWorkflowMode, 1, 1);
                    }
                    allOutputModuleIDs.remove(tmpModuleId);
                }
            }

            // outputs of connected loops without an entry in the Demultiplexer or Splitter configuration are processed here
            if (Tracer.isDebugEnabled()) { Tracer.debug("Process loop parts without configuration ..."); }
            // Loop frames that are connected but never named in a condition are started here.
            // Frames whose condition was evaluated are skipped, even if it failed.
            for (String tmpID: allOutputModuleIDs) {
                // check whether moduleOutId is a loop
                if (!workflowFrameModulesContainer.isLoopOutputModule(tmpID)
                        && !workflowFrameModulesContainer.isLoopInputModule(tmpID)) {
                    // nothing to do, moduleOutId not a member of the loops
                    if (Tracer.isDebugEnabled()) { Tracer.debug(tmpID + " not a valid loop id"); }
                    continue;
                }

                // loop output found here
                tmpModuleNameAndId = "(" + tmpID + ")";

                // Loop frames are referred to as '(<id>)' when matched against the default output
                // and the splitting tables.
                if (Tracer.isDebugEnabled()) { Tracer.debug("Loop moduleOutId found = " + tmpID); }
                // ignore default output here
                if (defaultOutputModuleNameAndId != null
                        && defaultOutputModuleNameAndId.equalsIgnoreCase(tmpModuleNameAndId)) {
                    if (Tracer.isDebugEnabled()) { Tracer.debug("Ignore default workflowPart for defaultOutput=" + tmpModuleNameAndId); }
                    continue;
                }

                // ignore loops that were already processed by a condition
                if (allProcessedLoopModuleIDs.contains(tmpID)) {
                    if (Tracer.isDebugEnabled()) { Tracer.debug("Ignore already processed loop for " + tmpModuleNameAndId); }
                    continue;
                }

                if (allOutputModuleIDs.contains(tmpID)) {
                    if (splittingModuleNameAndIds.get(tmpModuleNameAndId) != null) {
                        splitCounter = doDemultiplexerSplitting(workflowData, inputConnector, tmpID, returnVector, splittingModuleNameAndIds.get(tmpModuleNameAndId), splitCounter, splittingParentModuleNameAndIds.get(tmpModuleNameAndId), workflowFrameModulesContainer, parmInputFileName, namespaces, workflowData.getXPathVersion(), wfThreadName, isSynchronousExecMode, watchOrTestWorkflowMode);
                    } else {
                        splitCounter = addOneWorkflowPart(workflowData, inputConnector, null, tmpID, returnVector, workflowFrameModulesContainer, parmInputFileName, splitCounter, false, wfThreadName, isSynchronousExecMode, watchOrTestWorkflowMode, 1, 1);
                    }

                }
            }

            // The default output runs only when no other part was produced. It must exist as a
            // module or be a loop input frame.
            if (returnVector.isEmpty()) {
                if (Tracer.isDebugEnabled()) { Tracer.debug("No workflow parts found, check DefaultOutput ..."); }
                if (defaultOutputModuleNameAndId != null) {
                    tmpModuleName = IBISFileHandler.getModuleNameFromFileName(defaultOutputModuleNameAndId);
                    tmpModuleId = IBISFileHandler.getModuleIdFromFileName(defaultOutputModuleNameAndId);

                    WorkflowModuleData tmpModuleData = IBISWorkflowEngine.getCompleteModuleDataForWorkflowWithFirstModuleFallback(workflowData, tmpModuleName, tmpModuleId);
                    // A default output that names neither a module nor a loop input frame adds
                    // nothing, and the result stays empty.
                    if (tmpModuleData == null
                            && !workflowFrameModulesContainer.isLoopInputModule(tmpModuleId)) {
                        if (Tracer.isDebugEnabled()) { Tracer.debug("defaultOutputModuleNameAndId=" + defaultOutputModuleNameAndId + " does not exist in the WF, nothing to do"); }
                    } else {
                        if (splittingModuleNameAndIds.get(defaultOutputModuleNameAndId) != null) {
                            splitCounter = doDemultiplexerSplitting(workflowData, inputConnector, tmpModuleId, returnVector, splittingModuleNameAndIds.get(defaultOutputModuleNameAndId), splitCounter, splittingParentModuleNameAndIds.get(defaultOutputModuleNameAndId), workflowFrameModulesContainer, parmInputFileName, namespaces, workflowData.getXPathVersion(), wfThreadName, isSynchronousExecMode, watchOrTestWorkflowMode);
                        } else {
                            splitCounter = addOneWorkflowPart(workflowData, inputConnector, null, tmpModuleId, returnVector, workflowFrameModulesContainer, parmInputFileName, splitCounter, false, wfThreadName, isSynchronousExecMode, watchOrTestWorkflowMode, 1, 1);
                        }
                    }
                }
            }

            if (Tracer.isDebugEnabled()) { Tracer.debug("getNextWorkflowPartComplex processingOrderList.size()=" + processingOrderList.size()); }
            // Exactly one of the two sorts runs. The TreeMap holds processing orders in ascending
            // order and is empty unless some module has a ProcessingOrder property; if it is
            // empty, Multiplexer parts are moved to the front instead.
            if (!processingOrderList.isEmpty()) {
                sortWorkflowPartsByProcessingOrder(returnVector, processingOrderList);
            }
            if (processingOrderList.isEmpty()) {
                sortWorkflowPartsBeforeProcessing(returnVector);
            }
        } catch (VelnonexException e1) {
            // VelnonexExceptions, including InputIsNOTXMLMessage and the ones thrown at the top of
            // the method, are logged and rethrown unchanged.
            Tracer.error("VelnonexException in getNextWorkflowPartComplex " + e1);
            throw e1;
        } catch (Exception e) {
            Tracer.error("Exception in getNextWorkflowPartComplex " + e);
            if (inputIsWrongXMLMessage) {
                throw new VelnonexException("InputIsNOTXMLMessage");
            }
            throw new VelnonexException("IError", e);
        }
        
        if (Tracer.isDebugEnabled()) { Tracer.debug("getNextWorkflowPartComplex ---> return number of workflowParts=" + returnVector.size()); }
        return returnVector;
    }

  /**
   * Fill processingOrderList
   * - we remove modules for which no moduledata can be found, because we don't want a failure at another place later
   */
  private static void fillDemuxProcessingOrderList(TreeMap<Integer, Vector<String>> processingOrderList,
    IBISPropertyHandler demuxProperties,
    WorkflowData workflowData) {
    // loop over all parameters
    for (String propName : demuxProperties.getPropertyNames()) {

      // if moduleID with ProcessingOrder found
      List<String> propNameSplitList = StringUtil.explode("@@@", propName);
      // Only properties named '<moduleNameAndId>@@@ProcessingOrder' count, and their value is the
      // order. Example: 'Writer(4)@@@ProcessingOrder' = '2' adds the module's id to the list at
      // key 2, provided the module exists.
      if ((propNameSplitList.size() != 2) || (!propNameSplitList.get(1).equals("ProcessingOrder"))) {
        continue;
      }
      String moduleNameAndId = propNameSplitList.get(0);
      String processingOrderString = demuxProperties.getProperty(propName);

      try {
        String moduleID = IBISFileHandler.getModuleIdFromFileName(moduleNameAndId);
        String tmpModuleName = IBISFileHandler.getModuleNameFromFileName(moduleNameAndId);

        WorkflowModuleData tmpModuleData = IBISWorkflowEngine.getCompleteModuleDataForWorkflowWithFirstModuleFallback(workflowData, tmpModuleName, moduleID);

        if (tmpModuleData != null) {
          // A non-integer order throws here. The catch below logs it, and the module simply gets
          // no order.
          Integer processingOrder = new Integer(processingOrderString);
          Vector<String> moduleIdList = processingOrderList.get(processingOrder);
          if (moduleIdList == null) {
            moduleIdList = new Vector<String>();
          }

          // The same id is kept only once per order, so repeating the property in the second
          // handler adds nothing.
          if (!moduleIdList.contains(moduleID)) {
            moduleIdList.add(moduleID);
            processingOrderList.put(processingOrder, moduleIdList);
          }

        } else {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("fillDemuxProcessingOrderList: Module '" + moduleNameAndId + "' does not exist in the WF, nothing to do");
          }
        }

      } catch (Exception ex) {
        Tracer.error("Exception ignored in processingOrder handling", ex);
      }

      if (Tracer.isDebugEnabled()) {
        Tracer.debug("ProcessingOrder " + processingOrderString + " for module=" + moduleNameAndId);
      }

    } // end for (loop over all module properties)
  } // end private static void fillDemuxProcessingOrderList(TreeMap<Integer, Vector<String>> processingOrderList,

  /**
   * public static boolean checkExistsOrNotExistsCondition
   * for SystemWorkflowProperty the WFSP-File will be checked
   */
  public static boolean checkExistsOrNotExistsCondition(String condition,
    String xmlElementName,
    Document document, boolean isWFSPCondition,
    IBISPropertyHandler workflowSystemProperties,
    Map<String, String> namespaces,
    String xPathVersion) throws VelnonexException {

    // default set messageOKForModule to "false"
    boolean messageOKForModule = false;
    // For property checks, Exists means the property has a value that StringUtil.isSet accepts;
    // for the message, it means the XPath test of checkXPathCondition holds. NotExists, compared
    // ignoring case here, inverts the result.
    String xmlElementContent;

    if (isWFSPCondition) {
      xmlElementContent = workflowSystemProperties.getProperty(xmlElementName);
      messageOKForModule = StringUtil.isSet(xmlElementContent);
    } else {
      // check is a XPath condition
      messageOKForModule = checkXPathCondition(xmlElementName, document, workflowSystemProperties, namespaces, xPathVersion);
    }

    if (condition.equalsIgnoreCase("NotExists")) {
      messageOKForModule = !messageOKForModule;
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("checkExistsOrNotExistsCondition: return messageOKForModule=" + messageOKForModule);
    }
    return messageOKForModule;
  } // end public static boolean checkExistsOrNotExistsCondition(

  /**
   * Evaluated against a new, empty document, so only variables from the property handler and
   * literals contribute; the expression has no message context.
   */
  private static int checkExpXPathAsUnsignedInt(Map<String, String> namespaces, String xpathExpression, IBISPropertyHandler variables, String xPathVersion)
    throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("checkExpXPathAsUnsignedInt(... xpathExpression=" + xpathExpression + " ...)");
    }
    return WorkflowXPathUtil.evaluateXPathAsUnsignedInt(DocumentHelper.createDocument(), namespaces, xpathExpression, variables, xPathVersion);
  }

  /**
   * Same empty-document evaluation as above, returning the string value.
   */
  private static String checkExpXPathAsString(Map<String, String> namespaces, String xpathExpression, IBISPropertyHandler variables, String xPathVersion)
    throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("checkExpXPathAsString(... xpathExpression=" + xpathExpression + " ...)");
    }
    return WorkflowXPathUtil.evaluateXPathAsString(DocumentHelper.createDocument(), namespaces, xpathExpression, variables, xPathVersion);
  }

  /**
   * Evaluates an XPath expression as boolean condition -- without any document
   * as context node, only variables (WfsProperties) can be used for instance.
   * @param namespaces a map from namespace prefixes to URIs
   * @param xpathExpression the XPath expression
   * @param variables variables that can be accessed via $my_var names
   * @param xPathVersion the XPath version
   * @return the boolean result
   * @throws VelnonexException on any error
   */
  public static boolean checkExpXPathAsBoolean(Map<String, String> namespaces, String xpathExpression, IBISPropertyHandler variables, String xPathVersion)
    throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("checkExpXPathAsBoolean(... xpathExpression=" + xpathExpression + " ...)");
    }
    // Node paths in the expression find nothing, because the context document is empty.
    return WorkflowXPathUtil.evaluateXPathAsBoolean(DocumentHelper.createDocument(), namespaces, xpathExpression, variables, xPathVersion);
  }

  /**
   * public static boolean checkXPathCondition( for Condition, return true or false
   */
  public static boolean checkXPathCondition(String xmlElementName,
    Document document,
    Document wfspDocument,
    boolean isWFSPCondition,
    IBISPropertyHandler workflowSystemProperties,
    Map<String, String> namespaces,
    String xPathVersion
  )
    throws VelnonexException {
    // Property checks run against wfspDocument, which the caller must already have built from the
    // workflow system properties; message checks run against the input document.
    Document xPathContextDocument;

    if (isWFSPCondition) {
      xPathContextDocument = wfspDocument;
    } else {
      xPathContextDocument = document;
    }
    return checkXPathCondition(xmlElementName, xPathContextDocument, workflowSystemProperties, namespaces, xPathVersion);
  }

  /**
   * private static boolean checkXPathCondition( for Condition, return true or false
   */
  private static boolean checkXPathCondition(String xmlElementName,
    Document xPathContextDocument,
    IBISPropertyHandler workflowSystemProperties,
    Map<String, String> namespaces,
    String xPathVersion
  )
    throws VelnonexException {
    // XPath 2.0 and 3.1 return the boolean value of the expression directly. Other versions use
    // dom4j: an empty selection is false, and a Boolean first result is used as it is. Example:
    // '/order/item' with two items is true, and '/order/none' is false.
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("checkXPathCondition(...)");
    }
    // XPath 2.0 and 3.1 are evaluated by the workflow XPath util
    if ("2.0".equals(xPathVersion) || "3.1".equals(xPathVersion)) {
      return WorkflowXPathUtil.evaluateXPathAsBoolean(xPathContextDocument, namespaces, xmlElementName, workflowSystemProperties, xPathVersion);
    }

    // default set messageOKForModule to "false"
    boolean messageOKForModule = false;

    // should be an XPath ...
    XPath xPath = XPathUtil.getXPath(xPathContextDocument, namespaces, xmlElementName, workflowSystemProperties);
    // selectNodes also returns non-node results such as Booleans as list entries, which the loop
    // below inspects.
    List resultList = xPath.selectNodes(xPathContextDocument);

    if (resultList != null) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("XPath resultList.size()=" + resultList.size());
      }

      if (!resultList.isEmpty()) {
        // only the first result is relevant
        for (Object obj : resultList) {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("Found in resultList obj.getClass()=" + obj.getClass() + ", obj--->" + obj);
          }

          // check if we have a Boolean
          if (obj instanceof Boolean) {
            messageOKForModule = (Boolean)obj;
          } else {
            // any other result is handled as TRUE
            messageOKForModule = true;
          }

          break;
        }
      }
    } else {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("resultList == null");
      }
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("checkXPathCondition: return messageOKForModule=" + messageOKForModule);
    }
    return messageOKForModule;
  } // end private static boolean checkXPathCondition(

  /**
   * public static boolean checkArithmeticCondition( for Condition, return true or false
   * ( condition "=", "!=",">=","<=",">","<" )
   */
  public static boolean checkArithmeticCondition(String condition,
    String conditionValue,
    String xmlElementName,
    Document document,
    boolean isWFSPCondition,
    IBISPropertyHandler workflowSystemProperties,
    Map<String, String> namespaces,
    String xPathVersion
  )
    throws VelnonexException {
    // Compares the XPath result or the property named by xmlElementName against conditionValue,
    // using one of '=', '!=', '<', '<=', '>' or '>='; any other operator yields false. For the
    // message, the check passes if any selected item passes.
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("checkArithmeticCondition(condition=" + condition + ", conditionValue=" + conditionValue + ", xmlElementName=" + xmlElementName + ", isWFSPCondition=" + isWFSPCondition + " ...)");
    }
    boolean conditionValueLongFound = false;
    boolean conditionValueDoubleFound = false;

    long conditionValueLong = 0;
    double conditionValueDouble = 0.0d;

    // Values containing an ASCII letter are never parsed as numbers. Example: '10' parses as both
    // long 10 and double 10.0, '2.5' only as a double, and '1e3' as neither, so it is compared as
    // text.
    Pattern pattern = Pattern.compile(".*[a-zA-Z]+.*");
    Matcher matcher = pattern.matcher(conditionValue);

    if (StringUtil.isSet(conditionValue) && !matcher.matches()) {
      // check conditionValue is long or not ... then /or .../double values
      try {
        // Both parses are attempted independently, so a value like '10' sets both flags.
        conditionValueLong = Long.parseLong(conditionValue);
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("conditionValueLong : " + conditionValueLong);
        }
        conditionValueLongFound = true;
      } catch (Exception ex) {
        Tracer.info("conditionValue '" + conditionValue + "' couldn't be parsed as long");
      }

      try {
        conditionValueDouble = Double.parseDouble(conditionValue);
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("conditionValueDouble : " + conditionValueDouble);
        }
        conditionValueDoubleFound = true;
      } catch (Exception ex) {
        Tracer.info("conditionValue '" + conditionValue + "' couldn't be parsed as double");
      }
    }

    // default set messageOKForModule to "false"
    boolean messageOKForModule = false;
    String xmlElementContent = null;
    if (!isWFSPCondition) {

      // Every item of the XPath result is tried in turn: nodes contribute their text, other values
      // their String form.
      XPathResult xPathResult = WorkflowXPathUtil.createXPathResult(document, namespaces, xmlElementName, workflowSystemProperties, xPathVersion);

      // always a list (can be size=1)
      List list = xPathResult.getListValue();

      // iterator over the node set
      Iterator iter = list.iterator();
      while (iter.hasNext()) {
        Object object = iter.next();

        if (object instanceof org.dom4j.Node) {
          xmlElementContent = ((org.dom4j.Node)object).getText();
        } else {
          xmlElementContent = String.valueOf(object);
        }

        // check messageOKForModule
        messageOKForModule = checkArithmeticConditionHelper(xmlElementContent, condition, conditionValue, conditionValueLong, conditionValueLongFound, conditionValueDouble, conditionValueDoubleFound);

        // Any passing item ends the scan, so a node set works as "some item satisfies".
        if (messageOKForModule) {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("messageOKForModule is true ... break node set loop");
          }

          break; // end loop over the node set

        }

      } // end loop over the node set

    } else {
      // A missing property gives null content, and the helper returns false for null.
      xmlElementContent = workflowSystemProperties.getProperty(xmlElementName);
      messageOKForModule = checkArithmeticConditionHelper(xmlElementContent, condition, conditionValue, conditionValueLong, conditionValueLongFound, conditionValueDouble, conditionValueDoubleFound);
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("checkArithmeticCondition: return messageOKForModule=" + messageOKForModule);
    }
    return messageOKForModule;
  } // end public static boolean checkArithmeticCondition(

  /**
   * execute XPath Condition
   * - convert the last selected node or value to a string
   * - return found String
   */
  public static String executeComplexConditionDataStreamXPath(String xPathCondition,
    Document document,
    IBISPropertyHandler workflowSystemProperties,
    Map<String, String> namespaces,
    String xPathVersion)
    throws VelnonexException {
    // Returns the text of the last selected item, or an empty string when nothing is selected. A
    // null document fails with MissingInputMessage. XPath 2.0 and 3.1 return the string value of
    // the expression instead.
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("executeXPathConditionAndReturnResultAsString2(xPathCondition=" + xPathCondition + " ...)");
    }
    // check input document
    if (document == null) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("executeXPathConditionAndReturnResultAsString2: input document == null");
      }
      throw new VelnonexException("MissingInputMessage");
    }

    // XPath 2.0 and 3.1 are evaluated by the workflow XPath util
    if ("2.0".equals(xPathVersion) || "3.1".equals(xPathVersion)) {
      return WorkflowXPathUtil.evaluateXPathAsString(document, namespaces, xPathCondition, workflowSystemProperties, xPathVersion);
    }

    // default set XPathTextResult to ""
    // "" will lead to a SKIP ...
    String xPathTextResult = "";

    // should be an XPath ...
    XPath xPath = XPathUtil.getXPath(document, namespaces, xPathCondition, workflowSystemProperties);
    List list = xPath.selectNodes(document);

    // iterate over the list (has length=1 if not something else will be "strange")
    Iterator iter = list.iterator();
    // Each item overwrites the previous one, so with several matches only the last item's text is
    // kept.
    while (iter.hasNext()) {
      Object object = iter.next();

      if (object instanceof Node) {
        xPathTextResult = ((Node)object).getText();
      } else {
        xPathTextResult = String.valueOf(object);
      }
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("executeXPathConditionAndReturnResultAsString2 return=" + xPathTextResult);
    }
    return xPathTextResult;
  } // end public static String executeComplexConditionDataStreamXPath(

  //----------------------------
  // private helper
  //----------------------------

  /**
   * check value, wrapper to handle elements with multiple occurrences
   * return true if messageOKForModule
   */
  private static boolean checkArithmeticConditionHelper(String xmlElementContent,
    String condition,
    String conditionValue,
    long conditionValueLong,
    boolean conditionValueLongFound,
    double conditionValueDouble,
    boolean conditionValueDoubleFound
  ) {
    // Chooses the comparison kind: double when the condition value parsed as a number and the
    // content parses as a double, then long, and otherwise String.compareTo. Example: content
    // 'abc' against value 'abd' with '<' is true by text order; content '7' against '10' with '<'
    // is true as numbers.
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("checkArithmeticConditionHelper(xmlElementContent=" + xmlElementContent + " ...)");
    }
    // default set messageOKForModule to "false"
    boolean messageOKForModule = false;

    // Null content, such as a missing property, fails every operator.
    if (xmlElementContent != null) {
      // first check for double
      boolean doubleValueFound = false;
      boolean longValueFound = false;

      double xmlElementContentDouble = 0.0d;
      long xmlElementContentLong = 0;

      // check conditionValue (so comparison can be done by long, double or String methodes)
      if (conditionValueDoubleFound) {
        // The content is parsed as a double only when the condition value is numeric, so
        // numeric-looking content against a text value is compared as text.
        try {
          xmlElementContentDouble = Double.parseDouble(xmlElementContent);
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("xmlElementContentDouble : " + xmlElementContentDouble);
          }
          doubleValueFound = true;
        } catch (Exception ex) {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("Found values can not be converted to double ... ignore error");
          }
        }
      }

      // check for long
      // check conditionValue (so comparison can be done by long or String methodes)
      if (conditionValueLongFound && (!doubleValueFound)) {
        try {
          xmlElementContentLong = Long.parseLong(xmlElementContent);
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("xmlElementContentLong : " + xmlElementContentLong);
          }
          longValueFound = true;
        } catch (Exception ex) {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("Found values can not be converted to long ... ignore error");
          }
        }
      }

      // required found value and string should compared as long, double or String ...
      if (doubleValueFound) {
        // compare as double
        if (Tracer.isDebugEnabled()) {
          // Example: content '7.5' against value '10' with '<' is true.
          Tracer.debug("use double comparison");
        }

        // "=", "!=", "<", "<=", ">", ">="
        if (condition.equals("=")) {
          if (xmlElementContentDouble == conditionValueDouble) {
            messageOKForModule = true;
          }
        } else if (condition.equals("!=")) {
          if (xmlElementContentDouble != conditionValueDouble) {
            messageOKForModule = true;
          }
        } else if (condition.equals("<")) {
          if (xmlElementContentDouble < conditionValueDouble) {
            messageOKForModule = true;
          }
        } else if (condition.equals("<=")) {
          if (xmlElementContentDouble <= conditionValueDouble) {
            messageOKForModule = true;
          }
        } else if (condition.equals(">")) {
          if (xmlElementContentDouble > conditionValueDouble) {
            messageOKForModule = true;
          }
        } else if (condition.equals(">=")) {
          if (xmlElementContentDouble >= conditionValueDouble) {
            messageOKForModule = true;
          }
        }

      } else if (longValueFound) {
        // compare as long
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("use long comparison");
        }

        // "=", "!=", "<", "<=", ">", ">="
        if (condition.equals("=")) {
          if (xmlElementContentLong == conditionValueLong) {
            messageOKForModule = true;
          }
        } else if (condition.equals("!=")) {
          if (xmlElementContentLong != conditionValueLong) {
            messageOKForModule = true;
          }
        } else if (condition.equals("<")) {
          if (xmlElementContentLong < conditionValueLong) {
            messageOKForModule = true;
          }
        } else if (condition.equals("<=")) {
          if (xmlElementContentLong <= conditionValueLong) {
            messageOKForModule = true;
          }
        } else if (condition.equals(">")) {
          if (xmlElementContentLong > conditionValueLong) {
            messageOKForModule = true;
          }
        } else if (condition.equals(">=")) {
          if (xmlElementContentLong >= conditionValueLong) {
            messageOKForModule = true;
          }
        }

      } else {
        // compare as string
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("use default string comparison");
        }

        // Text comparison is lexicographic: content 'Berlin' against value 'Bonn' with '<' is
        // true, because 'e' sorts before 'o'.
        int conditionResult = xmlElementContent.compareTo(conditionValue);

        // "=", "!=", "<", "<=", ">", ">="
        if (condition.equals("=")) {
          if (conditionResult == 0) {
            messageOKForModule = true;
          }
        } else if (condition.equals("!=")) {
          if (conditionResult != 0) {
            messageOKForModule = true;
          }
        } else if (condition.equals("<")) {
          if (conditionResult < 0) {
            messageOKForModule = true;
          }
        } else if (condition.equals("<=")) {
          if (conditionResult <= 0) {
            messageOKForModule = true;
          }
        } else if (condition.equals(">")) {
          if (conditionResult > 0) {
            messageOKForModule = true;
          }
        } else if (condition.equals(">=")) {
          if (conditionResult >= 0) {
            messageOKForModule = true;
          }
        }
      } // computing leads to messageOKForModule

    } // end if (xmlElementContent != null)
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("checkArithmeticConditionHelper: messageOKForModule=" + messageOKForModule);
    }
    return messageOKForModule;
  } // end private static boolean checkArithmeticConditionHelper(

  /**
   * split the input document by the splitting condition
   * - add one workflow part per split message (or one for the unsplit input if nothing is selected)
   * - return the updated split counter
   */
  private static int doDemultiplexerSplitting(WorkflowData workflowData,
    RuntimeWorkflowModuleData inputConnector,
    String objectOutKey,
    Vector<Vector<RuntimeWorkflowModuleData>> workflowParts,
    String splittingTag,
    int splitCounter,
    String splittingParentString,
    WorkflowFrameModulesContainer workflowFrameModulesContainer,
    String parmInputFileName,
    Map<String, String> parmNamespaces,
    String xPathVersion,
    String wfThreadName,
    boolean isSynchronousExecMode,
    boolean watchOrTestWorkflowMode)
    throws VelnonexException {
    // Reads the input file again from parmInputFileName and selects the nodes of splittingTag.
    // Each selected element is written to its own split file and becomes one part, tagged with the
    // node count and its 1-based position. With an empty selection, one part with the unsplit
    // message is added. The returned counter is advanced by one for an empty selection and by the
    // node count otherwise.
    Tracer.debug("doDemultiplexerSplitting (... splittingTag=" + splittingTag + ", splitCounter=" + splitCounter + ", parmInputFileName=" + parmInputFileName + ", splittingParentString=" + splittingParentString + ", parmNamespaces=" + parmNamespaces + " ...)");
    if (Tracer.isDebugEnabled()) {
      IBISUtilsHandler.printMemoryStatistic();
    }

    int newSplitCounter = splitCounter;
    InputStream inputStream = null;

    try {
      // read in the complete document
      inputStream = IBISCore.getAACExecutionDataFacade().getWFExecutionInputStream(parmInputFileName);
      NamespaceAware nsa = new NamespaceAware(inputStream);
      Document document = nsa.getDocument();
      Map<String, String> namespaces = parmNamespaces;
      // Namespaces passed by the caller take precedence; the message's own prefixes are used only
      // when none were passed.
      if (namespaces == null) {
        namespaces = nsa.getNamespacesByPrefix();
      }
      if (document == null) {
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("Input message has no xml format ....");
        }
        throw new VelnonexException("InputIsNOTXMLMessage");
      }
      // No property handler is passed to this evaluation.
      List<Node> messages = WorkflowXPathUtil.evaluateXPathAsNodeList(document, namespaces, splittingTag, null, xPathVersion);
      if ((messages == null) || (messages.isEmpty())) {
        Tracer.warn("Splitting is not possible, splitting condition did not select any nodes; workflow=" + workflowData.getWorkflowName() + ", module=" + inputConnector.getModuleData().getModuleNameAndId() + ", condition=" + splittingTag);
        // The split counter makes addOneWorkflowPart copy the message to a split file name unless
        // it is -1. The counter it returns is not used; the increment below advances the counter
        // instead.
        addOneWorkflowPart(workflowData,
          inputConnector,
          null,
          objectOutKey,
          workflowParts,
          workflowFrameModulesContainer,
          parmInputFileName,
          newSplitCounter,
          false,
          wfThreadName,
          isSynchronousExecMode,
          watchOrTestWorkflowMode,
          1,
          1);
        newSplitCounter++;
      } else { // right, we have nodes!

        // Split files keep the input's declared encoding, or use the server encoding when the
        // input declares none.
        String resultEncoding = document.getXMLEncoding();
        if (resultEncoding == null) {
          resultEncoding = ServerConfiguration.getServerEncoding();
        }
        int foundToSplitMessages = 0;
        Iterator<Node> it = messages.iterator();
        while (it.hasNext()) {
          // Example: three selected nodes with splitCounter 0 give file names containing
          // '_split0_', '_split1_' and '_split2_', parts numbered 1 to 3 of 3, and a returned
          // counter of 3.
          String splittingFileName = getSplittingFileName(parmInputFileName, newSplitCounter);
          newSplitCounter++;
          foundToSplitMessages++;
          Tracer.debug((foundToSplitMessages + ".) found split message ... write to " + splittingFileName));
          Document splitDocument = DocumentHelper.createDocument();
          splitDocument.setXMLEncoding(resultEncoding);
          boolean documentAlreadyCopied = false;
          // Selected nodes must be elements. Any other node type fails the cast and is reported as
          // IError.
          Element copyElement = (Element)(it.next());
          // With parent wrapping, the element is placed under a new root that copies its parent's
          // name, attributes and namespace. A root element has no parent and is copied alone.
          if (splittingParentString != null) {
            Element rootCopyElement = copyElement.getParent();
            if (rootCopyElement != null) {
              splitRootElement(splitDocument, copyElement);
              documentAlreadyCopied = true;
            }
          }
          if (!documentAlreadyCopied) {
            // Without parent wrapping, the split document's root is a copy of the selected element
            // itself.
            splitDocument.add(copyElement.createCopy());
          }
          OutputFormat outFormat = new OutputFormat();
          outFormat.setEncoding(resultEncoding);
          // Each split file is written and closed before its part is added, and -1 makes the part
          // use that file as it is.
          OutputStream fos = IBISCore.getAACExecutionDataFacade().getWFExecutionOutputStream(splittingFileName, wfThreadName, isSynchronousExecMode);
          XMLWriter writer = new XMLWriter(fos, outFormat);
          writer.write(splitDocument);
          writer.flush();
          fos.flush();
          fos.close();
          Tracer.debug("split document data: " + splitDocument.asXML().toString());
          if (Tracer.isDebugEnabled()) {
            IBISUtilsHandler.printMemoryStatistic();
          }
          addOneWorkflowPart(workflowData,
            inputConnector,
            null,
            objectOutKey,
            workflowParts,
            workflowFrameModulesContainer,
            splittingFileName,
            -1,
            false,
            wfThreadName,
            isSynchronousExecMode,
            watchOrTestWorkflowMode,
            messages.size(),
            foundToSplitMessages);
        }
      }
    } catch (VelnonexException ex) {
      // VelnonexExceptions pass through unchanged. All other exceptions are wrapped as "IError".
      Tracer.error("VelnonexException in doDemultiplexerSplitting caught", ex);
      throw ex;
    } catch (Exception ex2) {
      Tracer.error("Exception in doDemultiplexerSplitting caught", ex2);
      throw new VelnonexException("IError", ex2); //$NON-NLS-1$
    } finally {
      // The input stream is closed whether splitting succeeded or failed.
      CoreHelper.closeInputStream(inputStream);
    }

    return newSplitCounter;
  } // end private static int doDemultiplexerSplitting(

	/**
	 * Appends one workflow part to workflowParts: a copy of the start module, optionally preceded
	 * by the ajax jump module, followed by copies of the modules reached by following out ids from
	 * objectOutKey. The walk stops at a loop begin or end (adding a frame module), at a
	 * Demultiplexer, Splitter or Task Generator, at a module without out ids, when the first
	 * target reappears in a part of more than two entries, or when no module has the current id.
	 * Returns splitCounter, plus one when a split copy was made.
	 */
	private static int addOneWorkflowPart(WorkflowData workflowData,
			RuntimeWorkflowModuleData startModuleData,
			RuntimeWorkflowModuleData ajaxJumpModuleData,
			String objectOutKey,
			Vector<Vector<RuntimeWorkflowModuleData>> workflowParts,
			WorkflowFrameModulesContainer workflowFrameModulesContainer,
			String parmInputFileName, int splitCounter, boolean isResume, String wfThreadName,
			boolean isSynchronousExecMode, boolean watchOrTestWorkflowMode, int totalIterations,
			int iterator) throws VelnonexException {
		String startModuleName = startModuleData.getModuleName();
		Tracer.debug("addOneWorkflowPart(... objectOutKey=" + objectOutKey + ", startModuleName=" + startModuleName
				+ ", parmInputFileName=" + parmInputFileName + ", splitCounter=" + splitCounter + ", isResume=" + isResume
				+ ")");

		int newSplitCounter = splitCounter;

		Vector<WorkflowModuleData> moduleVector = workflowData.getModuleList();
		Vector<RuntimeWorkflowModuleData> oneWorkflowPart = new Vector<RuntimeWorkflowModuleData>();
		// Kept to detect a walk that comes back to the first target.
		String originalObjectOutKey = objectOutKey;
		if (Tracer.isDebugEnabled())
			Tracer.debug("addOneWorkflowPart: originalObjectOutKey=" + originalObjectOutKey);

		RuntimeWorkflowModuleData copyModuleData = startModuleData.copy();

		// With an input file and a splitCounter other than -1, the message is copied to a new
		// split file, so this part has its own file. Example: splitCounter 2 creates a name
		// containing '_split2_' and returns 3.
		if (StringUtil.isSet(parmInputFileName)) {
			// a split counter of -1 keeps the input file name unchanged,
			// otherwise a copy of the message gets a unique split file name

			if (newSplitCounter != -1) {
				String splittingFileName = getSplittingFileName(parmInputFileName, newSplitCounter);
				newSplitCounter++;

				CoreHelper.copyWFExecutionMessage(parmInputFileName, splittingFileName, wfThreadName,
						isSynchronousExecMode);

				// set input file name
				copyModuleData.setInputFileName(splittingFileName);
			} else {
				copyModuleData.setInputFileName(parmInputFileName);
			}

		}
		// Iteration data is set only when both values are non-zero. The callers here pass 1/1,
		// except for split messages, which pass the node count and position.
		if (!(iterator == 0 || totalIterations == 0)) {

			copyModuleData.setIterator(iterator);
			copyModuleData.setTotalIterations(totalIterations);
			Tracer.debug("copy module data iteration" + copyModuleData.getIterator());
			Tracer.debug("copy module data total iterations" + copyModuleData.getTotalIterations());
		}

		if (Tracer.isDebugEnabled())
			Tracer.debug("addOneWorkflowPart: inputFileName=" + copyModuleData.getInputFileName());

		// add ajaxjump workflowModuleData if necessary
		if (ajaxJumpModuleData != null) {
			// The jump module gets the same input file as the start module and is placed first in
			// the part.
			RuntimeWorkflowModuleData copyAjaxJumpModuleData = ajaxJumpModuleData.copy();

			copyAjaxJumpModuleData.setInputFileName(copyModuleData.getInputFileName());

			oneWorkflowPart.add(copyAjaxJumpModuleData);

			if (Tracer.isDebugEnabled())
				Tracer.debug("addOneWorkflowPart: add ajax jump module data ...");
		}
		oneWorkflowPart.add(copyModuleData);

		// '0' is the stop marker set below; the walk follows one out id at a time.
		while (!objectOutKey.equals("0")) {
			// Loop frames take precedence over the module lookup: reaching a loop begin or end
			// closes the part with a frame module, and handling continues from that frame.
			if (checkLoopBeginAndAddToOneWorkflowPart(workflowFrameModulesContainer, oneWorkflowPart,
					objectOutKey)) {
				if (Tracer.isDebugEnabled())
					Tracer.debug("addOneWorkflowPart: begin of loop found, break here ... -1");
				break;
			}
			if (workflowFrameModulesContainer.isLoopOutputModule(objectOutKey)) {

				if (Tracer.isDebugEnabled())
					Tracer.debug("addOneWorkflowPart: end of loop found (moduleId=" + objectOutKey
							+ "), break here ... -1");
				addLoopEndModuleToOneWorkflowPart(oneWorkflowPart, objectOutKey);
				break;
			}

			int noModuleFoundCnt = 0;

			// One pass over the module list can follow several hops, because objectOutKey changes
			// inside the loop and later modules are compared with the new id. Modules earlier in
			// the list are found on the next pass of the while loop.
			for (int mCnt = 0; mCnt < moduleVector.size(); mCnt++) {

				if (checkLoopBeginAndAddToOneWorkflowPart(workflowFrameModulesContainer, oneWorkflowPart,
						objectOutKey)) {
					if (Tracer.isDebugEnabled())
						Tracer.debug("addOneWorkflowPart: begin of loop found, break here ... -2");
					break;
				}
				if (workflowFrameModulesContainer.isLoopOutputModule(objectOutKey)) {
					if (Tracer.isDebugEnabled())
						Tracer.debug("addOneWorkflowPart: end of loop found (moduleId=" + objectOutKey
								+ "), break here ... -2");
					addLoopEndModuleToOneWorkflowPart(oneWorkflowPart, objectOutKey);
					break;
				}
				WorkflowModuleData mData = moduleVector.elementAt(mCnt);

				if (mData.getModuleId().equals(objectOutKey)) {
					// The part holds the objects returned by copy() for the module data and its
					// property handler, not the module list entries themselves.
					WorkflowModuleData copyMData = mData.copy();

					if (mData.getWFModulePropertyHandler() != null) {
						copyMData.setWFModulePropertyHandler(mData.getWFModulePropertyHandler()
								.copy());
						if (Tracer.isDebugEnabled())
							Tracer.debug("addOneWorkflowPart: create moduleData.newInstance and WFModulePropertyHandler.copy ...");
					}

					oneWorkflowPart.add(new RuntimeWorkflowModuleData(copyMData));

					// Demultiplexer, Splitter and Task Generator modules end the part, as its last
					// entry.
					if (mData.getPluginName().equals("Demultiplexer") || mData.getPluginName().equals("Splitter")
							|| mData.getPluginName().equals("Task Generator")) {
						if (Tracer.isDebugEnabled())
							Tracer.debug("addOneWorkflowPart: Demultiplexer/Splitter/taskGenerator found, stop here");
						objectOutKey = "0";
						break;
					} else if (oneWorkflowPart.size() > 2 && mData.getModuleId().equals(originalObjectOutKey)
							&& ajaxJumpModuleData == null) {
						if (Tracer.isDebugEnabled())
							Tracer.debug("addOneWorkflowPart: endless loop for originalObjectOutKey ... break here");
						objectOutKey = "0";
						break;
					} else if (mData.getModuleOutIds().isEmpty()) {
						if (Tracer.isDebugEnabled())
							Tracer.debug("addOneWorkflowPart: moduleOutIds.size()==0 ... break here");
						objectOutKey = "0";
						break;
					} else {
						// Only the first key of the out id table is followed. A module with
						// several outputs continues along whichever key the Hashtable enumerates
						// first.
						Enumeration<String> outKeys = mData.getModuleOutIds().keys();
						if (outKeys.hasMoreElements()) {
							objectOutKey = outKeys.nextElement();
							if (Tracer.isDebugEnabled())
								Tracer.debug("addOneWorkflowPart: search for new objectOutKey = " + objectOutKey);
						}
					}

				} else {
					// A pass without any match means objectOutKey is not a module id, and the
					// check after the loop ends the walk.
					noModuleFoundCnt++;
				}
			}

			// no modules found - break while
			if (noModuleFoundCnt == moduleVector.size()) {
				if (Tracer.isDebugEnabled())
					Tracer.debug("addOneWorkflowPart: no modules found, break here ...");
				break;
			}

		}

		// on resume the start module is put in front of the workflow part
		// once more
		if (isResume) {
			// The same copy object is inserted at position 0, so a resumed part lists the start
			// module twice.
			oneWorkflowPart.insertElementAt(copyModuleData, 0);
		}

		workflowParts.add(oneWorkflowPart);

		if (Tracer.isDebugEnabled())
			Tracer.debug("addOneWorkflowPart: found number of modules=" + oneWorkflowPart.size()
					+ " in this workflowPart ...  return splitCounter=" + newSplitCounter);

		return newSplitCounter;

	}

	/**
	 * Returns true after adding a frame-begin module when objectOutKey is a loop input module. The
	 * frame module gets that loop's moduleType and uses the key as its id.
	 */
	private static boolean checkLoopBeginAndAddToOneWorkflowPart(
			WorkflowFrameModulesContainer workflowFrameModulesContainer,
			Vector<RuntimeWorkflowModuleData> oneWorkflowPart,
			String objectOutKey) {
		String moduleType = workflowFrameModulesContainer
				.getModuleTypeOfLoopInputModule(objectOutKey);
		if (moduleType == null) {
			return false;
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("checkLoopBegin: objectOutKey=" + objectOutKey + " found");
		}
		addLoopBeginModuleToOneWorkflowPart(oneWorkflowPart, objectOutKey, moduleType);
		return true;

	}

	private static void addLoopBeginModuleToOneWorkflowPart(
			Vector<RuntimeWorkflowModuleData> oneWorkflowPart, String objectOutKey,
			String moduleType) {
		// add the loop module; its moduleId is the objectOutKey of the
		// loop input module
		WorkflowModuleData loopModuleData = WorkflowModuleData.createModuleDataForFrame(
				moduleType, objectOutKey, WorkflowModuleData.FrameBeginOrEndSuffix.BEGIN);
		oneWorkflowPart.add(new RuntimeWorkflowModuleData(loopModuleData));
	}

	/**
	 * The end frame always gets the type 'endLoop', whatever kind of loop it closes.
	 */
	private static void addLoopEndModuleToOneWorkflowPart(
			Vector<RuntimeWorkflowModuleData> oneWorkflowPart, String objectOutKey) {
		// the moduleId of the loop end module is the objectOutKey of the
		// loop output module
		WorkflowModuleData loopModuleData = WorkflowModuleData.createModuleDataForFrame("endLoop",
				objectOutKey, WorkflowModuleData.FrameBeginOrEndSuffix.END);
		oneWorkflowPart.add(new RuntimeWorkflowModuleData(loopModuleData));

	}

	/**
	 * returns exactly ONE workflowPart, starting with the inputConnector and
	 * continuing at nextObjectId
	 * 
	 * @param workflowData
	 * @param inputConnector
	 * @param nextObjectId
	 * @param workflowFrameModulesContainer
	 * @param parmInputFileName
	 * @param wfThreadName
	 * @param isSynchronousExecMode
	 * @param watchOrTestWorkflowMode
	 * @return
	 * @throws VelnonexException
	 */
	public static Vector<Vector<RuntimeWorkflowModuleData>> getNextWorkflowPartError(WorkflowData workflowData,
			RuntimeWorkflowModuleData inputConnector, String nextObjectId,
			WorkflowFrameModulesContainer workflowFrameModulesContainer,
			String parmInputFileName, String wfThreadName, boolean isSynchronousExecMode,
			boolean watchOrTestWorkflowMode)
			throws VelnonexException {
		// Builds exactly one part from inputConnector to nextObjectId, keeping parmInputFileName
		// as the input. An id that is neither a module nor a loop frame gives a part with only the
		// start module.
		String moduleId = inputConnector.getModuleId();
		String workflowName = "";
		if (workflowData != null) {
			workflowName = workflowData.getWorkflowName();
		}

		Vector<Vector<RuntimeWorkflowModuleData>> workflowParts = new Vector<Vector<RuntimeWorkflowModuleData>>();
		if (Tracer.isDebugEnabled())
			Tracer.debug("getNextWorkflowPartError(workflowName=" + workflowName
					+ ", moduleId=" + moduleId + ", nextObjectId=" + nextObjectId + " ...)");

		addOneWorkflowPart(workflowData, inputConnector, null, nextObjectId, workflowParts,
				workflowFrameModulesContainer, parmInputFileName, -1, false, wfThreadName,
				isSynchronousExecMode, watchOrTestWorkflowMode, 1, 1);

		return workflowParts;

	}

	/**
	 * returns the workflowParts "downstream" of the inputConnector, or of the
	 * ajax jump target module if ajaxJumpWorkflowNameAndModuleNameAndModuleId
	 * is set
	 * 
	 * @param workflowEngine
	 * @param workflowData
	 * @param inputConnector
	 * @param workflowFrameModulesContainer
	 * @param parmInputFileName
	 * @param ajaxJumpWorkflowNameAndModuleNameAndModuleId
	 * @param wfThreadName
	 * @param isSynchronousExecMode
	 * @param watchOrTestWorkflowMode
	 * @return
	 * @throws VelnonexException if the ajax jump target module is not found
	 */
	public static Vector<Vector<RuntimeWorkflowModuleData>> getNextWorkflowPart(IBISWorkflowEngine workflowEngine,
			WorkflowData workflowData,
			RuntimeWorkflowModuleData inputConnector,
			WorkflowFrameModulesContainer workflowFrameModulesContainer,
			String parmInputFileName, String ajaxJumpWorkflowNameAndModuleNameAndModuleId,
			String wfThreadName, boolean isSynchronousExecMode, boolean watchOrTestWorkflowMode)
			throws VelnonexException {

		// When an ajax jump is given, the parts start at the jump target module, and
		// inputConnector becomes the leading ajax jump entry of each part.
		RuntimeWorkflowModuleData firstModule = null;

		RuntimeWorkflowModuleData ajaxJumpModuleData = null;

		if (ajaxJumpWorkflowNameAndModuleNameAndModuleId != null) {
			if (Tracer.isDebugEnabled())
				Tracer.debug("getNextWorkflowPart: ajaxJumpWorkflowNameAndModuleNameAndModuleId="
						+ ajaxJumpWorkflowNameAndModuleNameAndModuleId);

			String ajaxJumpModuleId = IBISFileHandler.getModuleIdFromFileName(ajaxJumpWorkflowNameAndModuleNameAndModuleId);
			WorkflowModuleData firstModuleData = workflowEngine
					.getModuleDataForWorkflowAndModuleId(workflowData.getWorkflowName(),
							ajaxJumpModuleId, false, null);
			if (firstModuleData == null) {
				if (Tracer.isDebugEnabled())
					Tracer.debug("getNextWorkflowPart: ajax jump moduleData not found ...");
				// The error reports the text after the first comma, or the whole string when there
				// is no comma.
				int index = ajaxJumpWorkflowNameAndModuleNameAndModuleId.indexOf(",");
				String ajaxJumpModuleNameAndId;
				if (index != -1)
					ajaxJumpModuleNameAndId = ajaxJumpWorkflowNameAndModuleNameAndModuleId
							.substring(index + 1,
									ajaxJumpWorkflowNameAndModuleNameAndModuleId.length());
				else
					ajaxJumpModuleNameAndId = ajaxJumpWorkflowNameAndModuleNameAndModuleId;

				throw new VelnonexException("WrongAjaxJumpConfigurationMissingModule", ajaxJumpModuleNameAndId);
			}
			// set new start module
			firstModule = new RuntimeWorkflowModuleData(firstModuleData);
			ajaxJumpModuleData = inputConnector;

			if (Tracer.isDebugEnabled())
				Tracer.debug("getNextWorkflowPart: ajax jump moduleData found ...");
		}

		if (firstModule == null)
			firstModule = inputConnector;

		Vector<Vector<RuntimeWorkflowModuleData>> returnVector = new Vector<Vector<RuntimeWorkflowModuleData>>();

		if (workflowData == null) {
			Tracer.warn("getNextWorkflowPart: workflowData is null");
			return returnVector;
		}
		if (Tracer.isDebugEnabled())
			Tracer.debug("getNextWorkflowPart: workflowName="
					+ workflowData.getWorkflowName() + ", moduleId="
					+ firstModule.getModuleId());

		// The start module must be in workflowData; otherwise a warning is logged and no part is
		// returned.
		WorkflowModuleData foundModuleData = IBISWorkflowEngine
				.getCompleteModuleDataForWorkflow(workflowData,
						firstModule.getModuleName(), firstModule.getModuleId());

		if (foundModuleData == null) {
			Tracer.warn("getNextWorkflowPart: moduleData not found for module '"
					+ firstModule.getModuleName() + "', id: " + firstModule.getModuleId());
			return returnVector;
		}
		// Out ids collected here are deduplicated as keys before parts are built.
		Hashtable<String, String> objectOutKeyTable = new Hashtable<String, String>();
		Hashtable<String, I_WorkflowTransition> moduleOutIdsTable = foundModuleData.getModuleOutIds();

		Enumeration<String> outKeys = moduleOutIdsTable.keys();
		while (outKeys.hasMoreElements()) {
			String tObjectOutKey = outKeys.nextElement();
			if (Tracer.isDebugEnabled())
				Tracer.debug("getNextWorkflowPart: found tObjectOutKey=" + tObjectOutKey);

			// Collects this out id, plus any Multiplexer or Joiner the start module connects to.
			// Loop frame ids get their parts directly below.
			findNextModuleForWorkflowPart(workflowData.getModuleList(),
					firstModule.getModuleId(),
					tObjectOutKey, objectOutKeyTable, moduleOutIdsTable);

			if (workflowFrameModulesContainer.isLoopInputModule(tObjectOutKey)) {
				if (Tracer.isDebugEnabled())
					Tracer.debug("getNextWorkflowPart: loop begin found ...");
				addOneWorkflowPart(workflowData, firstModule, ajaxJumpModuleData, tObjectOutKey,
						returnVector, workflowFrameModulesContainer, parmInputFileName, -1, false, wfThreadName,
						isSynchronousExecMode, watchOrTestWorkflowMode, 1, 1);
			}
			if (workflowFrameModulesContainer.isLoopOutputModule(tObjectOutKey)) {
				if (Tracer.isDebugEnabled())
					Tracer.debug("getNextWorkflowPart: loop end found ...");
				addOneWorkflowPart(workflowData, firstModule, ajaxJumpModuleData, tObjectOutKey,
						returnVector, workflowFrameModulesContainer, parmInputFileName, -1, false, wfThreadName,
						isSynchronousExecMode, watchOrTestWorkflowMode, 1, 1);
			}
		}

		if (Tracer.isDebugEnabled())
			Tracer.debug("getNextWorkflowPart: found objectOutKeyTable.size()=" + objectOutKeyTable.size());
		// Each collected out id yields one part, in Hashtable enumeration order before sorting.
		Enumeration<String> xkeys = objectOutKeyTable.keys();
		while (xkeys.hasMoreElements()) {
			String objectOutKey = xkeys.nextElement();
			addOneWorkflowPart(workflowData, firstModule, ajaxJumpModuleData, objectOutKey,
					returnVector, workflowFrameModulesContainer, parmInputFileName, -1, false, wfThreadName,
					isSynchronousExecMode, watchOrTestWorkflowMode, 1, 1);
		}

		// Parts whose second entry is a Multiplexer are moved to the front.
		sortWorkflowPartsBeforeProcessing(returnVector);

		if (Tracer.isDebugEnabled())
			Tracer.debug("getNextWorkflowPart: found number of workflowParts =" + returnVector.size());

		return returnVector;

	}

	/**
	 * Rebuilds the parent of copyElement as the root of splitDocument, with the parent's qualified
	 * name, attributes and namespace, containing only a copy of copyElement; siblings are not
	 * copied. Example: one '<order>' selected from '<orders>' with three children yields
	 * '<orders>' holding just that order. copyElement must have a parent element.
	 */
	public static void splitRootElement(Document splitDocument, Element copyElement) {
		Element rootCopyElement = copyElement.getParent();
		Element tmpElement = splitDocument.addElement(rootCopyElement.getQName().getQualifiedName());
		tmpElement.appendAttributes(rootCopyElement);
		tmpElement.add(rootCopyElement.getQName().getNamespace());
		tmpElement.add(copyElement.createCopy());
	}

	/**
	 * returns a unique file name for a split part of the input file; an
	 * existing split suffix of the input file name is replaced
	 * 
	 * @param parmInputFileName
	 * @param newSplitCounter
	 * @return
	 */
	public static String getSplittingFileName(String parmInputFileName, int newSplitCounter) {
		// Example: 'in' becomes 'in_split3_' followed by the shared counter and the current
		// milliseconds, with no separator between them. 'in7_split0_123' matches the split
		// pattern, so its old suffix is replaced, giving 'in7_split3_...'. 'msg_split0_5' does not
		// match, because no digit precedes '_split', and gets a second suffix appended.
		String splittingFileName = null;
		Matcher matcher = parmInputFileName.endsWith("_vm")
				? DEMUX_SPLIT_VARIABLE_MAPPING_FILENAME_PATTERN.matcher(parmInputFileName)
				: DEMUX_SPLIT_FILENAME_PATTERN.matcher(parmInputFileName);

		if (!matcher.find()) {
			splittingFileName = parmInputFileName + "_split" + newSplitCounter + "_" + uniqueSplitCounter.incrementAndGet()
					+ System.currentTimeMillis();
		} else {
			// Everything from the first '_split' on is dropped before the new suffix is added.
			splittingFileName = parmInputFileName.substring(0, parmInputFileName.indexOf("_split"))
					+ "_split" + newSplitCounter + "_"
					+ uniqueSplitCounter.incrementAndGet() + System.currentTimeMillis();
		}
		return splittingFileName;
	}

	/**
	 * handle multiple inputs for one module -> adds an endLoop module for
	 * every loop output module connected to moduleId
	 */	
	public static void getInputModulesForMultiplexerFromEndLoops(
			Vector<WorkflowModuleData> returnModuleDataVector, String moduleId,
			WorkflowFrameModulesContainer workflowFrameModulesContainer) {
		// Adds one endLoop end-frame module for each loop output module with a connection to
		// moduleId, compared ignoring case. The frame id is that loop output module's key, and the
		// entries are added to the caller's vector.
		if (Tracer.isDebugEnabled())
			Tracer.debug("getInputModulesForMultiplexerFromEndLoops(...)");

		Set<Map.Entry<String, Element>> entries = workflowFrameModulesContainer
				.getLoopModuleOutputList().entrySet();
		for (Map.Entry<String, Element> entry : entries) {
			Element workflowModuleElement = entry.getValue();
			if (workflowModuleElement != null) {
				List<Element> loopOutputModules = workflowModuleElement
						.elements("Connection");
				for (Element element : loopOutputModules) {
					String foundModuleId = element
							.attributeValue("moduleOutId");
					if (foundModuleId.equalsIgnoreCase(moduleId)) {
						String moduleIdKey = entry.getKey();
						if (Tracer.isDebugEnabled())
							Tracer.debug("getInputModulesForMultiplexerFromEndLoops: endLoop found for moduleIdKey="
									+ moduleIdKey);
						String moduleType = "endLoop";
						WorkflowModuleData loopModuleData = WorkflowModuleData
								.createModuleDataForFrame(moduleType,
										moduleIdKey,
										WorkflowModuleData.FrameBeginOrEndSuffix.END);
						returnModuleDataVector.add(loopModuleData);
					}
				}
			}
		}
	}

/**
 * handle multiple inputs for one module -> search for BeginIf module
 */
	public static void getInputModulesForMultiplexerFromBeginIf(
			Vector<WorkflowModuleData> returnModuleDataVector, String moduleId,
			WorkflowFrameModulesContainer workflowFrameModulesContainer) {
		// Same search over the loop input modules: each one with a connection to moduleId adds a
		// begin frame of type 'If', whatever loop type that module has.
		if (Tracer.isDebugEnabled())
			Tracer.debug("getInputModulesForMultiplexerFromBeginIf(...)");

		Set<Map.Entry<String, Element>> entries = workflowFrameModulesContainer
				.getLoopModuleInputList().entrySet();
		for (Map.Entry<String, Element> entry : entries) {
			Element workflowModuleElement = entry.getValue();
			if (workflowModuleElement != null) {
				List<Element> loopOutputModules = workflowModuleElement
						.elements("Connection");
				for (Element element : loopOutputModules) {
					String foundModuleId = element
							.attributeValue("moduleOutId");
					if (foundModuleId.equalsIgnoreCase(moduleId)) {
						String moduleIdKey = entry.getKey();
						if (Tracer.isDebugEnabled())
							Tracer.debug("getInputModulesForMultiplexerFromStartIf: beginIf found for moduleIdKey="
									+ moduleIdKey);
						String moduleType = "If";
						WorkflowModuleData loopModuleData = WorkflowModuleData
								.createModuleDataForFrame(moduleType,
										moduleIdKey,
										WorkflowModuleData.FrameBeginOrEndSuffix.BEGIN);
						returnModuleDataVector.add(loopModuleData);
					}
				}
			}
		}
	}

   private static void debugWorkflowParts(Vector<Vector<RuntimeWorkflowModuleData>> workflowParts)
   {
      // Each line has the form '<part index>:<position>' followed by the module name and id.
      // Nothing is printed unless debug logging is on.
      if (Tracer.isDebugEnabled())
      {
         for (int nbWFParts = 0; nbWFParts < workflowParts.size(); nbWFParts++)
         {
            Vector<RuntimeWorkflowModuleData> oneWFPart = workflowParts
                  .elementAt(nbWFParts);
            for (int oneWFPartCnt = 0; oneWFPartCnt < oneWFPart.size(); oneWFPartCnt++)
            {
               RuntimeWorkflowModuleData rData = oneWFPart.elementAt(oneWFPartCnt);
               WorkflowModuleData mData = rData.getModuleData();
               if (Tracer.isDebugEnabled())
                  Tracer.debug(nbWFParts + ":" + oneWFPartCnt + " moduleName=" + mData.getModuleName() + ", moduleId="
                        + mData.getModuleId());
            }
         }
      }
   }

   private static void sortWorkflowPartsByProcessingOrder(Vector<Vector<RuntimeWorkflowModuleData>> workflowParts,
         TreeMap<Integer, Vector<String>> processingOrderList)
   {
      // Groups parts by the id of their second entry, the first module after the start, and
      // rebuilds workflowParts in ascending processing order. Parts for modules without an order
      // get order 1, which is added to the caller's processingOrderList; parts with fewer than two
      // entries are not put back. Example: parts P1 and P3 to module 5 and P2 to module 7, with 7
      // at order 2, come out as P1, P3, P2.
      if (Tracer.isDebugEnabled())
         Tracer.debug("sortWorkflowPartsByProcessingOrder: workflowParts.size()=" + workflowParts.size());
      if (Tracer.isDebugEnabled())
         Tracer.debug("--- workflowParts before processing order sorting ---");
      debugWorkflowParts(workflowParts);
      Hashtable<String, Integer> processingOrderModuleList = new Hashtable<String, Integer>();
      Hashtable<String, Vector<RuntimeWorkflowModuleData>> processingOrderWorkflowPartList = new Hashtable<String, Vector<RuntimeWorkflowModuleData>>();
      Hashtable<String, Vector<Vector<RuntimeWorkflowModuleData>>> processingOrderWorkflowPartSplittingList = new Hashtable<String, Vector<Vector<RuntimeWorkflowModuleData>>>();
      Iterator<Integer> keys = processingOrderList.keySet().iterator();
      while (keys.hasNext())
      {
         Integer processingOrder = keys.next();
         Vector<String> moduleIdList = processingOrderList.get(processingOrder);
         for (int x = 0; x < moduleIdList.size(); x++)
         {
            String moduleId = moduleIdList.elementAt(x);
            if (Tracer.isDebugEnabled())
               Tracer.debug("Debug: processingOrder=" + processingOrder + ", moduleId=" + moduleId);
            processingOrderModuleList.put(moduleId, processingOrder);
         }
      }
      for (int nbWFParts = 0; nbWFParts < workflowParts.size(); nbWFParts++)
      {
         Vector<RuntimeWorkflowModuleData> oneWFPart = workflowParts
               .elementAt(nbWFParts);
         if (oneWFPart.size() > 1)
         {
            RuntimeWorkflowModuleData rData = oneWFPart.elementAt(1);
            String moduleId = rData.getModuleId();
            if (Tracer.isDebugEnabled())
               Tracer.debug("Add moduleId=" + moduleId + " to processingOrderWorkflowPartList");
            // A second part for the same module, as produced by splitting, starts a list that
            // keeps every part for that module in arrival order.
            if (processingOrderWorkflowPartList.get(moduleId) != null)
            // special case - current splitting module already inside a WF-part
            {
               if (Tracer.isDebugEnabled())
                  Tracer.debug("Add splitting workflow part ...");
               Vector<Vector<RuntimeWorkflowModuleData>> splittingWorkflowPartList = processingOrderWorkflowPartSplittingList
                     .get(moduleId);
               if (splittingWorkflowPartList == null)
               {
                  splittingWorkflowPartList = new Vector<Vector<RuntimeWorkflowModuleData>>();
                  splittingWorkflowPartList.add(processingOrderWorkflowPartList.get(moduleId));
               }
               splittingWorkflowPartList.add(oneWFPart);
               processingOrderWorkflowPartSplittingList.put(moduleId, splittingWorkflowPartList);
            }
            processingOrderWorkflowPartList.put(moduleId, oneWFPart);
            if (processingOrderModuleList.get(moduleId) == null)
            {
               if (Tracer.isDebugEnabled())
                  Tracer.debug("And add moduleId=" + moduleId + " with default to processingOrderList");
               processingOrderModuleList.put(moduleId, 1);
               Integer key = new Integer("1");
               Vector<String> moduleIdList = processingOrderList.get(key);
               if (moduleIdList == null)
               {
                  moduleIdList = new Vector<String>();
               }
               moduleIdList.add(moduleId);
               processingOrderList.put(key, moduleIdList);
            }
         }
         else
         {
            if (Tracer.isDebugEnabled())
               Tracer.debug("oneWFPart.size() < 2 ...");
         }
      }
      // From here on, parts are taken only from the maps, which is why parts with fewer than two
      // entries do not return.
      workflowParts.clear();
      // now prepare the workflowParts-vector
      keys = processingOrderList.keySet().iterator();
      while (keys.hasNext())
      {
         Integer processingOrder = keys.next();
         Vector<String> moduleIdList = processingOrderList.get(processingOrder);
         for (int x = 0; x < moduleIdList.size(); x++)
         {
            String moduleId = moduleIdList.elementAt(x);
            if (Tracer.isDebugEnabled())
               Tracer.debug("Prepare response: found moduleId=" + moduleId);
            if (processingOrderWorkflowPartList.get(moduleId) != null)
            {
               if (Tracer.isDebugEnabled())
                  Tracer.debug("Prepare response: processingOrder=" + processingOrder + ", moduleId=" + moduleId);
               Vector<Vector<RuntimeWorkflowModuleData>> splittingWorkflowPartList = processingOrderWorkflowPartSplittingList
                     .get(moduleId);
               if (splittingWorkflowPartList != null)
               {
                  if (Tracer.isDebugEnabled())
                     Tracer.debug("Process splitting workflow parts ... splittingWorkflowPartList.size()="
                           + splittingWorkflowPartList.size());
                  for (int y = 0; y < splittingWorkflowPartList.size(); y++)
                  {
                     workflowParts.add(splittingWorkflowPartList.get(y));
                  }
               }
               else
               {
                  workflowParts.add(processingOrderWorkflowPartList.get(moduleId));
               }
            }
            else
            {
               if (Tracer.isDebugEnabled())
                  Tracer.debug("Prepare response: moduleId=" + moduleId + " not in workflowParts list");
            }
         }
      }
      if (Tracer.isDebugEnabled())
         Tracer.debug("--- workflowParts after processing order sorting ---");
      debugWorkflowParts(workflowParts);
   }

   /**
    * Moves every part whose second entry is a Multiplexer to the front, the most recently moved
    * one first. Example: [A, M1, B, M2] becomes [M1, A, B, M2] and then [M2, M1, A, B]. The
    * recursion restarts the scan after the moved part's old index, because everything up to it has
    * shifted by one.
    */
   private static void sortWorkflowPartsBeforeProcessingRecursive(Vector<Vector<RuntimeWorkflowModuleData>> workflowParts, int sortStartIndex)
   {
      if (Tracer.isDebugEnabled())
         Tracer.debug("sortWorkflowPartsBeforeProcessingRecursive(...sortStartIndex=" + sortStartIndex + ")");
      if ((sortStartIndex + 1) > workflowParts.size())
      {
         if (Tracer.isDebugEnabled())
            Tracer.debug("(sortStartIndex+1) > workflowParts.size() ... return");
         return;
      }
      for (int nbWFParts = (sortStartIndex + 1); nbWFParts < workflowParts.size(); nbWFParts++)
      {
         Vector<RuntimeWorkflowModuleData> oneWFPart = workflowParts
               .elementAt(nbWFParts);
         if (oneWFPart.size() > 1)
         {
            RuntimeWorkflowModuleData rData = oneWFPart.elementAt(1);
            WorkflowModuleData mData = rData.getModuleData();
            if ((mData.getPluginName().equals("Multiplexer")))
            {
               if (Tracer.isDebugEnabled())
                  Tracer.debug("Set WF-part with Mux=" + rData.getModuleName() + " on the top of the queue ... nbWFParts="
                        + nbWFParts);
               workflowParts.removeElementAt(nbWFParts);
               workflowParts.insertElementAt(oneWFPart, 0);
               sortWorkflowPartsBeforeProcessingRecursive(workflowParts, nbWFParts);
               return;
            }
         }
      }
   }

   /**
    * Debug output shows the parts before and after the Multiplexer-first reordering.
    */
   private static void sortWorkflowPartsBeforeProcessing(Vector<Vector<RuntimeWorkflowModuleData>> workflowParts)
   {
      if (Tracer.isDebugEnabled())
         Tracer.debug("sortWorkflowPartsBeforeProcessing workflowParts.size()=" + workflowParts.size());
      if (Tracer.isDebugEnabled())
         Tracer.debug("--- workflowParts before sorting ---");
      debugWorkflowParts(workflowParts);
      sortWorkflowPartsBeforeProcessingRecursive(workflowParts, 0);
      if (Tracer.isDebugEnabled())
         Tracer.debug("--- workflowParts after sorting ---");
      debugWorkflowParts(workflowParts);
   }

   /**
    * Records in objectOutKeyTable every module that the start module moduleId connects to and that
    * is either nextModuleId or any Multiplexer or Joiner. The start module itself is never
    * recorded, and repeated calls add nothing for keys already present.
    */
   private static void findNextModuleForWorkflowPart(Vector<WorkflowModuleData> moduleVector, String moduleId,
         String nextModuleId, Hashtable<String, String> objectOutKeyTable, Hashtable<String, I_WorkflowTransition> moduleOutIdsTable)
   {
      for (int tCnt = 0; tCnt < moduleVector.size(); tCnt++)
      {
         WorkflowModuleData tData = moduleVector.elementAt(tCnt);
         if (tData.getModuleId().equals(nextModuleId) || (tData.getPluginName().equals("Multiplexer"))
               || (tData.getPluginName().equals("Joiner")))
         {
            String objectOutKey = tData.getModuleId();
            I_WorkflowTransition wmt = moduleOutIdsTable.get(objectOutKey);
            // Only modules present in the start module's out id table qualify, so an unconnected
            // Multiplexer or Joiner is not recorded.
            if (wmt != null && moduleId.equals(objectOutKey) == false)
            {
               if (Tracer.isDebugEnabled())
                  Tracer.debug("findNextModuleForWorkflowPart: moduleName=" + tData.getModuleName() + ", moduleId="
                        + tData.getModuleId() + ", nextModuleId=" + nextModuleId + ", input=" + tData.getInput()
                        + ", pluginName=" + tData.getPluginName() + "---> Set objectOutKey=" + objectOutKey);
               objectOutKeyTable.put(objectOutKey, "");
            }
         }
      }
   }

   /**
    * Evaluates a watch mode condition string for a module against the message stored under
    * inputFileName. A null, empty or '@@@=@@@' condition yields false. A missing or non-XML input
    * file leaves the document null.
    */
   public static boolean checkWatchModeConfigurationForModule(String watchModeConfiguration, String inputFileName,
         WorkflowData workflowData, IBISPropertyHandler moduleProperties, IBISPropertyHandler workflowSystemProperties)
   {

      if (Tracer.isDebugEnabled())
         Tracer.debug("checkWatchModeConfigurationForModule(watchModeConfiguration=" + watchModeConfiguration
               + ", inputFileName=" + inputFileName + ", moduleProperties=" + moduleProperties + " ... )");
      if (watchModeConfiguration != null && !watchModeConfiguration.equals("")
            && !watchModeConfiguration.equals("@@@=@@@"))
      {
         Document inputDocument = getInputDocument(inputFileName);
         return checkWatchModeConfigurationForModule(watchModeConfiguration, inputDocument, workflowData, moduleProperties,
               workflowSystemProperties);
      }
      if (Tracer.isDebugEnabled())
         Tracer.debug("checkWatchModeConfigurationForModule: invalid condition ... return false");
      return false;
   }

   private static Document getInputDocument(String inputFileName)
   {
      if (StringUtil.isSet(inputFileName))
      {
         // try-with-resources closes the stream. Read or parse failures are logged when info
         // logging is enabled, and they give null.
         try (InputStream inputStream = IBISCore.getAACExecutionDataFacade().getWFExecutionInputStream(inputFileName);)
         {
            return XmlUtil.getDocument(inputStream);
         }
         catch (IOException e)
         {
            if (Tracer.isInfoEnabled())
               Tracer.info("Skip loading input document. Cannot get input document content!", e);
         }
         catch (VelnonexException e)
         {
            if (Tracer.isInfoEnabled())
               Tracer.info("Skip loading input document. Input document has no Xml content!", e);
         }
      }
      return null;
   }

   /**
    * Splits the condition into AND or OR parts the same way as the demultiplexer and evaluates
    * each through checkComplexConditions. Any exception is logged and yields false. Each part
    * starts from false, so an invalid last part (fewer than two fields or an empty element name)
    * leaves the result false, even if earlier parts passed under AND.
    */
   static boolean checkWatchModeConfigurationForModule(String watchModeConfiguration, Document inputDocument,
         WorkflowData workflowData, IBISPropertyHandler moduleProperties, IBISPropertyHandler workflowSystemProperties)
   {
      if (Tracer.isDebugEnabled())
         Tracer.debug("checkWatchModeConfigurationForModule(watchModeConfiguration=" + watchModeConfiguration
               + ", inputDocument=" + inputDocument + ", moduleProperties=" + moduleProperties + " ... )");
      boolean messageOKForModule = false;
      try
      {
         Map<String, String> namespaces = new HashMap<String, String>();
         // use module specific namespaces from module properties definition if available, otherwise generate global_namespaces map
         if (moduleProperties != null)
         {
            // Namespaces come from the module's namespacesMap when it is a MapProperty, and
            // otherwise from the input document. With null moduleProperties the map stays empty.
            IBISProperty namespaceProperty = moduleProperties.get("namespacesMap");
            if (namespaceProperty instanceof MapProperty)
            {
               namespaces = ((MapProperty)namespaceProperty).toMap();
            }
            else if (inputDocument != null) //check namespaces from the input if no MapProperty is available
            {
               NamespaceAware nsa = new NamespaceAware(XmlUtil.documentToInputStream(inputDocument));
               namespaces.putAll(nsa.getNamespacesByPrefix());
            }
         }
         if (Tracer.isDebugEnabled())
            Tracer.debug("Found namespaces=" + namespaces);
         boolean conditionANDFlag = true;
         List<String> andCondParts = StringUtil.explode("@@@AND@@@", watchModeConfiguration);
         List<String> orCondParts = StringUtil.explode("@@@OR@@@", watchModeConfiguration);
         List<String> condParts;
         if (andCondParts.size() >= orCondParts.size())
         {
            condParts = andCondParts;
         }
         else
         {
            condParts = orCondParts;
            conditionANDFlag = false;
         }
         if (Tracer.isDebugEnabled())
            Tracer.debug("andCondParts.size()=" + andCondParts.size() + ", orCondParts.size()=" + orCondParts.size()
                  + ", condParts.size()=" + condParts.size() + ", conditionANDFlag=" + conditionANDFlag);

         Document wfspDocument = null;
         // Parts are checked in order; under OR the first passing part ends the loop, and under
         // AND the first failing one does.
         for (int x = 0; x < condParts.size(); x++)
         {
            messageOKForModule = false;
            String tmpString = condParts.get(x);
            if (Tracer.isDebugEnabled())
               Tracer.debug("--->  " + x + ".) condition = " + tmpString);
            // format is <xmlElementName>@@@<condition>@@@<value>
            List<String> conditionArray = StringUtil.explode("@@@", tmpString);
            if (Tracer.isDebugEnabled())
               Tracer.debug("conditionArray.size() = " + conditionArray.size());
            // Parts need at least an element name and an operator; shorter parts are skipped.
            if (conditionArray.size() >= 2)
            {
               String xmlElementName = conditionArray.get(0);
               String condition = conditionArray.get(1);
               boolean isWFSPCondition = false;
               if (condition.startsWith("WFSP"))
               {
                  isWFSPCondition = true;
                  condition = condition.substring(4, condition.length());
               }
               String conditionValue = "";
               if (conditionArray.size() > 2)
                  conditionValue = conditionArray.get(2);
               if (Tracer.isDebugEnabled())
                  Tracer.debug("xmlElementName=" + xmlElementName + ", condition=" + condition + ", conditionValue="
                        + conditionValue + ", isWFSPCondition=" + isWFSPCondition);
               if (xmlElementName != null && !xmlElementName.equals(""))
               {
                  if (isWFSPCondition && wfspDocument == null)
                  {
                     wfspDocument = workflowSystemProperties.getDocument();
                  }
                  messageOKForModule = checkComplexConditions(workflowSystemProperties, namespaces, inputDocument, wfspDocument,
                        xmlElementName, condition, conditionValue, isWFSPCondition, workflowData.getXPathVersion()); 
                  if (conditionANDFlag == false && messageOKForModule == true)
                  {
                     if (Tracer.isDebugEnabled())
                        Tracer.debug("OR condition and messageOKForModule is true ... break-2 condition loop");
                     break;
                  }
                  if (conditionANDFlag == true && messageOKForModule == false)
                  {
                     if (Tracer.isDebugEnabled())
                        Tracer.debug("AND condition and messageOKForModule is false ... break-2 condition loop");
                     break;
                  }
               }
               else if (Tracer.isDebugEnabled())
                  Tracer.debug("xmlElementName not valid");
            }
         }
      }
      catch (VelnonexException e1)
      {
         Tracer.warn("VelnonexException ignored in checkWatchModeConfigurationForModule " + e1);
      }
      catch (Exception e)
      {
         Tracer.warn("Exception ignored in checkWatchModeConfigurationForModule " + e);
      }
      if (Tracer.isDebugEnabled())
         Tracer.debug("checkWatchModeConfigurationForModule: return=" + messageOKForModule);
      return messageOKForModule;
   }

}
