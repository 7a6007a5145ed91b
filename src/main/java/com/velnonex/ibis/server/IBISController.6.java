package com.velnonex.ibis.server;

import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointFile;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.execution.results.WorkflowTestResult;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.unittest.model.UnitTestStartFile;
import com.velnonex.ibis.server.unittest.model.UnitTestStartPoint;
import com.velnonex.ibis.server.unittest.model.UnitTestTestCase;
import com.velnonex.ibis.server.unittest.model.UnittestTestCaseFactory;
import com.velnonex.ibis.server.utils.CoreHelper;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISFileCompressor;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;

public class IBISController implements Serializable {
  private static final IBISTracer Tracer = IBISTracer.getTracer(IBISController.class);
  /**
   * volatile so a shutdown flag set by one thread is seen by test threads.
   */
  private static volatile boolean myShutdownFlag = false;

  private String prepareLocalWorkflowTestMode(String user, String workflowName, String zipInputAndLocalWFModuleMessage) {
    if (Tracer.isDebugEnabled()) Tracer.debug("prepareLocalWorkflowTestMode(user="+user+", workflowName="+workflowName+")");
    String localTestModeRunIdentifier = null;
    //Running test mode cache structures
    Hashtable<String, WorkflowData> runningLocalTestWorkflows = new Hashtable<String, WorkflowData>();  //Tool's running local test workflows cache for server to check the currently to be executed and not yet versioned workflow
    Hashtable<String, GlobalModuleData> runningLocalTestModules = new Hashtable<String, GlobalModuleData>();  //Tool's running local test modules cache for server to check the currently to be executed and not yet versioned modules
    Set<String> runningLocalTestTmpFiles = new HashSet<String>();
    try {
      IBISWorkflowEngine wfEngine = getInstance().getWorkflowEngine();
      // The run identifier names the working directory and each module and workflow version of
      // this run. It is also the key of the three registry maps, so the lowercase form must be
      // used everywhere.
      localTestModeRunIdentifier = "test_"+IBISUtilsHandler.getCurrentDateAsString()+"_"+Thread.currentThread().getName();
      localTestModeRunIdentifier = localTestModeRunIdentifier.toLowerCase();  //concrete specific lower case identifiers
      String userDirName = IBISController.getIBISTempDirectory();  //tmp dir; this "tmp" is for all local tests
      if (!(new File(userDirName, user)).exists()) {
        CoreHelper.createWorkingDirectory(userDirName, user);  //create a top-level entry
      }
      if (!(new File(userDirName + File.separator + user, "tmp")).exists()) {
        CoreHelper.createWorkingDirectory(userDirName + File.separator + user, "tmp");  //create a top-level entry
      }
      userDirName = userDirName + File.separator + user;
      String workDirName = userDirName + File.separator + "tmp" + File.separator;
      CoreHelper.createWorkingDirectory(workDirName, localTestModeRunIdentifier);
      workDirName = workDirName + localTestModeRunIdentifier;
      // The return value counts unpacked files and directories. At zero, nothing is applied, but
      // empty tables are still registered under the identifier.
      int decompressedFilesAndDirs = IBISFileCompressor.decompressDirectory(workDirName, new ByteArrayInputStream(Encoder.decode(zipInputAndLocalWFModuleMessage)));
      
      if (decompressedFilesAndDirs > 0) {
        //Module(s) application
        IBISUserEntity uEntity = IBISUserEngine.getInstance().getUserWithCheck(user);
        String userDir = uEntity.getUserDirectory();
        String workflowDirName = userDirName + File.separator + "workflow";
        String moduleDirName = userDirName + File.separator + "module";
        String moduleTestFileName = workDirName + File.separator + "module" + File.separator + "module.xml";
        if ((new File(moduleTestFileName)).exists()) {
          FileInputStream moduleFis = new FileInputStream(moduleTestFileName);
          Hashtable<String, GlobalModuleData> testModuleTable = wfEngine.readModuleDataFromInputStream(user, moduleFis, false);
          moduleFis.close();
          // Table keys are lowercase module names, and they double as the final module names on
          // the server.
          for (String testModuleNameLC : testModuleTable.keySet()) {  //create module(s) directory structure on server
            GlobalModuleData testModuleData = testModuleTable.get(testModuleNameLC);
            if (Tracer.isDebugEnabled()) Tracer.debug("prepareLocalWorkflowTestMode: found testModuleName="+testModuleNameLC);
            //create a new module (version) to be executed
            GlobalModuleData globalTestModuleData = wfEngine.getModuleData(testModuleNameLC);  //test module name = final module name
            // A module unknown to the server gets a whole new top-level directory, and that
            // directory is recorded for removal. For a deployed module only this run's version
            // subdirectory is recorded, so its released content survives cleanup.
            if (globalTestModuleData == null) {  //temp module versions by start have to be removed on stop
              CoreHelper.createWorkingDirectory(moduleDirName, testModuleNameLC);  //create a top-level entry (equivalent to release)
              runningLocalTestTmpFiles.add(moduleDirName + File.separator + testModuleNameLC);
            }
            else {
              runningLocalTestTmpFiles.add(moduleDirName + File.separator + testModuleNameLC + File.separator + localTestModeRunIdentifier);
            }
            wfEngine.getVersionEngine().createNewModuleVersionForLocalTestMode(user, userDirName, localTestModeRunIdentifier, testModuleData, workDirName + File.separator + "module");
            runningLocalTestModules.put(testModuleNameLC, testModuleData);
          }
        }
        else {
          if (Tracer.isDebugEnabled()) Tracer.debug("prepareLocalWorkflowTestMode: invalid module zip test structure from toolset ...");
        }
        //Workflow(s) application
        Hashtable<String, WorkflowData> testWorkflowTable = new Hashtable<String, WorkflowData>();
        Hashtable<String, WorkflowGroupData> testWorkflowGroupTable = new Hashtable<String, WorkflowGroupData>();
        String wfTestFileName = workDirName + File.separator + "workflow" + File.separator + "workflow.xml";
        if ((new File(wfTestFileName)).exists()) {
          FileInputStream wfFis = new FileInputStream(wfTestFileName);
          try {
          Document updateDocument = wfEngine.parseWorkflowXMLStream(wfFis);
          wfEngine.readWorkflowDocument(user, userDir, updateDocument, testWorkflowTable, testWorkflowGroupTable, false);
          } finally {
            wfFis.close();        
          }
        }
        else {
          if (Tracer.isDebugEnabled()) Tracer.debug("prepareLocalWorkflowTestMode: invalid workflow zip test structure from toolset ...");
        }
        // Modules are applied before workflows because the module lookup below reads
        // runningLocalTestModules, which is filled only by the module loop above.
        for (String testWorkflowName : testWorkflowTable.keySet()) {  //create workflow(s) directory structure on server
          WorkflowData testWorkflowData = testWorkflowTable.get(testWorkflowName);
          if (Tracer.isDebugEnabled()) Tracer.debug("prepareLocalWorkflowTestMode: found testWorkflowName="+testWorkflowName
              +", testWorkflowData.getWorkflowGroupName()="+testWorkflowData.getWorkflowGroupName()
              +", testWorkflowData.getWorkflowType()="+testWorkflowData.getWorkflowType());
          String workflowNameLC = testWorkflowName.toLowerCase();
          WorkflowData globalTestWorkflowData = wfEngine.getWorkflowData(workflowNameLC);
          // Same rule as for modules: a new workflow records its whole directory for removal,
          // while an existing one records only this run's version subdirectory.
          if (globalTestWorkflowData == null) {  //temp workflow versions by start have to be removed on stop
            CoreHelper.createWorkingDirectory(workflowDirName, workflowNameLC);  //create a top-level entry (equivalent to release)
            runningLocalTestTmpFiles.add(workflowDirName + File.separator + workflowNameLC);
          }
          else {
            runningLocalTestTmpFiles.add(workflowDirName + File.separator + workflowNameLC + File.separator + localTestModeRunIdentifier);
            // The test version keeps the owner and user directory of the deployed workflow rather
            // than those of the testing user.
            testWorkflowData.setUser(globalTestWorkflowData.getUser());
            testWorkflowData.setUserDirectory(globalTestWorkflowData.getUserDirectory());
          }
          //prepare modules of the workflow (lookup by before created and or changed WorkflowModuleData's)
          for (WorkflowModuleData wfModuleData : testWorkflowData.getModuleList()) {
            String wfModuleNameLC = wfModuleData.getModuleName().toLowerCase();
            GlobalModuleData testModuleData = runningLocalTestModules.get(wfModuleNameLC);
            if (testModuleData == null) {
              testModuleData = wfEngine.getModuleData(wfModuleNameLC);  //(final) module has been deployed on server
              if (Tracer.isDebugEnabled()) Tracer.debug("prepareLocalWorkflowTestMode: use server moduleData for module="+wfModuleNameLC);
            }
            // A module from this test run takes precedence over the deployed one. Its plugin name
            // and input-connector flag are copied into the workflow's own module entry.
            if (testModuleData != null) {  //check: testModuleData > wfModuleData (wfModuleData is a local attribute per workflow specific copy)
              wfModuleData.setPluginName(testModuleData.getPluginName());
              wfModuleData.setIsInputConnector(testModuleData.getIsInputConnector());
            }
          }
          String wfGroupNameAndUserAndDiagramType = testWorkflowData.getWorkflowGroupName()+"@@@"+user+"@@@"+testWorkflowData.getWorkflowType();
          if (Tracer.isDebugEnabled()) Tracer.debug("prepareLocalWorkflowTestMode: found wfGroupNameAndUserAndDiagramType="+wfGroupNameAndUserAndDiagramType);
          // The lookup uses the lowercased key, so the group table must be keyed in lower case. A
          // null group is only traced and is still passed on to version creation.
          WorkflowGroupData testWorkflowGroupData = testWorkflowGroupTable.get(wfGroupNameAndUserAndDiagramType.toLowerCase());
          if ((testWorkflowGroupData == null)&&Tracer.isDebugEnabled()) Tracer.debug("prepareLocalWorkflowTestMode: testWorkflowGroupData==null");
          wfEngine.getVersionEngine().createNewWorkflowVersionForLocalTestMode(user, userDirName, localTestModeRunIdentifier, testWorkflowData, testWorkflowGroupData);
          runningLocalTestWorkflows.put(workflowNameLC, testWorkflowData);
        }
      }
      // The three tables are registered only if no exception was thrown earlier. On failure they
      // are dropped, the error is only traced, and the identifier is still returned. It is null
      // only if the failure came before it was built.
      ServerComponentRegistry.getInstance().getIBISCore().myRunningLocalTestWorkflows.put(localTestModeRunIdentifier, runningLocalTestWorkflows);
      ServerComponentRegistry.getInstance().getIBISCore().myRunningLocalTestModules.put(localTestModeRunIdentifier, runningLocalTestModules);
      ServerComponentRegistry.getInstance().getIBISCore().myRunningLocalTestTmpFiles.put(localTestModeRunIdentifier, runningLocalTestTmpFiles);
    }
    catch(Exception ex) {
      Tracer.error("prepareLocalWorkflowTestMode: exception ignored ... ", ex);
    }
    if (Tracer.isDebugEnabled()) Tracer.debug("prepareLocalWorkflowTestMode: return localTestModeRunIdentifier="+localTestModeRunIdentifier);
    return localTestModeRunIdentifier;
  }
  
