package com.velnonex.ibis.server;

import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.ELConstants;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.xpath.WorkflowXPathUtil;
import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Holds counters of running process ids and the set of suspended ids. It also has helpers for
 * workflow connector stacks, input/output logging and wait timeouts.
 */
public class IBISCore
{
    private final static IBISTracer Tracer = IBISTracer.getTracer(IBISCore.class);

    /**
     * Fair lock, so waiting threads get it in arrival order. It makes the get, change and put of a
     * counter one step. The Hashtable alone makes each get or put atomic, but not the pair.
     */
    private final ReentrantLock myRunningProcessLock = new ReentrantLock(true);
    /**
     * Suspended process ids. In this class they are changed only through the three methods below.
     */
    private final java.util.Set<String> mySuspendedProcessIds = new java.util.HashSet<String>();
    /**
     * Maps a process id to the number of instances running under it, stored as a decimal string.
     */
    private final Hashtable<String,String> myRunningProcessIds = new Hashtable<String,String>();

    private IBISController myController = null;

    public static String updateWorkflowOrModuleNameInWFCStack(String wfConnectorStack, String oldModuleName , String newModuleName, String oldWorkflowName, String newWorkflowName)
    {
        if (Tracer.isDebugEnabled())
            Tracer.debug("updateWorkflowOrModuleNameInWFCStack(...)");

        String returnWfConnectorStack = null;
        // Entries are separated by "###". Each entry holds the workflow name, the module file name
        // as name(id) and the input file name, joined by "@@@".
        java.util.List<String> stackList = com.velnonex.ibis.utils.StringUtil.explode("###", wfConnectorStack);
        for (int i = 0; i < stackList.size(); i++)
        {
            String stack = stackList.get(i);
            java.util.List<String> detailList = com.velnonex.ibis.utils.StringUtil.explode("@@@", stack);
            // Only entries with exactly three parts are copied into the result and all others are
            // dropped. If no entry qualifies, null is returned.
            if (detailList.size() == 3)
            {
                String tmpWfConnectorStack = stack;
                String callWFCWorkflowName = detailList.get(0);
                String callWFCModuleNameAndId = detailList.get(1);
                String callWFCInputFileName = detailList.get(2);
                if (oldWorkflowName != null)
                {
                    // change workflow name
                    if (callWFCWorkflowName.equalsIgnoreCase(oldWorkflowName))
                    {
                        // Example: with oldWorkflowName "wf1" and newWorkflowName "WF9",
                        // "WF1@@@Mod(7)@@@in.xml" becomes "WF9@@@Mod(7)@@@in.xml". Names are
                        // matched ignoring case.
                        tmpWfConnectorStack = newWorkflowName + "@@@" + callWFCModuleNameAndId + "@@@" + callWFCInputFileName;
                        if (Tracer.isDebugEnabled())
                            Tracer.debug("updateWorkflowOrModuleNameInWFCStack: new tmpWfConnectorStack=" + tmpWfConnectorStack);
                    }
                }
                if (oldModuleName != null)
                {
                    // change module name (in module file name)
                    String tmpModuleName = com.velnonex.ibis.utils.IBISFileHandler.getModuleNameFromFileName(callWFCModuleNameAndId);
                    String tmpModuleId = com.velnonex.ibis.utils.IBISFileHandler.getModuleIdFromFileName(callWFCModuleNameAndId);
                    if (tmpModuleName.equalsIgnoreCase(oldModuleName))
                    {
                        // The entry is rebuilt from its original parts with the new module name,
                        // and the id is kept. Example: "Mod(7)" with new name "Mod2" becomes
                        // "Mod2(7)".
                        tmpWfConnectorStack = callWFCWorkflowName + "@@@" + newModuleName + "(" + tmpModuleId + ")" + "@@@" + callWFCInputFileName;
                        if (Tracer.isDebugEnabled())
                            Tracer.debug("updateWorkflowOrModuleNameInWFCStack: new tmpWfConnectorStack=" + tmpWfConnectorStack);
                    }
                }
                if (i == 0)
                    returnWfConnectorStack = tmpWfConnectorStack;
                else
                    returnWfConnectorStack = returnWfConnectorStack + "###" + tmpWfConnectorStack;
            }
        }
        return returnWfConnectorStack;
    }

