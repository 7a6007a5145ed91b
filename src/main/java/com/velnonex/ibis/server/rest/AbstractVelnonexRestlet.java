/*
 * Base Restlet offering shared request handling to subclasses. getUserContext derives the caller's
 * ProcessUserContext from several sources: the configured process user server type, query
 * parameters, route attributes, headers and the basic-auth principal. The error helpers turn
 * exceptions into 500 or 504 statuses, with a timestamped reason phrase for Velnonex exceptions.
 * setTaskData patches one node of a task: it writes the task to XML, edits the dom4j document
 * through an XPath and reads a new Task back, then runs follow-up actions for date and lock
 * changes. Apart from constants no state is kept, so the methods can be called in any order.
 */
package com.velnonex.ibis.server.rest;

import com.velnonex.ibis.processUser.ProcessUserContext;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.task.Task;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.MediaType;
import org.restlet.data.Parameter;
import org.restlet.data.Status;
import org.restlet.ext.jaxb.JaxbRepresentation;
import org.restlet.representation.InputRepresentation;
import org.xml.sax.SAXException;

/**
 *         The basic restlet for all others, defines some protected
 *         methods to use by the subclasses
 */
public class AbstractVelnonexRestlet extends Restlet {

    public static final String PARAM_START = "start";
    public static final String PARAM_COUNT = "count";
    public static final String PARAM_LANG = "lang";
    public static final String PARAM_CLIENT = "client";
    public static final String PARAM_OWNER_ID = "ownerId";
    public static final String PARAM_USER_ID = "userid";
    public static final String PARAM_ROLE_NAME = "rolename";
    public static final String PARAM_USER_TYPE = "type";

    public static final String PARAM_INFO_TASK = "com.velnonex.infoTask";

    public static final String PARAM_PROCESS_ID = "com.velnonex.processID";

    /**
     * Principal names with this prefix are treated as Velnonex users, and the prefix is stripped
     * before the context is built, so __velnonex_IS_abc becomes abc.
     */
    public static final String VELNONEX_USER_PREFIX = "__velnonex_IS_";

    public static final String PARAM_GETDETAIL = "getDetail";

    public static final String FALSE = "false";

    protected boolean isVelnonexUser(String user) {
        return user.startsWith(VELNONEX_USER_PREFIX);
    }

    /**
     * Uses the first matching source. With server type ProcessUserBPC or ProcessUserKeyCloak and a
     * userType other than processEngineUser, the user comes from a header or the URI. Otherwise,
     * with portal=standalone and a user query parameter, that user is taken with an empty tenant
     * and the Velnonex flag set. Otherwise the basic-auth principal is used, with the client
     * parameter as tenant. Returns null when none of these applies.
     */
    protected ProcessUserContext getUserContext(Request request) {
        ProcessUserContext userContext = null;
        boolean isProcessEngineUser = checkForProcessEngineUser(request);
        boolean isStandalonePortalUser = checkStandalonePortalUser(request);
        if ((ServerConfiguration.getProcessUserServerType().equals("ProcessUserBPC")
                || ServerConfiguration.getProcessUserServerType().equals("ProcessUserKeyCloak"))
                && (!isProcessEngineUser)) {
            userContext = getProcessUserContextForBPC(request);
        } else if (isStandalonePortalUser && getParameterValue(request, "portal") != null
                && request.getResourceRef().getQueryAsForm().getFirst("user") != null) {
            // Reaching this branch needs portal=standalone exactly, because the non-null check
            // excludes the missing parameter that checkStandalonePortalUser also accepts.
            String user = request.getResourceRef().getQueryAsForm().getFirstValue("user");
            userContext = getUserContextByBasicAuth("", user, true);
        } else if (request != null && request.getChallengeResponse() != null
                && request.getChallengeResponse().getPrincipal() != null) {
            String user = request.getChallengeResponse().getPrincipal().getName();
            String tenant = getParameterValue(request, PARAM_CLIENT);

            boolean isVelnonexUser = false;
            // The technical portal user is replaced by the real user named in the request, while
            // the prefixed form is stripped and flagged instead.
            if (isVelnonexTechnicalUser(user)) {
                user = getUserContextForTechnicalUser(request, user);
            } else if (isVelnonexUser(user)) {
                isVelnonexUser = true;
                user = user.substring(VELNONEX_USER_PREFIX.length());
            }
            userContext = getUserContextByBasicAuth(tenant, user, isVelnonexUser);
        }
        return userContext;
    }

