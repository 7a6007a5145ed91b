/*
 * Builds the object used to reach an external permission system from the portal server settings.
 * The no-argument newInterface works out a URL from the portal server map and passes it to
 * newInterface(String). That method reads the default URL and credentials through
 * PortalAccessValues, lets the given URL replace the default, and picks an implementation from the
 * portal type. The singleton keeps the last interface it built in a field, and a static flag,
 * which callers can reset, guards the one-time setup step.
 */
package com.velnonex.ibis.portal;

import com.velnonex.ibis.external.systems.PermissionSystemInterface;
import com.velnonex.ibis.external.systems.systemConfiguration.ConfigElem;
import com.velnonex.ibis.external.systems.systemConfiguration.SystemConfiguration;
import com.velnonex.ibis.portal.bpc.PortalBPC;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.util.List;

/**
 * Factory Class to access an external permission system
 *
 */
public class PermissionSystemFactory {

  private static final IBISTracer TRACER = IBISTracer.getTracer(PermissionSystemFactory.class);
  // singleton instance
  private static PermissionSystemFactory permissionSystemFactory = null;
  /**
   * Survives between calls, so if no new implementation is chosen for the current type, the
   * interface from an earlier call is returned.
   */
  private PermissionSystemInterface permissionSystem = null;

  /**
   * Static, so it is shared by every call on the singleton; the setup block runs only while it is
   * false, and setPermissionSystemInitialized(false) allows that block to run again.
   */
  private static boolean permissionSystemInitialized = false;

  /**
   * private constructor because singleton
   */
  private PermissionSystemFactory() {
    TRACER.debug("New PermissionSystemFactory instance created");
  }

  /**
   * public static method returns the singleton instance.
   *
   */
  public static synchronized PermissionSystemFactory getInstance() {
    // Creates the instance on first use; because the method is synchronized, callers racing on the
    // first call still get one shared instance.
    if (permissionSystemFactory == null) {
      permissionSystemFactory = new PermissionSystemFactory();
    }
    return permissionSystemFactory;
  }

  /**
   * creates a new permission system interface.
   *
   */
  public PermissionSystemInterface newInterface() throws VelnonexException {
    PortalFactory pf = PortalFactory.getInstance();
    // A null map means no portal type is configured, and in that case this method returns null
    // instead of an interface.
    MapProperty portalServerMap = pf.checkPortalIsAvailable();
    if (portalServerMap != null) {
      // An explicit "Url" entry in the map takes precedence over the type-specific URL entry
      // below.
      StringProperty urlProperty = (StringProperty)portalServerMap.get("Url");
      if (urlProperty == null) {
        // Only the Business Process Center type has a fallback URL entry, looked up under the name
        // of BPCPortalServerUrl; for other types the URL stays null.
        if (portalServerMap.get("PortalServerType").getDisplayValue().equals("Business Process Center")) {
        urlProperty = (StringProperty)portalServerMap.get(ServerConfiguration.BPCPortalServerUrl.getName());
      }
    }
      // Passing null keeps the default URL that newInterface(String) reads from the map.
      return newInterface(urlProperty != null ? urlProperty.getStringValue() : null);
    }
    else
      return null;
  }

  /**
   * creates a new permission system interface.
   *
   */
  public PermissionSystemInterface newInterface(String permSystemUrl) throws VelnonexException {

    TRACER.debug("newInterface()");
    String defaultPermURL = null;
    String login = null;
    String password = null;

    PortalFactory pf = PortalFactory.getInstance();
    MapProperty portalServerMap = pf.checkPortalIsAvailable();

    // When no portal is available, the URL, login and password all stay null, and the method ends
    // by throwing the missing-config exception.
    if (portalServerMap != null) {
      PortalAccessValues portalAccessValues = new PortalAccessValues(portalServerMap);
      defaultPermURL = portalAccessValues.getDefaultPermURL();
      login  = portalAccessValues.getLogin();
      password = portalAccessValues.getPassword();
      TRACER.debug("new Permission System: permSystemUrl=" + permSystemUrl + ", defaultPermURL=" + defaultPermURL
        + ", login=" + login);
    }

    TRACER.debug("newPortal: portalServerMap :" + portalServerMap);
    // All three values must be present; a caller-supplied URL cannot make up for a missing default
    // URL, login or password.
    if (defaultPermURL != null && login != null && password != null) {
      if (permSystemUrl != null) {
        // The caller's URL, when given, replaces the configured default, for example a map "Url"
        // entry passed down from newInterface().
        defaultPermURL = permSystemUrl;
      }
      String portalType = pf.determinePortalServerTypeFromMap(portalServerMap);
      // A map whose type value is "false" yields a null type, and then no interface is returned.
      if (portalType == null) {
        return null;
    }
      SystemConfiguration psc = null;
      List<ConfigElem> configElems = null;

      // The type name is compared case-sensitively here, and each call replaces the stored
      // interface with a new PortalBPC.
      if (portalType.equals("Business Process Center")) {
        permissionSystem = new PortalBPC();
      }

      // The endpoint, user and password are added under the keys accessEndpoint, accessUser and
      // accessPassword, and the flag is then set so this setup is not repeated.
      if (permissionSystem != null && psc != null  && !permissionSystemInitialized) {
        ConfigElem ceEndpoint = new ConfigElem();
        ceEndpoint.setKey("accessEndpoint");
        ceEndpoint.setValue(defaultPermURL);
        configElems.add(ceEndpoint);
        ConfigElem ceUser = new ConfigElem();
        ceUser.setKey("accessUser");
        ceUser.setValue(login);
        configElems.add(ceUser);
        ConfigElem cePassword = new ConfigElem();
        cePassword.setKey("accessPassword");
        cePassword.setValue(password);
        configElems.add(cePassword);

        permissionSystem.initPermissionSystemAccess(psc);
        PortalUtil pu = new PortalUtil();
        permissionSystem.setExternalSystemUtils(pu);
        permissionSystemInitialized = true;
      }
      // Returns the stored field, which can be an interface from an earlier call if the current
      // type did not match.
      return permissionSystem;
    } else {
      // Raised when the portal map is missing or any of the URL, login or password is null.
      throw new VelnonexException("MissingPortalConfig");
    }
}

  /**
   * Lets callers force the setup block in newInterface(String) to run again on the next call.
   */
  public static void setPermissionSystemInitialized(boolean permissionSystemInitialized) {
    PermissionSystemFactory.permissionSystemInitialized = permissionSystemInitialized;
  }

}
