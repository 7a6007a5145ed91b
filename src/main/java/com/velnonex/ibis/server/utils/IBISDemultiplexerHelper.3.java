package com.velnonex.ibis.server.utils;
import com.velnonex.ibis.server.data.RuntimeWorkflowModuleData;
import com.velnonex.ibis.server.data.TransactionData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

public class IBISDemultiplexerHelper {

	static final IBISTracer Tracer = IBISTracer.getTracer(IBISDemultiplexerHelper.class);

	/**
	 * Returns the text of the first property named ForEach.VariableName, matched ignoring case, or
	 * null when no property has that name.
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
        // Debug output is guarded throughout, so the concatenated strings are only built when
        // debug tracing is on.
        if (Tracer.isDebugEnabled()) Tracer.debug("sortLoopInputModulesByProcessingOrder(...)");
		List<Element> loopInputModulesReturn = new ArrayList<Element>();
		TreeMap<Integer, Vector<String>> processingOrderList = new TreeMap<Integer, Vector<String>>();
		Set<String> processingOrderModuleList = new HashSet<String>();
		for (Element propertyElement : loopInputModulePropertyElements) {
    		String processingOrder = propertyElement.getText();
            Attribute nameAttribute = propertyElement.attribute("name");
            if (nameAttribute == null) continue; //ignore
            String propName = nameAttribute.getText();
            List<String> temp = StringUtil.explode("@@@", propName);
            if (temp.size() != 2) continue;
            if (!temp.get(1).equals("ProcessingOrder")) continue;
            String moduleNameAndId = temp.get(0);
            if (Tracer.isDebugEnabled()) Tracer.debug("sortLoopInputModulesByProcessingOrder: found processingOrder=" + processingOrder + " for moduleNameAndId=" + moduleNameAndId);
            // The ProcessingOrder text must be a plain integer, or a NumberFormatException leaves
            // this method.
            Integer key = new Integer(processingOrder);
            // Several modules may share one ProcessingOrder. They are grouped under one key and
            // keep their input order.
            Vector<String> moduleIdList = processingOrderList.get(key);
            if (moduleIdList == null) moduleIdList = new Vector<String>();
            moduleIdList.add(moduleNameAndId);
            // The put is needed because a newly created list is not yet stored in the map.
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
				// Appends every property element of the module, not only the ProcessingOrder one,
				// so a module's properties stay together in the result.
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
        
        String exceptionKey = null;
        try {
            Double doubleValue = Double.valueOf(value);
            // Doubles outside the int range clamp in intValue and then fail this comparison. For
            // example, 1e10 gives NotAnInteger. NaN fails here as well.
            if (!(doubleValue.equals(new Double(doubleValue.intValue())))) exceptionKey = "InvalidXPathExpressionValue.NotAnInteger";
            int intValue = doubleValue.intValue();
            // Zero is accepted. A value such as -1.5 first gets NotAnInteger, which is then
            // replaced here by NotAPositiveInteger.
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

        String condition = conditionParam;
        String conditionValue = conditionValueParam;
        boolean conditionEndedWithWFSP = false;
        boolean conditionEndedWithDATA = false;
        
        // Only one suffix is stripped and WFSP is tested first. For example, "EqualsWFSP" becomes
        // "Equals" with the WFSP flag set.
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
                // In the WFSP case conditionValue names a workflow system property. An unset
                // property is compared as "".
                conditionValue = workflowSystemProperties.getProperty(conditionValue, "");
                if (Tracer.isDebugEnabled()) 
                    Tracer.debug("checkComplexConditions: complex WFSP condition: condition=" + condition + ", conditionValue=" + conditionValue);
            }
            else if (conditionEndedWithDATA) {
                conditionValue = executeComplexConditionDataStreamXPath(conditionValue, inputDocument, workflowSystemProperties, namespaces, xPathVersion);
                // A DATA XPath without a result is compared as "". This keeps null from reaching
                // the arithmetic check on this path, although a condition without a suffix still
                // passes conditionValueParam unchanged.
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
        Vector<Vector<RuntimeWorkflowModuleData>> returnVector = new Vector<Vector<RuntimeWorkflowModuleData>>();
        // A null or empty list gives an empty result rather than an exception.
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
                waitTaWorkflowName = waitTaData.getWorkflowName();
                
                /* ignore waiting transactions of other workflows */
                if (!waitTaWorkflowName.equalsIgnoreCase(workflowName)) {
                    if (Tracer.isDebugEnabled()) Tracer.debug("getNextWorkflowPartComplexForResumeOrRestart: "
                            + "ignore waitTaWorkflowName=" + waitTaWorkflowName + " "
                                + "(we are only interested in workflowName=" + workflowName + ")");  
                    continue;
                }
                
                // Only the file name of the transaction's input file is kept. It is always
                // resolved inside userWorkDir, whatever directory it was recorded with.
                tmpTransactionFilePath = userWorkDir + File.separator + 
                    CoreHelper.getFileNameFromPath(waitTaData.getCurrentModuleInputFileName());
                String waitTaModuleNameAndId = waitTaData.getCurrentModuleNameAndId();
                String waitTaModuleId = IBISFileHandler.getModuleIdFromFileName(waitTaModuleNameAndId);
                /* search the corresponding module data of the waiting transaction for its outputModuleInIds */
                WorkflowModuleData waitTaModuleData = workflowEngine.getModuleDataForWorkflowAndModuleId(
                        workflowName, waitTaModuleId, false, null); 
                if (waitTaModuleData != null) {
                    // Iterates over a copy of the module's output transitions, so the module
                    // data's own map is only read here. The order is the Hashtable order, not the
                    // modeled order.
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
                        
                        // A fresh RuntimeWorkflowModuleData is built for every output, so each
                        // workflow part receives its own instance of the waiting module.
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
}
