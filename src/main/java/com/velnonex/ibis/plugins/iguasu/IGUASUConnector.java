/*
 * Runs a remote IGUASU flow as a connector step and asks the IGUASU server for its callable flows,
 * turning failures into an IGUASUConnectorException that carries a language key. execute checks
 * the stream arrays and builds the connector model from the first property stream and a variable
 * set from the second. It hands the first input stream to the flow execution handler, then writes
 * the returned bytes to the first output stream and the variables as XML to the second property
 * output stream. ExecutionException failures are sorted by cause and message text into SSL,
 * unknown-host, connection-refused or generic keys, both here and in getCallableFlowsFromIGUASU.
 * getActiveKeys reports which keystore and truststore entries the module's SSL settings use.
 */
package com.velnonex.ibis.plugins.iguasu;

import com.velnonex.ibis.plugins.I_IBIS_KeymanagerInterface;
import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.iguasu.handler.IGUASUFlowExecutionHandler;
import com.velnonex.ibis.plugins.iguasu.handler.IGUASUFlowHandler;
import com.velnonex.ibis.plugins.iguasu.handler.IGUASUTestConnectionHandler;
import com.velnonex.ibis.plugins.iguasu.model.IGUASUConnectorModel;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLException;

public class IGUASUConnector implements I_IBIS_SC_PluginInterface, I_IBIS_KeymanagerInterface {

  /**
   * the logger
   */
  private static final IBISTracer TRACER = IBISTracer.getTracer(IGUASUConnector.class);
  /**
   * Log prefixes shared by the catch blocks, which append the flow name and the server URL.
   */
  private static final String ERROR_WHILE_EXECUTING_IGUASU_FLOW = "Error while executing IGUASU flow ";
  private static final String FROM = " from ";
  private static final String ERROR_WHILE_GETTING_IGUASU_CALLABLE_FLOWS_OF =
      "Error while getting IGUASU callable flows of ";

  @Override
  public void execute(InputStream[] inputMessages, InputStream[] propertyMessages,
      OutputStream[] outputMessages, OutputStream[] propertyOutputMessages)
      throws IGUASUConnectorException {
    TRACER.debug("execute: ");
    // Runs first so that a missing property or output stream fails with its own key before any
    // array element is read.
    validateInput(propertyMessages, outputMessages);
    //create the connector model
    IBISPropertyHandler moduleProperties = new IBISPropertyHandler(propertyMessages[0]);
    IGUASUConnectorModel model = new IGUASUConnectorModel(moduleProperties);
    IBISPropertyHandler variables = new IBISPropertyHandler(propertyMessages[1]);
    try {
      // execute the flow
      byte[] outputMessage = new IGUASUFlowExecutionHandler().execute(inputMessages[0], model, variables);
      // The flow output is written before the variables, so an IOException from either stream is
      // reported as a flow execution error.
      outputMessages[0].write(outputMessage);
      variables.writeAsXml(propertyOutputMessages[1]);
    } catch (IOException e) {
      TRACER.error(ERROR_WHILE_EXECUTING_IGUASU_FLOW + model.getIguasuCallableFlowName() + FROM + model.getIguasuURL(),
          e);
      throw new IGUASUConnectorException("IGUASUConnector.error.flow.execution", e);
    } catch (ExecutionException e) {
      TRACER.error(ERROR_WHILE_EXECUTING_IGUASU_FLOW + model.getIguasuCallableFlowName() + FROM + model.getIguasuURL(),
          e);
      // The SSL cause is tested before the message checks, so a handshake failure gets the SSL key
      // even if its message also names a connect problem.
      if (e.getCause() instanceof SSLException) {
        throw new IGUASUConnectorException("IGAUSUConnector.error.ssl.error", e);
      }
      // client connection to IGUASU server problems are usually wrapped as ExecutionException
      if (e.getMessage().contains("UnknownHostException") || e.getMessage().contains("Name or service not known")) {
        throw new IGUASUConnectorException("Error.UnknownHostException", e);
      }
      if (e.getMessage().contains("ConnectException") || e.getMessage().contains("Connection refused")) {
        throw new IGUASUConnectorException("Error.serverConnectException", e);
      }

      throw new IGUASUConnectorException("IGUASUConnector.error.flow.execution", e);
    } catch (InterruptedException e) {
      TRACER.error(ERROR_WHILE_EXECUTING_IGUASU_FLOW + model.getIguasuCallableFlowName() + FROM + model.getIguasuURL(),
          e);
      // Restores the interrupt status so that callers further up the stack can still see the
      // interruption.
      Thread.currentThread().interrupt();
      throw new IGUASUConnectorException("Error.InterruptedException", e);
    }
  }

