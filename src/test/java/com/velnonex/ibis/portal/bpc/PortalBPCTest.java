/*
 * Checks PortalBPC's permission lookup against a local HTTP server that answers a user's rights as
 * a JSON array. The test installs a server configuration whose process user server map carries
 * that server's URL and an API key, then asks PortalBPC about two permissions. The finally block
 * destroys the static configuration and stops the server, so no later test sees either of them.
 */
package com.velnonex.ibis.portal.bpc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velnonex.ibis.utils.I_ServerConfigurationHandler;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.BPCAPIKeyProcessUserProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.beans.PropertyChangeListener;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class PortalBPCTest {

  /** A permission counts as granted only when the portal lists it by its whole name. */
  @Test
  void permissionIsGrantedOnlyByItsWholeName() throws Exception {
    // Port 0 lets the system pick a free port, bound to loopback only. The real port is read back
    // with getAddress when the URL is built.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // Only the rights path of user "ann" is served. Its body lists exactly "readTasks" and
    // "approve".
    server.createContext("/cxf/bpc-core/im/users/ann/rights", exchange -> {
      byte[] body = "[\"readTasks\",\"approve\"]".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      // The content length is the byte count of the UTF-8 body, which is what sendResponseHeaders
      // expects.
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    MapProperty processUserServer = new MapProperty(ServerConfiguration.PROCESS_USER_SERVER_PROPERTY_NAME);
    processUserServer.setProperty(new StringProperty(ServerConfiguration.BPCProcessUserServerUrl.getName(),
        "http://127.0.0.1:" + server.getAddress().getPort() + "/"));
    // The API key property goes into the same map property as the URL.
    processUserServer.setProperty(new BPCAPIKeyProcessUserProperty(ServerConfiguration.BPCProcessUserServerApiKey.getName(), "key", "", ""));
    // The handler returns the map built above only for the process user server's name and null for
    // every other name. Its other methods do nothing.
    ServerConfiguration.initialize(new I_ServerConfigurationHandler() {
      public void addPropertyChangeListener(PropertyChangeListener listener) { }
      public void removePropertyChangeListener(PropertyChangeListener listener) { }
      public void setProperty(IBISProperty property) { }
      public IBISProperty getProperty(String name) { return processUserServer.getName().equals(name) ? processUserServer : null; }
      // Hands back the requested property unchanged.
      public <T extends IBISProperty> T getProperty(T prop) { return prop; }
      public String asXML() { return ""; }
      public void initialize() { }
      public void reloadServerDetails(IBISProperty property) { }
    });
    try {
      PortalBPC portal = new PortalBPC();
      // "approve" appears in the list exactly, so it is granted.
      assertTrue(portal.hasPermission(null, "ann", "approve", null));
      // "read" is only a prefix of "readTasks", so it must not count as granted.
      assertFalse(portal.hasPermission(null, "ann", "read", null));
    } finally {
      // destroy undoes initialize. It sits in finally so that a failed assertion still clears the
      // configuration and stops the server.
      ServerConfiguration.destroy();
      server.stop(0);
    }
  }
}
