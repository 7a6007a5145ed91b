package com.velnonex.ibis.server.datafacade;

import com.velnonex.ibis.server.data.ClientSubscriptionInfo;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.EventDataList;
import com.velnonex.ibis.server.workflow.watchmode.ServerWatchModeConfiguration;

import java.util.Collection;
import java.util.List;

/**
 * Facade to manage local cache access for events.
 */
public interface EventDataFacade {

   /**
    * Adds the given event to the event queues.
    * @param clientId client url or id
    * @param event event to add
    */
   void addEvent(final String clientId, final EventData event);

   /**
    * Moves current queue for client into new empty queue. 
    * @return old client queue
    */
   EventDataList getEventListAndClearQueue(String clientId);

   /**
    * Returns client that is subscribed to receive all events. 
    * Can be null, if no client is registered.
    * @return client subscription info
    */
   ClientSubscriptionInfo getSubscribedClient(final String clientID);

   /**
    * Registers a client for events.
    */
   void setSubscribedClient(ClientSubscriptionInfo client);

   /**
    * Removes the event subscription of the given client.
    */
   ClientSubscriptionInfo removeSubscribedClient(final String clientID);

   /**
    * @return a list of all subscribed clients
    */
   List<ClientSubscriptionInfo> getSubscribedClients();

   /**
    * Watch-mode configurations are kept per workflow name, as one list per workflow.
    */
   List<ServerWatchModeConfiguration> getClientWatchModeInfoForWorkflow(String workflowName);

   /**
    * Stores the whole list for the workflow as one value, not as single entries.
    */
   void setClientWatchModeInfoForWorkflow(String workflowName, List<ServerWatchModeConfiguration> configurationList);

   /**
    * Workflow names for which watch-mode configurations are held.
    */
   Collection<String> getWatchedWorkflows();

   /**
    * Clears the storage of subscribed clients.
    */
   void clear();
}
