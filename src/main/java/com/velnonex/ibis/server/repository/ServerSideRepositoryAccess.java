package com.velnonex.ibis.server.repository;

import com.google.re2j.Pattern;
import com.velnonex.ibis.configuration.repository.RepositoryAccess;
import com.velnonex.ibis.configuration.repository.RepositoryFileUnderPath;
import com.velnonex.ibis.configuration.repository.RepositoryFilter;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.Path;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.ListProperty;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.jcr.AccessDeniedException;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Access to the repository on server side -
 * For API methods, this instance could only be used, if there is a thread local {@link ThreadLocalObjectStore} 
 * and an IBISUser in it...
 * 
 * For the {@link ServerCalls} methods, this instance can be used, which need to specify a user name each time
 * (without a thread local {@link ThreadLocalObjectStore}!)
 * 
 */
public class ServerSideRepositoryAccess implements RepositoryAccess {
	
	private final Logger logger = LoggerFactory.getLogger(ServerSideRepositoryAccess.class);
	/**
	 * The shared instance has no fixed user name, so each call resolves the user from the current
	 * thread's local data.
	 */
	private static final ServerSideRepositoryAccess mainInstance = new ServerSideRepositoryAccess(null);
	/**
	 * Names shaped as five hyphen-joined groups of 8, 4, 4, 4 and 12 word characters count as
	 * internal users.
	 */
	private static final Pattern INTERNAL_USERNAME_PATTERN = Pattern.compile("(\\w{8})-(\\w{4})-(\\w{4})-(\\w{4})-(\\w{12})$");
	
	final private String userName;
	
	ServerSideRepositoryAccess(final String userName) {
		this.userName = userName;
	}
	
	public static ServerSideRepositoryAccess getInstance() {
		return mainInstance;
	}
	
	/**
	 * A null name returns the shared instance. Any other name, including an empty one, gets a new
	 * instance bound to that name.
	 */
	public static ServerSideRepositoryAccess getInstance(final String userName) {
		if (userName == null) {
			return mainInstance;
		}
		return new ServerSideRepositoryAccess(userName);
	}

	/**
	 * Get an <code>InputStream</code> for a file in the repository.
	 * The current user has to have read access for the file to be opened.
	 * @param repositoryFilePath A path in the repository to a file
	 * @param tagName optional Tag name
	 * @return An <code>InputStream</code> for the file to read its content
	 * @throws FileNotFoundException The file could not be found
	 * @throws IOException An error occurred with the repository access
	 */
	@Override
	public InputStream getInputStream(final String repositoryFilePath, final String tagName) throws IOException {
		if (!IBISController.isControllerCreated()) {
			throw new IOException("Cannot access repository (server side)");
		}
		// Mirrors getUserName but reports a missing user as IOException to fit this method's
		// signature. The later login can then take the name without a second check.
		if (StringUtil.isNotSet(this.userName) 
				&& (IBISController.getInstance().getCurrentThreadThreadLocalData() == null
				|| IBISController.getInstance().getCurrentThreadThreadLocalData().getUser() == null)) {
			logger.error("getInputStream(): No user name set");
			throw new IOException("Cannot access repository: no user name set");
		}

		InputStream inputStream = null;
		// get your own RepositoryHandler instance 
		IBISWorkspaceHandler wsh = null;
		try {
			// Each call logs in its own handler, and the finally block logs it off whatever the
			// outcome.
			wsh = ServerComponentRegistry.getInstance().getRepositoryHandler().loginIBIS(getUserNameNoException());
			IBISNode node = wsh.getObjectNodeByPath(repositoryFilePath, null, tagName);
			// A node without content yields null rather than an exception.
			if (node.hasIBISContent()) {
				inputStream = node.getIBISContentStream();
			}
		} catch (Throwable e) {
			final String message = String.format("Error getting repository file '%s'%s (ServerMode)", 
					repositoryFilePath, (tagName != null) ? ", tag " + tagName : "");
			logger.warn(message);
			if (e instanceof PathNotFoundException) {
                final String msg = StringUtil.isSet(e.getLocalizedMessage()) ? e.getLocalizedMessage() :
                        IBISUtilsHandler.getErrorLangString("Repository.PathNotFoundException", repositoryFilePath);
				throw new FileNotFoundException(msg);
			}
			throw new IOException("Error getting repository file: " + e);
		} finally {
			if (wsh != null) {
				wsh.logoff();
			}
		}
		return inputStream;
	}
	
