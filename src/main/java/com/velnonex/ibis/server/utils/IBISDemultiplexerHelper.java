package com.velnonex.ibis.server.utils;

import com.google.re2j.Pattern;
import com.velnonex.ibis.server.data.RuntimeWorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.WSDLMessageProperty;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitionFactory;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.wsdl.Part;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

public class IBISDemultiplexerHelper
{
    static final IBISTracer Tracer = IBISTracer.getTracer(IBISDemultiplexerHelper.class);

    private static final Pattern DEMUX_SPLIT_FILENAME_PATTERN =
        Pattern.compile("(.*)\\d(\\.\\d+)?_split\\d+_\\d+$");

    private static final Pattern DEMUX_SPLIT_VARIABLE_MAPPING_FILENAME_PATTERN =
        Pattern.compile("(.*)\\d(\\.\\d+)?_split\\d+_\\d+_vm$");

    private static AtomicInteger uniqueSplitCounter = new AtomicInteger();

    /**
     * Returns null when moduleId has no entry or its element has no Properties child; otherwise
     * returns a new handler filled from that child. moduleId must not be null, since Hashtable
     * rejects null keys.
     */
    public static IBISPropertyHandler getPropertyHandlerForLoopBegin(String moduleId,
    		Hashtable<String, Element> loopModuleInputList
    		)
    {
    	IBISPropertyHandler returnPH = null;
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
     * Builds the variable definitions visible in a scope: those of the resolved parent, or the
     * workflow's own when no parent result exists, overlaid with the scope's own definitions.
     * Always returns a new instance, never null.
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
		WorkflowVariableDefinitions scopeVariableDefinitions =
			(WorkflowVariableDefinitions) workflowFrameModulesContainer.getScopeVariableDefinitions().get(moduleParentScopeId);

		String currentParentScopeId =
			(String) workflowFrameModulesContainer.getScopeParentList().get(moduleParentScopeId);

		// A scope with no entry in the scope parent list inherits from its next enclosing error
		// scope instead.
		if (currentParentScopeId == null)
		{
			// search for the 'next' parentModule
			String nextParentScopeId =
				getNextParentScopeId(moduleParentScopeId, workflowFrameModulesContainer);

            if (Tracer.isDebugEnabled()) Tracer.debug("getVariableDefinitionsForScope: nextParentScopeId="+nextParentScopeId);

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

		// The parent's merged definitions come from the cache. On a miss, the parent's own parent
		// is resolved recursively instead, and the workflow definitions are the fallback when
		// there is none. Only scopes with their own definitions are cached, so a miss is normal
		// for scopes that define nothing.
		if (currentParentScopeId != null)
		{
            if (Tracer.isDebugEnabled()) Tracer.debug("getVariableDefinitionsForScope: currentParentScopeId="+currentParentScopeId);

			scopeParentVariableDefinitions =
				scopeVariableDefinitionsCacheList.get(currentParentScopeId);

			if (scopeParentVariableDefinitions == null)
			{
    			// search for the 'next' parentModule
    			// this information is at the currentParentScope
    			currentParentScopeId =
    				(String) workflowFrameModulesContainer.getScopeParentList().get(currentParentScopeId);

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
			moduleVariableDefinitions.putAll(workflowData.getVariableDefinitions());
		}

		// then add the scopeVariableDefinitions of the current scope
		if (scopeVariableDefinitions != null)
		{
			// we found child scope variable definitions
            moduleVariableDefinitions.putAll(scopeVariableDefinitions);
            // The cached entry holds the fully merged chain, so a child that hits this cache
            // inherits everything from here upwards.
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
		// The walk starts at the parent, so a scopeId equal to errorScopeId on its own returns
		// false. Ids are compared ignoring case. errorScopeId must be non-null whenever scopeId
		// has a parent.
		String currentParentScopeId =
			scopeParentList.get(scopeId);

        if (Tracer.isDebugEnabled()) Tracer.debug("checkIfScopeMustBeCompensated; scopeId="+scopeId+", errorScopeId="+errorScopeId+", currentParentScopeId="+currentParentScopeId);

		while (currentParentScopeId != null)
		{
			if (errorScopeId.equalsIgnoreCase(currentParentScopeId))
			{
		        if (Tracer.isDebugEnabled()) Tracer.debug("checkIfScopeMustBeCompensated: scopeId="+scopeId+" found in currentParentScopeId="+currentParentScopeId);

				return true;
			}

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
		// Finds the parent of moduleId by looking first in the error scope list, then in the loop
		// module inputs. Only if neither holds it does it look in the label frame list, whose
		// value is already the parent id. Any exception during the lookup is logged and ignored,
		// keeping whatever was found so far.
		if (Tracer.isDebugEnabled()) Tracer.debug("getNextParentScopeId(moduleId="+moduleId+" ...)");

		String returnParentScopeId = null;

    	try
    	{
        	Element frameWorkflowModuleElement = (Element) workflowFrameModulesContainer
        		.getErrorScopeList().get(moduleId);

        	if (frameWorkflowModuleElement == null)
        	{
            	frameWorkflowModuleElement = (Element) workflowFrameModulesContainer
            		.getLoopModuleInputList().get(moduleId);
        	}

        	// Label frames are consulted only when the module is neither an error scope nor a loop
        	// module.
        	if (frameWorkflowModuleElement == null && workflowFrameModulesContainer.getLabelFrameList().containsKey(moduleId))
        	{
            	returnParentScopeId = (String) workflowFrameModulesContainer
            		.getLabelFrameList().get(moduleId);
        	}

        	if (frameWorkflowModuleElement != null)
    		{
        		Element parentModuleElement =
        			frameWorkflowModuleElement.element("ParentModule");

    			if (parentModuleElement != null)
    			{
    				// search for the parentModule
    				String tmpParentScopeId =
    					parentModuleElement.attributeValue("moduleId");

    				if (tmpParentScopeId != null)
    				{
    					// A ParentModule that points to the module itself is ignored. Without this
    					// check, the upward recursion below would never end on such a model.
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
    		Tracer.error("Exception in getNextParentScopeId ignored ...",e);
    	}

    	// Whatever the lookup found is kept only if it is itself an error scope. Otherwise the
    	// search climbs on from that id, so the result is always null or a key of the error scope
    	// list. This step is outside the try, so exceptions here are not swallowed.
    	if (returnParentScopeId != null)
    	{
    		Element errorScopeElement = (Element) workflowFrameModulesContainer
    			.getErrorScopeList()
    			.get(returnParentScopeId);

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
        	(Element) workflowFrameModulesContainer.getErrorScopeList().get(errorScopeId);

        // An unknown scope id yields an empty vector rather than an exception.
        if (errorScopeWorkflowModuleElement == null)
        {
            if (Tracer.isDebugEnabled()) Tracer.debug("ErrorScope "+errorScopeId+" not found in ErrorScopeList ...");
            return returnVector;
        }

        try
        {
            if (Tracer.isDebugEnabled()) Tracer.debug("Scope found ...");

            HashSet<String> errorModuleOutIdList = new HashSet<String>();
            String compensationModuleOutId = null;
            String transactionModuleOutId = null;
            String alarmModuleOutId = null;

            List<Element> scopeConnectionElements = errorScopeWorkflowModuleElement.elements("Connection");

            // Each connection is classified by its type attribute, ignoring case. A later
            // connection of the same special type replaces an earlier one, and any other or
            // missing type counts as an error branch.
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

            // Branch priority is compensation (only while compensating), then transaction, then
            // the error conditions if there is no alarm connection, else the alarm. A compensation
            // request without a compensation connection falls through to the transaction branch.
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

            	Element propertiesElement = errorScopeWorkflowModuleElement.element("Properties");
            	List<Element> scopeConfigPropertyElements =
            		propertiesElement != null ? propertiesElement.elements("Property") : Collections.<Element> emptyList();

                boolean errorScopeHandled = false;

            	// Properties are checked in document order and the first matching condition wins.
            	// The CatchAll entry only records its module here; it is used after the loop if no
            	// specific condition matched.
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

            		if (foundModuleNameAndId.equalsIgnoreCase("error@@@CatchAll"))
            		{
            			catchAllModuleOutId = IBISFileHandler.getModuleIdFromFileName(foundScopeCondition);
                        if (Tracer.isDebugEnabled()) Tracer.debug("Found catchAllModuleOutId="+catchAllModuleOutId);
            			continue;
            		}

            		String foundModuleId = IBISFileHandler.getModuleIdFromFileName(foundModuleNameAndId);
            		// condition format: <errorName>@@@<serialized error variable definition>
            		int index = foundScopeCondition.indexOf("@@@");
            		// A condition without the separator is skipped.
            		if (index == -1)
            		{
            			continue;
            		}

            		String errorName = foundScopeCondition.substring(0, index);
            		String errorVariable = null;

            		// For example, "Timeout@@@<...>" gives errorName "Timeout" and the XML as
            		// errorVariable, while "Timeout@@@" leaves errorVariable null.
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
                        if (errorVariable != null)
                        {
                            // The fault variable is defined and filled before the handler branch
                            // is added.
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

                		errorScopeHandled = true;
            			break;
            		}
            	}

                // CatchAll applies only when nothing matched and its module is a plain error
                // connection. Otherwise nothing is added and the returned vector stays empty.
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
        // Only text starting with "<" is parsed as a variable definition. Null, empty or any other
        // text means no error variable and leaves the properties untouched.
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
        // The definition is registered before the message checks below, so it stays in
        // moduleVariableDefinitions even when one of them throws.
        moduleVariableDefinitions.put(errorVarDef);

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
        if (errorVarDef.getVariableType().isOfMessageKind())
        {
            if (    errorVarDef.getVariableType().getMessageParts() == null
                 || errorVarDef.getVariableType().getMessageParts().isEmpty())
            {
                throw new VelnonexException ("Message variable "
                    + errorVarDef.getName() + " does not contain any parts");
            }

            // Only one part is used; which one comes first depends on the iteration order of the
            // parts map.
            if (errorVarDef.getVariableType().getMessageParts().size() > 1)
            {
                Tracer.warn("setFaultVariableContent(): error message variable "
                    + errorVarDef.getName() + " contains more than one part - only the first will be used");
            }

            // get first (and normally ONLY) message part
            Part messagePart = (Part) errorVarDef.getVariableType().getMessageParts().keySet().iterator().next();
            // The part needs its own definition named "<variable>.<part>", e.g. "fault.detail" for
            // variable "fault" with part "detail".
            VariableDefinition errorMsgPartVarDef = moduleVariableDefinitions.getVariableDefinition(
                errorVarDef.getName() + "." + messagePart.getName());
            if (errorMsgPartVarDef == null)
            {
                throw new VelnonexException("No definition found for message part "
                    + errorVarDef.getName() + "." + messagePart.getName());
            }

            // For a message variable, the whole message is registered as a property and the error
            // text goes into the property of its first part.
            workflowSystemProperties.setProperty(new WSDLMessageProperty(errorVarDef, workflowSystemProperties));

            errorVarProperty = PropertyFactory.createProperty(errorMsgPartVarDef.getVariableType().getBaseType(), errorMsgPartVarDef.getName());

        }
        else // error variable is of base type
        {
            errorVarProperty = PropertyFactory.createProperty(errorVarDef.getVariableType().getBaseType(), errorVarDef.getName());
        }

        // In both branches the value is the ISErrorString system property.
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
        // Adds one workflow part that starts at the target module inside a new Scope frame, or
        // inside a Pick frame for the alarm branch.
        if (Tracer.isDebugEnabled()) Tracer.debug("addScopeWorkflowPart: add WF part for scopeOutConnectionTargetModuleId="+scopeOutConnectionTargetModuleId);

        // 1) find connection from scope begin module to target module
        String scopeChildId = null;
        // Uses the first connection to the target, compared ignoring case, that carries
        // scopeChildId. Every connection must have a moduleOutId attribute, or equalsIgnoreCase
        // throws.
        for (Element scopeConnectionElement : scopeConnectionElements)
        {
            if (scopeConnectionElement.attributeValue("moduleOutId").equalsIgnoreCase(scopeOutConnectionTargetModuleId))
            {
                if (scopeConnectionElement.attribute("scopeChildId") != null)
                {
                    scopeChildId = scopeConnectionElement.attributeValue("scopeChildId");
                    break;
                }
            }
        }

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
        // The begin module of the frame is identified by the scopeChildId taken from the
        // connection.
        WorkflowModuleData scopeModuleBeginData = WorkflowModuleData.createModuleDataForFrame(moduleType, scopeChildId, WorkflowModuleData.FrameBeginOrEndSuffix.BEGIN);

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

}
