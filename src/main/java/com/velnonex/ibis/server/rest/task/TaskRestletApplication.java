/*
 * Exposes the task REST resources and pushes task-change notifications to subscribed listeners.
 * createInboundRoot maps each path to its own chain of response Encoder, HTTP Basic authenticator
 * and handler restlet, except two unauthenticated paths. The authenticators share one verifier,
 * and most handlers share the TaskAccess fetched there. Subscriptions live in usersWithUrls (user
 * to callback URLs): sendEvent posts a Tasklist XML to each URL, then flags the user in every
 * requester set of events, and popUserChangedTasks lets a polling requester consume that flag.
 * sendEventToBPC sends a refresh GET to the configured portal, and destroy stops the shared
 * outbound client.
 */
package com.velnonex.ibis.server.rest.task;

import com.velnonex.ibis.plugins.reflection.generator.utils.XStreamUtil;
import com.velnonex.ibis.portal.bpc.BPCPortalUtil;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.rest.ISWadlApplication;
import com.velnonex.ibis.server.rest.RESTComponent;
import com.velnonex.ibis.server.rest.RESTComponentStatusService;
import com.velnonex.ibis.server.rest.security.VelnonexRestAuthenticator;
import com.velnonex.ibis.server.rest.security.VelnonexRestVerifier;
import com.velnonex.ibis.server.task.Task;
import com.velnonex.ibis.server.task.TaskAccess;
import com.velnonex.ibis.server.task.Tasklist;
import com.velnonex.ibis.server.task.filter.Filter;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.restlet.Client;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Preference;
import org.restlet.data.Protocol;
import org.restlet.engine.application.Encoder;
import org.restlet.ext.wadl.ApplicationInfo;
import org.restlet.ext.wadl.DocumentationInfo;
import org.restlet.representation.InputRepresentation;
import org.restlet.representation.Representation;
import org.restlet.routing.Router;
import org.restlet.security.ChallengeAuthenticator;
import org.restlet.security.Verifier;

public class TaskRestletApplication extends ISWadlApplication {

    /**
     * Shared logger for the swallowed failures in sendEvent, setSerializedEventListeners and
     * destroy, and for the timing line of sendEventToBPC.
     */
    static final IBISTracer Tracer = IBISTracer.getTracer(TaskRestletApplication.class);

    public static final String MSG_TASK_IS_LOCKED_OTHER_USER = "The task is locked by an other user!";
    public static final String MSG_TASK_NEED_TO_BE_LOCKED = "The task need to be locked by the requesting user!";

    /**
     * Key in events used when a poll names no requester; the constructor registers it up front, so
     * it counts toward the 100-requester limit from the start.
     */
    public static final String DEFAULT_TASKLIST_ID = "__default_tasklist";

    public static final String BASE_PATH="/task";

    /**
     * Assigned only in createInboundRoot and handed to most handler restlets; sendEventToUrl also
     * reads it for the task count, so routing must be built before any event is pushed.
     */
    private TaskAccess access;

    /**
     * Subscriptions as user to set of callback URLs; read and written under this object's lock,
     * and swapped wholesale by setSerializedEventListeners.
     */
    private Map<String, Set<String>> usersWithUrls = new HashMap<String, Set<String>>();
    /**
     * Change flags as requester id to the set of users whose tasks changed since that requester
     * last polled; sendEvent adds to every set, popUserChangedTasks removes from one.
     */
    private Map<String, Set<String>> events = new HashMap<String, Set<String>>();
    /**
     * One HTTP client shared by the callback posts and the portal refresh; destroy stops it and
     * sets it to null, so no send may follow destroy.
     */
    private Client eventingClient = new Client(Protocol.HTTP);

    public TaskRestletApplication(){
        // Errors are rendered by the project status service, and the user-agent tunnel lets
        // Restlet derive client preferences from the User-Agent header.
        setStatusService(new RESTComponentStatusService());
        getTunnelService().setUserAgentTunnel(true);

        /*
         * create default tasklist
         */
        events.put(DEFAULT_TASKLIST_ID, new HashSet<String>());
    }