  /**
   * This method validates if the necessary input arrays for sucessful execution have been provided.
   *
   * @param propertyMessages
   *          the property input arrays
   * @param outputMessages
   *          the message output arrays
   * @throws IGUASUConnectorException
   *           if had missing values
   */
  private static void validateInput(InputStream[] propertyMessages, OutputStream[] outputMessages)
      throws IGUASUConnectorException {
    if (propertyMessages == null || propertyMessages.length == 0 || propertyMessages[0] == null) {
      throw new IGUASUConnectorException("MissingPropertyMessage");
    }
    if (outputMessages == null || outputMessages.length == 0 || outputMessages[0] == null) {
      throw new IGUASUConnectorException("MissingOutputMessage");
    }
  }

  /**
   * Returns what IGUASUFlowHandler.getIguasuListeners gives for the model. Errors are classified
   * as in execute, and a VelnonexException is also caught, with its message reused as the new
   * error key.
   */
  public String getCallableFlowsFromIGUASU(IGUASUConnectorModel model) throws IGUASUConnectorException {
    try {
      return new IGUASUFlowHandler().getIguasuListeners(model);
    } catch (IOException ex) {
      TRACER.error(ERROR_WHILE_GETTING_IGUASU_CALLABLE_FLOWS_OF + model.getIguasuURL(),
          ex);
      throw new IGUASUConnectorException("IGUASUConnector.error.getCallableFlows", ex);
    } catch (ExecutionException ex) {
      TRACER.error(ERROR_WHILE_GETTING_IGUASU_CALLABLE_FLOWS_OF + model.getIguasuURL(),
          ex);
      if (ex.getCause() instanceof SSLException) {
        throw new IGUASUConnectorException("IGAUSUConnector.error.ssl.error", ex);
      }
      if (ex.getMessage().contains("UnknownHostException") || ex.getMessage().contains("Name or service not known")) {
        throw new IGUASUConnectorException("Error.UnknownHostException", ex);
      }
      if (ex.getMessage().contains("ConnectException") || ex.getMessage().contains("Connection refused")) {
        throw new IGUASUConnectorException("Error.serverConnectException", ex);
      }
      throw new IGUASUConnectorException("IGUASUConnector.error.getCallableFlows", ex);
    } catch (InterruptedException ex) {
      TRACER.error(ERROR_WHILE_GETTING_IGUASU_CALLABLE_FLOWS_OF + model.getIguasuURL(),
          ex);
      Thread.currentThread().interrupt();
      throw new IGUASUConnectorException("Error.InterruptedException", ex);
    } catch (VelnonexException e) {
      throw new IGUASUConnectorException(e.getMessage());
    }
  }

  @Override
  public void testConnection(IBISPluginPropertyHandler propertyHandler) throws IGUASUConnectorException {
    new IGUASUTestConnectionHandler().testConnection(new IGUASUConnectorModel(propertyHandler));
  }

  @Override
  public String getSystemConnectionIdentifier(String moduleId, String moduleName,
      IBISPluginPropertyHandler propertyHandler) throws IGUASUConnectorException {
    return null;
  }

  @Override
  public List<Key> getActiveKeys(IBISPluginPropertyHandler modulePropertyHandler) {
    // Stays empty when the handler is null, so callers always get a list back.
    List<Key> myKeys = new ArrayList<>();
    if (modulePropertyHandler != null) {
      final IGUASUConnectorModel model = new IGUASUConnectorModel(modulePropertyHandler);
      final String requestURI = model.getIguasuURL().toString();
      // A truststore key is reported only when server authentication is on, its option is not
      // "aliasText" and a truststore is set; the client keystore check below follows the same
      // rule.
      if (model.isServerAuth() && !"aliasText".equals(model.getServerAuthOption())
          && StringUtil.isSet(model.getTruststore())) {
        myKeys.add(new Key("SSLTrustStore",
            "SSlTrustStorePass", requestURI));
      }
      if (model.isClientAuth() && !"aliasText".equals(model.getClientAuthOption())
          && StringUtil.isSet(model.getKeystore())) {
        myKeys.add(new Key("SSLKeyStore",
            "SSLKeyStorePass", requestURI));
      }

      TRACER.debug("getActiveKeys: myKeys.size = " + myKeys.size());
    }
    return myKeys;
  }
}
