package com.velnonex.ibis.configuration.repository;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterPanel;
import com.velnonex.ibis.configuration.repository.content.views.bpmrules.BpmRulesRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.repository.content.views.schema.SchemaRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.repository.content.views.standard.StandardRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.repository.content.views.unittest.UnitTestRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeUtil;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.io.MultipartDownloadDialog;
import com.velnonex.ibis.configuration.utils.io.MultipartDownloadThread;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.Path;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;
import org.restlet.data.MediaType;

/**
 * The class {@link RepositoryUtils} provides utility methods to access and
 * handle the repository objects of velnonex iBIS.
 *
 */
public final class RepositoryUtils {

	private static final IBISTracer Tracer = IBISTracer.getTracer(RepositoryUtils.class);

    public static final String VELNONEX_REPOSITORY_PROTOCOL = "inubitrepository:";

    public static final String VELNONEX_REPOSITORY_URL = VELNONEX_REPOSITORY_PROTOCOL + "//";

    public static final String HTTP_REPOSITORY_URL = "http://";

    /**
     * Mime types of the repo Exlucdes: Java classes and pictures..
     */
    public static final MediaType[] REPOSITORY_MIME_TYPES = {
    	MediaType.APPLICATION_JAVASCRIPT,
    	MediaType.APPLICATION_JSON,
    	MediaType.APPLICATION_RELAXNG_COMPACT,
    	MediaType.APPLICATION_RELAXNG_XML,
    	MediaType.APPLICATION_RDF_XML,
    	MediaType.APPLICATION_RSS,
    	MediaType.APPLICATION_W3C_SCHEMA,
    	MediaType.APPLICATION_XHTML,
    	MediaType.APPLICATION_XML,
    	MediaType.APPLICATION_XML_DTD,
    	MediaType.APPLICATION_W3C_XSLT,
    	MediaType.TEXT_CSS,
    	MediaType.TEXT_CSV,
    	MediaType.TEXT_DAT,
    	MediaType.TEXT_HTML,
    	MediaType.TEXT_JAVASCRIPT,
    	MediaType.TEXT_PLAIN,
    	MediaType.TEXT_XML
    };

    /**
     * APPLICATION_ALL_XML is a wildcard entry, so XML-family subtypes not listed here are matched
     * too.
     */
    public static final MediaType[] XML_MEDIA_TYPES = {
    	MediaType.APPLICATION_ALL_XML,
    	MediaType.APPLICATION_RDF_XML,
    	MediaType.APPLICATION_RSS,
    	MediaType.APPLICATION_XHTML,
    	MediaType.APPLICATION_XML,
    	MediaType.APPLICATION_XML_DTD,
    	MediaType.TEXT_XML
    };

    public static final MediaType[] TEXT_MEDIA_TYPES = {
    	MediaType.TEXT_ALL,
    	MediaType.TEXT_XML
    };

    public static final MediaType[] SCRIPT_MEDIA_TYPES = {
    	MediaType.APPLICATION_JAVASCRIPT,
    	MediaType.APPLICATION_JSON
    };

    public static final MediaType[] IMAGE_MEDIA_TYPES = {
    	MediaType.IMAGE_ALL,
    	MediaType.IMAGE_BMP,
    	MediaType.IMAGE_GIF,
    	MediaType.IMAGE_ICON,
    	MediaType.IMAGE_JPEG,
    	MediaType.IMAGE_PNG,
    	MediaType.IMAGE_SVG,
    	MediaType.IMAGE_TIFF
    };

    public static final String[] EDITABLE_FILE_EXTENSIONS = {
    	".csv", ".text", ".txt",
    	".soap", ".wsdl", ".xml", ".xs", ".xsd", ".xsl", ".xslt",
    	".report", ".unittest", ".wpf"
    };

    public static final MediaType[] XMLSCHEMA_MEDIA_TYPES = {
    	MediaType.APPLICATION_W3C_SCHEMA,
    	MediaType.APPLICATION_RELAXNG_COMPACT,
    	MediaType.APPLICATION_RELAXNG_XML
    };

