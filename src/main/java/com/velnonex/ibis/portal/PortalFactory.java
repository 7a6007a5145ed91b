/*
 * Gives access to the external portal whose settings live in the server configuration.
 * checkPortalIsAvailable loads the PortalServer map, or a default one, and returns it only when a
 * portal type can be determined from it. newPortal reads the URL and credentials through
 * PortalAccessValues and returns a portal implementation for that type. The singleton keeps the
 * last portal it built, and setPortalSystemInitialized can reset that portal's initialization
 * state.
 */
package com.velnonex.ibis.portal;

import com.velnonex.ibis.external.systems.PortalAccessInterface;
import com.velnonex.ibis.external.systems.systemConfiguration.ConfigElem;
import com.velnonex.ibis.external.systems.systemConfiguration.SystemConfiguration;
import com.velnonex.ibis.portal.bpc.PortalBPC;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.SelectProperty;

import java.util.List;

/**
 * Factory Class to access an external portal
 * 
 *
 */
public class PortalFactory {
	
	private static final IBISTracer TRACER = IBISTracer.getTracer(PortalFactory.class);
	
	// singleton instance
	private static PortalFactory c_portalFactory = null;
	
	/**
	 * Fixed internal user name; its password comes from getVelnonexISPortalUserPassword.
	 */
	public static final String velnonexISPortalUser = "velnonexISPortalUser@@@intern";
	
  /**
   * Last portal built by newPortal; setPortalSystemInitialized acts on this instance.
   */
  private PortalAccessInterface portal = null;

	   /**
     * private constructor because singleton
     *
     */
    private PortalFactory() {
        TRACER.debug("New PortalFactory instance created");
    }

    /**
     * public static method returns the singleton instance.
     *
     */
    public static synchronized PortalFactory getInstance() {
        // Lazy creation under synchronization, so there is one factory per class loader.
        if (c_portalFactory == null) {
        	c_portalFactory = new PortalFactory();
        }
        return c_portalFactory;
    }
    
  /**
   * The password for the fixed internal portal user is read from the ServerExternalInterfacePwd
   * setting on every call, not cached.
   */
  public static String getVelnonexISPortalUserPassword(){
    TRACER.debug("getVelnonexISPortalUserPassword()");
    return ServerConfiguration.getStringProperty(ServerConfiguration.ServerExternalInterfacePwd);
  }
  
  /**
   * creates a new portal interface.
   *
   */
  public PortalAccessInterface newPortal() throws VelnonexException {
    TRACER.debug("newPortal()");
    String portalURL = null;
    String login  = null;
    String password = null;
    // Null when no portal type is configured, which leads to the exception at the end of this
    // method.
    MapProperty portalServerMap = checkPortalIsAvailable();

    if (portalServerMap != null) {
      PortalAccessValues portalAccessValues = new PortalAccessValues(portalServerMap);
      portalURL = portalAccessValues.getDefaultPermURL();
      login  = portalAccessValues.getLogin();
      password = portalAccessValues.getPassword();
      TRACER.debug("newPortal: portalURL=" + portalURL + ", login=" + login);

    } else {
      TRACER.debug("newPortal: portalServerMap == null");
    }

    // All three values must be non-null; otherwise MissingPortalServerConfig is thrown.
    if (portalURL != null && login != null && password != null) {
      String portalType = determinePortalServerTypeFromMap(portalServerMap);
      if (portalType == null) {
        return null;
      }
      SystemConfiguration pac = null;
      List<ConfigElem> configElems = null;

      // Unlike PermissionSystemFactory, the type is matched here ignoring case, and a new
      // PortalBPC is returned straight away and stored in the field.
      if ("Business Process Center".equalsIgnoreCase(portalType)) {
        portal = new PortalBPC();
        return portal;
      }

      // Configures the stored portal only while it reports that it is not yet initialized, then
      // resets its initialization state and attaches a PortalUtil.
      if (portal != null && pac != null && !portal.isInitialized()) {
        // Config elements
        ConfigElem ceEndpoint = new ConfigElem();
        ceEndpoint.setKey("accessEndpoint");
        ceEndpoint.setValue(portalURL);
        configElems.add(ceEndpoint);
        ConfigElem ceUser = new ConfigElem();
        ceUser.setKey("accessUser");
        ceUser.setValue(login);
        configElems.add(ceUser);
        ConfigElem cePassword = new ConfigElem();
        cePassword.setKey("accessPassword");
        cePassword.setValue(password);
        configElems.add(cePassword);

        portal.initPortalAccess(pac);
        portal.resetInitialization();
        PortalUtil pu = new PortalUtil();
        portal.setExternalSystemUtils(pu);
      }

      // For a type that did not match, this is the portal from an earlier call, or null if there
      // was none.
      return portal;
    } else {
      // Thrown when the map is absent or the URL, login or password is missing.
      throw new VelnonexException("MissingPortalServerConfig");
    }
  }

  /**
   * Builds a PortalBPC without reading any configuration, and only for the exact string "Business
   * Process Center"; any other type gives null, and a null argument throws.
   */
  public static PortalAccessInterface simplePortalInterface(String portalServerType) {
    PortalAccessInterface pi = null;
    if (portalServerType.equals("Business Process Center")) {
      pi = new PortalBPC();
    }
    return pi;
  }

  /**
   * Provides the portal server configuration, if a portal type is configured.
   * @return the portal server map, or null if no portal is available.
   */
  public MapProperty checkPortalIsAvailable() {
    // When the server configuration has no PortalServer property, the built-in default map is
    // used.
    MapProperty portalServerMap = (MapProperty)ServerConfiguration.getProperty("PortalServer");
    if (portalServerMap == null) {
      portalServerMap = ServerConfiguration.PortalServerConfigDefault;
    }
    if (portalServerMap != null) {
      String portalType = determinePortalServerTypeFromMap(portalServerMap);
      TRACER.debug("checkPortalIsAvailable: portalType=" + portalType);
      // The map is returned only when a type can be determined, so callers can take a non-null
      // result to mean a portal is configured.
      if (portalType != null) {
        TRACER.debug("checkPortalIsAvailable: portalType is available");
        return portalServerMap;
      } else {
        TRACER.debug("checkPortalIsAvailable: portal is not available ...");
      }
    } else {
      TRACER.debug("checkPortalIsAvailable: portalServerMap = null");
    }
    return null;
  }

  /**
   * Reads the type from the map's PortalServerType entry and falls back to the global
   * PortalServerType property when the entry is missing.
   */
  public String determinePortalServerTypeFromMap(MapProperty portalServerMap) {
    if (portalServerMap != null) {
      // The select property of the portalServer map
      SelectProperty selectProperty = (SelectProperty)
              portalServerMap.get("PortalServerType");
      if (selectProperty == null) {
        selectProperty = ServerConfiguration.PortalServerType;
      }
      if (selectProperty != null) {
        String portalType = selectProperty.getStringValue();
        // "false", in any letter case, means no portal; for example "FALSE" gives null, while
        // "Business Process Center" is returned unchanged.
        if (portalType.equalsIgnoreCase("false")) portalType = null;
        return portalType;
      } else return null;
    } else return null;
  }

  /**
   * Only a false argument has an effect; passing true does nothing. With no portal built yet, the
   * call is ignored.
   */
  public void setPortalSystemInitialized(boolean portalSystemInitialized) {
    if (portal != null && !portalSystemInitialized) {
      portal.resetInitialization();
    }
  }
}