    public void writeNextWFConnectorStackToVariables (String newWFConnectorStack, String newWFConnectorVarStack, String newWFConnectorSectionStack, IBISPropertyHandler workflowSystemProperties)
    {
        if (Tracer.isDebugEnabled())
            Tracer.debug("writeNextWFConnectorStackToVariables(newWFConnectorStack=" + newWFConnectorStack + " ...)");
        String tmpWfConnectorStack = null;
        int wfConnectorStackCnt = 1;
        tmpWfConnectorStack = workflowSystemProperties.getProperty("_hidden.ISWFConnectorStack." + wfConnectorStackCnt);
        // Indices are scanned from 1 upward and the scan stops at the first missing one. The
        // numbering must stay contiguous, because a gap hides every entry after it.
        while (tmpWfConnectorStack != null)
        {
            // A stack that is already stored (compared ignoring case) is not written again, and
            // its var and section stacks are left unchanged.
            if (tmpWfConnectorStack.equalsIgnoreCase(newWFConnectorStack))
            {
                if (Tracer.isDebugEnabled())
                    Tracer.debug("writeNextWFConnectorStackToVariables: newWfConnectorStack found for wfConnectorStackCnt=" + wfConnectorStackCnt + " .. return");
                return;
            }
            wfConnectorStackCnt++;
            if (Tracer.isDebugEnabled())
                Tracer.debug("writeNextWFConnectorStackToVariables: next wfConnectorStackCnt=" + wfConnectorStackCnt);
            tmpWfConnectorStack = workflowSystemProperties.getProperty("_hidden.ISWFConnectorStack." + wfConnectorStackCnt);
        }
        // write new vars
        workflowSystemProperties.setProperty("_hidden.ISWFConnectorStack." + wfConnectorStackCnt, newWFConnectorStack);
        if (Tracer.isDebugEnabled())
            Tracer.debug("writeNextWFConnectorStackToVariables: write new _hidden.ISWFConnectorStack." + wfConnectorStackCnt);
        workflowSystemProperties.setProperty("_hidden.ISWFConnectorVarStack." + wfConnectorStackCnt, newWFConnectorVarStack);
        if (Tracer.isDebugEnabled())
            Tracer.debug("writeNextWFConnectorStackToVariables: write new _hidden.ISWFConnectorVarStack." + wfConnectorStackCnt);
        workflowSystemProperties.setProperty("_hidden.ISWFConnectorSectionStack." + wfConnectorStackCnt, newWFConnectorSectionStack);
        if (Tracer.isDebugEnabled())
            Tracer.debug("writeNextWFConnectorStackToVariables: write new _hidden.ISWFConnectorSectionStack." + wfConnectorStackCnt);
    }

    public void insertRunningProcessId(String currentRunningProcessId)
    {
        if (Tracer.isDebugEnabled())
            Tracer.debug("insertRunningProcessId before lock");
        this.myRunningProcessLock.lock();
        try
        {
            if (Tracer.isDebugEnabled())
                Tracer.debug("insertRunningProcessId after lock");
            int numberRunningProcesses = 1;
            // A missing entry starts the count at 1. A value that does not parse is also reset to
            // 1 instead of failing. Example: "2" becomes "3".
            String numberRunningProcessesString = this.myRunningProcessIds.get(currentRunningProcessId);
            if (numberRunningProcessesString != null)
            {
                try
                {
                    numberRunningProcesses = Integer.parseInt(numberRunningProcessesString);
                    numberRunningProcesses ++;
                }
                catch (Exception ex)
                {
                    Tracer.error("insertRunningProcessId: invalid number format for numberRunningProcesses ...", ex);
                    numberRunningProcesses = 1;
                }
            }
            if (Tracer.isDebugEnabled())
                Tracer.debug(numberRunningProcesses + " put to myRunningProcessIds for processId=" + currentRunningProcessId);
            // put in hash, increased number of already running processes
            this.myRunningProcessIds.put(currentRunningProcessId, new Integer(numberRunningProcesses).toString());
        }
        finally
        {
            this.myRunningProcessLock.unlock();
            if (Tracer.isDebugEnabled())
                Tracer.debug("insertRunningProcessId: after unlock");
        }
    }

