/*
 * Finds the active listener connector modules whose configured URL is connected to a given
 * WebSocket session and sends them to that session as a JSON list. It then waits for the reply
 * that carries the same request id and logs whether the push succeeded. A call to pushListeners
 * builds a small connector model and a random request id, then calls sendListenersToSession. That
 * method puts a placeholder message under the id in the static WebSocketMessageCache, sends the
 * packaged list and waits for the reply. validateResponse then reads the reply's attributes, and
 * the finally block removes the cache entry. Modules are chosen by walking the workflow engine's
 * active workflows down to each module's properties and session check.
 */
package com.velnonex.ibis.plugins.iguasu.handler;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.plugins.iguasu.model.IGUASUConnectorModel;
import com.velnonex.ibis.plugins.iguasu.model.IGUASUMessage;
import com.velnonex.ibis.plugins.iguasu.ui.IGUASUConnectorWizardPanel;
import com.velnonex.ibis.plugins.iguasu.websocket.connection.session.WebSocketSessionCache;
import com.velnonex.ibis.plugins.iguasu.websocket.connection.session.handler.WebSocketSessionHandler;
import com.velnonex.ibis.plugins.iguasu.websocket.message.IGUASUAttributeValidator;
import com.velnonex.ibis.plugins.iguasu.websocket.message.WebSocketMessageCache;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.ws.rs.core.Response;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.common.WebSocketSession;

/**
 * The type Iguasu listener handler.
 */
public class IGUASUListenerHandler {


    private static final IBISTracer TRACER = IBISTracer.getTracer(IGUASUListenerHandler.class);
    /**
     * JSON keys for each module entry built in getIGUASUPluginArray; id and name both carry the
     * module name.
     */
    private static final String IGUASU_PLUGIN_ID = "id";

    private static final String IGUASU_PLUGIN_NAME = "name";
    private static final String IGUASU_PLUGIN_DESCRIPTION = "description";

    /**
     * Key of the top-level JSON array returned by getActiveIGUASUPlugin.
     */
    private static final String IGUASU_PLUGIN_INSTANCES = "instances";
    /**
     * Log suffix; the leading comma separates it from the instance URL it follows.
     */
    private static final String REQUEST_ID = ",  request id= ";




    /**
     * Packages the listener JSON together with the request id into the bytes sent over the socket.
     */
    private final FlowFilePackageHandler packageHandler;


    public IGUASUListenerHandler(FlowFilePackageHandler packageHandler) {
        this.packageHandler = packageHandler;
    }

    /**
     * Bundle resolved relative to IGUASUConnectorWizardPanel; read only through getLangString.
     */
    private final ResourceManager resourceManager = ResourceManager.getInstance(IGUASUConnectorWizardPanel.class, "bundle");

    /**
     * The model carries only the URL and the timeout settings, which later feed the wait for the
     * reply and the log messages.
     */
    private IGUASUConnectorModel getIguasuConnectorModel(String url) {
        IBISPropertyHandler propertyHandler = new IBISPropertyHandler();
        propertyHandler.setProperty("IguasuURL", url);
        propertyHandler.setProperty("Timeout", true);
        propertyHandler.setProperty("TimeoutInterval", 10);

        return new IGUASUConnectorModel(propertyHandler);
    }

    /**
     * Push listeners to IGUASU. This takes the URL of the IGUASU executor and uses the active
     * session from the {@link WebSocketSessionCache} to get the session.
     *
     * @param url Websocket URL of IGUASU where listeners should be pushed.
     */
    public void pushListeners(String url) {
        // Looks up the cached session future for this URL; the overload below does the work.
        Future<Session> sessionFuture = WebSocketSessionCache.getSessionFromCache(url);

        pushListeners(sessionFuture, url);
    }

    /**
     * Push listeners to IGUASU executor.
     *
     * @param sessionFuture Active session.
     * @param url           Websocket URL of IGUASU.
     */
    public void pushListeners(Future<Session> sessionFuture, String url) {
        TRACER.debug("Start of VELNONEX callable handler -> pushListeners");
        IGUASUConnectorModel model = getIguasuConnectorModel(url);
        // A fresh random id per call keys this request's entry in the shared message cache, so
        // concurrent pushes do not read each other's replies.
        String requestId = UUID.randomUUID().toString();
        try {
            // Blocks until the session is available; a failed connect surfaces here as
            // ExecutionException and is caught below.
            Session session = sessionFuture.get();
            // Casts to Jetty's WebSocketSession to read the URI the session was opened to; here it
            // is only used in log text.
            URI sessionURL = ((WebSocketSession) session).getCoreSession().getRequestURI();

            IGUASUMessage message = sendListenersToSession(model, session, requestId);

            boolean isSuccess = validateResponse(message, sessionURL.toString(), requestId);
            if (!isSuccess) {
                TRACER.error("Unable to send VELNONEX active listener to IGUASU instance"
                        + model.getIguasuURL());
            }
        } catch (IOException | ExecutionException ex) {
            TRACER.error("Error while sending VELNONEX active listener to IGUASU instance"
                    + model.getIguasuURL(), ex);
        } catch (InterruptedException ex) {
            TRACER.error("Error while sending VELNONEX active listener to IGUASU instance"
                    + model.getIguasuURL(), ex);
            // Restores the interrupt flag cleared by catching InterruptedException, so callers can
            // still see it.
            Thread.currentThread().interrupt();
        } finally {
            // Runs on every path, so the cache entry for this id is not left behind after success,
            // failure or interruption.
            WebSocketMessageCache.removeFromMessageCache(requestId);
        }
    }