    /**
     * Prepares the user context from the principal of the request only,
     * regardless of the configured process user server type.
     * 
     * @returns user context (tenent, userName, process user type)
     */
    protected ProcessUserContext getProcessEngineUserContext(Request request) {
        // Without a principal the user is empty; the tenant is always null here.
        String user = "";
        if (request != null && request.getChallengeResponse() != null
                && request.getChallengeResponse().getPrincipal() != null) {
            user = request.getChallengeResponse().getPrincipal().getName();
        }
        return getUserContextByBasicAuth(null, user, isVelnonexUser(user));
    }

    /**
     * Requires a real user from the route attribute or the user query parameter unless
     * authorization=external is given. In that external case, when no user is given, the technical
     * user name is returned unchanged.
     */
    private String getUserContextForTechnicalUser(Request request, String user) {
        String userParam = getUserFromRequestURI(request);
        if (userParam == null && request.getResourceRef() != null &&
                !"external".equals(request.getResourceRef().getQueryAsForm().getFirstValue("authorization"))) {
            // if velnonex user wants to use the rest service for integration purpose, query parameter
            // "authorization" (can be found in query part of resource reference) has to be set to "external"
            // this makes it possible to differ from portal requests where the technical user is used as well
            throw new RuntimeException(
                    "If you log in with the internal technical user, you need to give the real user with the request!");
        }
        if (StringUtil.isSet(userParam)) {
            user = userParam;
        }
        return user;
    }

    private ProcessUserContext getProcessUserContextForBPC(Request request) {
        // Looks up the user header first, then the route attribute, then the user query parameter;
        // only the user name is set on the context.
        String user = request.getHeaders().getFirstValue("user");
        if (StringUtil.isNotSet(user)) {
            user = getUserFromRequestURI(request);
        }
        ProcessUserContext userContext = new ProcessUserContext();
        userContext.setUserName(user);
        return userContext;
    }

    /**
     * Checks the query parameter "userType" of the REST request.
     * Returns true if the parameter is missing or set to "processEngineUser", otherwise false.
     */
    protected boolean checkForProcessEngineUser(Request request) {
        String paramUserAuthType = "userType";
        String processEngineUser = "processEngineUser";
        boolean isProcessEngineUser = false;
        // A userType parameter with an empty value counts as not a process engine user.
        Parameter parameter = request.getResourceRef().getQueryAsForm().getFirst(paramUserAuthType);
        if (null == parameter ||
                StringUtil.isSet(parameter.getValue()) && parameter.getValue().equals(processEngineUser)) {
            isProcessEngineUser = true;
        }
        return isProcessEngineUser;
    }

    /**
     * Checks for the "portal" parameter which is requested from standalone portals behind reverse proxies.
     * 
     * @param request
     * @return true standalone portal parameter is set or when there is no parameter
     */
    protected boolean checkStandalonePortalUser(Request request) {
        String paramUserAuthType = "portal";
        String isStandalone = "standalone";
        boolean isStandalonePortalUser = false;
        // Same rule as checkForProcessEngineUser: a missing portal parameter or the value
        // standalone gives true, and any other value, including an empty one, gives false.
        Parameter parameter = request.getResourceRef().getQueryAsForm().getFirst(paramUserAuthType);
        if (null == parameter ||
                StringUtil.isSet(parameter.getValue()) && parameter.getValue().equals(isStandalone)) {
            isStandalonePortalUser = true;
        }
        return isStandalonePortalUser;
    }

    /**
     * Creates the user context for the given tenant and user.
     * 
     * @param String tenant
     * @param String userId
     * @param boolean isVelnonexUser
     * @returns user context (tenent, userName, process user type)
     */

    private ProcessUserContext getUserContextByBasicAuth(String tenant, String user, boolean isVelnonexUser) {
        String userName = user;
        // The third constructor argument is always null here.
        return new ProcessUserContext(tenant, userName, null, isVelnonexUser);
    }

