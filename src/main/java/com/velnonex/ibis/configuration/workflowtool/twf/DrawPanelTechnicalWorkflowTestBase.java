/*
 * Runs tests and watch mode for a technical workflow diagram and paints their progress onto the
 * draw surface. A test starts in showTestWorkflowDialog, which subscribes the panel to "TestEvent"
 * events, builds a TestWorkerThread and shows a progress dialog that can be canceled. The worker
 * packs the workflows with their start and break points and an optional test file, sends them to
 * the client, and then polls until myWorkflowTestIsRunning is cleared. Meanwhile receiveEventList
 * filters incoming events by process id and turns them into test results on connection lines,
 * running points on modules and jumps into called workflows. The worker thread, the event
 * callbacks and the dialog's dispose all share the running, canceled, waiting and process id
 * fields, and results are reported only after the dialog returns.
 */
package com.velnonex.ibis.configuration.workflowtool.twf;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.admin.QueueManagerPanel;
import com.velnonex.ibis.configuration.module.DefaultModulesWriter;
import com.velnonex.ibis.configuration.module.LocalModules;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleKey;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.ui.util.DebugJavaBeansContainerAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.configuration.utils.I_EventBasePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.options.SystemUserOptions;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.ProcessStatus;
import com.velnonex.ibis.configuration.workflowtool.QueueManagerProcessInformations;
import com.velnonex.ibis.configuration.workflowtool.WorkflowIdentifier;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.SelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowVersionTreeNode;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.CurrentTestRunningPoints;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestModePointsContainer;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestModePointsHandlerForDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestModePointsSingleTypeOfWorkflow;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestResultEntries;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestResultEntry;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestResultsContainer;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.WorkflowConnectorResultsHandler;
import com.velnonex.ibis.configuration.workflowtool.unittest.TestCaseInfo;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.TestEventData;
import com.velnonex.ibis.server.unittest.validation.report.ValidationReport;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISFileCompressor;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.workflow.DefaultWorkflows;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowGroup;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsWriter;
import com.velnonex.ibis.utils.workflow.io.I_WorkflowsWriter;

import java.awt.Frame;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

/**
 * Abstract: subclasses decide server or local mode through isServerMode. That choice changes how
 * test content is built, whether queue process information is recorded and whether called
 * workflows are opened while events arrive.
 */
