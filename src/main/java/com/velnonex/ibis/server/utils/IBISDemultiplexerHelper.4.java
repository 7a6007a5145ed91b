package com.velnonex.ibis.server.utils;
import com.velnonex.ibis.server.data.RuntimeWorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import org.dom4j.Document;

/**
 * Builds the workflow parts that follow a Demultiplexer or Splitter. Connector properties are read
 * as "<moduleNameAndId>@@@<flag>" pairs, and each module that is reached gets one or more sub
 * tasks in the result.
 */
public class IBISDemultiplexerHelper {

    /**
     * Every debug call below is wrapped in isDebugEnabled, so the log strings are only built when
     * debug output is on.
     */
    static final IBISTracer Tracer = IBISTracer.getTracer(IBISDemultiplexerHelper.class);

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

        String moduleName;
        String moduleID;
        WorkflowModuleData workflowModuleData;
        String propName, propValue;
        int cnt;

        // A null array, an empty array and an array whose first stream is null are all reported as
        // a missing message. This check runs before the length check, so those cases never reach
        // it.
        if (inputMessages == null || inputMessages.length == 0 || inputMessages[0] == null) {
            throw new VelnonexException("MissingInputMessage");
        }

        // Everything below reads only inputMessages[0], so exactly one stream is accepted.
        if (inputMessages.length != 1) {
            throw new VelnonexException("OnlyOneInputMessageSupported");
        }

        String moduleId = inputConnector.getModuleId();
        String pluginName = inputConnector.getModuleData().getPluginName();

        // fill the result
        Vector<Vector<RuntimeWorkflowModuleData>> returnVector = new Vector<Vector<RuntimeWorkflowModuleData>>();

        // all output module ids of the input connector
        String workflowName = workflowData.getWorkflowName();
        // Copies the connector's out-id keys into a new HashSet, so ids can be added and removed
        // without touching the module data's own map. The raw HashSet is why the method suppresses
        // unchecked warnings.
        Set<String> allOutputModuleIDs = new HashSet(inputConnector.getModuleData().getModuleOutIds().keySet());
        // Loop input or output ids that the properties register as outputs of this connector.
        Set<String> allLoopModuleIDs = new HashSet<String>();
        // Loop ids that had at least one well-formed condition evaluated. The final loop pass
        // skips them even if a later property put them back into allOutputModuleIDs.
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

        // Set just before the not-XML exception is thrown, so the generic catch below can still
        // report that case under its own key.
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
            Hashtable<String, String> splittingModuleNameAndIds = new Hashtable<String, String>(); // moduleNameAndId => splitting condition
            Hashtable<String, String> splittingParentModuleNameAndIds = new Hashtable<String, String>(); // moduleNameAndId => "true"

            // initialize namespaces and prefixes
            Map<String, String> namespaces = IBISMultiplexerHelper.readNamespacesFromModuleProperty(demuxProperties);

            // If the connector has a namespacesMap property, its namespaces are kept. Otherwise
            // they are replaced by the prefixes declared in the parsed input message.
            boolean existNamespacesInModuleProperties = false;
            if (demuxProperties.get("namespacesMap") != null) {
                 existNamespacesInModuleProperties = true;
             }

            // Carried through every addOneWorkflowPart and doDemultiplexerSplitting call. Each
            // call returns the new value, so it must always be reassigned.
            int splitCounter = 0;

