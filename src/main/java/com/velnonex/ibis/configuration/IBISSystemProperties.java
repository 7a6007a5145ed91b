package com.velnonex.ibis.configuration;

import org.apache.commons.lang3.StringUtils;

/**
 * The class {@code IBISSystemProperties} wraps the functionality of the class {@link System} offered
 * by the Java technology, to get and set used system properties. As this class oriented at the class
 * {@link System} would be extended by methods just like done for Velnonex Ibis. The goal of this class
 * is to have an interface for all system properties used in Velnonex Ibis, both retrieving and setting them.
 * This decouples Velnonex Ibis code form the class {@link System}.
 * <p>
 * The implemented interface {@link SystemPropertyNames} offers the key names of the system properties.
 * <p>
 * The usage of this class minimizes the usage of {@link System} (in Velnonex Ibis) to this class.
 * </p>
 *
 */
public final class IBISSystemProperties implements SystemPropertyNames
{
	/**
	 * Returns the system property value for the {@code file.encoding} key.
	 * @return the system property value for the {@code file.encoding} key.
	 */
	public static String getFileEncoding()
	{
		return getSystemProperty("file.encoding");
	}
	
	/**
	 * Returns the system property value for the {@code java.library.path} key.
	 * @return the system property value for the {@code java.library.path} key.
	 */
	public static String getJavaLibraryPath()
	{
		return getSystemProperty("java.library.path");
	}
	
	/**
	 * Returns the system property value for the {@code java.runtime.name} key.
	 * @return the system property value for the {@code java.runtime.name} key.
	 */
	public static String getJavaRuntimeName()
	{
		return getSystemProperty("java.runtime.name");
	}
	
	/**
	 * Returns the system property value for the {@code java.runtime.name} key.
	 * If the {@link System#getProperty(String, String)} returns {@code null} (or the system property is
	 * not specified) the {@code defaultJavaRuntimeName} is returned.
	 * @param defaultJavaRuntimeName
	 * @return the system property value for the {@code java.runtime.name} key. If the
	 * {@link System#getProperty(String, String)} returns {@code null} (or the system property is
	 * not specified) the {@code defaultJavaRuntimeName} is returned.
	 */
	public static String getJavaRuntimeName(String defaultJavaRuntimeName)
	{
		// The default is returned only when the key is unset. A key set to an empty value returns
		// "".
		return getSystemProperty("java.runtime.name", defaultJavaRuntimeName);
	}
	
	/**
	 * Returns the system property value for the {@code java.vendor} key.
	 * @return the system property value for the {@code java.vendor} key.
	 */
	public static String getJavaVendor()
	{
		return getSystemProperty("java.vendor");
	}
	
	/**
	 * Returns the system property value for the {@code java.vendor} key.
	 * If the {@link System#getProperty(String, String)} returns {@code null} (or the system property is
	 * not specified) the {@code defaultJavaVendor} is returned.
	 * @return the system property value for the {@code java.vendor} key. If the
	 * {@link System#getProperty(String, String)} returns {@code null} (or the system property is
	 * not specified) the {@code defaultJavaVendor} is returned.
	 */
	public static String getJavaVendor(String defaultJavaVendor)
	{
		return getSystemProperty("java.vendor", defaultJavaVendor);
	}
	
	/**
	 * Returns the system property value for the {@code java.version} key.
	 * @return the system property value for the {@code java.version} key.
	 */
	public static String getJavaVersion()
	{
		return getSystemProperty("java.version");
	}
	
	/**
	 * Returns the system property value for the {@code java.specification.version} key.
	 * @return the system property value for the {@code java.specification.version} key.
	 */
	public static String getJavaSpecificationVersion()
	{
	    // The value is the specification version text, e.g. "1.8" or "11", not the full runtime
	    // version.
	    return getSystemProperty("java.specification.version");
	}
	
	/**
	 * Returns the system property value for the {@code os.name} key.
	 * @return the system property value for the {@code os.name} key.
	 */
	public static String getOperationSystemName()
	{
		return getSystemProperty("os.name");
	}
	
	/**
	 * Returns the system property value for the {@code os.name} key.
	 * If the {@link System#getProperty(String, String)} returns {@code null} (or the system property is
	 * not specified) the {@code defaultOperationSystemName} is returned.
	 * @return the system property value for the {@code os.name} key. If the
	 * {@link System#getProperty(String, String)} returns {@code null} (or the system property is
	 * not specified) the {@code defaultOperationSystemName} is returned.
	 */
	public static String getOperationSystemName(String defaultOperationSystemName)
	{
		return getSystemProperty("os.name", defaultOperationSystemName);
	}
	
	/**
	 * Returns the system property value for the {@code os.version} key.
	 * @return the system property value for the {@code os.version} key.
	 */
	public static String getOperationSystemVersion()
	{
		return getSystemProperty("os.version");
	}
	
	/**
	 * Returns the system property value for the {@code os.version} key.
	 * If the {@link System#getProperty(String, String)} returns {@code null} (or the system property is
	 * not specified) the {@code defaultOperatingSystemVersion} is returned.
	 * @return the system property value for the {@code os.version} key. If the
	 * {@link System#getProperty(String, String)} returns {@code null} (or the system property is
	 * not specified) the {@code defaultOperatingSystemVersion} is returned.
	 */
	public static String getOperationSystemVersion(String defaultOperatingSystemVersion)
	{
		return getSystemProperty("os.version", defaultOperatingSystemVersion);
	}
	
