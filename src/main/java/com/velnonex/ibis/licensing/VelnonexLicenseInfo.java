/*
 * Stores each value the reader pulls out of license.xml, together with the raw bytes, and derives
 * the time checks from the expiration date. getLicenseEndTime turns that date into epoch
 * milliseconds and caches the result in endDate. validate builds on it, rejecting a license whose
 * end time cannot be computed and then an expired one. isLicenseExpired and
 * daysUntilLicenseExpires compare the date with today's local date on every call, so their answers
 * change as days pass.
 */
package com.velnonex.ibis.licensing;

import com.velnonex.ibis.utils.VelnonexException;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Mutable holder filled by VelnonexLicenseReader. The lists start empty and synchronized so the
 * reader can append to them directly.
 */
class VelnonexLicenseInfo implements VelnonexLicense{

  /**
   * -1 means the end time has not been computed yet. After the first successful getLicenseEndTime
   * call it holds the cached milliseconds, and a later setExpirationDate does not update it.
   */
  private long endDate = -1;
  private String version;
  private LocalDate expirationDate;
  private boolean runtimeLicense;
  private boolean serviceContract;
  private boolean clientServerMode;
  private int connectorsCount;
  private int concurrentPortalUser;
  private int threadCount;
  private boolean userManagement;
  private byte[] licenseData;
  /**
   * Getters return these live lists, not copies. The reader appends to them, and IPAddressChecker
   * removes entries from the ip list.
   */
  private List<String> plugins = Collections.synchronizedList(new ArrayList<String>());
  private List<String> mac = Collections.synchronizedList(new ArrayList<String>());
  private List<String> ip = Collections.synchronizedList(new ArrayList<String>());
  private List<String> customPlugins = Collections.synchronizedList(new ArrayList<String>());

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  @Override
  public LocalDate getExpirationDate() {
    return expirationDate;
  }

  public void setExpirationDate(LocalDate expDate) {
    this.expirationDate = expDate;
  }

  @Override
  public boolean isRuntimeLicense() {
    return runtimeLicense;
  }

  public void setRuntimeLicense(boolean runtime) {
    this.runtimeLicense = runtime;
  }

  public boolean isServiceContract() {
    return serviceContract;
  }

  public void setServiceContract(boolean serviceContract) {
    this.serviceContract = serviceContract;
  }

  public boolean isClientServerMode() {
    return clientServerMode;
  }

  public void setClientServerMode(boolean clientServerMode) {
    this.clientServerMode = clientServerMode;
  }

  public int getConnectorsCount() {
    return connectorsCount;
  }

  public void setConnectorsCount(int connectorsCount) {
    this.connectorsCount = connectorsCount;
  }

  @Override
  public int getConcurrentPortalUser() {
    return concurrentPortalUser;
  }

  public void setConcurrentPortalUser(int concurrentPortalUser) {
    this.concurrentPortalUser = concurrentPortalUser;
  }

  @Override
  public int getThreadCount() {
    return threadCount;
  }

  public void setThreadCount(int threadCount) {
    this.threadCount = threadCount;
  }

  public boolean isUserManagement() {
    return userManagement;
  }

  public void setUserManagement(boolean userManagement) {
    this.userManagement = userManagement;
  }

  @Override
  public List<String> getPlugins() {
    return this.plugins;
  }

  public void setPlugins(List<String> plugins) {
    // Swaps in the caller's list as given, replacing the synchronized list created by the field
    // initializer.
    this.plugins = plugins;
  }

  public boolean isPluginAvailable(String plugin) {
    // Exact, case-sensitive match. The reader has already renamed "Business Rules" to "BPM Rules",
    // so a lookup must use the renamed form.
    return plugins.contains(plugin);
  }

  @Override
  public byte[] getLicenseData() {
    return licenseData;
  }

  public void validate() throws VelnonexException {
    try {
      long endTime = getLicenseEndTime();
      if (endTime == -1) {
        throw new LicenseDateException("NoExpirationDate");
      }
      if(isLicenseExpired()) {
        // The license counts as expired only from the day after its expiration date. On the date
        // itself, isAfter is false and validation passes.
        throw new LicenseDateException("LicenseExpDateWrong");
      }
    } catch (LicenseDateException ex) {
      throw ex;
    } catch (Exception e) {
      throw new VelnonexException("", e);
    }
  }

  @Override
  public long getLicenseEndTime() throws VelnonexException {
    if (endDate != -1)
      return endDate;

    try {
      // The end is the last second of the expiration day in the JVM's default time zone, so the
      // cached millisecond value depends on where the process runs.
      endDate = getExpirationDate().atTime(23,59,59).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
    catch (Exception e) {
      // A null expirationDate fails inside the calculation above and is reported here with this
      // format message.
      throw (new VelnonexException("VelnonexLicenseReader.getDate - time format is invalid in xml file. must by <Date>" + DateTimeFormatter.ISO_LOCAL_DATE_TIME + "</Date>"));
    }

    return endDate;
  }

  public boolean isLicenseExpired() {
    LocalDate currentDate = LocalDate.now();
    return currentDate.isAfter(getExpirationDate());
  }

  @Override
  public List<String> getMac() {
    return mac;
  }

  public void setMac(List<String> mac) {
    this.mac = mac;
  }

  @Override
  public List<String> getIp() {
    return ip;
  }

  public void setIp(List<String> ip) {
    this.ip = ip;
  }

  public void setLicenseData(byte[] licenseData) {
    this.licenseData = licenseData;
  }

  @Override
  public long daysUntilLicenseExpires() {
    // Counts the days from today inclusive up to the expiration date exclusive: a date 3 days
    // ahead gives 3, and today's date gives 0. For a date already in the past, datesUntil throws
    // IllegalArgumentException, so callers need an unexpired license.
    return LocalDate.now().datesUntil(getExpirationDate()).count();
  }

  public List<String> getCustomPlugins() {
    return customPlugins;
  }

  public void setCustomPlugins(List<String> customPlugins) {
    this.customPlugins = customPlugins;
  }
}
