package com.velnonex.ibis.configuration.xslt;

import com.velnonex.ibis.configuration.repository.browser.RepositoryFileLoader;
import com.velnonex.ibis.configuration.ui.dialog.RequestValueDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.xmltree.DataContainer;
import com.velnonex.ibis.configuration.utils.xmltree.DefaultDataContainer;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelFileLoader;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelLoader;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.UrlUtil;

import java.awt.Component;
import java.awt.Point;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

import org.apache.commons.io.IOUtils;

public class URLLoader implements XmlPanelLoader {

	private static final IBISTracer Tracer = IBISTracer
			.getTracer(URLLoader.class);
	private final XmlPanel xmlPanel;

	protected URL url;

	public URLLoader(XmlPanel xmlPanel) {
		this.xmlPanel = xmlPanel;
	}

	
	public String getMenuEntry() {
		return BasePanel.getLangString("url.loader.menu");
	}

	
	public Icon getMenuIcon() {
		return ImageServer.getInstance().getImageIcon(
				"16x16/colored/edit_url_16.png");
	}

	public void userInteraction() {
		Point p = new Point(xmlPanel.getLocation());
		SwingUtilities.convertPointToScreen(p, xmlPanel);
		RequestValueDialog dialog = new RequestValueDialog(p, BasePanel
				.getLangString("url.loader.dialog.title"), BasePanel
				.getLangString("url.loader.dialog.description"), BasePanel
				.getLangString("url.loader.dialog.urlInputLabel"), xmlPanel);

		// url is reset to null on cancel or malformed input. A later load then returns an empty
		// container instead of reloading the previous URL.
		if (!dialog.isCanceled()) {
			try {
				url = new URL(dialog.getText());
			} catch (MalformedURLException e) {
				IBISMessage.getInstance().showError(e);
				url = null;
			}
		} else {
			url = null;
		}
	}

	
	public void userInteraction(Component parentComponent) {
		userInteraction();
		// We don't care about the parent component here because the
		// dialog's location is derived from the XmlPanel's location
	}

	public DataContainer load() throws VelnonexException {
		DefaultDataContainer result = new DefaultDataContainer();

		// With no URL, the container stays empty and gets no location or name.
		if (url != null) {
			// check if the URI identifies any of the special resource types and
			// in this case, delegate the "real" resource loading to the loader
			// for this type.
			XmlPanelLoader specialLoaderForURI = getSpecialLoaderForURI(url);
			if (specialLoaderForURI != null) {
				// The special loader's container is used as is, so its mime type is kept. Only the
				// direct-fetch path clears it.
				result = (DefaultDataContainer) specialLoaderForURI.load();
			} else {
				try {
					URLConnection connection = url.openConnection();
					// 3000 ms limits connecting only, not reading. The text fallback opens a new
					// connection with default timeouts.
					connection.setConnectTimeout(3000);
					InputStream is = connection.getInputStream();
					result.setDataAsDocument(is);
				}

				catch (Throwable ex) {
					// A missing resource fails at once with "FileNotFound". Any other failure,
					// including content that does not parse as a document, fetches the URL again
					// and keeps it as text in the platform default charset.
					if (ex instanceof FileNotFoundException)
						throw new VelnonexException("FileNotFound");
					// not parseable as a document, fall back to plain text
					try {
						result.setDataAsString(IOUtils.toString(url
								.openStream(), Charset.defaultCharset()));
					} catch (IOException e) {
						throw new VelnonexException(BasePanel
								.getLangString("url.loader.error")
								+ "\n\n"
								+ e.getLocalizedMessage());
					}
				}

				result.setActiveMimeType(null);
			}
			result.setLocation(getLocationURI());
			result.setDocumentName(getDocumentName());
		}
		return result;
	}

	/**
	 * Depending on the protocol and nature of the resource provided by the URL,
	 * special loaders are capable of loading these resources. This method
	 * returns such a loader.
	 * 
	 * @param url
	 *            the URL to inspect
	 * @return a special loader. May return null if the given URI does not
	 *         identify a special resource.
	 * @throws VelnonexException
	 *             if a file URL cannot be converted to a file path.
	 */
	private static XmlPanelLoader getSpecialLoaderForURI(URL url)
			throws VelnonexException {
		XmlPanelLoader loader = null;
		// "inubitrepository" URLs go to the repository loader with the full URL string, and file
		// URLs go to the file loader with an absolute path. Every other protocol returns null and
		// is fetched directly.
		if ("inubitrepository".equals(url.getProtocol())) {
			loader = new RepositoryFileLoader();
			((RepositoryFileLoader) loader).setRepositoryURL(url.toString());
		} else if (UrlUtil.isFileURL(url)) {
			String filePath;
			try {
				// For example, "file:/a b.xml" is accepted as a URL, but toURI rejects the
				// unescaped space.
				filePath = new File(url.toURI()).getAbsolutePath();
			} catch (URISyntaxException e) {
				throw new VelnonexException(BasePanel
						.getLangString("url.loader.error")
						+ "\n\n"
						+ e.getLocalizedMessage());
			}
			loader = new XmlPanelFileLoader();
			((XmlPanelFileLoader) loader).setFilePath(filePath);
		}

		return loader;
	}

	
	public boolean isLicenced() {
		return true;
	}

	public URI getLocationURI() {
		URI retValue = null;
		if (url != null) {
			try {
				retValue = UrlUtil.createURIFromURLString(url.toString());
			} catch (URISyntaxException e) {
				// A URL that cannot be turned into a URI is logged, and the location stays null
				// instead of throwing.
				Tracer.warn("getLocationURI()", e);
			}
		}

		return retValue;
	}

	
	public String getDocumentName() {
		return url != null ? url.toString() : "";
	}

}