    /**
     * Creates the URL set on a user's first subscription; subscribing the same URL twice leaves
     * one entry because the value is a set.
     */
    synchronized void addEventing(String user, String url){
        Set<String> urls = usersWithUrls.get(user);
        if(urls == null){
            urls = new HashSet<String>();
            usersWithUrls.put(user, urls);
        }

        urls.add(url);
    }

    /**
     * Replaces all subscriptions with the deserialized map; if deserialization or the cast to Map
     * fails, the error is logged and the previous map stays in place.
     */
    public synchronized void setSerializedEventListeners(String serializedEventListeners){
        try {
            usersWithUrls = (Map<String, Set<String>>) XStreamUtil.getDeserializedObject(serializedEventListeners);
        } catch (Exception t) {
            Tracer.error(t);
        }
    }

    /**
     * Counterpart of setSerializedEventListeners: the returned XStream text can be fed back to it
     * to restore the same subscriptions.
     */
    public String getSerializedEventListeners(){
        return XStreamUtil.getSerializedObject(usersWithUrls);
    }

    /**
     * No try block here, so an exception for one user stops the loop and propagates to the caller,
     * leaving later users unnotified.
     */
    public void sendEvent(List<String> users, Task event){
        for(String user : users){
            sendEvent(user, event);
        }
    }

    /**
     * Catches around the whole loop: a failure for one user is logged and the remaining users in
     * the collection are skipped, with nothing thrown.
     */
    public void sendEvent(Task task, Collection<String> users) {
        try{
            for(String user : users){
                sendEvent(user, task);
            }
        }catch(Exception e){
            Tracer.error(e);
        }
    }

    /**
     * Recipients are all users in the task's units for its client, as resolved by the registry's
     * task generator; lookup or send failures are only logged.
     */
    public void sendEvent(Task task){
        try{
            Collection<String> users = ServerComponentRegistry.getInstance().getTaskGenerator().getAllUsersInUnits(task.getUnits(), task.getClient());
            sendEvent(task, users);
        }catch(Exception e){
            Tracer.error(e);
        }
    }

    /**
     * Notifies one user: first posts to each callback URL, then marks the user as changed for
     * every polling requester; an exception from a post skips the marking step.
     */
    private void sendEvent(String user, Task event){

        Set<String> urls;
        // The URL set is copied under the lock so the slow HTTP posts run outside it and a
        // concurrent addEventing cannot change the set being iterated.
        synchronized (this) {
            urls = usersWithUrls.get(user);
            if(urls != null){
                urls = new HashSet<String>(urls);
            }
        }
        if(urls != null){
            for(String url : urls){
                sendEventToUrl(user, url, event);
            }
        }

        // The user is flagged even with no subscribed URLs, so pollers learn of the change either
        // way.
        synchronized (this) {
            for(Set<String> eventsForRequester : events.values()){
                eventsForRequester.add(user);
            }
        }
    }

    /**
     * Returns true when the requester should reload the user's tasks; a blank requester maps to
     * DEFAULT_TASKLIST_ID.
     */
    synchronized boolean popUserChangedTasks(String user, String requester){
        if(!StringUtil.isSet(requester)) requester = DEFAULT_TASKLIST_ID;
        
        Set<String> eventsForRequester = events.get(requester);
        // An unknown requester is registered with an empty set and gets true, so its first poll
        // always triggers a load; from then on it only sees changes that arrive after
        // registration.
        if(eventsForRequester == null){
            // New requesters are accepted only while fewer than 100 keys exist, the default key
            // included; with 100 keys, e.g. the default plus 99 named ones, the next new name
            // throws.
            if (events.size() < 100) {
                events.put(requester, new HashSet<String>());
                return true;    
            } else {
                throw new RuntimeException("To many tasklist requesters!");
            }
        } else {
            // remove both reads and clears the flag: after one sendEvent a requester gets true
            // once, then false until the next event for that user.
            return eventsForRequester.remove(user);
        }            
    }

