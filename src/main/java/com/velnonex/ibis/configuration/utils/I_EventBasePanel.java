package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.server.data.EventData;

import java.util.Vector;

/**
 * Interface for Notification classes/panels
 * <p/>
 * To get Notifications for getting new events of all types
 */

public interface I_EventBasePanel {

   /**
    * receives a list of new Events (any Event Type)
    * @param eventList
    */
    public void receiveEventList(Vector<EventData> eventList);
}
