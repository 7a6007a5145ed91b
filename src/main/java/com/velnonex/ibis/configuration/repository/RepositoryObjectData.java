package com.velnonex.ibis.configuration.repository;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointFile;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointRepositoryUtil;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;

import org.restlet.data.MediaType;

/**
 * This class provides methods to access and display specific data of a {@link RepositoryObject}.
 */
public class RepositoryObjectData
{
	static final IBISTracer Tracer = IBISTracer.getTracer(RepositoryObjectData.class);

	/**
	 * May be null; watch point detection then finds nothing, and reading content throws
	 * IllegalArgumentException.
	 */
	protected final RepositoryObject fRepositoryObject;

	/**
	 * A separate flag is needed because a null fWatchPointFileData is a valid result (not a watch
	 * point file, or invalid content). Null alone cannot tell whether detection has run.
	 */
	private boolean fWatchPointDetectionDone = false;

	private WatchPointFileData fWatchPointFileData = null;

	/**
	 * Constructor.
	 *
	 * @param repositoryObject repository object data
	 */
	public RepositoryObjectData(final RepositoryObject repositoryObject)
	{
		fRepositoryObject = repositoryObject;
	}

	/**
	 * Displays the specific {@link RepositoryObject}'s data in the
	 * specific {@link XmlPanel}.
	 * <p>
	 * Resources will be de-allocated when showing is complete.
	 *
	 * @param repositoryObject repository object data
	 * @param xmlPanel xml panel to show data
	 */
	static public void prepareXmlPanel(final RepositoryObject repositoryObject, final XmlPanel xmlPanel)
	{
		final RepositoryObjectData repositoryObjectData = new RepositoryObjectData(repositoryObject);

		try
		{
			repositoryObjectData.prepareXmlPanel(xmlPanel);
		}
		finally
		{
			// Runs even if showing throws a runtime exception, so an opened watch point file is
			// always closed.
			repositoryObjectData.cleanup();
		}
	}

	/**
	 * Retrieves the name of the {@link RepositoryObject}.
	 *
	 * @return object name
	 * @see {@link RepositoryObject#getName()}
	 */
	public String getFilename()
	{
		return fRepositoryObject.getName();
	}

	/**
	 * Retrieves the content type of the {@link RepositoryObject}.
	 *
	 * @return object content-type
	 * @see {@link RepositoryObject#getContentType()}
	 */
	private String getContentType()
	{
		return fRepositoryObject.getContentType();
	}

	/**
	 * Retrieves the content encoding of the {@link RepositoryObject}.
	 *
	 * @return object encoding
	 * @see {@link RepositoryObject#getContentEncoding()}
	 */
	public String getEncoding()
	{
		return fRepositoryObject.getContentEncoding();
	}

	/**
	 * Converts the {@code String} content type into
	 * {@link MediaType}.
	 *
	 * @return object mime type
	 */
	private MediaType getMimeType()
	{
		return new MediaType(getContentType());
	}

	/**
	 * Converts the {@code String} content type into a {@code String}
	 * representation of {@link MediaType}.
	 *
	 * @return object mime type as string
	 */
	public String getMimeTypeAsString()
	{
		return new MimeTypes(getContentType()).getActiveMimeType();
	}

	/**
	 * Retrieves the derived {@link WatchPointFileData} which will be build up
	 * when {@link #detectAndInitWatchPointFileData()} gets called.
	 * <p>
	 * During this process a validation of the {@link WatchPointFile} content
	 * will be done.
	 *
	 * @return watch point file data object, or {@code null}
	 */
	private WatchPointFileData getWatchPointFileData()
	{
		// If we once check the repository object therefore the callback method, which
		// does all the expensive operations will be called only once.
		if (!fWatchPointDetectionDone)
		{
			// The flag is set only after detection returns, so a detection that throws is retried
			// on the next call.
			detectAndInitWatchPointFileData();
			fWatchPointDetectionDone = true;
		}

		return fWatchPointFileData;
	}

	/**
	 * Detects and initializes the watch point file data for the
	 * current {@link RepositoryObject}.
	 */
	private void detectAndInitWatchPointFileData()
	{
		if ((fRepositoryObject != null)
				&& WatchPointRepositoryUtil.isWatchPointFileExtension(fRepositoryObject.getPath()))
		{
			final WatchPointFile wpf = new WatchPointFile(fRepositoryObject);

			// Invalid content is closed here and not kept. The object is then handled as a plain
			// repository object, and cleanup never sees this file.
			if (!wpf.isValidContent())
			{
				wpf.close();
				return;
			}

			// From here the WatchPointFileData owns the open WatchPointFile until cleanup closes
			// it.
			fWatchPointFileData = new WatchPointFileData(wpf);
		}
	}

	/**
	 * Retrieves the information of the {@link RepositoryObject}
	 * is a watch point file or not.
	 *
	 * @return wp file, or not
	 */
	private boolean isWatchpointFile()
	{
		return getWatchPointFileData() != null;
	}

