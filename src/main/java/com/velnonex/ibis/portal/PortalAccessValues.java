/*
 * Reads the default URL, login and password out of a portal server map, so both factories get
 * their connection data in one place. The values are computed once, in the constructor, and are
 * exposed through getters.
 */
package com.velnonex.ibis.portal;

import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

/**
 * Container class for local computed portal access data.
 *
 */
public class PortalAccessValues {

  private MapProperty portalServerMap = null;

  private String defaultPermURL = null;
  private String login = null;
  private String password = null;


  /**
   * Every lookup happens only when the map's PortalServerType displays as "Business Process
   * Center". For any other type, all three values stay null, and the factories then throw their
   * missing-config exception.
   */
  public PortalAccessValues(MapProperty portalServerMap) {
    this.portalServerMap = portalServerMap;

    StringProperty urlProperty = null;
    if (portalServerMap.get("PortalServerType").getDisplayValue().equals("Business Process Center")) {
      urlProperty = (StringProperty)portalServerMap.get(ServerConfiguration.BPCPortalServerUrl);
    }
    StringProperty loginProperty = null;
    if (portalServerMap.get("PortalServerType").getDisplayValue().equals("Business Process Center")) {
      loginProperty = (StringProperty)portalServerMap.get(ServerConfiguration.BPCPortalServerLogin);
    }
    PasswordProperty passwordProperty = null;
    if (portalServerMap.get("PortalServerType").getDisplayValue().equals("Business Process Center")) {
      passwordProperty = (PasswordProperty)portalServerMap.get(ServerConfiguration.BPCPortalServerPwd);
    }

    // A missing entry becomes null, not an empty string, and the callers' null checks rely on
    // that.
    defaultPermURL = urlProperty != null ? urlProperty.getStringValue() : null;
    login = loginProperty != null ? loginProperty.getStringValue() : null;
    password = passwordProperty != null ? passwordProperty.getStringValue() : null;
  }

  public String getDefaultPermURL() {
    return defaultPermURL;
  }

  public String getLogin() {
    return login;
  }

  public String getPassword() {
    return password;
  }
}
