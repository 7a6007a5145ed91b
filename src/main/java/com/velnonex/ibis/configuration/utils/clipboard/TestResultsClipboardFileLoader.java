/*
 * Loads the clipboard's test result file into a data container for an XML panel. A watch point
 * file is not read directly; its data stream file is read instead. load first tries the content as
 * XML and writes a recover copy to temp through the helper. If that fails, it reads the file as
 * UTF-8 plain text. When the clipboard holds no result file, it returns an empty container.
 */
package com.velnonex.ibis.configuration.utils.clipboard;

import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointFile;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointRepositoryUtil;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.xmltree.DataContainer;
import com.velnonex.ibis.configuration.utils.xmltree.DefaultDataContainer;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelLoader;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelLoaderHelper;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;

import javax.swing.Icon;

import org.apache.commons.io.IOUtils;

public class TestResultsClipboardFileLoader implements XmlPanelLoader {

	/**
	 * getLocationURI reads the recover file from this helper, and only the XML branch of load
	 * writes one.
	 */
	public XmlPanelLoaderHelper _recoverHelper = new XmlPanelLoaderHelper();
	private final String defaultXmlMimeType;

	public TestResultsClipboardFileLoader() {
		this("text/xml");
	}

	public TestResultsClipboardFileLoader(final String defaultXmlMimeType) {
		this.defaultXmlMimeType = defaultXmlMimeType;
	}

	public String getMenuEntry() {
		return BasePanel.getLangString("TestResultsClipboard.loader.menuEntry");
	}

	public Icon getMenuIcon() {
		return ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-paste_16.png");
	}

	/**
	 * Nothing needs choosing, because the source is always the clipboard's fixed file.
	 */
	public void userInteraction() {
	}

	public void userInteraction(Component parentComponent) {
	}

	public DataContainer load() throws VelnonexException {
		DefaultDataContainer result = new DefaultDataContainer();
		if (TestResultsClipboard.existsTestResultFile()) {
			WatchPointFile watchPointFile = null;
			try {
				File testResultFile = TestResultsClipboard.getTestResultFile();
				if (WatchPointRepositoryUtil.isWatchPointFile(testResultFile)) {
					watchPointFile = new WatchPointFile(testResultFile);
					testResultFile = watchPointFile.getDataStreamFile();
				}
				
				try {
					result.setDataAsDocument(testResultFile.getAbsolutePath());
					result.setActiveMimeType(defaultXmlMimeType);
					_recoverHelper.writeRecoverFileInTemp(result.getDataAsDocument().getDocument());
				} catch (VelnonexException e) {
					// Not loadable as XML; falls back to plain text below.
				}
				if (!result.isLoaded()) {
					try (FileInputStream input = new FileInputStream(testResultFile)) {
						// The text is always decoded as UTF-8, whatever encoding the file uses.
						result.setDataAsString(IOUtils.toString(input, "UTF-8"));
						result.setActiveMimeType("text/plain");
					} catch (IOException e) {
						throw new VelnonexException(getMenuEntry(), e);
					}
				}
				result.setLocation(getLocationURI());
				result.setDocumentName(getDocumentName());
			} finally {
				// The watch point file is closed only after its data has been read into the
				// container, and also when loading fails.
				if (watchPointFile != null) {
					watchPointFile.close();
				}
			}
		}
		return result;
	}

	public boolean isLicenced() {
		return true;
	}
	
	public URI getLocationURI() {
		return _recoverHelper.getRecoverFile();
	}
	
	public String getDocumentName() {
		return getMenuEntry();
	}

}