    /**
     * Posts one notification: a Tasklist built from the user, the unfiltered total task count and
     * the changed task, sent as XML.
     */
    private void sendEventToUrl(String user, String url, Task event) {

        Tasklist tasklist = new Tasklist(user, access.getTaskCount((Filter) null), event);
        Request request = new Request();
        request.setResourceRef(url);
        request.setMethod(Method.POST);

        Representation requestEntity = new InputRepresentation(tasklist.toInputStream());
        requestEntity.setMediaType(MediaType.APPLICATION_XML);
        request.setEntity(requestEntity);
        // Asks for a text/xml reply; the call is synchronous and its response is not examined.
        request.getClientInfo().getAcceptedMediaTypes().add(new Preference<MediaType>(MediaType.TEXT_XML));

        eventingClient.handle(request);
    }

    /**
     * Builds the routing tree; all handlers receive the same verifier and, where they take one,
     * the same TaskAccess, and this method must run before sendEventToUrl since it assigns access.
     */
    public Restlet createInboundRoot() {
        Verifier verifier = new VelnonexRestVerifier();
        access = ServerComponentRegistry.getInstance().getDataFacade().getTaskAccess();

        // Router and every encoder and authenticator below get their own child context of the REST
        // component.
        Router router = new Router(RESTComponent.getInstance().getContext().createChildContext());

        Restlet taskRestlet = new TaskRestlet(access);
        ChallengeAuthenticator taskRestletAuthenticator = new VelnonexRestAuthenticator(RESTComponent.getInstance().getContext().createChildContext(),
                    ChallengeScheme.HTTP_BASIC,
                    "velnonex REST interface");
        // Encoder flags are request false, response true: only responses are compressed, and the
        // encoder sits in front so authentication challenges pass through it too.
        Encoder taskRestletEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false, true, getEncoderService());
        taskRestletEncoder.setNext(taskRestletAuthenticator);
        // Verifier and next restlet are set after construction; both must be wired before the
        // route handles a request.
        taskRestletAuthenticator.setVerifier(verifier);
        taskRestletAuthenticator.setNext(taskRestlet);
        // One chain serves both the collection path and the per-task path; {id} reaches the
        // handler as a request attribute.
        router.attach("/tasks", taskRestletEncoder);
        router.attach("/tasks/{id}", taskRestletEncoder);


