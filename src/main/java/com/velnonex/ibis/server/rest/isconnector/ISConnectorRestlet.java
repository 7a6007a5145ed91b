/*
 * Serves remote connector calls over HTTP, with handle splitting requests by method. A GET of type
 * validateWorkflow checks that a workflow and module exist and that the request's credentials
 * match the module's configured login. A POST of type workflowExecute runs the same check, then
 * decodes XStream-serialised attachments, runs the workflow's input module with the first message,
 * and returns the result and output variables as an XStream-serialised attachment list. Other
 * types get 501 and other methods get 405, while any exception thrown inside is caught in handle
 * and answered as 500 with its message. The controller and module registry are either passed in or
 * taken from their singletons.
 */
package com.velnonex.ibis.server.rest.isconnector;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.plugins.inubitis.remote.ISConnectorOutputHandler;
import com.velnonex.ibis.plugins.reflection.generator.utils.XStreamUtil;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.cxf.jaxrs.ext.multipart.ContentDisposition;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.security.SecretVerifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ISConnectorRestlet extends AbstractVelnonexRestlet
{
   private final Logger logger = LoggerFactory.getLogger(ISConnectorRestlet.class);

   /**
    * ALIAS, LOGIN and PWD are the property keys in the module configuration that authenticate
    * reads.
    */
   public static final String ALIAS = "Alias";

   public static final String LOGIN = "Login";

   public static final String PWD = "Password";

   public static final String AUTHENTICATION_ERROR = "Authentication failed. Please check the username and password.";

   public static final String FUNCTIONALITY_IS_NOT_IMPLEMENTED = "This functionality is not implemented.";

   public static final String RESPONSE_MESSAGE = "responseMessage";

   public static final String OUTPUT_VARIABLES = "outputVariables";

   public static final String ATTACHMENT = "attachment";

   private final IBISController ibisController;

   private final ServerModules serverModules;

   public ISConnectorRestlet()
   {
      ibisController = IBISController.getInstance();
      serverModules = ServerModules.getInstance();
   }

   public ISConnectorRestlet(IBISController ibisController, ServerModules serverModules)
   {
      this.ibisController = ibisController;
      this.serverModules = serverModules;
   }

   @Override
   public void handle(Request request, Response response)
   {
      try {
         final Method method = request.getMethod();
         if (method.equals(Method.GET)) {
            handleGet(request, response);
         } else if (method.equals(Method.POST)) {
            handlePost(request, response);
         } else {
            logger.error("Method not allowed : {}", method);
            response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
            response.setEntity("Method not allowed.", MediaType.TEXT_PLAIN);
         }
      } catch (Exception e) {
         logger.error("Error while remote connector execution : ", e);
         response.setStatus(Status.SERVER_ERROR_INTERNAL, e);
         response.setEntity("Error while remote connector execution : " + e.getMessage(), MediaType.TEXT_PLAIN);
      }
   }

   private void handlePost(Request request, Response response) throws IOException, VelnonexException
   {
      logger.debug("handlePost : {}", request.getMethod().getUri());
      // The body is read as a URL-encoded form, and getFirstValue takes the first occurrence when
      // a field repeats.
      final Form input = new Form(request.getEntity());
      final String type = input.getFirstValue("type");
      if ("workflowExecute".equals(type)) {
         final String workflowName = input.getFirstValue("workflowName");
         final String moduleName = input.getFirstValue("moduleName");
         // A missing or non-numeric inputMessageSize throws NumberFormatException here, which
         // handle turns into a 500 before any credentials are checked.
         final int inputMessageSize = Integer.parseInt(input.getFirstValue("inputMessageSize"));
         final String inputMessages = input.getFirstValue("inputMessages");
         final String variables = input.getFirstValue("variables");
         // Credentials are checked before the attachments are decoded, so a request that fails the
         // check gets 401 without its payload being deserialised.
         if (isValidISConnector(request, workflowName, moduleName)) {
            final InputStream[] inputStream = new InputStream[inputMessageSize];

            handleAttachments(inputMessageSize, inputMessages, inputStream);

            final WorkflowData wData = ibisController.getWorkflowEngine().getWorkflowData(workflowName);
            final WorkflowModuleData inputConnector = IBISWorkflowEngine
                  .getFirstMatchingModule(wData, moduleName);
            final IBISPropertyHandler workflowSystemProperties = getWorkflowSystemProperties(variables);
            // Only the first decoded stream is processed, and it runs under the connector module's
            // user; the same property handler object is read afterwards by getAttachments for the
            // output variables.
            final byte[] resultByteArray = ibisController.processMessage(inputConnector.getUser(), workflowName,
                  moduleName, inputStream[0].readAllBytes(), null, true, workflowSystemProperties);

            final List<Attachment> attachmentList = getAttachments(resultByteArray, workflowSystemProperties);

            // The body is the XStream serialisation of the attachment list, labelled with the
            // multipart/form-data media type.
            response.setEntity(XStreamUtil.getSerializedObjectWithStaxDriver(attachmentList),
                  MediaType.MULTIPART_FORM_DATA);
            response.setStatus(Status.SUCCESS_OK);
            logger.debug("IS Connector workflowExecute is successful");
         } else {
            logger.error(AUTHENTICATION_ERROR);
            response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
            response.setEntity(AUTHENTICATION_ERROR, MediaType.TEXT_PLAIN);
         }
      } else {
         logger.error("Functionality is not implemented.");
         response.setStatus(Status.SERVER_ERROR_NOT_IMPLEMENTED);
         response.setEntity(FUNCTIONALITY_IS_NOT_IMPLEMENTED, MediaType.TEXT_PLAIN);
      }
   }

   private List<Attachment> getAttachments(byte[] resultByteArray,
         IBISPropertyHandler workflowSystemProperties)
   {
      // Order matters: element 0 is the response message and element 1 holds the output variables,
      // named RESPONSE_MESSAGE and OUTPUT_VARIABLES.
      final List<Attachment> attachmentList = new LinkedList<Attachment>();
      final Attachment responseMessage = new Attachment(RESPONSE_MESSAGE,
            new ByteArrayInputStream(resultByteArray),
            new ContentDisposition(ATTACHMENT));
      attachmentList.add(responseMessage);

      final ISConnectorOutputHandler outputHandler = new ISConnectorOutputHandler();
      // Hidden and system variables are stripped before the variables are sent back, so only the
      // remaining workflow variables reach the caller.
      final IBISPropertyHandler outputVariables = outputHandler
            .removeHiddenAndSystemVariables(workflowSystemProperties);
      final Attachment outputVariablesAttachment = new Attachment(OUTPUT_VARIABLES,
            outputVariables.getInputStream(),
            new ContentDisposition(ATTACHMENT));
      attachmentList.add(outputVariablesAttachment);
      return attachmentList;
   }

   private IBISPropertyHandler getWorkflowSystemProperties(String variables)
   {
      // When the variables text is present it is read into the handler; otherwise an empty handler
      // is used, so the workflow still receives a container.
      if (StringUtil.isSet(variables)) {
         return new IBISPropertyHandler(new StringReader(variables));
      } else {
         return new IBISPropertyHandler();
      }
   }

   @SuppressWarnings({ "unchecked", "cast" })
   private void handleAttachments(int inputMessageSize, String inputMessages, final InputStream[] inputStream)
         throws IOException, VelnonexException
   {
      final List<Attachment> attachments = new LinkedList<Attachment>();
      try {
         // The cast is only checked for Collection at run time, so a payload that does not
         // deserialise to a collection fails here and is rethrown as VelnonexException, like any
         // other decode error.
         final Collection<Attachment> getAttachments = (Collection<Attachment>) XStreamUtil
               .getDeserializedObjectWithStaxDriver(inputMessages);
         attachments.addAll(getAttachments);
      } catch (Exception e) {
         throw new VelnonexException("Error while reading input messages.", e);
      }
      // Exactly inputMessageSize streams are read, in list order; for example, size 2 takes
      // attachments 0 and 1, and a list shorter than the size makes get throw, which handle
      // answers with 500.
      for (int i = 0; i < inputMessageSize; i++) {
         inputStream[i] = attachments.get(i).getDataHandler().getInputStream();
      }
   }

   private void handleGet(Request request, Response response)
   {
      logger.debug("handleGet : {}", request.getMethod().getUri());
      // For GET, the type and names come from the query string, for example
      // type=validateWorkflow&workflowName=W&moduleName=M.
      final String type = request.getResourceRef().getQueryAsForm().getFirstValue("type");
      if ("validateWorkflow".equals(type)) {
         final String workflowName = request.getResourceRef().getQueryAsForm().getFirstValue("workflowName");
         final String moduleName = request.getResourceRef().getQueryAsForm().getFirstValue("moduleName");
         // A missing workflow, a missing module, a wrong plugin and wrong credentials all give the
         // same 401 answer.
         if (isValidISConnector(request, workflowName, moduleName)) {
            response.setStatus(Status.SUCCESS_OK);
            response.setEntity("Workflow test successful: Workflow " + workflowName + " and module " + moduleName
                  + " were found.", MediaType.TEXT_PLAIN);
         } else {
            logger.error(AUTHENTICATION_ERROR);
            response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
            response.setEntity(AUTHENTICATION_ERROR, MediaType.TEXT_PLAIN);
         }
      } else {
         logger.error(FUNCTIONALITY_IS_NOT_IMPLEMENTED);
         response.setStatus(Status.SERVER_ERROR_NOT_IMPLEMENTED);
         response.setEntity(FUNCTIONALITY_IS_NOT_IMPLEMENTED, MediaType.TEXT_PLAIN);
      }

   }

   private boolean isValidISConnector(Request request, String workflowName, String moduleName)
   {
      // Credentials come from the request's challenge response; both the identifier and the secret
      // must be non-empty before any lookup succeeds.
      final String identifier = request.getChallengeResponse().getIdentifier();
      final char[] secret = request.getChallengeResponse().getSecret();
      final WorkflowData wData = ibisController.getWorkflowEngine().getWorkflowData(workflowName);
      boolean isAuthenticated = false;
      // Checks run in order: the workflow must exist, the first matching module must have the
      // expected plugin name, and only then is the module configuration loaded for the credential
      // check.
      if ((null != wData) && StringUtil.isSet(identifier) && isSet(secret)) {
         final WorkflowModuleData inputConnector = IBISWorkflowEngine.getFirstMatchingModule(wData, moduleName);
         if ((null != inputConnector) && "velnonex IS Connector".equals(inputConnector.getPluginName())) {
            final ModuleData isConnector = serverModules.getModuleData(moduleName, "head");
            // The module's property handler holds the login settings that authenticate compares
            // against.
            final IBISPropertyHandler properties = serverModules.getModulePropertyHandler(isConnector);
            isAuthenticated = authenticate(identifier, secret, properties);
         }
      }
      return isAuthenticated;
   }

   private boolean authenticate(String identifier, char[] secret, IBISPropertyHandler properties)
   {
      boolean isAuthenticated = false;
      String moduleLoginName = "";
      String moduleLoginPassword = "";
      // When IsAliasSelected is true and Alias is non-empty, the login comes from the password
      // manager entry for that alias, with its stored password deciphered; otherwise the plain
      // Login and Password properties are used. If the alias has no entry, both values stay empty,
      // and because the identifier is non-empty the check fails.
      if (properties.getBoolProperty("IsAliasSelected") && StringUtil.isSet(properties.getProperty(ALIAS))) {
         final String alias = properties.getProperty(ALIAS, "");
         final PasswordManagerData pmData = ServerComponentRegistry.getInstance().getDataFacade()
               .getConfigurationDataFacade().getPasswordDataFromAlias(alias);
         if (pmData != null) {
            moduleLoginName = pmData.getUserName();
            moduleLoginPassword = PropertyHelper.decipherPassword(pmData.getPassword());
         }
      } else {
         moduleLoginName = properties.getProperty(LOGIN);
         moduleLoginPassword = properties.getProperty(PWD);
      }
      // SecretVerifier.compare compares the two character arrays, so both the user name and the
      // secret must match exactly.
      if (identifier.equals(moduleLoginName) && SecretVerifier.compare(secret, moduleLoginPassword.toCharArray())) {
         isAuthenticated = true;
      }
      return isAuthenticated;
   }

   private boolean isSet(char[] value)
   {
      // Null and zero-length arrays both count as unset.
      return ((null != value) && (value.length != 0));
   }

}