	/**
	 * Retrieves the content as {@link NamespaceAware} representation.
	 *
	 * @return content as namespace aware representation
	 * @throws VelnonexException
	 * @see {@link NamespaceAware}
	 */
	public NamespaceAware getNamespaceAwareContent() throws VelnonexException
	{
		// Every content accessor prefers the watch point data stream file over the repository
		// stream.
		if (isWatchpointFile())
		{
			return getWatchPointFileData().getContentAsNamespaceAware();
		}

		return new NamespaceAware(readRepositoryObjectData());
	}

	/**
	 * @see #getStringContent(String)
	 */
	public String getStringContent() throws VelnonexException
	{
		if (isWatchpointFile())
		{
			return getWatchPointFileData().getContentAsString();
		}

		// Reads without a tag, the same as getStringContent(null).
		return FileUtil.readInputStream(readRepositoryObjectData(), true, getEncoding());
	}

	/**
	 * Retrieves the string content of the {@link RepositoryObject}.
	 * @param tagName
	 *
	 * @return string content, or {@code null}
	 * @throws VelnonexException
	 */
	public String getStringContent(final String tagName) throws VelnonexException
	{
		// tagName only applies to repository reads; watch point files ignore it.
		if (isWatchpointFile())
		{
			return getWatchPointFileData().getContentAsString();
		}

		return FileUtil.readInputStream(readRepositoryObjectData(tagName), true, getEncoding());
	}

	/**
	 * Retrieves the content of the {@link RepositoryObject} in XSD
	 * representation.
	 *
	 * @return object as xsd representation, or {@code null}
	 */
	public XsdDocument getXSDContent()
	{
		try
		{
			if (isWatchpointFile())
			{
				return getWatchPointFileData().getContentAsXSD();
			}

			return XsdHelper.createDocument(UrlUtil.createURIFromRepositoryObject(fRepositoryObject));
		}
		catch (final RuntimeException e)
		{
			return null;
		}
	}

	/**
	 * Retrieves the content of the {@link RepositoryObject} in an
	 * {@link InputStream} representation.
	 *
	 * @return object as stream representation
	 * @throws VelnonexException
	 */
	public InputStream getContentAsStream() throws VelnonexException
	{
		if (isWatchpointFile())
		{
			return getWatchPointFileData().getContentAsStream();
		}

		return readRepositoryObjectData();
	}

	/**
	 * Retrieves the information of the {@link RepositoryObject}
	 * content is a {@code xml} or not.
	 *
	 * @return xml content, or not
	 */
	public boolean isXMLContent()
	{
		if (isWatchpointFile())
		{
			return getWatchPointFileData().isXMLContent();
		}

		return RepositoryUtils.isXMLMimeType(getMimeType());
	}

	/**
	 * Retrieves the information of the {@link RepositoryObject}
	 * content is a valid {@code XSD} document or not.
	 *
	 * @return xsd content, or not
	 */
	public boolean isXSDContent()
	{
		if (isWatchpointFile())
		{
			return getWatchPointFileData().isXSDContent();
		}

		return RepositoryUtils.isXMLSchemaMimeType(getMimeType());
	}

	/**
	 * Retrieves the variables of the {@link RepositoryObject} in
	 * an {@link IBISPropertyHandler} representation.
	 *
	 * @return object variables, or {@code null}
	 * @throws VelnonexException
	 */
	public IBISPropertyHandler getWatchPointVariables() throws VelnonexException
	{
		if (isWatchpointFile())
		{
			return getWatchPointFileData().getWatchPointFile().getVariables();
		}

		// Null for every object that is not a valid watch point file.
		return null;
	}

	/**
	 * Method to show the {@link RepositoryObject} data in a
	 * given {@link XmlPanel}.
	 *
	 * @param xmlPanel xml panel to show data
	 */
	public void prepareXmlPanel(final XmlPanel xmlPanel)
	{
		try
		{
			final URI uri = UrlUtil.createURIFromRepositoryObject(fRepositoryObject);

			// An empty title is used when no URI can be built.
			String title = "";
			if (uri != null)
			{
				title = uri.toString();
			}

			xmlPanel.setTitle(title);
			xmlPanel.setLocationURI(uri);

			loadDataInXmlPanel(xmlPanel);

			xmlPanel.setSyntaxEditingStyle(getFilename(), getContentType());
		}
		catch (final VelnonexException e)
		{
			// The error is logged and shown to the user; the title and URI set above stay on the
			// panel.
			Tracer.error("prepareXmlPanel()", e);
			IBISMessage.getInstance().showError(xmlPanel, e);
		}
	}

