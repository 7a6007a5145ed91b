/*
 * Copies the local files of a test result at a test mode point into the test results clipboard.
 * perform gets the result entries through ShowTestResultsAction. It then downloads the first
 * entry's server file under a worker dialog. Both local paths and the current workflow go to
 * TestResultsClipboard.keep, after which the local files are deleted and a confirmation is shown.
 * A null from either lookup counts as cancellation and ends the action without any message.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.clipboard.TestResultsClipboard;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TestModePointDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestResultEntries;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestResultsFileWorkerThread;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class CopyTestResultToClipboardAction extends AbstractToolsetAction {
    private static final IBISTracer TRACER = IBISTracer.getTracer(CopyTestResultToClipboardAction.class);
    private final DrawPanelTechnicalWorkflowTestBase testPanel;
    private final TestModePointDrawElement testModePointDrawElement;

    public CopyTestResultToClipboardAction(DrawPanelTechnicalWorkflowTestBase testPanel, TestModePointDrawElement testModePointDrawElement) {
        this.testPanel = testPanel;
        this.testModePointDrawElement = testModePointDrawElement;
        // The label depends on the point: a start point offers its start file, any other point its
        // result file.
        setName(testModePointDrawElement.isStartPoint() ? getLangString("CopyStartFileToClipboard") : getLangString("CopyResultFileToClipboard"));
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {
        // The workflow of the panel's current tree node is stored with the clipboard entry.
        final I_Workflow workflow = testPanel.getCurrentWorkflowTreeNode().getWorkflow();
        final TestResultEntries testResultEntries = ShowTestResultsAction.getTestResultEntries(testPanel, testModePointDrawElement);
        if(testResultEntries == null) {
            // canceled
            return;
        }
        // Only the first entry's server file name is used; any further entries are ignored.
        final String serverFileName = testResultEntries.get(0).getFileName();

        final TestResultsFileWorkerThread workerThread = TestResultsFileWorkerThread.downloadAndSaveLocalWithWorkerDialog(testPanel, serverFileName);
        if(workerThread == null) {
            // canceled
            return;
        }
        // The worker thread gives two local paths: the data stream file and the variables file.
        // Both are passed to keep together.
        final String localFilePath = workerThread.getLocalDataStreamFilePath();
        final String localPropertiesFilePath = workerThread.getLocalVariablesFilePath();
        // The local files are deleted only after keep has been given their paths, so this call
        // must come before the deletes.
        TestResultsClipboard.keep(localFilePath, localPropertiesFilePath, workflow);
        try {
            // A failed delete is logged as a warning and does not stop the action. The second
            // delete and the confirmation still run.
            Files.delete(new File(localFilePath).toPath());
        } catch (IOException e1) {
            TRACER.warn("Unable to delete :" + e1.getMessage());
        }
        try {
            Files.delete(new File(localPropertiesFilePath).toPath());
        } catch (IOException e1) {
            TRACER.warn("Unable to delete :" + e1.getMessage());
        }
        // This confirmation can be turned off by the user; the last string is the key for that
        // dialog's setting.
        IBISMessage.getInstance().showInformationOrNotAgain(testPanel, null, null,
                BasePanel.getLangString("CopyToClipboard.done"),
                "HideInformationDialog.TestResults.CopyToClipBoard.Done");

    }

    @Override
    public boolean canPerform() {
        return super.canPerform();
    }
}
