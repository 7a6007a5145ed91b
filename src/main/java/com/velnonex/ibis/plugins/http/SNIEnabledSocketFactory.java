/*
 * Wraps an existing SSLSocketFactory so that every SSL socket it creates carries one fixed SNI
 * host name. Cipher suite queries and socket creation are delegated to the wrapped factory. Each
 * resulting socket is cast to SSLSocket, and its server name list is replaced with the host name
 * given at construction, whatever host the caller connects to.
 */
package com.velnonex.ibis.plugins.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SNIEnabledSocketFactory extends SSLSocketFactory {
  SSLSocketFactory wrappedFactory;

  private final String hostName;

  public SNIEnabledSocketFactory(SSLSocketFactory sslSocketFactory, String hostName) {
    this.wrappedFactory = sslSocketFactory;
    this.hostName = hostName;
  }

  @Override
  public String[] getDefaultCipherSuites() {
    return wrappedFactory.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return wrappedFactory.getSupportedCipherSuites();
  }

  @Override
  public Socket createSocket(Socket plainSocket, String host, int port, boolean autoClose)
      throws IOException {

    // The host argument only picks the connection target; the SNI name sent in the handshake is
    // still hostName, so connecting by IP address still sends that name.
    SSLSocket socket = (SSLSocket) wrappedFactory.createSocket(plainSocket, host, port, autoClose);
    return addNSIHostName(socket);
  }

  @Override
  public Socket createSocket(Socket plainSocket, InputStream inputStream, boolean autoClose)
      throws IOException {
    SSLSocket socket = (SSLSocket) wrappedFactory.createSocket(plainSocket, inputStream, autoClose);
    return addNSIHostName(socket);
  }

  @Override
  public Socket createSocket() throws IOException {
    // The socket is not yet connected, so the SNI name set here takes effect at the later
    // handshake.
    SSLSocket socket = (SSLSocket) wrappedFactory.createSocket();
    return addNSIHostName(socket);
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException {
    SSLSocket socket = (SSLSocket) wrappedFactory.createSocket(host, port);
    return addNSIHostName(socket);
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
      throws IOException {
    SSLSocket socket = (SSLSocket) wrappedFactory.createSocket(host, port, localHost, localPort);
    return addNSIHostName(socket);

  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
    SSLSocket socket = (SSLSocket) wrappedFactory.createSocket(host, port);
    return addNSIHostName(socket);
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
      int localPort) throws IOException {
    SSLSocket socket =
        (SSLSocket) wrappedFactory.createSocket(address, port, localAddress, localPort);
    return addNSIHostName(socket);
  }

  // sets the configured host name as SNI server name on the socket
  private Socket addNSIHostName(SSLSocket socket) {
    // getSSLParameters returns a copy, so the changed parameters must be written back with
    // setSSLParameters or the name would not apply.
    SSLParameters sslParameters = socket.getSSLParameters();
    // The singleton list replaces any server names already on the socket, and SNIHostName rejects
    // a null or invalid hostName with an exception.
    List<SNIServerName> serverNames = Collections.singletonList(new SNIHostName(getHostName()));
    sslParameters.setServerNames(serverNames);
    socket.setSSLParameters(sslParameters);
    return socket;
  }

  public String getHostName() {
    return hostName;
  }

}
