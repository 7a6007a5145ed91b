/*
 * Tracks a workflow test as it runs for a draw panel: a running flag, the workflow and module last
 * reported, and a table mapping each running point to its ProcessStatus. Callers report points
 * through addRunningPoint and removeRunningPoint, and adding also scrolls the panel to the module
 * when that workflow is on display. Points are keyed by workflow id and module id joined by a
 * separator, so the status lookup and the per-workflow module listing both rely on createKey's
 * format. Points in ERROR survive removal and go only on reset.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.testresults;

import com.velnonex.ibis.configuration.workflowtool.ProcessStatus;
import com.velnonex.ibis.configuration.workflowtool.WorkflowIdentifier;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.Hashtable;

public class CurrentTestRunningPoints {

    private static IBISTracer Tracer = IBISTracer.getTracer(CurrentTestRunningPoints.class);

    private static final String KEY_SEPARATOR = "@@@";

    /** the drawpanel which will be updated (running points will be displayed) */
    private DrawPanelTechnicalWorkflowTestBase testPanel;

    /** is a test currently running? */
    private boolean currentTestRunning;

    /** the workflowID of the workflow which contains the current running point(s) */
    private WorkflowIdentifier currentTestRunningWorkflowIdentifier;

    /** the moduleID of the running point of the current test or <code>null</code> if no current running point exists */
    private String currentTestRunningModuleId;

    /** contains all currently running points and its current status */
    private Hashtable<String, ProcessStatus> currentTestRunningPoints;


    /**
     * Starts with no test running and no points; the panel is used only by addRunningPoint, for
     * scrolling.
     */
    public CurrentTestRunningPoints(DrawPanelTechnicalWorkflowTestBase drawPanel) {
        testPanel = drawPanel;
        currentTestRunning = false;
        currentTestRunningWorkflowIdentifier = null;
        currentTestRunningModuleId = null;
        currentTestRunningPoints = new Hashtable<String, ProcessStatus>();
    }


    /**
     * Clears the flag, the current workflow and module, and every point, including ones kept
     * because of ERROR.
     */
    public void reset() {
        Tracer.debug("reset()");
        currentTestRunning = false;
        currentTestRunningWorkflowIdentifier = null;
        currentTestRunningModuleId = null;
        currentTestRunningPoints.clear();
    }


    /**
     * Records the point as the current workflow and module even when testStatus is null; the
     * status is stored only when non-null.
     */
    public void addRunningPoint(WorkflowIdentifier workflowIdentifier, String moduleId, ProcessStatus testStatus) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("addRunningPoint(" +
                         "workflowKey=" + workflowIdentifier + ", " +
                         "moduleId=" + moduleId + ", " +
                         "testStatus=" + testStatus + ")");
        }

        // A null workflow or an unset module id is ignored completely: the current point, the
        // table and the panel stay unchanged.
        if (workflowIdentifier != null && StringUtil.isSet(moduleId)) {
            currentTestRunningWorkflowIdentifier = workflowIdentifier;
            currentTestRunningModuleId = moduleId;

            // add to running points list
            if (testStatus != null) {
                // The null check above is needed because Hashtable rejects null values with a
                // NullPointerException; a later call for the same key replaces the earlier status.
                currentTestRunningPoints.put(createKey(workflowIdentifier, moduleId), testStatus);
            }

            // current workflow in display -> change artifact to current running point
            if (testPanel.isWorkflowInDisplay() && testPanel.getCurrentWorkflowIdentifier().equals(currentTestRunningWorkflowIdentifier)) {
                // Scrolls only when the displayed workflow equals the one just reported, so points
                // from other workflows change no view.
                testPanel.scrollToModule(moduleId);
            }
        }
    }


    /**
     * Drops the point unless its stored status is ERROR; the current workflow and module fields
     * are left as they were.
     */
    public void removeRunningPoint(WorkflowIdentifier workflowIdentifier, String moduleId) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("removeRunningPoint(" +
                         "workflowKey=" + workflowIdentifier + ", " +
                         "moduleId=" + moduleId + ")");
        }

        if (workflowIdentifier != null && StringUtil.isSet(moduleId)) {
            String key = createKey(workflowIdentifier, moduleId);
            ProcessStatus testStatus = currentTestRunningPoints.get(key);
            // Failed points stay in the table, so getTestState and the module listing still report
            // them after the test moves on.
            if (testStatus == ProcessStatus.ERROR) {
                // do nothing -> keep in list
            }
            else {
                // remove from list
                currentTestRunningPoints.remove(key);
            }
        }
    }


    public WorkflowIdentifier getCurrentTestRunningWorkflowIdentifier() {
        return currentTestRunningWorkflowIdentifier;
    }


    public String getCurrentTestRunningModuleId() {
        return currentTestRunningModuleId;
    }


    /**
     * Lists module ids of all stored points whose key begins with this workflow's id plus the
     * separator; workflowIdentifier must not be null. Order follows the Hashtable's key iteration.
     */
    public ArrayList<String> getModuleIDsFromAllRunningPoints(WorkflowIdentifier workflowIdentifier) {
        ArrayList<String> result = new ArrayList<String>();
        // For id "WF1" the prefix is "WF1@@@", so the key "WF1@@@M7" yields "M7".
        String startOfKey = workflowIdentifier.getId(false) + KEY_SEPARATOR;
        for (String key : currentTestRunningPoints.keySet()) {
            if (key.startsWith(startOfKey)) {
                String moduleId = key.substring(startOfKey.length());
                result.add(moduleId);
            }
        }
        return result;
    }


    /**
     * Returns null for a point never added, one added without a status, or one already removed.
     */
    public ProcessStatus getTestState(WorkflowIdentifier workflowIdentifier, String moduleId) {
        String key = createKey(workflowIdentifier, moduleId);
        return currentTestRunningPoints.get(key);
    }


    /**
     * Only sets the flag; it does not touch the stored points.
     */
    public void start() {
        currentTestRunning = true;
    }


    public void stopped() {
        currentTestRunning = false;
    }


    public boolean isRunning() {
        return currentTestRunning;
    }


    /**
     * Uses getId(false), the same form getModuleIDsFromAllRunningPoints builds its prefix from, so
     * both must change together.
     */
    private static String createKey(WorkflowIdentifier workflowIdentifier, String moduleId) {
        return new StringBuilder(workflowIdentifier.getId(false)).append(KEY_SEPARATOR).append(moduleId).toString();
    }
}