	/**
	 * Sets the data in the {@link XmlPanel}
	 *
	 * @param xmlPanel xml panel to show data
	 * @throws VelnonexException
	 */
	private void loadDataInXmlPanel(final XmlPanel xmlPanel) throws VelnonexException
	{
		// error message cause bad xsd content, view will change to tree!
		if (isXSDContent())
		{
			final XsdDocument xsdContent = getXSDContent();
			if (xsdContent != null)
			{
				try
				{
					xmlPanel.setData(xsdContent, MimeTypes.xmlSchemaMimeType);
				}
				catch (final XsdException e)
				{
					// On a bad schema the panel leaves the schema view for the tree view. The
					// method still returns, so there is no fallback to text.
					if (xmlPanel.getView().equals("schema"))
					{
						xmlPanel.setView("tree");
					}
				}
				return;
			}
		}

		if (isXMLContent())
		{
			final NamespaceAware namespaceAwareContent = getNamespaceAwareContent();
			// A null document means the content could not be parsed as XML, so it falls through to
			// plain text.
			if (namespaceAwareContent.getDocument() != null)
			{
				xmlPanel.setNamespaceAware(namespaceAwareContent);
				return;
			}
		}

		// Fallback for everything else; the content is read again as text.
		xmlPanel.setData(getStringContent(), MimeTypes.textMimeType);
	}

	/**
	 * Retrieves the {@link RepositoryObject} as {@link InputStream}.
	 *
	 * @return object content in stream representation
	 * @throws VelnonexException
	 */
	private InputStream readRepositoryObjectData() throws VelnonexException
	{
		return readRepositoryObjectData(null);
	}

	/**
	 * Retrieves the {@link RepositoryObject} content for a specific
	 * tag as {@link InputStream}.
	 *
	 * @param tagName
	 * @return object content in stream representation
	 * @throws VelnonexException
	 */
	private InputStream readRepositoryObjectData(final String tagName) throws VelnonexException
	{
		if (fRepositoryObject == null)
		{
			// Unchecked and not wrapped, unlike read failures below.
			throw new IllegalArgumentException("Repository object not set!");
		}

		try
		{
			// Reads with the current user's repository access; any failure is logged and rethrown
			// as VelnonexException carrying the object path.
			return GenericRepositoryAccess.getInstance(CurrentUser.getName())
					.getInputStream(fRepositoryObject.getPath(), tagName);
		}
		catch (final Exception e)
		{
			Tracer.error("readContent()", e);
			throw new VelnonexException("RepositoryObjectData.Error.ReadFile", e,
					fRepositoryObject.getPath());
		}
	}

	/**
	 * Cleanup objects and their underlying resources of important class members.
	 */
	public void cleanup()
	{
		// Closes the file and resets the flag, so the next content access detects and opens the
		// watch point file again.
		if (fWatchPointFileData != null)
		{
			fWatchPointFileData.getWatchPointFile().close();
			fWatchPointFileData = null;
			fWatchPointDetectionDone = false;
		}
	}

	/**
	 * Data container class for watch point files. This class will not be
	 * initialized on it's own, that's why we have the corresponding instance
	 * methods as convenient access methods.
	 */
	private static class WatchPointFileData
	{
		private final WatchPointFile watchPointFile;

		/**
		 * Constructor.
		 *
		 * @param watchPointFile watch point object
		 */
		public WatchPointFileData(final WatchPointFile watchPointFile)
		{
			this.watchPointFile = watchPointFile;
		}

		public boolean isXMLContent()
		{
			try
			{
				// Any failure, including a missing data stream file, counts as not XML.
				return XmlUtil.isXml(
						new FileInputStream(getWatchPointFile().getDataStreamFile()));
			}
			catch (final Exception e)
			{
				return false;
			}
		}

		public boolean isXSDContent()
		{
			try
			{
				// Any failure counts as not a schema.
				return XsdHelper.isSchema(
						new FileInputStream(getWatchPointFile().getDataStreamFile()));
			}
			catch (final Exception e)
			{
				return false;
			}
		}

		public WatchPointFile getWatchPointFile()
		{
			return watchPointFile;
		}

		/**
		 * Retrieves the watch point file content as {@link NamespaceAware} representation.
		 *
		 * @return content namespace aware
		 * @throws VelnonexException
		 * @see {@link NamespaceAware}
		 */
		public NamespaceAware getContentAsNamespaceAware() throws VelnonexException
		{
			return new NamespaceAware(getWatchPointFile().getDataStreamFile().getAbsolutePath());
		}

		/**
		 * Retrieves the watch point file content as string representation.
		 *
		 * @return file content
		 * @throws VelnonexException
		 */
		public String getContentAsString() throws VelnonexException
		{
			return getWatchPointFile().getDataStreamFileContent();
		}

		/**
		 * Retrieves the watch point file as {@link XsdDocument} representation.
		 *
		 * @return content as xsd representation, or {@code null}
		 */
		public XsdDocument getContentAsXSD()
		{
			try
			{
				final File testFile = getWatchPointFile().getDataStreamFile();

				return XsdHelper.createDocument(testFile.toURI());
			}
			catch (final VelnonexException e)
			{
				Tracer.error("getContentAsXSD()", e);
				return null;
			}
		}

		/**
		 * Retrieves the watch point file as {@link InputStream} representation.
		 *
		 * @return content as stream representation, or {@code null}
		 */
		public InputStream getContentAsStream()
		{
			try
			{
				return new FileInputStream(getWatchPointFile().getDataStreamFile());
			}
			catch (final Exception e)
			{
				Tracer.error("getContentAsStream()", e);
				// Returns null on failure, where the repository path would throw instead.
				return null;
			}
		}
	}
}