    protected String getUserFromRequestURI(Request request) {
        // A route template variable named user takes precedence over the query parameter of the
        // same name; the result is null when neither exists.
        String user = (String) request.getAttributes().get("user");
        if (user == null) {
            user = request.getResourceRef().getQueryAsForm().getFirstValue("user");
        }
        return user;
    }

    protected boolean isVelnonexTechnicalUser(String user) {
        // Exact, case-sensitive match against the fixed technical portal user name.
        return "velnonexISPortalUser@@@intern".equals(user);
    }

    protected void handleException(Throwable e, Response response) {
        // A VelnonexException gets the timestamped message built from the current response status
        // code. Any other throwable sets 500, with the formatted message as both reason phrase and
        // description.
        String message = new VelnonexException().parseAndFormatMessageForLog(e.getMessage());

        if (e instanceof VelnonexException) {
            showCustomErrorMessage(response, e, response.getStatus().getCode());
        } else {
            response.setStatus(new Status(Status.SERVER_ERROR_INTERNAL.getCode(), message), message);
        }
    }

    protected void setEncodedResponse(Response response, InputStream inputStream, MediaType mediaType) {
        response.setEntity(new InputRepresentation(inputStream, mediaType));
    }

    protected void encodeJaxb(Response response, Object o) {
        JaxbRepresentation<Object> representation = new JaxbRepresentation<Object>(o);
        response.setEntity(representation);
    }

    protected String getParameterValue(Request request, String parameter) {
        // Returns the value of the first query parameter with that exact, case-sensitive name, or
        // null when it is absent.
        Parameter param = request.getResourceRef().getQueryAsForm().getFirst(parameter);
        return param != null ? param.getValue() : null;
    }

    /**
     * This method is used to change status message of response to prepare custom status message.
     * Status message format has specified as follows,
     * statuscode + custome error message + system timestamp.
     * 
     * For example (without any space) :
     * IF statuscode = 500
     * statusmessage = " Internal server Error 500 ! for more details Please look at velnonex system log
     * at time stamp : 2014-02-20 11:59:43 "
     * 
     * @param Response response
     * @param Throwable e
     * @param int statuscode
     */

    protected void showCustomErrorMessage(Response response, Throwable e, int statuscode) {
        // The resulting status code is always 500; the given code appears only in the reason
        // phrase, and 200 is reported there as 500. For example, 404 gives "Internal server Error
        // 404 ! ... at time stamp : " followed by the current time. The exception message, or a
        // default text, becomes the description.
        Date date = new Date();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strDate = dateFormat.format(date);
        String message;
        if (statuscode == 200) {
            message = "Internal server Error " + 500 + " ! for more details " +
                    "Please look at velnonex system log at time stamp : " + strDate;
        } else {
            message = "Internal server Error " + statuscode + " ! for more details "
                    + "Please look at velnonex system log at time stamp : " + strDate;

        }
        response.setStatus(new Status(Status.SERVER_ERROR_INTERNAL.getCode(), message),
                prepareErrorMessage(e));
    }

    protected void customExceptionHandler(Exception e, Response response) {
        // Walks the cause chain and stops at the first TimeoutException, setting 504 with the
        // outer exception's message. Without one, the status is left unchanged.
        Throwable err = e;
        while (err != null) {
            if (err instanceof TimeoutException) {
                response.setStatus(Status.SERVER_ERROR_GATEWAY_TIMEOUT, e.getMessage());
                break;
            }
            err = err.getCause();
        }
    }

    private String prepareErrorMessage(Throwable err) {
        // A null throwable or an empty message falls back to the generic text.
        if (err != null && !StringUtil.isNotSet(err.getMessage())) {
            return err.getMessage();
        }
        return "Internal Server Error";
    }