  /**
   * Searches every running local test run. If several runs hold the same name, the first one found
   * in Hashtable iteration order wins. The name is compared in lower case.
   */
  public WorkflowData getWorkflowDataFromLocalTestWorkflows(String workflowName) {
    if (Tracer.isDebugEnabled()) Tracer.debug("getWorkflowDataFromLocalTestWorkflows(workflowName="+workflowName+")");
    String workflowNameLC = workflowName.toLowerCase();
    for (Hashtable<String, WorkflowData> runningLocalTestWorkflows : ServerComponentRegistry.getInstance().getIBISCore().myRunningLocalTestWorkflows.values()) {
      WorkflowData workflowData = runningLocalTestWorkflows.get(workflowNameLC);
      if (workflowData != null) {
        return workflowData;
      }
    }
    return null;
  }
  
  /**
   * Same lookup rule as for workflows: all runs are searched and the first lowercase match wins.
   */
  public GlobalModuleData getModuleDataFromLocalTestModules(String moduleName) {
    if (Tracer.isDebugEnabled()) Tracer.debug("getModuleDataFromLocalTestModules(moduleName="+moduleName+")");
    String moduleNameLC = moduleName.toLowerCase();
    for (Hashtable<String, GlobalModuleData> runningLocalTestModules : ServerComponentRegistry.getInstance().getIBISCore().myRunningLocalTestModules.values()) {
      GlobalModuleData moduleData = runningLocalTestModules.get(moduleNameLC);
      if (moduleData != null) {
        return moduleData;
      }
    }
    return null;
  }