    /**
     * Send listeners to session.
     *
     * @param model     IGUASU connector model.
     * @param session   Active session.
     * @param requestId Unique request id.
     * @return IGUASU message received.
     * @throws IOException Exception if unable to send WS message.
     */
    IGUASUMessage sendListenersToSession(IGUASUConnectorModel model, Session session,
                                         String requestId) throws IOException {
        // A null or closed session sends nothing and only logs; the cache lookup at the end still
        // runs.
        if (session != null && session.isOpen()) {
            // The placeholder has empty attributes, an empty body and its received flag set to
            // false; validateResponse treats a message whose flag is still false as no response.
            WebSocketMessageCache.addToMessageCache(requestId,
                    new IGUASUMessage(new HashMap<>(), new byte[0], false));

            URI sessionURL = ((WebSocketSession) session).getCoreSession().getRequestURI();
            // Builds the listener JSON for modules connected to this session's URI, packages it
            // with the request id and sends it as a binary frame.
            session.getRemote().sendBytes(packageHandler.packageListeners(getActiveIGUASUPlugin(sessionURL), requestId));
            TRACER.debug("Waiting for the response with request id : " + requestId);
            // Waits for the reply using the model's timeout settings; the result is then read back
            // from the cache by id.
            new WebSocketMessageCache().waitForIGUASUResponse(requestId, model);
        } else {
            TRACER.error("Session not available. Unable to push listeners to " +
                    " IGUASU instance " + model.getIguasuURL() + REQUEST_ID + requestId);
        }

        return WebSocketMessageCache.getMessage(requestId);
    }

    /**
     * Validate the response received from IGUASU.
     *
     * @param message   IGUASU message.
     * @param url       URL to which VELNONEX is connected.
     * @param requestId Unique request id.
     * @return True if push listener succeeded. False otherwise.
     */
    private boolean validateResponse(IGUASUMessage message, String url, String requestId) {

        // Stays false unless a valid reply carries status 200.
        boolean isSuccess = false;
        Map<String, String> attributes = message.getAttributes();
        if (message.isResponseReceived()) {

            // Only after the validator accepts the attributes is hybrid.response parsed as an
            // integer.
            if (new IGUASUAttributeValidator().isValidPushListenerResponse(attributes)) {
                int responseCode = Integer.parseInt(attributes.get("hybrid.response"));

                // Example: hybrid.response "200" gives true; "409" logs an id conflict; any other
                // code, such as "500", logs the generic error; hybrid.error defaults to an empty
                // string in both failure logs.
                if (Response.Status.OK.getStatusCode() == responseCode) {
                    isSuccess = true;
                    TRACER.info("Successfully pushed listeners to IGUASU." + " requestId: " + requestId);
                } else if (Response.Status.CONFLICT.getStatusCode() == responseCode) {

                    String errorMessage = attributes.getOrDefault("hybrid.error", "");

                    TRACER.error("Unable to push listeners due to id conflict. Please report bug."
                            + " IGUASU instance=" + url + ", request id=" + requestId
                            + ", response code=" + responseCode
                            + ", error=" + errorMessage);

                } else {
                    String errorMessage = attributes.getOrDefault("hybrid.error", "");
                    TRACER.error("Unable to push listeners to IGUASU instance " + url
                            + ", request id=" + requestId + ", response code=" + responseCode
                            + ", error=" + errorMessage);
                }
            } else {
                TRACER.warn("The message sent does not follow Virtimo's Hybrid Cloud Protocol." +
                        "Please report this error. requestId: " + requestId);
            }

        } else {
            TRACER.error("Unable to get response from IGUASU instance " + url + REQUEST_ID +
                    requestId);

            TRACER.error("Unable to push listeners to IGUASU instance " + url + REQUEST_ID +
                    requestId);
        }

        return isSuccess;
    }

    /**
     * Get active IGUASU plugin from the velnonex server.
     *
     * @return Active listener String.
     */