        // Same encoder, authenticator and handler pattern as above, with one new chain per path.
        Restlet TasklistIndependentRestlet = new TasklistIndependentRestlet(access);
        ChallengeAuthenticator taskRestletIndAuthenticator = new VelnonexRestAuthenticator(RESTComponent.getInstance().getContext().createChildContext(),
                    ChallengeScheme.HTTP_BASIC,
                    "velnonex REST interface");
        Encoder taskRestletIndEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false, true, getEncoderService());
        taskRestletIndEncoder.setNext(taskRestletIndAuthenticator);
        taskRestletIndAuthenticator.setVerifier(verifier);
        taskRestletIndAuthenticator.setNext(TasklistIndependentRestlet);
        router.attach("/tasklist", taskRestletIndEncoder);

        Restlet taskBaseFilterRestlet = new TaskBaseFilterRestlet(access);
        ChallengeAuthenticator taskBaseFilterRestletAuthenticator = new VelnonexRestAuthenticator(RESTComponent.getInstance().getContext().createChildContext(),
                    ChallengeScheme.HTTP_BASIC,
                    "velnonex REST interface");
        Encoder taskBaseFilterRestletEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false, true, getEncoderService());
        taskBaseFilterRestletEncoder.setNext(taskBaseFilterRestletAuthenticator);
        taskBaseFilterRestletAuthenticator.setVerifier(verifier);
        taskBaseFilterRestletAuthenticator.setNext(taskBaseFilterRestlet);
        router.attach("/baseFilterTasks", taskBaseFilterRestletEncoder);

        Restlet tasksFilterRestlet = new TasksFilterRestlet(access);
        ChallengeAuthenticator tasksFilterRestletAuthenticator = new VelnonexRestAuthenticator(RESTComponent.getInstance().getContext().createChildContext(),
                    ChallengeScheme.HTTP_BASIC,
                    "velnonex REST interface");
        Encoder tasksFilterRestletEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false, true, getEncoderService());
        tasksFilterRestletEncoder.setNext(tasksFilterRestletAuthenticator);
        tasksFilterRestletAuthenticator.setVerifier(verifier);
        tasksFilterRestletAuthenticator.setNext(tasksFilterRestlet);
        router.attach("/tasksfilter", tasksFilterRestletEncoder);

        Restlet nextFreeRestlet = new NextFreeRestlet(access);
        ChallengeAuthenticator nextFreeRestletAuthenticator = new VelnonexRestAuthenticator(RESTComponent.getInstance().getContext().createChildContext(),
                    ChallengeScheme.HTTP_BASIC,
                    "velnonex REST interface");
        Encoder nextFreeRestletEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false, true, getEncoderService());
        nextFreeRestletEncoder.setNext(nextFreeRestletAuthenticator);
        nextFreeRestletAuthenticator.setVerifier(verifier);
        nextFreeRestletAuthenticator.setNext(nextFreeRestlet);
        router.attach("/next", nextFreeRestletEncoder);

        Restlet listFromXmlRestlet = new ListRestlet(access);
        ChallengeAuthenticator listFromXmlAuthenticator = new VelnonexRestAuthenticator(RESTComponent.getInstance().getContext().createChildContext(),
                    ChallengeScheme.HTTP_BASIC,
                    "velnonex REST interface");
        Encoder listFromXmlRestletEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false, true, getEncoderService());
        listFromXmlRestletEncoder.setNext(listFromXmlAuthenticator);
        listFromXmlAuthenticator.setVerifier(verifier);
        listFromXmlAuthenticator.setNext(listFromXmlRestlet);
        router.attach("/filtered", listFromXmlRestletEncoder);

        Restlet submitRestlet = new SubmitRestlet(access);
        ChallengeAuthenticator submitRestletAuthenticator = new VelnonexRestAuthenticator(RESTComponent.getInstance().getContext().createChildContext(),
                    ChallengeScheme.HTTP_BASIC,
                    "velnonex REST interface");
        Encoder submitRestletEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false, true, getEncoderService());
        submitRestletEncoder.setNext(submitRestletAuthenticator);
        submitRestletAuthenticator.setVerifier(verifier);
        submitRestletAuthenticator.setNext(submitRestlet);
        router.attach("/submit/{id}", submitRestletEncoder);

        Restlet taskDataRestlet = new TaskDataRestlet(access);
        ChallengeAuthenticator taskDataRestletAuthenticator = new VelnonexRestAuthenticator(RESTComponent.getInstance().getContext().createChildContext(),
                    ChallengeScheme.HTTP_BASIC,
                    "velnonex REST interface");
        Encoder taskDataRestletEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false, true, getEncoderService());
        taskDataRestletEncoder.setNext(taskDataRestletAuthenticator);
        taskDataRestletAuthenticator.setVerifier(verifier);
        taskDataRestletAuthenticator.setNext(taskDataRestlet);
        router.attach("/data/{id}", taskDataRestletEncoder);

        // The delegation handler is built without the TaskAccess, as are the template and widget
        // jump handlers.
        Restlet taskDelegationRestlet = new DelegationRestlet();
        ChallengeAuthenticator taskDelegationRestletAuthenticator = new VelnonexRestAuthenticator(RESTComponent.getInstance().getContext().createChildContext(),
                    ChallengeScheme.HTTP_BASIC,
                    "velnonex REST interface");
        Encoder taskDelegationRestletEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false, true, getEncoderService());
        taskDelegationRestletEncoder.setNext(taskDelegationRestletAuthenticator);
        taskDelegationRestletAuthenticator.setVerifier(verifier);
        taskDelegationRestletAuthenticator.setNext(taskDelegationRestlet);
        router.attach("/delegation/{id}", taskDelegationRestletEncoder);

        Restlet templateRestlet = new TemplateRestlet();
        ChallengeAuthenticator templateRestletAuthenticator = new VelnonexRestAuthenticator(RESTComponent.getInstance().getContext().createChildContext(),
                ChallengeScheme.HTTP_BASIC,
                "velnonex REST interface");
        Encoder templateRestletEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false, true, getEncoderService());
        templateRestletEncoder.setNext(templateRestletAuthenticator);
        templateRestletAuthenticator.setVerifier(verifier);
        templateRestletAuthenticator.setNext(templateRestlet);
        router.attach("/template/{id}", templateRestletEncoder);

        // This handler receives the application itself rather than the TaskAccess, which gives it
        // access to the package-private subscription methods.
        Restlet eventListenerRestlet = new EventListenerRestlet(this);
        ChallengeAuthenticator eventListenerRestletAuthenticator = new VelnonexRestAuthenticator(RESTComponent.getInstance().getContext().createChildContext(),
                ChallengeScheme.HTTP_BASIC,
                "velnonex REST interface");
        Encoder eventListenerRestletEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false, true, getEncoderService());
        eventListenerRestletEncoder.setNext(eventListenerRestletAuthenticator);
        eventListenerRestletAuthenticator.setVerifier(verifier);
        eventListenerRestletAuthenticator.setNext(eventListenerRestlet);
        router.attach("/subscribe/{user}", eventListenerRestletEncoder);

        // Receives both the application, for popUserChangedTasks, and the TaskAccess.
        Restlet changedTasksRestlet = new ChangedTasksRestlet(this, access);
        ChallengeAuthenticator changedTasksRestletAuthenticator = new VelnonexRestAuthenticator(RESTComponent.getInstance().getContext().createChildContext(),
                ChallengeScheme.HTTP_BASIC,
                "velnonex REST interface");
        Encoder changedTasksEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false, true, getEncoderService());
        changedTasksEncoder.setNext(changedTasksRestletAuthenticator);
        changedTasksRestletAuthenticator.setVerifier(verifier);
        changedTasksRestletAuthenticator.setNext(changedTasksRestlet);
        router.attach("/changed/{user}", changedTasksEncoder);

        Restlet adHocRestlet = new AdHocRestlet(access);
        ChallengeAuthenticator adHocRestletAuthenticator = new VelnonexRestAuthenticator(RESTComponent.getInstance().getContext().createChildContext(),
                ChallengeScheme.HTTP_BASIC,
                "velnonex REST interface");
        Encoder adHocEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false, true, getEncoderService());
        adHocEncoder.setNext(adHocRestletAuthenticator);
        adHocRestletAuthenticator.setVerifier(verifier);
        adHocRestletAuthenticator.setNext(adHocRestlet);
        // Both adhoc paths share one chain, with or without a trailing {id}.
        router.attach("/adhoc/{user}", adHocEncoder);
        router.attach("/adhoc/{user}/{id}", adHocEncoder);

        Restlet widgetJumpRestlet = new WidgetJumpRestlet();
        ChallengeAuthenticator widgetJumpRestletAuthenticator = new VelnonexRestAuthenticator(RESTComponent.getInstance().getContext().createChildContext(),
                ChallengeScheme.HTTP_BASIC,
                "velnonex REST interface");
        Encoder widgetJumpEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false, true, getEncoderService());
        widgetJumpEncoder.setNext(widgetJumpRestletAuthenticator);
        widgetJumpRestletAuthenticator.setVerifier(verifier);
        widgetJumpRestletAuthenticator.setNext(widgetJumpRestlet);
        router.attach("/widgets/jump/{widget}/{id}", widgetJumpEncoder);

        Restlet unitsRestlet = new UnitsRestlet(access);
        ChallengeAuthenticator unitsRestletAuthenticator = new VelnonexRestAuthenticator(RESTComponent.getInstance().getContext().createChildContext(),
                ChallengeScheme.HTTP_BASIC,
                "velnonex REST interface");
        Encoder unitsEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false, true, getEncoderService());
        unitsEncoder.setNext(unitsRestletAuthenticator);
        unitsRestletAuthenticator.setVerifier(verifier);
        unitsRestletAuthenticator.setNext(unitsRestlet);
        router.attach("/units/{user}", unitsEncoder);

        // No authenticator on this chain or the form proxy chain: requests reach these handlers
        // without the HTTP Basic check, only with response encoding.
        Restlet widgetsRestlet = new WidgetsRestlet();
        Encoder widgetsEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false, true, getEncoderService());
        widgetsEncoder.setNext(widgetsRestlet);
        router.attach("/widgets/xslt", widgetsEncoder);

        Restlet formRestlet = new TaskResourceRestlet();
        Encoder formEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false, true, getEncoderService());
        formEncoder.setNext(formRestlet);
        router.attach("/formProxyServlet", formEncoder);

        Restlet taskHelpRestlet = new TaskHelpRestlet(access);
        ChallengeAuthenticator taskHelpRestletAuthenticator = new VelnonexRestAuthenticator(RESTComponent.getInstance().getContext().createChildContext(),
                ChallengeScheme.HTTP_BASIC,
                "velnonex REST interface");
        Encoder taskHelpRestletEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false, true, getEncoderService());
        taskHelpRestletEncoder.setNext(taskHelpRestletAuthenticator);
        taskHelpRestletAuthenticator.setVerifier(verifier);
        taskHelpRestletAuthenticator.setNext(taskHelpRestlet);
        router.attach("/help", taskHelpRestletEncoder);

        return router;
    }

    /**
     * Adds a title to the WADL description produced by the base class; the documentation body
     * stays empty.
     */
    @Override
    public ApplicationInfo getApplicationInfo(Request request, Response response) {
        ApplicationInfo result = super.getApplicationInfo(request, response);
        DocumentationInfo docInfo = new DocumentationInfo("");
        docInfo.setTitle("Task management resources");
        result.setDocumentation(docInfo);
        return result;
    }

    /**
     * Refresh the tasklist for BPCportal
     */
    public void sendEventToBPC(String...  eventDetails) {
        // Reads the PortalServer map property; the configured URL is joined directly with the
        // refresh path, so it needs its own trailing slash.
        Request request = new Request();
        MapProperty portalServerMap = (MapProperty) ServerConfiguration.getProperty("PortalServer");
        String apiKey =
                portalServerMap.get(ServerConfiguration.BPCPortalServerApiKey).getStringValue();
        
        // The configured key passes through BPCPortalUtil.getApikey before use; a null result
        // sends the request without key or challenge.
        apiKey = BPCPortalUtil.getApikey(apiKey);
        String processUserUrl =
                portalServerMap.get(ServerConfiguration.BPCPortalServerUrl).getStringValue();
        String requestUri = processUserUrl + "cxf/bpc-interaction/tasks/tasklistrefresh";
        // Optional details fill the query in order id, action, locked; e.g. {"42", "claim"} gives
        // "?id=42&action=claim", and locked is added only with exactly three values, so a fourth
        // value drops it.
        if(eventDetails != null && eventDetails.length > 0){
            requestUri = requestUri + "?id="  + eventDetails[0];
            if(eventDetails.length >= 2){
                requestUri = requestUri + "&action=" + eventDetails[1];
            }
            if(eventDetails.length == 3){
                requestUri = requestUri + "&locked=" + eventDetails[2];
            }
        }
        
        // The key travels in the X-APIKey header alongside an HTTP Basic challenge response that
        // carries no credentials.
        if (apiKey != null) {
            ChallengeResponse authentication = new ChallengeResponse(ChallengeScheme.HTTP_BASIC);
            request.setChallengeResponse(authentication);
            request.getHeaders().add("X-APIKey",apiKey);
        }

        request.setResourceRef(requestUri);
        request.setMethod(Method.GET);
        LocalDateTime start = LocalDateTime.now();
        // Synchronous GET whose response is ignored; only the elapsed milliseconds are traced.
        eventingClient.handle(request);
        Tracer.debugf("TaskRestletApplication sendEventToBPC  , url " + requestUri + " Duration " +  Duration.between(start, LocalDateTime.now()).toMillis() + " ms");
      
    }
  

    /**
     * Clear this instance
     */
    public void destroy() {      
        // Stops the client once; a stop failure is logged, and the field becomes null either way,
        // so a second call does nothing.
        if (eventingClient != null) {
            try {
                eventingClient.stop(); 
            } catch (Exception e) {
                Tracer.error("Exception occurred : " +  e.getMessage()); 
            }
            eventingClient = null;
        }
    }

}
