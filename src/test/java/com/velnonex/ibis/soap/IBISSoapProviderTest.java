/*
 * Checks that IBISSoapProvider.invoke, given only a "user" parameter of "watchdog", lets a
 * getObject call past its login but refuses setUser. A static ServerConfiguration with an empty
 * handler is installed first and destroyed afterwards. The helper builds the call, a provider and
 * a stub servlet request, then returns the SOAPException that invoke must throw.
 */
package com.velnonex.ibis.soap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velnonex.ibis.utils.I_ServerConfigurationHandler;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.beans.PropertyChangeListener;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.soap.Constants;
import org.apache.soap.SOAPException;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.SOAPContext;
import org.junit.jupiter.api.Test;

class IBISSoapProviderTest {

  /** A request without credentials gets past the login only as the watchdog's getObject call. */
  @Test
  void withoutCredentialsOnlyTheWatchdogsGetObjectIsLetThrough() throws Exception {
    // Every property lookup on this handler returns null and asXML returns an empty string.
    ServerConfiguration.initialize(new I_ServerConfigurationHandler() {
      public void addPropertyChangeListener(PropertyChangeListener listener) { }
      public void removePropertyChangeListener(PropertyChangeListener listener) { }
      public void setProperty(IBISProperty property) { }
      public IBISProperty getProperty(String name) { return null; }
      public <T extends IBISProperty> T getProperty(T prop) { return null; }
      public String asXML() { return ""; }
      public void initialize() { }
      public void reloadServerDetails(IBISProperty property) { }
    });
    try {
      // past the login the provider is stopped by the missing target object
      assertEquals("Internal error, wrong targetObject", invokeAsWatchdog("getObject").getMessage());
      assertEquals("access denied", invokeAsWatchdog("setUser").getMessage());
    } finally {
      // Done in finally so the static configuration is cleared even when an assertion fails.
      ServerConfiguration.destroy();
    }
  }

  private static SOAPException invokeAsWatchdog(String method) {
    Vector<Parameter> params = new Vector<Parameter>();
    params.add(new Parameter("user", String.class, "watchdog", null));
    Call soapCall = new Call();
    soapCall.setMethodName(method);
    soapCall.setParams(params);
    IBISSoapProvider provider = new IBISSoapProvider() {
      {
        // Set in an instance initializer so the provider already holds the call and its method
        // name when invoke runs.
        call = soapCall;
        methodName = method;
      }
    };
    HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
        new Class<?>[] {HttpServletRequest.class},
        (proxy, m, args) -> "getHeaders".equals(m.getName()) ? Collections.emptyEnumeration() : null);
    SOAPContext reqContext = new SOAPContext();
    reqContext.setProperty(Constants.BAG_HTTPSERVLETREQUEST, request);
    // invoke must throw in both cases, so the exception is returned for the caller to compare its
    // message.
    return assertThrows(SOAPException.class, () -> provider.invoke(reqContext, new SOAPContext()));
  }
}
