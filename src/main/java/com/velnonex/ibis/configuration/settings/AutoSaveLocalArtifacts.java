/*
 * Saves all local workflows in the background at a fixed rate, driven by two workspace settings:
 * an on/off flag and an interval in seconds. The single instance owns one daemon Timer. Each call
 * to triggerOrDisableAutoSave cancels the task scheduled before and, if the flag is on, schedules
 * a new one, so calling it again after the settings change applies the new values.
 */
package com.velnonex.ibis.configuration.settings;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.SystemUserOptions;
import com.velnonex.ibis.configuration.workflowtool.WorkflowPanel;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.Timer;
import java.util.TimerTask;

public class AutoSaveLocalArtifacts {
    private static final IBISTracer TRACER = IBISTracer.getTracer(AutoSaveLocalArtifacts.class);

    /**
     * Wait in milliseconds before the first save after scheduling (30 seconds), whatever interval
     * is configured.
     */
    private static final int DELAY = 30000;
    /**
     * Daemon timer, so a pending save never keeps the JVM alive; only tasks are cancelled, so this
     * one timer thread serves every reschedule.
     */
    private final Timer observationTimer = new Timer("AutoSaveLocalArtifactsTimer", true);

    private TimerTask timerTask;

    private AutoSaveLocalArtifacts() {
    }

    /**
     * Holder class: the JVM creates INSTANCE on the first getInstance call, and class
     * initialization makes that happen once even under concurrent calls.
     */
    private static class AutoSaveLocalArtifactsHelper {
        private static final AutoSaveLocalArtifacts INSTANCE = new AutoSaveLocalArtifacts();
    }

    public static AutoSaveLocalArtifacts getInstance() {
        return AutoSaveLocalArtifactsHelper.INSTANCE;
    }

    public void triggerOrDisableAutoSave() {
        TRACER.debug("Auto save artifacts has been triggered");
        // Cancelling first means turning the flag off stops saving, and a changed interval never
        // leaves two tasks running side by side.
        tearDown();
        if (!WorkSpace.getProperty(SystemUserOptions.ArtifactsAutoSave).booleanValue()) {
            return;
        }
        // Seconds are turned into milliseconds below: 60 gives a period of 60000 ms, with the
        // first run after 30000 ms; a period of zero or less makes Timer.schedule throw
        // IllegalArgumentException.
        long refreshInterval = WorkSpace.getProperty(SystemUserOptions.ArtifactsAutoSaveInterval).longValue();
        TRACER.debug("Auto save has been enabled for the interval " + refreshInterval);
        // A new task is needed each time, because a cancelled TimerTask cannot be scheduled again.
        timerTask = new AutoSaveArtifactsTask();
        observationTimer.schedule(timerTask, DELAY, refreshInterval * 1000);
    }

    /**
     * Runs on the timer thread, not the Swing event thread; being static, it holds no reference to
     * the singleton.
     */
    private static class AutoSaveArtifactsTask extends TimerTask {
        @Override
        public void run() {
            TRACER.debug("Starting auto save of local artifacts");
            final WorkflowPanel workflowPanel = BasePanel.getWorkflowPanel();
            // With no panel, this run is skipped, but the task stays scheduled, so the next period
            // tries again.
            if (null != workflowPanel) {
                workflowPanel.saveAllLocalWorkflows(true);
                TRACER.debug("Auto save of local artifacts completed");
            } else {
                TRACER.debug("Auto save is not done executed since the WorkflowPanel object was null");
            }
        }
    }

    /**
     * Cancelling stops future runs but does not interrupt a save already running; nulling the
     * field makes a repeated call do nothing.
     */
    private void tearDown() {
        TRACER.debug("tear down");
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }
}
