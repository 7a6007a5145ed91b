/*
 * Keeps a thread-safe set of lifecycle listeners and delivers each fired event to every listener
 * registered when the call begins. Adding the same listener again has no effect.
 */
package com.velnonex.ibis.server.lifecyle;

import com.velnonex.ibis.utils.IBISTracer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class IBISServerLifeCycleInformer
{
    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISServerLifeCycleInformer.class);

    private final Set<IBISServerLifeCycleListener> serverEventListeners = Collections
            .synchronizedSet(new HashSet<IBISServerLifeCycleListener>());

    public void addIBISServerEventListener(IBISServerLifeCycleListener listener)
    {
        this.serverEventListeners.add(listener);
    }

    public void removeIBISServerEventListener(IBISServerLifeCycleListener listener)
    {
        this.serverEventListeners.remove(listener);
    }

    public void fireServerEvent(IBISServerLifeCycleEvent evt)
    {
        Tracer.debugf("Sending event %s to %d registered lifecycle listeners", evt, serverEventListeners.size());
        // Iterates over an array snapshot, so listeners may register or unregister during dispatch
        // without a ConcurrentModificationException. Delivery order is unspecified, and an
        // exception from one listener stops delivery to the rest.
        for (IBISServerLifeCycleListener evtListener : serverEventListeners.toArray(new IBISServerLifeCycleListener[0]))
        {
            evtListener.handleServerEvent(evt);
        }

    }
}
