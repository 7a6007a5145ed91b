/*
 * Runs workflow unit tests and collects their outcomes in a validation report. execute() sends the
 * configured test down a test case path or a test suite path. A test case loads its workflow (for
 * the configured tag if one is set), copies it, sets one start point and its break points,
 * serializes it to XML and runs it through the controller. It then checks the data captured at
 * each break point with the validators built for that break point. Suites load each member from
 * the repository and go through the same dispatch. currentReport is saved and restored around each
 * nested test, so child report nodes attach under their parent.
 */
package com.velnonex.ibis.server.unittest;

import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointFile;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointRepositoryUtil;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.execution.results.WorkflowTestResult;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.unittest.interfaces.UnitTestValidator;
import com.velnonex.ibis.server.unittest.model.AbstractUnitTest;
import com.velnonex.ibis.server.unittest.model.UnitTestBreakPoint;
import com.velnonex.ibis.server.unittest.model.UnitTestStartFile;
import com.velnonex.ibis.server.unittest.model.UnitTestStartPoint;
import com.velnonex.ibis.server.unittest.model.UnitTestTestCase;
import com.velnonex.ibis.server.unittest.model.UnitTestTestSuite;
import com.velnonex.ibis.server.unittest.model.UnittestTestCaseFactory;
import com.velnonex.ibis.server.unittest.model.Validators;
import com.velnonex.ibis.server.unittest.validation.UnitTestValidatorConfiguration;
import com.velnonex.ibis.server.unittest.validation.UnitTestValidatorFactory;
import com.velnonex.ibis.server.unittest.validation.report.ValidationReport;
import com.velnonex.ibis.server.unittest.validation.report.ValidationReportBreakpoint;
import com.velnonex.ibis.server.unittest.validation.report.ValidationReportUnitTest;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngineHelper;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISFileCompressor;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.WorkflowUID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * One instance is bound to one configuration and one report; the report collects results from
 * every execute() and validate() call made on this instance.
 */
public class TWFUnitTestExecutor {

  private static final IBISTracer Tracer = IBISTracer
        .getTracer(TWFUnitTestExecutor.class);

  /**
   * Root test taken from the configuration in init; it may be a single test case or a suite, and
   * validate(String) treats null as "skip".
   */
  private AbstractUnitTest test = null;
  private TWFUnitTestExecutionConfiguration configuration;
  /**
   * Created once in init; every top-level test node is added to it, and getReport() finishes it
   * before returning it.
   */
  private ValidationReport report = null;
  /**
   * Report node that new nodes attach to. When null, the next test node becomes a top-level entry
   * in report; otherwise it becomes a child of this node. Each execute/validate step saves it and
   * restores it afterwards.
   */
  private ValidationReportUnitTest currentReport = null;

  public TWFUnitTestExecutor(
        TWFUnitTestExecutionConfiguration aConfiguration) {
    init(aConfiguration);
  }

  /**
   * Used only when building the start point and break point tables that go to the engine: "-1"
   * becomes "0" and any other ID passes through, so "3" stays "3". The result is later parsed with
   * new Integer, so IDs must be numeric strings or a NumberFormatException is thrown.
   */
  private String convertModuleIDZero(String moduleId) {
    if ("-1".equals(moduleId)) {
      return "0";
    } else {
      return moduleId;
    }
  }

