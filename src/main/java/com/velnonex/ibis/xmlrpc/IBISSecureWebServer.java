/*
 * Turns the XML-RPC SecureWebServer into a server whose SSL listening socket demands a client
 * certificate in every handshake; only socket creation is overridden.
 */
package com.velnonex.ibis.xmlrpc;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocket;

import org.apache.xmlrpc.secure.SecureWebServer;

/**
 * XML-RPC web server over SSL that accepts only clients which authenticate with a certificate
 * (SSL client authentication).
 */
public class IBISSecureWebServer extends SecureWebServer {

  public IBISSecureWebServer(int port) {
    super(port);
  }

  @Override
  protected ServerSocket createServerSocket(int port, int backlog, InetAddress add) throws Exception {
    ServerSocket socket = super.createServerSocket(port, backlog, add);
    ((SSLServerSocket) socket).setNeedClientAuth(true);
    return socket;
  }
}
