/*
 * Base for work shown in a ProgressDialog. Subclasses do their steps in startProgress and report
 * progress through the set methods, and run ends by marking the panel finished. The dialog reads
 * getMaximumStepSize before starting this thread and sets the panel through setProgressPanel
 * during construction. The step methods therefore need that panel in place.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs.progress;

import com.velnonex.ibis.configuration.utils.IBISWorkerThread;

import javax.swing.SwingUtilities;

public abstract class ProgressDialogRunnable extends IBISWorkerThread {

    private ProgressPanel progressPanel;

    void setProgressPanel(ProgressPanel progressPanel) {
        this.progressPanel = progressPanel;
    }

    public synchronized void setNextStep(final String text) {
        // The panel call is queued on the event thread, and the panel then queues its own widget
        // update again.
        SwingUtilities.invokeLater(() -> progressPanel.setNextStep(text));
    }

    public void setNextInnerStep(String text) {
        // Unlike the other step methods, this calls the panel directly on the calling thread.
        progressPanel.setNextInnerStep(text);
    }

    public synchronized void setFinishStep(String text) {
        SwingUtilities.invokeLater(() -> progressPanel.setFinishStep(text));
    }

    public synchronized void setNextStepFinished() {
        SwingUtilities.invokeLater(() -> progressPanel.setNextStepFinished());
    }

    public synchronized void setProgressFinished() {
        // An empty text makes the panel show its localized finished message.
        setFinishStep("");
    }

    @Override
    public void run() {
        startProgress();
        setProgressFinished();
    }

    public abstract void startProgress();

    public abstract int getMaximumStepSize();

}