	/**
	 * Get a RepositoryObject for a file in the repository.
	 * The current user has to have read access for the file to be accessed.
	 * @param repositoryFilePath A path in the repository to a file or directory
	 * @return RepositoryObject implementation (file or directory)
	 * @throws VelnonexException An error occurred with the repository access. Errors:
	 * 		User has no access, other error.
	 */
	@Override
	public RepositoryObject getRepositoryObjectByPath(final String repositoryFilePath, final String tagName) throws VelnonexException {
		RepositoryObject repositoryObject = null;
		final IBISWorkspaceHandler wsh = getIBISWorkspaceHandler();
		try {
			IBISNode node = wsh.getObjectNodeByPath(repositoryFilePath, null, tagName);
			repositoryObject = IBISWorkspaceHandler.deserializeProperty(node);
		} catch (Exception e) {
			// VelnonexExceptions raised inside the try pass through unchanged instead of being
			// wrapped a second time.
			if (e instanceof VelnonexException) {
				throw (VelnonexException) e;
			} else if (e instanceof AccessDeniedException) {
				final String currentUser = this.getUserNameNoException();
				// getUserNameNoException returns an empty string, not null, when no user is known.
				// An unresolved user therefore takes the non-internal branch here.
				if (!isInternalUser(currentUser)) {
					logger.debug("Error getting RepositoryObject with path {} AccessDeniedException; User: {}",
							repositoryFilePath, currentUser);
					throw new VelnonexException("Error getting RepositoryObject with path " + repositoryFilePath +
													": Access denied for user " + currentUser);
				}
				// this may happen if there is no user set and the accessed file (URL) requires a user name 
				// set automatically as internal user (PROXY_INTERNAL_USER) - it requests here a RepositoryObject
				// --> return no RepositoryObject here
				logger.error("Error getting RepositoryObject with path {}: AccessDeniedException; wrong user is set:{}",
						repositoryFilePath, currentUser);
				throw new VelnonexException("Error getting RepositoryObject with path " + repositoryFilePath + 
										": AccessDeniedException; wrong user is set");
			} 
			throw new VelnonexException("Error getting RepositoryObject with path " + repositoryFilePath + ": " + 
										e.getClass().getName() + " " + e.getMessage());
		} finally {
			if (wsh != null) {
				wsh.logoff();
			}
		}
		return repositoryObject;
	}

	/**
	 * Get a RepositoryObject by id from the repository.
	 * The current user has to have read access for the file to be accessed.
	 * @param repositoryUUID a UUID
	 * @return RepositoryObject implementation (projectfile or group)
	 * @throws VelnonexException An error occurred with the repository access. Errors:
	 * 		User has no access, other error.
	 */
	@Override
	public RepositoryObject getRepositoryObject(final String repositoryUUID) throws VelnonexException  {
		return getRepositoryObject(repositoryUUID, null, false);
	}
	
	@Override
	public RepositoryObject getRepositoryObject(final String repositoryUUID, final String tagName, final boolean excludeAttic) throws VelnonexException {
		RepositoryObject repositoryObject = null;
		final IBISWorkspaceHandler wsh = getIBISWorkspaceHandler();
		try {
			IBISNode node = wsh.getObjectNodeByUUID(repositoryUUID, null, tagName);
			// This check is inside the try, so its VelnonexException passes through the first catch
			// branch unchanged and the handler is still logged off.
			if (excludeAttic && node.insideAttic()) {
				throw new VelnonexException("Repository.AccessDeniedException.ObjectIsInAttic", node.getIBISName());
			}
			repositoryObject = IBISWorkspaceHandler.deserializeProperty(node);
		} catch (Exception e) {
			if (e instanceof VelnonexException) {
				throw (VelnonexException) e;
			} else if (e instanceof AccessDeniedException) {
			    final String currentUser = getUserNameNoException();
                if (!isInternalUser(currentUser)) {
                    logger.debug("Error getting RepositoryObject with id {} : AccessDeniedException; User: {}",
                    		repositoryUUID, currentUser);
                    throw new VelnonexException("Error getting RepositoryObject with id {} : Access denied for user {}",
                    		repositoryUUID, currentUser);
                }
                // this may happen if there is no user set and the accessed file (URL) requires a user name 
                // set automatically as internal user (PROXY_INTERNAL_USER) - it requests here a RepositoryObject
                // --> return no RepositoryObject here
                logger.error("Error getting RepositoryObject with id {} : AccessDeniedException; wrong user is set:{} ",
                		repositoryUUID, currentUser);
                throw new VelnonexException("Error getting RepositoryObject with id " + repositoryUUID + 
                                        ": AccessDeniedException; wrong user is set");
			} 
			throw new VelnonexException("Error getting RepositoryObject with id " + repositoryUUID + ": " + 
										e.getClass().getName() + " " + e.getMessage());
		} finally {
			if (wsh != null) {
				wsh.logoff();
			}
		}
		return repositoryObject;
	}