	/**
	 * Returns the system property value for the {@code sun.arch.data.model} key.
	 * @return the system property value for the {@code sun.arch.data.model} key.
	 */
	public static String getOperationSystemArchitecture()
	{
		// This key is not a standard Java property, so on runtimes that do not set it the
		// one-argument form returns "".
		return getSystemProperty("sun.arch.data.model");
	}
	
	/**
	 * Returns the system property value for the {@code sun.arch.data.model} key.
	 * If the {@link System#getProperty(String, String)} returns {@code null} (or the system property is
	 * not specified) the {@code defaultOperatingSystemArchitecture} is returned.
	 * @return the system property value for the {@code sun.arch.data.model} key. If the
	 * {@link System#getProperty(String, String)} returns {@code null} (or the system property is
	 * not specified) the {@code defaultOperatingSystemArchitecture} is returned.
	 */
	public static String getOperationSystemArchitecture(String defaultOperatingSystemArchitecture)
	{
		return getSystemProperty("sun.arch.data.model", defaultOperatingSystemArchitecture);
	}
	
	/**
	 * Returns the internal system property value for the {@code sax.driver} key.
	 * @return the system property value for the {@code sax.driver} key.
	 */
	public static String getIBISInternalSaxDriver(String defaultSaxDriver)
	{
		// "sax.driver" is a separate key from "org.xml.sax.driver"; reading or setting one never
		// touches the other.
		return getSystemProperty("sax.driver", defaultSaxDriver);
	}
	
	/**
	 * Returns the system property value for the {@code org.xml.sax.driver} key.
	 * @return the system property value for the {@code org.xml.sax.driver} key.
	 */
	public static String getXmlSaxDriver()
	{
		return getSystemProperty("org.xml.sax.driver");
	}
	
	/**
	 * Returns the system property value for the {@code velnonex.toolset.workdir} key.
	 * @return the system property value for the {@code velnonex.toolset.workdir} key.
	 */
	public static String getToolsetWorkingDirectory()
	{
		return getSystemProperty("velnonex.toolset.workdir");
	}
	
	/**
	 * Returns the system property value for the {@code user.home} key.
	 * @return the system property value for the {@code user.home} key.
	 */
	public static String getUserHome()
	{
		return getSystemProperty("user.home");
	}
	
	/**
	 * This method returns the value of a system property, or an empty string
	 * if the system property is not set.
	 * @param systemPropertyName
	 * @return the value of the system property.
	 */
	private static String getSystemProperty(String systemPropertyName)
	{
		// Getters without a default return "" for an unset key, so callers cannot tell an unset
		// property from one set to "".
		return getSystemProperty(systemPropertyName, "");
	}
	
	/**
	 * This method returns the value of a system property, or the {@code defaultValue}
	 * if the system property is not set.
	 * @param systemPropertyName
	 * @param defaultValue
	 * @return the value of the system property, or the {@code defaultValue}
	 * if the system property is not set.
	 */
	private static String getSystemProperty(String systemPropertyName, String defaultValue)
	{
		// System.getProperty throws NullPointerException for a null key and
		// IllegalArgumentException for an empty one.
		return System.getProperty(systemPropertyName, defaultValue);
	}
	
	/**
	 * Each flag is true only when the property text is "true" in any case, e.g.
	 * -Dcom.velnonex.activateUIDebugMode=TRUE.
	 */
	public static boolean isActivateUIDebugModeSet()
	{
		return getBooleanSetSystemProperty("com.velnonex.activateUIDebugMode");
	}
	
	public static boolean isShowEDTViolationsSet()
	{
		return getBooleanSetSystemProperty("com.velnonex.showEDTViolations");
	}
	
	public static boolean isNoServerNameInWindowTitleSet()
	{
		return getBooleanSetSystemProperty("com.velnonex.noServerNameInWindowTitle");
	}

	private static boolean getBooleanSetSystemProperty(String systemPropertyName)
	{
		final String value = System.getProperty(systemPropertyName);
		if (StringUtils.isNotBlank(value))
		{
			// Boolean.parseBoolean gives true only for "true", ignoring case, so values like "1"
			// or "yes" give false.
			return Boolean.parseBoolean(value);
		}
		return false;
	}
	
	/**
	 * A null class name makes System.setProperty throw NullPointerException.
	 */
	public static void setSunAWTExceptionHandler(String exceptionHandlerClassName)
	{
		setSystemProperty("sun.awt.exception.handler", exceptionHandlerClassName);
	}
	
	public static void setIBISClientIsRunning(boolean isIBISClientRunning)
	{
		// The flag is stored as the text "true" or "false".
		setSystemProperty("com.velnonex.ibis.client", String.valueOf(isIBISClientRunning));
	}
	
	public static void setIBISInternalSaxDriver(String saxDriverName)
	{
		setSystemProperty("sax.driver", saxDriverName);
	}
	
	public static void setXmlSaxDriver(String saxDriverName)
	{
		setSystemProperty("org.xml.sax.driver", saxDriverName);
	}
	
	public static void setSunAWTNoEraseBackground(boolean shouldNotEraseBackground)
	{
		setSystemProperty("sun.awt.noerasebackground", String.valueOf(shouldNotEraseBackground));
	}
	
	private static void setSystemProperty(String systemPropertyName, String systemPropertyValue)
	{
		// System.setProperty throws NullPointerException for a null key or value, and
		// IllegalArgumentException for an empty key.
		System.setProperty(systemPropertyName, systemPropertyValue);
	}
}