  /**
   * Accepts a user or a user group and throws if neither exists. Each call creates a fresh
   * subdirectory under "unittest", named like the local test run identifier.
   */
  private String getUnitTestDir(String user) throws VelnonexException {
    IBISUserEntity uEntity = IBISUserEngine.getInstance().getUserOrUserGroup(user);
    if (uEntity == null) {
      throw new VelnonexException("Cannot get unit test directory; user " + user + " does not exist");
    }
    String userDirName = uEntity.getUserDirectory();
    String unitTestDir = userDirName + File.separator +"unittest";
    if (!(new File(unitTestDir).exists())) {
      CoreHelper.createDirectory(unitTestDir);
    }
    unitTestDir = unitTestDir + File.separator + ("test_"+IBISUtilsHandler.getCurrentDateAsString()+"_"+
                                           Thread.currentThread().getName()).toLowerCase();
    CoreHelper.createDirectory(unitTestDir);
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getUnitTestDir: return unitTestDir=" + unitTestDir);
    }
    return unitTestDir;
  }
  
  /**
   * Tests a workflow for a user. If the workflow name starts with "###IS_Unit_Test###", the input message is read
   * as a unit test case and the workflow is tested with its start file and variables in a temporary unit test
   * directory.
   * 
   * @param email - the user who started the test case.
   * @param workflowName - the name of the workflow which should be tested.
   * @param workflowAsXMLString - the workflow which should be executed as a XML-conform string.
   * @param inputMessage - the input message for the start module of the workflow to be started.
   * @param variablesAsString - variables as an XML encoded string.
   * @return - the result of the workflow test.
   * @throws VelnonexException
   */
  public Vector<String> testWorkflow(String email, String workflowName, String workflowAsXMLString, byte[] inputMessage, String variablesAsString) throws VelnonexException {
    if (Tracer.isDebugEnabled()) Tracer.debug("testWorkflow(email="+email+", workflowName="+workflowName+" ...)");
    String unittestDirTemp = null;
    Vector<String> returnVector;
    
    // The marker prefix selects unit-test mode. It is stripped before the workflow is run.
    if (workflowName.startsWith("###IS_Unit_Test###")) {
      try {
        byte[] inputFileMessage = "".getBytes();
        UnitTestTestCase testCase = (UnitTestTestCase) UnittestTestCaseFactory.getInstance(inputMessage);
        String variables = variablesAsString;
        if (testCase.hasStartPoint()) {
          UnitTestStartPoint startPoint = testCase.getStartPoint();
          // The start file bytes become the workflow input. The raw test case message is still
          // passed as the last argument.
          inputFileMessage = testWorkflowWithFile(email, workflowName,
              inputMessage, inputFileMessage, startPoint);
          // Variables from the start point replace variablesAsString.
          if (startPoint.hasVariables()) {
            // get string representation of variables 
            org.dom4j.Document varDoc = startPoint.getVariables().getDocument(); 
            variables = XmlUtil.serialize(varDoc);
          }
        }
        
        // prepare unit test dir
        String tmpWorkflowName = workflowName.substring("###IS_Unit_Test###".length(), workflowName.length());
        // The directory is also kept in unittestDirTemp so the finally block removes it. If an
        // earlier step throws, it is still null there.
        String unittestDir = unittestDirTemp = getUnitTestDir(email);
        
        returnVector = testWorkflowInternal(email, tmpWorkflowName, workflowAsXMLString, 
                        inputFileMessage, variables, true, unittestDir, inputMessage);
      }
      catch(IOException e) {
        Tracer.error("Error while executing Unit Test Case ", e);
        throw new VelnonexException("", e);
      }
      finally {
        CoreHelper.removeDirectory(unittestDirTemp);
      }
    }
    else {
      returnVector = testWorkflowInternal(email, workflowName, workflowAsXMLString, inputMessage, variablesAsString, false, null, null);
    }
    return returnVector;
  }

  private static byte[] testWorkflowWithFile(String email, String workflowName,
      byte[] inputMessage, byte[] inputFileMessage, UnitTestStartPoint startPoint)
      throws IOException, VelnonexException {
    // Without a start file, or with an empty UUID, the passed-in input file message is returned as
    // is.
    if (startPoint.hasStartFile()) {
      UnitTestStartFile utSF = startPoint.getStartFile();
      String startFileRepositoryUUID = utSF.getUUID();
      InputStream fis = null;
      if (StringUtil.isSet(startFileRepositoryUUID)) {
        try {
          String tagName = ""; 
          int tagIndex = workflowName.indexOf("||");
          tagName = getTagName(workflowName, tagName, tagIndex);
          
          // An empty tag is passed as null, so the repository is read without a tag. An
          // VelnonexException here, such as an unknown UUID, falls through to the catch below.
          RepositoryObject repObject = GenericRepositoryAccess.getInstance().getRepositoryObject(startFileRepositoryUUID,StringUtil.isSet(tagName)?tagName:null, true);
          fis = GenericRepositoryAccess.getInstance().getInputStream(repObject.getPath(),StringUtil.isSet(tagName)?tagName:null);
          
          String tempDir = IBISUserEngine.getInstance().getUserDirectory(email) + File.separator + "tmp";          
          String dirName = "WPF_" + IBISUtilsHandler.getCurrentDateAsString()+ "_" +Thread.currentThread().getName();
          dirName = dirName.toLowerCase();
          WatchPointFile wpf = null;
          try{
            File tempDirectory = new File(tempDir,dirName);
            // WatchPointFile consumes the repository stream. When its content is valid, the
            // extracted data file is read. Otherwise the repository is opened a second time.
            wpf = new WatchPointFile(fis, tempDirectory);
            fis = getInputStreamForInputFile(tagName, repObject, wpf);
            inputFileMessage = IBISUtilsHandler.readStream(fis).toByteArray();
          } finally {
            // wpf is closed in this inner finally, before the outer finally closes the stream.
            if (wpf != null) wpf.close();
          }
        } catch (VelnonexException e){
          // not found in the repository: the start file is sent along, compressed and encoded
          inputFileMessage = testWorkflowByDeCompress(inputMessage, startFileRepositoryUUID, e);
        } finally {
          if (fis != null) fis.close();
        }
      }
    }
    return inputFileMessage;
  }

  private static InputStream getInputStreamForInputFile(String tagName,
      RepositoryObject repObject, WatchPointFile wpf) throws VelnonexException,
      IOException {
    InputStream fis;
    if (wpf.isValidContent()) {
      fis = new FileInputStream(wpf.getDataStreamFile());
    } else {
      fis = GenericRepositoryAccess.getInstance().getInputStream(repObject.getPath(),StringUtil.isSet(tagName)?tagName:null);
    }
    return fis;
  }

  private static String getTagName(String workflowName, String tagName,
      int tagIndex) {
    if (tagIndex != -1){
      int indexWorkflowName = workflowName.indexOf("@@@");
      if (indexWorkflowName != -1){
        tagName = workflowName.substring(tagIndex +2 , indexWorkflowName);
        if (Tracer.isDebugEnabled()) Tracer.debug("unitTestWorkflow found tagName="+tagName);
      }
    }
    return tagName;
  }

  private static byte[] testWorkflowByDeCompress(byte[] inputMessage,
      String startFileRepositoryUUID, VelnonexException e)
      throws VelnonexException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    InputStream is = null;
    byte[] inputFileMessage;
    try{
      // In this path the UUID field itself carries the start file, encoded and compressed.
      IBISFileCompressor.decompress(new ByteArrayInputStream(Encoder.decode(startFileRepositoryUUID)), out);
      is = new ByteArrayInputStream(out.toByteArray());
      inputFileMessage = IBISUtilsHandler.readStream(is).toByteArray();
      // The trace shows at most the first 100 bytes of the input message, decoded with the
      // platform charset.
      if (Tracer.isDebugEnabled()) Tracer.debug("executeTestCase(): load start file from local file [" + new String(inputMessage, 0, Math.min(100, inputMessage.length)) + "].");
    }catch (IOException ioe){
      Tracer.error("Error executing Unit test case with decompressing file.. ", ioe);
      // The message key is thrown with the original repository exception as cause, not the
      // IOException.
      throw new VelnonexException("Unittest.MissingStartFile", e);
    }finally{
      IOUtils.closeQuietly(out);
      IOUtils.closeQuietly(is);
    }
    return inputFileMessage;
  }

  /**
   * Test a workflow synchronously as a unit test.
   * @see #testWorkflow(String, String, String, byte[], String)
   */
  public WorkflowTestResult synchronousTestUnitWorkflow( String email, 
                                                          String workflowNameWithStartModuleNameAndId, 
                                                          String workflowAsXMLString, 
                                                          byte[] inputMessage, 
                                                          String variablesAsString, 
                                                          String unitTestResultDir) throws VelnonexException { 
    if ( Tracer.isDebugEnabled()) Tracer.debug("synchronousTestUnitWorkflow(...)");    
    // Memory is freed before each synchronous test unless explicit GC is disabled in the server
    // configuration.
    if( !ServerConfiguration.getDisableExplicitGC()) {
      IBISUtilsHandler.freeMemory(0L);
    }
    // Once shutdown is flagged, an empty result is returned and nothing is executed.
    if (myShutdownFlag) {
      return new WorkflowTestResult();
    }

    ClientUID clientUID = ClientUID.undefinedClientUID();
    boolean isUnitTestActive = true;
    boolean isSynchronousUnitTest = true;
    Vector<String> result = executeTestWorkflow(
        email, 
        workflowNameWithStartModuleNameAndId, 
        workflowAsXMLString, 
        inputMessage, 
        variablesAsString, 
        true, 
        unitTestResultDir, 
        true,
        null,
        clientUID
    );
    return WorkflowTestResult.buildFrom(result);    
  }
}