	private static boolean isInternalUser(String userName) {
		// Null, a name containing "@@@intern", or a name matching INTERNAL_USERNAME_PATTERN counts
		// as internal.
		return userName == null || userName.contains("@@@intern") || 
				INTERNAL_USERNAME_PATTERN.matches(userName);
	}
	
	@Override
	public List<RepositoryObject> getAllRepositoryObjects(final RepositoryFilter repositoryFilter, final String tagName) throws VelnonexException {
		// A null owner name means the owner is taken from the filter's path or from the logged-in
		// user.
		return getAllRepositoryObjects(null, repositoryFilter, tagName);
	}
	
	/**
	 * Get a list of RepositoryObjects based on a RepositoryFilter.
	 * The action will be executed on <userOrGroupName>'s repository.
	 * The current user has to have read access to all of the items under <userOrGroupName>'s repository to be returned.
	 * @param repositoryFilter A RepositoryFilter that defines which objects shall be returned
	 * @return A list of RepositoryObject implementations (projectfiles, groups)
	 * @throws VelnonexException An error occurred with the repository access. Errors:
	 * 		Other error. 
	 */
	@Override
	public List<RepositoryObject> getAllRepositoryObjects(final String userOrGroupName, 
			final RepositoryFilter repositoryFilter, final String tagName) throws VelnonexException {
		IBISWorkspaceHandler wsh = getIBISWorkspaceHandler();
		try {
			ListProperty filter = null;
			if (repositoryFilter != null) {
				// RepositoryFilter implementations are based on ListProperty
				// --> return the encapsulated ListProperty
				filter = repositoryFilter.asListProperty();
			} 
			IBISNode parentNode = getRepositoryNodeToSearch(userOrGroupName, repositoryFilter, wsh, filter);
			return wsh.getObjectsWithTagOrAllHeadObjects(parentNode, filter, tagName);
		} catch (Exception e) {
			throw new VelnonexException("Error getting RepositoryObjects with filter " + repositoryFilter, e);
		} finally {
			if (wsh != null) {
				wsh.logoff();
			}
		}
	}

	/**
	 * An empty owner name is accepted only when the filter's fileUnderPath lies under "/Global",
	 * in which case the global node is searched. Otherwise the search fails rather than falling
	 * back to another node.
	 */
	private IBISNode getRepositoryNodeToSearch(final String userOrGroupName, final RepositoryFilter repositoryFilter,
			final IBISWorkspaceHandler wsh, final ListProperty filter)
			throws VelnonexException, RepositoryException {
		String paramUserOrGroupName = getUserOrUserGroupName(userOrGroupName, filter, wsh);
		if (StringUtils.isEmpty(paramUserOrGroupName)) {
			if (isFileUnderGlobalPath(filter)) {
				return wsh.getGlobalNode();
			}
			throw new VelnonexException("Error getting RepositoryObjects with filter " + repositoryFilter);
		} else {
			return wsh.getUserNode(paramUserOrGroupName);
		}
	}

	private boolean isFileUnderGlobalPath(final ListProperty filter) {
		if (filter != null && filter.containsProperty("fileUnderPath")) {
			final RepositoryFileUnderPath path = RepositoryFileUnderPath.build(
					filter.getStringPropertyValue("fileUnderPath", ""));
			return path.getRepositoryPath().startsWith("/Global");
		}
		return false;
	}

