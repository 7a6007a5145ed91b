/*
 * Loads a local file into a data container for an XmlPanel, as an XML document when it parses and
 * as UTF-8 text otherwise. The path comes from setFilePath or from a file chooser in
 * userInteraction, and a single load call consumes it. The last loaded path is kept to answer
 * getLocationURI and getDocumentName. Watch-point files are replaced by their data stream file and
 * add their variables to the container.
 */
package com.velnonex.ibis.configuration.utils.xmltree;

import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointFile;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointRepositoryUtil;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;

import javax.swing.Icon;

import org.apache.commons.io.IOUtils;

/**
 * Document loader that loads a XML document from a local file in an XmlPanel.
 *
 */
public class XmlPanelFileLoader implements XmlPanelLoader
{
	protected XmlPanel xmlPanel;
	/**
	 * One-shot: set before load and reset to null by load, whether loading succeeds or fails.
	 */
	protected String filePath = null;
	protected String lastFilePath;

	public XmlPanelFileLoader ()
	{
		this(null);
	}

	public XmlPanelFileLoader (XmlPanel xmlPanel)
	{
		this.xmlPanel = xmlPanel;
	}

	@Override
	public String getMenuEntry ()
	{
		return BasePanel.getLangString (("XmlPanelFile"));
	}

	@Override
	public Icon getMenuIcon ()
	{
		return ImageServer.getInstance ().getImageIcon (IconConstants.CONTEXT_MENU_OPEN_16);
	}

	/**
	 * If there was already a file-path selected then the user interaction can be omitted.
	 *
	 * @param filePath the path of the file to use
	 */
	public void setFilePath (String filePath)
	{
		this.filePath = filePath;
	}

	@Override
	public void userInteraction()
	{
		// A preset path skips the chooser; the panel's chooser is used when a panel is known, else
		// a default one.
		if (filePath == null) {
			XmlFileChooser chooser = xmlPanel != null ?
					xmlPanel.getFileChooser () :
					XmlPanel.getDefaultFileChooser (null);
			filePath = chooser.openXml();
		}
	}

	@Override
	public void userInteraction (Component component)
	{
		userInteraction ();
	}

	@Override
	public DataContainer load () throws VelnonexException
	{
		DefaultDataContainer dataContainer = new DefaultDataContainer ();
		// With no path, an empty container is returned, with no location or name set.
		if (filePath == null) {
			return dataContainer;
		}

		// Recorded before the existence check, so after a failed load the location and name still
		// refer to the failed path.
		lastFilePath = filePath;
		WatchPointFile watchPointFile = null;

		try {
			File selectedFile = new File (filePath);
			if (!selectedFile.exists ()) {
				throw new VelnonexException ("FileNotFound");
			}

			if (xmlPanel != null) {
				// remember last loaded for next load/save run
				xmlPanel.getFileChooser ().setCurrentDirectory (selectedFile);
			}

			if (WatchPointRepositoryUtil.isWatchPointFile (selectedFile)) {
				watchPointFile = new WatchPointFile (selectedFile);
				selectedFile = watchPointFile.getDataStreamFile ();
				dataContainer.setWatchPointVariables (watchPointFile.getVariables ());
			}

			try {
				dataContainer.setDataAsDocument (selectedFile.getAbsolutePath ());
			} catch (VelnonexException e) {
				// ignored - falls back to loading the file as plain text below
			}

			// When the document attempt left the container unloaded, the whole file is read as
			// UTF-8 text instead.
			if (!dataContainer.isLoaded ()) {
				FileInputStream is = null;
				try {
					is = new FileInputStream (selectedFile);
					dataContainer.setDataAsString (IOUtils.toString (is, "UTF-8"));
				} catch (IOException e) {
					throw new VelnonexException (getMenuEntry (), e);
				} finally {
					FileUtil.close (is);
				}
			}
		} finally {
			// Cleared in every case, so the next load needs a new path; the watch-point file is
			// closed even when reading throws.
			filePath = null;
			if (watchPointFile != null) {
				watchPointFile.close ();
			}
		}

		dataContainer.setLocation (getLocationURI ());
		dataContainer.setDocumentName (getDocumentName ());
		return dataContainer;
	}

	@Override
	public boolean isLicenced()
	{
		return true;
	}

	@Override
	public URI getLocationURI ()
	{
		if (StringUtil.isSet (lastFilePath)) {
			// A relative path is resolved against the working directory before being turned into a
			// file URI; an unset path gives null.
			return new File (lastFilePath).getAbsoluteFile ().toURI ();
		}
		return null;
	}

	@Override
	public String getDocumentName ()
	{
		// Returns the path exactly as given, or an empty string before any load.
		return lastFilePath != null ? lastFilePath : "";
	}
}
