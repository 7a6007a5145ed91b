/*
 * Tracks live RabbitMQ listeners by module name, holding one entry per registered workflow, and
 * drives their setup and shutdown. Registering builds execution options and a context from the
 * module and workflow properties, initializes a listener, and stores it only if that succeeds.
 * Unregistering closes listeners for one workflow, for one module or for all of them. Every method
 * that changes the map synchronizes on the map itself.
 */
package com.velnonex.ibis.plugins.rabbitmq;

import static com.velnonex.ibis.plugins.rabbitmq.RabbitMQConstants.*;

import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class RabbitMQListenerRegistry {

  private static final IBISTracer Tracer = IBISTracer.getTracer(RabbitMQListenerRegistry.class.getName());

  /**
   * Returns the internal map itself, not a copy, and does not take the lock the methods below
   * hold.
   */
  public Map<String, Vector<RabbitMQListener>> getRegisteredListener() {
    return registeredListener;
  }

  /**
   * Maps each module name to its listeners; a module's entry is removed rather than left as an
   * empty list.
   */
  private final HashMap<String, Vector<RabbitMQListener>> registeredListener = new HashMap<>();

  public void stopRabbitMQListener() {
    Tracer.debug("stopRabbitMQListener:");
    synchronized (registeredListener) {
      // Each listener is closed while the lock is held, so other registry calls wait until
      // shutdown finishes; failures are logged per listener and the loop goes on.
      for (Vector<RabbitMQListener> messageConsumers : registeredListener.values()) {
        for (RabbitMQListener messageConsumer : messageConsumers) {
          unregisterListener(messageConsumer);
        }
      }
      registeredListener.clear();
    }
  }

  public void registerMessageListener(WorkflowModuleData module, IBISPropertyHandler[] propertyMessages, String workflowId, String globalPId) throws VelnonexException {
    Tracer.debug("registerMessageListener:");

    // Element 0 holds the connector properties and must be present; element 1, if given, holds the
    // workflow properties that readWfsp reads.
    IBISPluginPropertyHandler propertyHandler = new IBISPluginPropertyHandler(propertyMessages[0]);
    IBISPropertyHandler wfsp = readWfsp(propertyMessages);
    registerMessageListener(module, propertyHandler, workflowId, globalPId, wfsp);
  }

  private void registerMessageListener(WorkflowModuleData module, IBISPluginPropertyHandler propertyHandler, String workflowId, String globalPId, IBISPropertyHandler wfsp) throws VelnonexException {
    Tracer.debug("registerMessageListener: moduleName = " + module + ", workflowId = " + workflowId + ", propertyHandler = " + propertyHandler);
    // Connection setup runs inside the lock, so registrations and unregistrations are serialized
    // and a slow broker delays all of them.
    synchronized (registeredListener) {
      boolean synchronousMode = propertyHandler.getBoolProperty(PROPERTY_SYNC_MODE);
      boolean isNack = propertyHandler.getBoolProperty(PROPERTY_NACK);
      boolean requeue = propertyHandler.getBoolProperty(PROPERTY_REQUEUE);
      boolean ackBeforeWorkflowExecution = propertyHandler.getBoolProperty(PROPERTY_BEFORE_WORKFLOW_EXECUTION);
      ExecutionOptions options = new ExecutionOptions(synchronousMode, isNack, requeue, ackBeforeWorkflowExecution);

      WorkflowExecutionContext context = new WorkflowExecutionContext(module, workflowId, globalPId, wfsp, options);
      RabbitMQListener listener = new RabbitMQListener(context, propertyHandler);

      try {
        listener.initListener();
      } catch (Exception ex) {
        listener.unregister();
        throw new VelnonexException("RegisterRabbitMQListenerFailed", ex);
      }

      addListener(module.getModuleNameObject().getName(), listener);
    }
  }

  private void addListener(String moduleName, RabbitMQListener rmqListener) {
    // Runs only with the lock held; it creates the module's list on first use and appends a second
    // listener for the same workflow without checking.
    Vector<RabbitMQListener> listeners = registeredListener.get(moduleName);
    if (listeners == null) {
      listeners = new Vector<>();
      registeredListener.put(moduleName, listeners);
    }
    listeners.add(rmqListener);
  }

  public void unregisterMessageListener(String moduleName, String workflowId) {
    Tracer.debug("unregisterMessageListener: moduleName = " + moduleName + ", workflowId = " + workflowId);
    synchronized (registeredListener) {
      if (registeredListener.containsKey(moduleName)) {
        Vector<RabbitMQListener> rmqListeners = registeredListener.get(moduleName);
        try {
          // Only the first listener whose workflow id matches is closed and removed; the break
          // ends the loop right after remove(i) shifts the later elements.
          for (int i = 0; i < rmqListeners.size(); i++) {
            RabbitMQListener rmqListener = rmqListeners.get(i);
            if (workflowId.equals(rmqListener.getWorkflowExecutionContext().workflowId())) {
              unregisterListener(rmqListener);
              rmqListeners.remove(i);
              break;
            }
          }
          if (rmqListeners.isEmpty()) {
            registeredListener.remove(moduleName);
          }
        } catch (Exception ex) {
          Tracer.error("unregisterMessageListener: ignore", ex);
        }
      }
    }
  }

  public void unregisterMessageListener(String moduleName) {
    Tracer.debug("unregisterMessageListener: moduleName = " + moduleName);

    Vector<RabbitMQListener> listeners;
    synchronized (registeredListener) {
      if (!registeredListener.containsKey(moduleName)) {
        return;
      } else {
        // The module's list is taken out under the lock and closed afterwards, so closing
        // connections does not block other registry calls.
        listeners = registeredListener.remove(moduleName);
      }
    }

    for (RabbitMQListener messageListener : listeners) {
      unregisterListener(messageListener);
    }
  }

  /**
   * Logs and swallows any exception so that callers looping over several listeners keep going.
   */
  private void unregisterListener(RabbitMQListener messageListener) {
    Tracer.debug("unregisterListener: ");
    try {
      messageListener.unregister();
    } catch (Exception ex) {
      Tracer.error("unregisterListener: Ignore", ex);
    }
  }

  /**
   * Returns a handler built from in[1] when present, otherwise an empty one, so the context never
   * receives a null wfsp.
   */
  private IBISPropertyHandler readWfsp(IBISPropertyHandler in[]) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("readWfsp:");
    }
    if (in != null && in.length > 1) {
      return new IBISPropertyHandler(in[1]);
    }
    return new IBISPropertyHandler();
  }

}