    /**
     * Updates the given path in the task. If the value is <code>null</code>
     * or empty, the text of the node is cleared.
     * 
     * @param task
     * @param path
     *            e.g. / description
     * @param value
     * @throws VelnonexException
     */
    protected Task setTaskData(Task task, String path, String value) throws VelnonexException {
        // The task is serialized and parsed into a dom4j document so that any XPath can address
        // its fields; the edit happens on this parsed copy.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        task.write(output);

        Document document = getDocument(new ByteArrayInputStream(output.toByteArray()));

        // find node
        Node node = document.getRootElement().selectSingleNode(path);
        // A missing node is created only for attribute paths; other paths that match nothing fall
        // through and return null.
        if (node == null) {
            // create attribute or adopt to a xml node
            int idxAt = path.lastIndexOf('@');
            if (idxAt >= 0) {
                // compute root node 
                Element parent;
                // The character before the @ is dropped along with it, so data/@flag selects data
                // as the parent and adds the attribute flag; a path starting with @ uses the root
                // element.
                if (idxAt > 0) {
                    // check for existing parent node
                    parent = (Element) document.selectSingleNode(path.substring(0, idxAt - 1));
                } else {
                    parent = document.getRootElement();
                }
                // An empty value does not create the attribute, and the parent element becomes the
                // edited node instead.
                if (StringUtil.isSet(value)) {
                    // add attribute
                    node = parent.addAttribute(path.substring(idxAt + 1), value);
                } else {
                    // can not delete non existent attribute
                    node = parent;
                }
            }
        }
        if (node != null) {
            if (!StringUtil.isSet(value)) {
                node.setText("");
            } else {
                node.setText(value);
            }
            // The node name decides the follow-up action; for an attribute path this is the
            // attribute name.
            doUpdateActions(task.getId(), node, value);
            // keep version
            int version = task.getVersion();

            // The result is a new Task read from the patched document, and the version taken
            // before the edit is reapplied after reading.
            Task patchedTask = new Task();
            patchedTask.read(XmlUtil.documentToInputStream(document));
            patchedTask.setVersion(version);

            cleanLockProperties(patchedTask, node.getName(), value);

            return patchedTask;
        }
        // Null means the path matched nothing and no attribute was created.
        return null;
    }

    public static Document getDocument(InputStream inputStream) throws VelnonexException {
        SAXReader reader = new SAXReader();
        Document doc;
        try {
            // Rejecting any DOCTYPE declaration stops DTD and external entity processing. Parse
            // failures surface as a VelnonexException carrying the cause's toString.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = reader.read(inputStream);
        } catch (DocumentException | SAXException e) {
            throw new VelnonexException(e.toString());
        }
        return doc;
    }

    /**
     * Executes the actions on period changes of a task.
     * 
     * @param id
     * @param node
     * @param value
     * @throws VelnonexException
     */
    protected void doUpdateActions(String id, Node node, String value) throws VelnonexException {
        // Only nodes named creation or expiration reach the task generator, which receives the raw
        // new value; other names do nothing.
        String name = node.getName();
        if (name.equals("creation")) {
            // apply new timeouts for task
            ServerComponentRegistry.getInstance().getTaskGenerator().setTimeoutForTask(id, value);
        } else if (name.equals("expiration")) {
            // apply new start date for task
            ServerComponentRegistry.getInstance().getTaskGenerator().setStartDateForTask(id, value);
        }
    }

    /**
     * Clean the lock properties of the task if they are not needed anymore.
     * 
     * @param task
     * @param nodeName
     * @param value
     */
    protected void cleanLockProperties(Task task, String nodeName, String value) {
        // Clearing the locked node also resets the execute user, popup flag and lock value on the
        // patched task. Setting it, or changing any other node, leaves them alone.
        if (nodeName.equals("locked") && !StringUtil.isSet(value)) {
            task.setExecuteUser(null);
            task.setPopup(false);
            task.setLocked(null);
        }
    }

    protected void setCssScriptParam(Request request, Response response, Map<String, String> propertiesMap) {
        // Parameter names match case-insensitively. A missing parameter defaults to true and
        // present values are lowercased, so includeCSS=FALSE yields false.
        Parameter includeCssParam = request.getResourceRef().getQueryAsForm()
                .getFirst("includecss", Boolean.TRUE);
        String includeCss = includeCssParam != null ? includeCssParam.getValue().toLowerCase() : "true";
        Parameter includeScriptParam = request.getResourceRef().getQueryAsForm()
                .getFirst("includescript", Boolean.TRUE);
        String includeScript = includeScriptParam != null ? includeScriptParam.getValue().toLowerCase() : "true";

        // Additionally include this information in the header
        response.getHeaders().add("includeCss", includeCss);
        response.getHeaders().add("includeScript", includeScript);
        propertiesMap.put("includeCss", includeCss);
        propertiesMap.put("includeScript", includeScript);
    }
}
