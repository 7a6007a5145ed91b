/*
 * Shows test result files in a read-only XML viewer window. Each file is downloaded through
 * TestResultsFileWorkerThread into a local data-stream file and a local variables file, and the
 * viewer then loads both. The constructor builds the viewer and loads the first entry; when there
 * are two or more entries, a toolbar spinner lets the user switch between them, and each switch
 * calls handleFile again. The local paths of the last loaded entry are shared between handleFile
 * and dispose, which deletes them. In local mode, variables the user adds in the viewer are saved
 * back to the workflow when the window closes.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.testresults;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.DialogBounds;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.frame.AbstractInfoFrame;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.options.TestResultManagerDialogOptions;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TestResultsManagerDialog extends AbstractInfoFrame
{
   private final static IBISTracer TRACER =  IBISTracer.getTracer(TestResultsManagerDialog.class);

   private final I_Workflow workflow;
   private final DrawPanelTechnicalWorkflowBase drawSurface;
   /**
    * Holds whether the initial file load succeeded; setVisible only shows the window when this is
    * true.
    */
   private final boolean setVisible;
   private CombinedScopeVariableDefinitions variables;

   private XmlTestResultPanel myXmlViewer;
   private final transient TestResultEntries myTestResultEntries;
   private IBISJSpinner fSpinnerTestIterations;

   private final String user;
   private final String additionalUserGroup;
   private final String objectType;

   private boolean localMode = false;
   /**
    * Paths of the local copies from the most recent successful handleFile call; each call
    * overwrites them, and dispose deletes whichever pair they name.
    */
   private String localFilePath = "";
   private String localPropertiesFilePath = "";


   public TestResultsManagerDialog(Frame parent, TestResultEntries testResultEntries, String userName, String objectType,
                                   I_Workflow workflow, DrawPanelTechnicalWorkflowBase drawSurface,
                                   CombinedScopeVariableDefinitions variables, boolean localMode, String additionalUserGroup)
   {
      super(parent);
      this.setIconImage(BasePanel.myIBISConfigurationSuite.getIconImage());
      this.myTestResultEntries = testResultEntries;
      // A null user name, user group or object type falls back to the current user's values and to
      // "TestResult" respectively.
      this.user = userName != null ? userName : CurrentUser.getName();
      this.additionalUserGroup = additionalUserGroup != null ? additionalUserGroup : CurrentUser.getUsedAdditionalUserGroup();
      this.objectType = objectType != null ? objectType : "TestResult";
      this.workflow = workflow;
      this.drawSurface = drawSurface;
      this.variables = variables;
      this.localMode = localMode;

      // Keeps this window usable while application-modal dialogs are open elsewhere.
      setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);

      // In local mode the viewer works on variables.copy() instead of the caller's definitions,
      // and that copy is what closeDialog saves to the workflow.
      if(localMode && variables != null)
      {
         this.variables = variables.copy();
      }

      // This comes before handleFile because handleFile writes into myXmlViewer, which
      // createInputPane creates.
      buildDialog();

      // The first entry is loaded first, matching the spinner's starting value of 1; get(0) needs
      // at least one entry.
      setVisible = handleFile(myTestResultEntries.get(0).getFileName());
   }

   @Override
   public String getDialogTitle()
   {
      return getLangString("ViewFileTitle");
   }

   @Override
   public String getDialogDescription()
   {
      return null;
   }

   @Override
   public void dispose()
   {
      // Each delete is tried separately and only logged on failure, so one failing file stops
      // neither the other delete nor super.dispose.
      try
      {
         Files.deleteIfExists(new File(localFilePath).toPath());
      }
      catch (IOException e)
      {
         TRACER.warn("Unable to delete : "+e.getMessage());
      }

      try
      {
         Files.deleteIfExists(new File(localPropertiesFilePath).toPath());
      }
      catch (IOException e)
      {
         TRACER.warn("Unable to delete : "+e.getMessage());
      }
      super.dispose();
   }

   @Override
   public JComponent createInputPane()
   {
      JPanel panel = new JPanel(new BorderLayout());
      panel.add(createXmlViewerComponent(), BorderLayout.CENTER);
      return panel;
   }

   private JComponent createXmlViewerComponent()
   {
      // All edit, save and open actions are switched off; only in local mode may the variable
      // table define variables that are not yet defined.
      myXmlViewer = new XmlTestResultPanel(localMode);
      myXmlViewer.setPreferredSize(new Dimension(700, 330));
      myXmlViewer.setMinimumSize(new Dimension(700, 170));
      myXmlViewer.getXmlPanel().setSaveItemEnable(false);
      myXmlViewer.getXmlPanel().setEditableItemEnable(false);
      myXmlViewer.getXmlPanel().setEditable(false);
      myXmlViewer.getXmlPanel().setOpenItemEnable(false);
      myXmlViewer.getVariableInstanceTable().setEditable(false);
      myXmlViewer.getVariableInstanceTable().setAllowDefinitionOfUndefinedVariables(localMode);

      JToolBar toolBar = myXmlViewer.getToolBar();
      addTestIterationPanel(toolBar);

      return myXmlViewer;
   }

   private void addTestIterationPanel(JToolBar toolBar)
   {
      // A single entry or none needs no iteration chooser, so fSpinnerTestIterations then stays
      // null.
      if(myTestResultEntries == null || myTestResultEntries.size() < 2)
      {
         return;
      }

      // The spinner ranges from 1 to the entry count in steps of 1 and starts at 1.
      SpinnerModel model = new SpinnerNumberModel(1, 1, myTestResultEntries.size(), 1);
      fSpinnerTestIterations = IBISComponentFactory.createSpinner(model).withName("TestIteration");
      fSpinnerTestIterations.addChangeListener(new ChangeListener()
      {
         @Override
         public void stateChanged(ChangeEvent e)
         {
            // spinner values are 1-based, entries are 0-based
            int idx = (Integer) fSpinnerTestIterations.getValue() - 1;
            // Example: with 3 entries, moving the spinner to 3 reads index 2, the last entry. The
            // boolean result is ignored here, so if the download fails the viewer keeps the
            // previous file while the title already names the new one.
            handleFile(myTestResultEntries.get(idx).getFileName());
         }
      });

      JPanel testIterationPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 5, 0));
      testIterationPanel.setOpaque(false);
      testIterationPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
      // The label also shows the entry count, for example "(3):" for three entries.
      JLabel lblTestIteration = new JLabel(getLangString("TestResultIterations") + " (" + myTestResultEntries.size() + "):");
      testIterationPanel.add(lblTestIteration);
      testIterationPanel.add(fSpinnerTestIterations);

      toolBar.add(testIterationPanel);
   }

   @Override
   public JComponent getFirstFocusComponent()
   {
      return myXmlViewer;
   }

   /**
    * Downloads serverFileName through a worker dialog, records the local data and variables paths,
    * and points the viewer at both. Returns false without touching the viewer or the stored paths
    * when the worker comes back null.
    */
   private boolean handleFile(String serverFileName)
   {
      TRACER.debug("handleFile(serverFileName="+serverFileName);
      // The title is set before the download, so it names the requested file even when loading
      // fails.
      setTitle(serverFileName);

      TestResultsFileWorkerThread workerThread = TestResultsFileWorkerThread.downloadAndSaveLocalWithWorkerDialog(this,
              serverFileName, user, objectType, false, additionalUserGroup);
      if(workerThread == null)
      {
         return false;
      }

      localFilePath = workerThread.getLocalDataStreamFilePath();
      localPropertiesFilePath = workerThread.getLocalVariablesFilePath();

      myXmlViewer.setDataStreamFile(new File(localFilePath));
      myXmlViewer.setVariableStreamFile(new File(localPropertiesFilePath), variables, workflow, localMode);

      toFront();
      return true;
   }

   public boolean isVariablesAdded()
   {
      return myXmlViewer.getVariableInstanceTable().isVariablesAdded();
   }

   @Override
   protected void closeDialog()
   {
      // Variables are written back only in local mode, only if the table reports added ones, and
      // only when the workflow, draw surface and variables are all present.
      if (localMode && isVariablesAdded())
      {
         if(workflow != null && drawSurface != null && variables != null)
         {
            variables.save(workflow, drawSurface);
         }
      }

      // Removes the entry stored under the first test result's file name, whichever iteration is
      // currently shown.
      String fileName = myTestResultEntries.get(0).getFileName();
      if (BasePanel.getOpenWatchPointWizardMap().get(fileName) != null)
      {
         BasePanel.getOpenWatchPointWizardMap().remove(fileName);
      }

      // Bounds are stored before the viewer and frame are disposed; restoreSettings reads the same
      // TestResultManagerDialogOptions.Bounds key when the window is shown.
      saveSettings();
      myXmlViewer.dispose();
      super.closeDialog();
   }


   private void saveSettings()
   {
      DialogBounds dialogBounds = new DialogBounds(TestResultManagerDialogOptions.Bounds);
      dialogBounds.keepFrom(this);
   }

   private void restoreSettings()
   {
      DialogBounds dialogBounds = new DialogBounds(TestResultManagerDialogOptions.Bounds);
      dialogBounds.setTo(this);
   }

   @Override
   public void setVisible(boolean visible)
   {
      // setVisible(false) is never forwarded, and showing is skipped entirely when the initial
      // load failed.
      if(visible && setVisible)
      {
         restoreSettings();
         super.setVisible(visible);
      }
   }

   @Override
   public String getComponentName()
   {
      return "TestResultsManager";
   }
}