    public void deleteCurrentRunningProcessId(String currentRunningProcessId)
    {
        String numberRunningProcessesString = this.myRunningProcessIds.get(currentRunningProcessId);
        if (numberRunningProcessesString == null) // process id not found in hashtable
        {
            if (Tracer.isDebugEnabled())
                Tracer.debug("deleteCurrentRunningProcessId: process id '" + currentRunningProcessId + "' not found in myRunningProcessIds");
            return;
        }
        if (Tracer.isDebugEnabled())
            Tracer.debug("deleteCurrentRunningProcessId before lock");
        this.myRunningProcessLock.lock();
        try
        {
            if (Tracer.isDebugEnabled())
            {
                Tracer.debug("deleteCurrentRunningProcessId after lock");
                Tracer.debug("myRunningProcessIds, try to delete numberRunningProcessesString=" + numberRunningProcessesString);
            }
            // "1" means this is the last running instance, so the entry is removed instead of
            // being set to zero.
            if (numberRunningProcessesString.equalsIgnoreCase("1"))
            {
                if (Tracer.isDebugEnabled())
                   Tracer.debug(currentRunningProcessId + " remove from myRunningProcessIds");
                this.myRunningProcessIds.remove(currentRunningProcessId);
            }
            else
            {
                int numberRunningProcesses = -1;
                try
                {
                    numberRunningProcesses = Integer.parseInt(numberRunningProcessesString);
                    numberRunningProcesses --;
                } 
                catch (Exception ex)
                {
                    Tracer.error("Invalid number format for numberRunningProcesses ...", ex);
                    if (Tracer.isDebugEnabled())
                        Tracer.debug(currentRunningProcessId + " remove from myRunningProcessIds, internal error !!!");
                    // After a parse failure numberRunningProcesses stays -1, so the entry is
                    // removed and the put below is skipped.
                    this.myRunningProcessIds.remove(currentRunningProcessId);
                }
                // Example: "3" becomes "2" and is stored again.
                if (numberRunningProcesses > 0)
                {
                    if (Tracer.isDebugEnabled())
                        Tracer.debug("Remove one runningProcess; " + numberRunningProcesses + " put to myRunningProcessIds for processId=" + currentRunningProcessId);	
                    this.myRunningProcessIds.put(currentRunningProcessId, new Integer(numberRunningProcesses).toString());
                }
            }
        }
        finally
        {
            this.myRunningProcessLock.unlock();
            if (Tracer.isDebugEnabled())
                Tracer.debug("deleteCurrentRunningProcessId: after unlock");
        }
    }

    public void addSuspendedProcessId(String processId)
    {
        mySuspendedProcessIds.add(processId);
    }
    public void removeSuspendedProcessId(String processId)
    {
        mySuspendedProcessIds.remove(processId);
    }
    public boolean isSuspendedProcessId(String processId)
    {
        return mySuspendedProcessIds.contains(processId);
    }

    /**
     * An unset error string counts as valid. Any other text is wrapped in an
     * AdditionalEventInfo/ErrorMessage document, written in the server encoding and parsed again.
     * A failure at any step returns false.
     */
    public boolean isValidErrorString(String errorString)
    {
        if (Tracer.isDebugEnabled())
            Tracer.debug("isValidErrorString(errorString=" + errorString);
        if (com.velnonex.ibis.utils.StringUtil.isNotSet(errorString))
            return true;
        boolean isValid = false;
        String tmpErrorString = null;
        try
        {
            org.dom4j.Document document = org.dom4j.DocumentHelper.createDocument();
            org.dom4j.Element rootNode = document.addElement("AdditionalEventInfo");
            rootNode.addElement("ErrorMessage").addText(errorString);
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            OutputFormat oF = new OutputFormat();
            oF.setEncoding(ServerConfiguration.getServerEncoding());
            XMLWriter writer = new XMLWriter(baos, oF);
            writer.write(document);
            writer.flush();
            tmpErrorString = baos.toString(ServerConfiguration.getServerEncoding());
            if (tmpErrorString != null)
            {
                StringReader sr = new StringReader(tmpErrorString);
                // The parsed document is discarded; only whether parsing throws matters.
                com.velnonex.ibis.utils.XmlUtil.getDocument(sr); // test, if XML (AdditionalEventInfo can be build ...)
            }
            isValid = true;
        }
        catch (Exception ex)
        {
            Tracer.debug("isValidErrorString: exception caught, incompatible encodings found ...", ex);
            isValid = false;
        }
        return isValid;
    }

