/*
 * Opens a URL in the desktop's default browser. It picks a launcher from the "os.name" system
 * property and runs a platform command through Runtime.exec. Windows is tested before macOS, and
 * any other name falls back to xdg-open. A failed launch is only logged, so callers never learn of
 * it.
 */
package com.velnonex.ibis.configuration.browser;

import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.net.URL;

/**
 * Utility to open a webbrowser
 *
 */
public class Browser {
	
	/**
	 * Shared by all three launchers for logging failed launches.
	 */
	private static final IBISTracer TRACER = IBISTracer.getTracer(Browser.class);

	public static void open(URL url) {
		SystemBrowser browser = getInstance();
		browser.open(url);
	}

	/**
	 * Reads the property on every call and builds a new launcher each time; nothing is cached.
	 */
	private static SystemBrowser getInstance() {
	String operatingSystem = System.getProperty("os.name");
	return getInstance(operatingSystem);
	}

	private static SystemBrowser getInstance(final String operatingSystem) {
	if (isWindowsOS(operatingSystem)) {
		return new WindowsBrowser();
	}
	if (isMacOS(operatingSystem)) {
		return new MacOSBrowser();
	}
	return new LinuxBrowser();
	}

	private static boolean isMacOS(String operatingSystem) {
	// A case-insensitive substring test: "Mac OS X" lowercases to "mac os x", which contains
	// "mac".
	return operatingSystem.toLowerCase().contains("mac");
	}

	private static boolean isWindowsOS(String operatingSystem) {
	return operatingSystem.toLowerCase().contains("win");
	}

	private interface SystemBrowser {
	void open(URL url);
	}

	private static class WindowsBrowser implements SystemBrowser {
	public void open(URL url) {
		try {
		Runtime rt = Runtime.getRuntime();

		// Runtime.exec(String) splits the command on whitespace, so the external form of the URL
		// is passed as the final argument; only failure to start the process raises IOException,
		// and the child's exit status is not awaited.
		rt.exec("rundll32 url.dll,FileProtocolHandler " + url.toExternalForm());
		} catch (IOException e) {
		TRACER.info("Failed to launch Windows browser.",e);
		}
	}
	}

	private static class MacOSBrowser implements SystemBrowser {
	public void open(URL url) {
		try {
		Runtime rt = Runtime.getRuntime();

		rt.exec("open " + url.toExternalForm());
		} catch (IOException e) {
		TRACER.info("Failed to launch Mac OS browser.",e);
		}
	}
	}

	private static class LinuxBrowser implements SystemBrowser {
	public void open(URL url) {
		try {
		Runtime rt = Runtime.getRuntime();

		rt.exec("xdg-open " + url.toExternalForm());
		} catch (IOException e) {
		TRACER.info("Failed to launch Linux browser.",e);
		}
	}
	}
}
