/*
 * Callback that receives lifecycle events delivered by IBISServerLifeCycleInformer.
 */
package com.velnonex.ibis.server.lifecyle;

public interface IBISServerLifeCycleListener
{
    void handleServerEvent(IBISServerLifeCycleEvent serverEvent);
}
