/*
 * Holds JCo functions in first-in, first-out order: queueFunction appends at the end and
 * popQueuedFunction takes from the front, while existQueuedFunctions and
 * getNumberOfQueuedFunctions report what is waiting.
 */
package com.velnonex.ibis.plugins.sap;

import com.velnonex.ibis.utils.IBISTracer;
import com.sap.conn.jco.JCoFunction;

import java.util.Vector;

/**
 * This class handles the queue for function which are called by the SAP system.
 *
 */
public class FunctionsQueue {

    private static final IBISTracer Tracer = IBISTracer.getTracer(FunctionsQueue.class);

    protected Vector<JCoFunction> functions;


    public FunctionsQueue() {
        this.functions = new Vector<JCoFunction>();
    }


    public boolean existQueuedFunctions() {
        Tracer.debug("existQueuedFunctions()");

        return !(this.functions.isEmpty());
    }


    public JCoFunction popQueuedFunction() {
        Tracer.debug("popQueuedFunction()");

        try {
            // On an empty queue, remove(0) throws, and the catch turns that into null, so callers
            // get null instead of an exception.
            return this.functions.remove(0);
        }
        catch (Exception ex) {
            return null;
        }
    }


    protected void queueFunction(JCoFunction function) {
        Tracer.debug("queueFunction(function=...)");

        this.functions.add(function);
    }


    protected int getNumberOfQueuedFunctions() {
        return this.functions.size();
    }
    
}