            // Demultiplexer and splitting is separate
            if (pluginName.equals("Demultiplexer")
                    || pluginName.equals("Splitter")) {

                // cnt only feeds debug output.
                cnt = 0;
                Iterator<String> it = demuxProperties.getPropertyNames().iterator();
                while (it.hasNext()) {
                    propName = it.next();
                    // Names that do not split into exactly two pieces are ignored. For example
                    // "X@@@XMLSplitting" gives ["X", "XMLSplitting"].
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
                            // A module counts only if it exists and is one of this connector's
                            // outputs. A loop input or output id is accepted instead and added to
                            // both sets, so the second pass and the later passes treat it as
                            // connected.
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
                                // The outer check matched the exact spelling, so the else branch
                                // is always XMLParentSplitting.
                                if (splittingFlag.equalsIgnoreCase("XMLSplitting")) {
                                    if (Tracer.isDebugEnabled()) { Tracer.debug("XMLSplitting for " + moduleNameAndId + ", splittingCondition=" + propValue); }
                                    splittingModuleNameAndIds.put(moduleNameAndId, propValue);
                                } else {
                                    if (Tracer.isDebugEnabled()) { Tracer.debug("XMLParentSplitting for " + moduleNameAndId + "=" + propValue); }
                                    // Parent splitting is recorded only for the value "true", in
                                    // any case. Any other value leaves no entry, and the later
                                    // splitting calls then receive null for the parent flag.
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
                // Second pass. It builds parts directly and needs both splitting maps, so it must
                // run after the first pass has finished.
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
                                // Loop ids are registered before the default-output check, so a
                                // loop that is also the default output still appears in
                                // allOutputModuleIDs. The loop pass then skips it by name.
                                allOutputModuleIDs.add(moduleID);
                                allLoopModuleIDs.add(moduleID);
                            }

                            // ignore default output here also
                            if (defaultOutputModuleNameAndId != null
                                    && defaultOutputModuleNameAndId.equalsIgnoreCase(moduleNameAndId)) {
                                // default output module found -> ignore it here
                                if (Tracer.isDebugEnabled()) { Tracer.debug("Ignore DeMuxInput for defaultOutput=" + moduleNameAndId); }
                                // Keeps cnt in step, because continue skips the increment at the
                                // end of the loop body.
                                cnt++;
                                continue loopProperties;
                            }

                            // if there is only one output allow missing moduleId in the property
                            workflowModuleData = IBISWorkflowEngine.getCompleteModuleDataForWorkflowWithFirstModuleFallback(workflowData, moduleName, moduleID);
                            // The fallback lookup lets a property without an id resolve when there
                            // is only one output. If no module is found, a loop id registered
                            // earlier takes its place.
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

                            // A condition removes its module id from allOutputModuleIDs. After
                            // that, a further condition property for the same id is skipped here
                            // unless the loop registration above has added the id back.
                            if (tmpModuleId != null
                                    && allOutputModuleIDs.contains(tmpModuleId)) {

                                propValue = demuxProperties.getProperty(propName);
                                if (Tracer.isDebugEnabled()) { Tracer.debug("\n--------------------" + cnt + ".) propName=" + propName + ", propValue=" + propValue + ", moduleName=" + moduleName + ", moduleID=" + moduleID); }

                                // "@@@=@@@" means no condition. The id stays in
                                // allOutputModuleIDs, and the unconditioned pass below gives the
                                // module a part.
                                if (!propValue.equals("@@@=@@@")) {
                                    boolean conditionANDFlag = true;
                                    // Check AND or OR condition
                                    // either "aa@@@EXISTS@@@NULL@@@AND@@@cc@@@EXISTS@@@NULL" or "aa@@@EXISTS@@@NULL@@@OR@@@cc@@@EXISTS@@@DATA" (only one possible!)
                                    // check AND first
                                    andCondParts = StringUtil.explode("@@@AND@@@", propValue);
                                    // Whichever separator yields more pieces decides the mode.
                                    // "aa@@@EXISTS@@@NULL@@@OR@@@cc@@@EXISTS@@@DATA" gives 1 AND
                                    // piece and 2 OR pieces, so it is OR. With neither separator
                                    // both counts are 1, and the single condition is treated as
                                    // AND.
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
                                    // The flag is reset for each condition, so the result is
                                    // either the condition that caused a break or the last one
                                    // evaluated. If every piece is skipped, the result stays
                                    // false.
                                    conditionsloop: for (int x = 0; x < tempCondList.size(); x++) {
                                        messageOKForModule = false;
                                        String tmpString = tempCondList.get(x);
                                        if (Tracer.isDebugEnabled()) { Tracer.debug("--->  " + x + ".) condition = " + tmpString); }
                                        // Each piece has the form element@@@condition, with an
                                        // optional third @@@value.
                                        conditionArray = StringUtil.explode("@@@", tmpString);
                                        if (Tracer.isDebugEnabled()) { Tracer.debug("conditionArray.size() = " + conditionArray.size()); }

                                        // This skip happens before the id is removed. If every
                                        // piece of a property is malformed, the module stays in
                                        // allOutputModuleIDs and is later routed without a
                                        // condition.
                                        if(conditionArray.size()<2){
                                            //don't allow empty or incorrect conditions
                                            continue conditionsloop;
                                        }

                                        if (Tracer.isDebugEnabled()) { Tracer.debug("Remove moduleID in allOutputModuleIDs = " + moduleID); }
                                        // Removal happens on the first well-formed condition,
                                        // whatever its result. The unconditioned pass therefore
                                        // never adds this module again, and a false result means
                                        // the module gets no part.
                                        allOutputModuleIDs.remove(moduleID);
                                        allLoopModuleIDs.remove(moduleID);
                                        allProcessedLoopModuleIDs.add(moduleID);

                                        String xmlElementName = conditionArray.get(0);
                                        String condition = conditionArray.get(1);
                                        boolean isWFSPCondition = false;
                                        // A "WFSP" prefix marks a condition against the workflow
                                        // system properties and is stripped off. For example
                                        // "WFSPEXISTS" becomes "EXISTS".
                                        if (condition.startsWith("WFSP")) {
                                            isWFSPCondition = true;
                                            condition = condition.substring(4, condition.length());
                                        }

                                        // A missing value becomes the empty string.
                                        String conditionValue = conditionArray.size() > 2 ? conditionArray.get(2) : "";
                                        if (Tracer.isDebugEnabled()) { Tracer.debug("xmlElementName=" + xmlElementName + ", condition=" + condition + ", conditionValue=" + conditionValue + ", isWFSPCondition=" + isWFSPCondition); }

                                        // an empty xmlElementName is not a valid condition and is ignored
                                        if (xmlElementName == null || xmlElementName.equals("")) {
                                            // This skip comes after the id was removed. A property
                                            // made only of such pieces therefore routes nothing to
                                            // the module.
                                            if (Tracer.isDebugEnabled()) { Tracer.debug("xmlElementName not valid"); }
                                            continue conditionsloop;
                                        }

                                        //calculate flag, is the configuration based on the old Demultiplexer or has the user configured an velnoNex Rule?
                                        if (isRoutingRule) {
                                            // For routing rules, only conditions ending in DATA
                                            // read the message. The others check variables through
                                            // workflowSystemProperties.
                                            if (condition.endsWith("DATA")) {  //DataCheck or ParentCheck
                                                //lazy / delayed message parsing does not make sense here - better to do right here
                                                if (inputDocument == null) {
                                                    // The message is parsed at most once per call and
                                                    // cached in inputDocument, which the plain
                                                    // conditions below reuse.
                                                    nsa = new NamespaceAware(inputMessages[0]);
                                                    inputDocument = nsa.getDocument();
                                                    if (!existNamespacesInModuleProperties) {
                                                        namespaces = nsa.getNamespacesByPrefix();
                                                    }

                                                    // A null document means the message is not XML.
                                                    if (inputDocument == null) {
                                                        Tracer.error("isRoutingRule: input message has no xml format ....");
                                                        inputIsWrongXMLMessage = true;
                                                        throw new VelnonexException("InputIsNOTXMLMessage");
                                                    }
                                                }

                                                messageOKForModule = new IBISRuleHelper().checkDecisionBpmRuleForData(xmlElementName, inputDocument, conditionValue, workflowSystemProperties, tagName);
                                            } else { //ConfigParCheck or EnvVarCheck
                                                messageOKForModule = new IBISRuleHelper().checkDecisionBpmRuleForVariables(xmlElementName, conditionValue, workflowSystemProperties, tagName);
                                            }
                                            // Routing-rule conditions always continue here, so the
                                            // AND/OR breaks below do not run for them.
                                            // messageOKForModule ends as the result of the last
                                            // rule condition.
                                            continue conditionsloop;
                                        }

                                        // The system-properties document is loaded only on the
                                        // first WFSP condition.
                                        if (isWFSPCondition && wfspDocument == null) {
                                            wfspDocument = workflowSystemProperties.getDocument();
                                        }

                                        // parse the input message when the condition needs it
                                        if ((!isWFSPCondition || condition.endsWith("DATA"))
                                                && !condition.equals("EXPXPATH")
                                                && inputDocument == null) {

                                            // Parsing is needed for non-WFSP conditions and for
                                            // WFSP conditions ending in DATA, but never for
                                            // EXPXPATH. If no condition needs the message,
                                            // inputDocument is still null when
                                            // checkComplexConditions is called.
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

                                        messageOKForModule = checkComplexConditions(workflowSystemProperties, namespaces, inputDocument, wfspDocument, xmlElementName, condition, conditionValue, isWFSPCondition, workflowData.getXPathVersion());
                                        // Short-circuit: OR stops at the first true result and AND
                                        // stops at the first false one.
                                        if (!conditionANDFlag && messageOKForModule) { //( 1 || 1 ) = 1
                                            if (Tracer.isDebugEnabled()) { Tracer.debug("OR condition and messageOKForModule is true ... break-2 condition loop"); }
                                            break conditionsloop;
                                        } else if (conditionANDFlag && !messageOKForModule) { //( 1 && 0 ) = 0
                                            if (Tracer.isDebugEnabled()) { Tracer.debug("AND condition and messageOKForModule is false ... break-2 condition loop"); }
                                            break conditionsloop;
                                        }
                                    }

                                    if (Tracer.isDebugEnabled()) { Tracer.debug("messageOKForModule=" + messageOKForModule + ", moduleName=" + moduleName  + ", moduleID=" + moduleID); }
                                    // Parts for a matching module are built right here. The
                                    // unconditioned pass will not see this module again, because
                                    // its id was already removed.
                                    if (messageOKForModule) {
                                        if (Tracer.isDebugEnabled()) { Tracer.debug("Add new workflow part to the returnVector"); }

                                        // check whether moduleOutId is a loop
                                        if (workflowFrameModulesContainer.isLoopOutputModule(moduleID)
                                            || workflowFrameModulesContainer.isLoopInputModule(moduleID)) {

                                            if (Tracer.isDebugEnabled()) { Tracer.debug("Loop moduleOutId found = " + tmpModuleId); }
                                            // Loop targets are keyed "(" + id + ")" in the
                                            // splitting maps, the same form the loop pass uses.
                                            tmpModuleNameAndId = "(" + tmpModuleId + ")";

                                            if (splittingModuleNameAndIds.get(moduleNameAndId) != null) {
                                                splitCounter = doDemultiplexerSplitting(workflowData, inputConnector, tmpModuleId, returnVector, splittingModuleNameAndIds.get(tmpModuleNameAndId), splitCounter, splittingParentModuleNameAndIds.get(tmpModuleNameAndId), workflowFrameModulesContainer, parmInputFileName, namespaces, workflowData.getXPathVersion(), wfThreadName, isSynchronousExecMode, watchOrTestWorkflowMode);
                                            } else {
                                                splitCounter = addOneWorkflowPart(workflowData, inputConnector, null, tmpModuleId, returnVector, workflowFrameModulesContainer, parmInputFileName, splitCounter, false, wfThreadName, isSynchronousExecMode, watchOrTestWorkflowMode, 1, 1);
                                            }
                                        } else {
                                            // add new workflow part to the returnVector here
                                            for (int mCnt = 0; mCnt < allModuleData.size(); mCnt++) {

                                                moduleData = allModuleData.elementAt(mCnt);
                                                tmpModuleName = moduleData.getModuleName();
                                                tmpModuleId = moduleData.getModuleId();
                                                if (Tracer.isDebugEnabled()) { Tracer.debug(mCnt + ".) tmpModuleName=" + tmpModuleName + ", tmpModuleId=" + tmpModuleId); }

                                                // Both the name and the id must equal the property's
                                                // values exactly for a part to be added here.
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

                // The connector properties are read first, then the module's workflow properties.
                // Both fill the same TreeMap, whose integer keys iterate in ascending order.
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
            // Unconditioned pass. Every connected output still in the set gets a part without any
            // check. This covers "@@@=@@@" entries, modules with only malformed conditions, and
            // every output of any other plugin, whose splitting maps are empty.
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
                    // The default output is used only as a fallback at the end.
                    continue;
                }

                if (allOutputModuleIDs.contains(tmpModuleId)) {
                    if (splittingModuleNameAndIds.get(tmpModuleNameAndId) != null) {
                        splitCounter = doDemultiplexerSplitting(workflowData, inputConnector, tmpModuleId, returnVector, splittingModuleNameAndIds.get(tmpModuleNameAndId), splitCounter, splittingParentModuleNameAndIds.get(tmpModuleNameAndId), workflowFrameModulesContainer, parmInputFileName, namespaces, workflowData.getXPathVersion(), wfThreadName, isSynchronousExecMode, watchOrTestWorkflowMode);
                    } else {
                        splitCounter = addOneWorkflowPart(workflowData, inputConnector, null, tmpModuleId, returnVector, workflowFrameModulesContainer, parmInputFileName, splitCounter, false, wfThreadName, isSynchronousExecMode, watchOrTestWorkflowMode, 1, 1);
                    }
                    // Removed so the loop pass cannot add this id a second time.
                    allOutputModuleIDs.remove(tmpModuleId);
                }
            }

            // outputs of connected loops without an entry in the Demultiplexer or Splitter configuration are processed here
            if (Tracer.isDebugEnabled()) { Tracer.debug("Process loop parts without configuration ..."); }
            // The set is not modified inside this loop. It now holds only ids that the
            // unconditioned pass did not match to a module, which are mainly loop ids.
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

                if (Tracer.isDebugEnabled()) { Tracer.debug("Loop moduleOutId found = " + tmpID); }
                // ignore default output here
                if (defaultOutputModuleNameAndId != null
                        && defaultOutputModuleNameAndId.equalsIgnoreCase(tmpModuleNameAndId)) {
                    if (Tracer.isDebugEnabled()) { Tracer.debug("Ignore default workflowPart for defaultOutput=" + tmpModuleNameAndId); }
                    continue;
                }

                // ignore loops that were already processed by a condition
                if (allProcessedLoopModuleIDs.contains(tmpID)) {
                    // Loops that already had a condition evaluated are done, whether that
                    // condition passed or failed.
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

            // The default output is used only when no other part was produced. The fallback lookup
            // applies here too, and a loop input id is accepted even without module data.
            if (returnVector.isEmpty()) {
                if (Tracer.isDebugEnabled()) { Tracer.debug("No workflow parts found, check DefaultOutput ..."); }
                if (defaultOutputModuleNameAndId != null) {
                    tmpModuleName = IBISFileHandler.getModuleNameFromFileName(defaultOutputModuleNameAndId);
                    tmpModuleId = IBISFileHandler.getModuleIdFromFileName(defaultOutputModuleNameAndId);

                    WorkflowModuleData tmpModuleData = IBISWorkflowEngine.getCompleteModuleDataForWorkflowWithFirstModuleFallback(workflowData, tmpModuleName, tmpModuleId);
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
            // An explicit processing order takes precedence. Exactly one of the two sorts runs.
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
            // Any other exception is wrapped as IError, unless the not-XML flag was set, in which
            // case that key is reported instead.
            if (inputIsWrongXMLMessage) {
                throw new VelnonexException("InputIsNOTXMLMessage");
            }
            throw new VelnonexException("IError", e);
        }
        
        if (Tracer.isDebugEnabled()) { Tracer.debug("getNextWorkflowPartComplex ---> return number of workflowParts=" + returnVector.size()); }
        return returnVector;
    }

}
