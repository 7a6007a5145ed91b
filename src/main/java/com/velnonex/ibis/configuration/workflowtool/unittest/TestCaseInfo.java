/*
 * Tracks one unit test case attached to a workflow: its repository UUID, a local working file name
 * and an edit status. The test case itself is loaded lazily, from the local file for new or
 * modified cases and from the repository otherwise, and a failed download is remembered so it is
 * not retried. asElement writes the reference back as an XML element in the same form the element
 * constructor reads. Breakpoint validation results are kept alongside but are transient, like the
 * loaded test case.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.unittest.model.UnitTestBreakPoint;
import com.velnonex.ibis.server.unittest.model.UnitTestTestCase;
import com.velnonex.ibis.server.unittest.model.UnittestTestCaseFactory;
import com.velnonex.ibis.server.unittest.validation.report.ValidationReportBreakpoint;
import com.velnonex.ibis.server.unittest.validation.report.ValidationReportUnitTest;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.xsltext.Misc;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class TestCaseInfo
  implements Serializable
{
  private static IBISTracer Tracer = IBISTracer.getTracer(TestCaseInfo.class);

  public static final String ELEMENT_NAME = "TestCase";
  private String repositoryUUID;
  private String localFileName;
  private TestCaseInfoStatus status;
  private transient UnitTestTestCase testCase;
  private transient ValidationReportUnitTest validationResult;
  private transient boolean downloadingTestCaseFromRepositoryFailed = false;
  private transient String workflowName;

  public TestCaseInfo(TestCaseInfoStatus status, String workflowName)
  {
    this.status = status;
    // A null workflow name becomes empty; after Java deserialization this transient field is null
    // again.
    this.workflowName = workflowName != null ? workflowName : "";
  }

  public TestCaseInfo(Element testCaseElement, String workflowName)
  {
    this.repositoryUUID = testCaseElement.attributeValue("repository");
    this.localFileName = testCaseElement.attributeValue("file");
    // valueOf returns null for a missing or unknown status attribute, so such elements fall back
    // to Unchanged.
    this.status = TestCaseInfoStatus.valueOf(testCaseElement.attributeValue("status"));
    if (this.status == null)
      this.status = TestCaseInfoStatus.Unchanged;
    this.workflowName = (workflowName != null ? workflowName : "");
  }

  public String getRepositoryUUID()
  {
    return this.repositoryUUID; } 
  public void setRepositoryUUID(String repositoryUUID) { this.repositoryUUID = repositoryUUID; }

  /**
   * For example, a New case set to Modified stays New, while a New case set to Deleted becomes
   * Deleted.
   */
  public void setStatus(TestCaseInfoStatus status)
  {
    // a new test case stays new when it gets modified
    if ((!isNew()) || 
      (status != TestCaseInfoStatus.Modified))
      this.status = status;
  }

  public boolean existsAlreadyInRepository()
  {
    return StringUtil.isSet(this.repositoryUUID);
  }

  public boolean isUnchanged() {
    return this.status == TestCaseInfoStatus.Unchanged; } 
  public boolean isNew() { return this.status == TestCaseInfoStatus.New; } 
  public boolean isModified() { return this.status == TestCaseInfoStatus.Modified; } 
  public boolean isDeleted() { return this.status == TestCaseInfoStatus.Deleted; }

  /**
   * Clearing testCase and the local file means the next getTestCase call, now with status
   * Unchanged, loads from the repository.
   */
  public void setPublishedToRepository()
  {
    this.status = TestCaseInfoStatus.Unchanged;
    this.testCase = null;
    deleteLocalFile();
    this.localFileName = null;
  }

  /**
   * The generated name is stored, so later calls and getLocalFilePath keep pointing at the same
   * file.
   */
  public String getLocalFileName()
  {
    if (StringUtil.isNotSet(this.localFileName)) {
      this.localFileName = ("testcase_" + Misc.guid() + ".unittest");
    }
    return this.localFileName;
  }

  public String getLocalFilePath()
  {
    return WorkSpace.getDirectoryUserTmp() + getLocalFileName();
  }

  public void deleteLocalFile() {
    FileUtil.delete(new File(getLocalFilePath()));
  }
  public void setTestCase(UnitTestTestCase newTestCase) {
    this.testCase = newTestCase;
  }
  /**
   * After a failed download nothing is retried; otherwise this triggers the lazy load in
   * getTestCase.
   */
  public boolean isTestCaseAccessible() {
    if ((this.testCase == null) && (this.downloadingTestCaseFromRepositoryFailed)) {
      return false;
    }
    return getTestCase() != null;
  }
  public boolean testCaseHasStartAndBreakpoints() {
    return (isTestCaseAccessible()) && (getTestCase().hasStartPoint()) && (getTestCase().hasBreakPoints());
  }
  public boolean testCaseHasStartOrBreakpoints() {
    return (isTestCaseAccessible()) && ((getTestCase().hasStartPoint()) || (getTestCase().hasBreakPoints()));
  }
  /**
   * New cases read only the local file; Modified cases try the local file and then the repository;
   * other statuses go straight to the repository unless a download already failed.
   */
  public synchronized UnitTestTestCase getTestCase() {
    if (this.testCase == null) {
      if (isNew())
        this.testCase = ((UnitTestTestCase)UnittestTestCaseFactory.getInstance(getLocalFilePath()));
      else {
        if (isModified()) {
          this.testCase = ((UnitTestTestCase)UnittestTestCaseFactory.getInstance(getLocalFilePath()));
        }
        if ((this.testCase == null) && (!this.downloadingTestCaseFromRepositoryFailed))
          try {
            RepositoryObject testCaseRepositoryObject = GenericRepositoryAccess.getInstance(CurrentUser.getName()).getRepositoryObject(this.repositoryUUID, null, true);
            this.testCase = ((UnitTestTestCase)UnittestTestCaseFactory.getInstance(testCaseRepositoryObject));
            this.downloadingTestCaseFromRepositoryFailed = false;
          }
          catch (VelnonexException ex) {
            // Only when workflowName is null, as after deserialization, is the failure neither
            // reported nor flagged.
            if (this.workflowName != null) {
              boolean messageAlreadyLogged = false;

              List<InstantMessagingDialog.ToolsetMessage> allToolSetMessages = InstantMessagingDialog.getToolsetMessages();
              // Scans existing toolset messages for this UUID so the error is reported once; when
              // one exists, the failure flag stays unset and a later call tries again.
              for (InstantMessagingDialog.ToolsetMessage isMessage : allToolSetMessages) {
                if ((isMessage.getSubject() == null) || 
                  (!isMessage.getSubject().contains("Could not load the test case with the uuid >" + this.repositoryUUID))) continue;
                messageAlreadyLogged = true;
                break;
              }

              if (!messageAlreadyLogged) {
                this.downloadingTestCaseFromRepositoryFailed = true;
                Tracer.error("Could not load the test case with the uuid >" + this.repositoryUUID + "< from the repository for the workflow >" + this.workflowName + "<", ex);

                InstantMessagingDialog.addToolsetException("Could not load the test case with the uuid >" + this.repositoryUUID + "< from the repository for the workflow >" + this.workflowName + "<", ex);
              }
            }
          }
      }
    }
    return this.testCase;
  }

  public boolean persist() {
    // Returns false when the test case cannot be loaded or the XML cannot be written to the local
    // path.
    return (isTestCaseAccessible()) && (XmlUtilUI.documentToFile(getTestCase().asXML(), getLocalFilePath(), false));
  }

  public boolean hasValidationResult() {
    return this.validationResult != null;
  }
  public void setValidationResult(ValidationReportUnitTest validationResult) {
    this.validationResult = validationResult;
  }

  public boolean hasValidationResult(UnitTestBreakPoint breakPoint) {
    return getValidationResult(breakPoint) != null;
  }

  /**
   * Matches on both the from- and to-module ids and returns the first matching entry, or null when
   * there is no report or no match.
   */
  public ValidationReportBreakpoint getValidationResult(UnitTestBreakPoint breakPoint)
  {
    if (hasValidationResult()) {
      for (ValidationReportBreakpoint validationResultBreakPoint : this.validationResult.getBreakpointList()) {
        if ((validationResultBreakPoint.getFromModuleId().equals(breakPoint.getFromModuleId())) && 
          (validationResultBreakPoint.getToModuleId().equals(breakPoint.getToModuleId()))) {
          return validationResultBreakPoint;
        }
      }
    }
    return null;
  }

  public void removeValidationResult() {
    this.validationResult = null;
  }

  public Element asElement() {
    Element resultElement = DocumentHelper.createElement("TestCase");
    if (StringUtil.isSet(this.repositoryUUID))
      resultElement.addAttribute("repository", this.repositoryUUID);
    // Only New and Modified cases have a local file worth referencing.
    if ((isNew()) || (isModified())) {
      resultElement.addAttribute("file", getLocalFileName());
    }
    // Unchanged is written as no status attribute, which the element constructor reads back as
    // Unchanged.
    if (!isUnchanged()) {
      resultElement.addAttribute("status", this.status.toString());
    }
    return resultElement;
  }
}