    /**
     * Nothing is deleted here. The parameters are handed to the scheduler thread, which does the
     * cleanup.
     */
    public void deleteTmpWorkflowFiles(String userWorkDir, String messageFile, int stepCounter, boolean errorFound, String wfThreadName)
    {
        if (Tracer.isDebugEnabled())
            Tracer.debug("deleteTmpWorkflowFiles(userWorkDir=" + userWorkDir + ", messageFile=" + messageFile + ", stepCounter=" + stepCounter + ", errorFound=" + errorFound + ")");
        IBISSchedulerThread.setParamsForWfTmpDataCleanup(userWorkDir, messageFile, stepCounter, errorFound, wfThreadName);
    }

    /**
     * Workflow-level logging takes precedence, and the module's settings are read only when
     * logging is off for the workflow. Any exception, including an unparsable message count, is
     * logged and not passed to the caller.
     */
    public void doInputOutputLogging(WorkflowData workflowData, GlobalModuleData moduleData, String messageFileDirName, String workflowDirName, String processId, String moduleNameAndId, boolean isInput)
    {
        if (Tracer.isDebugEnabled())
            Tracer.debug("doInputOutputLogging(...moduleNameAndId=" + moduleNameAndId + ")");
        try
        {
            // do inputoutput-logging for ...
            // 1. workflow
            // 2. system connector

            boolean inputOutputLoggingActive = workflowData.getIsInputOutputLogging(); // workflow
            boolean inputOutputLoggingSynchronized = workflowData.getIsInputOutputLoggingSynchronized();
            int inputOutputNumberMessages = 0;
            if (inputOutputLoggingActive == true)
            {
                // The message count is held as a string and must parse as an int. Otherwise the
                // catch below skips the logging.
                inputOutputNumberMessages = Integer.parseInt(workflowData.getInputOutputNumberMessages());
                if (Tracer.isDebugEnabled())
                    Tracer.debug("doInputOutputLogging: InputOutputLogging for workflow is active ..., inputOutputLoggingSynchronized=" + inputOutputLoggingSynchronized);
            }
            else
            {
                if (moduleData != null)
                {
                    if (Tracer.isDebugEnabled())
                        Tracer.debug("doInputOutputLogging: moduleData.getModuleName()=" + moduleData.getModuleName());
                    if (moduleData.getIsInputOutputLogging() == true)
                    {
                        inputOutputLoggingActive = true;
                        inputOutputNumberMessages = moduleData.getInputOutputNumberMessages();
                        inputOutputLoggingSynchronized = moduleData.getIsInputOutputLoggingSynchronized();
                        if (Tracer.isDebugEnabled())
                            Tracer.debug("doInputOutputLogging: InputOutputLogging for system connector is active ..., inputOutputLoggingSynchronized=" + inputOutputLoggingSynchronized);
                    }
                    else
                    {
                        if (Tracer.isDebugEnabled())
                            Tracer.debug("doInputOutputLogging: InputOutputLogging for system connector is not active ...");
                    }
                }
                else
                {
                    if (Tracer.isDebugEnabled())
                        Tracer.debug("doInputOutputLogging: moduleData=null");
                }
            }
            if (inputOutputLoggingActive == true)
                myController.getLoggerInstance().writeInputOutputMessageLogForWorkflow(messageFileDirName, workflowDirName, processId, moduleNameAndId, isInput, inputOutputNumberMessages, inputOutputLoggingSynchronized);
        }
        catch (Exception ex)
        {
            Tracer.error("doInputOutputLogging: exception ignored in doInputOutputLogging ...", ex);
        }
    }

