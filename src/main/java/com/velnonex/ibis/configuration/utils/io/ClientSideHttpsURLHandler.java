/*
 * Supplies client-side handling for https URLs along the same lines as the http handler. A URL
 * matching the current user's server address by protocol, host and port gets a bare connection
 * that opens nothing and reports a null cipher suite and empty certificate arrays. Any other URL
 * gets a connection whose getInputStream asks the server, through downloadFile with type
 * "proxyDownload", to fetch it. That request sends the uri, the thread's default credentials if
 * any, and the key store and trust store settings carried by the connection's socket factory. The
 * reply is buffered fully in memory.
 */
package com.velnonex.ibis.configuration.utils.io;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.server.utils.DefaultAuthenticator;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ssl.validators.CertsProvidingSSLSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public class ClientSideHttpsURLHandler extends URLStreamHandler
{
  private static final IBISTracer Tracer =
      IBISTracer.getTracer ( ClientSideHttpsURLHandler.class );

  /**
   * Property keys for the user name and password in the proxied request.
   */
  private final static String BASIC_AUTH_USERNAME = "Login";
  private final static String BASIC_AUTH_PASSWORD = "Password";
  
  private final static String SSL_KEY_STORE = "sslKeyStore";
  private final static String SSL_KEY_STORE_PASS = "sslKeyStorePass";
  private final static String SSL_TRUST_STORE = "sslTrustStore";
  
  @Override
  public URLConnection openConnection ( URL u ) throws IOException
  {
    if ( isVelnonexServerURL ( u ) )
    {
      // connect opens nothing here, so there is no session to describe; the TLS accessors return
      // null or empty arrays instead of throwing.
      return new HttpsURLConnection ( u )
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

        @Override
        public String getCipherSuite ()
        {
          return null;
        }

        @Override
        public Certificate[] getLocalCertificates ()
        {
          return new Certificate[ 0 ];
        }

        @Override
        public Certificate[] getServerCertificates ()
            throws SSLPeerUnverifiedException
        {
          return new Certificate[ 0 ];
        }
      };
    } else
    {
      return new HttpsURLConnectionViaVelnonexServer ( u );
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

  private static class HttpsURLConnectionViaVelnonexServer extends
      HttpsURLConnection
  {
    /**
     * Unlike the http variant, connect performs no usage check and does nothing.
     */
    @Override
    public void connect () throws IOException
    {
    }

    protected HttpsURLConnectionViaVelnonexServer ( URL u ) throws IOException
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
    public String getCipherSuite ()
    {
      return null;
    }

    @Override
    public Certificate[] getLocalCertificates ()
    {
      return new Certificate[ 0 ];
    }

    @Override
    public Certificate[] getServerCertificates ()
        throws SSLPeerUnverifiedException
    {
      return new Certificate[ 0 ];
    }

    @Override
    public InputStream getInputStream () throws IOException
    {
      InputStream inputStream = null;
      try
      {
        FastByteArrayOutputStream out = new FastByteArrayOutputStream ();
        IBISPropertyHandler proxyPropertyHandler = new IBISPropertyHandler ();
        // uri is always set; Login and Password are set only when DefaultAuthenticator has
        // credentials for the current thread.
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
        // SSL settings are forwarded only when the connection's socket factory is a
        // CertsProvidingSSLSocketFactory. Each of its three properties is copied only if present,
        // so the server fetch can use the same key store, key store password and trust store.
        SSLSocketFactory socketFactory = getSSLSocketFactory ();
        if ( socketFactory instanceof CertsProvidingSSLSocketFactory )
        {
          CertsProvidingSSLSocketFactory sslSocketFactory =
              (CertsProvidingSSLSocketFactory) getSSLSocketFactory ();
          if ( sslSocketFactory.getKeyStoreProperty () != null )
            proxyPropertyHandler.setProperty ( sslSocketFactory
                .getKeyStoreProperty () );
          
          if ( sslSocketFactory.getTrustStoreProperty () != null )
            proxyPropertyHandler.setProperty ( sslSocketFactory
                .getTrustStoreProperty () );
          
          if ( sslSocketFactory.getKeyStorePassProperty () != null )
            proxyPropertyHandler.setProperty ( sslSocketFactory
                .getKeyStorePassProperty () );
        }

        // The serialized property set is passed as the file name argument; the whole response
        // lands in out before a stream over it is returned.
        IBISClient.getInstance ().downloadFile ( CurrentUser.getName (),
            proxyPropertyHandler.saveToString (), "proxyDownload", out );
        inputStream = out.getInputStream ();
      } catch ( VelnonexException ex )
      {
        // A VelnonexException from the server call is logged and rethrown as an IOException with
        // it as cause.
        Tracer.debug ( "Velnonex exception", ex );
        throw new IOException ( ex );
      }
      return inputStream;

    }

  }

}
