/*
 * Holds everything one plugin run needs and produces: the plugin class name, the input, property
 * and output stream arrays, the owning module and process id, the worker thread, the lazily
 * created plugin instance and any errors. A caller builds it, optionally sets variable
 * definitions, workflow, host and system properties, then obtains the plugin through
 * getPluginObject or setPluginObject, which hand the plugin those definitions and a reference back
 * to this object. The executor thread is attached with setThread; stopExecution later closes the
 * streams, interrupts the thread and force-stops it if needed, then clears the reference so
 * isInterrupted turns true. Instances sort by creation time and are keyed by process id plus
 * module name.
 */
package com.velnonex.ibis.server.data;

import com.velnonex.ibis.plugins.IBISRemoteConnector;
import com.velnonex.ibis.plugins.I_IBISPluginDataInterface;
import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.I_IBIS_VariableDefinitionsAccess;
import com.velnonex.ibis.plugins.PluginExecutionData;
import com.velnonex.ibis.server.IBISPluginExecutorThread;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class PluginExecutorData implements PluginExecutionData, Comparable<PluginExecutorData>{

    private static final IBISTracer Tracer = IBISTracer.getTracer(PluginExecutorData.class);

    private String pluginClassName;
    private final GlobalModuleData module;
    private final String processId;
    /**
     * The two input arrays may be null until read, and their getters swap null for an empty array;
     * the two output arrays are handed back exactly as stored, null included.
     */
    private InputStream[] inputStreamArray;
    private InputStream[] propertyStreamArray;
    private OutputStream[] outputStreamArray;
    private OutputStream[] propertyOutputStreamArray;

    /**
     * throwable holds the single exception stored through setException and alone drives
     * isException; errors separately accumulates every Throwable passed to addException, in a
     * Vector whose methods are synchronized.
     */
    private Throwable throwable;
    private final Vector<Throwable> errors = new Vector<Throwable>();

    /**
     * Set by setThread and cleared by stopExecution; whether it is null is exactly what
     * isInterrupted reports.
     */
    private IBISPluginExecutorThread thread;
    private Thread parentThread;

    /**
     * Comes from the second constructor or setPluginObject, or is created on the first call of
     * getPluginObject.
     */
    private I_IBISPluginInterface pluginObject;
    private boolean executionFinished;
    private String hostName;
    private VariableDefinitions variableDefinitions;
    private final String tag;
    private WorkflowData workflowData;
    private IBISPropertyHandler workflowSystemProperties;
    /**
     * Captured once at construction, in milliseconds; compareTo orders instances by it.
     */
    private final long createTime = System.currentTimeMillis();

    private boolean stoppedImmediately = false;

    public PluginExecutorData(String pluginClassName, InputStream[] inputStreamArray, InputStream[] propertyStreamArray, OutputStream[] outputStreamArray, OutputStream[] propertyOutputStreamArray, GlobalModuleData module, String processId, String tagName) {
        this.pluginClassName = pluginClassName;
        this.inputStreamArray = inputStreamArray;
        this.propertyStreamArray = propertyStreamArray;
        this.outputStreamArray = outputStreamArray;
        this.propertyOutputStreamArray = propertyOutputStreamArray;
        this.module = module;
        this.processId = processId;
        this.tag = tagName;
    }

    /**
     * Unlike setPluginObject, this constructor stores the plugin without passing it variable
     * definitions or a reference to this object.
     */
    public PluginExecutorData(String pluginClassName, InputStream[] inputStreamArray, InputStream[] propertyStreamArray, OutputStream[] outputStreamArray, OutputStream[] propertyOutputStreamArray, GlobalModuleData module, String processId, I_IBISPluginInterface pluginObject, String tagName) {
        this(pluginClassName, inputStreamArray, propertyStreamArray, outputStreamArray, propertyOutputStreamArray, module, processId, tagName);
        this.pluginObject = pluginObject;
    }

    /**
     * Strips the package part: "com.example.MyPlugin" gives "MyPlugin", and a name without a dot
     * comes back unchanged. Expects pluginClassName to be non-null.
     */
    public final String getShortPluginClassName() {
        if (pluginClassName.contains(".")) {
            return pluginClassName.substring(pluginClassName.lastIndexOf(".") + 1);
        }
        return pluginClassName;
    }

    /**
     * Replaces a null array with an empty one and keeps it, so callers can loop over the result
     * without a null check.
     */
    public InputStream[] getPropertyStreamArray() {
        if (propertyStreamArray == null) {
            propertyStreamArray = new InputStream[0];
        }
        return propertyStreamArray;
    }

    public void setPropertyStreamArray(InputStream[] propertyStreamArray) {
        this.propertyStreamArray = propertyStreamArray;
    }

    public OutputStream[] getOutputStreamArray() {
        return outputStreamArray;
    }

    public void setOutputStreamArray(OutputStream[] outputStreamArray) {
        this.outputStreamArray = outputStreamArray;
    }

    public OutputStream[] getPropertyOutputStreamArray() {
        return propertyOutputStreamArray;
    }

    public void setPropertyOutputStreamArray(OutputStream[] propertyOutputStreamArray) {
        this.propertyOutputStreamArray = propertyOutputStreamArray;
    }

    /**
     * Same lazy null-to-empty replacement as getPropertyStreamArray.
     */
    public InputStream[] getInputStreamArray() {
        if (inputStreamArray == null) {
            inputStreamArray = new InputStream[0];
        }
        return inputStreamArray ;
    }

    public void setInputStreamArray(InputStream[] inputStreamArray) {
        this.inputStreamArray = inputStreamArray;
    }

    public String getPluginClassName() {
        return pluginClassName;
    }

    public void setPluginClassName(String pluginClassName) {
        this.pluginClassName = pluginClassName;
    }

    /**
     * Delegates to the module given to the constructor; a null module makes this throw
     * NullPointerException.
     */
    public String getModuleName() {
        return module.getModuleName();
    }

    public WorkflowData getWorkflowData() {
        return null;
    }

    /**
     * Both cluster queries read the module's flags afresh on every call, logging the value first
     * when debug is on.
     */
    public boolean isExecuteInCluster() {
        if(Tracer.isDebugEnabled()){
            Tracer.debug("isExecuteInCluster: " + module.getIsExecuteInCluster() + ", " + module.getModuleName());
        }
        return module.getIsExecuteInCluster();
    }

    public boolean hasInCluster() {
        if(Tracer.isDebugEnabled()){
            Tracer.debug("hasInCluster: " + module.hasInCluster() + ", " + module.getModuleName());
        }
        return module.hasInCluster();
    }

    /**
     * Reflects only the exception stored through setException, not the errors collected by
     * addException.
     */
    public boolean isException() {
        return throwable != null;
    }

    public Throwable getException() {
        return throwable;
    }

    public void setException(Throwable ex) {
        this.throwable = ex;
    }

    public void setThread(IBISPluginExecutorThread ibisPluginExecutorThread) {
        this.thread = ibisPluginExecutorThread;
    }

    /**
     * True before setThread has been called and after stopExecution has released the thread, so it
     * reports that no worker thread is attached rather than reading the thread's interrupt flag.
     */
    public boolean isInterrupted() {
        return thread == null;
    }

    /**
     * Marks execution finished. If a worker thread is attached, it asks the thread to shut down,
     * closes the streams so blocked reads or writes can fail, and interrupts it. Without a thread
     * it only closes the streams.
     */
    public void stopExecution () {
        boolean debug = Tracer.isDebugEnabled();
        if (debug) {
            Tracer.debug("stopExecution: thread = " + thread);
        }
        executionFinished = true;
        if (thread != null) {
            if (debug) {
                Tracer.debug("stopExecution: setEnd and interrupt thread");
            }
            thread.shutdown();
            closeStreams();
            thread.interrupt();
            // The loop runs at most 50 times with a 50 ms wait each, giving the thread roughly 2.5
            // seconds to finish; the condition tests waiterRetry before decrementing, so values 50
            // down to 1 pass and 0 ends the loop.
            int waiterRetry = 50;
            // waiter is local and never notified, so wait(50) acts only as a 50 ms pause; the
            // synchronized block exists because wait requires holding the monitor.
            Object waiter = new Object();
            while (! thread.isFinished() && waiterRetry-- > 0) {
                if (debug) {
                    Tracer.debug("stopExecution: waiterRetry = " + waiterRetry);
                }
                // Interrupting again each round still reaches the thread if an earlier interrupt
                // was already consumed.
                thread.interrupt();
                if (debug) {
                    Tracer.debug("stopExecution: interrupt called by thread [" + Thread.currentThread().getName() + "] for thread = [" + thread.getName() + "]");
                }
                synchronized (waiter) {
                    try {
                        waiter.wait(50);
                    } catch (InterruptedException ex) {
                        // If the calling thread is itself interrupted the wait ends early; the
                        // error is logged and polling continues with the next retry.
                        Tracer.error("stopExecution:", ex);
                    }
                }
            }
            // Only after the retries run out does it fall back to Thread.stop to end the thread
            // forcibly.
            if (! thread.isFinished()) {
                if (debug) {
                    Tracer.debug("stopExecution: stop thread STOP");
                }
                thread.stop();
            } else if (debug) {
                Tracer.debug("stopExecution: already finished, isAlive = " + thread.isAlive() + " thread = " + thread);
            }
            // Dropping the reference makes isInterrupted true, and a later stopExecution then only
            // closes streams.
            thread = null;
        } else {
            closeStreams();
        }
    }

    public IBISPluginExecutorThread getThread() {
        return thread;
    }

    /**
     * Sets the same flag that stopExecution sets; setExecutionFinished can also reset it to false.
     */
    public void executionFinished () {
        executionFinished = true;
    }

    public void setExecutionFinished(boolean executionFinished) {
        this.executionFinished = executionFinished;
    }

    public boolean isExecutionFinished() {
        return executionFinished;
    }

    /**
     * Wires the given plugin the same way getPluginObject wires a new one: variable definitions
     * only when they are already set and the plugin accepts them, and a back-reference to this
     * object when the plugin accepts plugin data.
     */
    public void setPluginObject(I_IBISPluginInterface pluginObject) {
        this.pluginObject = pluginObject;
        if (variableDefinitions != null && pluginObject instanceof I_IBIS_VariableDefinitionsAccess) {
            ((I_IBIS_VariableDefinitionsAccess) pluginObject).setVariableDefinitions(variableDefinitions);
        }
        if (pluginObject instanceof I_IBISPluginDataInterface) {
            ((I_IBISPluginDataInterface) pluginObject).setPluginData(this);
        }
    }

    /**
     * Creates the object for the execution data
     *
     * @return Plugin object as I_IBISPluginInterface
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    public I_IBISPluginInterface getPluginObject() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // Creates the plugin only once. The class is loaded and initialized through the current
        // thread's context class loader and built with its no-argument constructor, and later
        // calls return the same instance. Definitions set after this point are not pushed into the
        // existing plugin, so setVariableDefinitions must come first.
        if(pluginObject == null) {
            @SuppressWarnings("rawtypes")
            final Class pClass = Class.forName(pluginClassName, true, Thread.currentThread().getContextClassLoader());
            // The cast throws ClassCastException if the loaded class does not implement
            // I_IBISPluginInterface.
            pluginObject = (I_IBISPluginInterface) pClass.newInstance();
            if (variableDefinitions != null && pluginObject instanceof I_IBIS_VariableDefinitionsAccess) {
                ((I_IBIS_VariableDefinitionsAccess) pluginObject).setVariableDefinitions(variableDefinitions);
            }
            if (pluginObject instanceof I_IBISPluginDataInterface) {
                ((I_IBISPluginDataInterface) pluginObject).setPluginData(this);
            }
        }
        return pluginObject;
    }

    /**
     * Creates an instance for the given class name as a Object
     */
    public static Object getPluginObject(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // Loads through the context class loader and instantiates without any of the wiring that
        // the instance method performs.
        return Class.forName(className, true, Thread.currentThread().getContextClassLoader()).newInstance();
    }

    /**
     * Takes effect only for a plugin created or set afterwards; a plugin that already exists keeps
     * what it had.
     */
    public void setVariableDefinitions(VariableDefinitions variableDefinitions) {
        this.variableDefinitions = variableDefinitions;
    }

    /**
     * Casts whatever plugin is stored. A plugin that is not a remote connector causes
     * ClassCastException, and with no plugin yet the result is null, because this does not trigger
     * lazy creation; check isPluginRemoteConnector first.
     */
    public IBISRemoteConnector getRemoteConnector() {
        return (IBISRemoteConnector) pluginObject;
    }

    /**
     * Also false while no plugin has been created or set.
     */
    public boolean isPluginRemoteConnector() {
        Tracer.debug("isPluginRemoteConnector:");
        return pluginObject instanceof IBISRemoteConnector;
    }

    public String getProcessId() {
        return processId;
    }

    /**
     * Closes the input, property input and output arrays and clears their slots, so calling it
     * again, as stopExecution may after the thread already closed them, does no harm.
     */
    public void closeStreams() {
        closeAndSetNull(inputStreamArray);
        closeAndSetNull(propertyStreamArray);
        closeAndSetNull(outputStreamArray);
    }

    /**
     * Closes each element and clears its slot even when close throws. Any exception, including the
     * NullPointerException from an already cleared slot, is swallowed so that one bad stream does
     * not stop the rest.
     */
    private void closeAndSetNull(Closeable[] streams) {
        if (streams != null) {
            for (int i = 0; i < streams.length; i++) {
                try {
                    streams[i].close();
                } catch (Exception e) {
                } finally {
                    streams[i] = null;
                }
            }
        }
    }

    public void setHostName(String hostName) {
        Tracer.debug("setHostName: hostName = " + hostName);
        this.hostName = hostName;
    }

    public String getHostName() {
        return hostName;
    }

    /**
     * getErrors returns this live Vector, so callers also see additions made later.
     */
    public void addException (Throwable ex) {
        errors.add(ex);
    }

    public Vector<Throwable> getErrors () {
        return errors;
    }

    public String getTag() {
        return tag;
    }

    public void setWorkflow(WorkflowData workflowData) {
        this.workflowData = workflowData;
    }

    /**
     * Prefers the workflow set through setWorkflow, then the module's workflow name, and falls
     * back to an empty string when neither exists.
     */
    public String getWorkflowName() {
        return workflowData != null ? workflowData.getWorkflowName() : ((module != null) ? module.getWorkflowName() : "");
    }

    public IBISPropertyHandler getWorkflowSystemProperties() {
        if(Tracer.isDebugEnabled()){
            Tracer.debug("getWorkflowSystemProperties:");
        }
        return workflowSystemProperties;
    }

    public GlobalModuleData getModuleData() {
        return module;
    }

    public void setWorkflowSystemProperties(IBISPropertyHandler workflowSystemProperties) {
        this.workflowSystemProperties = workflowSystemProperties;
    }

    public long getCreateTime() {
        return createTime;
    }

    /**
     * Ascending by creation time: an instance created at 1000 ms compares as -1 against one
     * created at 1005 ms, and two created in the same millisecond compare as 0.
     */
    public int compareTo(final PluginExecutorData anotherExecutorData) {
        return createTime < anotherExecutorData.getCreateTime() ? -1 : ((createTime == anotherExecutorData.getCreateTime()) ? 0 : 1);
    }

    /**
     * Joins process id and module name, so process "42" in module "Parser" gives "42_Parser".
     */
    public String getKey() {
        return processId + "_" + module.getModuleName();
    }

    public Thread getParentThread() {
        return parentThread;
    }

    public void setParentThread(Thread parentThread) {
        this.parentThread = parentThread;
    }

    public void setStopImmediately () {
        stoppedImmediately = true;
    }

    public boolean isStoppedImmediately() {
        return stoppedImmediately;
    }

    @Override
    public String toString() {
        // threadInfo stays null without a thread, and the concatenation prints it as "null".
        String threadInfo = null;
        if (thread != null) {
            threadInfo = thread.getName() + ", state=" + thread.getState();
        }
        return " [processId=" + processId + ", module=" + module + ", thread="+threadInfo + ", pluginClassName="+getShortPluginClassName()+"] ";
    }
    
    /**
     * Same text as toString without the thread part, so it reads no thread state.
     */
    public String toStringWithoutThread() {
        return " [processId=" + processId + ", module=" + module + ", pluginClassName="+getShortPluginClassName()+"] ";
    }
}