    /**
     * modulePH can contain parameters for the timeout handling
     *   WaitMode = Until, XPath or other (For)
     *     For: Wait for a specific interval (specified by ForUnit (value = HOUR, MINUTE or other =SECOND) and ForInterval,
     *          or by TimeoutInterval if no interval results from these)
     *     Until: the timeout is taken from modulePH
     *     XPath: the wait time is computed from the XPath expression of modulePH
     * @param modulePH
     * @param workflowData
     * @param moduleName
     * @param moduleIdString
     * @param processId
     * @param globalProcessId
     * @param timeoutKey
     * @param tagName
     */
    public void setTimeoutForWaitPlugin(IBISPropertyHandler modulePH, String workflowName, WorkflowData workflowData, String moduleName, String moduleIdString, String processId, String globalProcessId, String timeoutKey, String tagName, IBISPropertyHandler workflowPropertyHandler) throws VelnonexException
    {
        if (Tracer.isDebugEnabled()) Tracer.debug("setTimeoutForWaitPlugin: modulePH=" + modulePH + "\n"
                + "workflowPropertyHandler=" + workflowPropertyHandler);
        // A missing WaitMode reads as "", which falls into the For branch.
        String waitMode = modulePH.getProperty("WaitMode", "");
        if (waitMode.equalsIgnoreCase("Until"))
        {
            // Until mode passes the whole property handler, so the controller reads the deadline
            // from modulePH.
            IBISController.getInstance().addModuleTimeout(workflowName, moduleName, moduleIdString, processId, modulePH, globalProcessId, timeoutKey, false, tagName);
        }
        else if (waitMode.equalsIgnoreCase("XPath"))
        {
            // Unlike the For branch, errors from the XPath evaluation are not caught here and
            // reach the caller as VelnonexException.
            long waitTime = resolveWaitModuleXPathConfig(modulePH, workflowPropertyHandler, workflowData.getXPathVersion());
            IBISController.getInstance().addModuleTimeout(workflowName, moduleName, moduleIdString, processId, waitTime, globalProcessId, timeoutKey, false, tagName);
        }
        else
        {
            long waitForTimeoutInterval = 0;
            String forUnitString = modulePH.getProperty("ForUnit"); // wait (For) (Hour, Minute)
            String forIntervalString = modulePH.getProperty("ForInterval");
            // ForUnit and ForInterval must both be present; otherwise the interval stays 0.
            if (forUnitString != null && forIntervalString != null)
            {
                try
                {
                    // Example: ForInterval "2" with ForUnit "HOUR" gives 7200 seconds, and "5"
                    // with "MINUTE" gives 300. Any other unit, including empty, means seconds.
                    long forInterval = Long.parseLong(forIntervalString);
                    if (forUnitString.equalsIgnoreCase("HOUR")) // value = HOUR (value = MINUTE or empty string =SECOND)
                        waitForTimeoutInterval = forInterval * 60L * 60L;
                    else if (forUnitString.equalsIgnoreCase("MINUTE")) // value = MINUTE (value = HOUR or empty string =SECOND)
                        waitForTimeoutInterval = forInterval * 60L;
                    else
                        waitForTimeoutInterval = forInterval;
                }
                catch (Exception ex)
                {
                    Tracer.error("Invalid timeout format ...", ex);
                }
            }
            // If TimeoutInterval does not parse, the exception skips addModuleTimeout, so no
            // timeout is registered.
            try
            {
                // A result of 0 falls back to TimeoutInterval. That happens when the For values
                // are missing, unparsable or 0. If TimeoutInterval is unset too, the timeout is
                // registered with 0.
                if (waitForTimeoutInterval == 0)
                {
                    String waitTimeoutInterval = modulePH.getProperty("TimeoutInterval");
                    if (waitTimeoutInterval != null && !waitTimeoutInterval.equals(""))
                        waitForTimeoutInterval = Long.parseLong(waitTimeoutInterval);
                    Tracer.debug("Set waitForTimeoutInterval by using TimeoutInterval");
                }
                IBISController.getInstance().addModuleTimeout(workflowName, moduleName, moduleIdString, processId, waitForTimeoutInterval, globalProcessId, timeoutKey, false, tagName);
            }
            catch (Exception ex)
            {
                Tracer.error("Error during timeout handling ...", ex);
            }
        }
    }

