/*
 * Turns a license stream into a VelnonexLicenseInfo. The bytes are buffered and stored on the
 * result first, then parsed into a dom4j document whose root must contain a velnonex child.
 * LicenseType supplies the scalar fields. AllowedMACs and AllowedIPs fill the address lists when
 * present. Features supplies the UserManagement flag and the plugin groups. Any failure along the
 * way surfaces from readLicense as one VelnonexException with a fixed message and no cause, so the
 * specific messages built by the helpers never reach callers.
 */
package com.velnonex.ibis.licensing;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This class reads license.xml file.
 * 
 */

public class VelnonexLicenseReader {
  public static final String ERROR_MESSAGE = "Error in converting";

  public VelnonexLicenseReader() {
  }

  // This method takes the License input stream and returns a License object containing the information
  public VelnonexLicenseInfo readLicense(InputStream licenseStream) throws VelnonexException {
    try {
      VelnonexLicenseInfo velnonexLicense = new VelnonexLicenseInfo();
      // The bytes must be stored before parsing because the document is built from getLicenseData.
      // The runtime validator later reuses the same bytes for its signature and schema checks.
      validateAndSetLicenseData(licenseStream, velnonexLicense);
      Document doc = XmlUtil.getDocument(velnonexLicense.getLicenseData());
      // Only AllowedMACs and AllowedIPs are checked for null. If velnonex, Features or
      // UserManagement is missing, the call fails and ends in the generic error below. A missing
      // LicenseType fails the same way inside readLicenseTypes.
      Element velnonexElement = doc.getRootElement().element("velnonex");
      Element licenseTypeElement = velnonexElement.element("LicenseType");
      Element macElement = velnonexElement.element("AllowedMACs");
      Element ipElement = velnonexElement.element("AllowedIPs");
      Element userManagementElement = velnonexElement.element("Features").element("UserManagement");
      List<Element> pluginElements = velnonexElement.element("Features").elements("Plugins");

      readLicenseTypes(licenseTypeElement, velnonexLicense);
      if (macElement != null)
        readMacDetail(macElement, velnonexLicense.getMac());
      if (ipElement != null)
        readIpDetail(ipElement, velnonexLicense.getIp());
      // The element is already fetched, so the String overload is used; absent or blank text gives
      // false.
      velnonexLicense.setUserManagement(getBooleanElementText(userManagementElement.getText(), false));
      readPluginsInfo(pluginElements, velnonexLicense.getPlugins(), velnonexLicense.getCustomPlugins());

      return velnonexLicense;
    } catch (Exception ex) {
      throw new VelnonexException("Not a valid velnonex License");
    }
  }

  private void validateAndSetLicenseData(InputStream licenseStream, VelnonexLicenseInfo velnonexLicense) throws VelnonexException {
    // A null stream is reported with the NoLicenseFile key and the configuration directory, the
    // same as a read failure.
    if (licenseStream == null)
      throw new VelnonexException("NoLicenseFile", IBISController.getIBISConfDirectory());
    try {
      FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
      IBISPluginStreamUtils.readStream(licenseStream, bos, true);
      velnonexLicense.setLicenseData(bos.toByteArray());
    } catch (IOException ex) {
      throw new VelnonexException("NoLicenseFile", IBISController.getIBISConfDirectory());
    }
  }

  private void readLicenseTypes(Element licenseTypeElement, VelnonexLicenseInfo velnonexLicense) throws VelnonexException {
    // A blank Version becomes null here, and VelnonexVersionChecker later rejects it with
    // NoRelNoInLicFile.
    velnonexLicense.setVersion(getElementText(licenseTypeElement, "Version"));
    velnonexLicense.setExpirationDate(getDateElementText(licenseTypeElement, "ExpirationDate"));
    velnonexLicense.setRuntimeLicense(getBooleanElementText(licenseTypeElement, "RuntimeLicense", false));
    velnonexLicense.setServiceContract(getBooleanElementText(licenseTypeElement, "ServiceContract", false));
    // Unlike the other flags, ClientServerMode defaults to true when the element is absent or
    // blank.
    velnonexLicense.setClientServerMode(getBooleanElementText(licenseTypeElement, "ClientServerMode", true));
    // Counts that are absent or blank become 0; text such as "ten" fails with
    // NumberFormatException and the conversion message.
    velnonexLicense.setConnectorsCount(getIntElementText(licenseTypeElement, "ConnectorsCount"));
    velnonexLicense.setConcurrentPortalUser(getIntElementText(licenseTypeElement, "ConcurrentPortalUser"));
    velnonexLicense.setThreadCount(getIntElementText(licenseTypeElement, "ThreadCount"));
  }