	public static final MediaType[] WSDL_MEDIA_TYPES = {
		MediaType.APPLICATION_WADL,
		new MediaType("application/wsdl+xml")
	};

	public static final MediaType[] HTML_MEDIA_TYPES = {
		MediaType.TEXT_HTML,
		MediaType.APPLICATION_XHTML
	};

	private static final MediaType[] COMPRESSED_FILE_MIME_TYPES = {
		MediaType.APPLICATION_ZIP,
		MediaType.APPLICATION_JAVA_ARCHIVE
	};

    /**
     * This utility class should only have static methods, so this Constructor is
     * private
     */
    private RepositoryUtils() {
    }

    /**
     * This method returns the RepositoryObject specified by the path or in case
     * of an error null is returned
     * 
     * @param repositoryPath Path
     * @return RepositoryObject
     */
    public static RepositoryObject getRepositoryObject(Path repositoryPath) {
        try {
            RepositoryClient client = getRepositoryClient();
            // On failure, an error dialog is shown and null is returned. Callers must handle null,
            // not an exception.
            return client.getObject(repositoryPath.toString());
        } catch (VelnonexException e) {
        	Tracer.error("getRepositoryObject()", e);
            IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite, e);
            return null;
        }
    }

    /**
     * @return local instance of the Repository Client
     */
    public static RepositoryClient getRepositoryClient() {
    	// A new client is built on every call. It takes the user name, client UID and additional
    	// group from CurrentUser at that moment.
    	return new RepositoryClient(IBISClient.getBlockingInstance()
    			, CurrentUser.getName()
    			, CurrentUser.getClientUID()
    			, CurrentUser.getUsedAdditionalUserGroup()
    	);
    }

    /**
     * This method downloads the given {@link RepositoryObject} in a blocking way.
     *
     */
    public static byte[] downloadData(RepositoryObject repositoryObject) throws VelnonexException {
		RepositoryClient repositoryClient = RepositoryUtils.getRepositoryClient();
		return repositoryClient.downloadData(repositoryObject);
    }

    /**
     * This method downloads the given {@link String} in a blocking way.
     *
     */
    public static String downloadDataAsString(String jcrPath) throws VelnonexException {
		byte[] bytes = RepositoryUtils.downloadData(jcrPath);
		// Decoded with the JVM default charset, so non-ASCII content depends on the platform
		// setting.
		return new String(bytes);
    }

    /** This method downloads the repository object at the given path in a blocking way.
     *
     */
    public static byte[] downloadData(String jcrPath) throws VelnonexException {
		RepositoryClient repositoryClient = RepositoryUtils.getRepositoryClient();
		// Unlike downloadData(RepositoryObject), the object is first resolved by path on the
		// server.
		RepositoryObject repObj = repositoryClient.getObject(jcrPath, null);
		return repositoryClient.downloadData(repObj);
    }

    /**
     * This method downloads a single file from the repository in a non-blocking way
     *
     * @param file		Target file
     * @param repositoryVersion	Source file given by version object and the corresponding object's path
     */
    public static void downloadFile(File file, RepositoryVersion repositoryVersion) throws VelnonexException {

    	String repositoryObjectVersion = repositoryVersion.getName();
    	String repositoryObjectPath = repositoryVersion.getObject().getPath();

    	// Unlike getRepositoryClient, this client is built on the non-blocking IBISClient
    	// instance. The download is returned as a thread that the dialog below tracks.
    	RepositoryClient repositoryClient = new RepositoryClient(IBISClient.getNonBlockingInstance()
    			, CurrentUser.getName()
    			, CurrentUser.getClientUID()
    			, CurrentUser.getUsedAdditionalUserGroup()
    	);

    	MultipartDownloadThread dlThread = repositoryClient.downloadData(file, repositoryObjectPath, repositoryObjectVersion);

        MultipartDownloadDialog progressUpdateDialog = new MultipartDownloadDialog(BasePanel.myIBISConfigurationSuite
        		, dlThread
        		, "Repository.DownloadFile.DialogTitle"				// TITLE
        		, "Repository.DownloadFile.DialogDescription"		// DESCRIPTION
        );

        progressUpdateDialog.setSize(new Dimension(480, 180));
        progressUpdateDialog.setLocationRelativeToOwner();
        progressUpdateDialog.setVisible(true);
        // Success is only traced. Failures raise no exception from this method.
        if(progressUpdateDialog.wasSuccessful() && Tracer.isDebugEnabled())
        	Tracer.debug("Successfully downloaded");
    }

	public static void downloadRepositoryObject(File localFile, RepositoryObject repositoryObject) throws VelnonexException {
		if(repositoryObject == null)
			throw new VelnonexException("Unable to download repository object! Repository object was not set!");

		// The non-blocking client instance is used here as well.
		RepositoryClient repositoryClient = new RepositoryClient(IBISClient.getNonBlockingInstance()
				, CurrentUser.getName()
				, CurrentUser.getClientUID()
				, CurrentUser.getUsedAdditionalUserGroup()
		);
		repositoryClient.downloadData(repositoryObject, localFile);
	}

	/**
	 * Verifies whether the current user may set an object to "in_use". Might return true even if
	 * e.g. the object is not in_use.
	 *
	 * @param repositoryObject
	 * @return
	 */
	public static boolean canSetInUse(RepositoryObject repositoryObject) {
		// Write access is checked before in-use state, so a user without write access is never
		// asked the question.
		if(!RepositoryUtils.canWrite(repositoryObject)) {
			return false;
		}
		if(RepositoryUtils.alreadyInUse(repositoryObject)) {
			// Only answer index 0 of the question dialog lets the caller go on. Every other
			// answer, including closing the dialog, refuses.
			int res = IBISMessage.getInstance().showQuestion(BasePanel.getLangString("Repository.UpdateFileEntry.AlreadyInUse", new String[] {repositoryObject.getInUseBy()}));
			if(res != JOptionPane.YES_OPTION) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Verifies whether the current user may set all objects to "in_use". Might return true even if
	 * e.g. at least one of the objects is not in_use.
	 *
	 * @param repositoryObjects
	 * @return
	 */
	public static boolean canSetInUse(List<RepositoryObject> repositoryObjects) {
		if(!RepositoryUtils.canWrite(repositoryObjects)) {
			return false;
		}

		if(RepositoryUtils.alreadyInUse(repositoryObjects)) {
			// One question covers the whole list. It is asked if at least one object is already in
			// use.
			int res = IBISMessage.getInstance().showQuestion(BasePanel.getLangString("Repository.UpdateFileEntries.AlreadyInUse"));
			if(res != JOptionPane.YES_OPTION) {
				return false;
			}
		}
		return true;
	}

	public static boolean alreadyInUse(List<RepositoryObject> repositoryObjects) {
		for(RepositoryObject repositoryObject : repositoryObjects) {
			if(alreadyInUse(repositoryObject)) {
				return true;
			}
		}
		return false;
	}

	public static boolean alreadyInUse(RepositoryObject repositoryObject) {
		// True either when the object is flagged in use or when the current user is recorded as
		// its in-use holder.
		return repositoryObject.isInUse() || CurrentUser.getName().equals(repositoryObject.getInUseBy());
	}

	/**
	 * Sets the in_use flag of the specified repository objects.
	 *
	 * @param repositoryObjects The repository object to set.
	 * @param setInUse 		 A flag that indicates whether to set the object in_use or not.
	 */
	public static void setInUse(List<RepositoryObject> repositoryObjects, boolean setInUse) {
		for(RepositoryObject repositoryObject : repositoryObjects) {
			setInUse(repositoryObject, setInUse);
		}
	}

	/**
	 * Sets the in_use flag of the specified repository object.
	 *
	 * @param repositoryObject The repository object to set.
	 * @param setInUse 		 A flag that indicates whether to set the object in_use or not.
	 */
	public static void setInUse(RepositoryObject repositoryObject, boolean setInUse) {
		RepositoryClient client = getRepositoryClient();
		setInUse(repositoryObject, setInUse, client);
	}
	/**
	 * @see RepositoryUtils#setInUse(com.velnonex.ibis.server.repository.types.RepositoryObject, boolean) 
	 *
	 * @param repositoryObject
	 * @param setInUse
	 * @param client
	 */
	private static void setInUse(RepositoryObject repositoryObject, boolean setInUse, RepositoryClient client) {
		try {
			// Failures are only logged as warnings. In the list variant, the remaining objects are
			// still processed.
			client.setInUse(repositoryObject.getPath(), setInUse);
		} catch (VelnonexException e) {
			Tracer.warn("setInUse()", e);
		}
	}

	/**
	 * Verifies whether the current user has write access to all of the specified
	 * repository objects.
	 *
	 * @param repositoryObjects 
	 * @return
	 */
	public static boolean canWrite(List<RepositoryObject> repositoryObjects) {
		// One client serves the whole list. An empty list yields true, and the scan stops at the
		// first non-writable object.
		RepositoryClient client = getRepositoryClient();
		for(RepositoryObject repositoryObject: repositoryObjects) {
			if(!canWrite(repositoryObject, client))
				return false;
		}
		return true;
	}

	/**
	 * Verifies if the current user has write access to the given RepositoryObject (by verifying it's parent's path).
	 *
	 * @param repositoryObject
	 * @return
	 */
	public static boolean canWrite(RepositoryObject repositoryObject) {
		RepositoryClient client = getRepositoryClient();
		return canWrite(repositoryObject, client);
	}
	
	/**
	 * @see RepositoryUtils#canWrite(com.velnonex.ibis.server.repository.types.RepositoryObject)
	 * 
	 * @param repositoryObject
	 * @param client
	 * @return
	 */
	private static boolean canWrite(RepositoryObject repositoryObject, RepositoryClient client) {
		try {
			// Write access is judged on the parent folder, not on the object itself. Any server
			// error counts as not writable.
			return client.isWritable(repositoryObject.getParentPath());
		} catch (VelnonexException e) {
			Tracer.warn("canWrite()", e);
			return false;
		}
	}
	
	/**
	 * Update the content of an arbitrary {@link RepositoryObject}.
	 * 
	 * @param repositoryObject the RepositoryObject to update
	 * @param repositoryObjectInputStream an InputStream that yields the object content
	 * @param comment an optional comment 
	 */
	public static void updateRepositoryObject(
			RepositoryObject repositoryObject,
			InputStream repositoryObjectInputStream, String comment) {
		try {
			// Save errors are shown to the user and logged, not passed on to the caller.
			GenericRepositoryAccess.getInstance().saveRepositoryObject(repositoryObject,
					repositoryObjectInputStream, comment);
			
			// immediately query updates
			IBISEventWorkerThread.getInstance().getEventsImmediately();
		} catch (VelnonexException e) {
			Tracer.error("updateRepositoryObject()", e);
			IBISMessage.getInstance().showError(e);
		}
	}
	
	/**
	 * Tests whether there exists a {@link RepositoryObject} in a specified folder.
	 * 
	 * @param repositoryObject The {@link RepositoryObject} that is expected to be
	 *                         located in the specified folder.
	 * @param repositoryFolderPath The path of the folder in which the object is expected.
	 * 
	 * @return {@code true} if and only if such an existing object exists.
	 *         {@code false}, otherwise. 
	 *         
	 * @see {@link RepositoryUtils#existsByUUID(RepositoryObject)}
	 */
	public static boolean existsByPath(RepositoryObject repositoryObject, String repositoryFolderPath) {
		// check parameters 
		if(repositoryObject == null) {
			return false;
		}
		if(StringUtil.isNotSet(repositoryFolderPath)) {
			return false;
		}
		// query the repository
		try {
			// Joined with a single "/", e.g. folder "/Global/a" and name "x.xml" give
			// "/Global/a/x.xml". Any VelnonexException from the lookup counts as "does not exist".
			// Only a lookup that does not throw counts as existing.
			String repositoryFilePath = repositoryFolderPath + "/" + repositoryObject.getName();
			GenericRepositoryAccess.getInstance(CurrentUser.getName()).
				getRepositoryObjectByPath(repositoryFilePath, null);
		} catch (VelnonexException e) {
			return false;
		}
		// default response
		return true;
	}
	
	/**
	 * Convenience method to verify whether there exists a {@link RepositoryObject}
	 * with the same UUID.
	 * 
	 * @param repositoryObject The RepositoryObject which should be resolved using the
	 *                         server.
	 * 
	 * @return {@code true} if and only if there exists a repository object with the same UUID.
	 * 
	 * @see {@link RepositoryUtils#existsByPath(RepositoryObject, String)}.
	 */
	public static boolean existsByUUID(RepositoryObject repositoryObject) {
		if(repositoryObject == null) {
			return false;
		}
		try {
			// As with existsByPath, any lookup failure is reported as false instead of being
			// passed on.
			GenericRepositoryAccess.getInstance(CurrentUser.getName()).getRepositoryObject(repositoryObject.getUUID(), null, true);
		} catch (VelnonexException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Filters a list of {@link RepositoryObject repository objects} and returns only 
	 * objects that already exist in the specified directory.
	 *  
     * @param repositoryObjects The objects to filter.
     * @param targetRepositoryDirectoryPath The directory of the repository in which 
     *                                      the objects should exist.
     *                                      
	 * @return The list of those repository objects of the specified list which have the
	 *         same path in the given repository directory.
	 */
	public static List<RepositoryObject> getExistingRepositoryObjectsByPath( 
			List<RepositoryObject> repositoryObjects, String targetRepositoryDirectoryPath) {
		// check parameters
		if(repositoryObjects == null || repositoryObjects.isEmpty()) {
			// Null or empty input gives a new empty list, never null.
			return new Vector<RepositoryObject>();
		}
		// filter existing objects
		List<RepositoryObject> existingRepositoryObjects = new Vector<RepositoryObject>();
		// Each object costs one server lookup through existsByPath.
		for(RepositoryObject repositoryObject : repositoryObjects) {
			if(existsByPath(repositoryObject, targetRepositoryDirectoryPath)) {
				existingRepositoryObjects.add(repositoryObject);
			}
		}
		return existingRepositoryObjects;
	}

	public static List<AbstractRepositoryFilterPanel> getFilterList() {
		List<AbstractRepositoryFilterPanel> filterList = new ArrayList<AbstractRepositoryFilterPanel>();

		filterList.add(new StandardRepositoryObjectsPanel());
		// The BPM Rules panel needs both the plugin licence check and the use right. The same
		// applies to the Unit Tests panel below.
		if(CurrentUser.canUsePlugin("BPM Rules") && CurrentUser.hasUseRight("bpm_rules_manage_in_toolset")) {
			filterList.add(new BpmRulesRepositoryObjectsPanel());
		}

		filterList.add(new SchemaRepositoryObjectsPanel(true, RepositoryFilter.createFileExtensionFilters(List.of("sch", "xsd"))));

		if(CurrentUser.canUsePlugin("Unit Tests") && CurrentUser.hasUseRight("Unit Tests")) {
			filterList.add(new UnitTestRepositoryObjectsPanel());
		}

		filterList.add(new WatchPointRepositoryObjectsPanel());

		// The natural ordering of the panels fixes their final order, so the order in which they
		// are added has no effect.
		Collections.sort(filterList);
		return filterList;
	}

	/**
	 * Returns a list of {@link RepositoryVersion}, sorted by {@link RepositoryVersion#COMPARATOR}.
	 *
	 * @param repositoryObject
	 * @return
	 */
	public static List<RepositoryVersion> getRepositoryVersionList(RepositoryObject repositoryObject) {
		return getRepositoryVersionList(repositoryObject.getPath());
	}

	public static List<RepositoryVersion> getRepositoryVersionList(String repositoryPath) {
		// Returns null, not an empty list, when the path is unset or the server call fails.
		// Callers must check for null, as getMatchingRepositoryVersion does.
		List<RepositoryVersion> objectVersions = null;
		if(StringUtil.isSet(repositoryPath)) {
			try {
				RepositoryClient rc = getRepositoryClient();
				objectVersions = rc.getObjectVersions(repositoryPath);
				// The list returned by the client is sorted in place.
				Collections.sort(objectVersions, RepositoryVersion.COMPARATOR);
			} catch (VelnonexException e) {
				Tracer.error("setRepositoryPath()", e);
			}

		}
		return objectVersions;
	}

	public static boolean hasEditableMimeType(RepositoryObject repositoryObject) {
		return isEditableMimeType(repositoryObject.getContentType());
	}

	public static boolean isEditableMimeType(MediaType mimeType) {
		if(mimeType == null) {
			return false;
		}
		if(RepositoryUtils.isXMLMimeType(mimeType)) {
			return true;
		}
		if(RepositoryUtils.isTextMimeType(mimeType)) {
			return true;
		}
		if(isOneOfMimeTypes(mimeType, SCRIPT_MEDIA_TYPES)) {
			return true;
		}
		if(isCompatibleMimeType(mimeType, MediaType.IMAGE_SVG)) {
			return true;
		}
		return false;
	}

	public static boolean isEditableMimeType(String mimeType) {
		// Null or empty strings are rejected before a MediaType is built from them.
		if(StringUtil.isNotSet(mimeType)) {
			return false;
		}
		return RepositoryUtils.isEditableMimeType(new MediaType(mimeType));
	}

	public static boolean isXMLMimeType(MediaType mimeType) {
		return isOneOfMimeTypes(mimeType, XML_MEDIA_TYPES) || isXMLSchemaMimeType(mimeType);
	}

	public static boolean isTextMimeType(MediaType mimeType) {
		return isOneOfMimeTypes(mimeType, TEXT_MEDIA_TYPES);
	}

	public static boolean isImageMimeType(MediaType mimeType) {
		return isOneOfMimeTypes(mimeType, IMAGE_MEDIA_TYPES);
	}

	public static boolean isXMLSchemaMimeType(MediaType mimeType) {
		return isOneOfMimeTypes(mimeType, XMLSCHEMA_MEDIA_TYPES);
	}

	public static boolean isWSDLMimeType(MediaType mimeType) {
		return isOneOfMimeTypes(mimeType, WSDL_MEDIA_TYPES);
	}

	public static boolean isHTMLMimeType(MediaType mimeType) {
		return isOneOfMimeTypes(mimeType, HTML_MEDIA_TYPES);
	}

	public static boolean isXSLMimeType(MediaType mimeType) {
		return isCompatibleMimeType(mimeType, MediaType.APPLICATION_W3C_XSLT);
	}

	public static boolean isCompressedFileMimeType(MediaType mimeType) {
		return isOneOfMimeTypes(mimeType, COMPRESSED_FILE_MIME_TYPES);
	}

	public static boolean isJarMimeType(MediaType mimeType) {
		return isCompatibleMimeType(mimeType, MediaType.APPLICATION_JAVA_ARCHIVE);
	}
	
	public static boolean isZipMimeType(MediaType mimeType) {
		return isCompatibleMimeType(mimeType, MediaType.APPLICATION_ZIP);
	}
	
	private static boolean isOneOfMimeTypes(MediaType mimeType, MediaType[] referenceList) {
		// An empty reference array yields false. The first compatible entry ends the scan.
		for(MediaType reference : referenceList) {
			if(isCompatibleMimeType(mimeType, reference)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isCompatibleMimeType(MediaType mimeType, MediaType reference) {
		// A null on either side counts as not compatible, so all isXxxMimeType methods return
		// false for null.
		if(mimeType != null && reference != null) {
			return mimeType.isCompatible(reference);
		}
		return false;
	}

	/**
	 * Determines whether the specified repository object has a file extension that
	 * corresponds to one the "editable" file types.
	 *
	 * @param repositoryObject
	 * @return
	 */
	public static boolean hasEditableFileExtension(RepositoryObject repositoryObject) {
		String name = repositoryObject.getName();
		String extension = "";
		// The extension keeps its leading dot, e.g. "a.b.xsd" gives ".xsd", which matches the
		// dotted entries of EDITABLE_FILE_EXTENSIONS. A name without a dot yields "" and is never
		// editable. A name like ".xml" counts wholly as its extension.
		int idx = name.lastIndexOf(".");
		if(idx != -1) {
			extension = name.substring(idx, name.length());
		}
        return StringUtil.isOneOf(extension, RepositoryUtils.EDITABLE_FILE_EXTENSIONS);
	}
	
	/**
	 * Determines whether the user may edit a file within a specified location (path)
	 * of the repository.
	 *
	 * @param repositoryFilePath The path of the repository file to check. 
	 * @return
	 */
	public static boolean userCanEditRepositoryFile(String repositoryFilePath) {
		// The order of checks matters. Root always may edit. Without the general "Repository"
		// right, nothing else is checked. After that, the first matching folder prefix decides on
		// its own, so if the user name equals the group name, only the user right counts. Each
		// prefix ends in "/", so the bare folder "/Root/<name>" matches none of them. Every other
		// location yields false.
		if(CurrentUser.isUserRoot()) {
			return true;
		}
		if(CurrentUser.hasUseRight("Repository") == false) {
			return false;
		}
		if(repositoryFilePath.startsWith("/Global/")) {
			return CurrentUser.hasUseRight("repository_edit_global");
		}
		
		if(repositoryFilePath.startsWith("/Root/" + CurrentUser.getName() + "/")) {
			return CurrentUser.hasUseRight("repository_edit_user");
		}
		if(repositoryFilePath.startsWith("/Root/" + CurrentUser.getGroup() + "/")) {
			return CurrentUser.hasUseRight("repository_edit_group");
		}
		if(repositoryFilePath.startsWith("/Root/" + CurrentUser.getSuperGroup() + "/")) {
			return CurrentUser.hasUseRight("repository_edit_supergroup");
		}
		
		return false;
	}
		
	/**
	 * Asks whether to overwrite a file, if a corresponding file exists at a specified
	 * location in the repository.
	 * 
	 * @param parentComponent
	 * @param repositoryObject
	 * @return
	 */
	public static boolean shouldOverwriteRepositoryFile(Component parentComponent, RepositoryObject repositoryObject) {
		// The object is looked up in its own parent folder. If it is absent, true is returned
		// without asking.
		if(existsByPath(repositoryObject, repositoryObject.getParentPath())) {
			return FileUtil.askToOverwriteFile(parentComponent, repositoryObject.getName());
		}
		return true;
	}

	/**
	 * Convenience method to determine the URL prefix to an external resource in the
	 * repository.
	 * 
	 * @param pathName
	 * @return
	 */
	public static String getExternalURLPrefix(String pathName) {
		// extract connection data required for URLs
		try {
			String urlStr = CurrentUser.getConnectionData().getServerURL();
			URL url = new URL(urlStr);
			Path path = new Path(url.getPath());
			path.setName(pathName);
			if(url.getPort() == -1) {
				if(url.getProtocol().equals("http")) {
					return url.getProtocol() + "://" + url.getHost() + ":80" + path.toString();
				}
				else if(url.getProtocol().equals("https")) {
					return url.getProtocol() + "://" + url.getHost() + ":443" + path.toString();
				}
			}
			return url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + path.toString();
		} catch (MalformedURLException e) {
			Tracer.warn("getExternalURLPrefix()", e);
			return "";
		}
	}

	/**
	 * Extracts the folder name of the user or group root folder from the given repository path.
	 *
	 * @param repositoryPath
	 * 		A repository path that might start with "/Root/". Alternatively, {@code null} is returned.
	 * @return
	 */
	public static String getUserOrGroupNameFromRepositoryPath(String repositoryPath) {

		if(!repositoryPath.startsWith("/Root/")) {
			return null;
		}

		// The search for the closing slash starts just after "/Root/". So "/Root/devs/a/b" gives
		// "devs", "/Root/devs" gives "devs", and "/Root/" gives an empty string. Any path without
		// the "/Root/" prefix returns null, and a null path throws before this point.
		int slashIdx = repositoryPath.indexOf("/", "/Root/".length());
		if(slashIdx == -1) {
			// no second slash, so repositoryPath is equal to "/Root/<userOrGroupName>"
			return repositoryPath.substring("/Root/".length());
		}
		else {
			// there is a second slash after "/Root/" which delimits the userOrGroupName from
			// all remaining path portions, i.e. /Root/<userOrGroupName>/<remaining path>
			return repositoryPath.substring("/Root/".length(), slashIdx);
		}
	}
	
	/**
	 * Determines whether the currently logged on user may deploy objects
	 * from the specified repository tree node.
	 * 
	 * @param node The repository tree node to check.
	 * @return {@code true} if and only if the user may deploy objects from 
	 *         and below the given node.
	 */
	public static boolean canDeploy(RepositoryTreeNode node) {
		if(node == null) {
			return false;
		}
		// The attic check comes first and overrides every deploy right. After that, each location
		// test is independent, so a node that matches several locations is deployable if any one
		// matching right is held.
		if(RepositoryTreeUtil.isInsideAtticDirectory(node)) {
			return false;
		}
		if(RepositoryTreeUtil.isInsideGlobalDirectory(node) && CurrentUser.hasUseRight("repository_deploy_from_global")) {
			return true;
		}
		if(RepositoryTreeUtil.isInsideSuperGroup(node) && CurrentUser.hasUseRight("repository_deploy_from_supergroup")) {
			return true;
		}
		if(RepositoryTreeUtil.isInsideUserGroup(node) && CurrentUser.hasUseRight("repository_deploy_from_group")) {
			return true;
		}
		if(RepositoryTreeUtil.isInsideUser(node) && CurrentUser.hasUseRight("repository_deploy_from_user")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Determines whether the currently logged on user may export objects
	 * from the specified repository tree node.
	 * 
	 * @param node	The repository tree node to check.
	 * @return 		{@code true} if and only if the user may export objects from 
	 *              and below the given node.
	 */
	public static boolean canExport(RepositoryTreeNode node) {
		if(node == null) {
			return false;
		}
		// As in canDeploy, the attic check runs before any export right is considered.
		if(RepositoryTreeUtil.isInsideAtticDirectory(node)) {
			// inside the attic directory, objects cannot be exported.
			return false;
		}
		if(RepositoryTreeUtil.isInsideGlobalDirectory(node) && CurrentUser.hasUseRight("repository_export_from_global")) {
			return true;
		}
		if(RepositoryTreeUtil.isInsideSuperGroup(node) && CurrentUser.hasUseRight("repository_export_from_supergroup")) {
			return true;
		}
		if(RepositoryTreeUtil.isInsideUserGroup(node) && CurrentUser.hasUseRight("repository_export_from_group")) {
			return true;
		}
		if(RepositoryTreeUtil.isInsideUser(node) && CurrentUser.hasUseRight("repository_export_from_user")) {
			return true;
		}
		return false;
	}
	
	/**
	 * The method evaluates whether the specified {@link RepositoryObject} is a 
	 * system file for which the user has insufficient rights for ordinary 
	 * interaction.
	 * 
	 * @param repositoryObject The object to evaluate.
	 * @return {@code true} iff the repository object is a system element and the current user 
	 * is not {@code root}.
	 */
	public static boolean isReadonlySystemFile(RepositoryObject repositoryObject) {
		// system objects are readonly for all users except for the root user
		if(repositoryObject != null && repositoryObject.isSystemElement() && !CurrentUser.isUserRoot()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns a {@link RepositoryVersion} from the given repository object's version history
	 * that matches the given version name.
	 *
	 * @param repositoryObject
	 * @param repositoryVersionOfDiagram
	 *
	 * @return
	 */
	public static RepositoryVersion getMatchingRepositoryVersion(RepositoryObject repositoryObject, String repositoryVersionOfDiagram) {
		List<RepositoryVersion> repositoryVersionList = RepositoryUtils.getRepositoryVersionList(repositoryObject);
		// the version list is null if it could not be determined
		if(repositoryVersionList == null) {
			return null;
		}
		for(RepositoryVersion repositoryVersion : repositoryVersionList) {
			// Exact, case-sensitive name match. The first hit in COMPARATOR order is returned.
			if(repositoryVersion.getName().equals(repositoryVersionOfDiagram)) {
				return repositoryVersion;
			}
		}
		return null;
	}
}
