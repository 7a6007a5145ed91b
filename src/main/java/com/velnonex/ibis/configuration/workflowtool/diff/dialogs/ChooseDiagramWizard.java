/*
 * Runs a graphical comparison of two workflow diagrams, either at once from two given tree nodes
 * or after the user makes a choice in a one-panel wizard. On finishing, the wizard reads the
 * user's choices from its model under the keys "algo", "ts.based", "ts.left", "ts.right" and "wf".
 * For a time-based compare, the selected server diagram's version history is searched for the
 * version current at each timestamp, and for technical diagrams the contained modules are matched
 * the same way. When localCompare is set, all local workflows are saved before either kind of
 * compare runs.
 */
package com.velnonex.ibis.configuration.workflowtool.diff.dialogs;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizard;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.versioning.VersionData;
import com.velnonex.ibis.configuration.versioning.VersioningClient;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.WorkflowPanel;
import com.velnonex.ibis.configuration.workflowtool.diff.DiffNode;
import com.velnonex.ibis.configuration.workflowtool.diff.actions.GraphicalDiagramsCompareAction;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.DateProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.awt.Dimension;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ChooseDiagramWizard extends DefaultWizard {

    private static final String CHOOSE_DIAGRAM_PANEL = "chooseDiagram";

    /**
     * Parses the check-in time strings of VersionData entries; getVersionString skips any entry
     * that doesn't match this pattern.
     */
    private static SimpleDateFormat SDF = new SimpleDateFormat("dd.MM.yyy HH:mm:ss");

    private static final long serialVersionUID = 1L;

    private static final IBISTracer Tracer = IBISTracer
            .getTracer(ChooseDiagramWizard.class);
    /**
     * When true, both compare paths save all local workflows first so that the compare sees the
     * current edits.
     */
    private final boolean localCompare;

    /**
     * Set only by the single-node constructor; finishWizard reads it as the diagram the wizard was
     * opened on.
     */
    private WorkflowTreeNode selectedNode = null;


    /**
     * Wizard for user diagram tree node compare
     *
     * @param theSelectedNode the current diagram selected
     * @param isLocalCompare if true, all local workflows are saved before comparing
     */
    public ChooseDiagramWizard(WorkflowTreeNode theSelectedNode, boolean isLocalCompare) {
        super(WizardMode.EDIT);
        localCompare = isLocalCompare;
        selectedNode = theSelectedNode;
        addPanel(CHOOSE_DIAGRAM_PANEL, new ChooseDiagramAndVersionPanel(
                theSelectedNode));
    }

    /**
     * Compares the two given diagrams right away inside the constructor and adds no panel, so
     * selectedNode stays null.
     */
    public ChooseDiagramWizard(WorkflowTreeNode firstWFTreeNode, WorkflowTreeNode secondWFTreeNode, boolean localCompare) {
        super(WizardMode.EDIT);
      this.localCompare = localCompare;
        diff(firstWFTreeNode.getWorkflow(), secondWFTreeNode.getWorkflow());

    }

    /**
     * Direct compare path: takes the algorithm from the model if one was stored, otherwise
     * CostBased, then optionally saves local work and starts the graphical compare.
     */
    private void diff(I_Workflow firstWorkflow, I_Workflow secondWorkflow)
    {
        DiffNode.DiffAlgorithmMode diffAlgorithm = DiffNode.DiffAlgorithmMode.CostBased;
        // If no panel has stored an algorithm yet, CostBased stays in use.
        if (getModel().containsProperty(ChooseObjectToComparePanel.PROPERTY_KEY_ALG)) {
            diffAlgorithm = (DiffNode.DiffAlgorithmMode) getModel().get(ChooseObjectToComparePanel.PROPERTY_KEY_ALG).getValue();
        }

        if (localCompare) {
          WorkflowPanel.getWorkflowPanel().saveAllLocalWorkflows(true);
        }

        // The event is null because no UI event triggers this call.
        new GraphicalDiagramsCompareAction(firstWorkflow, secondWorkflow,
            diffAlgorithm).actionPerformed(null);
    }

    @Override
    protected Dimension getWizardSize() {
        return new Dimension(500, 500);
    }

    @Override
    protected String getWizardTitle() {
        return BasePanel.getLangString("diff.diagram.chooseDialog.title");
    }

    @Override
    protected void finishWizard() {
      // Reads the algorithm without a containsProperty check, so a panel must have stored
      // PROPERTY_KEY_ALG before the wizard finishes.
      DiffNode.DiffAlgorithmMode diffAlgorithm = (DiffNode.DiffAlgorithmMode) getModel()
          .get(ChooseObjectToComparePanel.PROPERTY_KEY_ALG).getValue();

      // The cast requires the model to hold a BooleanProperty under "ts.based".
      boolean isTimestampBasedCompare = ((BooleanProperty) getModel().get("ts.based")).getBoolean();

      try {
          if (localCompare) {
              WorkflowPanel.getWorkflowPanel().saveAllLocalWorkflows(true);
          }

          // By default the opened diagram is the first side of the compare; the time-based branch
          // replaces it.
          I_Workflow otherWorkflow = selectedNode.getWorkflow();
          I_Workflow selectedWorkflow;

          if (isTimestampBasedCompare) {
              Date timestampLeft = ((DateProperty) getModel().get("ts.left")).getDateValue();
              Date timestampRight = ((DateProperty) getModel().get("ts.right")).getDateValue();

              // Both bounds are required; if one is missing, the exception is logged and shown to
              // the user by the catch below.
              if (timestampLeft == null || timestampRight == null) {
                  Tracer.warn("finishWizard: One or both timestamps are missing. Unable to perform timestamp based diff.");
                  throw new VelnonexException("IError");
              }

              // Index 0, the version at the left timestamp, becomes selectedWorkflow; index 1,
              // from the right timestamp, becomes otherWorkflow and is passed first to the
              // compare.
              I_Workflow[] workflowVersions = getWorkflowVersions(selectedNode, timestampLeft, timestampRight);
              selectedWorkflow = workflowVersions[0];
              otherWorkflow = workflowVersions[1];
          } else {
              // Otherwise the second side is the diagram the user picked, stored under "wf".
              selectedWorkflow = (I_Workflow) getModel().get("wf").getValue();
          }

          // Any VelnonexException raised in this block is logged and shown in a dialog rather than
          // rethrown.
          new GraphicalDiagramsCompareAction(otherWorkflow, selectedWorkflow, diffAlgorithm)
           .perform(null);
      } catch (VelnonexException e) {
          Tracer.error("finishWizard: ", e);
          IBISMessage.getInstance().showError(e);
      }
  }

    /**
     * Returns the version with the latest check-in strictly before timestamp, or null when the
     * list is empty or no parseable check-in comes earlier. Example: with check-ins at times 10,
     * 20 and 30, timestamp 25 gives the version from 20, timestamp 5 gives null, and timestamp 40
     * gives the version from 30.
     */
    private String getVersionString(Date timestamp, ArrayList<VersionData> versionDataList) {
        String version = null;
        // The epoch start serves as "nothing seen yet" for both lastCheckInDate and versionDate.
        Date lastCheckInDate = new Date(0);
        Date firstCheckInDate = Calendar.getInstance().getTime();
        Date versionDate = new Date(0);
        String lastVersion = null;
        if (versionDataList.isEmpty())
            return null;
        for (VersionData vData : versionDataList) {
            String checkInDateString = vData.getCheckinDateTime();
            try {
                Date checkinDate = SDF.parse(checkInDateString);
                if (checkinDate.after(lastCheckInDate)) {
                    lastCheckInDate = checkinDate;
                    lastVersion = vData.getVersion();
                }
                if (checkinDate.before(firstCheckInDate))
                    firstCheckInDate = checkinDate;
                // The comparisons are strict, so a check-in at exactly the timestamp is not
                // chosen.
                if (checkinDate.before(timestamp) && checkinDate.after(versionDate)) {
                    versionDate = checkinDate;
                    version = vData.getVersion();
                }
            }
            catch (ParseException ex) {
                // An unparseable check-in string is skipped, so one bad entry doesn't stop the
                // search.
                continue;
            }
        }
        // When timestamp is after the newest check-in, the newest version is returned; the getTime
        // check keeps this from applying when no entry parsed.
        if (timestamp.after(lastCheckInDate) && lastCheckInDate.getTime() != 0)
            version = lastVersion;
        return version;
    }

  /**
   * Downloads the server version of the node's diagram that was current at theTimestamp; the cast
   * needs a ServerWorkflowTreeNode, which getWorkflowVersions checks before calling this.
   */
  private I_Workflow getWf(Date theTimestamp, WorkflowTreeNode theSelectedNode)
          throws VelnonexException {
      ArrayList<VersionData> versionDataList = VersioningClient.getWorkflowVersionDatas((ServerWorkflowTreeNode)theSelectedNode);
      String version = getVersionString(theTimestamp, versionDataList);
      I_Workflow newVersion = ServerWorkflows.getInstance().downloadWorkflowVersion(
              theSelectedNode.getWorkflow().getUId(), version);
      // A null download becomes an exception carrying a localized message.
      if (newVersion == null) {
          throw new VelnonexException(BasePanel.getLangString("diff.errorMessage.diagram.timestamp.noVersion"));
      }
      // For technical diagrams, each contained module is also set to its version at the same
      // timestamp; that version is null when none comes earlier.
      if (newVersion.getType().equals("technical")) {
          //if technical find best matches for contained modules
          for (I_WorkflowModule module : newVersion.getModules()) {
              ModuleData mData = ServerModules.getInstance().getModuleData(module);
              ArrayList<VersionData> dataList = VersioningClient.getModuleVersionDatas(mData);
              String moduleVersion = getVersionString(theTimestamp, dataList);
              module.setVersion(moduleVersion);
          }
      }
      return newVersion;
  }

  /**
   * Resolves both sides of a time-based compare from the same diagram's history; any node that
   * isn't a server tree node is rejected with an exception.
   */
  private I_Workflow[] getWorkflowVersions(WorkflowTreeNode theSelectedNode,
        Date theLeftTimestamp, Date theRightTimestamp) throws VelnonexException {
      if (!(theSelectedNode instanceof ServerWorkflowTreeNode)) {
          Tracer.warn("loadWizard: selected workflow is not in the server tree.");
          throw new VelnonexException();
      }

      I_Workflow[] result = new I_Workflow[2];
      // Makes two separate lookups and downloads, one for each timestamp, even when both lead to
      // the same version.
      result[0] = getWf(theLeftTimestamp, theSelectedNode);
      result[1] = getWf(theRightTimestamp, theSelectedNode);
      return result;
  }
   
    @Override
    public String getComponentName() {
        return "ChooseDiagram";
    }    
}
