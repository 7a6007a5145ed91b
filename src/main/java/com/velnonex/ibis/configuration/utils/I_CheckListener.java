package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.utils.IBISCheckEvent;

import java.util.EventListener;

/**
 * The listener interface for receiving iBISCheck events.
 * The class that is interested in processing a iBISCheck
 * event implements this interface.
 *
 * @see IBISCheckEvent
 */
public interface I_CheckListener extends EventListener{

    /**
     * This is the only method of the interface.
     * fired by an checking algorithm to notify the listeners.
     * 
     * @param event the event that gives information about the check
     */
    public void checkPerformed(IBISCheckEvent event);
}