    public String getActiveIGUASUPlugin(URI sessionURL) {

        // Result shape, e.g. {"instances":[{"id":"ModA","name":"ModA","description":"..."}]}; with
        // no matching modules it is {"instances":[]}.
        JsonObject pluginJsonObject = new JsonObject();

        TRACER.debug("Get all IGUASU module available in the Velnonex ");

        JsonArray jsonArray = getIGUASUPluginArray(sessionURL);

        pluginJsonObject.add(IGUASU_PLUGIN_INSTANCES, jsonArray);

        return pluginJsonObject.toString();
    }

    private JsonArray getIGUASUPluginArray(URI sessionURL) {
        JsonArray jsonArray = new JsonArray();

        Set<GlobalModuleData> activePlugin = getActiveIGUASUListeners(sessionURL);
        // HashSet iteration order is unspecified, so the array order may differ between calls.
        for (GlobalModuleData globalModuleData : activePlugin) {
            JsonObject jsonObjectProp = new JsonObject();
            jsonObjectProp.addProperty(IGUASU_PLUGIN_ID, globalModuleData.getModuleNameObject().getName());
            jsonObjectProp.addProperty(IGUASU_PLUGIN_NAME, globalModuleData.getModuleNameObject().getName());
            jsonObjectProp.addProperty(IGUASU_PLUGIN_DESCRIPTION, globalModuleData.getComment());

            jsonArray.add(jsonObjectProp);
        }
        return jsonArray;
    }

    /**
     * Gets active listeners.
     *
     * @return Collection of active listeners.
     */
    public Set<GlobalModuleData> getActiveIGUASUListeners(URI sessionURL) {
        // A HashSet keeps a module that appears in several workflows once, as far as
        // GlobalModuleData's equality allows.
        Set<GlobalModuleData> iguasuListeners = new HashSet<>();
        Collection<WorkflowData> workflowList = getWorkflowEngine().getAllActiveOrHeadWorkflows();

        for (WorkflowData workflowData : workflowList) {
            // The engine also returns head versions; only workflows flagged active are scanned.
            if (workflowData.getIsActive()) {
                checkActiveIguasuListenerModulesInEachActiveWorkflow(sessionURL, iguasuListeners, workflowData);
            }
        }

        return iguasuListeners;
    }

    private void checkActiveIguasuListenerModulesInEachActiveWorkflow(URI sessionURL, Set<GlobalModuleData> iguasuListeners,
                                                                      WorkflowData workflowData) {
        for (WorkflowModuleData moduleData : workflowData.getModuleList()) {

            GlobalModuleData globalModuleData = moduleData.getGlobalModuleData();

            // The plugin name must match exactly, and the module must be both a listener connector
            // and active.
            if (globalModuleData.getPluginName().equals("IGUASU Connector") &&
                    globalModuleData.getIsListenerConnector() && globalModuleData.getIsActive()) {

                // May return null; the next method skips the module in that case.
                IBISPropertyHandler iguasuModuleProperties = getWorkflowEngine().getPropertyHandlerForModule(globalModuleData);

                checkActiveIguasuListenerModule(sessionURL, iguasuListeners, globalModuleData, iguasuModuleProperties);
            }

        }
    }

    private void checkActiveIguasuListenerModule(URI sessionURL,
                                                 Set<GlobalModuleData> iguasuListeners,
                                                 GlobalModuleData globalModuleData, IBISPropertyHandler iguasuModuleProperties) {
        WebSocketSessionHandler webSocketSessionHandler = new WebSocketSessionHandler();

        if (iguasuModuleProperties != null) {
            IGUASUConnectorModel model = new IGUASUConnectorModel(iguasuModuleProperties);

            URI iguasuUrl = model.getIguasuURL();

            // only modules with trust and key material that are connected to this session count
            try {
                // Needs trust material (a store or an alias) and key material (a store or an
                // alias), and the module's URL must be connected to this session. Any exception
                // while checking is logged and the module is skipped, so one badly configured
                // module does not stop the scan.
                if ((StringUtil.isSet(model.getTruststore()) || StringUtil.isSet(model.getTrustStoreAlias())) && (StringUtil.isSet(model.getKeystore()) || StringUtil.isSet(model.getKeystoreAlias())) &&
                        globalModuleData.getIsActive() && webSocketSessionHandler.isConnectedToSession(iguasuUrl, sessionURL)) {
                    iguasuListeners.add(globalModuleData);
                }
            } catch (Exception e) {
                TRACER.info("Module not configured properly.. Ignoring...");
            }
        }
    }

    /**
     * Fetched from the registry on each call rather than held in a field.
     */
    private IBISWorkflowEngine getWorkflowEngine() {
        return ServerComponentRegistry.getInstance().getWorkflowEngine();
    }


    /**
     * Looks up a localized text by key in the bundle loaded above.
     */
    protected String getLangString(String i18nKey) {
        return resourceManager.getString(i18nKey);
    }
}
