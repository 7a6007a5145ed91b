/*
 * Collects facts about the running client (its version, operating system, Java runtime, default
 * locale, file encoding, SAX driver, XML parser version and XSLT processor version) as
 * StringProperty constants built when the class loads. getWorkbenchProperties hands them out as a
 * list. Most values are computed right in their field initializers, each passing the localized
 * text for UNKNOWN or "NotInstalled" to an IBISSystemProperties getter. Three properties start as
 * null and are filled by the static block, which runs after every field initializer above it in
 * textual order. That block catches its own failures, so a missing library or a failing lookup
 * never stops the class from loading.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.configuration.IBISSystemProperties;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.xerces.impl.Version;

/**
 * Information about the workbench runtime environment.
 */
public final class WorkbenchGeneralInfos {

	/**
     * utility class - no instance
	 */
	private WorkbenchGeneralInfos() {
	}
	
	/**
	 * Holds the running client's version as text, computed once at class load.
	 */
	public static final StringProperty ClientVersionDefault = new StringProperty(
			"ClientVersion", IBISVersion.getActualVersion().toString(), "ClientConfigurationNodeVersion"); //$NON-NLS-1$
	
	/**
	 * This is the key handed to BasePanel.getLangString, not the text that is finally shown.
	 */
	public static final String UNKNOWN = "Unknown";
	
	public static final StringProperty ClientOSArch = new StringProperty(
			"ClientOSArch", IBISSystemProperties.getOperationSystemArchitecture(BasePanel.getLangString(UNKNOWN)), "AdminServerOSArch"); //$NON-NLS-1$

	public static final StringProperty ClientOSName = new StringProperty(
			"ClientOSName", IBISSystemProperties.getOperationSystemName(BasePanel.getLangString(UNKNOWN)), "AdminServerOSName"); //$NON-NLS-1$

	public static final StringProperty ClientOSVersion = new StringProperty(
			"ClientOSVersion", IBISSystemProperties.getOperationSystemVersion(BasePanel.getLangString(UNKNOWN)), "AdminServerOSVersion"); //$NON-NLS-1$

	public static final StringProperty ClientJDKName = new StringProperty(
			"ClientJDKName", IBISSystemProperties.getJavaRuntimeName(BasePanel.getLangString(UNKNOWN)), "AdminServerJDKName"); //$NON-NLS-1$

	/**
	 * Starts as null. The static block sets it to the Java version plus architecture, and it stays
	 * null if that block throws.
	 */
	public static final StringProperty ClientJDKVersion = new StringProperty(
			"ClientJDKVersion", null, "AdminServerJDKVersion"); //$NON-NLS-1$

	public static final StringProperty ClientJDKVendor = new StringProperty(
			"ClientJDKVendor", IBISSystemProperties.getJavaVendor(BasePanel.getLangString(UNKNOWN)), "AdminServerJDKVendor"); //$NON-NLS-1$

	/**
	 * The default locale is captured once, so a later Locale.setDefault call is not reflected
	 * here.
	 */
	public static final StringProperty ClientJDKLocale = new StringProperty(
			"ClientJDKLocale", Locale.getDefault().toString(), "AdminServerJDKLocale"); //$NON-NLS-1$

	public static final StringProperty ClientJDKCharset = new StringProperty(
			"ClientJDKCharset", IBISSystemProperties.getFileEncoding(), "AdminServerJDKCharset"); //$NON-NLS-1$
	
	public static final StringProperty ClientXMLSaxDriver = new StringProperty(
			"ClientXMLSaxDriver", IBISSystemProperties.getIBISInternalSaxDriver(BasePanel.getLangString("NotInstalled")), "AdminServerXMLSaxDriver"); //$NON-NLS-1$

	/**
	 * Null until the static block sets either the Xerces version or the localized "NotInstalled"
	 * text.
	 */
	public static final StringProperty ClientXMLParserVersion = new StringProperty(
			"ClientXMLParserVersion", null, "AdminServerXMLParserVersion"); //$NON-NLS-1$
	
	public static final StringProperty ClientXMLProcessorVersion = new StringProperty(
			"ClientXMLProcessorVersion", null, "AdminServerXMLProcessorVersion"); //$NON-NLS-1$
	
	static {
		try {
			// Example: version "17.0.2" with arch "64" gives "17.0.2 - 64 bit"; an empty arch
			// gives just "17.0.2".
			StringBuilder javaVersion = new StringBuilder(
					IBISSystemProperties.getJavaVersion());
			// Uses the no-argument overload, unlike the field initializers. If it returns null,
			// arch.length() throws, the catch below swallows it, and ClientJDKVersion keeps its
			// null.
			String arch = IBISSystemProperties.getOperationSystemArchitecture();
			if (arch.length() > 0) {
				javaVersion.append(" - "); //$NON-NLS-1$
				javaVersion.append(arch);
				javaVersion.append(" bit"); //$NON-NLS-1$
			}
			ClientJDKVersion.setValue(javaVersion.toString());
		} catch (Exception ex) {
			// nothing, version is null
		}

		// Looked up once and shared by both the parser and the processor fallbacks.
		String xmlNotInstalled = BasePanel.getLangString("NotInstalled");
		// NoClassDefFoundError is an Error, not an Exception, so it needs its own catch when the
		// Xerces classes are absent at runtime.
		try {
			// XML parser version
			ClientXMLParserVersion.setValue(Version
					.getVersion());
		} catch (Exception ex) {
			ClientXMLParserVersion.setValue(xmlNotInstalled);
		} catch (NoClassDefFoundError ex) {
			ClientXMLParserVersion.setValue(xmlNotInstalled);
		}
		// Saxon is referenced by fully qualified name, and the value reads "product-edition
		// version".
		try {
			// XSLT Version
			ClientXMLProcessorVersion.setValue(net.sf.saxon.Version
					.getProductName()
					+ "-"
					+ net.sf.saxon.Version.softwareEdition
					+ " "
					+ net.sf.saxon.Version.getProductVersion());
		} catch (Exception ex) {
			ClientXMLProcessorVersion.setValue(xmlNotInstalled);
		} catch (NoClassDefFoundError ex) {
			ClientXMLProcessorVersion.setValue(xmlNotInstalled);
		}
	}

	/**
	 * Builds a new mutable list on each call, in a fixed order: version, OS, JDK, then XML
	 * entries. The property objects inside are the shared static instances, so setting a value on
	 * one changes it for every caller.
	 */
	public static List<IBISProperty> getWorkbenchProperties() {
		List<IBISProperty> properties = new ArrayList<IBISProperty>();
		properties.add(ClientVersionDefault);
		
		properties.add(ClientOSArch);
		properties.add(ClientOSName);
		properties.add(ClientOSVersion);
		properties.add(ClientJDKName);
		properties.add(ClientJDKVersion);
		properties.add(ClientJDKVendor);
		properties.add(ClientJDKLocale);
		properties.add(ClientJDKCharset);
		properties.add(ClientXMLSaxDriver);
		properties.add(ClientXMLParserVersion);
		properties.add(ClientXMLProcessorVersion);
		
		return properties;
	}

}
