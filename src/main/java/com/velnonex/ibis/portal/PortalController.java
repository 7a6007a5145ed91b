/*
 * Single entry point for a portlet client that talks to the IBIS server. init stores the server
 * URL and credentials and records the client name and user on CurrentUser. getIBISClient then uses
 * those stored values to open a logged-in SOAP client, so init must be called before it.
 */
package com.velnonex.ibis.portal;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.utils.io.ClientSideURLHandlerFactory;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.soap.IBISSoapClient;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

import java.net.URL;

public class PortalController {
  
  /**
   * Created lazily by getInstance; isControllerCreated reports whether that has happened yet.
   */
  private static PortalController controller;
  private String ibisURL;
  private String ibisLogin;
  private String ibisPassword;

  private static final IBISTracer Tracer = IBISTracer.getTracer(PortalController.class);
  
  //singleton cannot be instantiated
  private PortalController() {
    // The URL stream handler factory is installed only when no server-side controller exists.
    if (!IBISController.isControllerCreated()) {
      // The JVM allows this factory to be set only once and throws if one is already set, so any
      // Throwable is swallowed here.
      try{URL.setURLStreamHandlerFactory(new ClientSideURLHandlerFactory(false));}
      catch (Throwable e){
        //factory already set
      }
    }
  }
  
  public static synchronized PortalController getInstance(){
    // Synchronized, so two threads making the first call still share one controller.
    if (controller == null)
      controller = new PortalController();
  
    return controller;
  }
  
  public void init(String ibisURL,String login,String password){
    this.ibisURL = ibisURL;
    this.ibisLogin = login;
    this.ibisPassword = password;
    
    // The GUI name is the fixed client id from getCurrentClientUID, and the user name on the
    // connection data is the login given here.
    CurrentUser.setGUIName(getCurrentClientUID());
    
    CurrentUser.getConnectionData().setUserName(login);
  }

  /**
   * @return boolean indicating whether the controller has already been created
   */
  public static boolean isControllerCreated(){
    if (controller == null)
      return false;
    return true;
  }

  public String getIbisURL() {
    return ibisURL;
  }

  public String getIbisLogin() {
    return ibisLogin;
  }

  public String getIbisPassword() {
    return ibisPassword;
  }
  
  public String getCurrentClientUID(){
    return "Webclient (Portlet)";
  }
  
  /**
   * returns an I_IBISClientInterface instance (an IBISSoapClient logged in with the stored credentials)
   */
  public I_IBISClientInterface getIBISClient() throws VelnonexException{
    // A new client is built and logged in on every call; with no prior init, the URL, login and
    // password are all null.
    IBISSoapClient client = new IBISSoapClient(this.getIbisURL(), "");
    client.loginUser(this.getIbisLogin(),this.getIbisPassword());
    
    return client;
  }

}