  /**
   * Entry point for running the configured test. The finally block clears the temporary break
   * point and variable data in the unit test directory even when execution throws.
   */
  public boolean execute() throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("execute()");
    }

    try {
      return execute(test);
    } finally {
      removeTemporaryData();
    }
  }

  /**
   * Dispatches on the runtime type; a null test or any other subtype gives false without throwing.
   */
  private boolean execute(AbstractUnitTest aTest) throws VelnonexException {
    if (aTest instanceof UnitTestTestCase) {
      return executeTestCase((UnitTestTestCase) aTest);
    } else if (aTest instanceof UnitTestTestSuite) {
      return executeTestSuite((UnitTestTestSuite) aTest);
    }

    return false;
  }

  /**
   * Checks the test case's preconditions before any report node is created, so a missing start or
   * break point throws with no trace in the report. After the run, validateTestCase is called at
   * once with the process ID returned by the run.
   */
  private boolean executeTestCase(UnitTestTestCase aTestCase)
        throws VelnonexException {
    if (aTestCase == null) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("executeTestCase(): skip execution. Test case not set!");
      }
      throw new VelnonexException("Unittest.MissingTestCase");
    }

    if (!aTestCase.hasStartPoint()) {
      throw new VelnonexException("Unittest.MissingStartPoint", aTestCase.getName());
    }

    if (!aTestCase.hasBreakPoints()) {
      throw new VelnonexException("Unittest.MissingBreakPoint", aTestCase.getName());
    }

    // Saved here and restored in finally, so that after this case the parent suite's node is
    // current again and the next sibling attaches to the suite and not to this case.
    ValidationReportUnitTest reportUnitTest = currentReport;
    if (currentReport == null) {
      currentReport = new ValidationReportUnitTest(aTestCase);
      report.addUnittest(currentReport);
    } else {
      // test in test suite: add test case to report tree
      currentReport = currentReport.addTestCase(aTestCase);
    }

    try {
      // This check comes after the report node is added, so a missing controller leaves an entry
      // for this case in the report before the exception propagates.
      if (configuration.isControllerNotSet()) {
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("executeTestCase(): skip execution. Controller not set!");
        }
        throw new VelnonexException("RunUnitTests.Controller.NotFound");
      }

      if (Tracer.isDebugEnabled()) {
        Tracer.debug("executeTestCase(" + aTestCase.getName() + ")");
      }

      WorkflowData workflowData = getWorkflowData(aTestCase);
      //Test case WorkflowUID could be workflow UID or previous tag UID
      if (!workflowData.getWorkflowUId().equals(aTestCase.getWorkflowUID().toString())) {
        // After this, validation and report entries use the UID of the workflow actually loaded,
        // which may be the tagged one from getWorkflowData.
        aTestCase.setWorkflowUID(new WorkflowUID(workflowData.getWorkflowUId()));
      }

      // The returned process ID is the key that getBreakPointData uses to find the data this run
      // captured.
      String processID = executeWorkflow(workflowData, aTestCase);
      return validateTestCase(aTestCase, processID);
    } finally {
      currentReport = reportUnitTest;
    }
  }

  /**
   * Start and break point tables are set on the object returned by copy() rather than on the
   * parameter, and that object is what gets serialized and executed.
   */
  private String executeWorkflow(WorkflowData workflowDataParam, UnitTestTestCase aTestCase)
        throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("executeWorkflow()");
    }

    WorkflowData workflowData = workflowDataParam.copy();

    setStartPoint(workflowData, aTestCase);
    setBreakPoints(workflowData, aTestCase);

    // The serialized container bytes are turned into a UTF-8 string because the controller call
    // takes the workflow as text.
    String wfXML = StringUtil.createStringUTF8(buildWorkflowXML(workflowData));

    // get start point data
    UnitTestStartPoint startPoint = aTestCase.getStartPoint();
    byte[] inputMessage = getInputMessage(startPoint);
    // Variables are passed as the string form of the start point's property set, or "" when it has
    // none.
    String variables = getVariables(startPoint);

    // remove temporary data (break point and variable files) from data folder
    removeTemporaryData();

    // ALWAYS EXECUTE WORKFLOW WITH START MODULE NAME AND ID
    String wfNameAndStartPoint = workflowData.getWorkflowName().toLowerCase() + "@@@"+getStartModuleNameAndId(workflowData, startPoint);

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("executeWorkflow(" + aTestCase.getName()
            + "): start workflow execution in unit test mode...");
    }

    // The name argument is the lowercased workflow name, "@@@", then the start module's name and
    // ID. For example, workflow "Order" with start module "Split" at ID 4 gives
    // "order@@@Split(4)". The unit test directory path is passed too, and only the process ID of
    // the result is used.
    WorkflowTestResult result = configuration.getController()
          .synchronousTestUnitWorkflow(
                configuration.getUser(),
                wfNameAndStartPoint,
                wfXML,
                inputMessage,
                variables,
                configuration.getUnitTestDir().getAbsolutePath());

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("executeWorkflow(" + aTestCase.getName()
            + "): workflow execution finished.");
    }

    return result.getProcessId();
  }

  /**
   * Looks up the start point's target module by its unconverted ID, first among the workflow's
   * modules and then through the engine's frame lookup. If both lookups return null it throws,
   * with the literal "null" as the message argument.
   */
  private String getStartModuleNameAndId(WorkflowData aWFData,
        UnitTestStartPoint aUTStartPoint) throws VelnonexException {
    String aStartModuleID = aUTStartPoint.getToModuleId();
    WorkflowModuleData aStartModule = aWFData
          .getModuleById(aStartModuleID);

    if (aStartModule == null) {
      aStartModule = IBISWorkflowEngine.getModuleDataForWorkflowFrame(aWFData, aStartModuleID);
      if (aStartModule == null) {
        throw new VelnonexException("RunUnitTests.StartModule.NotFound", "null");
      }
    }

    return aStartModule.getModuleName() + "(" + aStartModuleID + ")";
  }

  /**
   * Wraps the single workflow in a new container so the engine helper can serialize it the same
   * way it serializes a full set of workflows.
   */
  private byte[] buildWorkflowXML(WorkflowData workflowData) {
    IBISWorkflowEngine wfEngine = configuration.getController()
          .getWorkflowEngine();
    WorkflowsAndGroupsContainer container = new WorkflowsAndGroupsContainer();
    container.addWorkflow(workflowData);
    return IBISWorkflowEngineHelper.writeWorkflowAsXMLByteArray(container, wfEngine);
  }

  /**
   * An empty string, not null, tells the controller call that there are no start variables.
   */
  private String getVariables(UnitTestStartPoint aUTStartPoint) {
    if (aUTStartPoint.getVariables() != null) {
      return aUTStartPoint.getVariables().saveToString();
    }
    return "";
  }

  /**
   * The start file reference is tried first as a repository UUID at the configured tag. If that
   * fails, it is decoded as locally encoded data. When both fail, the repository error is
   * rethrown, not the local one. A start point without a start file gives an empty message.
   */
  private byte[] getInputMessage(UnitTestStartPoint startPoint)
        throws VelnonexException {
    if (startPoint.hasStartFile()) {
      UnitTestStartFile file = startPoint.getStartFile();
      String startFileUUID = file.getUUID();

      try {
        byte[] inputMessage = getFromRepository(startFileUUID);

        if (Tracer.isDebugEnabled()) {
          Tracer.debug("executeWorkflow(): load start file from repository.");
        }

        return inputMessage;
      } catch (VelnonexException ne) {
        try {
          byte[] inputMessage = getFromLocalFile(startFileUUID);

          if (Tracer.isDebugEnabled()) {
            Tracer.debug("executeWorkflow(): load start file from local file.");
          }

          return inputMessage;
        } catch (VelnonexException ie) {
          // throw original exception!
          throw ne;
        }
      }
    }
    return new byte[0];
  }

  /**
   * Each entry in the suite's list is a repository reference. Its XML is parsed into a test case
   * or a nested suite, and that result goes back through execute. An empty list gives true.
   */
  private boolean executeTestSuite(UnitTestTestSuite aTestSuite)
        throws VelnonexException {
    if (aTestSuite == null) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("executeTestSuite(): skip execution. Test suite not set!");
      }
      throw new VelnonexException("RunUnitTests.TestSuite.NotSet");
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("executeTestSuite(" + aTestSuite.getName() + ")");
    }

    // Saved so the suite's caller regains its own report node when the loop ends.
    ValidationReportUnitTest reportUnitTest = currentReport;
    if (currentReport == null) {
      currentReport = new ValidationReportUnitTest(aTestSuite);
      report.addUnittest(currentReport);
    } else {
      // test in test suite: add test suite to report tree
      currentReport = currentReport.addTestSuite(aTestSuite);
    }


    boolean overallResult = true;
    List<String> testCaseList = aTestSuite.getTestcaseList();
    for (String testCase : testCaseList) {
      try {
    	Document doc = XmlUtil.getDocument(getFromRepository(testCase));
    	AbstractUnitTest unitTest = UnittestTestCaseFactory.getInstance(doc);
		// Compound &= always evaluates its right side, so every member runs even after an earlier
		// one has failed.
		overallResult &= execute(unitTest);
	  } catch (VelnonexException e) {
	   // A member that fails to load or run is logged and its message is added to this suite's
	   // node; it counts as false and the loop goes on to the next member.
	   Tracer.error("executeTestSuite()", e);
	   overallResult &= false;
		currentReport.addErrorResult(e
			.getFormattedMessageForLog());
	}
    }

    // The suite node records the AND of all member results before the caller's node becomes
    // current again.
    currentReport.setValidationResult(overallResult);
    currentReport = reportUnitTest;
    return overallResult;
  }

  /**
   * Opens the message captured for one break point key through the execution data facade. An
   * IOException becomes a VelnonexException, which validateBreakPointFiles catches.
   */
  private InputStream getDataStream(String breakPointData)
        throws VelnonexException {
	if (Tracer.isDebugEnabled()) {
	  Tracer.debug("getDataStream(): use="+breakPointData);
	}
    try {
      ExecutionDataFacade facade = ServerComponentRegistry.getInstance()
            .getDataFacade().getExecutionDataFacade();
      return facade.getUnitTestWFExecutionInputStream(breakPointData);
    } catch (IOException e) {
      Tracer.error("getDataStream()", e);
      throw new VelnonexException("Input stream not found!", e);
    }
  }

  /**
   * The argument is decoded with Encoder and then decompressed with IBISFileCompressor. The
   * decompressed bytes are the message. I/O errors are wrapped in VelnonexException.
   */
  public static byte[] getFromLocalFile(String repositoryUUID)
        throws VelnonexException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    // Kept outside the try-with-resources so that finally can close it together with the output
    // buffer.
    InputStream is = null;
    try(ByteArrayInputStream byteArrayInputStream =
  		  new ByteArrayInputStream(Encoder.decode(repositoryUUID))) {
      IBISFileCompressor.decompress(byteArrayInputStream, out);
      is = new ByteArrayInputStream(out.toByteArray());

      // read data
      return IBISUtilsHandler.readStream(is).toByteArray();

    } catch (IOException e) {
      Tracer.error("getFromLocalFile()", e);
      throw new VelnonexException("Error", e);
    } finally {
      IOUtils.closeQuietly(out);
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Resolves the reference at the configured tag. Watch point files are first written to a
   * temporary file and read from there, and the finally block deletes that file after it is read.
   * Other objects are read straight from the repository stream. IOExceptions become
   * VelnonexException.
   */
  private byte[] getFromRepository(String repositoryUUID)
        throws VelnonexException {
    InputStream is = null;
    File wpfFile = null;
    try {
      RepositoryObject repObject = GenericRepositoryAccess.getInstance()
            .getRepositoryObject(repositoryUUID, configuration.getTagName(), true);
      if (WatchPointRepositoryUtil.isWatchPointFile(repObject)) {
        // The anonymous subclass points the watch point file's temporary directory at the unit
        // test directory, so its extracted file lands in the same place as other unit test data.
        try (WatchPointFile wpf = new WatchPointFile(repObject) {

          @Override
          protected String getTempDirectory() {
            return TWFUnitTestExecutor.this.configuration.getUnitTestDir().getAbsolutePath();
          }

        }) {
          wpfFile = wpf.getDataStreamFile();
          try (InputStream wpfIS = new FileInputStream(wpfFile)) {
            return IBISUtilsHandler.readStream(wpfIS).toByteArray();
          }
        }
      } else {
        is = GenericRepositoryAccess.getInstance().getInputStream(repObject.getPath(), configuration.getTagName());
        // read stream and save data
        return IBISUtilsHandler.readStream(is).toByteArray();
      }

    } catch (IOException e) {
      Tracer.error("getFromRepository()", e);
      throw new VelnonexException("Error", e);
    } finally {
      // When the watch point branch was not taken, wpfFile is still null here, and deleteQuietly
      // does nothing for null.
      FileUtils.deleteQuietly(wpfFile);
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Returns null when no controller is set or when the workflow has no module with this ID; a
   * missing module is logged as a warning and not thrown.
   */
  private WorkflowModuleData getModuleFromWorkflow(String moduleID,
        WorkflowData aWorkflowData) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getModuleFromWorkflow(" + moduleID + ")");
    }

    if (configuration.isControllerNotSet()) {
      return null;
    }

    WorkflowModuleData modData = aWorkflowData.getModuleById(moduleID);
    if (modData == null) {
      Tracer.warn("getModuleFromWorkflow(): module not found; moduleID="
            + moduleID + ", workflow=" + aWorkflowData.getWorkflowName());
    }

    return modData;
  }

  /**
   * Maps a workflow module to the engine's global module definition by module name. A null module
   * or a missing controller gives null, which is then set on the validator configuration.
   */
  private GlobalModuleData getGlobalModuleData(WorkflowModuleData wfModuleData) {
    if (configuration.isControllerNotSet() || wfModuleData == null) {
      return null;
    }
    IBISWorkflowEngine engine = configuration.getController()
          .getWorkflowEngine();
    return engine.getModuleData(wfModuleData.getModuleName());
  }

  /**
   * finish() runs on every call, including through getReportAsString. The debug output falls back
   * to the element's toString() if rendering it as XML throws.
   */
  public ValidationReport getReport() {
    if (report == null) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("getReport(): unit test validation report=[null]");
      }
      return null;
    }

    report.finish();

    if (Tracer.isDebugEnabled()) {
      try {
        Tracer.debug("getReport(): unit test validation report=[" + report.asXML().asXML() + "]");
      } catch (Exception e) {
        Tracer.debug("getReport(): unit test validation report=[" + report.asXML().toString() + "]");
      }
    }

    return report;
  }

  /**
   * The report's root element is placed in a new dom4j document so the whole document can be
   * serialized. The method gives "" when getReport returns null.
   */
  public String getReportAsString() {
    ValidationReport report = getReport();
    if (report == null) {
      return "";
    }

    Element root = report.asXML();
    Document reportDoc = DocumentHelper.createDocument(root);
    return reportDoc.asXML();
  }

  /**
   * Loads the workflow variables that were stored together with a break point key; these are
   * passed to every validator for that key.
   */
  private IBISPropertyHandler getVariablePropertyHandler(String breakPointData)
        throws VelnonexException {
    try {
      ExecutionDataFacade facade = ServerComponentRegistry.getInstance()
            .getDataFacade().getExecutionDataFacade();
      return facade.getUnitTestWFExecutionVariables(breakPointData);
    } catch (IOException e) {
      Tracer.warn("getVariablePropertyHandler()", e);
      throw new VelnonexException("No properties found!", e);
    }
  }

  /**
   * First resolves the workflow by name. If a tag name is configured, it reloads the workflow by
   * the same name for that tag. The tag error message reports the UID of the untagged workflow,
   * since the variable has already been replaced by null at that point.
   */
  private WorkflowData getWorkflowData(UnitTestTestCase aTestCase) throws VelnonexException {
    WorkflowData workflowData = configuration.getController().getWorkflowEngine().getWorkflowData(aTestCase.getWorkflowName());
    if (workflowData == null) {
      throw new VelnonexException("RunUnitTests.Workflow.NotFoundByName", aTestCase.getWorkflowName());
    }

    String workflowUID = workflowData.getWorkflowUId();
    if (StringUtil.isSet(configuration.getTagName())) {

      if (Tracer.isDebugEnabled()) {
        Tracer.debug("getWorkflowData(): search for workflow ["+workflowData.getWorkflowName()+"] (Tag: " + configuration.getTagName() + ")...");
      }

      workflowData = configuration.getController().getWorkflowEngine().getWorkflowDataForTag(workflowData.getWorkflowName(), configuration.getTagName());

      if (workflowData == null) {
        throw new VelnonexException("RunUnitTests.Workflow.NotFoundByTag", workflowUID, configuration.getTagName());
      }
    }
    return workflowData;
  }

  /**
   * Called only from the constructor; test may be null, which validate(String) handles by
   * skipping.
   */
  private void init(TWFUnitTestExecutionConfiguration aConfiguration) {
    this.report = new ValidationReport();
    this.configuration = aConfiguration;
    this.test = aConfiguration.getTestCase();
  }

  /**
   * remove temporary execution data in data folder generated by a previous test execution:
   *
   * <ul>
   * <li> break point data </li>
   * <li> variable data </li>
   * </ul>
   */
  private void removeTemporaryData() {
    // The unit test directory path selects which temporary data the facade deletes.
    ServerComponentRegistry
          .getInstance()
          .getDataFacade()
          .getExecutionDataFacade()
          .deleteUnitTestData(configuration.getUnitTestDir().getAbsolutePath());
  }

  /**
   * Builds the nested table of break points that the engine uses to stop during the unit test run.
   * It replaces the break point table on the copied workflow and does nothing when the test case
   * is null or has no break points.
   */
  private void setBreakPoints(WorkflowData aWorkflowData, UnitTestTestCase aTestCase) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("setBreakPoints()");
    }

    if (aTestCase == null) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("setBreakPoints(): skip break points. test case is [null]!");
      }
      return;
    }

    if (!aTestCase.hasBreakPoints()) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("setBreakPoints(): skip break points. No break points found on test case!");
      }
      return;
    }

    List<UnitTestBreakPoint> breakPoints = aTestCase.getBreakPoints();
    // Keyed by source module ID, with one inner table per source. A second break point from the
    // same source is added to the same inner table: 3→5 then 3→7 gives {3: {5: ..., 7: ...}}.
    Hashtable<Integer, Hashtable<Integer, IBISPropertyHandler>> breakPointTable
          = new Hashtable<Integer, Hashtable<Integer, IBISPropertyHandler>> (breakPoints.size());
    // Both IDs are converted, so a break point from "-1" to "6" is stored under 0 → 6.
    for (UnitTestBreakPoint bp : breakPoints) {
      String sourceModuleID = convertModuleIDZero(bp.getFromModuleId());
      String targetModuleID = convertModuleIDZero(bp.getToModuleId());

      Hashtable<Integer, IBISPropertyHandler> toBPTable = breakPointTable.get(new Integer(sourceModuleID));
      if (toBPTable == null) {
        toBPTable = new Hashtable<Integer, IBISPropertyHandler>(1);
      }
      // Each break point gets a new, empty property handler. A duplicate from/to pair overwrites
      // the earlier entry, so it appears only once.
      toBPTable.put(new Integer(targetModuleID), new IBISPropertyHandler());
      // Putting the table back is needed when it was just created; for an existing inner table it
      // only replaces the entry with the same object.
      breakPointTable.put(new Integer(sourceModuleID), toBPTable);
    }

    aWorkflowData.setBreakPoints(breakPointTable);
  }

  /**
   * Exactly one start point is set, as a one-entry table that maps the converted source ID to the
   * converted target ID string (for example "-1" to "2" gives {0: "2"}). It replaces any start
   * point table the copy held.
   */
  private void setStartPoint(WorkflowData aWorkflowData,
        UnitTestTestCase aTestCase) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("setStartPoint()");
    }

    if (aTestCase == null) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("setStartPoint(): skip start point. test case is [null]!");
      }
      return;
    }

    if (!aTestCase.hasStartPoint()) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("setStartPoint(): skip start point. No start point found on test case!");
      }
      return;
    }

    UnitTestStartPoint startPoint = aTestCase.getStartPoint();
    String sourceModuleID = convertModuleIDZero(startPoint.getFromModuleId());
    String targetModuleID = convertModuleIDZero(startPoint.getToModuleId());

    Hashtable<Integer, String> startPointTable = new Hashtable<Integer, String>();
    startPointTable.put(new Integer(sourceModuleID), targetModuleID);

    aWorkflowData.setStartPoints(startPointTable);
  }

  /**
   * Validates the configured test against the data from an earlier run with the given process ID.
   * It returns without touching the report when no test is set or the ID is empty. Temporary data
   * is cleared afterwards even when validation throws.
   */
  public void validate(String processID) throws VelnonexException {
    if (shouldSkipValidation(processID)) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("validate(): skip validation.");
      }
      return;
    }

    try {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("validate()");
      }
      validate(test, processID);
    } finally {
      removeTemporaryData();
    }
  }

  private boolean shouldSkipValidation(String processID) {
    if (test == null) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("shouldSkipValidation(): Test case not set");
      }
      return true;
    } else if (StringUtil.isNotSet(processID)) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("shouldSkipValidation(): Workflow execution process ID not set");
      }
      return true;
    }
    return false;
  }

  /**
   * Test suites ignore processID: their members are validated through validateTestSuiteTestCase,
   * which passes null.
   */
  private boolean validate(AbstractUnitTest aUnitTest, String processID) throws VelnonexException {
    if (aUnitTest instanceof UnitTestTestCase) {
      return validateTestCase((UnitTestTestCase) aUnitTest, processID);
    } else if (aUnitTest instanceof UnitTestTestSuite) {
      return validateTestSuite((UnitTestTestSuite) aUnitTest);
    }

    return false;
  }

  /**
   * With no captured data for the break point, the ignore-missing flag alone decides the result.
   * Otherwise every captured data file is validated and the combined result is written to the
   * report node.
   */
  private boolean validateBreakPoint(UnitTestBreakPoint breakPoint,
        Validators[] validatorList, ValidationReportBreakpoint bp,
        WorkflowData aWorkflowData,
        List<String> breakPointData) {

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("validateBreakPoint()");
    }

    String fromModuleID = breakPoint.getFromModuleId();
    String toModuleID = breakPoint.getToModuleId();

    if (noBreakPointFilesFound(breakPointData)) {
      return setNoBreakPointFilesFound(breakPoint, bp, fromModuleID, toModuleID);
    } else {
      boolean valid = validateBreakPointFiles(breakPointData, validatorList, aWorkflowData, bp);
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("validateBreakPoint(): break point validation result=" + valid);
      }
      bp.setValidationResult(valid);

      return valid;
    }
  }

  /**
   * When missing data is ignored the break point counts as passed. Otherwise a "not reached" error
   * naming the from and to module IDs is written to the report node.
   */
  private boolean setNoBreakPointFilesFound(UnitTestBreakPoint breakPoint,
        ValidationReportBreakpoint bp, String fromModuleID, String toModuleID) {
    if (breakPoint.getIgnoreMissingBreakpoint()) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("validateBreakPoint(): skip validation. No break point files found!");
        Tracer.debug("validateBreakPoint(): validate break point as success.");
      }

      // ignore missing break point
      bp.setValidationResult(true);
      return true;
    } else {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("validateBreakPoint(): skip validation. No break point files found!");
        Tracer.debug("validateBreakPoint(): validate break point as error.");
      }

      bp.setErrorResult(IBISUtilsHandler.getErrorLangString(
            "RunUnitTests.Validation.Breakpoint.NotReached",
            fromModuleID, toModuleID));
      return false;
    }
  }

  private boolean noBreakPointFilesFound(List<String> breakPointData) {
    return breakPointData == null || breakPointData.isEmpty();
  }

  private boolean validateBreakPointFiles(List<String> breakPointDataList,
        Validators[] validatorList, WorkflowData aWorkflowData,
        ValidationReportBreakpoint bp) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("validateBreakPointFiles(): break point file list="+breakPointDataList.size());
    }

    // An exception stops the loop over the remaining files and its message goes into the report.
    // The returned value is then false.
    boolean valid = true;
    try {
      for (String breakPointData : breakPointDataList) {

        if (Tracer.isDebugEnabled()) {
          Tracer.debug("validateBreakPointFiles(): breakpoint ["+breakPointData+"]");
        }

        InputStream inputStream = null;
        try {
          // Variables and the message stream are loaded separately for each key. The stream is
          // closed in finally even when a validator throws.
          IBISPropertyHandler wfVariables = getVariablePropertyHandler(breakPointData);
          inputStream = getDataStream(breakPointData);
          valid &= validateBreakPointFile(validatorList, aWorkflowData, bp, inputStream, wfVariables);
        } finally {
          IOUtils.closeQuietly(inputStream);
        }
      }

    } catch (Exception e) {
      Tracer.error("validateBreakPointFiles()", e);
      bp.setErrorResult(e.getMessage());
      valid = false;
    }

    return valid;
  }

  /**
   * The message is read once into memory, and each validator gets its own ByteArrayInputStream
   * over those bytes, so no validator sees a stream that another validator has already read. A
   * single result runs across all groups, and each group's operator decides how its validators'
   * results fold in.
   */
  private boolean validateBreakPointFile(Validators[] validatorList,
        WorkflowData aWorkflowData, ValidationReportBreakpoint bp,
        InputStream inputStream, IBISPropertyHandler wfVariables)
        throws IOException {

    // Starting at true means an OR group can never lower the result, while an AND group can. For
    // example, AND results true,false give false, and a later OR group with one true result raises
    // it back to true.
    boolean validate = true;
    byte[] streamData = IOUtils.toByteArray(inputStream);
    for (Validators validators : validatorList) {
      boolean andOperator = isAndOperator(validators);

      List<UnitTestValidator> valiators = validators.getValidators();
      for (UnitTestValidator validator : valiators) {
        boolean isValid = doBreakPointValidation(aWorkflowData, bp, new ByteArrayInputStream(streamData), wfVariables, validator);

        if (andOperator) {
          validate &= isValid;
        } else {
          validate |= isValid;
        }
      }
    }

    return validate;
  }

  /**
   * Only the exact string "OR" selects OR. An unset operator, "or" or "AND" all select AND.
   */
  private boolean isAndOperator(Validators validators) {
    String operator = validators.getConditionOperator();
    return !StringUtil.isSet(operator) || !operator.equals("OR");
  }

  /**
   * The validator writes any diagnostic text to the output buffer. Non-empty text is decoded as
   * UTF-8 and attached to the break point's report node, and the validator's boolean is returned
   * unchanged.
   */
  private boolean doBreakPointValidation(WorkflowData aWorkflowData, ValidationReportBreakpoint bp, InputStream inputStream, IBISPropertyHandler wfVariables, UnitTestValidator validator) throws
   IOException {
	boolean validate = true;
	try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
	  if (Tracer.isDebugEnabled()) {
		Tracer.debug("doBreakPointValidation(): start breakpoint validation...");
	  }
	  validate = validator.validate(inputStream, wfVariables, aWorkflowData, outputStream);
	  outputStream.flush();
	  byte[] data = outputStream.toByteArray();

	  if (data != null && data.length > 0) {
		bp.addValidationInformation(new String(data, "UTF-8"));
	  }
	  if (Tracer.isDebugEnabled()) {
		Tracer.debug("doBreakPointValidation(): finish breakpoint validation (result=" + validate + ").");
	  }

	}
	return validate;
  }

  /**
   * Checks every break point of the case against the data captured under processID, folds the
   * results together and records them on the case's report node.
   */
  private boolean validateTestCase(UnitTestTestCase aTestCase, String processID)
        throws VelnonexException {
    if (aTestCase == null) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("validateTestCase(): skip test case validation. Test case is [null]!");
      }
      throw new VelnonexException("Unittest.MissingTestCase");
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("validateTestCase(" + aTestCase.getName()
            + "): start test case validation...");
    }

    // When called from executeTestCase, currentReport is already this case's node with the same
    // name, so it is reused rather than nested under itself. A different name means this case is
    // inside a suite, and a child node is added.
    ValidationReportUnitTest reportUnitTest = currentReport;
    if (currentReport == null) {
      currentReport = new ValidationReportUnitTest(aTestCase);
      report.addUnittest(currentReport);
    } else if (!currentReport.getName().equals(aTestCase.getName())) {
      // test in test suite: add test case to report tree
      currentReport = currentReport.addTestCase(aTestCase);
    }

    try {
      WorkflowData workflow = getWorkflowData(aTestCase);
      currentReport.setWorkflowName(workflow.getWorkflowName());

      boolean overallResult = true;
      List<UnitTestBreakPoint> breakPoints = aTestCase
            .getBreakPoints();
      for (UnitTestBreakPoint breakPoint : breakPoints) {
        // The running result is passed in and returned each time. Because it is only combined with
        // &=, one failing break point keeps the case failed, while the later break points are
        // still validated and reported.
        overallResult = validateBreakPoint(aTestCase, workflow, overallResult, breakPoint, processID);
      }

      if (Tracer.isDebugEnabled()) {
        Tracer.debug("validateTestCase(): overall validation result="
              + overallResult);
      }

      currentReport.setValidationResult(overallResult);

      if (Tracer.isDebugEnabled()) {
        Tracer.debug("validateTestCase(" + aTestCase.getName()
              + "): test case validation finished.");
      }

      return overallResult;
    } finally {
      currentReport = reportUnitTest;
    }
  }

  /**
   * Adds a report node for the break point, then either marks it passed because of its
   * always-success flag or builds validators from a configuration holding the break point, the
   * global definitions of its from and to modules, and the tag. Failures to build the validators
   * are reported as "validation not set".
   */
  private boolean validateBreakPoint(UnitTestTestCase aTestCase,
        WorkflowData aWorkflowData, boolean result, UnitTestBreakPoint breakPoint,
        String processID) {
    boolean overallResult = result;

    // set the workflow XPath version (for XPath resolution)
    breakPoint.setXPathVersion(aWorkflowData.getXPathVersion());

    ValidationReportBreakpoint bp = new ValidationReportBreakpoint(breakPoint);
    currentReport.addBreakPoint(bp);

    if (breakPoint.getValidateAlwaysAsSuccess()) {
      // validate break point as success!
      overallResult &= true;
      bp.setValidationResult(true);
    } else {
      // validate break point
      try {
        String fromModuleID = breakPoint.getFromModuleId();
        String toModuleID = breakPoint.getToModuleId();

        UnitTestValidatorConfiguration config = new UnitTestValidatorConfiguration();
        config.setBreakPoint(breakPoint);

        // isModuleIDSet excludes "-1" and unset IDs, so such a side keeps no module on the
        // configuration.
        if (isModuleIDSet(fromModuleID)) {
          WorkflowModuleData fromModule = getModuleFromWorkflow(fromModuleID, aWorkflowData);
          config.setFromModule(getGlobalModuleData(fromModule));
        }
        if (isModuleIDSet(toModuleID)) {
          WorkflowModuleData toModule = getModuleFromWorkflow(toModuleID, aWorkflowData);
          config.setToModule(getGlobalModuleData(toModule));
        }

        config.setTagName(configuration.getTagName());
        Validators[] validatorList = UnitTestValidatorFactory.getInstance(config);

        // An empty validator array makes the break point fail with a "not set" error rather than
        // pass by default.
        if (validatorList.length == 0) { // no validators set
          overallResult &= false;
          bp.setErrorResult(IBISUtilsHandler.getErrorLangString("RunUnitTests.Validation.Breakpoint.NotSet"));
        } else { // validate all break point files!
          // The lookup uses the raw from and to IDs, without the "-1" to "0" conversion that was
          // applied when the break points were set.
          List<String> breakPointData = getBreakPointData(processID, fromModuleID, toModuleID);
          overallResult &= validateBreakPoint(breakPoint, validatorList, bp, getWorkflowData(aTestCase), breakPointData);
        }
      } catch (VelnonexException e) {
        Tracer.error("validateBreakPoint()", e);
        overallResult &= false;
        bp.setErrorResult(IBISUtilsHandler.getErrorLangString("RunUnitTests.Validation.Breakpoint.NotSet"));
      }
    }

    return overallResult;
  }

  /**
   * "-1", null and unset strings count as not set; for example "0" and "7" count as set.
   */
  private boolean isModuleIDSet(String moduleID) {
    return !("-1".equals(moduleID))
          && StringUtil.isSet(moduleID);
  }

  /**
   * Asks the execution data facade for the keys of data captured for this process and module pair
   * in the unit test directory. Each key is later used to load one message and its variables.
   */
  private List<String> getBreakPointData(String processID, String fromModuleID, String toModuleID) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getBreakPointData(): search in cache for process ["+processID+"]");
    }
    return ServerComponentRegistry.getInstance().getDataFacade()
          .getExecutionDataFacade().getUnitTestKeys(
                processID, fromModuleID, toModuleID, configuration.getUnitTestDir().getAbsolutePath());
  }

  /**
   * Validates each referenced member and records the AND of their results on the suite node. An
   * empty list gives true.
   */
  private boolean validateTestSuite(UnitTestTestSuite aTestSuite)
        throws VelnonexException {
    if (aTestSuite == null) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("validateTestSuite(): skip test suite validation. Test suite is [null]!");
      }
      throw new VelnonexException("RunUnitTests.TestSuite.NotFound");
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("validateTestSuite(): start test suite validation...");
    }

    // A matching name means currentReport is already this suite's node and is reused; otherwise a
    // child node is added when the suite is nested.
    ValidationReportUnitTest reportUnitTest = currentReport;
    if (currentReport == null) {
      currentReport = new ValidationReportUnitTest(aTestSuite);
      report.addUnittest(currentReport);
    } else if (!currentReport.getName().equals(aTestSuite.getName())) {
      // test in test suite: add test suite to report tree
      currentReport = currentReport.addTestSuite(aTestSuite);
    }

    boolean overallResult = true;
    List<String> testCaseList = aTestSuite.getTestcaseList();
    for (String testCaseReference : testCaseList) {
      // The right side is always evaluated, so every member is validated even after one has
      // failed.
      overallResult &= validateTestSuiteTestCase(testCaseReference);
    }

    currentReport.setValidationResult(overallResult);

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("validateTestSuite(): overall result=" + overallResult);
      Tracer.debug("validateTestSuite(): overall result=[" + currentReport.asXML().asXML() + "]");
    }

    currentReport = reportUnitTest;

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("validateTestSuite(): test suite validation finished (result="
            + overallResult + ").");
    }

    return overallResult;
  }

  /**
   * Loads the member with a null tag, unlike the execute path, which reads members at the
   * configured tag. It validates the member with a null process ID. Load and parse errors are
   * added to the current suite node and count as false; a factory result of null also counts as
   * false but adds nothing to the report.
   */
  private boolean validateTestSuiteTestCase(String testCaseReference) {
    try {

      RepositoryObject repObj = GenericRepositoryAccess
            .getInstance().getRepositoryObject(testCaseReference, null, true);
      InputStream testCaseIS = GenericRepositoryAccess.getInstance()
            .getInputStream(repObj.getPath(), null);
      AbstractUnitTest unitTest;
      try {
        unitTest = UnittestTestCaseFactory
            .getInstance(XmlUtil.getDocument(testCaseIS));
      } finally {
        // The repository stream is closed even when parsing throws, before the exception reaches
        // the catch blocks below.
        IOUtils.closeQuietly(testCaseIS);
      }
      if (unitTest == null) {
        return false;
      } else {
        return validate(unitTest, null);
      }
    } catch (VelnonexException e) {
      Tracer.error("validateTestSuiteTestCase()", e);
      currentReport.addErrorResult(e
            .getFormattedMessageForLog());
      return false;
    } catch (IOException e) {
      Tracer.error("validateTestSuiteTestCase()", e);
      currentReport.addErrorResult(e.getMessage());
      return false;
    }
  }
}