    /**
     * Evaluate xPathExpression of moduleProperties and return waitTime in seconds <br>
     * If xPathExpression yields a given time span this is returned.
     * If it yields a date/time, the amount of seconds between now and this date/time is returned
     * (negative if the date is in the past).
     *  
     * @param moduleProperties
     * @param workflowSystemProperties
     * @param xPathVersion
     * @return seconds to wait
     * @throws VelnonexException if the XPath Expression evaluates to an empty value
     *          or does not evaluate to a Duration or Date/Time.
     */
    private long resolveWaitModuleXPathConfig(IBISPropertyHandler moduleProperties, IBISPropertyHandler workflowSystemProperties, String xPathVersion) throws VelnonexException
    {
        String xPathString = moduleProperties.getProperty("XPath");
        Map<String, String> xPathNamespaces;
        // Without a namespacesMap property the expression is evaluated with no namespace bindings.
        if (moduleProperties.containsProperty("namespacesMap"))
        {
            MapProperty nsProperty = (MapProperty) moduleProperties.get("namespacesMap");
            xPathNamespaces = nsProperty.toMap();
        }
        else
        {
            xPathNamespaces = new HashMap<String, String>();
        }
        // The expression runs against an empty document, so its result can only come from workflow
        // variables, namespaces and literals, not from message content.
        String evaluatedXPath = WorkflowXPathUtil.evaluateXPathAsString(DocumentHelper.createDocument(),
                xPathNamespaces, xPathString, workflowSystemProperties, xPathVersion);

        if (evaluatedXPath == null || evaluatedXPath.isEmpty())
        {
            throw new VelnonexException(ELConstants.FAULT_INVALID_EXPRESSION_VALUE.toString(),
                    new VelnonexException("InvalidXPathExpressionValue.ResultEmpty", xPathString));
        }
        long waitTime;
        // Only a leading "P" selects the duration branch. A negative duration such as "-PT5M"
        // therefore goes to the date/time parser and is rejected there as an invalid value.
        if (evaluatedXPath.startsWith("P"))
        {
            // a xs:duration is expected
            Duration duration = parseStringAsDuration(evaluatedXPath, xPathString);
            Tracer.debug("resolveWaitModuleXPathConfig: duration = " + duration);
            Date now = new Date();
            // The duration is measured from the current instant, so months and years count the
            // actual days from now. Example: "PT90S" gives 90000 ms.
            waitTime = duration.getTimeInMillis(now);
        }
        else
        {
            // a date/time is expected
            XMLGregorianCalendar gregorianCalendar = parseStringAsDateTime(evaluatedXPath, xPathString);
            Tracer.debug("resolveWaitModuleXPathConfig: gregorianCalendar = " + gregorianCalendar);
            // A date/time in the past gives a negative wait time, and it is returned unchanged.
            waitTime = gregorianCalendar.toGregorianCalendar().getTimeInMillis()
                    - System.currentTimeMillis();
        }
        Tracer.debug("resolveWaitModuleXPathConfig: waitTime in millisec = " + waitTime);
        // Integer division truncates toward zero: 1999 ms gives 1 s and -1500 ms gives -1 s.
        return waitTime / 1000L; // wait time in seconds
    }

    /**
     * Every failure maps to the same fault, carrying the expression and the string it produced.
     * IllegalArgumentException covers text that is not a valid xs:duration.
     * UnsupportedOperationException is thrown when the implementation cannot hold the value.
     */
    private Duration parseStringAsDuration(String durationString, String xPathExpression) throws VelnonexException
    {
        try
        {
            Duration duration = DatatypeFactory.newInstance().newDuration(durationString);
            return duration;
        }
        catch (DatatypeConfigurationException e)
        {
            Tracer.error("parseStringAsDuration()", e);
            // this is unexpected
            throw new VelnonexException(ELConstants.FAULT_INVALID_EXPRESSION_VALUE.toString(),
                    new VelnonexException("InvalidXPathExpressionValue",
                            xPathExpression, durationString));
        }
        catch (IllegalArgumentException e)
        {
            throw new VelnonexException(ELConstants.FAULT_INVALID_EXPRESSION_VALUE.toString(),
                    new VelnonexException("InvalidXPathExpressionValue",
                            xPathExpression, durationString));
        }
        catch (UnsupportedOperationException e)
        {
            throw new VelnonexException(ELConstants.FAULT_INVALID_EXPRESSION_VALUE.toString(),
                    new VelnonexException("InvalidXPathExpressionValue",
                            xPathExpression, durationString));
        }
    }

    /**
     * Failures map the same way as for durations. A null or empty string cannot reach here,
     * because the caller rejects such results first.
     */
    private XMLGregorianCalendar parseStringAsDateTime(String dateTimeString, String xPathExpression) throws VelnonexException
    {
        try
        {
            XMLGregorianCalendar calendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(dateTimeString);
            return calendar;
        }
        catch (DatatypeConfigurationException e)
        {
            Tracer.error("evaluateXPathAsDeadline()", e);
            // this is unexpected
            throw new VelnonexException(ELConstants.FAULT_INVALID_EXPRESSION_VALUE.toString(),
                    new VelnonexException("InvalidXPathExpressionValue",
                            xPathExpression, dateTimeString));
        }
        catch (IllegalArgumentException e)
        {
            throw new VelnonexException(ELConstants.FAULT_INVALID_EXPRESSION_VALUE.toString(),
                    new VelnonexException("InvalidXPathExpressionValue",
                            xPathExpression, dateTimeString));
        }
    }

}
