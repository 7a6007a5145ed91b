package com.velnonex.ibis.server.utils;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.ELConstants;
import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.data.RuntimeWorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngineHelper;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.type.SchemaType;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;
import com.velnonex.ibis.utils.xpath.WorkflowXPathUtil;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Determines the next workflow parts for loop and frame modules, at both begin and end, and keeps
 * ForEach state in hidden workflow properties between passes.
 */
public class IBISDemultiplexerHelper {
    static final IBISTracer Tracer = IBISTracer.getTracer(IBISDemultiplexerHelper.class);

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
        // Exactly one non-null input message is required. It is the only source for ForEach XPath
        // values.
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
        // An empty vector means that no next workflow part was found.
        Vector<Vector<RuntimeWorkflowModuleData>> returnVector = new Vector();
        String workflowName = "";
        if (workflowData != null)
        {
            workflowName = workflowData.getWorkflowName();
        }       
        
        // The section id, 0 when unset, is part of every hidden ForEach key.
        long currentSectionID = workflowSystemProperties.getLongProperty("_hidden.ISWFConnector.SectionID.current", 0L);
        
        boolean inputIsWrongXMLMessage = false;
        try {
        
            //Variablen initialisieren
            boolean messageOKForModule = false;
            boolean conditionExists = false;
            List<Element> loopInputModules = null;
            NamespaceAware nsa = null;
            boolean conditionFound = false;
            
            Document inputDocument = null; // reference to XML document - used within Loop configuration for process data
            Document wfspDocument = null; // reference to WFSP document - used within Loop configuration for WFSP XPath  
            String defaultModuleNameAndId = null;
            
            String foundModuleId = null; // resulting next module

            boolean existNamespacesInModuleProperties = false;
            Map<String, String> namespaces = new HashMap();
            boolean isLoopBegin=false;
            boolean isLoopEnd=false;
            // A module is first looked up as a loop begin and then as a loop end. A begin entry
            // takes precedence.
            Element loopWorkflowModuleElement = (Element) workflowFrameModulesContainer.getLoopModuleInputList().get(moduleId);
            
            if (loopWorkflowModuleElement != null)
            {
                isLoopBegin=true; 
            }
            else
            {
                loopWorkflowModuleElement = (Element) workflowFrameModulesContainer.getLoopModuleOutputList().get(moduleId);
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
                String loopType = loopWorkflowModuleElement.attributeValue("moduleType");
                if (loopType != null)
                {
                    if(Tracer.isDebugEnabled())
                    {
                        Tracer.debug("Found loopType=" + loopType);
                    }
	                // PartnerManagement frames start every connection, without evaluating any
	                // condition.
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
	                    
	                    String foundModuleIdForEach = null;
	                    // Only connections without a "type" attribute lead into the ForEach body.
	                    // If there are several, the last one wins.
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
	            		
	                    if (null != propertiesElement) {
	                    	loopModulePH = new IBISPropertyHandler();
	                    	loopModulePH.read(propertiesElement);
	                    	// Namespaces from the module properties take precedence. When
	                    	// "namespacesMap" is set, prefixes found in the input document are not
	                    	// used.
	                    	namespaces = IBISMultiplexerHelper.readNamespacesFromModuleProperty(loopModulePH);
	                    	existNamespacesInModuleProperties = (loopModulePH.get("namespacesMap") != null);
	                    } else {
	                    	if (Tracer.isDebugEnabled())
	                    		Tracer.debug("element PH == null");
	                    }
	                    
	                    // Without Properties, the list is empty. No conditions are evaluated, and
	                    // the default handling below applies.
	                    List<Element> loopInputModulePropertyElements = (propertiesElement != null) ? propertiesElement.elements("Property") : Collections.emptyList();
	                    // sort properties from "Property" by processing order
	                    loopInputModules = sortLoopInputModulesByProcessingOrder(loopInputModulePropertyElements);
	                    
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
	                		forEachVariableName = getForEachVariableName(loopInputModules);
	                    }
	                    
						for (Element element : loopInputModules) {
							loopCondition = element.getText();

							Attribute nameAttribute = element.attribute("name");
							
							String foundModuleNameAndId = null;
							boolean descriptionPropertyFound = false;
							boolean errorPropertyFound = false;
							if (nameAttribute != null) {
								foundModuleNameAndId = nameAttribute.getText();
								// Description and error properties are not conditions, so they do
								// not set conditionExists. Error properties are also skipped
								// during evaluation.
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
								// For DefaultOutput, the property text holds the module name and
								// id of the fallback module, not a condition.
								if (foundModuleNameAndId.equalsIgnoreCase("DefaultOutput")) {
									defaultModuleNameAndId = loopCondition;
								}

								if (foundModuleNameAndId.endsWith("RoutingRule")) {
									isRoutingRule = true;
								}
							}

							// next module can be deterministic determined
							foundModuleId = IBISFileHandler.getModuleIdFromFileName(foundModuleNameAndId);

							// For ForEach, every property routes to the untyped connection,
							// whatever its name.
							if (loopType.equalsIgnoreCase("ForEachLoop")) {
							   foundModuleId = foundModuleIdForEach;
							}

							if (Tracer.isDebugEnabled()) {
								Tracer.debug("LoopBegin: found moduleId=" + foundModuleId + 
									", propertyName=" + foundModuleNameAndId + 
									", loopCondition=" + loopCondition);
							}

							boolean conditionANDFlag = true;
							// The separator that yields more parts decides the mode, and a tie
							// means AND. "a@@@AND@@@b" gives 2 AND parts against 1 OR part, so it
							// is AND. A condition with neither separator gives one part each and
							// is a single-part AND.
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
								messageOKForModule = false;
								String tmpString = condParts.get(x);
								Tracer.debug("--->  " + x + ".) condition = " + tmpString);

								// A part has the form element@@@condition@@@value. The value is
								// optional.
								List<String> conditionArray = StringUtil.explode("@@@", tmpString);

								if (Tracer.isDebugEnabled()) {
									Tracer.debug("conditionArray.size() = " + conditionArray.size());
								}

								if (loopType.equalsIgnoreCase("ForEachLoop")) {
									// Absence of the hidden counter marks the first pass. The key
									// holds the section id and module id, for example
									// "_hidden.0.M1.CounterValue" when no section id is set.
									boolean isInitialForEachRun = !(workflowSystemProperties.containsProperty("_hidden." + currentSectionID + "." + moduleId + ".CounterValue"));

									if (Tracer.isDebugEnabled()) {
									    Tracer.debug("ForEachLoop: propertyName=" + foundModuleNameAndId);
									}

									// ForEach properties need at least two "@@@" fields: the
									// source kind and the expression.
									if (foundModuleNameAndId.equalsIgnoreCase("ForEach.StartCounterValue")) {
										String forEachStartXmlElementName = conditionArray.get(0);
										String forEachStartCondition = conditionArray.get(1);

										if (forEachVariableName != null) {
											if (Tracer.isDebugEnabled()) {
												Tracer.debug("forEachStartXmlElementName=" + forEachStartXmlElementName + 
													", forEachStartCondition=" + forEachStartCondition);
											}

											forEachVariableValue = workflowSystemProperties.getProperty(forEachVariableName);

											// The start value is evaluated only on the first pass.
											// STATIC is a literal, EXPXPATH an expression, and
											// WFSP a property name. Anything else is an XPath over
											// the input message, which is parsed once and reused.
											if (isInitialForEachRun) {
												if ("STATIC".equalsIgnoreCase(forEachStartXmlElementName)) {
													forEachVariableValue = forEachStartCondition;
												} else if ("EXPXPATH".equalsIgnoreCase(forEachStartXmlElementName)) {
													forEachVariableValue = String.valueOf(checkExpXPathAsUnsignedInt(namespaces, 
														forEachStartCondition, workflowSystemProperties, workflowData.getXPathVersion()));
												} else if ("WFSP".equalsIgnoreCase(forEachStartXmlElementName)) {
													forEachVariableValue = workflowSystemProperties.getProperty(forEachStartCondition);
												} else {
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
        
												// The pass counter starts at 1. Later passes read it
												// from the hidden property and increment it below.
												forEachCounterValue = "1";
        
        										// A start value that fails the check is reported as
        										// an invalid-expression fault, carrying the
        										// expression and the value it produced.
        										String checkXPathValueExceptionKey = checkForEachExpressionXPathValue(forEachVariableValue);
        										if (checkXPathValueExceptionKey != null) {
        											throw new VelnonexException(ELConstants.FAULT_INVALID_EXPRESSION_VALUE.toString(), 
        												new VelnonexException(checkXPathValueExceptionKey, forEachStartCondition, forEachVariableValue)); 
        										}
        									} else {
        										increaseForEachCounter = true;
												forEachCounterValue = workflowSystemProperties.getProperty("_hidden." + currentSectionID + "." + moduleId + ".CounterValue");
        									}
        								}
        							} else if (foundModuleNameAndId.equalsIgnoreCase("ForEach.FinalCounterValue")) {
        								String forEachEndXmlElementName = conditionArray.get(0);
        								String forEachEndCondition = conditionArray.get(1);
        
        								if (forEachVariableName != null) {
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

        										String checkXPathValueExceptionKey = checkForEachExpressionXPathValue(forEachEndVariableValue);
        										if (checkXPathValueExceptionKey != null) {
        											throw new VelnonexException(ELConstants.FAULT_INVALID_EXPRESSION_VALUE.toString(), 
        												new VelnonexException(checkXPathValueExceptionKey, forEachEndCondition, forEachEndVariableValue)); 
                                                }
                                            } else {
        										// The end value is reused from the first pass and is
        										// not re-evaluated.
        										forEachEndVariableValue = workflowSystemProperties.getProperty("_hidden." + currentSectionID + "." + moduleId + ".EndValue");
                                            }
                                        }
        							} else if (foundModuleNameAndId.equalsIgnoreCase("ForEach.CompletionCondition")) {
        								conditionForEachCompletionExists = true;
        								String forEachCompleteXmlElementName = conditionArray.get(0);
        								String forEachCompleteCondition = conditionArray.get(1);
        
        								if (forEachVariableName != null) {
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
        										// The completion value is reused from the first pass
        										// and is not re-evaluated.
        										forEachCompleteConditionValue = workflowSystemProperties.getProperty("_hidden." + currentSectionID + "." + moduleId + ".CompletionValue");
        									}
        								}
        							}
								}

								// ForEach properties, error properties and parts with fewer than
								// two fields skip condition evaluation.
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
								if (conditionArray.size() > 2) {
									conditionValue = conditionArray.get(2);
								}

								if (Tracer.isDebugEnabled()) {
									Tracer.debug("xmlElementName=" + xmlElementName + 
										", condition=" + condition + 
										", conditionValue=" + conditionValue + 
										", isWFSPCondition=" + isWFSPCondition);
								}

								// For the RepeatUntilLoop plugin, every part is skipped here. Its
								// result comes only from the first-call rule below.
								if (xmlElementName == null || xmlElementName.equals("") || "RepeatUntilLoop".equals(pluginName)) {
								    if (Tracer.isDebugEnabled())
                                    {
                                        Tracer.debug("xmlElementName not valid");
                                    }
									
								    continue; // not valid data (xmlElementName isn't checked for RepeatUntilLoop)
								}
                                
								// Routing rules read the execution input stream once per call. The
								// stream is closed in finally, even when parsing fails.
								if (isRoutingRule == true) {
									if (condition.endsWith("DATA")) {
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
										messageOKForModule = new IBISRuleHelper().checkDecisionBpmRuleForData(xmlElementName, inputDocument, conditionValue, workflowSystemProperties, tagName);
									} else {
										messageOKForModule = new IBISRuleHelper().checkDecisionBpmRuleForVariables(xmlElementName, conditionValue, workflowSystemProperties, tagName);
									}
									// routing rules don't end the check of the condition parts
									continue;
								} else {
									//we don't read document for Expression XPath Conditions and WFSP Conditions that check against variables
									if (!condition.equalsIgnoreCase("EXPXPATH") && (isWFSPCondition == false || condition.endsWith("DATA"))) {
										nsa = new NamespaceAware(IBISCore.getAACExecutionDataFacade().getWFExecutionInputStream(parmInputFileName));
										inputDocument = nsa.getDocument();
										if (!existNamespacesInModuleProperties) {
                                            namespaces = nsa.getNamespacesByPrefix();
                                        }
										if (inputDocument == null)
										{
										    Tracer.error("Input message has no xml format ....");
											throw new VelnonexException("InputIsNOTXMLMessage");
										}
									}
	        				
									//different handling depending on condition (Exists, NotExists, XPath or standard)
									if (condition.endsWith("WFSP")) {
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
	                                	messageOKForModule = checkExistsOrNotExistsCondition(condition, xmlElementName, inputDocument, isWFSPCondition,
                                            workflowSystemProperties, namespaces, workflowData.getXPathVersion());
                                    }
                                    else {
										if (condition.equals("XPath")) {
                                            if (isWFSPCondition == true && wfspDocument == null) {
                                                wfspDocument = workflowSystemProperties.getDocument();
											}
                                            messageOKForModule = checkXPathCondition(xmlElementName, inputDocument, wfspDocument, isWFSPCondition, workflowSystemProperties,
                                                namespaces, workflowData.getXPathVersion());
										} else if (condition.equalsIgnoreCase("EXPXPATH")){
											messageOKForModule = checkExpXPathAsBoolean(namespaces, xmlElementName, workflowSystemProperties, workflowData.getXPathVersion());
                                        } else {
											messageOKForModule = checkArithmeticCondition(condition, conditionValue, xmlElementName, inputDocument, 
                                                isWFSPCondition, workflowSystemProperties, namespaces, workflowData.getXPathVersion());
										}
                                    }
								}
	                            
								// OR stops at the first satisfied part. AND stops at the first
								// failed part, except for RepeatUntilLoop frames, which evaluate
								// every part. There, the last part evaluated decides.
								if (conditionANDFlag == false && messageOKForModule == true) {
									if (Tracer.isDebugEnabled()) {
									    Tracer.debug("OR condition and messageOKForModule is true ... break-1 condition loop");
									}
									break; // OR condition: the first valid part is enough
								}

								if (conditionANDFlag == false || messageOKForModule == true || loopType.equalsIgnoreCase("RepeatUntilLoop")) {
									continue;
								}

								if (Tracer.isDebugEnabled()) {
								    Tracer.debug("AND condition and messageOKForModule is false ... break-1 condition loop");
								}
								break;
							}

							if (pluginName.equalsIgnoreCase("RepeatUntilLoop")) {
								// A RepeatUntil body always runs on the first call, like a
								// do-while loop. Description properties are excluded from this
								// rule.
								if (descriptionPropertyFound == false && firstLoopCall == true) {
									if (Tracer.isDebugEnabled()) {
									    Tracer.debug("For RepeatUntil always first loop call is OK");
									}
									messageOKForModule = true;
								}
							}

							// A RepeatUntil frame continues while its condition is not met, so the
							// result is inverted. Only properties up to and including the first
							// met condition are inverted. Later properties are taken as they are.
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

							// The first property whose condition holds selects the next module,
							// and the search stops there.
							if (messageOKForModule == true) {
								//at the end of the conditional checking at the end of the module, we have to add the next-to-be-executed module
							    if (Tracer.isDebugEnabled())
                                {
                                    Tracer.debug("Loop condition OK ...");
                                }
								
								addOneWorkflowPart(workflowData, inputConnector, null, foundModuleId, returnVector, workflowFrameModulesContainer, 
								 	parmInputFileName, -1, false, wfThreadName, 
									isSynchronousExecMode, watchOrTestWorkflowMode, 1, 1);
								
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
	    	
							// ForEach needs a variable name, start and end values, and an untyped
							// body connection. Otherwise it fails with WFMissingForEachConfig.
							if (forEachVariableName == null || forEachVariableValue == null || forEachEndVariableValue == null) {
								throw new VelnonexException("WFMissingForEachConfig", moduleId);
							}
                        	
							if (foundModuleId == null) {
								throw new VelnonexException("WFMissingForEachConfig", moduleId);
							}
								
							boolean forEachLoopEnd = false;
							try {
								boolean firstAndOnlyLoopRun = false;                                    
								// Start and end are compared as strings, case-insensitively. When
								// they are equal, the ">= end" test below is suppressed and only
								// the "<=" check at the end limits the loop. For example, start
								// "5" and end "5": the first pass keeps 5 and runs the body. The
								// next pass reads 5, increments it to 6, and "6 <= 5" fails, so
								// the loop ends.
								if (forEachVariableValue.equalsIgnoreCase(forEachEndVariableValue)) {
								    firstAndOnlyLoopRun = true;
								}
                                    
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

							        		// The loop-end branch re-enters this method with its
							        		// own plugin name. So the completion value can only
							        		// end the loop when control comes back from an endLoop
							        		// module. For example, a completion value of 2 ends
							        		// the loop once the pass counter reaches 2.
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
	    							
								if (increaseForEachCounter) {
									forEachVariableValue = String.valueOf(forEachCounter + 1L);
									forEachCounterValue = String.valueOf(counter + 1L);
								}
	    							
								// forEachCounter is the variable value before this pass's
								// increment. For start 1 and end 3: pass 1 keeps 1, pass 2 goes
								// 1→2, pass 3 goes 2→3, and pass 4 reads 3, meets 3 >= 3 and ends
								// the loop. The body therefore runs three times.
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

							IBISProperty oldForEachVariableValue = null;
							if (!forEachLoopEnd) {
								// The previous value is kept before the counter is written. On the
								// first pass, the backup then holds the pre-loop value rather than
								// the counter.
								oldForEachVariableValue = workflowSystemProperties.get(forEachVariableName);                               
								workflowSystemProperties.setProperty(forEachVariableName, forEachVariableValue);

								messageOKForModule = checkArithmeticCondition("<=", forEachEndVariableValue, forEachVariableName, 
									inputDocument, true, workflowSystemProperties, namespaces, workflowData.getXPathVersion());
							}

							if (messageOKForModule)
							{
								if (Tracer.isDebugEnabled()) {
								    Tracer.debug("ForEach loop condition OK ...");
								}

								addOneWorkflowPart(workflowData, inputConnector, null, foundModuleId, returnVector, workflowFrameModulesContainer, 
									parmInputFileName, -1, false, wfThreadName, isSynchronousExecMode, 
									watchOrTestWorkflowMode, 1, 1);

								conditionFound = true;
																	
								// These hidden keys carry the counter, end value and completion
								// value to the next pass. On later passes, the end and completion
								// values are read back from them instead of being re-evaluated.
								workflowSystemProperties.setProperty("_hidden." + currentSectionID + "." + moduleId + ".CounterValue", 
									forEachCounterValue);
								
								workflowSystemProperties.setProperty("_hidden." + currentSectionID + "." + moduleId + ".EndValue", 
									forEachEndVariableValue);
	    							
								workflowSystemProperties.setProperty("_hidden." + currentSectionID + "." + moduleId + ".CompletionValue", 
									forEachCompleteConditionValue);
        							
								WorkflowVariableDefinitions scopeVarDefs = (WorkflowVariableDefinitions) workflowFrameModulesContainer.getScopeVariableDefinitions().get(moduleId);

								// The counter is declared as unsignedInt in the scope so that it
								// is backed up and restored like the other scope variables.
								if(!scopeVarDefs.containsVariableDefinition(forEachVariableName)) {
                                    WorkflowVariableDefinition forEachCounterVarDef = new WorkflowVariableDefinition(
                                        forEachVariableName, SchemaType.newSchemaBaseType(XsdConstants.QNAME_XSD_UNSIGNEDINT), "");
                                    scopeVarDefs.put(forEachCounterVarDef);
                                }
                                
                                for(String scopeVarName: scopeVarDefs.getVariableNames())
                                {
                                    IBISProperty scopeVarProperty = (scopeVarName.equals(forEachVariableName)) ? 
										oldForEachVariableValue : workflowSystemProperties.get(scopeVarName);                               	                    							
                                    
                                    if (scopeVarProperty != null)
                                    {                                       
                                        // Backups are written only on the first pass, so later
                                        // passes cannot overwrite the pre-loop values with in-loop
                                        // ones.
                                        if(forEachCounterValue.equals("1"))
                                        {
											if (Tracer.isDebugEnabled()) {
                                                Tracer.debug("ForEach-begin: store variable as hidden variable=_hidden." + currentSectionID + "." + moduleId + ".ScopeVarBak." + scopeVarName);
											}

                                            workflowSystemProperties.setProperty(scopeVarProperty.copy("_hidden." + currentSectionID + "." + moduleId + ".ScopeVarBak." + scopeVarName));
                                        }

                                        // Scope variables are cleared on every pass so each
                                        // iteration starts without values from the previous one.
                                        // The counter stays, because it was just set.
                                        if (!scopeVarName.equals(forEachVariableName)) {
                                            workflowSystemProperties.removeProperty(scopeVarName);
                                        }
                                    }
                                }
							} else {
								// At loop end, the counter and all hidden loop state are removed.
								// Every scope variable is then dropped and restored from its
								// backup, if one was taken.
								workflowSystemProperties.removeProperty(forEachVariableName);

								workflowSystemProperties.removeProperty("_hidden." + currentSectionID + "." + moduleId + ".CounterValue");
								workflowSystemProperties.removeProperty("_hidden." + currentSectionID + "." + moduleId + ".EndValue");
								workflowSystemProperties.removeProperty("_hidden." + currentSectionID + "." + moduleId + ".CompletionValue");
        							
								WorkflowVariableDefinitions varDefs = (WorkflowVariableDefinitions) workflowFrameModulesContainer.getScopeVariableDefinitions().get(moduleId);

								for(String variableName: varDefs.getVariableNames()) {
									if (Tracer.isDebugEnabled()) {
                                        Tracer.debug("ForEach-end scopeVariableDefinitions: variableName=" + variableName);
									}

									workflowSystemProperties.removeProperty(variableName);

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
								throw new VelnonexException("WFMissingRepeatUntilConfig", moduleId);
							}

	                        // check if If, then a condition must exist, otherwise ERROR
							if (pluginName.equalsIgnoreCase("If") && conditionExists == false) {
								throw new VelnonexException("WFMissingIfConfig", moduleId);
							}
	                        
							// A default output counts only if its module is one of this frame's
							// connections. Otherwise it is dropped, and the loop is skipped as if
							// there were no default.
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

							// There is no usable default output, and this is not a frame type. The
							// loop is skipped by routing to the outputs of the matching end
							// module.
							if (defaultModuleNameAndId == null && !loopType.equalsIgnoreCase("Flow") && 
								!loopType.equalsIgnoreCase("Scope") && !loopType.equalsIgnoreCase("Process") &&
								!loopType.equalsIgnoreCase("Pick") && !loopType.equalsIgnoreCase("TransactionScope"))
							{
								Element endLoopIdNode = loopWorkflowModuleElement.element("EndLoopId");
								if (endLoopIdNode != null)
								{
									String endLoopId = endLoopIdNode.getText();
									if(Tracer.isDebugEnabled())
									{
										Tracer.debug("Found endLoopId=" + endLoopId);     
									}
								
									Element tmpWorkflowModuleElement = (Element) workflowFrameModulesContainer.getLoopModuleOutputList().get(endLoopId);
									// If the end module is not in the given container, the
									// container is rebuilt from workflowData. The new container is
									// used for the rest of this call only, because the parameter
									// reference is replaced locally.
									if (tmpWorkflowModuleElement == null)
									{
										workflowFrameModulesContainer = new WorkflowFrameModulesContainer();
										IBISWorkflowEngineHelper.analyzeLoopModuleList(workflowFrameModulesContainer, workflowData);
										tmpWorkflowModuleElement = (Element) workflowFrameModulesContainer.getLoopModuleOutputList().get(endLoopId);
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
									
			                                // The successors are attached to a frame-end module
			                                // data object, so they continue as if coming from the
			                                // loop end.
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
								String tmpFoundModuleId = IBISFileHandler.getModuleIdFromFileName(defaultModuleNameAndId);
								addOneWorkflowPart(workflowData, inputConnector, null, tmpFoundModuleId, returnVector, workflowFrameModulesContainer, 
									parmInputFileName, -1, false, wfThreadName, isSynchronousExecMode, 
									watchOrTestWorkflowMode, 1, 1);
							}
							else
							{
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
		                    
		                // The begin module is looked up among while, repeatUntil and forEach
		                // loops, in that order. When none matches, the end belongs to a
		                // switch-like frame and simply continues to its outputs.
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
								
								addOneWorkflowPart(workflowData, inputConnector, null, foundModuleId2, returnVector, workflowFrameModulesContainer, 
						            parmInputFileName, -1, false, wfThreadName, isSynchronousExecMode, watchOrTestWorkflowMode, 1, 1);
							}
	                        else
	                        {
							    WorkflowModuleData loopModuleData = WorkflowModuleData.createModuleDataForFrame(pluginName, loopBeginId,
	                                                                              WorkflowModuleData.FrameBeginOrEndSuffix.BEGIN);

								// The matching loop begin is re-evaluated as a later pass, with
								// firstLoopCall false and ignoreError true. Its result replaces
								// returnVector. An empty result means the loop is finished, and
								// this connection is taken instead.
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

						// An end module without outgoing connections still re-evaluates its begin,
						// so the next iteration can start. The result may be empty.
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
}
