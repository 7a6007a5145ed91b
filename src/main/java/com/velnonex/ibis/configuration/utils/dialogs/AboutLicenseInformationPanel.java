/*
 * Shows license details in a read-only text area. These are the licensed IP and MAC addresses, the
 * expiry, release number and thread limit, licensed versus used system connections, concurrent
 * portal users and a sorted plugin list. setContent reads current connector usage through a new
 * UsedSystemConnectors and builds the text from the private helpers in a fixed order. It then
 * replaces the area's text and moves the caret back to the start. The getLangString overload with
 * parameters fills placeholders through the bundle's getMessage.
 */
package com.velnonex.ibis.configuration.utils.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.UsedSystemConnectors;
import com.velnonex.ibis.licensing.License;

import java.awt.BorderLayout;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;

public class AboutLicenseInformationPanel extends IBISJPanel {

    private final transient ResourceManager bundle;
    private final IBISJTextArea licenseInformation;

    public AboutLicenseInformationPanel(ResourceManager bundle) {
        super(new BorderLayout(5, 5));
        this.bundle = bundle;
        licenseInformation = (IBISJTextArea) IBISComponentFactory.createTextArea("", 15, 45).withName("Plugin");
        licenseInformation.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        licenseInformation.setEditable(false);
        licenseInformation.setWrapStyleWord(true);
        licenseInformation.setLineWrap(true);
        licenseInformation.setTabSize(2);
        // On the still empty text this only sets the starting position; setContent repeats it
        // after every update.
        licenseInformation.setCaretPosition(0);
        add(ScrollPaneFactory.createStrippedScrollPane(licenseInformation), BorderLayout.CENTER);
    }

    public void setContent(License license) {
        // A new instance is read on every call, so the used count reflects the moment the tab is
        // filled.
        final UsedSystemConnectors usedSystemConnectors = new UsedSystemConnectors();
        usedSystemConnectors.read();
        licenseInformation.setText(getIPAddresses(license.getIpNumber())
                + getMacAddresses(license.getMacs())
                + getLicenseExpirationDate(license)
                + getVersionInformation(license)
                + getMaxThreadInformation(license)
                + getSystemConnectorInformation(license, usedSystemConnectors)
                + getPortalUserInformation(license)
                + "\n"
                + getPluginList(license.getPluginList()));
        // Resetting the caret after setText keeps the view at the first line of the long text
        // instead of wherever the caret ended up.
        licenseInformation.setCaretPosition(0);
    }

    private String getPortalUserInformation(License license) {
        return String.format("%n%n%s: %s", getLangString("Tab.LicenseInformation.ConcurrentPortalUser"), license.getConcurrentPortalUser());
    }

    private String getSystemConnectorInformation(License license, UsedSystemConnectors usedSystemConnectors) {
        // Prints licensed and used counts as "licensed/used"; e.g. 5 licensed connectors with 3 in
        // use gives "5/3".
        return String.format("%n%n%s: %s/%s", getLangString("Tab.LicenseInformation.SystemConnections"), license.getConnectors(),
                usedSystemConnectors.getCount());
    }

    private String getMaxThreadInformation(License license) {
        return String.format("%n%n%s: %s", getLangString("Tab.LicenseInformation.MaxThreads"), license.getThreads());
    }

    private String getVersionInformation(License license) {
        return String.format("%n%n%s: %s", getLangString("Tab.LicenseInformation.ReleaseNumber"), license.getReleaseNumber());
    }

    /**
     * An empty list yields nothing. Otherwise each address is tab-indented on its own line, with a
     * leading newline, so ["a", "b"] becomes "\n\ta\n\tb" with no trailing newline.
     */
    private String getIPAddresses(List<String> ipAddresses) {
        if (ipAddresses.isEmpty()) {
            return "";
        }
        return ipAddresses.stream()
                .map(ipAddress -> String.format("\t%s", ipAddress))
                .collect(Collectors.joining("\n", "\n", ""));
    }

    private String getMacAddresses(List<String> macAddresses) {
        if (macAddresses.isEmpty()) {
            return "";
        }
        return macAddresses.stream()
                .map(macAddress -> String.format("\t%s", macAddress))
                .collect(Collectors.joining("\n", "\n", ""));
    }

    /**
     * The expiry date is passed as a message parameter; an expired license gets the extra expired
     * text after a space on the same line.
     */
    private String getLicenseExpirationDate(License license) {
        String message = "\n" + getLangString("Tab.LicenseInformation.TimeInfoUntil", license.getExpirationDateString());
        if (license.isExpired()) {
            message += " " + getLangString("Tab.LicenseInformation.TimeInfoExpired");
        }

        return message;
    }

    /**
     * Each name is formatted as a tab-indented line before sorting, so the sort compares whole
     * lines; since all share the tab prefix, the order follows the names. An empty list leaves
     * only the heading.
     */
    private String getPluginList(List<String> pluginNameList) {
        final String pluginNames = pluginNameList.stream()
                .map(pluginName -> String.format("\t%s%n", pluginName))
                .sorted()
                .collect(Collectors.joining());
        return String.format("%n%s%n%s", getLangString("Tab.LicenseInformation.LicensedPlugins"), pluginNames);
    }

    private String getLangString(String key) {
        return bundle.getString(key);
    }

    /**
     * This overload serves texts with placeholders; the plain one above uses getString.
     */
    private String getLangString(String key, Object... parameters) {
        return bundle.getMessage(key, parameters);
    }

}
