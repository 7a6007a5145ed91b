/*
 * Contract for a parsed license. It exposes the type flags, counts and expiration date from
 * license.xml, the raw bytes they were read from, and the allowed IP, MAC and plugin lists. It
 * also offers the date checks used during validation.
 */
package com.velnonex.ibis.licensing;

import com.velnonex.ibis.utils.VelnonexException;

import java.time.LocalDate;
import java.util.List;

public interface VelnonexLicense {
  String getVersion();

  boolean isRuntimeLicense();

  boolean isClientServerMode();

  boolean isServiceContract();

  int getConnectorsCount();

  int getConcurrentPortalUser();

  int getThreadCount();

  LocalDate getExpirationDate();

  boolean isPluginAvailable(String plugin);

  byte[] getLicenseData();

  void validate() throws VelnonexException;

  long getLicenseEndTime() throws VelnonexException;

  boolean isLicenseExpired();

  List<String> getIp();

  List<String> getMac();

  List<String> getPlugins();

  long daysUntilLicenseExpires();

  List<String> getCustomPlugins();
}