  private void readMacDetail(Element macElement, List<String> macList) {
    List<Element> macElementList = macElement.elements("MAC");
    for (Element mac : macElementList) {
      macList.add(mac.getText());
    }
  }

  private void readIpDetail(Element ipElement, List<String> ipList) {
    List<Element> ipElementList = ipElement.elements("IP");
    for (Element ip : ipElementList) {
      ipList.add(ip.getText());
    }
  }

  private void readPluginsInfo(List<Element> pluginElements, List<String> plugins, List<String> customPlugins) {
    for (Element availablePlugins : pluginElements) {
      List<Element> pluginNameElements = availablePlugins.elements("Plugin");
      for (Element plugin : pluginNameElements) {
        String pluginName = plugin.getText();

        // Names are stored after this rename, so every later lookup sees "BPM Rules" in place of
        // "Business Rules".
        pluginName = pluginName.replace("Business Rules", "BPM Rules");
        plugins.add(pluginName);

        // The first attribute of the Plugins group is read, whatever its name. If its value is
        // "Custom" in any case, each plugin of that group lands in both plugins and customPlugins.
        if (availablePlugins.attribute(0).getValue().equalsIgnoreCase("Custom")) {
          customPlugins.add(pluginName);
        }
      }
    }
  }

  /**
   * Returns null for absent or blank text, so callers must accept null rather than an empty
   * string.
   */
  private String getElementText(Element element, String elementName) throws VelnonexException {
    try {
      String elementText = element.elementText(elementName);
      if (!StringUtil.isSet(elementText))
        return null;

      return elementText;
    } catch (Exception e) {
      throw new VelnonexException("Error while get " + elementName, e);
    }
  }

  private int getIntElementText(Element element, String elementName) throws VelnonexException {
    String elementText = "";
    try {
      elementText = element.elementText(elementName);
      if (!StringUtil.isSet(elementText)) {
        return 0;
      }
      return Integer.parseInt(elementText);
    } catch (NumberFormatException e) {
      throw new VelnonexException(ERROR_MESSAGE + elementText + " to Number", e);
    }
  }

  private boolean getBooleanElementText(Element element, String elementName, boolean defaultValue) throws VelnonexException {
    String elementText = "";
    try {
      elementText = element.elementText(elementName);
      if (!StringUtil.isSet(elementText)) {
        return defaultValue;
      }
      // Boolean.parseBoolean does not throw: "TRUE" gives true, and any other text, such as "yes",
      // gives false.
      return Boolean.parseBoolean(elementText);
    } catch (Exception e) {
      throw new VelnonexException(ERROR_MESSAGE + elementText + " to Boolean", e);
    }
  }

  private boolean getBooleanElementText(String elementText, boolean defaultValue) throws VelnonexException {
    try {
      if (!StringUtil.isSet(elementText)) {
        return defaultValue;
      }
      return Boolean.parseBoolean(elementText);
    } catch (Exception e) {
      throw new VelnonexException(ERROR_MESSAGE + elementText + " to Boolean", e);
    }
  }

  private LocalDate getDateElementText(Element element, String elementName) throws VelnonexException {
    String elementText = "";
    try {
      elementText = element.elementText(elementName);
      // The text must be an ISO date in yyyy-MM-dd form. An absent element gives null text, which
      // makes the parse fail, so ExpirationDate is required.
      return LocalDate.parse(elementText);
    } catch (Exception e) {
      throw new VelnonexException(ERROR_MESSAGE + elementText + " to Date", e);
    }
  }
}