	private String getUserOrUserGroupName(final String userOrGroupName, final ListProperty filter, 
			final IBISWorkspaceHandler wsh) throws VelnonexException{
		// An explicit name must belong to an existing user or group. Otherwise the VelnonexException
		// reaches the caller, wrapped by getAllRepositoryObjects.
		if (StringUtils.isNotBlank(userOrGroupName)) {
			ensureUserOrUserGroupNameExists(userOrGroupName);
			return userOrGroupName;
		} else {
			if (filter != null && filter.containsProperty("fileUnderPath")) {
				final RepositoryFileUnderPath path = RepositoryFileUnderPath.build(
						filter.getStringPropertyValue("fileUnderPath", ""));
				final String repositoryPath = path.getRepositoryPath(); 
				// May be empty when no path segment names a user or group.
				return findUserOrUserGroupNameInPath(repositoryPath);
			} else {
				return wsh.getUserID();
			}
		}
	}//end getUserOrUserGroupName(String,ListProperty,WSH)

	/**
	 * Tries path segments from the last one upward and returns the first that names an existing
	 * user or group. Example: "/A/B/C/" loses its trailing slash, then C, B and A are checked in
	 * that order. Once the remaining path is empty or just "/", the result is an empty string.
	 */
	String findUserOrUserGroupNameInPath(final String repositoryPath) {
		if (isUserOrUserGroupNameRepositoryPath(repositoryPath)) {
			String path = repositoryPath;
			if(repositoryPath.endsWith("/")) {
				path = repositoryPath.substring(0,repositoryPath.length()-1);
			}
			final int lastSlash = path.lastIndexOf("/");
			final String potentiallyUserOrUserGroupName = path.substring(lastSlash + 1, path.length());
			try {
				ensureUserOrUserGroupNameExists(potentiallyUserOrUserGroupName);
				return potentiallyUserOrUserGroupName;
			} catch (VelnonexException e) {
				return findUserOrUserGroupNameInPath(path.substring(0,lastSlash));
			}
		}
		return "";
	}//end findUserOrUserGroupNameInPath(String)

	private boolean isUserOrUserGroupNameRepositoryPath(final String repositoryPath) {
		return StringUtils.isNotBlank(repositoryPath) && 
				repositoryPath.startsWith("/") && repositoryPath.length() > 1;
	}//end isUserOrUserGroupNameRepositoryPath(String)

	/**
	 * Prüft, ob ein User oder eine UserGroup mit dem Namen existiert.
	 * Wenn weder ein User noch eine UserGroup mit dem Namen gefunden wurde wird eine
	 * {@link VelnonexException} geworfen.
	 * 
	 * @param userOrGroupName Der Name der UserGroup oder des Users.
	 * @throws VelnonexException Wenn der User oder die UserGroup nicht vorhanden ist.
	 */
	void ensureUserOrUserGroupNameExists(String userOrGroupName) throws VelnonexException{
		if ( !IBISUserEngine.getInstance().isUserOrUserGroup(userOrGroupName) ) {
			throw new VelnonexException(String.format("There is no user or user group '%s'!", userOrGroupName));
		}
	}//end ensureUserOrUserGroupNameExists

	/**
	 * Insert a new RepositoryObject into the repository.
	 * The current user has to have write access to the parent directory of the RepositoryObject
	 * in order to create a new object.
	 * @param newRepositoryObject A new RepositoryObject (container directory or a new file)
	 * @param parentRepositoryPath The path to the parent container directory
	 * @param objectDataInputStream The InputStream to copy the file data from or null if a new 
	 * 				RepositoryObject (container) shall be created
	 * @return The UUID of the new RepositoryObject
	 * @throws VelnonexException An error occurred with the repository access. 
	 * 		Errors: User has no access, other error.
	 */
	@Override
	public String saveNewRepositoryObject(final RepositoryObject newRepositoryObject, final String parentRepositoryPath,
			final InputStream objectDataInputStream) throws VelnonexException {
		return saveNewRepositoryObject(newRepositoryObject, parentRepositoryPath, objectDataInputStream, null);
	}
	
