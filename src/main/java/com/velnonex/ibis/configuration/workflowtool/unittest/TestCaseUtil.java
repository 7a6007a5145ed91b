/*
 * Publishes a workflow's unit test cases to the server repository and removes unfinished local
 * test case files. publishTestCases walks the workflow's TestCaseInfo list and, for each entry,
 * deletes its repository object, uploads changes over the existing object, or creates a new one.
 * Before a test case's XML is uploaded, handleClipboardPath uploads each local start file and
 * compare file it refers to, writes the returned repository UUID in place of the local path, and
 * persists the XML. Every upload target path is built by createNewRepositoryObject under an owner
 * and folder specific unit test directory.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.utils.io.MultipartUploadThread;
import com.velnonex.ibis.configuration.utils.io.MultipartUploader;
import com.velnonex.ibis.configuration.workflowtool.PublishWorkflowData;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.server.repository.types.RepositoryFile;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.unittest.model.UnitTestBreakPoint;
import com.velnonex.ibis.server.unittest.model.UnitTestBreakPointCompareValidation;
import com.velnonex.ibis.server.unittest.model.UnitTestStartFile;
import com.velnonex.ibis.server.unittest.model.UnitTestStartPoint;
import com.velnonex.ibis.server.unittest.model.UnitTestTestCase;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.mime.IBISContentType;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.xsltext.Misc;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.restlet.data.MediaType;

public final class TestCaseUtil {
   /**
    * our one and only class logger 
    */
   private static IBISTracer Tracer = IBISTracer.getTracer(TestCaseUtil.class);

  /**
   * Null-safe overload that forwards the node's workflow to the I_Workflow variant.
   */
  public static void deleteLocalTestCases(WorkflowTreeNode localWorkflowTreeNode) {
    if (localWorkflowTreeNode != null) {
      deleteLocalTestCases(localWorkflowTreeNode.getWorkflow());
    }
  }
  
  /**
   * Delete unittest file if it is a new unfinished unit test.
   * The local file will be deleted on client, the workflow was opened in.
   * 
   * @param localWorkflow 
   */
  public static void deleteLocalTestCases(I_Workflow localWorkflow) {
    // Only the local files are removed here; the TestCaseInfo entries stay in the workflow's list.
    if (localWorkflow != null && localWorkflow.hasTestCaseInfos()) {
      for (TestCaseInfo testCaseInfo : localWorkflow.getTestCaseInfos()) {
        testCaseInfo.deleteLocalFile();
      }
    }
  }
  
  /**
   * True when no node is a start point or test case node, so an empty list also yields true.
   */
  public static boolean isBreakPointsOnly(List<UnitTestsTestCasesTreeNode> nodes) {
    for (UnitTestsTestCasesTreeNode node : nodes) { // test cases or start points
      if (node.isStartPointNode() || node.isTestCaseInfoNode()) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * True when no node is a start point or breakpoint node; an empty list also yields true.
   */
  public static boolean isTestCaseInfosOnly(List<UnitTestsTestCasesTreeNode> nodes) {
    for (UnitTestsTestCasesTreeNode node : nodes) { // start points or breakpoints
      if (node.isStartPointNode() || node.isBreakPointNode()) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * A null argument does nothing; otherwise getWorkflowTreeNode() and its workflow must be
   * non-null, as both are dereferenced without checks.
   */
  public static void publishTestCases(PublishWorkflowData workflowToPublish) throws VelnonexException {
    if (workflowToPublish != null) {
      final WorkflowTreeNode workflowTreeNode = workflowToPublish.getWorkflowTreeNode();
      final I_Workflow workflow =  workflowTreeNode.getWorkflow();
      
      if ((workflow.hasTestCaseInfos())) {
        final RepositoryClient repositoryClient = 
          new RepositoryClient(
            IBISClient.getInstance(), 
            CurrentUser.getName(), 
            CurrentUser.getClientUID(),
            CurrentUser.getUsedAdditionalUserGroup());
        
        final List<TestCaseInfo> testCaseInfos = workflow.getTestCaseInfos();
        // start with last element, some may get deleted
        for (int i = testCaseInfos.size() - 1; i >= 0; --i) {
          // Walking from the end lets remove() drop the current entry without shifting the indexes
          // still to be visited.
          TestCaseInfo testCaseInfo = testCaseInfos.get(i);
          
          // The branches are exclusive and checked in this order: deleted wins over modified, and
          // a modified entry that is not yet in the repository is only uploaded if it also reports
          // isNew().
          if (testCaseInfo.isDeleted()) {
            deleteTestCaseInfo(testCaseInfo, repositoryClient);
            // The entry leaves the workflow's list even when deleteTestCaseInfo only logged a
            // failure, because that method never throws.
            testCaseInfos.remove(testCaseInfo); // throw it out of workflow
          } else if (testCaseInfo.isModified() && testCaseInfo.existsAlreadyInRepository()) {
            updateTestCaseInfo(testCaseInfo, workflowToPublish, repositoryClient);
          } else if (testCaseInfo.isNew()) {
            createTestCaseInfo(testCaseInfo, workflowToPublish, repositoryClient);
          }
          
        }
      }
      
    }
  }

  /**
   * Uploads a test case that has no repository object yet and records the UUID the repository
   * assigned to it.
   */
  private static void createTestCaseInfo(TestCaseInfo testCaseInfo, 
                                         PublishWorkflowData workflowToPublish, 
                                         RepositoryClient repositoryClient) throws VelnonexException {
    
    // Must run first: it uploads the referenced local files and rewrites the local XML, so the
    // file uploaded below already holds repository UUIDs instead of local paths.
    handleClipboardPath(testCaseInfo, workflowToPublish);
    
    // The object is named after the local file and placed under the unit test directory; this call
    // also creates missing parent directories.
    final RepositoryObject testCaseRepositoryObject = 
      createNewRepositoryObject(testCaseInfo.getLocalFileName(), workflowToPublish);
    
    // Overrides any content type with application/xml, since the uploaded file is the test case
    // XML.
    testCaseRepositoryObject.setContentType(MediaType.APPLICATION_XML.getName());
    final MultipartUploadThread uploadThread = 
          repositoryClient.createObject(testCaseRepositoryObject, 
                                        testCaseRepositoryObject.getParentPath(),
                                        new File(testCaseInfo.getLocalFilePath()));
    // MultipartUploader.start runs the upload; failures are then read from the thread's
    // exceptionOccured flag rather than thrown by the call.
    MultipartUploader.start(uploadThread);
    if (uploadThread.exceptionOccured()) {
      Tracer
          .error("Could not create the repository object for the test case:" 
                 + testCaseInfo.getLocalFilePath(), uploadThread.getException());
      throw new VelnonexException("Error while creating repository object!", uploadThread.getException());
    } 
    
    // The UUID is only known once the repository has stored the object, so the object is fetched
    // again by path.
    final RepositoryObject repositoryObject = repositoryClient.getObject(testCaseRepositoryObject.getPath());
    testCaseInfo.setRepositoryUUID(repositoryObject.getUUID());   
    testCaseInfo.setPublishedToRepository();
  }

  /**
   * Overwrites the test case's existing repository object, located by the stored UUID, with the
   * current local XML.
   */
  private static void updateTestCaseInfo(TestCaseInfo testCaseInfo, 
                                         PublishWorkflowData workflowToPublish, 
                                         RepositoryClient repositoryClient) throws VelnonexException {
    
    handleClipboardPath(testCaseInfo, workflowToPublish);
    
    // Relies on the UUID recorded when the test case was first created; the update keeps that
    // object, so the UUID is not refreshed.
    final RepositoryObject repositoryObject = repositoryClient.getObjectByUUID(testCaseInfo.getRepositoryUUID());
    
    final MultipartUploadThread uploadThread = 
      repositoryClient.updateObject(repositoryObject, new File(testCaseInfo.getLocalFilePath()));
    
    MultipartUploader.start(uploadThread);
    if (uploadThread.exceptionOccured()) {
      Tracer
          .error("Could not update the repository object for the test case:" 
                 + testCaseInfo.getLocalFilePath(), uploadThread.getException());
      throw new VelnonexException("Error while updating repository object!", uploadThread.getException());
    } 
    
    // Marked as published only after a successful upload; an upload failure throws before this
    // line.
    testCaseInfo.setPublishedToRepository();
  }

  /**
   * Best effort: any exception from the lookup or delete is logged and swallowed, so one failed
   * delete does not stop publishing the remaining test cases.
   */
  private static void deleteTestCaseInfo(TestCaseInfo testCaseInfo, RepositoryClient repositoryClient) {
    if (testCaseInfo.existsAlreadyInRepository()) {  
        // do not try to delete some invalid repository entry
        // (does not really exist)
      try {
        RepositoryObject repositoryObject = repositoryClient.getObjectByUUID(testCaseInfo.getRepositoryUUID());
        repositoryClient.deleteObject(repositoryObject.getPath());
      } catch (Exception ex) {
        Tracer.error("Could not delete the test case with the uuid >" + testCaseInfo.getRepositoryUUID() + "< from the repository.",
                     ex);
      }
    }
  }

  /**
   * Order matters: start file first, then all breakpoint compare files, and only then is the test
   * case XML persisted with the new UUIDs.
   */
  private static void handleClipboardPath(TestCaseInfo testCaseInfo, PublishWorkflowData workflowToPublish)
      throws VelnonexException {
    if (testCaseInfo != null) {

      handleStartPoint(testCaseInfo, workflowToPublish);

      handleBreakPoints(testCaseInfo, workflowToPublish);

      // store new paths in test case xml file
      testCaseInfo.persist();
    }
  }

  /**
   * Acts only when the start point's start file is marked as a local file path.
   */
  private static void handleStartPoint(TestCaseInfo testCaseInfo, PublishWorkflowData workflowToPublish)
      throws VelnonexException {
    if (testCaseInfo != null) {
     UnitTestTestCase testCase = testCaseInfo.getTestCase(); 
      if (testCase != null && testCase.hasStartPoint() && hasLocalFile(testCase.getStartPoint())) {

        final String testCaseName = testCase.getName();
        // The name joins workflow name, test case name and a Misc.guid() value, so repeated
        // publishes of the same test case do not reuse a name.
        String repositoryFileName = 
          "UnitTestStartFile_" + workflowToPublish.getWorkflowTreeNode().getWorkflow().getName() 
          + "_" + testCaseName + "_" + Misc.guid() + ".data";
        // Umlauts are replaced before the filter below, which would otherwise drop them.
        repositoryFileName = StringUtil.replaceUmlauts(repositoryFileName);
        // Strips a leading dot and every character other than letters, digits, hyphen, underscore,
        // dot and space; for example "UnitTestStartFile_Order/Flow_case#1_X.data" becomes
        // "UnitTestStartFile_OrderFlow_case1_X.data".
        repositoryFileName = IBISRegExp.substitute("s/^\\.|[^-_a-zA-Z0-9\\. ]//gi", repositoryFileName);
        // While the start file is local, its UUID field holds the local file path, which is what
        // getLocalFilePath returns.
        final String uuid = storeLocalFileInRepository(getLocalFilePath(testCase), repositoryFileName, workflowToPublish);
        // The UUID is written even when empty, so a start file whose local file is missing ends up
        // with an empty UUID; the check below only logs that case.
        testCase.getStartPoint().getStartFile().setUUID(uuid);

        if (StringUtil.isNotSet(uuid)) {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("handleClipboardPath(): unable to upload clipboard file in unit test [" + testCaseName + "]. It does not exist.");
          }
        }      

      }
    }
    
  }
  
  /**
   * Uploads the local compare files of every breakpoint in the test case.
   */
  private static void handleBreakPoints(TestCaseInfo testCaseInfo, PublishWorkflowData workflowToPublish)
      throws VelnonexException {
    if (testCaseInfo != null) {
     UnitTestTestCase testCase = testCaseInfo.getTestCase(); 
      if (testCase != null && testCase.hasBreakPoints()) {

        List<UnitTestBreakPoint> breakPoints = testCase.getBreakPoints();

        for (UnitTestBreakPoint breakPoint : breakPoints) {
          // Reads the name through testCaseInfo again; it is the same test case object checked
          // above.
          String testCaseName = testCaseInfo.getTestCase().getName();
          
          handleBreakPoint(breakPoint, testCaseName, workflowToPublish); // (re)store local paths
        }
      }
    }

  }

  /**
   * handle local filesystem paths like in start point handling
   * 
   * @param breakPoint
   * @param testCaseName
   * @throws VelnonexException
   */
  private static void handleBreakPoint(UnitTestBreakPoint breakPoint, 
                                       String testCaseName,
                                       PublishWorkflowData workflowToPublish) throws VelnonexException {
    
    // Only breakpoints validated by comparison can reference local files; other breakpoints are
    // left untouched.
    if (breakPoint != null && breakPoint.isValidationByCompare()) {
      
      List<UnitTestBreakPointCompareValidation> comparison = breakPoint.getComparison();
      for (UnitTestBreakPointCompareValidation compare : comparison) {

        if (hasLocalFile(compare)) {
          // Both module ids are concatenated without a separator, then the name goes through the
          // same umlaut and character filtering as the start file name.
          String repositoryFileName = "UnitTestBreakPointFile_" + workflowToPublish.getWorkflowTreeNode().getWorkflow().getName() 
                                      + "_" + testCaseName + "_" + breakPoint.getFromModuleId() + breakPoint.getToModuleId() 
                                      + "_" + Misc.guid() + ".data";
          repositoryFileName = StringUtil.replaceUmlauts(repositoryFileName);
          repositoryFileName = IBISRegExp.substitute("s/^\\.|[^-_a-zA-Z0-9\\. ]//gi", repositoryFileName);
          // As with start files, a local compare entry keeps its local file path in its UUID field
          // until this upload replaces it.
          final String uuid = storeLocalFileInRepository(compare.getUUID(), repositoryFileName, workflowToPublish);
          setRepositoryUUID(compare, uuid);
          
          if (StringUtil.isNotSet(uuid)) {
            if (Tracer.isDebugEnabled()) {
              Tracer.debug("handleBreakPoint(): unable to upload clipboard file in unit test [" + testCaseName + "]. It does not exist.");
            }
          }      
        }
      }
    }
    
  }

  /**
   * Points the compare entry at the uploaded object and its HEAD tag; an empty uuid is stored as
   * is when the local file was missing.
   */
  private static void setRepositoryUUID(UnitTestBreakPointCompareValidation compare, String uuid) {
    compare.setUUID(uuid);
    compare.setRepositoryTagName("HEAD");
  }
  
  private static boolean hasLocalFile(UnitTestBreakPointCompareValidation compare) {
    return compare.getIsLocalFilePath();
  }
  
  /**
   * False when the start point or its start file is absent, so callers can test any start point
   * without null checks.
   */
  private static boolean hasLocalFile(UnitTestStartPoint startPoint) {
    if (startPoint != null && startPoint.hasStartFile()) {
      UnitTestStartFile startFile = startPoint.getStartFile();
      if (startFile != null) {
        return startFile.isLocalFilePath();
      }
    }
    return false;
  }

  private static String getLocalFilePath(UnitTestTestCase testCase) {
    return testCase.getStartPoint().getStartFile().getUUID();
  }
  
  /**
   * Wraps the local path in a File and uploads it; returns the repository UUID, or an empty string
   * when the file does not exist.
   */
  private static String storeLocalFileInRepository(String clipboardPath,
                                                   String repositoryFileName,
                                                   PublishWorkflowData workflowToPublish) throws VelnonexException {
    File clipboardFile = new File(clipboardPath);
    return uploadToRepositoryAndGetUUID(clipboardFile, workflowToPublish, repositoryFileName);
  }

  @SuppressWarnings("unused")
  private static String uploadToRepositoryAndGetUUID(File fileToUpload,
                                                     PublishWorkflowData workflowToPublish,
                                                     String repositoryFileName) throws VelnonexException {
    
    final String uniqueId;
    
    // A missing local file is not an error: no upload happens and "" is returned, which callers
    // detect with isNotSet.
    if (fileToUpload.exists()) {
      RepositoryObject clipboardRepositoryObject = createNewRepositoryObject(repositoryFileName, workflowToPublish);
      

      // Starts from the content type detected for the file; the block below switches to
      // application/xml when an XML encoding declaration is found.
      clipboardRepositoryObject.setContentType(IBISContentType.newInstance(fileToUpload).toString());

      try{

        // Any exception while reading the encoding is ignored, leaving the detected content type
        // and the UTF-8 encoding set by createNewRepositoryObject.
        final String xmlEncoding = XmlUtil.getXMLEncoding(new FileInputStream(fileToUpload));

        if (StringUtil.isSet(xmlEncoding)) {
          clipboardRepositoryObject.setContentEncoding(xmlEncoding);
          clipboardRepositoryObject.setContentType("application/xml");
        }
      }catch(Exception e){

      }

      
      RepositoryClient repositoryClient = new RepositoryClient(IBISClient
                                                                   .getInstance(), CurrentUser.getName(), CurrentUser
                                                                   .getClientUID(),
                                                               CurrentUser.getUsedAdditionalUserGroup());
      final MultipartUploadThread uploadThread = 
        writeRepositoryObject(fileToUpload, clipboardRepositoryObject, repositoryClient);
      
      MultipartUploader.start(uploadThread);
      if (uploadThread.exceptionOccured()) {
        Tracer
            .error("Could not write the repository object for the test case:" 
                   + fileToUpload.getAbsolutePath(), uploadThread.getException());
        // Like createTestCaseInfo, an upload failure here throws and aborts the whole publish.
        throw new VelnonexException("Error while writing repository object!", uploadThread.getException());
      } 
      // The UUID is read back by path because the upload does not return it.
      uniqueId = repositoryClient.getObject(clipboardRepositoryObject.getPath()).getUUID();
    }
    else {
      uniqueId = "";
    }
    return uniqueId;
  }
  
  /**
   * Updates the object when a child with the same name already exists in the parent directory,
   * otherwise creates it.
   */
  private static MultipartUploadThread writeRepositoryObject(File fileToUpload,
                                                             RepositoryObject repositoryObject,
                                                             RepositoryClient repositoryClient) throws VelnonexException {
    if (exists(repositoryClient, repositoryObject)) {
      return repositoryClient.updateObject(repositoryObject, fileToUpload);
    } else {
      return repositoryClient.createObject(repositoryObject, repositoryObject.getParentPath(), fileToUpload);
    }
  }
  
  /**
   * A lookup failure is logged as a warning and reported as not existing, so writeRepositoryObject
   * then tries a create.
   */
  private static boolean exists(RepositoryClient repositoryClient, RepositoryObject clipboardRepositoryObject) {
    try {
      return repositoryClient.existsChild(clipboardRepositoryObject.getParentPath(), clipboardRepositoryObject.getName());
    } catch (VelnonexException e) {
      Tracer.warn("exists()", e);
      return false;
    }
  }

  /**
   * Builds an unsaved RepositoryFile for the path /Root/owner/folder/directory/name, creating the
   * folder and unit test directories if missing; nothing is uploaded here.
   */
  private static RepositoryObject createNewRepositoryObject(String name, 
                                                            PublishWorkflowData workflowToPublish) throws VelnonexException {

    String directoryName = ServerConfiguration.getStringProperty(ServerConfiguration.ServerRepositoryUTStorage);

    // The owner segment is the publish target directory, or the current user's name when no target
    // is set.
    String owner = StringUtil.isNotSet(workflowToPublish.getTargetDirectory()) ? CurrentUser.getName() : workflowToPublish
        .getTargetDirectory();

    // Assumes the workflow node's parent is a WorkflowTreeNode; its folder name becomes the second
    // path segment.
    String folder = ((WorkflowTreeNode) workflowToPublish.getWorkflowTreeNode().getParent()).getFolderName();

    RepositoryClient repositoryClient = new RepositoryClient(IBISClient.getInstance(),
                                                             CurrentUser.getName(),
                                                             CurrentUser.getClientUID(), 
                                                             CurrentUser.getUsedAdditionalUserGroup());

    if (!repositoryClient.existsChild("/Root/" + owner, folder)) {
      repositoryClient.createDirectory("/Root/" + owner, folder);
    }

    // Falls back to "UnitTest" when the server setting is empty.
    if (StringUtil.isNotSet(directoryName)) {
      directoryName = "UnitTest";
    }

    // For example owner "Shared", folder "Billing", no configured directory and name "a.data" give
    // "/Root/Shared/Billing/UnitTest/a.data".
    String newRepositoryPath = "/Root/" + owner + "/" + folder + "/" + directoryName + "/" + name;

    if (!repositoryClient.existsChild("/Root/" + owner + "/" + folder, directoryName)) {
      repositoryClient.createDirectory("/Root/" + owner + "/" + folder, directoryName);
    }

    RepositoryFile newRepositoryObject = new RepositoryFile();
    newRepositoryObject.setName(name);
    // UTF-8 is a default that uploadToRepositoryAndGetUUID may replace with the encoding declared
    // in an XML file.
    newRepositoryObject.setContentEncoding("UTF-8");
    newRepositoryObject.setPath(newRepositoryPath);

    return newRepositoryObject;
  }

 
}
