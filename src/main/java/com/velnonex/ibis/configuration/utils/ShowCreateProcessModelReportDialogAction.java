package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.profiles.application.ApplicationProfileHelper;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.utils.options.ProcessModelGeneratorOptions;
import com.velnonex.ibis.configuration.workflowtool.ProcessModelReportWizard;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.server.UID;
import java.util.Optional;

import javax.swing.Icon;

/**
 * Action that starts the process model report wizard.
 */
public class ShowCreateProcessModelReportDialogAction extends AbstractToolsetAction
{
   private static final IBISTracer TRACER = IBISTracer.getTracer(ShowCreateProcessModelReportDialogAction.class);
   /**
    * Created once when the class loads and shared by every instance of the action.
    */
   private static final Icon ICON = ImageServer.getInstance().getScaledImageIcon(Character.toString((char) 0xF65A),16,16);

   public ShowCreateProcessModelReportDialogAction()
   {
      super(BasePanel.getLangString("CreateProcessModelReport"), ICON);
   }

   /**
    * Check if we are allowed to use this action.
    * 
    * @return <code>true</code> if the action can be used, <code>false</code>
    *         otherwise.
    */
   @Override
   public boolean canUseAction()
   {
      // The action is offered only when the base checks pass and the current user has the "Report
      // Data Collector" plugin.
      return super.canUseAction() && CurrentUser.hasPlugin("Report Data Collector");
   }

   /**
    * Opens Dialog with further options and invokes report generation
    */
   @Override
   public void perform(ActionEvent event) throws VelnonexException
   {
      ModulePropertyHandler modulePropertyHandler = new ModulePropertyHandler();
      // Options saved from the last run prefill the wizard.
      MapProperty properties = (MapProperty) WorkSpace.getProperty(ProcessModelGeneratorOptions.WizardOptions);
      modulePropertyHandler.setProperties(properties);

      ProcessModelReportWizard wizard = new ProcessModelReportWizard(modulePropertyHandler);
      wizard.setFirst();
      wizard.showAsDialog(BasePanel.getLangString("ReportDataCollectorDialogTitle"));
      // A wizard that is closed without finishing generates nothing.
      if (wizard.finished())
      {
         ModulePropertyHandler model = wizard.getModel();
         generateProcessModelReport(model);
      }
   }

   private void generateProcessModelReport(ModulePropertyHandler props) throws VelnonexException
   {
      // Saves the chosen options back to the workspace, so the next run of the wizard starts from
      // them.
      WorkSpace.setProperty(ProcessModelGeneratorOptions.WizardOptions, props.toMapProperty().getValue());

      // A unique job ID goes into the request, so a later cancel can name this job to the server.
      String jobID = new UID().toString();
      props.setProperty("jobID", jobID);

      // The timestamp in the name keeps successive reports in the user tmp directory apart, as
      // long as their timestamps differ.
      File filename = new File(WorkSpace.getDirectoryUserTmp(), "report_" + IBISUtilsHandler.getTimeStamp() + ".pdf");

      // The stream is closed when this block exits, whether it ends normally or by an exception.
      try (FileOutputStream out = new FileOutputStream(filename))
      {
         WorkerUtil.DownloadFileWorkerThread workerThread = new WorkerUtil.DownloadFileWorkerThread(props.saveToString(), "processmodel_report", out);
         generateProcessModelReport(jobID, filename, workerThread).ifPresent(
               reportFile -> ApplicationProfileHelper.runProfileUI("PDF Viewer", reportFile, false));
      }
      catch (IOException e)
      {
         // all necessary IO streams are closed automatically, but we need to handle the thrown exception
         throw new VelnonexException("Process model report generation failed.", e);
      }
   }

   /**
    * Create a process model report using the given worker thread. Shows the given worker thread.
    * 
    * @param jobID
    *           the job ID
    * @param filename
    *           the report file name
    * @param workerThread
    *           the worker thread used for generation
    * @return an {@link Optional} holding the report or {@link Optional#empty()} if the user abandoned the generation
    * @throws VelnonexException
    *            if an error occurred while creating the report
    */
   private Optional<File> generateProcessModelReport(String jobID, File filename, WorkerUtil.DownloadFileWorkerThread workerThread) throws VelnonexException
   {
      WorkerDialog diag = new WorkerDialog(BasePanel.myIBISConfigurationSuite.getParentFrame(), workerThread);
      diag.setWorkerName(BasePanel.getLangString("ReportDataCollectorGenerateReport"));
      diag.setWorkerInfo(null);
      diag.setCancelable(true);
      // Errors are not shown in the dialog because they are rethrown below as an VelnonexException.
      diag.setDisplayError(false);
      diag.setLocationRelativeTo(BasePanel.myIBISConfigurationSuite.getParentFrame());
      diag.show();

      // A worker failure is checked before a cancel, so a failed run is always reported as an
      // error even if it was also cancelled.
      if (workerThread.exceptionOccured())
      {
         throw new VelnonexException("Process model report generation failed.", workerThread.getException());
      }
      else if (diag.isCanceled())
      {
         TRACER.debug("Report calculation canceled.");
         // cancel job
         I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
         // Tells the server to stop the job with the same jobID that was put into the request
         // properties.
         client.modifyObject(CurrentUser.getName(), jobID, "cancelReportGeneration", "", "");
         // An empty result tells the caller not to open a viewer.
         return Optional.empty();
      }
      else
      {
         return Optional.of(filename);
      }
   }
}