	/**
	 * Insert a new RepositoryObject into the repository.
	 * The current user has to have write access to the parent directory of the RepositoryObject
	 * in order to create a new object.
	 * @param newRepositoryObject A new RepositoryObject (container directory or a new file)
	 * @param parentRepositoryPath The path to the parent container directory
	 * @param objectDataInputStream The InputStream to copy the file data from or null if a new 
	 * 				RepositoryObject (container) shall be created
	 * @param commitComment, the commit comment
	 * @return The UUID of the new RepositoryObject
	 * @throws VelnonexException An error occurred with the repository access. 
	 * 		Errors: User has no access, other error.
	 */
	@Override
	public String saveNewRepositoryObject(final RepositoryObject newRepositoryObject, final String parentRepositoryPath,
			final InputStream objectDataInputStream, final String commitComment) throws VelnonexException {
		String newUUID = null;
		final IBISWorkspaceHandler wsh = getIBISWorkspaceHandler();
		try {
			IBISNode parent = wsh.getIBISNodeByPath(parentRepositoryPath);
			final IBISNode object = wsh.createObject(parent, newRepositoryObject);
			// The object is committed before its data is uploaded. If upload or versioning then
			// fails, the exception is wrapped and nothing here undoes that commit.
			wsh.commit();
			logger.debug("Object created {} ", object.getIBISPath());
			wsh.uploadData(object, objectDataInputStream);
			wsh.commitNewVersion(object, commitComment);
			newUUID = object.getIBISUUID();
		} catch (Exception e) {
			throw new VelnonexException("Could not save new repository object.", e);
		} finally {
			if (wsh != null) {
				wsh.logoff();
			}
			// The stream is always closed here, on success or failure, so this method takes
			// ownership of it.
			FileUtil.close(objectDataInputStream);
		}
		return newUUID;
	}
	
	/**
	 * Update an existing RepositoryObject, e.g. content, name, or description.
	 * The current user has to have read/write access to the object.
	 * @param repositoryObject A RepositoryObject that already exists (value for property 'uuid') 
	 * @param objectDataInputStream The InputStream to copy the file data from or null if the content of an
	 * 				existing RepositoryObject shall not be changed
	 * @throws VelnonexException An error occurred with the repository access. 
	 * 		Errors: User has no access, other error.
	 */
	@Override
	public void saveRepositoryObject(final RepositoryObject repositoryObject, 
			final InputStream objectDataInputStream) throws VelnonexException {
		saveRepositoryObject(repositoryObject, objectDataInputStream, null);
	}
	
	/**
	 * Update an existing RepositoryObject, e.g. content, name, description.
	 * The current user has to have read/write access to the object.
	 * @param repositoryObject A RepositoryObject that already exists (value for property 'uuid') 
	 * @param objectDataInputStream The InputStream to copy the file data from or null if the content of an
	 * 				existing RepositoryObject shall not be changed
	 * @param commitComment, the commit comment
	 * @throws VelnonexException An error occurred with the repository access. 
	 * 		Errors: User has no access, other error.
	 */
	@Override
	public void saveRepositoryObject(final RepositoryObject repositoryObject, 
			final InputStream objectDataInputStream, final String commitComment) throws VelnonexException {
		final IBISWorkspaceHandler wsh = getIBISWorkspaceHandler();
		try{
			// The object is looked up by its path, not by its UUID.
			final IBISNode object = wsh.getObjectNodeByPath(repositoryObject.getPath());
			logger.debug("Object created {}", object.getIBISPath());
			wsh.uploadData(object, objectDataInputStream);
			wsh.commitNewVersion(object,commitComment);
		} catch (Exception e) {
			throw new VelnonexException("Could not save new repository object.", e);
		} finally {
			if (wsh != null) {
				wsh.logoff();
			}
			FileUtil.close(objectDataInputStream);
		}
	}
	
	/**
	 * The controller check comes first. getUserName prefers this instance's fixed name over the
	 * thread's user and throws when neither is available.
	 */
	private IBISWorkspaceHandler getIBISWorkspaceHandler() throws VelnonexException {
		if (!IBISController.isControllerCreated()) {
			throw new VelnonexException("Cannot access repository (server side)");
		}
		return ServerComponentRegistry.getInstance().getRepositoryHandler().loginIBIS(getUserName());
	}
	
	private String getUserName() throws VelnonexException {
		if (StringUtil.isSet(this.userName)) {
			return this.userName;
		}
		if (IBISController.getInstance().getCurrentThreadThreadLocalData() != null 
				&& IBISController.getInstance().getCurrentThreadThreadLocalData().getUser() != null) {
			return IBISController.getInstance().getCurrentThreadThreadLocalData().getUser();
		}
		logger.error("No user name set");
		throw new VelnonexException("Cannot access repository: no user name set");
	}

	private String getUserNameNoException() {
		if (StringUtil.isSet(this.userName)) {
			return this.userName;
		}
		if (IBISController.getInstance().getCurrentThreadThreadLocalData() != null 
				&& IBISController.getInstance().getCurrentThreadThreadLocalData().getUser() != null) {
			return IBISController.getInstance().getCurrentThreadThreadLocalData().getUser();
		}
		return "";
	}
	
