/*
 * Serves POST requests for form Ajax calls and answers them with HTML bytes; any other method gets
 * 400. handle calls processMessage, which acts only when the workflowName query value is the
 * @@@ISAjaxCall@@@ marker and otherwise returns an empty body. For a marker call, the params value
 * picks a property handler: values starting with webform@@@ go to the webform lookup, and all
 * others go to the task form lookup. The raw request body and that handler then go to
 * IBISTaskAjaxHandler, and its string reply is encoded with the server encoding.
 */
package com.velnonex.ibis.server.rest.task;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.task.TaskAccess;
import com.velnonex.ibis.server.utils.IBISTaskAjaxHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;

public class TaskHelpRestlet extends AbstractTaskRestlet {
    private static final IBISTracer Tracer = IBISTracer.getTracer(TaskRestlet.class);
    private static Logger logger = Logger.getAnonymousLogger();
    public static final String ATATAT = "@@@";
    public static final String ENCODING = "UTF-8";

    public TaskHelpRestlet(TaskAccess access) {
        super(access);
    }

    @Override
    public void handle(Request request, Response response) {
        Tracer.debug("handle()");
        Method method = request.getMethod();
        if (method.equals(Method.POST)) {

            try {
                byte[] result = processMessage(request);
                setEncodedResponse(response, new ByteArrayInputStream(result), MediaType.TEXT_HTML);
            } catch (VelnonexException e) {
                // A failure from processMessage is logged and answered with 500 and no entity.
                logger.log(Level.SEVERE, e.getMessage(), e);
                response.setStatus(Status.SERVER_ERROR_INTERNAL);
            }

        } else {
            response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
        }

    }

    /**
     * Both query values are read from the request URI, not the body. A workflowName other than the
     * marker yields an empty array, and so an empty 200 HTML response.
     */
    public byte[] processMessage(Request request) throws VelnonexException {
        try {
            String workflowName = request.getResourceRef().getQueryAsForm().getFirstValue("workflowName");
            String connectorName = request.getResourceRef().getQueryAsForm().getFirstValue("params");

            if (workflowName.equalsIgnoreCase(ATATAT + "ISAjaxCall" + ATATAT)) {

                return getResponseForISAjaxCall(request, connectorName);

            }
        } catch (UnsupportedEncodingException ex) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("UnsupportedEncodingException caught", ex);
            }
            throw new VelnonexException("", ex);
        } catch (IOException e) {
            // Other I/O failures, such as reading the body, are only logged, and the method falls
            // through to the empty result.
            logger.log(Level.ALL, e.getMessage(), e);
        }
        return new byte[0];
    }

    private byte[] getResponseForISAjaxCall(final Request request, final String connectorName) throws VelnonexException, IOException {
        IBISPropertyHandler propertyHandler = null;
        if (connectorName.startsWith("webform@@@")) {
            // Slashes become the platform file separator before the lookup, because the webform
            // lookup locates the module name by searching for File.separator.
            propertyHandler = getIbisPropertyHandlerForWebform(connectorName.replace("/", File.separator));
        } else {
            propertyHandler = getIbisPropertyHandlerForTaskForm(connectorName);
        }
        // The whole body is read into memory and passed on unchanged; the null argument goes to
        // the handler as is.
        final InputStream inputStream = request.getEntity().getStream();
        final byte[] inputMessageStrings = IOUtils.toByteArray(inputStream);
        return new IBISTaskAjaxHandler().getResponse(propertyHandler, inputMessageStrings, null, connectorName).getBytes(ServerConfiguration.getServerEncoding());
    }

    private IBISPropertyHandler getIbisPropertyHandlerForTaskForm(String connectorName)
            throws VelnonexException {
        // The task id is everything before the first @@@. For example, "T42@@@field" gives taskId
        // "T42"; a value without @@@ fails with the AjaxRequest-2 error.
        final int separatorIndex = connectorName.indexOf(ATATAT);


        if (separatorIndex != -1) {
            String taskId = connectorName.substring(0, separatorIndex);

            return ServerComponentRegistry.getInstance().getTaskGenerator().getPropertyHandlerForModule(taskId);

        } else {
            throw new VelnonexException("Internal Error in AjaxRequest-2:" + connectorName);
        }
    }

    private IBISPropertyHandler getIbisPropertyHandlerForWebform(String connectorName)
            throws VelnonexException {
        final int parenIndex = connectorName.indexOf('(');
        final int separatorIndex = connectorName.indexOf(File.separator);



        // Only the separator is checked here; a missing '(' makes parenIndex -1, and substring
        // then throws StringIndexOutOfBoundsException.
        if (separatorIndex != -1) {

            // The module name runs from six characters after the first separator up to the first
            // '('. For example, with the separator at index 11 and '(' at 21, the substring is
            // 17..21.
            String moduleName = connectorName.substring(separatorIndex + 6, parenIndex);
            return IBISController.getInstance().getPropertyHandlerForModule(moduleName, null, null);

        } else {
            throw new VelnonexException("Internal Error in AjaxRequest-1:" + connectorName);
        }
    }
}