public abstract class DrawPanelTechnicalWorkflowTestBase extends
    DrawPanelTechnicalWorkflowBase implements I_EventBasePanel {

	private final static IBISTracer Tracer = IBISTracer.getTracer(DrawPanelTechnicalWorkflowTestBase.class);

	/**
	 * Marks a watch point string as a start point; isStartPoint checks event watch points against
	 * it so running start-point instances can be counted per workflow.
	 */
	public static final String START_POINT_SUFFIX = "--startPoint(-1)";
	// properties to control whether the workflow connector (call, spawn) is followed or not
	public static final String FOLLOW_WORKFLOW_CONNECTORS_ALWAYS = "always";
	public static final String FOLLOW_WORKFLOW_CONNECTORS_NEVER = "never";
	public static final String FOLLOW_WORKFLOW_CONNECTORS_ASK = "ask";
	/**
	 * Text searched for in a test error message. When it appears and the first running module is a
	 * Task Generator or XSLT Converter, updateTestStateFromServer reports a generic module failure
	 * instead of the raw message.
	 */
	public static final String SAXParseException = "org.xml.sax.SAXParseException; Premature end of file.";
	/**
	 * Fills the missing side of a module pair. A start point on a single module uses it as the
	 * source, while single-module break points and module input results use it as the target.
	 */
	public static final String DUMMY_MODULE_ID = "-1";
	
	/**
	 * Upper bound on failed stop requests in WorkflowExecutionWaitDialog.dispose before that
	 * method gives up and closes the dialog anyway.
	 */
	public static final int STOP_MAX_TRY_COUNT = 10;
	
	protected  transient WorkflowIdentifier myLastDisplayedWorkflowIdentifier = null; // because watch and test mode can work in parallel
	protected  transient WorkflowIdentifier myWatchModeWorkflowIdentifier = null;
	/**
	 * Set when watch mode adopts a process in updateCurrentProcessIdInWatchMode; cleared by
	 * resetTestMode or when the watched workflow reports Finished.
	 */
	protected  boolean watchModeIsRunning = false;
	protected boolean keepWatchModeActive = false;
	/**
	 * When true, a Finished event for the watched workflow switches watch mode off through
	 * deactivateWatchModeForReceivedEvents, rather than only clearing watchModeIsRunning.
	 */
	protected boolean myWatchOnlyNextProcess = false;
	/**
	 * Workflow under test while showTestWorkflowDialog runs, null otherwise; updateTagNameAtMux
	 * may replace it with a differently tagged identifier of the same workflow.
	 */
	protected  transient WorkflowIdentifier myTestModeWorkflowIdentifier = null;
	/**
	 * Set by the worker before the client call and cleared by a Finished event, by a cancel or by
	 * the worker's finally block; updateTestStateFromServer and the dialog's dispose both loop on
	 * it.
	 */
	protected boolean myWorkflowTestIsRunning = false;	
	/**
	 * Recorded after the progress dialog closes, so later code can tell a user cancel from a
	 * completed run.
	 */
	protected boolean myWorkflowTestManuallyCanceled = false;
	
	// testing support
	protected  transient WorkflowIdentifier myCurrentlyProcessingTestWorkflowIdentifier = null; // e.g. for testing to handle follow connectors
	/**
	 * Every accepted event of the tracked process is appended here, and the Ctrl+Shift+T debug
	 * action lists it.
	 */
	protected transient ArrayList<TestEventData> myTestEvents = new ArrayList<TestEventData>(); //this list contains all test event of a workflow processing
	/**
	 * Results keyed by workflow and by a source/target module pair; the getTestResult helpers read
	 * them to decorate lines and modules.
	 */
	protected  transient TestResultsContainer myTestResultsContainer = new TestResultsContainer();
			
	/**
	 * Tracks, per workflow, which modules are shown as running and in which process state.
	 */
	protected  transient CurrentTestRunningPoints myCurrentTestRunningPoints = null;
	protected  transient TestModePointsContainer myTestModePointsContainer = null; //contains all break and start points for all WFs and TWFs
	/**
	 * Turns result entries into points painted on the draw surface, including the watch points
	 * that reinitializeTestPoints removes.
	 */
	protected  transient TestModePointsHandlerForDrawSurface myTestModePointsHandlerForDrawSurface = null;
	
	public TestModePointsHandlerForDrawSurface getMyTestModePointsHandlerForDrawSurface() {
		return myTestModePointsHandlerForDrawSurface;
	}

	/**
	 * Remembers workflow-connector calls, so followWorkflowConnector can tell asynchronous calls
	 * from ordinary connector calls.
	 */
	protected  transient WorkflowConnectorResultsHandler myWorkflowConnectorResultsHandler = new WorkflowConnectorResultsHandler();
	
	//Server Mode
	protected String myCurrentProcessId = null;
	/**
	 * True while the latest running-point event reported a module as Waiting. It turns a
	 * VelnonexException into an information message and triggers the Multiplexer input check in
	 * the dialog flow.
	 */
	protected boolean myCurrentTestWaitingFound = false;
	/**
	 * Together with myLastRunningWorkflowIdentifier, names the running point to remove when the
	 * next event moves on to another module.
	 */
	protected String myLastRunningModuleId = null;  //if this module goes to finished then set myLastRunningWorkflowIdentifier=null
	protected transient WorkflowIdentifier myLastRunningWorkflowIdentifier = null;
	/**
	 * A Multiplexer that reported Finished; its running point is removed on the next running-point
	 * event.
	 */
	protected String myLastRunningMultiplexerModuleId = null;
	protected transient WorkflowIdentifier myLastRunningMultiplexerWorkflowIdentifier = null;
	/**
	 * Time of the last paced repaint, fed back into waitALittleBitForNextPointPainting on each
	 * event for the displayed workflow.
	 */
	protected long myLastRunningTime = 0L;
	// Map to store information about how many instance of the startpoint for a workflow are currently in progress
	// i.e. the watched test path are triggerd for deferred processes.
	private final transient HashMap<WorkflowIdentifier, Integer> myStartPointCounterMap = new HashMap<WorkflowIdentifier, Integer>();
	/**
	 * Holds the start point that was in place before a resume as two slots, source id then target
	 * id, so it can be restored afterwards; empty means nothing is remembered.
	 */
	private List<String> myInitialStartpoint = new ArrayList<String>();
	/**
	 * Created for each test run; updateTestStateFromServer polls it to notice a cancel.
	 */
	private WorkflowExecutionWaitDialog progressDialog;
	
	// *** Methods ***
	
	protected DrawPanelTechnicalWorkflowTestBase() {
		// Creates the helpers that take a reference to this panel; the other test containers come
		// from field initializers.
		super();
		myCurrentTestRunningPoints = new CurrentTestRunningPoints(this);
		myTestModePointsContainer = new TestModePointsContainer();
		myTestModePointsHandlerForDrawSurface = new TestModePointsHandlerForDrawSurface(this);
	}
	 	 
	/**
	 * Releases test state after the base class. The helpers are set to null, so no test method may
	 * be called on the panel afterwards. The debug action added by registerForTestEventsDebugging
	 * is removed from the action map.
	 */
	public void destructor() {
		Tracer.debug("destructor()");
		super.destructor();
		myTestEvents = null;
		myTestResultsContainer = null;
		myCurrentTestRunningPoints = null;
		myTestModePointsHandlerForDrawSurface = null;
		myWorkflowConnectorResultsHandler = null;
		myTestModePointsContainer.removeAll();
		this.myStartPointCounterMap.clear();
		
		getActionMap().remove(DEBUG_TEST_EVENTS);
	}
	 
	/**
	 * Clears what a previous run left on the surface (events, watch points, results, running
	 * points, connector bookkeeping and start-point counts) but keeps user-set start and break
	 * points, then repaints. Called at the start of each test run and when watch mode adopts a new
	 * process.
	 */
	protected void reinitializeTestPoints() {
		Tracer.debug("reinitializeTestPoints()");
		// Cleared rather than replaced, so myTestEvents stays the same object that was handed to
		// the debug action.
		myTestEvents.clear();
		myTestModePointsHandlerForDrawSurface.removeAllWatchTestModePoints();
		myTestResultsContainer.clear();
		myCurrentTestRunningPoints.reset();
		myWorkflowConnectorResultsHandler.reset();
		this.myStartPointCounterMap.clear();
		repaintDrawSurface();
	}
	
	/**
	 * Decides the branch taken in TestWorkerThread, whether QueueManagerProcessInformations is
	 * updated and whether called workflows are opened.
	 */
	public abstract boolean isServerMode();

	public boolean isLocalMode() {
		return !isServerMode();
	}
	
	/**
	 * Reports only the test flag; watch mode has its own flag, watchModeIsRunning.
	 */
	public boolean isTestModeActive() {
		return myWorkflowTestIsRunning;
	}
	
	public static final String DEBUG_TEST_EVENTS="DEBUG_TEST_EVENTS";
	
	/**
	 * Binds Ctrl+Shift+T, active whenever the panel's window has focus, to a view of the received
	 * test events that shows the values of the getters named below.
	 */
	protected void registerForTestEventsDebugging() {
		String[] showValuesOfThisTestEventDataMethods={
		  "getProcessId",
		  "getObjectName",
		  "getTagName",
		  "getWorkflowTestState",
		  "getModuleTestState",
		  "getPreviousRunningModuleId",
		  "getRunningModuleId",
		  "getTestFileName",
		  "getWatchPoint", //isWatchPoint()
		  "getErrorMessage" // hasErrorMessage()
		};
		
		// Ctrl+Shift+T shows the received test events
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK), 
			DEBUG_TEST_EVENTS );
		getActionMap().put(DEBUG_TEST_EVENTS, 
			new DebugJavaBeansContainerAction(this, TestEventData.class,myTestEvents,showValuesOfThisTestEventDataMethods));
	}
	
	public void scrollToModule(String id) {
		scrollToDrawElement(getModel().getDrawElementById(id));
	}
	
	/**
	 * Returns the panel to idle. Both the test and the watch flags are cleared and the process id
	 * filter is dropped. With removeAllTestPoints true the user's start and break points are
	 * removed as well; otherwise only run results and watch points go.
	 */
	public void resetTestMode(boolean removeAllTestPoints) {
		myTestEvents.clear();
		if( removeAllTestPoints) {
			myTestModePointsHandlerForDrawSurface.removeAll();		
			myTestModePointsContainer.removeAll();
		}
		myCurrentTestRunningPoints.reset();
		myWorkflowConnectorResultsHandler.reset();
		myTestModePointsHandlerForDrawSurface.removeAllWatchTestModePoints();
		myTestResultsContainer.clear();
		myWorkflowTestIsRunning = false;
		watchModeIsRunning = false;
		myCurrentProcessId = null;
		this.myStartPointCounterMap.clear();
		updateStatusPanel();
	}
	
    public TestModePointsContainer getTestPointsContainer() {
		return myTestModePointsContainer;
	}

	public TestModePointsHandlerForDrawSurface getTestModePointsHandler() { 
		return myTestModePointsHandlerForDrawSurface;
	}
	
	public TestResultsContainer getTestResultsContainer() { 
		return myTestResultsContainer;
	}
	
	// *** SUPPORT for TestResultsContainer and CurrentTestRunningPoints
	
	protected TechnicalWorkflowDrawElementValue getTechnicalWorkflowDrawElementValueById(String moduleDrawElementId) {
		// Returns null both when the id is not in the current model and when its value is not a
		// technical workflow value, so callers passing any event module id must handle null.
		DrawElement de = getModel().getDrawElementById(moduleDrawElementId);
		if( de != null) {
			DrawElementValue dev = de.getDrawElementValue();
			if( dev instanceof TechnicalWorkflowDrawElementValue )
				return (TechnicalWorkflowDrawElementValue) dev;
		}
		return null;
	}
	
	/**
	 * Reads the running state of the module in the workflow currently displayed.
	 */
	public ProcessStatus getRunningPointTestState(String moduleId) {
		return myCurrentTestRunningPoints.getTestState(getCurrentWorkflowIdentifier(), moduleId);
	}

	// *** SUPPORT for TestModePointsContainer
	
    public boolean checkIfStartPointsSet() {
    	// Every point accessor below works on the workflow currently displayed, so the same module
    	// id refers to different points after switching workflows.
    	return myTestModePointsContainer.checkIfStartPointsSet(getCurrentWorkflowIdentifier());
    }
    
    /**
     * A start point on a single module is stored with DUMMY_MODULE_ID as the source and the module
     * as the target.
     */
    public boolean existsStartPoint( String targetModuleId) {
    	return myTestModePointsContainer.existsStartPoint(getCurrentWorkflowIdentifier(),
    			DUMMY_MODULE_ID, targetModuleId);
    }

    public boolean existsStartPoint( String sourceModuleId, String targetModuleId) {
    	return myTestModePointsContainer.existsStartPoint(getCurrentWorkflowIdentifier(),
    			sourceModuleId, targetModuleId);
    }
    
	public void setStartPoint(String targetModuleId) {
		myTestModePointsContainer.setStartPoint(getCurrentWorkflowIdentifier(),
				DUMMY_MODULE_ID, targetModuleId);
	}
	
	public void setStartPoint(String sourceModuleId, String targetModuleId) {
		myTestModePointsContainer.setStartPoint(getCurrentWorkflowIdentifier(),
				sourceModuleId, targetModuleId);
	}
	
	public void removeStartPoint(String targetModuleId) {
		myTestModePointsContainer.removeStartPoint(getCurrentWorkflowIdentifier(),
				DUMMY_MODULE_ID, targetModuleId);
	}
	
	public void removeStartPoint(String sourceModuleId, String targetModuleId) {
		myTestModePointsContainer.removeStartPoint(getCurrentWorkflowIdentifier(),
				sourceModuleId, targetModuleId);
	}
	
	public void removeWatchPoint(String sourceModuleId, String targetModuleId) {
		myTestModePointsContainer.removeWatchPoint(getCurrentWorkflowIdentifier(), 
				sourceModuleId, targetModuleId);
	}
	
	/**
	 * Single-module break points use the opposite layout to start points: the module is the source
	 * and DUMMY_MODULE_ID is the target.
	 */
	public boolean existsBreakPoint( String targetModuleId) {
    	return myTestModePointsContainer.existsBreakPoint(getCurrentWorkflowIdentifier(),
    			targetModuleId, DUMMY_MODULE_ID);
    }

    public boolean existsBreakPoint( String sourceModuleId, String targetModuleId) {
    	return myTestModePointsContainer.existsBreakPoint(getCurrentWorkflowIdentifier(),
    			sourceModuleId, targetModuleId);
    }
    
	/**
	 * Must use the same layout as existsBreakPoint and removeBreakPoint, or the point could not be
	 * found again.
	 */
	public void addBreakPoint(String targetModuleId) {
		myTestModePointsContainer.addBreakPoint(getCurrentWorkflowIdentifier(), 
				targetModuleId, DUMMY_MODULE_ID);
	}
	
	public void addBreakPoint(String sourceModuleId, String targetModuleId) {
		myTestModePointsContainer.addBreakPoint(getCurrentWorkflowIdentifier(), 
				sourceModuleId, targetModuleId);
	}
	
	public void removeBreakPoint(String targetModuleId) {
		myTestModePointsContainer.removeBreakPoint(getCurrentWorkflowIdentifier(), 
				targetModuleId, DUMMY_MODULE_ID);
	}
	
	public void removeBreakPoint(String sourceModuleId, String targetModuleId) {
		myTestModePointsContainer.removeBreakPoint(getCurrentWorkflowIdentifier(), 
				sourceModuleId, targetModuleId);
	}
	
	/**
	 * A line counts as having a result if any entry exists for the pair, whether it is an error or
	 * not.
	 */
	public boolean isLineWithTestResult(String sourceModuleId, String targetModuleId) {
		return getTestResultEntryFor(sourceModuleId, targetModuleId) != null;
	}
	
	protected TestResultEntry getTestResultEntryFor(String sourceModuleId, String targetModuleId) {
		return myTestResultsContainer.getTestResultEntryFor(getCurrentWorkflowIdentifier(), sourceModuleId, targetModuleId);
	}
	
	protected TestResultEntries getTestResultEntriesFor(String sourceModuleId, String targetModuleId) {
		return myTestResultsContainer.getTestResultEntriesFor(getCurrentWorkflowIdentifier(), sourceModuleId, targetModuleId);
	}
	
	/**
	 * For a line drawn from a start point, results are stored against a single module. The source
	 * module is tried first and then the target module, each paired with DUMMY_MODULE_ID; ordinary
	 * lines use the real pair. An empty result becomes null, so callers only test for null.
	 */
	public TestResultEntries getTestResultEntries(boolean isConnectionLineWithStartPoint, String sourceModuleId, String targetModuleId) {
		Tracer.debug("getTestResultEntries(isConnectionLineWithStartPoint="+isConnectionLineWithStartPoint+", fromModuleId="+sourceModuleId+", toModuleId="+targetModuleId+")");
		TestResultEntries testResultEntries = null;
		if( isConnectionLineWithStartPoint) {
			testResultEntries = getTestResultEntriesFor(sourceModuleId, DrawPanelTechnicalWorkflowTestBase.DUMMY_MODULE_ID);
			if( testResultEntries == null || testResultEntries.isEmpty())
				testResultEntries = getTestResultEntriesFor(targetModuleId, DrawPanelTechnicalWorkflowTestBase.DUMMY_MODULE_ID);
		} else {
			testResultEntries = getTestResultEntriesFor(sourceModuleId, targetModuleId);
		}
		if( testResultEntries == null || testResultEntries.isEmpty())
			testResultEntries = null;
		return testResultEntries;
	}

	public boolean isModuleWithErrorTestResult(String moduleId) {
		return getErrorTestResult(moduleId) != null;
	}
	
	/**
	 * Module-level results are keyed with the module as both source and target; the first entry
	 * that carries a result message is taken as the error.
	 */
	public TestResultEntry getErrorTestResult(String moduleId) {
		TestResultEntries moduleResultEntries = getTestResultEntriesFor(moduleId, moduleId);
		if( moduleResultEntries != null && !moduleResultEntries.isEmpty() ) {
			for( TestResultEntry trr : moduleResultEntries) {
				if( StringUtil.isSet(trr.getResultMessage()))
					return trr;
			}
		}
		return null;
	}

	public boolean isModuleInputWithTestResults(String moduleId) {
		return getModuleInputTestResults(moduleId) != null;
	}
	
	/**
	 * Input results sit under (module, DUMMY_MODULE_ID). Only entries without a result message are
	 * collected, and null is returned rather than an empty collection.
	 */
	public TestResultEntries getModuleInputTestResults(String moduleId) {
		TestResultEntries moduleResultEntries = getTestResultEntriesFor(moduleId, DUMMY_MODULE_ID);
		TestResultEntries result = null;
		if( moduleResultEntries != null && !moduleResultEntries.isEmpty() ) {
			for( TestResultEntry trr : moduleResultEntries) {
				if( StringUtil.isNotSet(trr.getResultMessage()) ) {
					if( result == null)
						result = new TestResultEntries();
					result.add(trr);
				}
			}
		}
		return result;
	}

	public boolean isModuleOutputWithTestResults(String moduleId) {
		return getModuleOutputTestResults(moduleId) != null;
	}

	/**
	 * Output results share the (module, module) key with errors and are told apart from them by
	 * having no result message.
	 */
	public TestResultEntries getModuleOutputTestResults(String moduleId) {
		TestResultEntries moduleResultEntries = getTestResultEntriesFor(moduleId, moduleId);
		TestResultEntries result = null;
		if( moduleResultEntries != null && !moduleResultEntries.isEmpty() ) {
			for( TestResultEntry trr : moduleResultEntries) {
				if( StringUtil.isNotSet(trr.getResultMessage()) ) {
					if( result == null)
						result = new TestResultEntries();
					result.add(trr);
				}
			}
		}
		return result;
	}
		
	private String getWorkflowNameForTestRun(boolean isServerTestMode, WorkflowIdentifier twfIdentifier, TestCaseInfo tci) {
		
		StringBuilder result = new StringBuilder();
		if( tci != null) {
			result.append("###IS_Unit_Test###");
		}
		result.append(twfIdentifier.getId(isServerTestMode));
		String startModuleId = null;
		
		// search for the first START POINT and extract the moduleId from the second slot
		if( checkIfStartPointsSet()) {
			// The inner break keeps only the first target, and the outer break stops at the first
			// source that yields one, so the container's iteration order decides which start
			// module is named.
			TestModePointsSingleTypeOfWorkflow tpStart = myTestModePointsContainer.getStartPoints(twfIdentifier);  
			for( String moduleId : tpStart.getSourceModuleIDs() ) {
				for( String targetModuleId : tpStart.getTargetModuleIDs(moduleId) ) {
					startModuleId = targetModuleId;
					break;
				}
				if( startModuleId != null) break;
			}
		}
		
		// add start module name to the workflow name and object id
		if( startModuleId != null) {
			DrawElement de = getModel().getDrawElementById(startModuleId);
			DrawElementValue dev = de.getDrawElementValue();
			if( dev != null ) {
				String moduleName =dev.getName().getDefaultLanguageText()+ "(" + dev.getId() + ")";
				if( StringUtil.isSet(moduleName))
					result.append("@@@").append(moduleName);
			}
		}	
		
		if(!isServerTestMode)
			result.append("@@@LocalTest");
	
		return result.toString();
	}
	
    /**
     * Reruns a test from a stored object name and ready XML input. The suite's first tab is
     * selected so the diagram is visible, then a worker built from the given stream goes through
     * the common dialog flow, which hands the stream to FileUtil.close once the dialog returns.
     */
    public void continueWorkflowTest(WorkflowIdentifier selectedWorkflowId, String testWorkflowObjectName, InputStream testWorkflowContentAsXML) {
    	Tracer.debug("continueWorkflowTest(workflowIdentifier="+selectedWorkflowId+
    				", objectName="+testWorkflowObjectName+
    				", testWorkflowAsXML=..., inputStream=...)");

    	// switch in technical workflows to the workflow tab in the main panel
		if( BasePanel.myIBISConfigurationSuite.getTabbedPane().getSelectedIndex() != 0)
			BasePanel.myIBISConfigurationSuite.getTabbedPane().setSelectedIndex(0);
		
		TestWorkerThread testWorkerThread = new TestWorkerThread(selectedWorkflowId, testWorkflowObjectName, testWorkflowContentAsXML);
		showTestWorkflowDialog(selectedWorkflowId, testWorkerThread);
	}
	
	/**
	 * Entry point for a normal test run. Watch mode is switched off synchronously, any start point
	 * remembered for a resume is forgotten, and the view scrolls to each start point (its source
	 * module if it is on the diagram, otherwise its targets). Then the common dialog flow runs. A
	 * set filename takes precedence over the test case's XML as test input; with neither, the run
	 * has no test file.
	 */
	public void showTestWorkflowDialog(WorkflowIdentifier twfIdentifier, String filename, IBISPropertyHandler variables, TestCaseInfo tci) {
		Tracer.debug("showTestWorkflowDialog(workflowIdentifier="+twfIdentifier+", testFileName="+filename+", variables="+variables+", testCaseInfo="+tci+")");
		
		// deactivate watch mode
		ObservationManager.notifySync("DEACTIVATE_WATCHMODE");
		
		if (!myInitialStartpoint.isEmpty()) {
			// Clearing here makes the next resume capture the start points as they are at that
			// moment.
			myInitialStartpoint.clear();
		}
		
		// set cursor to start point
		TestModePointsSingleTypeOfWorkflow tp = myTestModePointsContainer.getStartPoints(twfIdentifier);  
		if( tp != null && !tp.isEmpty() ) {
			for( String moduleId : tp.getSourceModuleIDs() ) {
				
				// check if sourceModuleId is also an element in the workflow model
				DrawElement de = getModel().getDrawElementById(moduleId);
				if( de != null) {
					scrollToDrawElement(de);
				} else {
					// jump to the target modules of this start point
					for( String targetModuleId : tp.getTargetModuleIDs(moduleId) ) {
						de = getModel().getDrawElementById(targetModuleId);
						if( de != null)
							scrollToDrawElement(de);
					}
				}
			}
		}
		
		TestWorkerThread testWorkerThread = new TestWorkerThread(twfIdentifier, filename, variables, tci);		
		showTestWorkflowDialog(twfIdentifier, testWorkerThread);
	}
   
	/**
	 * Resumes a test from a given module. The view scrolls to that module, the start point in
	 * place before the first resume is remembered, a start point is placed from the resume module
	 * to a module it connects to, and the test runs. The given test and property files are deleted
	 * once the dialog returns, and the remembered start point is then set again.
	 */
	public void showResumeTestWorkflowDialog(WorkflowIdentifier twfIdentifier, String filename, IBISPropertyHandler variables, String propFileName, TestCaseInfo tci, String resumeSourceModId) {
		Tracer.debug("showTestWorkflowDialog(workflowIdentifier="+twfIdentifier+", testFileName="+filename+", variables="+variables+", testCaseInfo="+tci+" , resumeSourceModId=" +resumeSourceModId +  ")");
		
		// deactivate watch mode
		ObservationManager.notifySync("DEACTIVATE_WATCHMODE");
		
		// scroll to resume module
		DrawElement de = getModel().getDrawElementById(resumeSourceModId);
		if( de != null) {
			scrollToDrawElement(de);
		}
		
		// Only the first resume after a normal run records the original start point, so repeated
		// resumes keep restoring the same one.
		if (myInitialStartpoint.isEmpty()) {
			// remember the initial start point
			TestModePointsSingleTypeOfWorkflow tp = myTestModePointsContainer.getStartPoints(twfIdentifier);
			if (null != tp &&  !tp.isEmpty() ) {
				String firstStartPointSourceModId = null;
				String firstStartPointTargetModId = null;
				// Each pass overwrites both variables, so the two slots end up holding the last
				// source visited and the last target seen.
				for( String moduleId : tp.getSourceModuleIDs() ) {

					firstStartPointSourceModId = moduleId;

					// remember the last target module of this start point
					for( String targetModuleId : tp.getTargetModuleIDs(moduleId) ) {
						firstStartPointTargetModId = targetModuleId;
					}
				}
				myInitialStartpoint.add(firstStartPointSourceModId);
				myInitialStartpoint.add(firstStartPointTargetModId);
			}
		}
		
		//Check the module connectivity to find the target module of the resume module
		String newStartPointTargetModId = null;
		// Scans every line of the model; when several lines leave the resume module, the last one
		// in list order supplies the new target.
		List<ConnectionLine> connectionLines = drawModel.getConnectionLines();
		for (ConnectionLine connectionLine : connectionLines) {
			if (resumeSourceModId.equals(connectionLine.getSource().getDrawElementValue().getId())) {
				newStartPointTargetModId = connectionLine.getTarget().getDrawElementValue().getId();
			}
		}
		
		// Without an outgoing line, the start point is set on the resume module alone.
		if (null != newStartPointTargetModId) {
			setStartPoint(resumeSourceModId, newStartPointTargetModId);
		} else {
			setStartPoint(resumeSourceModId);
		}
		
		TestWorkerThread testWorkerThread = new TestWorkerThread(twfIdentifier, filename, variables, tci);		
		showTestWorkflowDialog(twfIdentifier, testWorkerThread);
		// Deletion runs only after the dialog flow, so the files are gone only once the run is
		// over; a failed delete is logged and the start point is still restored.
		try {
			Files.delete(new File(filename).toPath());
			Files.delete(new File(propFileName).toPath());
		} catch (Exception fne) {
			Tracer.error("error during file deletion ...", fne);
		}
		
		// Restores the start point captured before the first resume, using the two slots in
		// source-then-target order.
		if (!myInitialStartpoint.isEmpty()) {
			String startPointSourceId = myInitialStartpoint.get(0);
			String startPointTargetid = myInitialStartpoint.get(1);
			if (null != startPointTargetid) {
				setStartPoint(startPointSourceId, startPointTargetid);
			} else {
				setStartPoint(startPointTargetid);
			}
		}
	}
	
	/**
	 * Common flow for every test run. It marks the tested workflow, resets queue process
	 * information, subscribes this panel to "TestEvent" events with a 1000 ms interval and shows
	 * the progress dialog that runs the worker. The code after show() reads the worker's outcome,
	 * so it relies on the dialog returning only once the worker is done. It then reports errors,
	 * Multiplexer input problems or a success hint, unsubscribes and clears the test identifiers.
	 */
	private void showTestWorkflowDialog(WorkflowIdentifier twfIdentifier, TestWorkerThread workerThread) {
		Tracer.debug("showTestWorkflowDialog(workflowIdentifier="+twfIdentifier+", workerThread="+workerThread+")");

		// set test mode properties
		myTestModeWorkflowIdentifier = twfIdentifier;
		myCurrentlyProcessingTestWorkflowIdentifier = twfIdentifier;
		QueueManagerProcessInformations.getInstance().reset();
	
		IBISEventWorkerThread.getInstance().subscribe(this, "TestEvent", 1000L);

		// show progress dialog if workflow is running
		this.progressDialog = new WorkflowExecutionWaitDialog(BasePanel.myIBISConfigurationSuite.getParentFrame(),workerThread);

		this.progressDialog.setWorkerName(getLangString("TestWorkflowProgressInfo"));
		this.progressDialog.setWorkerInfo(getLangString("TestWorkflowProgressWorkflowName")+" "+workerThread.workflowIdentifier.getWorkflowName());
		this.progressDialog.setCancelable(true); // if set the dispose of the dialog will be called
		// Errors are reported below by this method, not by the dialog.
		this.progressDialog.setDisplayError(false);		
		this.progressDialog.setLocation(getTestDialogPosition());
		this.progressDialog.show();
		
		// The test input stream is handed to FileUtil.close whether or not the run succeeded.
		FileUtil.close(workerThread.testFileInputStream);
		
		// A cancel suppresses every result message.
		if(progressDialog.isCanceled()){
			myWorkflowTestManuallyCanceled = true;
		} else {
			myWorkflowTestManuallyCanceled = false;
			// show result dialog
			boolean showResultOKDialogFlag = true;
			String lastWaitInformationMessage = null;

			// 1. check for errors
			if( workerThread.exceptionOccured() ) {
				Exception ex = workerThread.getException();
				Tracer.debug("myCurrentTestWaitingFound="+myCurrentTestWaitingFound+", exception returned ...",ex);
				// While a wait was found, a VelnonexException is shown as information. Any other
				// exception is shown as an error.
				if ( !myCurrentTestWaitingFound || !(ex instanceof VelnonexException) ) {
					IBISMessage.getInstance().showErrorByKey("TestWorkflowWithFileFailed", ex);
				} else {
					// Kept so the Multiplexer check below does not show the same text twice.
					lastWaitInformationMessage =((VelnonexException)ex).getFormattedMessageForLog();
					IBISMessage.getInstance().showInformation(lastWaitInformationMessage);
				}
				showResultOKDialogFlag = false;
			}

			// if waiting and Multiplexer module then generate MM input problem message
			if (myCurrentTestWaitingFound) {
				// 2. check for waiting Multiplexer modules
				for( String moduleId : myCurrentTestRunningPoints.getModuleIDsFromAllRunningPoints(getCurrentWorkflowIdentifier())) {
					// Each module still shown as running in the displayed workflow is checked, and
					// a Waiting Multiplexer gets the configuration hint.
					ProcessStatus tstPs = myCurrentTestRunningPoints.getTestState(getCurrentWorkflowIdentifier(), moduleId);
					Tracer.debug("workflow="+getCurrentWorkflowIdentifier()+", moduleId="+moduleId+", testState="+tstPs);
					if( tstPs == ProcessStatus.WAITING ) {
						try {
							// A lookup failure, such as a module that is not on the diagram, is
							// logged and that module is skipped.
							TechnicalWorkflowDrawElementValue tdev = getTechnicalWorkflowDrawElementValueById(moduleId);
							ModuleData md = tdev.getModuleData();
							if( md != null && md.isPlugin("Multiplexer")) {
								Tracer.debug("Multiplexer module found");
								String newWaitInformationMessage = IBISUtilsHandler.getErrorLangString("WrongWFConfigurationMMInput");
								if(!newWaitInformationMessage.equalsIgnoreCase(lastWaitInformationMessage)) {
									IBISMessage.getInstance().showInformation( newWaitInformationMessage );
									showResultOKDialogFlag = false;
								}
							}
						} catch(Exception ex) {
							Tracer.error("Ignore error during module check ...", ex);
						}
					}
				}
	        }

			// Only a run with no exception and no Multiplexer hint gets the success hint; the user
			// can hide both variants under one shared key.
			if (!myWorkflowTestManuallyCanceled && showResultOKDialogFlag) {
				// The message chosen depends on whether the worker had a test input stream.
				if( null != workerThread.testFileInputStream) {
					IBISMessage.getInstance().showInformationOrNotAgain(
						this, getTestDialogPosition(), 
						getLangString("LoadTestFile"), getLangString("LoadTestFileMessage"),
						"HideInformationDialog.TestFileLoaded");
				} else {
					IBISMessage.getInstance().showInformationOrNotAgain(
						this, getTestDialogPosition(), 
						getLangString("ExecutingTestWithoutFile"), getLangString("ExecutingTestWithoutFileMessage"),
						"HideInformationDialog.TestFileLoaded");
				}
			}
		}
		// The subscription and the test identifiers last exactly as long as this dialog flow.
		IBISEventWorkerThread.getInstance().unsubscribe();

		// do common things after all
		myTestModeWorkflowIdentifier = null;
		myCurrentlyProcessingTestWorkflowIdentifier = null;
	}
	  
	 /**
	  * Places a test dialog at the same offset from the main window as the progress dialog.
	  */
	 protected static void setCoordinatesForTestDialog(JDialog testDialog) {
		testDialog.setLocation(getTestDialogPosition());
	 }
	 
	  /**
	   * Offsets the main window position by 50 pixels right and 20 down; for example, (100, 80)
	   * becomes (150, 100).
	   */
	  protected static Point getTestDialogPosition() {
	    	Point tesDialogPosition = myIBISConfigurationSuite.getMainPosition();
	    	tesDialogPosition.translate(50, 20);
		return tesDialogPosition;
	 }
	
	/**
	 * Packs every workflow that has test points into one server-form workflows document. Each
	 * server workflow has its stored points removed and the current ones added, and is filed under
	 * its group name (empty when it has none) and its type. The set is written out and decoded
	 * with the server encoding. Identifiers not found in the server tree are skipped.
	 */
	public String createServerTestContent() throws VelnonexException, IOException {
		Tracer.debug("createServerTestContent()");

		// 1 Create the workflows to be send to the server, remove obsolete points
		I_Workflows workflows = new DefaultWorkflows();
		ArrayList<WorkflowIdentifier> workflowIdentifiers = 
			myTestModePointsContainer.getIdentifiersOfUsedWorkflows();
		
		// add datas to server workflow models
		for (WorkflowIdentifier identifier : workflowIdentifiers) {
			I_Workflow workflow = BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflow(identifier );
			if( workflow!= null) {
				myTestModePointsContainer.removePoints(workflow);
				myTestModePointsContainer.addPoints(workflow);
				String group = workflow.getGroup() == null ? "" : workflow.getGroup().getName();
				I_WorkflowGroup wfGroup = workflows.addWorkflowGroup(group , workflow.getType());
				wfGroup.addWorkflow( workflow);
			}
		}
		
		// 2 write workflows.xml to String
		I_WorkflowsWriter writer = new DefaultWorkflowsWriter();
		return IBISUtilsHandler.readStream(writer.getInputStream(workflows)).toString(ServerConfiguration.getServerEncoding());
	}

	/**
	 * Packs the local technical and system diagram workflows, their test points, the used module
	 * definitions and the module files from the user tmp directory into a zip built from a
	 * timestamped directory. It returns the zip's Encoder encoding as a string. The directory and
	 * the zip are deleted on every exit, and failures are logged and rethrown.
	 */
	private String createLocalTestContent() throws VelnonexException, IOException {
		Tracer.debug("createLocalTestContent()");

		// 1 create test directory and filename constants
		String testDirectoryName = WorkSpace.getDirectoryUserTmp()+"localTestWorkflow_"+System.currentTimeMillis();
		String testFileZip = testDirectoryName + ".zip";
		String testDirectoryNameWorkflows = testDirectoryName + File.separator + "workflow";
		String testDirectoryNameModules = testDirectoryName + File.separator + "module";

		try {
			// 2 create  workflows.xml in the test directory
			List<I_Workflow> localWorkflows = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getAllWorkflows(
				new String[] {"technical", "systemdiagram"});
			
			// for each workflow extract and store the additional infos to the given workflow itself
			// and create the workflows for writing
		 	I_Workflows workflows = myTestModePointsContainer.setIn(localWorkflows);
		
			File testFileDirectory = new File(testDirectoryNameWorkflows);
			// Creating the workflow subdirectory also creates the timestamped parent directory,
			// which is later zipped as a whole.
			testFileDirectory.mkdirs();
		
			File workflowFile = new File(testDirectoryNameWorkflows+File.separator+"workflow.xml");
			I_WorkflowsWriter writer = new DefaultWorkflowsWriter();
			writer.write(workflows, workflowFile);				
		
			// 3 create modules.xml in the test directory
			
			// get all modules related to the local workflows
			List<ModuleTreeNode> usedLocalModuleTreeNodes = 
				BasePanel.getModuleEditorPanel().getLocalModuleTree().getUsedModuleTreeNodes(localWorkflows);

			File moduleFileDirectory = new File( testDirectoryNameModules );
			moduleFileDirectory.mkdirs();

			DefaultModulesWriter.writeModulesToFile(BasePanel.getModuleEditorPanel().getLocalModuleTree(),
				usedLocalModuleTreeNodes, testDirectoryNameModules+File.separator+"module.xml");
	
			// 4 copy referenced module files to module directory
	
			// add 'real' module files to module directory
			for (ModuleTreeNode moduleTreeNode : usedLocalModuleTreeNodes) {
				// copy module files from workspace tmp-directory which starts with the module names
				File userTmpDir = new File(WorkSpace.getDirectoryUserTmp());
				// Only module nodes carry files; other nodes in the used list are skipped.
				if ( moduleTreeNode.isModule()) { 
					final ModuleData moduleData = moduleTreeNode.getModuleData();
					final String moduleName = moduleData.getModuleName();
					
					FilenameFilter filterModulFiles = new FilenameFilter() {
				    	public boolean accept(File dir, String name) {
				    		// The filter is rebuilt for each module because it captures that
				    		// module's name.
				    		return IBISRegExp.wildcardEscapeMatches(moduleName+"*.*", name);
				    	}
				    };
				    File[] moduleTempFiles = userTmpDir.listFiles(filterModulFiles);
				    // listFiles returns null when the tmp directory cannot be listed, and in that
				    // case nothing is copied.
				    if( moduleTempFiles != null) {
				    	for( File f : moduleTempFiles ) {
							String destFileName = f.getName();
							File destFile = new File(testDirectoryNameModules+File.separator+destFileName);

							// copy file into destination directory
							IBISFileHandler.copyFile(f, destFile);
						}
				    }
	
				}
			}
			// 5 compress testfile directory
			FileOutputStream faos = null;
			// The stream is closed before the zip is read back for encoding.
			try {
				faos = new FileOutputStream(testFileZip);
				IBISFileCompressor.compressDirectory(new File(testDirectoryName),faos,true);
			} finally {
				FileUtil.close(faos);
			}

			// The return value is computed before the finally block runs, so the zip is read
			// before cleanup deletes it.
			return new String(Encoder.encode(Files.newInputStream(Paths.get(testFileZip))));
		} catch (Exception ex) {
			Tracer.error("Could not create the local test content.",ex);
			throw ex;
		} finally {
			// 6 cleanup
			try {
				// Cleanup failures are swallowed, so they cannot hide the result or the original
				// exception.
				IBISFileHandler.deleteDirectoryRecursive(testDirectoryName);
				IBISFileHandler.deleteFile(testFileZip);
		      } catch( Exception ex1) {
		    	  //Ignore this exception ...
		      }			
		}
	}
	
	/**
	 * Worker that runs behind the progress dialog. Its constructors prepare everything on the
	 * calling thread and store any failure with setException instead of throwing, so run then does
	 * nothing and the dialog flow reports the stored exception.
	 */
	protected class TestWorkerThread extends IBISWorkerThread {
		
		private WorkflowIdentifier workflowIdentifier;
		private String specialWorkflowName;
		/**
		 * Serialized workflows, either server XML or the encoded local zip, passed to the client.
		 */
		private String testWorkflowContent;
		/**
		 * Optional test input; the outer dialog flow, not the worker, hands it to FileUtil.close.
		 */
		private InputStream testFileInputStream;
		private IBISPropertyHandler variables;
		
		/**
		 * Builds a run from a test file or a test case. The two branches differ only in how the
		 * run name and the workflow content are produced. When filename is unset, the test case's
		 * XML with file content becomes the input; with neither, the input is null.
		 */
		public TestWorkerThread(WorkflowIdentifier twfIdentifier, String filename, IBISPropertyHandler variables, TestCaseInfo tci) {
			super();
			try {
				if( DrawPanelTechnicalWorkflowTestBase.this.isServerMode()) {
					Tracer.debug("Server testmode");
					workflowIdentifier = twfIdentifier;
					specialWorkflowName = getWorkflowNameForTestRun(true, twfIdentifier, tci);
					testWorkflowContent = createServerTestContent();
					testFileInputStream = StringUtil.isNotSet(filename)? 
						(tci == null? null : XmlUtil.documentToInputStream(tci.getTestCase().asXMLWithFileContent())) : 
						new FileInputStream(filename);
					this.variables = variables;
				} else {
					Tracer.debug("Local testmode");
					workflowIdentifier = twfIdentifier;
					specialWorkflowName = getWorkflowNameForTestRun(false, twfIdentifier, tci );
					testWorkflowContent = createLocalTestContent();
					testFileInputStream = StringUtil.isNotSet(filename)? 
						(tci == null? null : XmlUtil.documentToInputStream(tci.getTestCase().asXMLWithFileContent())) : 
						new FileInputStream(filename);
					this.variables = variables;
				}
			} catch(FileNotFoundException ex) {
				// A missing test file is logged with its name, but it is stored the same way as
				// any other failure.
				Tracer.error("Could not read the test file ("+filename+").", ex);
				setException(ex);
			} catch (Exception ex) {
				Tracer.error("Could not test the workflows.", ex);
				setException(ex);
			}
		}
		
		public TestWorkerThread(WorkflowIdentifier twfIdentifier, String testWorkflowObjectName, InputStream testWorkflowContentAsXML) {
			super();
			try {
				if( DrawPanelTechnicalWorkflowTestBase.this.isServerMode()) {
					Tracer.debug("Server testmode");
					workflowIdentifier = twfIdentifier;
					testWorkflowContent = IBISUtilsHandler.readStream(BasePanel.getWorkflowPanel().getServerWorkflowAsXML(DrawPanelTechnicalWorkflowTestBase.this.getCurrentWorkflowTreeNode())).toString(ServerConfiguration.getServerEncoding());
					specialWorkflowName = testWorkflowObjectName;
					testFileInputStream = testWorkflowContentAsXML;
					variables = null;
				} else {
					Tracer.debug("Local testmode");
					workflowIdentifier = twfIdentifier;
					testWorkflowContent = createLocalTestContent();
					specialWorkflowName= testWorkflowObjectName + "@@@LocalTest";

					testFileInputStream = testWorkflowContentAsXML;
					variables = null;
				}
			} catch (Exception ex) {
				Tracer.error("Could not test the workflows.", ex);
				setException(ex);
			}
		}
		
		/**
		 * Resets the surface, marks the test as running, submits the test through the client and
		 * then blocks in updateTestStateFromServer until events or a cancel end the run. Errors
		 * found there arrive as exceptions and are stored for the dialog flow.
		 */
		@Override
		public void run() {
			Tracer.debug("TestWorkerThread.run() workflowIdentifier="+workflowIdentifier+", specialWorkflowName="+specialWorkflowName);

			// do not start the thread if an error occur in the constructor
			if( !exceptionOccured() ) {
								
				myWorkflowTestManuallyCanceled  = false;
				
				try {
					// reset the test information for the registered workflow windows
					reinitializeTestPoints();
					updateStatusPanel();

					myCurrentProcessId = null; //reset testRun information;
					// Set before the client call because updateCurrentProcessIdInTestMode adopts a
					// process id only while this flag is true.
					myWorkflowTestIsRunning = true;
					I_IBISClientInterface client = IBISClient.getInstance();
					if ( client == null ) { 
						return; // error was shown by the client
					}
					// The run name gets the user's client id appended after "###".
					client.testWorkflow(CurrentUser.getName(), specialWorkflowName+"###"+CurrentUser.getClientUID(), testWorkflowContent, testFileInputStream, variables);
					updateTestStateFromServer(workflowIdentifier);
					myWorkflowTestIsRunning = false;
					
				} catch (OutOfMemoryError ex) {
					// An out-of-memory error is turned into a VelnonexException, so the dialog
					// flow can report it like any other failure.
					Tracer.debug("OutOfMemoryError exception caught ...");
					setException(new  VelnonexException("OutOfMemoryError"));
				} catch(Exception ex) {
					Tracer.debug("Exception caught in testWorkflow ...", ex);
					setException(ex);
				} finally {
					// Clearing here also covers the early return and every failure path, so the
					// dialog's dispose loop can end.
					myWorkflowTestIsRunning = false;					
				}
			}
		}
	}

	/**
	 * Blocks the worker until the test ends, then turns the first recorded error of the displayed
	 * workflow into an exception. The loop waits one test point interval per pass on a local lock
	 * object used only as a timed sleep. The flag it watches is cleared by a Finished event in
	 * receiveEvent, or here when the progress dialog was canceled.
	 */
	private void updateTestStateFromServer(WorkflowIdentifier testedWorkflowIdentifier) throws InterruptedException, VelnonexException {
		Tracer.debug("updateTestStateFromServer(workflowIdentifier="+testedWorkflowIdentifier+")");

		I_IBISClientInterface client = IBISClient.getInstance();
		if ( client == null ) {
			return;  // error was shown by the client
		}
		
		
		Object synchronizedObject = new Object();
		
		while (myWorkflowTestIsRunning) {
			synchronized (synchronizedObject) {
				Tracer.debug("updateTestStateFromServer: in synchronized ... wait "+getTestpointWaitInterval()+ " milliseconds");
				// A cancel is noticed within about one interval.
				if(progressDialog.isCanceled()){
					myWorkflowTestIsRunning = false;
					myWorkflowTestManuallyCanceled = true;
				}
				synchronizedObject.wait(getTestpointWaitInterval());
				
			}
		}

		// check errors and modify the previousRunningModuleId for special cases like connectors
		TestResultEntries workflowsTestResultErrors = myTestResultsContainer.getTestResultErrors(getCurrentWorkflowIdentifier());
		if( workflowsTestResultErrors != null && !workflowsTestResultErrors.isEmpty() ) {
	  		TestResultEntry firstTestResultError = workflowsTestResultErrors.get(0); // show only the first found error!
	  		String testErrorString = firstTestResultError.getResultMessage();
	  		String testErrorString1 = "TestWorkflowErrorMessage";
	  		String errorModuleName = firstTestResultError.getFromModuleName();
	  		// A trailing ": @" is stripped from the module name; for example, "Mapper: @" becomes
	  		// "Mapper".
	  		if( errorModuleName != null && errorModuleName.endsWith(": @") ) {
	  			errorModuleName = errorModuleName.substring(0, errorModuleName.length() - 3);
	  		}
	  		Tracer.debug("WF-Test finished -> testErrorString="+testErrorString+", errorModuleName="+errorModuleName);
	
	  		// An exception is thrown only for an error with a message, and only if some module is
	  		// still shown as running; it reaches run, which stores it for the dialog flow.
	  		if( StringUtil.isSet(testErrorString) ) {
					VelnonexException tmpException = new VelnonexException(testErrorString);
					VelnonexException tmpException1 = new VelnonexException(testErrorString1);
					// only the first running module is checked
					Iterator<String> taskModuleIds = myCurrentTestRunningPoints.getModuleIDsFromAllRunningPoints(getCurrentWorkflowIdentifier()).iterator();
					if( taskModuleIds.hasNext() ) {
						String taskModuleId = taskModuleIds.next();
						TechnicalWorkflowDrawElementValue tdev = getTechnicalWorkflowDrawElementValueById(taskModuleId);
						ModuleData md = tdev.getModuleData();
						
						// For Task Generator and XSLT Converter modules, a premature end of file
						// is reported under the generic key instead of the raw parser text.
						if((md.isPlugin("Task Generator") || md.isPlugin("XSLT Converter")) && testErrorString.contains(SAXParseException)){
							throw new VelnonexException("TestWorkflowForModuleFailed", tmpException1, errorModuleName);
						}else{
							// The module name is attached only if it is known, no module is
							// waiting and it holds no "@@@" marker; otherwise the raw message is
							// thrown.
							if( errorModuleName != null && !myCurrentTestWaitingFound && !errorModuleName.contains("@@@")) {
								throw new VelnonexException("TestWorkflowForModuleFailed", tmpException, errorModuleName);                              
							}else{
								throw tmpException;
							}
						}
					}
			}
	  	}
	}

	// **********************************************
	// begin support for task process roles handling
	// **********************************************
	
	/**
	 * check if the current user is assigned to the given module as task result/responsibility
	 * @return boolean true = current user matched one of the given roles or the module is configured 
	 *         for Web Application or portal roles which should enable always
	 */
	protected static boolean checkIfCurrentUserAssignedToTaskProcessRole(TechnicalWorkflowDrawElementValue moduleValue) {
		Tracer.debug("checkIfCurrentUserAssignedToTaskProcessRole(moduleValue="+moduleValue+")");
		// Decision order: an Action of WebApp allows everyone. Without a ProcessRoles list, the
		// single ProcessRole property decides. With a list, a UsePortalRoles value of "true"
		// allows everyone, any other value checks each listed role name, and a missing value
		// denies.
		ModulePropertyHandler hn = moduleValue.getModulePropertyHandler();
		
		// if Web Application is set then return always true
		String workflowInitiation = hn.getProperty("Action");
		if( workflowInitiation != null && workflowInitiation.equalsIgnoreCase("WebApp")) {
			Tracer.debug("checkIfCurrentUserAssignedToTaskProcessRole: in case of WebApp return always true");
			return true;
		}
		
		ListProperty plist = (ListProperty)hn.get("ProcessRoles");
		
		if(plist == null || plist.isEmpty()){//Old Task Implementation
		String processRoleName = hn.getProperty("ProcessRole");			
		Tracer.debug("checkIfCurrentUserAssignedToTaskProcessRole: found old task with processRoleName="+processRoleName);
		return CurrentUser.isInProcessRole(processRoleName);
		}else{		
			String usePortalRoles = hn.getProperty("UsePortalRoles");		
			if(usePortalRoles!=null) {
				if(usePortalRoles.equalsIgnoreCase("true")){
					Tracer.debug("checkIfCurrentUserAssignedToTaskProcessRole: in case of use portal roles return always true");
					return true;
				}else{
					// Stops at the first listed role the current user holds.
					for( int cnt=0; cnt < plist.size(); cnt++) {
						IBISProperty iprop = plist.get(cnt);
						String tmpRoleName = iprop.getName();
						Tracer.debug(cnt+".) checkIfCurrentUserAssignedToTaskProcessRole: found processRoleName="+tmpRoleName);
						boolean isUserAssigned = CurrentUser.isInProcessRole(tmpRoleName);
						if( isUserAssigned) {
							return true;
						}	
					} 
				return false; // no matching role found
				}	
			}else{
				return false;
				}
			}
	}
	
	/**
	 * Empty here; deactivateWatchModeForReceivedEvents calls it on the event dispatch thread, so a
	 * subclass override receives that call.
	 */
	public void deactivateWatchMode() {
		
	}

	/**
	 * I_EventBasePanel concrete implementation
	 */
	public void receiveEventList(Vector<EventData> el) {
		Tracer.debug("receiveEventList(...)");
		
		// Events are first normalized so each test event carries a tag the panel can match, then
		// applied one by one in delivery order.
		List<EventData> parsedEventList = parseTestEventList(el);
		for (EventData event : parsedEventList) {
			Tracer.debug("\n");
			receiveEvent(event);
			Tracer.debug("\n");
		}
	}
	
	/**
	 * When the batch starts with a test event, returns copies of its test events with each
	 * workflow's tag resolved once per batch. The first event's workflow keeps its own tag, and
	 * any other workflow gets the tag from determineTagNameForWorkflow, possibly null. Non-test
	 * events are dropped in that case. An empty batch, or one starting with another event type, is
	 * returned unchanged.
	 */
	private List<EventData> parseTestEventList(Vector<EventData> el) {
		// The tag name from from server is the one which was visible at the submit 
		// to the server. If another workflow of the tam is set by opening the diagram
		// this watch info does not match. We show the info only if one of the identifiers 
		// in the tag family is selected
		if(!el.isEmpty() &&  el.firstElement() instanceof TestEventData){
			Map<String, String> wfTagMap = new HashMap<>();
			TestEventData initialWorkflowEvent = (TestEventData)el.firstElement();
			String currentTagName = initialWorkflowEvent.getTagName();
			String currentWorkflowName = initialWorkflowEvent.getWorkflowName();
			wfTagMap.put(currentWorkflowName, currentTagName);
			List<EventData> parsedEventList = new ArrayList<>();
			for (EventData eventData : el) {
				if (eventData instanceof TestEventData) {
					TestEventData event = (TestEventData) eventData;
					String workflowName = event.getWorkflowName();
					// The first tag resolved for a workflow name is reused for the rest of the
					// batch.
					if (!wfTagMap.containsKey(workflowName)) {
						wfTagMap.put(workflowName, determineTagNameForWorkflow(event));
					}
					String tagName = wfTagMap.get(workflowName);
					// A new TestEventData with every field copied except the tag, so the delivered
					// events themselves are not modified.
					TestEventData parsedEvent = new TestEventData(event.getEventInfo(), event.getObjectName(), event.getObjectId(), event.getUserName(), event.getAdditionalEventData(),
																	event.getProcessId(), event.getGlobalProcessId(), event.getWorkflowTestState(),
																	event.getModuleTestState(), event.getErrorMessage(), event.getRunningModuleName(),
																	event.getRunningModuleId(), event.getPreviousRunningModuleId(), event.getWatchPoint(),
																	event.getTestFileName(), event.getTestFileSize(), tagName);
					parsedEventList.add(parsedEvent);
				}
			}
			return parsedEventList;
		}
		
		return el;
	}
	
	/**
	 * Returns the event's own tag only when the server tree holds the workflow with a version
	 * whose child carries the same tag; otherwise returns null, and that null becomes the tag of
	 * the rebuilt events.
	 */
	private String determineTagNameForWorkflow(TestEventData initialWorkflowEvent) {

		String currentWorkflowName = initialWorkflowEvent.getWorkflowName();
		// Check if workflow exists at all
		if (getWorkflowPanel() != null) {
			if (getWorkflowPanel().getServerWorkflowTree() != null) {
				if (getWorkflowPanel().getServerWorkflowTree().getWorkflowTreeNode(currentWorkflowName) != null) {
					String currentTagName = initialWorkflowEvent.getTagName();
					WorkflowTreeNode workflowTreeNode = getWorkflowPanel().getServerWorkflowTree().getWorkflowTreeNode(currentWorkflowName);
					// Iterating over workflow versions
					Enumeration<TreeNode> workflowVersions = workflowTreeNode.children();
					while (workflowVersions.hasMoreElements()) {
						Object workflowVersionObject = workflowVersions.nextElement();
						if (workflowVersionObject instanceof WorkflowVersionTreeNode) {
							WorkflowVersionTreeNode workflowVersionTreeNode = (WorkflowVersionTreeNode) workflowVersionObject;
							if (workflowVersionTreeNode.getChildCount() > 0) {
								// Each workflow tag version has exactly 1 child
								TreeNode workflowTagVersionTreeNode = workflowVersionTreeNode.getFirstChild();
								if (workflowTagVersionTreeNode instanceof WorkflowTreeNode) {

									I_Workflow workflow = ((WorkflowTreeNode) workflowTagVersionTreeNode).getWorkflow();
									// Found a matching tagged version for the running workflow
									if (this.hasWorkflowTagName(workflow, currentTagName)) {
										return currentTagName;
									}
								}
							}
						}
						
					}

				}
			}
		}
		return null;
	}
	
	/**
	 * Tests if a workflow has a specific tag assigned.
	 * @param workflow
	 * 		Workflow to be tested
	 * @param tagName
	 * 		Tag name to be tested
	 * @return
	 * 		<i>true</i> the workflow has the specific tag assigned, <i>false</i> otherwise
	 */
	private boolean hasWorkflowTagName(I_Workflow workflow, String tagName) {
		// A missing workflow or a missing tag counts as no match, even when tagName is null.
		if (workflow != null) {
			String workflowTag = workflow.getTag();
			if (workflowTag != null) {
				return workflowTag.equals(tagName);
			}
		}
		return false;
	}
	/**
	 * Applies one test event. Events with a watch point become test results on a line or module.
	 * All other events move the running point, update the waiting, Multiplexer and finish state,
	 * may follow a workflow connector into another diagram and pace repainting.
	 */
	private void receiveEvent(EventData eventData) {
		Tracer.debug("receiveEvent(...)");
		if (eventData instanceof TestEventData) {
			TestEventData event = (TestEventData) eventData;

			// The identifier carries the tag set by parseTestEventList, so it equals a displayed
			// identifier only when that tag matched.
			WorkflowIdentifier receivedTestEventWorkflowIdentifier = new WorkflowIdentifier( event.getWorkflowName(), event.getTagName() );
			updateTagNameAtMux(receivedTestEventWorkflowIdentifier, event.getRunningModuleId()); 

			// myCurrentProcessId is null until a test or watch run adopts a process just below;
			// from then on only events carrying that id are applied.
			Tracer.debug("receiveEvent(...) myCurrentProcessId="+myCurrentProcessId+", receivedProcessId="+event.getProcessId()+", workflowIdentifier="+receivedTestEventWorkflowIdentifier);
			// Events whose test file lies under a work directory never adopt or switch the tracked
			// process id, but they are still applied if they carry the current id.
			if (event.hasTestFile() && !event.getTestFileName().contains(File.separator + "work" + File.separator)) {
				updateCurrentProcessId(receivedTestEventWorkflowIdentifier, event.getProcessId(), event.getRunningModuleId());
			}
			// check if error messages arrives from other running tests -> ignore in this case
			if( event.isSameProcessId(myCurrentProcessId)) { 
				Tracer.debug("receiveEvent(...) "+event+" ---> myLastRunningModuleId="+myLastRunningModuleId);

				myTestEvents.add(event);
				// The first accepted event starts the running point display.
				if( !myCurrentTestRunningPoints.isRunning() )
					myCurrentTestRunningPoints.start();

				//RUNNING POINTS
				
				if( event.hasWatchPoint()) {
					// if a workflow-connector triggers a start point it must be counted
					if( isStartPoint(event))
						increaseStartPointCounterForWorkflow(receivedTestEventWorkflowIdentifier);

					// Error events produce a result entry with the message and no file, and the
					// painted points come from that entry.
					if (event.hasErrorMessage()) {
						TestResultEntry trr = new TestResultEntry(event.getProcessId(), receivedTestEventWorkflowIdentifier,
								event.getWatchPoint(), "", "", event.getErrorMessage());
						myTestResultsContainer.setTestResultEntry(trr);
						myTestModePointsHandlerForDrawSurface.createTestModePoints(trr);
						
						// A module-level error has equal from and to ids. Its real source is then
						// taken from the previous running module, and if that yields -1 or 0 it is
						// computed from the displayed workflow.
						int fromModuleId = Integer.parseInt( trr.getFromModuleId() );
						int toModuleId = Integer.parseInt( trr.getToModuleId());
						if( fromModuleId == toModuleId) { 
							fromModuleId = extractModuleIdFromModuleName(event.getPreviousRunningModuleId());
							if( fromModuleId == -1 || fromModuleId == 0)
								fromModuleId = QueueManagerPanel.evaluateFromModuleId( getCurrentWorkflowTreeNode().getWorkflow(), toModuleId);
						}
						// Only server runs feed the queue manager's process information.
						if(isServerMode()) {
							QueueManagerProcessInformations.getInstance().set(trr.getProcessId(),trr.getWorkflowIdentifier(), trr.getToModuleName(),
									fromModuleId,toModuleId, trr.getFileName(),trr.getFileSize(),
									ProcessStatus.ERROR, trr.getResultMessage(), false);
						}
					} else if (event.hasTestFile()) {
						// Events with a test file record the file name and size as the line's
						// result.
						TestResultEntry trr = new TestResultEntry(event.getProcessId(), receivedTestEventWorkflowIdentifier,
								event.getWatchPoint(), event.getTestFileName(), event.getTestFileSize(), "");
						myTestResultsContainer.setTestResultEntry(trr);
						
						myTestModePointsHandlerForDrawSurface.createTestModePoints(trr);					
					} else {
						Tracer.info("Ignored the given test result entry with no error message and no test filename.");
					}

				// Update Testpoint information
				} else { // event arrives at execution point
					Tracer.debug("receiveEvent(...) Update testPoint information" );

					// At the end of workflow connector processing the  item  displayed from the last callee workflow have to be handled
					myWorkflowConnectorResultsHandler.process(receivedTestEventWorkflowIdentifier, event.getRunningModuleId());
					
					// modify previous test for connectors
					if( !event.getRunningModuleId().equalsIgnoreCase(event.getPreviousRunningModuleId())) {
						Tracer.debug("receiveEvent(...) running... !previousRunningModuleId");
						// When the process moved on from another module, a System Connector left
						// behind may get its last error entry adjusted.
						modifyErrorInformationIfStandbyConnector( event.getPreviousRunningModuleId() );
					}

					// Defaults to following; followWorkflowConnector is asked only on a switch to
					// a different workflow while the previous one is on display.
					boolean followWorkflowConnector = true;
					if ((myCurrentlyProcessingTestWorkflowIdentifier != null) 
							&& !myCurrentlyProcessingTestWorkflowIdentifier.equals(receivedTestEventWorkflowIdentifier)) {
						if (isThisWorkflowInDisplay(myCurrentlyProcessingTestWorkflowIdentifier)) {
							followWorkflowConnector = followWorkflowConnector(myCurrentlyProcessingTestWorkflowIdentifier, receivedTestEventWorkflowIdentifier);
						}
					}
					if (!followWorkflowConnector) {
						// Declined connectors leave the running points untouched, but the state
						// bookkeeping below still runs.
						Tracer.debug("############ Ignoring testpoint info: "+receivedTestEventWorkflowIdentifier);
					} else {	
						Tracer.debug("############ Processing testpoint info: "+receivedTestEventWorkflowIdentifier);
						// check for the current running point 
						if( !event.getRunningModuleId().equalsIgnoreCase(myLastRunningModuleId) ) {
							Tracer.debug("receiveEvent(...) running... !myLastRunningModuleId");
							// The old running point is removed only when the module changed, so
							// repeated events for one module just update its state.
							myCurrentTestRunningPoints.removeRunningPoint(myLastRunningWorkflowIdentifier,myLastRunningModuleId);
						}

						// show new running point
						myCurrentTestRunningPoints.addRunningPoint(receivedTestEventWorkflowIdentifier, event.getRunningModuleId(), ProcessStatus.getProcessStatus(event.getModuleTestState()));
						
						// store current running point if sth is running or reenter processing after a wait sign
						if( !event.isModuleTestState("Processing", "Running" ) && !event.getPreviousRunningModuleId().equalsIgnoreCase("0") ) {
							// Only modules still Processing or Running, or entered from previous
							// id 0, are remembered. Others are forgotten, so their running point
							// stays painted when the process moves on.
							myLastRunningWorkflowIdentifier = null;
							myLastRunningModuleId = null;
						} else {
							myLastRunningWorkflowIdentifier = receivedTestEventWorkflowIdentifier;
							myLastRunningModuleId = event.getRunningModuleId();
						}
					}
					
					// in case of Multiplexer mark the arrived entries
					if( myLastRunningMultiplexerWorkflowIdentifier != null && myLastRunningMultiplexerModuleId != null ) {
						// A Multiplexer that finished in an earlier event loses its running point
						// on the next running-point event.
						Tracer.debug("receiveEvent(...) Remove last Mux running ...");
						myCurrentTestRunningPoints.removeRunningPoint(myLastRunningMultiplexerWorkflowIdentifier, myLastRunningMultiplexerModuleId);
						myLastRunningMultiplexerWorkflowIdentifier = null;
						myLastRunningMultiplexerModuleId = null;
					}
					
					// remember the last running multiplexer module
					if( event.isModuleTestState("Finished") && checkIfEventForMultiplexer(event.getRunningModuleId())) {
						Tracer.debug("receiveEvent(...) Set myLastRunningMultiplexerModuleId");
						myLastRunningMultiplexerWorkflowIdentifier = receivedTestEventWorkflowIdentifier;
						myLastRunningMultiplexerModuleId = event.getRunningModuleId();
					}

					// module is waiting
					if( event.isModuleTestState("Waiting") ) {
						// Any non-Waiting event clears the flag again, so the flag describes only
						// the latest event.
						myCurrentTestWaitingFound = true;
						try {
							//Wait information has to be set properly to be displayed
							if(isServerMode()) {
								// The previous and running ids must be numeric here; a parse
								// failure is logged and the flag stays set.
								QueueManagerProcessInformations.getInstance().set(event.getProcessId(),receivedTestEventWorkflowIdentifier , 
										event.getRunningModuleName(),	Integer.parseInt( event.getPreviousRunningModuleId()), Integer.parseInt(event.getRunningModuleId()),
										event.getTestFileName(), event.getTestFileSize(), ProcessStatus.WAITING,
										event.getErrorMessage(), false);
							}
						} catch(Exception ex ) {
							Tracer.error("Could not set the process informations from the event data!", ex);
						}
					} else {
						myCurrentTestWaitingFound = false;
					}
					Tracer.debug("receiveEvent(...) New myLastRunningModuleId="+myLastRunningModuleId+", myCurrentTestWaitingFound="+myCurrentTestWaitingFound);

					// A finished workflow ends watching if it is the watched one. Otherwise it
					// ends the test only when it is the tested workflow (or none is set) and no
					// other start-point instance of it is still open; if one is, its count is
					// decreased instead.
					if(event.isWorkflowTestState("Finished")) {
						Tracer.debug("receiveEvent(...) WF test stopped ...");
						myCurrentTestRunningPoints.stopped();
						
						if( receivedTestEventWorkflowIdentifier.equals(myWatchModeWorkflowIdentifier)) {
							
							if(myWatchOnlyNextProcess)
								deactivateWatchModeForReceivedEvents();
							else
								watchModeIsRunning = false;
							Tracer.debug("receiveEvent(...) WF watching finished...");
						} else if( myTestModeWorkflowIdentifier == null || myTestModeWorkflowIdentifier.equals(receivedTestEventWorkflowIdentifier)) {
							
							if (!subWorkflowsStillRunning(receivedTestEventWorkflowIdentifier)) {
								myWorkflowTestIsRunning = false;
								Tracer.debug("receiveEvent(...) WF testing finished...");
							} else {
								decreaseStartPointCounterForWorkflow(receivedTestEventWorkflowIdentifier);
							}
						}
						// Unit test runs deliver a validation report in the additional data. It is
						// parsed and published asynchronously as UnitTestReport, and parse
						// failures go to the instant messaging dialog.
						String unitTestValidationResult = event.getAdditionalEventData();
						if (StringUtil.isSet(unitTestValidationResult)) {
							try {
								ValidationReport report = new ValidationReport(XmlUtil.getDocument(new StringReader(unitTestValidationResult)).getRootElement());
								ObservationManager.notifyAsync("UnitTestReport", report);
							} catch (VelnonexException e) {
								InstantMessagingDialog.addToolsetException("Could not process the unit test report.",e);
							}
						}
					}


					Tracer.debug("#### workflowIdentifier="+  receivedTestEventWorkflowIdentifier+
								" - myCurrentlyProcessingTestWorkflowIdentifier="+  myCurrentlyProcessingTestWorkflowIdentifier+" ###");
					// A switch to another workflow while the previous one is displayed opens the
					// new diagram if connectors are followed; in all other cases the current
					// surface is repainted.
					if( (myCurrentlyProcessingTestWorkflowIdentifier != null) 
						&& !myCurrentlyProcessingTestWorkflowIdentifier.equals(receivedTestEventWorkflowIdentifier) ) { 
						if (isThisWorkflowInDisplay(myCurrentlyProcessingTestWorkflowIdentifier) ) {

							if(followWorkflowConnector) {
								// jump to the new window automatically
								WorkflowTreeNode workflowTreeNode = getWFCDiagram(receivedTestEventWorkflowIdentifier);
								if( workflowTreeNode != null) {
									showWorkflowForReceivedEvents(workflowTreeNode);
								} else {
									Tracer.error("receiveEvents(...) Could not show the workflow '"+receivedTestEventWorkflowIdentifier+"'.");
								}
							}
						}
					} else {
						repaintDrawSurface();
					}

					// Recorded after the comparisons, so the next event is compared against this
					// event's workflow.
					myCurrentlyProcessingTestWorkflowIdentifier = receivedTestEventWorkflowIdentifier;

					// Pacing applies only to events for the displayed workflow, keeping
					// consecutive points there at least one test point interval apart.
					if (isThisWorkflowInDisplay(receivedTestEventWorkflowIdentifier)){
						myLastRunningTime = waitALittleBitForNextPointPainting( myLastRunningTime );
					}
					
				}
			} else { 
				Tracer.debug("receiveEvent(...) Event for another processId received");
			}
		} else { 
			Tracer.debug("receiveEvent(...) Unknown event received");
		}

	}

	/**
	 * Checks if more than one instance of the start point of the workflow is still in progress;
	 * otherwise the workflow is removed from the counter map.
	 */
	private boolean subWorkflowsStillRunning(final WorkflowIdentifier wfid) {
		// Example: two start-point events give a count of 2. The first Finished sees 2 and returns
		// true, and the caller decreases the count to 1. The second sees 1, removes the entry and
		// returns false, which ends the test. A workflow that was never counted returns false at
		// once.
		Integer count = this.myStartPointCounterMap.get(wfid);
		if (count != null && count > 1) {
			// Don't stop any watch mode or testing since there are still subprocesses running
			return true;
		} else {
			// Remove this workflow from the map if there are no more requests
			this.myStartPointCounterMap.remove(wfid);
			return false;
		}
	}
	
	/**
	 * Decreases the counter for running start points
	 * @param wfid
	 * 		Workflow Identifier
	 */
	private void decreaseStartPointCounterForWorkflow(final WorkflowIdentifier wfid) {
		// A workflow with no entry is left without one, so a decrease never creates a count from
		// nothing.
		Integer val = this.myStartPointCounterMap.get(wfid);
		if (val != null)  {
			val--;
			this.myStartPointCounterMap.put(wfid, val);
		}
	}
	
	/**
	 * Increases the counter for running start points
	 * @param wfid
	 * 		Workflow Identifier
	 */
	private void increaseStartPointCounterForWorkflow(final WorkflowIdentifier wfid) {
		Integer val = this.myStartPointCounterMap.get(wfid);
		// The first counted start point creates the entry with a count of 1.
		if (val == null) {
			this.myStartPointCounterMap.put(wfid, 1);
		} else {
			val++;
			this.myStartPointCounterMap.put(wfid, val);
		}
	}
	
	/**
	 * Checks if this event corresponds to a start point
	 * @param event
	 * 		Test event
	 * @return
	 * 		<i>true</i> if the event corresponds to a start point, <i>false</i> otherwise.
	 */
	private boolean isStartPoint(final TestEventData event) {
		// Matches by suffix only, so the event must carry a watch point string.
		return event.getWatchPoint().endsWith(START_POINT_SUFFIX);
	}
	
	/**
	 * Deactivates the watch mode
	 */
	private void deactivateWatchModeForReceivedEvents() {
		// Watch mode is switched off on the event dispatch thread. From any other thread the
		// method re-enters itself through invokeAndWait, which blocks the caller until it is done.
		if( SwingUtilities.isEventDispatchThread()) {
			deactivateWatchMode();
		} else {
			try {
				SwingUtilities.invokeAndWait( new Runnable() {
					public void run() {
						deactivateWatchModeForReceivedEvents();
					}
				});
			} catch (InterruptedException e) {
				Tracer.error("Cannot deactivate the watch mode.", e);
			} catch (InvocationTargetException e) {
				Tracer.error("Cannot deactivate the watch mode.", e);
			}
		}
	}
	
	private void showWorkflowForReceivedEvents(final WorkflowTreeNode wfTreeNode) {
		// Same thread hand-off as above. Only server mode opens the diagram, keeping watch mode
		// active while it does; in that mode the panel must be a DrawPanelTest, or the cast fails.
		if( SwingUtilities.isEventDispatchThread()) {
			if (isServerMode()) {
				((DrawPanelTest) this).keepWatchModeActive(true);
				showWorkflow( wfTreeNode, null );
			}
		} else {
			try {
				SwingUtilities.invokeAndWait( new Runnable() {
					public void run() {
						showWorkflowForReceivedEvents(wfTreeNode);
					}
				});
			} catch (InterruptedException e) {
				Tracer.error("Could not show the workflow '"+wfTreeNode+"'.", e);
			} catch (InvocationTargetException e) {
				Tracer.error("Could not show the workflow '"+wfTreeNode+"'.", e);
			}
		}
	}
	
	/**
	 * Decides whether to follow from the displayed workflow to the one an event came from.
	 * Asynchronous connector calls are never followed. Otherwise the FollowWorkflowConnectors
	 * option decides: always or unset follows, never does not, and ask shows a yes/no question,
	 * but only for calls made through a workflow connector. Any other option value follows.
	 */
	private boolean followWorkflowConnector(WorkflowIdentifier fromWorkflowIdentifier, WorkflowIdentifier toWorkflowIdentifier) {
		Tracer.debug("followWorkflowConnector(fromWorkflowIdentifier="+fromWorkflowIdentifier+", toWorkflowIdentifier="+toWorkflowIdentifier+")");
		
		String option = WorkSpace.getStringProperty( WorkbenchDiagramDesignerOptions.FollowWorkflowConnectors);
		boolean followWorkflowConnector = true;
		
		if( myWorkflowConnectorResultsHandler.isCalledFromAsynchronousWorkflowConnector(fromWorkflowIdentifier, toWorkflowIdentifier)) {
			followWorkflowConnector = false;
		} else if( FOLLOW_WORKFLOW_CONNECTORS_ALWAYS.equals(option) || option == null) {
			followWorkflowConnector = true;
		} else if( FOLLOW_WORKFLOW_CONNECTORS_NEVER.equals(option)) {
			followWorkflowConnector = false;
		} else if( FOLLOW_WORKFLOW_CONNECTORS_ASK.equals(option)) {
			if( myWorkflowConnectorResultsHandler.isCalledFromWorkflowConnector(fromWorkflowIdentifier, toWorkflowIdentifier) ) {
				followWorkflowConnector = JOptionPane.YES_OPTION == IBISMessage.getInstance().showQuestion(
					BasePanel.myIBISConfigurationSuite,
					getLangString("WorkflowConnectors.follow.question.message"),
					getLangString("WorkflowConnectors.follow.question.title"), 
					JOptionPane.YES_NO_OPTION);
			} else {
				followWorkflowConnector = true; 
			}
		}		
		return followWorkflowConnector;
	}

	/**
	 * Spaces point painting at least one test point interval apart and returns the current time
	 * for the next call. With a 500 ms interval, a last time of 0 waits 500 ms, a repaint 200 ms
	 * ago waits 300 ms, and one 600 ms ago does not wait. Interruptions and other exceptions are
	 * logged, not thrown.
	 */
	public static long waitALittleBitForNextPointPainting(long lastPointPaintingTime) {
		try {
				long point_Painting_Time = System.currentTimeMillis();
				long wait = 0;
				long setWaitIntervall = getTestpointWaitInterval();
				if( lastPointPaintingTime == 0) {
					// normal running point update behavior - first time
					wait = setWaitIntervall;
				} else if( (point_Painting_Time - lastPointPaintingTime) < setWaitIntervall) {
					wait = setWaitIntervall - (point_Painting_Time - lastPointPaintingTime);
				}
				Tracer.debug("waitALittleBit -> sleep "+wait+" milliseconds");

				// do not interrupt the thread with none wait intervall
				if (wait != 0) {
					// A local lock used only for a timed wait; nothing notifies it.
					Object dummy = new Object();
					synchronized (dummy) {
						dummy.wait(wait);
					}
				}		
		} catch (Exception ex) {
			Tracer.error("Exception in ignored ", ex);
		}

		return System.currentTimeMillis();
	}
	
	public static int getTestpointWaitInterval() {
		// The property must be an IntegerProperty; its value is used as milliseconds by the timed
		// waits.
		return ((IntegerProperty) WorkSpace.getProperty(SystemUserOptions.EventPointWaitInterval)).getIntegerValue();
	}

	private WorkflowTreeNode getWFCDiagram(WorkflowIdentifier twfIdentifier) {
		// In local mode the local tree is tried first, and the server tree is the fallback in both
		// modes.
		WorkflowTreeNode result = null;
		if( isLocalMode() ) 
			result = getWorkflowPanel().getLocalWorkflowTree().getWorkflowTreeNode(twfIdentifier);
		if( result == null)
			result = getWorkflowPanel().getServerWorkflowTree().getWorkflowTreeNode(twfIdentifier);
		return result;
	}
	
	private static int extractModuleIdFromModuleName(String moduleId) {
		// Numeric ids are returned as they are, so "12" gives 12. Other text goes to
		// QueueManagerPanel.extractModuleIdFromModuleName, and an unset value gives -1.
		if( StringUtil.isSet(moduleId) ) 
			try {
				return Integer.parseInt(moduleId);
			} catch (NumberFormatException ex) {
				return QueueManagerPanel.extractModuleIdFromModuleName(moduleId);
			}
		return -1;
	}

	private void modifyErrorInformationIfStandbyConnector(String runningModuleId) {
		Tracer.debug("modifyErrorInformationIfStandbyConnector(previousRunningModuleId="+runningModuleId+")");
		// Only a module on the displayed diagram whose plugin group is System Connector has its
		// last error information updated; anything else is just logged.
		TechnicalWorkflowDrawElementValue drawData = getTechnicalWorkflowDrawElementValueById(runningModuleId);
		if( drawData != null ) {
			ModuleData md = drawData.getModuleData();
			if (md != null) {
				if( md.isPluginGroup("System Connector") ) {
		  			myTestResultsContainer.updateLastErrorInformation(runningModuleId);
				} else {
					Tracer.debug("Module is no system connector");
				}
			} else {
				Tracer.debug("moduleData == null");
			}
		} else {
			Tracer.debug("drawData == null");
		}
	}
	
	private void updateTagNameAtMux(WorkflowIdentifier receivedTestEventWorkflowIdentifier, String runningModuleId) {
		// Applies only during a test, only for Multiplexer modules on the displayed diagram and
		// only while a tested workflow is set.
		if (!isTestModeActive()) {
			Tracer.debug("updateTagNameAtMux: Not in test mode.");
			return;
		}
		if( !checkIfEventForMultiplexer(runningModuleId)) {
			Tracer.debug("updateTagNameAtMux: No mux - doing nothing");
			return;
		}
		
		if( myTestModeWorkflowIdentifier == null )
			return;
		
		// When the event names the tested workflow under another non-null tag, the tested
		// identifier takes the event's tag, so the finish check and process id adoption match
		// later events.
		if( receivedTestEventWorkflowIdentifier.getWorkflowTag()!=null && !receivedTestEventWorkflowIdentifier.getWorkflowTag().equals(myTestModeWorkflowIdentifier.getWorkflowTag())
		  && myTestModeWorkflowIdentifier.getWorkflowName()!=null && myTestModeWorkflowIdentifier.getWorkflowName().equals(receivedTestEventWorkflowIdentifier.getWorkflowName())) {
			Tracer.debug("updateTagNameAtMux: Updating test mode workflow identifier");
			myTestModeWorkflowIdentifier = receivedTestEventWorkflowIdentifier;
		}
	}

	private void updateCurrentProcessId(WorkflowIdentifier receivedTestEventWorkflowIdentifier, String receivedProcessId, String runningModuleId) {
		
		// Events of the watched workflow go to watch bookkeeping, and all others to test
		// bookkeeping.
		if( receivedTestEventWorkflowIdentifier.equals(myWatchModeWorkflowIdentifier)) {
			updateCurrentProcessIdInWatchMode(receivedProcessId, runningModuleId);   
		} else {
			updateCurrentProcessIdInTestMode(receivedProcessId, runningModuleId, receivedTestEventWorkflowIdentifier);
		}
	}

	private void updateCurrentProcessIdInTestMode(String receivedProcessId, String runningModuleId, WorkflowIdentifier receivedTestEventWorkflowIdentifier) {
		// During a test, the first event from the tested workflow sets the process id. Afterwards
		// the id changes only when a Multiplexer on the displayed workflow reports under a new
		// process id.
		if (myWorkflowTestIsRunning) {
			if (myCurrentProcessId == null ) {
				if( receivedTestEventWorkflowIdentifier.equals(myTestModeWorkflowIdentifier) ) {
					Tracer.debug("updateCurrentProcessIdInTestMode: start WF test mode ...");
					myCurrentProcessId = receivedProcessId;
					updateStatusPanel();
				} else {
					Tracer.debug("updateCurrentProcessIdInTestMode: wrong twf ("+receivedTestEventWorkflowIdentifier+") need "+myTestModeWorkflowIdentifier+"... return");
				}
				
			} else if (isThisWorkflowInDisplay(receivedTestEventWorkflowIdentifier)) {
				if (!myCurrentProcessId.equalsIgnoreCase(receivedProcessId) 
					&& checkIfEventForMultiplexer(runningModuleId) ) {	
					//  in case of Multiplexer plugin take always the new process id ...
					Tracer.debug("updateCurrentProcessIdInTestMode: change processId for Mux in  WF test mode ...");
					myCurrentProcessId = receivedProcessId;
					updateStatusPanel();
				}
			}
			
		} else {
			Tracer.debug("updateCurrentProcessIdInTestMode: no WF test is running ... return");
		}
	}

	private void updateCurrentProcessIdInWatchMode(String receivedProcessId, String runningModuleId) {
		// With no process or with watching stopped, the event's process starts a new watch: the
		// surface is reset and the id adopted. While watching, only a Multiplexer event with a new
		// id switches it.
		if (myCurrentProcessId != null && watchModeIsRunning) {
			if (!myCurrentProcessId.equalsIgnoreCase(receivedProcessId) 
				&& checkIfEventForMultiplexer(runningModuleId) ) {	
				//  in case of Multiplexer plugin take always the new process id
				Tracer.debug("updateCurrentProcessIdInWatchMode: change processId for Mux in  watch test mode ...");
				myCurrentProcessId = receivedProcessId;
				updateStatusPanel();
			}
		} else {
			Tracer.debug("updateCurrentProcessIdInWatchMode: Start watch test mode ...");			
			watchModeIsRunning = true;
			myCurrentProcessId = receivedProcessId;
			reinitializeTestPoints();	
			updateStatusPanel();
		}		
	}

	private boolean checkIfEventForMultiplexer(String moduleId) {
		return checkIfEventForPluginType(moduleId, "Multiplexer");
	}
	
	private boolean checkIfEventForPluginType(String fromModuleId, String pluginName) {
		// False when the module is not on the displayed diagram or has no module data.
		TechnicalWorkflowDrawElementValue drawData = getTechnicalWorkflowDrawElementValueById(fromModuleId);
		if( drawData != null ) {
			ModuleData md = drawData.getModuleData();
			return md!=null && md.isPlugin( pluginName );
		}
		return false;
	}
	
	/**
	 * Progress dialog whose dispose, called when the user cancels, first tries to stop the running
	 * test on the server.
	 */
	private class WorkflowExecutionWaitDialog extends WorkerDialog{

		public WorkflowExecutionWaitDialog(Frame f, IBISWorkerThread iw){
			super(f, iw);
		}

		@Override
		public void dispose(){
			myWorkflowTestManuallyCanceled = true;
			int count = 0; 
			Object synchronizedObject = new Object();
			// Sends stopProcessImmediately for the tracked process about once a second until the
			// test flag clears; without a processing workflow, the flag is cleared directly. Each
			// failed request processes pending server events synchronously, which can deliver the
			// Finished event, and after STOP_MAX_TRY_COUNT failures the loop gives up.
			while (myWorkflowTestIsRunning) {
				I_IBISClientInterface client = IBISClient.getInstance();
                if ( client == null ) {
                    return;  // error was shown by the client
                }
          
						Tracer.debug("Stop WF test execution");
				try {			
					if( null !=myCurrentlyProcessingTestWorkflowIdentifier){
						// getId(false) sends the non-server form of the workflow id, the same form
						// used for local test names.
						client.modifyObject( CurrentUser.getName(), myCurrentProcessId, "stopProcessImmediately", "", myCurrentlyProcessingTestWorkflowIdentifier.getId(false));
					} else {
						myWorkflowTestIsRunning = false;
					}
						
				}catch (VelnonexException e) {
					count++;
					IBISEventWorkerThread.getInstance().processServerEventsSynchronously();
					if (count >= STOP_MAX_TRY_COUNT) {
						Tracer.debug(" Stop process immediately max retry count reached. Hence quitting the stop process.");
						break;
					}
				}
				synchronized (synchronizedObject) {
					try {
						synchronizedObject.wait(1000);
					} catch (InterruptedException e2) {
						Tracer.error(" Stop process immediately failed");
					}
				}
			}
			// The dialog closes only after the stop loop has ended.
			super.dispose();
		}
	}

 	/**
 	 * Returns "Plugin." plus the plugin name of the single selected module, for example
 	 * "Plugin.Multiplexer". The module is looked up locally or on the server depending on where
 	 * its diagram came from. No selection, several selected elements, a non-module selection, an
 	 * unset plugin name or any lookup failure all give null.
 	 */
 	public String getHelpIdIdentifier() {
 		SelectionModel emptySM = getSelectionModel();
 		ModuleData module = null;
 		try {
 			if (null != emptySM && null != emptySM.getAll() && emptySM.getAll().size() == 1) {
 				for (DrawElement de : emptySM.getAll()) {
 					if (de instanceof TechnicalWorkflowModule) {
 						TechnicalWorkflowDrawElementValue dev = (TechnicalWorkflowDrawElementValue)((TechnicalWorkflowModule) de).getDrawElementValue();
 						if (dev.isFromLocalDiagram()) {
 							module = LocalModules.getInstance().getModuleData(new ModuleKey(dev.getName().toString(), ""));
 						} else {
 							module = ServerModules.getAnyModuleData(dev.getName().toString());
 						}
 					 	String sPluginName = module.getPluginName();
 					 	if (StringUtil.isSet(sPluginName)) {
 					 		return "Plugin."+sPluginName;
 					 	} else 
 					 		return null;
 					}
 				}
 			} else {
 				return null;
 			}
 		} catch (Exception e) {
 			Tracer.debug("Exception in getHelpIdIdentifier()... ",e);
 		}
 		return null;
 	}

}
