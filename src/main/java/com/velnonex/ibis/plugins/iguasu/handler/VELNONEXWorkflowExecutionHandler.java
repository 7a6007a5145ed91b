/*
 * Runs an incoming IGUASU message through the workflow bound to the listener named in its
 * "hybrid.listener" attribute, then answers on the same websocket session. The message attributes
 * are copied into a plugin property handler that serves as the workflow's system properties. After
 * processing, the workflow variables in that handler are copied back into the attributes and the
 * result bytes are sent as an OK response. Before processing, checkIfWorkflowAndConnectorExists
 * confirms four things: the workflow exists (a tagged version is tried first), the listener module
 * sits in it, it is an IGUASU Connector, and its configured IGUASU URL belongs to this session. An
 * IGUASUConnectorException is answered with a 404 and a fixed text, and any other caught
 * VelnonexException with a 500.
 */
package com.velnonex.ibis.plugins.iguasu.handler;

import com.velnonex.ibis.plugins.iguasu.IGUASUConnectorException;
import com.velnonex.ibis.plugins.iguasu.model.IGUASUConnectorModel;
import com.velnonex.ibis.plugins.iguasu.websocket.connection.session.handler.WebSocketSessionHandler;
import com.velnonex.ibis.plugins.iguasu.websocket.message.IGUASUAttributeValidator;
import com.velnonex.ibis.plugins.iguasu.websocket.message.IGUASUResponseHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.net.URI;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.common.WebSocketSession;

/**
 * Handler to execute a workflow with attached IGUASU Message
 */
public class VELNONEXWorkflowExecutionHandler {

    private static final IBISTracer TRACER = IBISTracer.getTracer(VELNONEXWorkflowExecutionHandler.class);
    /**
     * Message key shared by three failures: no module registered under the listener name, the
     * module not found in any workflow, and the connector not being connected to the calling
     * session.
     */
    private static final String ERROR_CONNECTOR_MISSING = "Error.MissingConnectorWithName";

    /**
     * This Method executes the Received IGUASU Message and the attributes of the received Message as a workflow.
     * The current session is needed to send the response
     * It is validated if a - iGUASU connector with the name from hybrid.listener exists and if it is connected with this socket.
     *
     * @param input      is the payload which will be used in the workflow
     * @param attributes are attached to the IGUASU workflow
     * @param session    the current websocket session
     */
    public void executeWorkflow(final byte[] input, final Map<String, String> attributes, final Session session) {
        try {
            // The listener id is also the module name that every lookup below uses.
            final String listener = attributes.get("hybrid.listener");
            IBISPropertyHandler workflowSystemProperties = new IBISPluginPropertyHandler();

            URI sessionURL = null;
            // sessionURL stays null without a session; otherwise the Jetty session's request URI
            // is taken so it can be compared with the connector's IGUASU URL.
            if (session != null) {
                sessionURL = ((WebSocketSession) session).getCoreSession().getRequestURI();
            }

            // copy all attributes to the properties
            new IGUASUVariableHandler().copyAttributesToPropertyHandler(attributes, workflowSystemProperties);

            IBISWorkflowEngine workflowEngine = IBISController.getInstance().getWorkflowEngine();
            // A listener name with no registered module data is reported through the
            // IGUASUConnectorException path as a 404.
            GlobalModuleData globalModuleData = workflowEngine.getModuleData(listener);
            if (null == globalModuleData) {
                throw new IGUASUConnectorException(ERROR_CONNECTOR_MISSING, listener);
            }

            TRACER.debug("executeWorkflow() : " + globalModuleData.getWorkflowName());
            // Validation runs before processMessage, so the workflow is never started for a
            // listener that fails these checks.
            checkIfWorkflowAndConnectorExists(globalModuleData.getUser(), globalModuleData.getWorkflowName(), listener, sessionURL);

            // workflowSystemProperties is handed to the workflow and is read again afterwards, so
            // variables the workflow sets there come back as response attributes.
            final byte[] resultByteArray = IBISController.getInstance()
                    .processMessage(globalModuleData.getUser(), globalModuleData.getWorkflowName(), listener,
                            input, null, true, workflowSystemProperties);

            // copy all response variables back to the response as attributes
            new IGUASUVariableHandler().copyVariablesToAttributes(workflowSystemProperties, attributes);
            // Forbidden attributes are stripped on the success path and both error paths, so each
            // response this method sends has had them removed.
            new IGUASUAttributeValidator().removeForbiddenAttributesFromWFExecutionResponse(attributes);

            new IGUASUResponseHandler().sendOKResponse(session, attributes, resultByteArray);
        } catch (IGUASUConnectorException ex) {
            TRACER.error("Error while executing workflow", ex);
            // The listener id is read from the attributes again because the local listener
            // variable is out of scope in the catch block.
            String errorMessage = "There is no listener available with the following listener id: " + attributes.get("hybrid.listener") + ". It " +
                    "may be that the listener does not exist or that it is currently not running.";
            new IGUASUAttributeValidator().removeForbiddenAttributesFromWFExecutionResponse(attributes);
            new IGUASUErrorHandler().sendError(session, attributes, Response.Status.NOT_FOUND.getStatusCode(), errorMessage);
        } catch (VelnonexException ex) {
            // Any other VelnonexException becomes a 500 that carries the exception message.
            new IGUASUAttributeValidator().removeForbiddenAttributesFromWFExecutionResponse(attributes);
            new IGUASUErrorHandler().sendError(session, attributes, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ex.getMessage());
        }
    }

