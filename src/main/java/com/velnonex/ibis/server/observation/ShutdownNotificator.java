/*
 * Shuts down a cluster node in response to observation events. Only a
 * DatabaseNotReachableWithShutdownAlarm triggers action: a localized fatal message is written to
 * the tracer and to standard error, and ShutdownHelper is then asked to shut down the node named
 * in the alarm. Other events and property changes are ignored.
 */
package com.velnonex.ibis.server.observation;

import com.velnonex.ibis.server.observation.events.DatabaseNotReachableWithShutdownAlarm;
import com.velnonex.ibis.server.observation.events.ObservationEvent;
import com.velnonex.ibis.server.utils.shutdown.ShutdownHelper;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * the notificator take action for shutdown scenarios
 */
public class ShutdownNotificator implements ObservationListener, PropertyChangeListener {

    /**
     * IBISTracer object for this class
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(ShutdownNotificator.class);

    @Override
    public void observationAssert(ObservationEvent event){
        if (event instanceof DatabaseNotReachableWithShutdownAlarm){
            // Writes the message before the shutdown request, so the reason is recorded even if
            // the shutdown ends this process.
            writeLogMessage("ShutDownAsDatabaseIsNotReachable");
            String nodeName = ((DatabaseNotReachableWithShutdownAlarm) event).getAlarmedNodeName();
            doShutdown(nodeName);
        }
    }

    /**
     * Sends the same localized error text to the tracer at fatal level and to standard error.
     */
    private void writeLogMessage(String errorLang) {
        Tracer.fatal(IBISUtilsHandler.getErrorLangString(errorLang));
        System.err.println(IBISUtilsHandler.getErrorLangString(errorLang));
    }
     
    private void doShutdown(String nodeName) {
        ShutdownHelper shutdownHelper = new ShutdownHelper();
        shutdownHelper.shutdownNode(nodeName);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // currently nothing to do
    }

    
}
