/*
 * Carries the data of one test event for a workflow: the event base data plus the tested process,
 * the workflow and module test states, the running module, the watch point, the test file and a
 * tag. Values enter either directly through the first constructor or by reading the child elements
 * of an AdditionalEventInfo element. They leave again through createAdditionalEventInfoElement as
 * a dom4j tree or through writeAdditionalEventInfoElement as a StAX stream. Both writers emit the
 * same child names, in the same order, that the element constructor reads, so a written event can
 * be read back field for field. The test fields are final and never change after construction,
 * while the additional event data is held by the base class.
 */
package com.velnonex.ibis.server.data;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class TestEventData extends EventData {

    /**
     * Shared tracer; when debug output is enabled, the element constructor logs every parsed value
     * through it.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(TestEventData.class);

    /**
     * Named state values that suit as arguments to isWorkflowTestState and isModuleTestState;
     * nothing in this class assigns them itself.
     */
    public static final String STATUS_FINISHED = "Finished";
    public static final String STATUS_PROCESSING = "Processing";
    public static final String STATUS_RUNNING = "Running";
    public static final String STATUS_RUNNING_FINISHED = "Running_Finished";
    public static final String STATUS_RETRY = "Retry";
    public static final String STATUS_WAITING = "Waiting";
    public static final String STATUS_ERROR = "Error";

    /**
     * Test-specific fields, each written once in a constructor. Each one maps to the child element
     * of the same name in AdditionalEventInfo, for example myWatchPoint to WatchPoint.
     */
    private final String myProcessId;
    private final String myGlobalProcessId;
    private final String myWorkflowTestState;
    private final String myModuleTestState;
    private final String myErrorMessage;
    private final String myRunningModuleName;
    private final String myRunningModuleId;
    private final String myPreviousRunningModuleId;
    private final String myWatchPoint;
    private final String myTestFileName;
    private final String myTestFileSize;
    private final String myTagName;

    /**
     * constructor to set the additional event information
     * @param processId -> id of the tested process
     * @param globalProcessId -> global id of the tested process
     * @param workflowTestState -> reflect the state of the workflow
     * @param moduleTestState -> reflect the state of the module
     * @param errorMessage -> store an eventual error message
     * @param runningModuleName -> represents the module name that is currently been tested
     * @param runningModuleId -> represents the module id that is currently been tested
     * @param previousRunningModuleId -> represents the module id that was tested before
     * @param watchPoint -> current watchpoint
     * @param testFileName -> name of the test file
     * @param testFileSize -> size of the test file
     * @param tagName -> optional tag name
     */
    public TestEventData(String eventInfo, String workflowName, 
            String workflowId, String userName, String aAdditionalEventData, 
            String processId, String globalProcessId, String workflowTestState, String moduleTestState, 
            String errorMessage, String runningModuleName, String runningModuleId, 
            String previousRunningModuleId, String watchPoint, String testFileName, 
            String testFileSize, String tagName) {

        // The event type is fixed to TestEvent and the client is always the undefined client UID;
        // the other base values are handed to the base class as given.
        super("TestEvent", eventInfo, workflowName, workflowId, 
                userName, aAdditionalEventData, ClientUID.undefinedClientUID());

        this.myProcessId = processId;
        this.myGlobalProcessId = globalProcessId;
        this.myWorkflowTestState = workflowTestState;
        this.myModuleTestState = moduleTestState;
        this.myRunningModuleName = runningModuleName;
        this.myRunningModuleId = runningModuleId;
        this.myErrorMessage = errorMessage;
        this.myPreviousRunningModuleId = previousRunningModuleId;
        this.myWatchPoint = watchPoint;
        this.myTestFileName = testFileName;
        this.myTestFileSize = testFileSize;
        this.myTagName = tagName;
    }

    /**
     * Rebuilds an event from a parsed AdditionalEventInfo element, as the counterpart of
     * createAdditionalEventInfoElement. aAdditionalEventInfoElem must not be null, because its
     * children are read without a check.
     */
    public TestEventData(String aEventInfo, String aWorkflowName, String aWorkflowId,
            String aUserName, Element aAdditionalEventInfoElem) {

        // Null is passed for the additional event data because here it is a child of the element,
        // and it is set further down after the test fields.
        super("TestEvent", aEventInfo, aWorkflowName, aWorkflowId, aUserName, 
                null, ClientUID.undefinedClientUID());

        // dom4j's elementText gives null for a missing child, so any absent element leaves its
        // field null. For example, TagName is absent when it was not written.
        Element lEventInfoElement = aAdditionalEventInfoElem;
        this.myProcessId = lEventInfoElement.elementText("ProcessId");
        this.myGlobalProcessId = lEventInfoElement.elementText("GlobalProcessId");
        this.myWorkflowTestState = lEventInfoElement.elementText("WorkflowTestState");
        this.myModuleTestState = lEventInfoElement.elementText("ModuleTestState");
        this.myErrorMessage = lEventInfoElement.elementText("ErrorMessage");
        this.myRunningModuleName = lEventInfoElement.elementText("RunningModuleName");
        this.myRunningModuleId = lEventInfoElement.elementText("RunningModuleId");
        this.myPreviousRunningModuleId = lEventInfoElement.elementText("PreviousRunningModuleId");
        this.myWatchPoint = lEventInfoElement.elementText("WatchPoint");
        this.myTestFileName = lEventInfoElement.elementText("TestFileName");
        this.myTestFileSize = lEventInfoElement.elementText("TestFileSize");
        this.myTagName = lEventInfoElement.elementText("TagName");

        // Taken from the AdditionalEventData child, which the writers emit only when the value is
        // set; when the child is missing, null is passed.
        setAdditionalEventData(lEventInfoElement.elementText("AdditionalEventData"));

        // The guard avoids building the long concatenated message when debug output is off.
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("<init> processId=" + myProcessId
                    + ", globalProcessId=" + myGlobalProcessId
                    + ", WorkflowTestState=" + myWorkflowTestState
                    + ", ModuleTestState=" + myModuleTestState
                    + ", RunningModuleName=" + myRunningModuleName
                    + ", RunningModuleId=" + myRunningModuleId
                    + ", PreviousRunningModuleId=" + myPreviousRunningModuleId
                    + ", ErrorMessage=" + myErrorMessage
                    + ", WatchPoint=" + myWatchPoint
                    + ", TestFileName=" + myTestFileName
                    + ", TestFileSize=" + myTestFileSize
                    + ", TagName=" + myTagName
                    + ", AdditionalEventData=" + getAdditionalEventData()
            );
        }
    }

    /**
     * Builds the dom4j form of the test fields as an AdditionalEventInfo element with one child
     * per field, in the order that the element constructor reads them.
     */
    @Override
    protected Element createAdditionalEventInfoElement() {
        Element lEventInfoElement = DocumentHelper.createElement("AdditionalEventInfo");
        lEventInfoElement.addElement("ProcessId").addText(myProcessId);
        lEventInfoElement.addElement("GlobalProcessId").addText(myGlobalProcessId);
        lEventInfoElement.addElement("WorkflowTestState").addText(myWorkflowTestState);
        lEventInfoElement.addElement("ModuleTestState").addText(myModuleTestState);
        lEventInfoElement.addElement("ErrorMessage").addText(myErrorMessage);
        lEventInfoElement.addElement("RunningModuleName").addText(myRunningModuleName);
        lEventInfoElement.addElement("RunningModuleId").addText(myRunningModuleId);
        lEventInfoElement.addElement("PreviousRunningModuleId").addText(myPreviousRunningModuleId);
        lEventInfoElement.addElement("WatchPoint").addText(myWatchPoint);
        lEventInfoElement.addElement("TestFileName").addText(myTestFileName);
        lEventInfoElement.addElement("TestFileSize").addText(myTestFileSize);
        // TagName is optional: it is left out when null, and reading the element back then yields
        // null again.
        if (myTagName != null) {
            lEventInfoElement.addElement("TagName").addText(myTagName);
        }
        // The base class's additional event data is added only when StringUtil.isSet accepts it,
        // so values it rejects are not written.
        if (StringUtil.isSet(getAdditionalEventData())) {
            lEventInfoElement.addElement("AdditionalEventData").addText(getAdditionalEventData());
        }
        return lEventInfoElement;
    }

    /**
     * Streaming twin of createAdditionalEventInfoElement: it writes the same children in the same
     * order, with the same two optional parts, so both forms read back alike.
     */
    @Override
    protected void writeAdditionalEventInfoElement(XMLStreamWriter aWriter) throws XMLStreamException {
        aWriter.writeStartElement("AdditionalEventInfo");
        writeElement(aWriter, "ProcessId", myProcessId);
        writeElement(aWriter, "GlobalProcessId", myGlobalProcessId);
        writeElement(aWriter, "WorkflowTestState", myWorkflowTestState);
        writeElement(aWriter, "ModuleTestState", myModuleTestState);
        writeElement(aWriter, "ErrorMessage", myErrorMessage);
        writeElement(aWriter, "RunningModuleName", myRunningModuleName);
        writeElement(aWriter, "RunningModuleId", myRunningModuleId);
        writeElement(aWriter, "PreviousRunningModuleId", myPreviousRunningModuleId);
        writeElement(aWriter, "WatchPoint", myWatchPoint);
        writeElement(aWriter, "TestFileName", myTestFileName);
        writeElement(aWriter, "TestFileSize", myTestFileSize);
        if (myTagName != null) {
            writeElement(aWriter, "TagName", myTagName);
        }
        if (StringUtil.isSet(getAdditionalEventData())) {
            writeElement(aWriter, "AdditionalEventData", getAdditionalEventData());
        }
        // Closes AdditionalEventInfo; this must pair with the start element above so that later
        // writes by the caller land outside it.
        aWriter.writeEndElement();
    }

    /**
     * Returns the base class's object name; this class has no separate workflow name field.
     */
    public String getWorkflowName() {
        return super.getObjectName();
    }

    public String getTagName() {
        return myTagName;
    }

    public String getProcessId() {
        return myProcessId;
    }

    /**
     * Compares ignoring case, so "P1" and "p1" match; a null argument gives false.
     */
    public boolean isSameProcessId(String nextProcessId) {
        return this.myProcessId.equalsIgnoreCase(nextProcessId);
    }

    public String getGlobalProcessId() {
        return myGlobalProcessId;
    }

    public String getWorkflowTestState() {
        return myWorkflowTestState;
    }

    /**
     * True when the workflow test state is one of stateList as judged by StringUtil.isOneOf. For
     * example, isWorkflowTestState(STATUS_RUNNING, STATUS_RUNNING_FINISHED) covers both running
     * states.
     */
    public boolean isWorkflowTestState(String... stateList) {
        return StringUtil.isOneOf(myWorkflowTestState, stateList);
    }

    public String getModuleTestState() {
        return myModuleTestState;
    }

    /**
     * Same check as isWorkflowTestState, applied to the module test state.
     */
    public boolean isModuleTestState(String... stateList) {
        return StringUtil.isOneOf(myModuleTestState, stateList);
    }

    public String getErrorMessage() {
        return myErrorMessage;
    }

    /**
     * Presence test through StringUtil.isSet, the same check that the writers use for the
     * additional event data.
     */
    public boolean hasErrorMessage() {
        return StringUtil.isSet(myErrorMessage);
    }

    public String getRunningModuleName() {
        return myRunningModuleName;
    }

    public String getRunningModuleId() {
        return myRunningModuleId;
    }

    public String getPreviousRunningModuleId() {
        return myPreviousRunningModuleId;
    }

    public String getWatchPoint() {
        return myWatchPoint;
    }

    /**
     * Watch point presence uses the same StringUtil.isSet test.
     */
    public boolean hasWatchPoint() {
        return StringUtil.isSet(myWatchPoint);
    }

    /**
     * A test file counts as present when its name passes StringUtil.isSet; the size is not
     * checked.
     */
    public boolean hasTestFile() {
        return StringUtil.isSet(myTestFileName);
    }

    public String getTestFileName() {
        return myTestFileName;
    }

    public String getTestFileSize() {
        return myTestFileSize;
    }

    /**
     * Lists the base values through their getters, followed by every test field; null fields print
     * as the text null.
     */
    @Override
    public String toString() {
        return "TestEventData{" +
                "EventType='" + getEventType() + '\'' +
                ", EventInfo='" + getEventInfo() + '\'' +
                ", ObjectName='" + getObjectName() + '\'' +
                ", ObjectId='" + getObjectId() + '\'' +
                ", EventTimeDate='" + getEventTimeDate() + '\'' +
                ", UserName='" + getUserName() + '\'' +
                ", AdditionalEventData='" + getAdditionalEventData() + '\'' +
                ", ProcessId='" + myProcessId + '\'' +
                ", GlobalProcessId='" + myGlobalProcessId + '\'' +
                ", WorkflowTestState='" + myWorkflowTestState + '\'' +
                ", ModuleTestState='" + myModuleTestState + '\'' +
                ", ErrorMessage='" + myErrorMessage + '\'' +
                ", RunningModuleName='" + myRunningModuleName + '\'' +
                ", RunningModuleId='" + myRunningModuleId + '\'' +
                ", PreviousRunningModuleId='" + myPreviousRunningModuleId + '\'' +
                ", WatchPoint='" + myWatchPoint + '\'' +
                ", TestFileName='" + myTestFileName + '\'' +
                ", TestFileSize='" + myTestFileSize + '\'' +
                ", TagName='" + myTagName + '\'' +
                '}';
    }
}
