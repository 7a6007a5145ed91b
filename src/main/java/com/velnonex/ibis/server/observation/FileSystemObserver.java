/*
 * Periodically checks whether the server's root directory is writable and raises a file-read alarm
 * when it is not. setUp schedules a FileSystemObservationTask on the observer engine's timer. Each
 * run calls checkFileInWriteModeOrNot; on failure it records a FILE_READ maintenance-mode root
 * cause and then fires the alarm to listeners. tearDown cancels the scheduled task, and setup
 * always tears down first, so at most one task from this observer is scheduled at a time.
 */
package com.velnonex.ibis.server.observation;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.observation.events.FileSystemReadAlarm;
import com.velnonex.ibis.servlets.StatusMaintenanceModeRootCauseHelper;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.beans.PropertyChangeEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TimerTask;

public class FileSystemObserver extends Observer {

    private static final IBISTracer TRACER = IBISTracer
            .getTracer(FileSystemObserver.class);

    private TimerTask fileSystemObservationTask;
    private final ConfigurationDataFacade configurationDataFacade;

    public FileSystemObserver(final ConfigurationDataFacade configurationDataFacade) {
        this.configurationDataFacade = configurationDataFacade;
    }

    @Override
    public void setUp() {
        setUpObserverConfiguration();
    }

    protected void setUpObserverConfiguration() {
        // Cancels any earlier task before scheduling, so calling setUp twice leaves one running
        // task rather than two.
        tearDown();
        if (getObserverEngine().getObservationTimer() == null) {
            return;
        }
        // A check interval of zero or less turns the check off. Otherwise the first run comes
        // 10000 ms after scheduling and then repeats every interval milliseconds, e.g. 60000 for
        // once a minute.
        if ((Long)ServerConfiguration.IntervalFileAndDiskCheckInMilliSec.getValue() > 0) {
            // A fresh task is built on each setup because a cancelled TimerTask cannot be
            // scheduled again.
            this.fileSystemObservationTask = new FileSystemObservationTask();
            getObserverEngine().getObservationTimer()
                    .schedule(this.fileSystemObservationTask, 10000,
                            (Long)ServerConfiguration.IntervalFileAndDiskCheckInMilliSec.getValue());
        }
    }

    private class FileSystemObservationTask extends TimerTask {

        @Override
        public void run() {
            if (!checkFileInWriteModeOrNot()) {
                if (FileSystemObserver.TRACER.isDebugEnabled()) {
                    FileSystemObserver.TRACER
                            .debug("Sending file system read alarm as files are in read mode");
                }
                final String nodeName = configurationDataFacade.getNodeName().getName();
                final FileSystemReadAlarm fileSystemReadAlarm = new FileSystemReadAlarm(this, nodeName);
                // The root cause is registered before the alarm is fired, so listeners reacting to
                // the alarm already see the FILE_READ cause; the two empty strings are passed as
                // its values.
                StatusMaintenanceModeRootCauseHelper.getInstance().putOrReplaceMaintenanceModeRootCause(
                        StatusMaintenanceModeRootCauseHelper.MaintenanceModeRootCauseFactory.newInstance(
                                StatusMaintenanceModeRootCauseHelper.MaintenanceModeRootCauseTypes.FILE_READ, "", ""));
                fireAlarmEvent(fileSystemReadAlarm);
            }
        }

    }

    /**
     * Returns Files.isWritable for the IBIS root directory, so a missing directory and one without
     * write access both give false.
     */
    public static boolean checkFileInWriteModeOrNot() {
        final Path path = Paths.get(IBISController.getIBISRootDirectory());
        return Files.isWritable(path);
    }

    @Override
    public void tearDown() {
        if (this.fileSystemObservationTask != null) {
            this.fileSystemObservationTask.cancel();
            // Clearing the field lets a later setup or a second tearDown see that nothing is
            // scheduled.
            this.fileSystemObservationTask = null;
        }
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        //Nothing to do here
    }
}