	/**
	 * Check if a file exists in the repository.
	 * The current user has to have access for the file to be checked.
	 * @param repositoryPath A Path in the repository to a file or directory
	 * @return <code>true</code>, if the file or directory exists
	 */
	@Override
	public boolean exists(final Path repositoryPath) {
		// Any lookup failure, including a missing controller or user, is reported as false rather
		// than thrown.
		if (repositoryPath == null) {
			return false;
		}
		IBISWorkspaceHandler wsh = null;
		try {
			wsh = getIBISWorkspaceHandler();
			wsh.getIBISNodeByPath(repositoryPath.toString());
			return true;
		} catch (VelnonexException e) {
		} catch (PathNotFoundException e) {
		} catch (AccessDeniedException e) {
		} catch (RepositoryException e) {
		} finally {
			if (wsh != null) {
				wsh.logoff();
			}
		}
		return false;
	}

	/**
	 * Check if a file is writable (not read-only) for the current user.
	 * @param repositoryPath A path in the repository to a file or directory
	 * @return <code>true</code>, if the object is writable for the current user
	 * @throws VelnonexException The repository could not be accessed, the given file could not be found
	 * 		or an error occurred during the repository access
	 */
	@Override
	public boolean isWritable(final String repositoryPath) throws VelnonexException {
		final IBISWorkspaceHandler wsh = getIBISWorkspaceHandler();
		boolean isWritable = false;
		// An AccessDeniedException from the lookup or from checkWritable maps to false.
		// PathNotFoundException and AccessDeniedException are subclasses of RepositoryException,
		// so they must be caught before it.
		try {
			final IBISNode node = wsh.getIBISNodeByPath(repositoryPath);
			wsh.checkWritable(node);
			isWritable = true;
		} catch (AccessDeniedException e) {	
			// isWritable == false
		} catch (PathNotFoundException e) {
			throw new VelnonexException("Repository.PathNotFoundException", repositoryPath);
		} catch (RepositoryException e) {
			throw new VelnonexException("IError", e);
		} finally {
			if (wsh != null) {
				wsh.logoff();
			}
		}
		return isWritable;
	}

	/**
	 * Set an object in use or not in use.
	 * If an object is used (in editing), no other user is able to change the object.  
	 * @param repositoryFilePath A path in the repository to a file or directory
	 * @param inUse If <code>true</code> the object is set to be in use, otherwise set to not be in use.
	 * @throws VelnonexException Error description if the method could not be used!
	 */
	@Override
	public void setInUse(final String repositoryFilePath, final boolean inUse) throws VelnonexException {
		IBISWorkspaceHandler wsh = getIBISWorkspaceHandler();
		// An AccessDeniedException is swallowed, so a caller without rights gets a normal return
		// with no error.
		try {
			final IBISNode node = wsh.getIBISNodeByPath(repositoryFilePath);
			wsh.setInUse(node, inUse);
		} catch (AccessDeniedException e) {}
		catch (PathNotFoundException e) {
			throw new VelnonexException("Repository.PathNotFoundException", repositoryFilePath);
		} catch (RepositoryException e) {
			throw new VelnonexException("IError", e);
		} finally {
			if (wsh != null) {
				wsh.logoff();
			}
		}
	}//end setInUse(String,boolean)

	/**
	 * Get the version name for a given tag name.
	 * @param repositoryFilePath A path in the repository to an object
	 * @param tagName name of the version tag
	 * @return The version name for the converted repository object
	 * @throws VelnonexException Error description if the method could not be used!
	 */
	@Override
	public String getVersion(final String repositoryFilePath, final String tagName) throws VelnonexException {
		IBISWorkspaceHandler wsh = getIBISWorkspaceHandler();
		// Access denied is reported with a plain message. A missing path uses the same
		// "Repository.PathNotFoundException" text as isWritable and setInUse.
		try {
			IBISNode node = wsh.getIBISNodeByPath(repositoryFilePath);
			return IBISWorkspaceHandler.getVersion(node, tagName);
		} catch (AccessDeniedException e) {
			throw new VelnonexException("Error getting version for " + repositoryFilePath);
		} catch (PathNotFoundException e) {
			throw new VelnonexException("Repository.PathNotFoundException", repositoryFilePath);
		} catch (RepositoryException e) {
			throw new VelnonexException("IError", e);
		} finally {
			if (wsh != null) {
				wsh.logoff();
			}
		}
	}
}