    /**
     * Check that workflow & connector exists
     */
    private void checkIfWorkflowAndConnectorExists(final String userName, final String workflowName, final String moduleName, URI sessionURL) throws IGUASUConnectorException {
        IBISController ibisControllerInstance = IBISController.getInstance();
        // The active tag for the workflow's user or user group selects a tagged workflow version
        // when one exists.
        String tagName = ibisControllerInstance.getTaggingEngine().getActiveTagForUserOrUserGroup(userName);
        WorkflowData wData = null;
        if (StringUtils.isNotBlank(tagName)) {
            wData = ibisControllerInstance.getWorkflowEngine().getWorkflowDataForTag(workflowName, tagName);
        }
        // Falls back to the untagged workflow when the tag is blank or no workflow exists for that
        // tag.
        if (wData == null) {
            wData = ibisControllerInstance.getWorkflowEngine().getWorkflowData(workflowName);
        }
        if (wData == null) {
            throw new IGUASUConnectorException("Error.MissingWorkflowWithName", workflowName);
        }
        // Only the first module in the workflow whose name matches is checked.
        WorkflowModuleData inputConnector = IBISWorkflowEngine.getFirstMatchingModule(wData, moduleName);

        if (inputConnector == null) {
            // Distinguishes two cases: a module absent from every workflow gets
            // MissingConnectorWithName, while one that exists elsewhere but not in this workflow
            // gets MissingConnectorInWF.
            WorkflowModuleData mData = IBISController.getInstance().getWorkflowEngine().getModuleFromWorkflow(moduleName);

            if (mData == null) {
                throw new IGUASUConnectorException(ERROR_CONNECTOR_MISSING, moduleName);
            }

            throw new IGUASUConnectorException("Error.MissingConnectorInWF", moduleName, workflowName);
        }

        // The plugin name must equal this exact literal.
        if (!"IGUASU Connector".equals(inputConnector.getPluginName())) {
            throw new IGUASUConnectorException("Error.NotIGUASUConnector", moduleName);
        }

        ModelDataFacade modelDataFacade = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
        // Stored module properties are loaded and wrapped in a connector model only to read the
        // configured IGUASU URL.
        IBISPropertyHandler iguasuModuleProperties = modelDataFacade.getModuleProperties(inputConnector.getGlobalModuleData().getModuleNameObject());
        URI iguasuUrl = new IGUASUConnectorModel(iguasuModuleProperties).getIguasuURL();

        // The session check compares the configured IGUASU URL with the request URI taken from the
        // session; a mismatch is reported with the same missing-connector key.
        if (!new WebSocketSessionHandler().isConnectedToSession(iguasuUrl, sessionURL)) {
            throw new IGUASUConnectorException(ERROR_CONNECTOR_MISSING, moduleName);
        }
    }

}
