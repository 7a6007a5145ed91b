/*
 * Dialog that shows a ProgressPanel while a ProgressDialogRunnable does its work on a separate
 * thread. Making it visible starts a thread that runs run: it sizes the progress bar, starts the
 * worker, waits for it, reports any exception the worker recorded, then hides and disposes the
 * dialog on the event thread. The panel is handed to the worker during construction so the worker
 * can post step updates. The close button does nothing, so the dialog goes away only when the work
 * ends.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs.progress;

import com.velnonex.ibis.configuration.ui.components.IBISJDialog;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public abstract class ProgressDialog extends IBISJDialog implements Runnable {

    private static final IBISTracer Tracer = IBISTracer.getTracer(ProgressDialog.class);

    private final ProgressDialogRunnable runnable;

    private ProgressPanel progressPanel;

    public ProgressDialog(Component parent, ProgressDialogRunnable runnable) {
        // The owner is the parent itself when it is a Frame, otherwise its nearest Frame ancestor,
        // which may be null.
        super(parent instanceof Frame ? (Frame) parent : (Frame) SwingUtilities.getAncestorOfClass(Frame.class, parent), true);
        this.runnable = runnable;
        buildDialog();
        // getDialogTitle is called from this constructor, so a subclass's own fields are not yet
        // set when it runs. An empty result keeps the default title.
        setDialogTitle(getDialogTitle());
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setResizable(false);
    }

    private void buildDialog() {
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(createInputPane(), BorderLayout.CENTER);
    }

    private JComponent createInputPane() {
        progressPanel = new ProgressPanel();
        if (runnable != null) {
            runnable.setProgressPanel(progressPanel);
        }
        return progressPanel;
    }

    protected abstract String getDialogTitle();

    private void setDialogTitle(String dialogTitle) {
        if (StringUtil.isSet(dialogTitle)) {
            setTitle(dialogTitle);
        }
    }

    public void setLocationRelativeToOwner() {
        setLocationRelativeTo(getOwner());
    }

    @Override
    public void setVisible(boolean visible) {
        // The thread starts before super.setVisible so the work proceeds even while a modal show
        // blocks. Passing false starts nothing, which matters because run hides the dialog through
        // this same method.
        if (visible) {
            Thread myThread = new Thread(this);
            myThread.start();
        }
        super.setVisible(visible);
    }

    @Override
    public void run() {
        // Unlike createInputPane, this needs a non-null runnable.
        int maximumStepSize = runnable.getMaximumStepSize();
        // A zero step count becomes 1, so the bar still has a range and the finish step fills it.
        // For example, a count of 0 gives a maximum of 1, and finishing sets the value to 1.
        if (maximumStepSize == 0) {
            maximumStepSize = 1;
        }
        progressPanel.setMaximumSteps(maximumStepSize);
        // start runs the worker on its own thread and join waits for it. An interrupt ends the
        // wait early and falls through to the reporting below.
        try {
            runnable.start();
            runnable.join();
        } catch (InterruptedException e) {
            // do nothing;
        }
        if (runnable.exceptionOccured()) {
            Tracer.error("Exception catch ... " + runnable.getException().getMessage(),
                runnable.getException());
            IBISMessage.getInstance().showError(this, runnable.getException());
        }
        // Hiding and disposing are queued on the event thread because run executes on the
        // background thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                setVisible(false);
                dispose();
            }
        });
    }

    @Override
    public String getComponentName() {
        return "Progress";
    }
}
