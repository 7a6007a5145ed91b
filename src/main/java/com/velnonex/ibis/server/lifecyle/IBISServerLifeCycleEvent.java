/*
 * Immutable value carrying one lifecycle event type, which IBISServerLifeCycleInformer passes to
 * each listener; toString prints, for example, "[IBISServerLifeCycleEvent SHUT_DOWN]".
 */
package com.velnonex.ibis.server.lifecyle;

public class IBISServerLifeCycleEvent
{
    private final IBISServerLifeCycleEventType serverLifeCycleEventType;

    public IBISServerLifeCycleEvent(IBISServerLifeCycleEventType serverLifeCycleEventType)
    {
        this.serverLifeCycleEventType = serverLifeCycleEventType;
    }

    public IBISServerLifeCycleEventType getServerLifeCycleEventType()
    {
        return serverLifeCycleEventType;
    }

    @Override
    public String toString()
    {
        return "[IBISServerLifeCycleEvent " + serverLifeCycleEventType + "]";
    }
}
