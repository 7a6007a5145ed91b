/*
 * Implements Saxon's trace listener interface with callbacks that do nothing but write a debug
 * line naming the callback and stating that no server-side implementation exists. No state is kept
 * and no trace output is produced, so the order in which Saxon calls these methods has no effect.
 */
package com.velnonex.ibis.configuration.xslt;

import com.velnonex.ibis.utils.IBISTracer;

import java.util.Map;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.lib.TraceListener;
import net.sf.saxon.om.Item;
import net.sf.saxon.trace.Traceable;

public class SaxonServerTraceListener implements TraceListener{

    private static final IBISTracer Tracer = IBISTracer.getTracer(SaxonServerTraceListener.class);
    
    /**
     * Suffix appended to every debug message so each callback logs the same notice.
     */
    private static final String NO_ACTION = "No implementation available for Server side.";
    
    /**
     * Logs the same "open:" text as open(Controller), so the two cannot be told apart in the log.
     */
    public void open() {
        Tracer.debugf("open: " + NO_ACTION);
    }

    @Override
    public void setOutputDestination(Logger logger) {
        // The given logger is neither stored nor used.
        Tracer.debugf("setOutputDestination: " + NO_ACTION);
    }
    
    @Override
    public void open(Controller controller) {
        Tracer.debugf("open: " + NO_ACTION);
    }

    @Override
    public void close() {
        Tracer.debugf("close: " + NO_ACTION);
    }

    @Override
    public void enter(Traceable instruction, Map<String, Object> properties, XPathContext context) {
        Tracer.debugf("enter: " + NO_ACTION);
    }

    @Override
    public void startCurrentItem(Item item) {
        Tracer.debugf("startCurrentItem: " + NO_ACTION);
    }
    
    @Override
    public void endCurrentItem(Item item) {
        Tracer.debugf("endCurrentItem: " + NO_ACTION);
    }
}
