/*
 * Finishes an export in one of three ways: it writes a dom4j document or an in-memory byte stream
 * to a local file and reports success or failure in a message, or it downloads a server file
 * through a MultipartDownloadThread shown in a progress dialog. The string-based
 * finishExportWizard builds the thread for the current user and hands it to the thread-based
 * overload, so both download paths share the same dialog and error report. getWorkflow returns
 * either the live workflow of a tree node or a tagged version fetched from ServerWorkflows.
 */
package com.velnonex.ibis.configuration.wizards.exports;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizard;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.io.MultipartDownloadDialog;
import com.velnonex.ibis.configuration.utils.io.MultipartDownloadThread;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.Dimension;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.dom4j.Document;

public class ExportWizard extends DefaultWizard {
  
  private static final long serialVersionUID = 1344471961413348728L;

  private static final IBISTracer Tracer = IBISTracer.getTracer(ExportWizard.class);
    
  /**
   * Fixed size of the download dialog in pixels, applied before the dialog is shown.
   */
  private static final int DIALOG_WIDTH = 480;
  private static final int DIALOG_HEIGHT = 180;

  public ExportWizard() {
    super(WizardMode.NEW);
  }
  
  /**
   * export xml document to file 
   * 
   * @param exportFile must not be null
   * @param xmlDocument must not be null
   * @return true on success
   */
  protected boolean exportToFile(File exportFile,Document xmlDocument) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("exportToFile()");
    }
    // Null inputs are logged and turned into a false result instead of an exception.
    if (xmlDocument == null) {
      Tracer.error("exportToFile(): xml document is NULL!");
      return false;
    }
    if (exportFile == null) {
      Tracer.error("exportToFile(): export file is NULL!");
      return false;
    }
    try {
      // The result is whatever XmlUtil reports; a path that cannot be opened makes the stream
      // constructor throw FileNotFoundException, which is logged and ends in false.
      return XmlUtil.documentToOutputStream(xmlDocument, new FileOutputStream(exportFile));
    } catch (FileNotFoundException e) {
      Tracer.error("exportTolFile()",e);
    }
    return false;
  }
  
  /**
   * write content of FastByteArrayOutputStream to file
   *  
   * @param fileToExport must not be null
   * @param streamToWrite must not be null
   * @return true on success
   */
  protected boolean exportToFile(File fileToExport, FastByteArrayOutputStream streamToWrite) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("exportToFile()");
    }
    if (streamToWrite == null) {
      Tracer.error("exportToFile(): stream to write is NULL!");
      return false;
    }
    if (fileToExport == null) {
      Tracer.error("exportToFile(): export file is NULL!");
      return false;
    }
    // Success depends only on the boolean returned by FileUtil.writeToFile.
    return FileUtil.writeToFile( fileToExport, streamToWrite );
  }
  
  public void finishExportWizard( Document xmlDocument, File exportFile ) {
    // The boolean from the matching exportToFile overload decides between the success message and
    // the error message.
    boolean isGenerated = exportToFile(exportFile,xmlDocument);
    showExportStatus(isGenerated, exportFile);
  }
  
  public void finishExportWizard( FastByteArrayOutputStream outputStream, File exportFile ) {
    boolean isGenerated = exportToFile( exportFile, outputStream );
    showExportStatus(isGenerated, exportFile);
  }
  
  public void finishExportWizard(String exportFile, String serverFileName, String serverFileType, 
      String dialogTitleKey, String dialogDescriptionKey) {
    // The download runs as the current user, with that user's client UID and additional user
    // group, over the non-blocking client instance.
    MultipartDownloadThread exportThread = new MultipartDownloadThread(
        IBISClient.getNonBlockingInstance(), CurrentUser.getName(), 
        serverFileName, serverFileType, CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
    // The target path is attached to the thread before the dialog that drives it is created.
    exportThread.setOutputFile(new File(exportFile));
    finishExportWizard(exportThread, dialogTitleKey, dialogDescriptionKey);
  }
  
  public void finishExportWizard(MultipartDownloadThread exportThread, 
      String dialogTitleKey, String dialogDescriptionKey) {
    MultipartDownloadDialog exportThreadDialog = new MultipartDownloadDialog(
        BasePanel.myIBISConfigurationSuite, exportThread, dialogTitleKey, dialogDescriptionKey);
    exportThreadDialog.setSize(new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT));
    exportThreadDialog.setLocationRelativeToOwner();
    exportThreadDialog.setVisible(true);
    // The check comes after the dialog is shown, so it only sees an exception that the thread has
    // already recorded by then; that exception is both logged and shown with its stack trace.
    if (exportThread.exceptionOccured()) {
      Tracer.error("finishExportWizard()", exportThread.getException());
      IBISMessage.getInstance().showErrorStackTrace(exportThread.getException());
    }
  }
  
  public I_Workflow getWorkflow(WorkflowTreeNode workflowTreeNode, String tagName) {
    // An unset tag name or the tag HEAD means the node's current workflow, with no server lookup;
    // any other tag fetches that tagged version by workflow name and owner.
    if (StringUtil.isNotSet(tagName) || tagName.equals("HEAD")) {
      return workflowTreeNode.getWorkflow();
    } else {
      String workflowName = workflowTreeNode.getWorkflow().getName();
      String ownerName = workflowTreeNode.getOwnerName();
      // Owners that are user groups or super user groups both count as group owners for the tag
      // lookup.
      boolean ownerIsGroup = workflowTreeNode.getOwner().isUserGroup() || workflowTreeNode.getOwner().isSuperUserGroup();
      return ServerWorkflows.getInstance().getWorkflowTagVersion(workflowName, ownerName, ownerIsGroup, tagName);
    }
  }
  
  public void showExportStatus(boolean isGenerated, File exportFile) {
    IBISMessage msg = IBISMessage.getInstance();
    if (isGenerated) {
      String msgText = IBISUtilsHandler.getErrorLangString("ExportWizardGenerateFileSuccess", exportFile.getPath());
      msg.showInformation(this, msgText);
    } else {
      String msgText = IBISUtilsHandler.getErrorLangString("ExportWizardGenerateFileFailed", exportFile.getPath());
      msg.showError(this, msgText);
    }
  }
  
  /**
   * Reports that this wizard has no changed content.
   */
  @Override
  protected boolean isContentChanged() {
    return false;
  }

}
