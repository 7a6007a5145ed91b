/*
 * Periodically releases repository objects whose in-use mark is at least a day old. setUp
 * schedules a task on the observer engine's shared timer; each run logs in as "root", finds every
 * object carrying ibis:inUseBy, clears in-use where the since-timestamp is at or before now minus
 * 24 hours, and always logs off in finally. Property change events are ignored.
 */
package com.velnonex.ibis.server.repository;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.observation.Observer;
import com.velnonex.ibis.utils.IBISTracer;

import java.beans.PropertyChangeEvent;
import java.util.Calendar;
import java.util.List;
import java.util.TimerTask;

/**
 * This observer looks for objects which are in use (set before),
 * but the 'in use' has an outdated timestamp.
 */
public class TimeoutObserver extends Observer {

    private static final IBISTracer Tracer = IBISTracer.getTracer(TimeoutObserver.class); 
    private TimerTask timerTask;
    private final RepositoryHandler rh;

    public TimeoutObserver(RepositoryHandler rHander) {
        rh = rHander;
    }

    @Override
    public void setUp() {
        // Cancels any earlier task first, so a repeated setUp never leaves two tasks scheduled.
        tearDown();

        // Without a timer nothing is scheduled and timerTask stays null.
        if (getObserverEngine().getObservationTimer() == null)
            return;

        timerTask = new TimerTask() {

            @Override
            public void run() {

                if (!IBISController.isControllerCreated() || IBISController.shutdownInProgress())
                    return;

                IBISWorkspaceHandler wsh = null;
                try {
                    Tracer.debug("Check repository timeouts");
                    wsh = rh.loginIBIS("root");

                    List<IBISNode> nodes = wsh.findNodesByXPath("/*//ibis:Object[@ibis:inUseBy]");
                    // objects in use for more than one day are released
                    long limitTime = Calendar.getInstance().getTimeInMillis() - (24 * 60 * 60 * 1000);
                    Tracer.debug("Found nodes: " + nodes.size() );
                    for (IBISNode node : nodes) {
                        // Uses <=, so an object marked exactly 86,400,000 ms ago is already
                        // released.
                        if (node.getIBISInUseSince().getTimeInMillis() <= limitTime) {
                            Tracer.debug("InUse timeout at " + node.getIBISPath() );
                            wsh.setInUse(node, false);
                        }
                    }

                    Tracer.debug("Check finished.");
                }
                catch (Throwable t) {
                    Tracer.error(t);
                }
                finally {
                    if (wsh != null)
                        wsh.logoff();
                }
            }
        };

        // First run after 20 s, then every 3,600,000 ms (one hour).
        getObserverEngine().getObservationTimer().schedule(timerTask, 20000, 60 * 60 * 1000);
    }

    @Override
    public void tearDown() {

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
    }

}
