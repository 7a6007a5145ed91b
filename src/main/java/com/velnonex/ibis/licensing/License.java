/*
 * Keeps one shared license for the process, created lazily. The first getInstance call downloads
 * license.xml for the current user through the IBIS client and parses it with
 * VelnonexLicenseReader. It also registers the instance for TOOLSET_DESTRUCTOR events. That event
 * clears the static reference, so the next getInstance call builds a new instance from a fresh
 * download. refreshLicense runs this clear-and-rebuild under the class lock. The getters pass
 * through to the parsed VelnonexLicense, and several turn numbers into strings.
 */
package com.velnonex.ibis.licensing;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.StringUtil;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

public class License implements ObservationObserver {

  private static final IBISTracer Tracer = IBISTracer.getTracer(License.class);
  /**
   * Volatile so that a thread reading the field outside the lock in getInstance sees a fully
   * constructed instance.
   */
  private static volatile License license = null;
  private VelnonexLicense licenseInfo;

  private License() {
    readLicenceInformation();
  }

  public static License getInstance() {
    if (license == null) {
      synchronized (License.class) {
        // Checked again under the lock so that two threads that both saw null do not each build an
        // instance and download the file twice.
        if (license == null) {
          license = new License();
          ObservationManager.register("TOOLSET_DESTRUCTOR", license);
        }
      }
    }
    return license;
  }

  public static void refreshLicense() {
    synchronized (License.class) {
      if (license != null) {
        // Clearing the reference first forces the getInstance call below to build a new instance
        // and download again. Both steps hold the same lock that guards creation.
        license.eventOccurred("TOOLSET_DESTRUCTOR", license);
      }
      getInstance();
    }
  }

  @Override
  public void eventOccurred(String oldMessageText, Object oldMessageObject) {
    if (oldMessageText.equals("TOOLSET_DESTRUCTOR")) {
      license = null;
    }
  }

  private void readLicenceInformation() {
    Tracer.debug("readLicenceInformation()");
    try (FastByteArrayOutputStream bos = new FastByteArrayOutputStream()) {
      I_IBISClientInterface client = IBISClient.getInstance();
      client.downloadFileUncompressed(CurrentUser.getName(), "license.xml", "license", bos);
      VelnonexLicenseReader licenseReader = new VelnonexLicenseReader();
      licenseInfo = licenseReader.readLicense(bos.getInputStream());
    } catch (Exception ex) {
      Tracer.error("Throwable caught ..." + ex.getMessage());
      IBISMessage.getInstance().showErrorByKey("DownloadIBISConfigFailed", ex.getMessage());
    }
  }

  public boolean isFeature(final String feature) {
    // Decided from the name alone; licenseInfo is not consulted. For example, "Clustering Support"
    // gives true and "Cluster Node" gives false.
    return feature.endsWith("Support") || StringUtil.isOneOf(feature, "Portal Server", "Reporting", "Advanced User Management", "Tagging", "Solution Center", "Build+");
  }

  public String getThreads() {
    return String.valueOf(licenseInfo.getThreadCount());
  }

  public String getExpirationDateString() {
    return licenseInfo.getExpirationDate().format(DateTimeFormatter.ISO_LOCAL_DATE);
  }

  public LocalDate getLicenseExpirationDate() {
    return licenseInfo.getExpirationDate();
  }

  public boolean isExpired() {
    return licenseInfo.isLicenseExpired();
  }

  public String getConnectors() {
    return String.valueOf(licenseInfo.getConnectorsCount());
  }

  public List<String> getIpNumber() {
    return licenseInfo.getIp();
  }

  public List<String> getMacs() {
    return licenseInfo.getMac();
  }

  public List<String> getPluginList() {
    return licenseInfo.getPlugins();
  }

  public boolean isRuntimeLicense() {
    return licenseInfo.isRuntimeLicense();
  }

  public String getReleaseNumber() {
    return String.valueOf(licenseInfo.getVersion());
  }

  public String getConcurrentPortalUser() {
    return String.valueOf(licenseInfo.getConcurrentPortalUser());
  }
}
