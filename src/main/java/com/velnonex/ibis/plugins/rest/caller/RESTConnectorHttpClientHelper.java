/*
 * Restlet HTTP client connector that builds each call through the standard HttpClientHelper. For
 * HTTPS connections it wraps the socket factory in an SNI-enabled one that carries the request's
 * host. handle has the adapter turn the Restlet request into a call, which in Restlet goes through
 * create, and then commit it. Any exception becomes an internal connector error status on the
 * response. The adapter is built from a pluggable factory on first use and is then shared by all
 * later calls.
 */
package com.velnonex.ibis.plugins.rest.caller;

import com.velnonex.ibis.plugins.http.SNIEnabledSocketFactory;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import javax.net.ssl.HttpsURLConnection;

import org.restlet.Client;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Protocol;
import org.restlet.data.Status;
import org.restlet.engine.adapter.ClientAdapter;
import org.restlet.engine.adapter.ClientCall;
import org.restlet.engine.connector.HttpClientHelper;
import org.restlet.engine.connector.HttpUrlConnectionCall;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A customized instance of HttpClientHelper.
 * Reasons for customization:
 * <ul>
 * <li>Use own ClientAdapter.</li>
 * <li>Ensure that the host name is set in the HTTP client SSL Socket for
 * Server Name Indication (SNI).</li>
 * </ul>
 */
public class RESTConnectorHttpClientHelper extends HttpClientHelper
{
  /**
   * Holds the lazily created adapter. updateAndGet may run the factory more than once when threads
   * race, but only one result is stored.
   */
  private final AtomicReference<ClientAdapter> adapter = new AtomicReference<>();
  private final Function<Context, ClientAdapter> adapterFactory;
  private final Logger logger = LoggerFactory.getLogger(RESTConnectorHttpClientHelper.class);

  public RESTConnectorHttpClientHelper(Client client)
  {
    // The default factory builds a plain ClientAdapter from the helper's context.
    this(client, ClientAdapter::new);
  }

  public RESTConnectorHttpClientHelper(Client client, Function<Context, ClientAdapter> adapterFactory)
  {
    super(client);
    // A null factory fails at construction rather than on the first request.
    this.adapterFactory = Objects.requireNonNull(adapterFactory, "Adapter factory must not be null");
  }

  public static RESTConnectorHttpClientHelper createDefault()
  {
    return new RESTConnectorHttpClientHelper(new Client(Protocol.HTTP));
  }

  @Override
  public ClientCall create(Request request) {
    // The cast relies on the parent returning an HttpUrlConnectionCall; any other call type throws
    // ClassCastException.
    HttpUrlConnectionCall clientCall = (HttpUrlConnectionCall) super.create(request);
    if  (clientCall.getConnection() instanceof HttpsURLConnection)
    {
      HttpsURLConnection connection = (HttpsURLConnection) clientCall.getConnection();
      // The SNI name is taken from the host of the request URL, so it matches the host being
      // contacted.
      String hostName = request.getResourceRef().getHostDomain();
      // The connection's existing factory is wrapped rather than replaced, so its configuration
      // stays underneath.
      connection.setSSLSocketFactory(new SNIEnabledSocketFactory(connection.getSSLSocketFactory(), hostName));
    }
    return clientCall;
  }
  
  @Override
  public void handle(Request request, Response response) {
    try
    {
      ClientCall clientCall = getAdapter().toSpecific(this, request);
      getAdapter().commit(clientCall, request, response);
    }
    catch (Exception e)
    {
      logger.error("Error while handling an HTTP client call", e);
      // Failures are not rethrown; callers see them only through the response status and its
      // attached exception.
      response.setStatus(Status.CONNECTOR_ERROR_INTERNAL, e);
    }
  }

  public ClientAdapter getAdapter()
  {
    // The first call captures the context current at that moment; every later call returns that
    // same stored adapter.
    return adapter.updateAndGet(existing -> Objects.requireNonNullElseGet(existing, 
            () -> adapterFactory.apply(getContext())));
  }
}
