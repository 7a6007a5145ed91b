/*
 * Routes server-side events to GUI clients that poll for them. Clients subscribe and poll through
 * getObjectList, which parses the encoded client UID and event type, updates their
 * ClientSubscriptionInfo in the EventDataFacade, writes login audit entries and hands back their
 * queued events. publishEvent first notifies external systems of model changes, then appends the
 * event to the queue of each subscribed client whose type match and user filter accept it. Both
 * paths end with a throttled sweep that drops clients idle for more than five minutes, removing
 * their queue and watch-mode entries and logging a logout. Subscriptions, queues and watch-mode
 * lists all live in the facade; this class holds only the sweep timestamp, its lock and the
 * ModuleChangeInformer.
 */
package com.velnonex.ibis.server;

import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.portal.PortalFactory;
import com.velnonex.ibis.processUser.ProcessUserSystemFactory;
import com.velnonex.ibis.server.data.ClientSubscriptionInfo;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.EventDataList;
import com.velnonex.ibis.server.datafacade.EventDataFacade;
import com.velnonex.ibis.server.modelchange.ModelChangeNotifyWorkflowStarter;
import com.velnonex.ibis.server.utils.ModuleChangeInformer;
import com.velnonex.ibis.server.workflow.ModelChangeContext;
import com.velnonex.ibis.server.workflow.watchmode.ServerWatchModeConfiguration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public class IBISEventManager
{
   /**
    * Tracer for this class.
    */
   private static final IBISTracer Tracer = IBISTracer.getTracer(IBISEventManager.class);

   private static final int FIVE_MINUTES = 5;

   private static final int SIXTY_SECONDS = 60;

   /**
    * The three factors multiply to 5 × 60 × 1000 = 300000 ms for MAX_INTERVAL_OF_INACTIVITY. That
    * value is both the idle limit per client and the minimum gap between two sweeps.
    */
   private static final int ONE_THOUSAND_MILLI_SECONDS = 1000;
   /**
    * Max idle time for a client for keeping subscription.
    */
   private final static long MAX_INTERVAL_OF_INACTIVITY = FIVE_MINUTES * SIXTY_SECONDS * ONE_THOUSAND_MILLI_SECONDS; // !!! MILLI_SECONDS


   /**
    * Prefix of eventType in getObjectList that only unsubscribes: the client's subscription, queue
    * and watch entries are removed and an empty vector is returned.
    */
   public static final String UNSUBSCRIPTION_IDENTIFIER = "UNSUBSCRIBE@@@";
   /**
    * Prefix of eventType in getObjectList that registers or refreshes the subscription without
    * draining the queue. The rest is the event type, optionally followed by "@@@" and a user list
    * that is kept as event type 2.
    */
   public static final String SUBSCRIPTION_IDENTIFIER = "SUBSCRIBE@@@";

   /**
    * Holds all subscriptions, event queues and watch-mode lists; every read and write of that
    * state in this class goes through it.
    */
   private final EventDataFacade eventDataFacade;

   /**
    * ModuleChangeInformer that informs all running workflow frames that a module
    * has changed
    */
   private final ModuleChangeInformer myModuleChangeInformer = new ModuleChangeInformer();

   /**
    * Time of the last idle-client sweep in ms. 0 means no sweep window has started yet, and the
    * first call to cleanupOldEventQueues sets it.
    */
   private long timeOfLastEventQueueCleanup = 0;

   /**
    * Serialises the sweep so that only one thread removes idle clients at a time.
    */
   private final ReentrantLock deleteOldEventQueuesLock = new ReentrantLock();

   public IBISEventManager(EventDataFacade executionDataFacade)
   {
      super();
      this.eventDataFacade = executionDataFacade;
   }

   private void addEvent(final String clientUID, final EventData eventData)
   {
      eventDataFacade.addEvent(clientUID, eventData);

   }

   /**
    * getObjectList returns this list to the polling client, while removeAllQueuesForUID calls it
    * only to discard whatever is still queued.
    */
   private EventDataList removeEventList(final String clientUID)
   {
      return eventDataFacade.getEventListAndClearQueue(clientUID);
   }

   // only for internal use with string
   @Deprecated
   private ClientSubscriptionInfo getClientSubscriptionInfo(final String clientUID)
   {
      // Takes the raw UID string produced by the parsing code in this class; the public overload
      // below unwraps a ClientUID to reach the same lookup.
      return eventDataFacade.getSubscribedClient(clientUID);
   }

   public ClientSubscriptionInfo getClientSubscriptionInfo(final ClientUID clientUID)
   {
      return eventDataFacade.getSubscribedClient(clientUID.getUID());
   }

   private void setSubscribedClient(ClientSubscriptionInfo clientInfo)
   {
      eventDataFacade.setSubscribedClient(clientInfo);
   }

   private ClientSubscriptionInfo removeSubscribedClient(String clientUID)
   {
      return eventDataFacade.removeSubscribedClient(clientUID);
   }

   private Collection<ClientSubscriptionInfo> getSubscribedClients()
   {
      return eventDataFacade.getSubscribedClients();
   }

   /**
    * Subscribes the client, keeping an existing subscription.
    *
    * @param clientUID
    */
   public void setSubscribedClient(String clientUID)
   {
      // Reusing an existing entry keeps its user, event types and last-update time, so calling
      // this for an already polling client changes nothing but the stored object.
      ClientSubscriptionInfo clientInfo = getClientSubscriptionInfo(clientUID);
      if (clientInfo == null)
      {
         // A new entry starts from the UID alone; if it carries no user, the next getObjectList
         // for this UID counts as a first login and writes a login audit entry.
         clientInfo = new ClientSubscriptionInfo(clientUID);
      }
      setSubscribedClient(clientInfo);
   }

   /**
    * Returns the directory of the user or user group.
    *
    * @param userOrUserGroupName
    * @return the directory of the user or user group
    */
   public String getUserOrUserGroupDir(String userOrUserGroupName)
   {
      String userOrUserGroupDir = IBISUserEngine.getInstance().getDirectoryForUserOrUserGroup(userOrUserGroupName);
      if (Tracer.isDebugEnabled())
      {
         Tracer.debug("getUserOrUserGroupDir: return userOrUserGroupDir=" + userOrUserGroupDir);
      }
      return userOrUserGroupDir;
   }

   /**
    * @return the ModuleChangeInformer of this workflow engine.
    */
   public ModuleChangeInformer getModuleChangeInformer()
   {
      return myModuleChangeInformer;
   }

   /**
    * Returns information on active clients
    *
    * @return String[] [] where [i][0] is the client name, [i][1] the time of
    *         the last update in millis, [i][2] the version and [i][3] the GUI name
    */
   public Vector<String[]> getActiveGUIs()
   {
      Vector<String[]> activeGUIs = new Vector<>();
      for (ClientSubscriptionInfo clientInfo : getSubscribedClients())
      {
         String clientUID = clientInfo.getClientUID();
         if (Tracer.isDebugEnabled())
         {
            Tracer.debug("clientUID: " + clientUID);
         }
         // The GUI name comes from the UID prefix, compared case-sensitively. The Portlet prefix
         // is tested first because it also starts with "Webclient"; any other UID counts as
         // Toolset.
         String guiName = "Toolset";
         if (clientUID.startsWith("Webclient (Portlet)"))
         {
            guiName = "Webclient (Portlet)";
         }
         else if (clientUID.startsWith("Webclient"))
         {
            guiName = "Webclient";
         }

         String clientUserName = clientInfo.getUser();

         long lastUpdate = clientInfo.getLastUpdateTimeMillis();

         // UIDs look like prefix@@@host###version: "Webclient@@@pc7###2.1" gives host "pc7" and
         // version "2.1". Without "###" the host runs to the end of the UID, and without "@@@" the
         // whole UID is used as the host.
         int index = clientUID.indexOf("@@@");
         int indexVersion = clientUID.indexOf("###");
         String guiHostName;
         if (index != -1)
         {
            guiHostName = clientUID.substring(index + 3, indexVersion != -1 ? indexVersion
                  : clientUID.length());
         }
         else
         {
            guiHostName = clientUID;
         }
         // The user name is appended even when the entry has none, which gives "host (null)".
         guiHostName += " (" + clientUserName + ")";
         //Name,LastAction,Version,
         String guiVersionName = "";
         if (indexVersion != -1)
         {
            guiVersionName = clientUID.substring(indexVersion + 3, clientUID.length());
         }
         activeGUIs.add(new String[]
               { guiHostName, String.valueOf(lastUpdate), guiVersionName, guiName });
      }
      if (Tracer.isDebugEnabled())
      {
         Tracer.debug("getActiveGUIs: returnVector.size()" + activeGUIs.size());
      }
      return activeGUIs;
   }

   /**
    * Get update for GUI client (Toolset IBISWorkflowEditor or Webclient).
    *
    * @param userName
    *           Name of the logged in user.
    * @param eventType
    * @param clientUIDParam
    * @return
    */
   public Vector<String> getObjectList(String userName, String eventType, String clientUIDParam)
   {
      if (Tracer.isDebugEnabled())
      {
         Tracer.debug("getObjectList(userName=" + userName + ", eventType=" + eventType + ", clientUIDParam=" + clientUIDParam + ")");
      }
      String clientUID;
      String switchUserGroup;
      // A switched user group is appended to the UID as "@@@SwitchUserGroup<group>":
      // "abc@@@SwitchUserGroupAdmins" gives clientUID "abc" and group "Admins". The test is > 0,
      // so a marker at position 0 is not split off.
      int indexSwitchUserGroupIndex = clientUIDParam.indexOf("@@@SwitchUserGroup");
      if (indexSwitchUserGroupIndex > 0)
      {
         clientUID = clientUIDParam.substring(0, indexSwitchUserGroupIndex);
         switchUserGroup = clientUIDParam.substring(indexSwitchUserGroupIndex + "@@@SwitchUserGroup".length(), clientUIDParam.length());
         if (Tracer.isDebugEnabled())
         {
            Tracer.debug("getObjectList: switchUserGroup=" + switchUserGroup + ", modified clientUID=" + clientUID);
         }
      }
      else
      {
         clientUID = clientUIDParam;
         switchUserGroup = null;
      }
      Vector<String> returnVector = new Vector<>();
      boolean onlySubscription = false;
      // Unsubscribe is tested on the eventType as received, before the subscribe prefix is
      // stripped below.
      boolean onlyUnsubscription = eventType.startsWith(UNSUBSCRIPTION_IDENTIFIER);
      String eventType1;
      String eventType2 = null;

      if (eventType.startsWith(SUBSCRIPTION_IDENTIFIER))
      {
         onlySubscription = true;
         // The search starts after the prefix, so it finds the "@@@" that opens the user list.
         // "SUBSCRIBE@@@TaskEvent@@@u1@@@u2@@@" gives eventType "TaskEvent" and eventType2
         // "@@@u1@@@u2@@@". The leading separator is kept because checkEventFilter starts its scan
         // at the first "@@@".
         int index2 = eventType.indexOf("@@@", SUBSCRIPTION_IDENTIFIER.length());
         if (index2 != -1)
         {
            String tmpEventTypeString = eventType;
            eventType = tmpEventTypeString.substring(SUBSCRIPTION_IDENTIFIER.length(), index2);
            eventType2 = tmpEventTypeString.substring(index2, tmpEventTypeString.length());
            if (Tracer.isDebugEnabled())
            {
               Tracer.debug("UserList=" + eventType2);
            }
         }
         else
         {
            eventType = eventType.substring(SUBSCRIPTION_IDENTIFIER.length(), eventType.length());
         }
         if (Tracer.isDebugEnabled())
         {
            Tracer.debug("Only subscription -> eventType=" + eventType);
         }
      }
      // Types starting with "TestEvent" stay whole, so "TestEvent@@@ModA" can match the suffix
      // that publishEventInternal appends. Any other type is split at its first "@@@": "A@@@B"
      // gives eventType1 "A" and eventType2 "B".
      int eventTypeSplitIndex = eventType.startsWith("TestEvent") ? -1 : eventType.indexOf("@@@");
      if (eventTypeSplitIndex != -1)
      {
         eventType1 = eventType.substring(0, eventTypeSplitIndex);
         eventType2 = eventType.substring(eventTypeSplitIndex + 3, eventType.length());
      }
      else
      {
         eventType1 = eventType;
      }
      if (Tracer.isDebugEnabled())
      {
         Tracer.debug("getObjectList: eventType1=" + eventType1 + ", eventType2=" + eventType2);
      }
      if (onlyUnsubscription)
      {
         // An unsubscribe removes everything held for the client and registers nothing, so the
         // returned vector stays empty.
         removeAllQueuesForUID(clientUID);
      }
      else
      {
         long currentTime = System.currentTimeMillis();
         ClientSubscriptionInfo clientInfo = getClientSubscriptionInfo(clientUID);
         // A login is audited when the entry is new, has no user yet, or holds a different user
         // (ignoring case). A poll by the same user only refreshes the entry.
         boolean isUpdateOfExistingClientInfo = clientInfo != null && clientInfo.getUser() != null;
         String previousUser = clientInfo != null ? clientInfo.getUser() : null;
         if (clientInfo == null)
         {
            clientInfo = new ClientSubscriptionInfo(clientUID);
         }
         // User, event type and timestamp are overwritten on every call. The switched group and
         // eventType2 are set only when given, so a later poll without them keeps the earlier
         // values.
         clientInfo.setUser(userName);
         if (switchUserGroup != null)
         {
            clientInfo.setSwitchedToAdditionalUserGroup(switchUserGroup);
         }
         clientInfo.setEventType(eventType1);
         if (eventType2 != null)
         {
            clientInfo.setEventType2(eventType2);
         }
         // The idle sweep compares against this timestamp, so each poll keeps the client alive for
         // another 300000 ms.
         clientInfo.setLastUpdateTimeMillis(System.currentTimeMillis());
         if (Tracer.isDebugEnabled())
         {
            Tracer.debug("getObjectList: " + (isUpdateOfExistingClientInfo ? "Update" : "Add") + " client subscription; clientUID=" + clientUID + ", userName=" + userName
                  + ", eventType1=" + eventType1 + ", eventType2=" + eventType2);
         }
         if (!isUpdateOfExistingClientInfo || !userName.equalsIgnoreCase(previousUser))
         {
            // The group is resolved after setUser and the switch-group update so that the audit
            // records the group now in use.
            String userGroup = getCurrentlyUsedUserGroup(clientInfo);
            IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLogLoginUser(userName, userGroup, currentTime, true, "");
         }
         // The entry is written back explicitly because a new entry exists only locally until this
         // call.
         setSubscribedClient(clientInfo);
         // A SUBSCRIBE call leaves the queue untouched; only a plain poll drains it.
         if (!onlySubscription)
         {
            EventDataList eventList = removeEventList(clientUID);
            if (eventList != null && !eventList.isEmpty())
            {
               if (Tracer.isDebugEnabled())
               {
                  Tracer.debug(eventList.size() + " new events for clientUID");
               }
               // All pending events travel as one serialized string, so the vector has at most one
               // element.
               returnVector.add(eventList.writeToString());
            }
            else
            {
               if (Tracer.isDebugEnabled())
               {
                  Tracer.debug("No events for clientUID in queue");
               }
            }
         }
      }
      // Every poll, unsubscribes included, may trigger the throttled idle sweep.
      cleanupOldEventQueues();
      return returnVector;
   }

   private String getCurrentlyUsedUserGroup(ClientSubscriptionInfo clientInfo)
   {
      // Prefers the switched-to group; otherwise uses the user's own group from IBISUserEngine, or
      // null when the user is unknown. Only the login and logout audit entries use this value.
      String userGroup;
      if (clientInfo.getSwitchedToAdditionalUserGroup() != null)
      {
         userGroup = clientInfo.getSwitchedToAdditionalUserGroup();
      }
      else
      {
         IBISUserEntity user = IBISUserEngine.getInstance().getUser(clientInfo.getUser());
         userGroup = user != null ? user.getUserGroup() : null;
      }
      return userGroup;
   }

   public void publishEvent(ClientUID publishClientUID, EventData event)
   {
      // Without the cast, null would select the Vector overload as the more specific one; the cast
      // sends the call to the List overload.
      publishEvent(publishClientUID, event, (List<String>) null);
   }

   public void publishEvent(EventData event)
   {
      // The undefined ClientUID means that type-matched delivery is not limited to a single
      // client.
      publishEvent(ClientUID.undefinedClientUID(), event, (List<String>) null);
   }

   @Deprecated
   public void publishEvent(String publishClientUID, EventData event, Vector<String> ignoreClientUIDs)
   {
      publishEvent(ClientUID.stringToClientUID(publishClientUID), event, ignoreClientUIDs);
   }


   @Deprecated
   public void publishEvent(String publishClientUID, EventData event, List<String> ignoreClientUIDs)
   {
      publishEvent(ClientUID.stringToClientUID(publishClientUID), event, ignoreClientUIDs);
   }

   @Deprecated
   public void publishEvent(ClientUID publishClientUID, EventData event, Vector<String> ignoreClientUIDs)
   {
      try // to avoid blocking events through fatal exception
      {
         publishEventInternal(publishClientUID, event, ignoreClientUIDs);
      }
      catch (Exception ex)
      {
         Tracer.warn("Exception ignored in publishEvent ...", ex);
      }
   }

   /**
    * @param publishClientUID
    *           if defined, events matched by subscription go only to this client.
    * @param event
    *           the event; for a "TestEvent" the object name is appended to the
    *           event type after "@@@".
    * @param ignoreClientUIDs
    *           clients that don't get the event by subscription.
    */
   public void publishEvent(ClientUID publishClientUID, EventData event, List<String> ignoreClientUIDs)
   {
      try // to avoid blocking events through fatal exception
      {
         // Any exception from a notification or a subscriber check ends delivery of this event to
         // the remaining clients. It is only logged, so the caller carries on.
         publishEventInternal(publishClientUID, event, ignoreClientUIDs);
      }
      catch (Exception ex)
      {
         Tracer.warn("Exception ignored in publishEvent ...", ex);
      }
   }


   private void publishEventInternal(ClientUID publishClientUID, EventData event, List<String> ignoreClientUIDs)
   {
      String eventUserName = event.getUserName();
      String eventType = event.getEventType();
      String eventInfo = event.getEventInfo();
      String objectName = event.getObjectName();
      String eventAdditionalInfo = event.getAdditionalEventData();

      // For a TestEvent the object name joins the type, as "TestEvent" + "@@@" + name. The result
      // matches clients subscribed to that exact object and, through
      // isMatchingEventTypeOrTestEvent, clients subscribed to plain "TestEvent".
      if (eventType.equalsIgnoreCase("TestEvent"))
      {
         eventType = eventType + "@@@" + objectName;
      }
      if (Tracer.isDebugEnabled())
      {
         Tracer.debug("publishEvent for eventUserName=" + eventUserName + ", eventType=" + eventType + ", eventInfo=" + eventInfo + ", objectName=" + objectName + ", clientUID="
               + event.getClientId() + ", eventAdditionalInfo=" + eventAdditionalInfo + ", publishClientUID=" + publishClientUID);
      }
      //TODO use also other types for web-server/external client, e.g. duplicate.
      if (eventType.equalsIgnoreCase("WorkflowEvent"))
      {
         if (eventInfo.equalsIgnoreCase("ObjectRenamed"))
         {
            ModelChangeNotifyWorkflowStarter.notifyExternalSystemAsync("WorkflowEvent", "ObjectRenamed", eventAdditionalInfo, objectName, eventUserName,
                  IBISController.getInstance().getWorkflowEngine().getWorkflowData(eventAdditionalInfo).getVersion());
         }
         if (eventInfo.equalsIgnoreCase("ObjectDeletion"))
         {
            ModelChangeNotifyWorkflowStarter.notifyExternalSystemAsync("WorkflowEvent", "ObjectDeletion", objectName, null, eventUserName, null);
         }
         if (eventInfo.equalsIgnoreCase("ObjectCreation"))
         {
            ModelChangeNotifyWorkflowStarter.notifyExternalSystemAsync("WorkflowEvent", "ObjectCreation", objectName, null, eventUserName,
                  IBISController.getInstance().getWorkflowEngine().getWorkflowData(objectName).getVersion());
         }
         if (eventInfo.equalsIgnoreCase("ObjectModification"))
         {
            // Edit or release actions on workflows or modules, named in the additional info, are
            // not reported externally as modifications.
            if (!isEditOrReleaseEventOnWorkflowOrModule(eventAdditionalInfo))
            {
               ModelChangeNotifyWorkflowStarter.notifyExternalSystemAsync("WorkflowEvent", "ObjectModification", objectName, null, eventUserName,
                     IBISController.getInstance().getWorkflowEngine().getWorkflowData(objectName).getVersion());
            }
         }

         if (eventInfo.equalsIgnoreCase("ObjectMovement"))
         {
            ModelChangeNotifyWorkflowStarter.notifyExternalSystemAsync("WorkflowEvent", "ObjectMovement", objectName, eventAdditionalInfo, eventUserName,
                  IBISController.getInstance().getWorkflowEngine().getWorkflowData(objectName).getVersion());
         }
      }
      else if (eventType.equalsIgnoreCase("ModuleEvent"))
      {
         // For modules, every external notification is suppressed when the additional info marks
         // an edit or release; a null info always notifies.
         boolean notifyExternalSystemAsync = eventAdditionalInfo == null || !isEditOrReleaseEventOnModule(eventAdditionalInfo);
         if (eventInfo.equalsIgnoreCase("ObjectRenamed"))
         {
            if (notifyExternalSystemAsync)

            {
               ModelChangeNotifyWorkflowStarter.notifyExternalSystemAsync("ModuleEvent", "ObjectRenamed", eventAdditionalInfo, objectName, eventUserName,
                     IBISController.getInstance().getWorkflowEngine().getModuleData(eventAdditionalInfo).getVersion());
            }
         }
         else if (eventInfo.equalsIgnoreCase("ObjectDeletion"))
         {
            // Running workflow frames are told of every module deletion and creation, and of a
            // modification only when it isn't an edit or release. A rename is not passed to them.
            myModuleChangeInformer.fireModuleChanged(objectName, 2);
            if (notifyExternalSystemAsync)
            {
               ModelChangeNotifyWorkflowStarter.notifyExternalSystemAsync("ModuleEvent", "ObjectDeletion", objectName, null, eventUserName, null);
            }
         }
         else if (eventInfo.equalsIgnoreCase("ObjectCreation"))
         {
            myModuleChangeInformer.fireModuleChanged(objectName, 0);
            if (notifyExternalSystemAsync)
            {
               ModelChangeNotifyWorkflowStarter.notifyExternalSystemAsync("ModuleEvent", "ObjectCreation", objectName, null, eventUserName,
                     IBISController.getInstance().getWorkflowEngine().getModuleData(objectName).getVersion());
            }
         }
         else if (eventInfo.equalsIgnoreCase("ObjectModification"))
         {
            if (!isEditOrReleaseEventOnModule(eventAdditionalInfo))
            {
               myModuleChangeInformer.fireModuleChanged(objectName, 1);
            }
            if (notifyExternalSystemAsync)
            {
               ModelChangeNotifyWorkflowStarter.notifyExternalSystemAsync("ModuleEvent", "ObjectModification", objectName, null, eventUserName,
                     IBISController.getInstance().getWorkflowEngine().getModuleData(objectName).getVersion());
            }
         }
         else
         {
            if (Tracer.isDebugEnabled())
            {
               Tracer.debug("Not handled event type ...");
            }
         }
      }
      else if (eventType.equalsIgnoreCase("GlobalVariableEvent"))
      {
         if (eventInfo.equalsIgnoreCase("ObjectModification"))
         {
            // Only modifications of global variables are reported. The name read from the variable
            // data goes out as the last argument, or "" when no data is found.
            String gName = null;
            if (IBISController.getInstance().getWorkflowEngine().getGlobalVariableData(objectName) != null)
            {
               gName = IBISController.getInstance().getWorkflowEngine().getGlobalVariableData(objectName).getName();
            }
            ModelChangeNotifyWorkflowStarter.notifyExternalSystemAsync("GlobalVariableEvent", "ObjectModification", objectName, null, eventUserName,
                  gName == null ? "" : gName);
         }
      }
      boolean processEvent;
      String subscribedClientUID;
      String subscribedClientUserName;
      ClientSubscriptionInfo subscribedClientInfo;
      int cnt = 0;
      ModelChangeContext subscribedClientChangeContext;
      // cnt counts every subscriber checked and is used only in trace output.
      for (Iterator<ClientSubscriptionInfo> iterator = getSubscribedClients().iterator(); iterator.hasNext(); cnt++)
      {
         subscribedClientInfo = iterator.next();
         subscribedClientUID = subscribedClientInfo.getClientUID();
         subscribedClientUserName = subscribedClientInfo.getUser();
         if (Tracer.isDebugEnabled())
         {
            Tracer.debug(cnt + ".) Checking " + subscribedClientInfo);
         }
         processEvent = false;
         // The context bundles the subscriber's user and UID so that EventData.isDefaultEvent can
         // decide on them.
         subscribedClientChangeContext = new ModelChangeContext(subscribedClientUserName, ClientUID.stringToClientUID(subscribedClientUID));
         // Default events skip the type match, the publishClientUID restriction and the ignore
         // list below, but still pass through the user filter.
         if (EventData.isDefaultEvent(eventType, eventUserName, subscribedClientChangeContext))
         {
            processEvent = true;
            if (Tracer.isDebugEnabled())
            {
               Tracer.debug("Check_1 -> " + "processEvent=" + processEvent);
            }
         }
         if (!processEvent)
         {
            if (isEventForClient(eventType, subscribedClientInfo))
            {
               // A defined publishClientUID narrows type-matched delivery to that one client,
               // compared ignoring case. A null or undefined one lets every matching client
               // through.
               if (publishClientUID != null && !publishClientUID.isUndefined())
               {
                  if (publishClientUID.getUID().equalsIgnoreCase(subscribedClientUID))
                  {
                     processEvent = true;
                  }
                  else
                  {
                     if (Tracer.isDebugEnabled())
                     {
                        Tracer.debug("Check_TestEvent: event not for publishClientUID ...");
                     }
                  }
               }
               else
               {
                  processEvent = true;
               }
               if (Tracer.isDebugEnabled())
               {
                  Tracer.debug("Check_2 -> processEvent=" + processEvent);
               }
            }
            else
            {
               if (Tracer.isDebugEnabled())
               {
                  Tracer.debug("Check_2 -> processEvent != true");
               }
            }

            if (processEvent)
            {
               // The ignore list is matched with a case-sensitive contains on the UID string.
               if (ignoreClientUIDs != null && !ignoreClientUIDs.isEmpty()) // check if client is ignored
               {
                  if (Tracer.isDebugEnabled())
                  {
                     Tracer.debug("Check_2 ->  check ignoreClientUIDs");
                  }
                  if (ignoreClientUIDs.contains(subscribedClientUID))
                  {
                     processEvent = false;
                     if (Tracer.isDebugEnabled())
                     {
                        Tracer.debug("Check_2 -> processEvent=false because watch mode with configuration ...");
                     }
                  }
               }
            }
         }
         // The user filter applies only when the event names a user other than the subscriber's
         // own (ignoring case). Events from the subscriber's own user are delivered once matched.
         if (processEvent && StringUtil.isSet(eventUserName) && !eventUserName.equalsIgnoreCase(subscribedClientUserName))
         {
            processEvent = checkEventFilter(eventType, eventUserName, eventAdditionalInfo, subscribedClientUserName, subscribedClientInfo.getEventType2(), subscribedClientUID,
                  subscribedClientInfo.getSwitchedToAdditionalUserGroup());
         }

         if (processEvent)
         {
            addEvent(subscribedClientUID, event);
            if (Tracer.isDebugEnabled())
            {
               Tracer.debug(cnt + ".) Put event for clientUserName=" + subscribedClientUserName + " to eventList for clientUID=" + subscribedClientUID);
            }

         }
         else
         {
            if (Tracer.isDebugEnabled())
            {
               Tracer.debug(cnt + ".) " + subscribedClientUID + " is not subscribed for this event");
            }
         }
      }
      // Publishing also drives the idle sweep, so inactive clients are removed even when no client
      // polls.
      cleanupOldEventQueues();
   }

   boolean isEditOrReleaseEventOnModule(String eventAdditionalInfo)
   {
      if (eventAdditionalInfo != null)
      {
         // True for "Edit_Module" or "Release_Module" in any case; null gives false.
         return eventAdditionalInfo.equalsIgnoreCase("Edit_Module") || eventAdditionalInfo.equalsIgnoreCase("Release_Module");
      }
      return false;
   }

   boolean isEditOrReleaseEventOnWorkflowOrModule(String eventAdditionalInfo)
   {
      // Adds the workflow counterparts to the module check; null gives false.
      if (eventAdditionalInfo != null && (eventAdditionalInfo.equalsIgnoreCase("Edit_Workflow") || eventAdditionalInfo.equalsIgnoreCase("Release_Workflow") || isEditOrReleaseEventOnModule(eventAdditionalInfo)))
      {
         return true;
      }
      return false;
   }

   /**
    * @param eventType
    *           may be "TestEvent" followed by "@@@" and name of module.
    * @return true, if eventType matches the client's event type or event type 2.
    */
   private static boolean isEventForClient(String eventType, ClientSubscriptionInfo clientInfo)
   {
      // Either stored event type may match, so a client receives events listed as its type 1 or
      // its type 2.
      return isMatchingEventTypeOrTestEvent(clientInfo.getEventType(), eventType)
            || isMatchingEventTypeOrTestEvent(clientInfo.getEventType2(), eventType);
   }

   /**
    * @param clientEventType
    * @param eventType
    * @return true, if clientEventType equals eventType, or clientEventType is
    *         TestEvent and eventType starts with "TestEvent".
    */
   private static boolean isMatchingEventTypeOrTestEvent(String clientEventType, String eventType)
   {
      if (clientEventType == null)
      {
         return false;
      }
      // A client subscribed to plain "TestEvent" receives every TestEvent, e.g.
      // "TestEvent@@@ModA"; one subscribed to "TestEvent@@@ModA" receives only that one. The
      // startsWith on the event side is case-sensitive, while the equals tests are not.
      return clientEventType.equalsIgnoreCase(eventType)
            || clientEventType.equalsIgnoreCase("TestEvent") && eventType.startsWith("TestEvent");
   }

   /**
    * @param workflowName
    * @return true, if there is an active watch mode for the workflow
    */
   public boolean isWatchTestModeActive(String workflowName)
   {
      // The mode is active when at least one watch-mode entry is stored for the workflow.
      boolean returnValue = !eventDataFacade.getClientWatchModeInfoForWorkflow(workflowName).isEmpty();
      if (Tracer.isDebugEnabled())
      {
         Tracer.debug("isWatchTestModeActive for workflow '" + workflowName + "' -> return=" + returnValue);
      }
      return returnValue;
   }

   /**
    * @param workflowName
    * @return list of client Workflow Modes.
    */
   public List<ServerWatchModeConfiguration> getClientWatchModeInfosForWorkflow(String workflowName)
   {
      // Returns a new list, so the caller may change it without touching the stored entries.
      return new ArrayList<>(eventDataFacade.getClientWatchModeInfoForWorkflow(workflowName));
   }

   /**
    * Subscribe client in watch mode for workflow.
    *
    *
    * @param workflowName
    * @param clientUID
    * @param moduleWatchConfiguration
    *           watch configuration for this client.
    */
   public void subscribeWatchWorkflow(String workflowName, String clientUID, String moduleWatchConfiguration)
   {
      if (Tracer.isDebugEnabled())
      {
         Tracer.debug("subscribeWatchWorkflow(workflowName=" + workflowName + ", clientUID=" + clientUID + ", moduleWatchConfiguration=" + moduleWatchConfiguration + ")");
      }
      // The stored entries are copied, extended and written back as a whole. Nothing checks for an
      // existing entry, so a client that subscribes twice gets two entries.
      final List<ServerWatchModeConfiguration> watchModeList = new ArrayList<>(eventDataFacade.getClientWatchModeInfoForWorkflow(workflowName));

      ServerWatchModeConfiguration clientWatchModeInfo = new ServerWatchModeConfiguration(clientUID, moduleWatchConfiguration);
      watchModeList.add(clientWatchModeInfo);
      eventDataFacade.setClientWatchModeInfoForWorkflow(workflowName, watchModeList);
   }

   /**
    * Remove client in watch mode for workflow.
    *
    * @param workflowName
    * @param clientUID
    */
   public void unsubscribeWatchWorkflow(String workflowName, String clientUID)
   {
      if (Tracer.isDebugEnabled())
      {
         Tracer.debug("unsubscribeWatchWorkflow(workflowName=" + workflowName + ", clientUID=" + clientUID + ")");
      }
      final List<ServerWatchModeConfiguration> watchModeList = new ArrayList<>(eventDataFacade.getClientWatchModeInfoForWorkflow(workflowName));
      // The list is written back only when an entry was actually removed.
      if (removeFromWatchModeList(clientUID, watchModeList))
      {
         eventDataFacade.setClientWatchModeInfoForWorkflow(workflowName, watchModeList);
      }
   }

   private boolean removeFromWatchModeList(String clientUID, final List<ServerWatchModeConfiguration> watchModeList)
   {
      boolean listChanged = false;
      Iterator<ServerWatchModeConfiguration> iterator = watchModeList.iterator();
      while (iterator.hasNext())
      {
         ServerWatchModeConfiguration clientWatchModeInfo = iterator.next();
         // Every entry of the client is removed, matched by case-sensitive equals, so duplicate
         // subscriptions all go in one call.
         if (clientWatchModeInfo.getClientUID().equals(clientUID))
         {
            listChanged = true;
            iterator.remove();
         }
      }
      return listChanged;
   }

   private void deleteAllWatchedWorkflows(String clientUID)
   {
      if (Tracer.isDebugEnabled())
      {
         Tracer.debug("deleteAllWatchedWorkflows(clientUID=" + clientUID + ")");
      }
      // Each watched workflow is checked, and only those holding entries for this client are
      // rewritten.
      for (String workflowName : eventDataFacade.getWatchedWorkflows())
      {
         unsubscribeWatchWorkflow(workflowName, clientUID);
      }
   }

   /**
    * @param eventType
    * @param eventUserName
    * @param eventAdditionalInfo
    * @param clientUserName
    * @param clientEventType2
    * @return true, if event must be fired.
    */
   private static boolean checkEventFilter(String eventType, String eventUserName, String eventAdditionalInfo,
   // Subscriber
         String clientUserName, String clientEventType2, String clientUID, String clientSwitchUserGroupName)
   {
      if (Tracer.isDebugEnabled())
      {
         Tracer.debug("checkEventFilter(eventType=" + eventType + ", eventUserName=" + eventUserName + ", eventAdditionalInfo=" + eventAdditionalInfo + ", clientUserName="
               + clientUserName + ", clientEventType2=" + clientEventType2 + ")");
      }
      // Event types without a branch below pass unfiltered.
      boolean processEvent = true;
      // Queue manager and system log events reach a client only if the event's user is among the
      // users visible to the client's user, compared ignoring case.
      if (eventType.equalsIgnoreCase("QueueManagerEvent") || eventType.equalsIgnoreCase("SystemLogEvent"))
      {
         processEvent = false;
         HashSet<String> visibleUsers = IBISUserEngine.getInstance().getVisibleUserSet(clientUserName, false);
         for (String tmpVisibleUser : visibleUsers)
         {
            if (tmpVisibleUser.equalsIgnoreCase(eventUserName))
            {
               if (Tracer.isDebugEnabled())
               {
                  Tracer.debug("visibleUser=" + tmpVisibleUser + " for event OK");
               }
               processEvent = true;
               break;
            }
         }
         if (Tracer.isDebugEnabled())
         {
            Tracer.debug("QM/SL -> processEvent=" + processEvent);
         }
      }
      else if (eventType.equalsIgnoreCase("TaskEvent"))
      {
         // TODO: use username + all groups!
         processEvent = false;
         // The prefix test is case-sensitive, so only UIDs starting with exactly "WebClient@@@"
         // take this shortcut.
         if (clientUID.startsWith("WebClient@@@"))
         {
            if (Tracer.isDebugEnabled())
            {
               Tracer.debug("Task event found for WebClient, always processEvent ... !!!");
            }
            processEvent = true;
         }
         if (!processEvent)
         {
            // Next, the client's user must be assigned to the process role named in
            // eventAdditionalInfo.
            processEvent = IBISUserEngine.getInstance().checkIfUserIsAssignedToProcessRole(clientUserName, eventAdditionalInfo);
         }
         // Last, each user listed in event type 2 is tried, using the "@@@u1@@@u2@@@" form built
         // by getObjectList.
         if (!processEvent && clientEventType2 != null)
         {
            // try typical Portal tasks
            MapProperty portalServerMap = PortalFactory.getInstance().checkPortalIsAvailable();
            int index1 = clientEventType2.indexOf("@@@");
            int index2;
            String tmpClientUserName;
            // Names are the text between consecutive "@@@" markers. For "@@@u1@@@u2@@@" the loop
            // reads "u1" (index1 0, index2 5), then "u2" (index1 5, index2 10); text after the
            // last marker is never read.
            while (clientEventType2.indexOf("@@@", index1 + 3) != -1)
            {
               index2 = clientEventType2.indexOf("@@@", index1 + 3);
               if (index2 != -1)
               {
                  tmpClientUserName = clientEventType2.substring(index1 + 3, index2);
                  if (Tracer.isDebugEnabled())
                  {
                     Tracer.debug("... tmpClientUserName=" + tmpClientUserName);
                  }
                  try
                  {
                     // Portal checks run only when a portal is available. They accept the listed
                     // user if it equals the role info itself, holds it as a role, or belongs to
                     // an organigram unit of that name.
                     if (portalServerMap != null)
                     {
                        if (tmpClientUserName.equalsIgnoreCase(eventAdditionalInfo))
                        {
                           if (Tracer.isDebugEnabled())
                           {
                              Tracer.debug("Task event found for portal user ...");
                           }
                           processEvent = true;
                           break;
                        }

                        // portal check for user role
                        List<String> userRoleList = ProcessUserSystemFactory.getInstance().newInterface(null).getAllRolesForUser(tmpClientUserName);
                        if (userRoleList.contains(eventAdditionalInfo))
                        {
                           if (Tracer.isDebugEnabled())
                           {
                              Tracer.debug("Task event found for role in portal ...");
                           }
                           processEvent = true;
                           break;
                        }
                        // check for organigram unit
                        Vector organigramUnits = IBISController.getInstance().getWorkflowEngine().getLinksHelper().getOrganigramUnitsForUser(tmpClientUserName);
                        if (!organigramUnits.isEmpty() && organigramUnits.contains(eventAdditionalInfo))
                        {
                           if (Tracer.isDebugEnabled())
                           {
                              Tracer.debug("Task event found for organigram unit in portal ...");
                           }
                           processEvent = true;
                           break;
                        }
                     }
                  }
                  catch (VelnonexException | VelnonexExternalException e)
                  {
                     // Portal lookup failures are only traced, and the same user still goes on to
                     // the process role check.
                     Tracer.debug("Exception ignored in checkEventFiler during portal check ...", e);
                  }
                  // finally check if user is assigned to process
                  if (IBISUserEngine.getInstance().checkIfUserIsAssignedToProcessRole(tmpClientUserName, eventAdditionalInfo))
                  {
                     processEvent = true;
                     break;
                  }
               }
               index1 = index2;
            }
         }
         if (Tracer.isDebugEnabled())
         {
            Tracer.debug("Task -> processEvent=" + processEvent);
         }
      }
      // send TestEvents and ModuleEvents and WorkflowEvents only to creators
      // of modules, workflows, user or one of the ancestors of that groups
      else if (eventType.equalsIgnoreCase("TestEvent") || eventType.equalsIgnoreCase("ModuleEvent") || eventType.equalsIgnoreCase("WorkflowEvent"))
      {
         // The event's user name is compared with groups here: first the client's switched or own
         // group, then that group's parent group, and for a switched group also the groups from
         // getGroupsForUserGroupToAdmin plus the group itself.
         processEvent = false;
         IBISUserEntity clientUserEntity = IBISUserEngine.getInstance().getUser(clientUserName);
         if (clientUserEntity != null)
         {
            // When set, the switched group replaces the user's own group for this check.
            String userGroup = clientSwitchUserGroupName != null ? clientSwitchUserGroupName : clientUserEntity.getUserGroup();
            if (userGroup.equalsIgnoreCase(eventUserName))
            {
               processEvent = true;
               if (Tracer.isDebugEnabled())
               {
                  Tracer.debug("userGroup=" + userGroup + " for event OK");
               }
            }
            else
            {
               IBISUserEntity parentUserGroupEntity = IBISUserEngine.getInstance().getUserGroup(userGroup);
               if (parentUserGroupEntity != null)
               {
                  String parentUserGroup = parentUserGroupEntity.getUserGroup();
                  if (parentUserGroup.equalsIgnoreCase(eventUserName))
                  {
                     processEvent = true;
                     if (Tracer.isDebugEnabled())
                     {
                        Tracer.debug("parentUserGroup=" + parentUserGroup + " for event OK");
                     }
                  }
                  // check subgroups of the switched user group
                  else if (userGroup.equals(clientSwitchUserGroupName))
                  {
                     Vector<String> userGroupList = IBISUserEngine.getInstance().getGroupsForUserGroupToAdmin(userGroup);
                     // add userGroup to list of possible UserGroup Ancesters
                     userGroupList.add(userGroup);
                     if (userGroupList.contains(eventUserName))
                     {
                        processEvent = true;
                        if (Tracer.isDebugEnabled())
                        {
                           Tracer.debug("parentUserGroup=" + parentUserGroup + " for event OK");
                        }
                     }
                     else
                     {
                        if (Tracer.isDebugEnabled())
                        {
                           Tracer.debug("No user/user group found for event: parentUserGroup=" + parentUserGroup);
                        }
                     }
                  }
                  else
                  {
                     if (Tracer.isDebugEnabled())
                     {
                        Tracer.debug("No user/user group found for event: parentUserGroup=" + parentUserGroup);
                     }
                  }
               }
               else
               {
                  if (Tracer.isDebugEnabled())
                  {
                     Tracer.debug("parentUserGroupEntity == null");
                  }
               }
            }
         }
         else
         {
            if (Tracer.isDebugEnabled())
            {
               Tracer.debug("clientUserEntity == null");
            }
         }
         if (Tracer.isDebugEnabled())
         {
            Tracer.debug("Test/Module/Workflow -> processEvent=" + processEvent);
         }
      }
      return processEvent;
   }

   /**
    * Remove all queues for client UID from server memory.
    *
    * @param clientUID
    */
   private void removeAllQueuesForUID(String clientUID)
   {
      if (Tracer.isDebugEnabled())
      {
         Tracer.debug("removeAllQueuesForUID(clientUID=" + clientUID + ")");
      }
      // Removing the subscription decides everything else: for an unknown UID, queues and watch
      // entries are left alone and no logout is logged.
      ClientSubscriptionInfo clientInfo = removeSubscribedClient(clientUID);
      if (clientInfo != null)
      {
         String userName = clientInfo.getUser();
         removeEventList(clientUID);
         deleteAllWatchedWorkflows(clientUID);
         // A logout is audited only when the removed entry carries a user; its group is resolved
         // from that removed entry.
         if (userName != null)
         {
            String userGroup = getCurrentlyUsedUserGroup(clientInfo);
            IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLogLogoutUser(userName, userGroup, System.currentTimeMillis(), true, "");
         }
         else
         {
            if (Tracer.isDebugEnabled())
            {
               Tracer.debug("removeAllQueuesForUID: userName null");
            }
         }
      }
      else
      {
         Tracer.debug("removeAllQueuesForUID: client not subscribed: " + clientUID);
      }
   }

   /**
    * Check all subscribed clients for old clients not calling getObjectList
    * for at least MAX_INTERVAL_OF_INACTIVITY milliseconds, and remove them.
    * The check is only done once every MAX_INTERVAL_OF_INACTIVITY milliseconds.
    */
   private void cleanupOldEventQueues()
   {
      long currentTime = System.currentTimeMillis();
      // The first call only starts the window, so the first sweep runs 300000 ms later at the
      // earliest.
      if (timeOfLastEventQueueCleanup == 0)
      {
         timeOfLastEventQueueCleanup = currentTime;
      }
      // This first test runs without the lock so that most calls return cheaply;
      // cleanupOldEventQueuesNoLock tests again under the lock.
      if (currentTime > (timeOfLastEventQueueCleanup + MAX_INTERVAL_OF_INACTIVITY))
      {
         // The lock blocks, so a thread that arrives during a sweep waits and then finds the
         // timestamp already moved forward.
         deleteOldEventQueuesLock.lock();
         try
         {
            cleanupOldEventQueuesNoLock(currentTime);
         }
         finally
         {
            deleteOldEventQueuesLock.unlock();
         }
      }
      else
      {
         if (Tracer.isDebugEnabled())
         {
            Tracer.debug("cleanupOldEventQueues() No update ... currentTime=" + currentTime + ", timeOfLastEventQueueCleanup=" + timeOfLastEventQueueCleanup);
         }
      }
   }

   /**
    * Does the cleanup; the caller holds the lock.
    *
    * @param currentTime
    */
   private void cleanupOldEventQueuesNoLock(long currentTime)
   {
      // The repeated test makes a waiting thread skip once the previous lock holder has advanced
      // timeOfLastEventQueueCleanup.
      if (currentTime > (timeOfLastEventQueueCleanup + MAX_INTERVAL_OF_INACTIVITY))
      {
         int cnt = 0;
         final Collection<ClientSubscriptionInfo> subscribedClients = getSubscribedClients();
         for (ClientSubscriptionInfo clientInfo : subscribedClients)
         {
            long lastUpdate = clientInfo.getLastUpdateTimeMillis();
            if (Tracer.isDebugEnabled())
            {
               Tracer.debug(cnt + ".) cleanupOldEventQueues: clientUID=" + clientInfo.getClientUID() + ", lastUpdate=" + lastUpdate);
            }
            // Example: with lastUpdate at 1000000, the client is removed once currentTime exceeds
            // 1300000. A client idle for exactly 300000 ms is kept.
            if (currentTime > ((lastUpdate) + MAX_INTERVAL_OF_INACTIVITY))
            {
               // Idle clients go through removeAllQueuesForUID, so they get the same queue,
               // watch-mode and logout handling as an explicit unsubscribe.
               removeAllQueuesForUID(clientInfo.getClientUID());
            }
            cnt++;
         }
         // The next window starts from this sweep's time, not from the end of the previous window.
         timeOfLastEventQueueCleanup = currentTime;
      }
      else
      {
         if (Tracer.isDebugEnabled())
         {
            Tracer.debug("cleanupOldEventQueues() No update ... currentTime=" + currentTime + ", timeOfLastEventQueueCleanup=" + timeOfLastEventQueueCleanup);
         }
      }
   }
}
