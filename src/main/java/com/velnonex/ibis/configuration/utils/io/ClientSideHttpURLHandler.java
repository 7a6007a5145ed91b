/*
 * Supplies client-side handling for http URLs. openConnection compares each URL with the current
 * user's server address. A matching URL gets a bare connection whose connect and disconnect do
 * nothing. Any other URL gets a connection that asks the server, through IBISClient.downloadFile
 * with the type "proxyDownload", to fetch the address on the client's behalf, sending along the
 * calling thread's default server credentials. The proxied response is buffered fully in memory
 * before a stream over it is returned.
 */
package com.velnonex.ibis.configuration.utils.io;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.portal.PortalController;
import com.velnonex.ibis.server.utils.DefaultAuthenticator;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class ClientSideHttpURLHandler extends URLStreamHandler
{
  private static final IBISTracer Tracer =
      IBISTracer.getTracer ( ClientSideHttpURLHandler.class );

  private final static String BASIC_AUTH_USERNAME = "Login";
  private final static String BASIC_AUTH_PASSWORD = "Password";

  @Override
  public URLConnection openConnection ( URL u ) throws IOException
  {
    // Only an exact protocol, host and port match counts as the server; every other URL is
    // proxied, as is every URL when the server address cannot be parsed.
    if ( isVelnonexServerURL ( u ) )
    {
      return new HttpURLConnection ( u )
      {

        @Override
        public void connect () throws IOException
        {
        }

        @Override
        public void disconnect ()
        {

        }

        @Override
        public boolean usingProxy ()
        {
          return false;
        }
      };
    } else
    {
      return new HttpURLConnectionViaVelnonexServer ( u );
    }
  }

  private boolean isVelnonexServerURL ( URL u )
  {
    try
    {
      URL serverUrl = new URL ( CurrentUser.getUrl () );
      return serverUrl.getProtocol ().equals ( u.getProtocol () )
          && serverUrl.getHost ().equals ( u.getHost () )
          && serverUrl.getPort () == u.getPort ();
    } catch ( MalformedURLException e )
    {
      return false;
    }
  }

  private static class HttpURLConnectionViaVelnonexServer extends
      HttpURLConnection
  {

    protected HttpURLConnectionViaVelnonexServer ( URL u )
    {
      super ( u );
    }

    @Override
    public void disconnect ()
    {
      // nothing to do
    }

    @Override
    public boolean usingProxy ()
    {
      return false;
    }

    @Override
    public void connect () throws IOException
    {
      // The proxied connection may only be used once the configuration suite or the portal
      // controller exists; getInputStream does not call connect, so this check applies only when a
      // caller calls connect.
      if ( !IBISConfigurationSuite.isInstantiated ()
          && !PortalController.isControllerCreated () )
      {
        throw new IOException ( "Illegal usage of ClientSideHttpURLHandler" );
      }
    }

    @Override
    public InputStream getInputStream () throws IOException
    {
      InputStream inputStream = null;
      try
      {
        FastByteArrayOutputStream out = new FastByteArrayOutputStream ();
        IBISPropertyHandler proxyPropertyHandler = new IBISPropertyHandler ();
        // The request is a property set: uri is the target address, and Login and Password are
        // added only when the thread has default credentials. Its serialized text is passed where
        // downloadFile expects a file name.
        proxyPropertyHandler.setProperty ( "uri", url.toString (), "String" );
        PasswordAuthentication passwordAuthentication =
            DefaultAuthenticator.getInstance ()
                .getThreadDefaultServerCredentials ();
        if ( passwordAuthentication != null )
        {
          proxyPropertyHandler.setProperty ( BASIC_AUTH_USERNAME,
              passwordAuthentication.getUserName (), "String" );
          proxyPropertyHandler.setProperty ( BASIC_AUTH_PASSWORD,
              String.valueOf ( passwordAuthentication.getPassword () ),
              "Password" );
        }

        IBISClient.getInstance ().downloadFile ( CurrentUser.getName (),
            proxyPropertyHandler.saveToString (), "proxyDownload", out );
        inputStream = out.getInputStream ();
      } catch ( VelnonexException ex )
      {
        // Server failures reach callers as an IOException with the original exception as cause.
        Tracer.debug ( "Velnonex exception", ex );
        throw new IOException ( ex );
      }
      return inputStream;

    }

  }

}
