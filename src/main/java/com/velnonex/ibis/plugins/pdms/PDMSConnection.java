/*
 * Wraps one Livelink DMS session for a PDMSConfig: construct it with a config, call connect() to
 * log in and obtain a DmsService, then probe it with isAlive(). connect() first queries server
 * info from the archive URL to learn the clientele, then logs in with the config's domain, user
 * and password. Any failure there surfaces as a PDMSConnectorException. The service field stays
 * null until connect succeeds and is reachable from subclasses and same-package code through
 * getService and setService.
 */
package com.velnonex.ibis.plugins.pdms;

import com.velnonex.ibis.utils.IBISTracer;

import ixos.base.messages.LocalizableFault;
import ixos.dms.DmsRuntimeException;
import ixos.dms.ServerInfo;
import ixos.dms.services.DmsService;
import ixos.dms.services.DmsServiceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class PDMSConnection {
  private static final IBISTracer Tracer = IBISTracer
      .getTracer(PDMSConnection.class);

  private PDMSConfig config;
  private DmsService service;

  @SuppressWarnings("unused")
  private PDMSConnection() {
    // hide empty
  }

  public PDMSConnection(PDMSConfig config) {
    this.config = config;
    service = null;
  }

  /**
   * Build the connection URL and try to connect to Livelink.
   * 
   * @throws PDMSConnectorException
   */
  public void connect() throws PDMSConnectorException {
    try {

      DmsServiceFactory serviceFactory = DmsServiceFactory.getInstance();

      String serverUrl = config.protocol + "://" + config.server + ":" + config.port + "/archive";

      List<String> serverUrls = new ArrayList<String>(1);
      serverUrls.add(serverUrl);
      Tracer.info("Server URL generated:  " + serverUrl);

      // Server info is fetched before logging in because its clientele is an argument of the
      // connect call below.
      ServerInfo serverInfo = serviceFactory.getServerInfo(config.protocol,
          serverUrls);

      Tracer.info("Server info retrieved. Current server time in ms : "
              + serverInfo.getCurrentServerTime());

      String clientele = serverInfo.getClientele();
      Tracer.info("Retrieved server clientele: " + clientele);
      // If this call throws, service keeps its previous value, which is null for a fresh
      // connection.
      service = serviceFactory.connect(clientele, config.domain, config.user, config.password, config.protocol,
          config.server, config.port, null);

      Tracer.info("Connected the server.");

    } catch (DmsRuntimeException e) {
      StringBuffer sb = new StringBuffer();
      sb.append("An DmsRuntimeException occured while connecting a Livelink-System:").append("\n");
      Object o = e;
      // Walks the fault cause chain, appending each localized message in the default locale and
      // time zone until getFaultCause returns null.
      while (o != null) {
        sb.append(((LocalizableFault) o).getLocalizedMessage(
            Locale.getDefault(), TimeZone.getDefault())).append("\n");
        o = ((LocalizableFault) o).getFaultCause();
      }

      String details = e.getDetails();
      if (details != null && details.length() > 0) {
        sb.append("----- Details: ------").append("\n");
        sb.append(details).append("\n");
        sb.append("---------------------").append("\n");
      }
      Tracer.error(sb);
      throw new PDMSConnectorException("Could not establish connection. Reason: " + e.getMessage() + "\nDetails:\n" + sb);
    } catch (Exception e) {
      Tracer.error("An Exception occured while connecting the Livelink-System:", e);
      throw new PDMSConnectorException("Could not establish connection. See logfile for further informations");
    }
  }
  
  /**
   * Determines if the connection is valid. Normally, this method should determine if this is still connection alive.
   * 
   * @return if the connection is alive.
   */
  public boolean isAlive() {
    boolean isAlive = false;
    try {
      // A null service before connect raises a NullPointerException, which is caught along with
      // any other error, so the result is false.
      isAlive = this.service.getServerInfo() != null;
    } catch (Throwable e) {
    }
    return isAlive;
  }
  
  public PDMSConfig getConfig() {
    return config;
  }
  
  protected DmsService getService() {
    return service;
  }
  
  protected void setService(DmsService service) {
    this.service = service;
  }
}
