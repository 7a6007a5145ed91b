package com.velnonex.ibis.server.repository;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.repository.types.RepositoryFile;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.Path;
import com.velnonex.ibis.utils.mime.IBISContentType;
import com.velnonex.ibis.utils.webdav.IWebdavStorage;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.jcr.AccessDeniedException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;

/**
 * Webdav Storage implementation that works with the IBIS repository.
 */
public class WebdavStorage implements IWebdavStorage {
  private static final IBISTracer Tracer = IBISTracer.getTracer(WebdavStorage.class);

  private Principal principal;
  /**
   * Set by checkAuthentication and logged off in commit. Operations expect the order begin,
   * checkAuthentication, calls, commit; with no session they end in their catch branches.
   */
  private IBISWorkspaceHandler wsh;

  /**
   * Epoch 0 is returned for the root, for non-files, on failures, and always as the creation date.
   */
  private static final Date OLD_DATE = new Date(0);

  // Interface ---------------------------------------------
  /**
   * Begins the WebDAV storage access.
   * 
   * @param principal The current user
   * @param parameters Additional parameters
   * @exception Exception Exception occurs if the operation is not successful
   */
  public void begin(Principal principal, Hashtable parameters) throws Exception {
    // the principal is kept for the following authentication check
    this.principal = principal;
  }

  /**
   * Checks that a user is set and logs this user in to the repository.
   * 
   * @exception SecurityException Exception occurs if no user is set
   */
  public void checkAuthentication() throws SecurityException {
    if (principal == null) {
      throw new SecurityException("Invalid user.");
    }

    // Each call replaces the session with a new login under the principal's name.
    wsh = ServerComponentRegistry.getInstance().getRepositoryHandler().loginIBIS(principal.getName());
  }

  /**
   * Commits storage changes.
   * 
   * @exception IOException Exception occurs if the operation is not successful
   */
  public void commit() throws IOException {
	  Tracer.debug("commit");
    // wsh is still null if checkAuthentication never reached the login.
    if (wsh != null)
      wsh.logoff();
  }

  public static boolean isAbsoluteRoot(String uri) {
    // Only exactly "/" counts as root. isFolder additionally treats "" as a folder.
    return "/".equals(uri);
  }

  /**
   * Creates a folder.
   * 
   * @param folderUri Folder URI
   * @exception IOException If an error occured creating the folder
   */
  public void createFolder(String folderUri) throws IOException {
    if (Tracer.isDebugEnabled()) {
    	Tracer.debug("createFolder - " + folderUri);
    }
    try {
        // The parent must already exist; the new folder is created under it by its last path
        // segment.
        Path path = new Path(folderUri);
        IBISNode node = wsh.getActiveNodeByPath(path.getParent().toString(), false);
        wsh.createDirectory(node, path.getName());
        wsh.commit();
    }
    catch (Throwable t) {
    	Tracer.debug(t);
      // Any failure, including runtime errors, reaches the caller as an IOException that carries
      // the cause.
      throw new IOException(t);
    }
  }

  /**
   * Creates a resource.
   * 
   * @param resourceUri Resource URI
   * @exception IOException If an error occured creating the resource
   */
  public void createResource(String resourceUri) throws IOException {
    if (Tracer.isDebugEnabled()) {
    	Tracer.debug("createResource - " + resourceUri);
    }
    try {
        Path path = new Path(resourceUri);
        IBISNode parent = wsh.getActiveNodeByPath(path.getParent().toString(), false);
        RepositoryObject rObj = new RepositoryFile(path.getName());
        wsh.createObject(parent, rObj);
        wsh.commit();
    }
	catch (Throwable t) {
    	Tracer.debug(t);
      throw new IOException(t);
    }
  }

  /**
   * Sets the content of a resource.
   * 
   * @param resourceUri Resource URI
   * @param content Content to set.
   * @param contentType Content Type
   * @param characterEncoding Character Encoding
   * @param anonymousReadable If the resource should be anonymous readable.
   * @exception IOException If the content cannot be set
   */
  public void setResourceContent(String resourceUri, InputStream content, String contentType, String characterEncoding,
      boolean anonymousReadable) throws IOException {
    if (Tracer.isDebugEnabled()) {
    	Tracer.debug("setResourceContent - " + resourceUri);
    }
    try {
      // Only an existing file node accepts content; otherwise AccessDeniedException is raised and
      // then wrapped as an IOException.
      IBISNode node = wsh.getActiveNodeByPath(resourceUri,false);
      if( node != null && node.isFile()) {
          wsh.uploadData(node, content);

          // Just for debugging
          if (Tracer.isDebugEnabled()) {
        	  Tracer.debug("Content-type: " + contentType);
          }
          // With no client content type, the type is derived from the node name.
          if (contentType == null) {
            node.setIBISContentType(IBISContentType.newInstance(node.getIBISName()));
          } else {
            node.setIBISContentType(IBISContentType.valueOf(contentType));
          }
          node.setAnonymousReadable(anonymousReadable);
          // Data, content type and the anonymous-read flag are committed together as one new
          // version.
          wsh.commitNewVersion(node);

      } else {
          throw new AccessDeniedException("Target object is not a file.");
      }
    }
	catch (Throwable t) {
    	Tracer.debug(t);
      throw new IOException(t);
    }
  }

  /**
   * Returns the names of a folders children.
   * 
   * @param folderUri Folder URI
   * @return Array of children resource names.
   */
  public String[] getChildrenNames(String folderUri) throws IOException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getChildrenNames - " + folderUri);
    }
    if (isAbsoluteRoot(folderUri)) {
        // The root always lists these two fixed names; they are not read from the repository.
        return new String[] { "Global", "Root" };
    }

    try {
      IBISNode node = wsh.getIBISNodeByPath(folderUri);

      List<String> childs = new ArrayList<String>();
      // simple case: directory
      if (node.isDirectory() || node.isGlobal() || node.isAttic() || node.isGroup() || node.isUser()) {
        for (NodeIterator nodes = node.getNodes(); nodes.hasNext();) {
          IBISNode child = IBISNode.valueOf((Node) nodes.next());
          if( ! child.isRule() ) {
            childs.add(child.getIBISName());
          }
        }
      }
      else if( node.isRoot() ) {
          // check view permissions
      if(wsh.isRootSession()) {
            // admin can see everything
            for ( NodeIterator nodes = node.getNodes(); nodes.hasNext(); ) {
                IBISNode child = IBISNode.valueOf((Node) nodes.next());
            	if( ! child.isRule() ) {
                	childs.add(child.getIBISName());
            	}
            }
          } else {
              IBISUserEntity user = null;
              // check view_user, view_group and view_superGroup users
              try{
                  user = wsh.getUserEngine().getUserWithCheck(wsh.getUserID());
              }
              catch (Exception ex){
                  // A failed user lookup becomes AccessDeniedException, which the outer catch
                  // turns into a null result.
                  throw new AccessDeniedException();
              }

              String userRole = user.getRole();
              // The user's own ID is listed when the role has the repository_view_user right.
              if(wsh.getProfileEngine().existsUseRight(userRole, "repository_view_user")){
              	childs.add(wsh.getUserID());
      		  }
              boolean viewGroup = wsh.getProfileEngine().existsUseRight(userRole, "repository_view_group");
              boolean viewSuperGroup = wsh.getProfileEngine().existsUseRight(userRole, "repository_view_supergroup");
              // groups already processed; their entries are not added again as super groups
              List<String> alreadyProcessedGroups = new ArrayList<String>(2);
              for (String groupName : wsh.getUserEngine().getGroupNamesForUserOrGroup(user)) {
                  alreadyProcessedGroups.add(groupName);
                  if(viewGroup){
                      childs.add(groupName);
                  }
                  // The super group of "admin" is never listed.
                  if(!"admin".equals(groupName) && viewSuperGroup){

                      if(wsh.getUserEngine().getUserGroup(groupName) != null){
                          String superGroup = wsh.getUserEngine().getUserGroup(groupName).getUserGroup();
                          if (alreadyProcessedGroups.contains(superGroup))
                              continue;

                          childs.add(superGroup);
                      }
                  }
              }
          }
      }
      String[] array = new String[childs.size()];

      if( Tracer.isDebugEnabled() ) {
        Tracer.debug("Number of childs: " + childs.size() );
      }
      return childs.toArray(array);
    }
    catch (Throwable t) {
    	Tracer.debug(t);
      // Any failure, including a denied lookup, yields null rather than an exception.
      return null;
    }
  }

  /**
   * Returns the creation date of a resource.
   * 
   * @param uri Folder or resource URL.
   * @return Creation date
   */
  public Date getCreationDate(String uri) throws IOException {
    if (Tracer.isDebugEnabled()) {
    	Tracer.debug("getCreationDate - " + uri);
    }

    return OLD_DATE;
  }

  /**
   * Returns the last modification date of a resource.
   * 
   * @param uri Folder or resource URL
   * @return Last modification date
   */
  public Date getLastModified(String uri) throws IOException {
    if (Tracer.isDebugEnabled()) {
    	Tracer.debug("getLastModified - " + uri);
    }
    if (isAbsoluteRoot(uri)) {
        return OLD_DATE;
    }
    else {
      try {
        IBISNode node = wsh.getActiveNodeByPath(uri, true);
        if (node == null || !node.isFile()) {
          return OLD_DATE;
        }

        // Only object nodes with a version creation time report it; all other file nodes get epoch
        // 0.
        if(node.isObject() && node.getIBISVersionCreated() != null) {
            return node.getIBISVersionCreated().getTime();
        } else {
            return OLD_DATE;
        }
      }
      catch (Throwable t) {
      	Tracer.debug(t);
        return OLD_DATE;
      }
    }

  }

  public String getContentType(String uri) throws IOException {
    if (isAbsoluteRoot(uri)) {
        return null;
    }
    else {
      try {
        IBISNode node = wsh.getActiveNodeByPath(uri, true);
        if (node == null || !node.isFile()) {
          return null;
        }
        return node.getIBISContentType().toString();
      }
      catch (Throwable t) {
      	Tracer.debug(t);
        return null;
      }
    }
  }

    /**
     * Returns the content of a resource.
     *
     * @param resourceUri Resource URI
     * @return Content of the resource
     */
    public InputStream getResourceContent(String resourceUri) throws IOException {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getResourceContent - " + resourceUri);
        }
        if (isAbsoluteRoot(resourceUri)) {
            return null;
        }
        else {
            try {
                IBISNode node = wsh.getActiveNodeByPath(resourceUri, true);
                if (node == null || !node.isFile()) {
                  return null;
                }
                return node.getIBISContentStream();
            }
            catch (Throwable t) {
              Tracer.debug(t);
              return null;
            }
        }
    }

  /**
   * Returns the length of a resource.
   * 
   * @param resourceUri Resource URI
   * @return Content length of the resource
   */
  public long getResourceLength(String resourceUri) throws IOException {
    if (Tracer.isDebugEnabled()) {
    	Tracer.debug("getResourceLength - " + resourceUri);
    }
    if (isAbsoluteRoot(resourceUri)) {
      return 0;
    }
    else {
      try {
        IBISNode node = wsh.getActiveNodeByPath(resourceUri, true);
        if (node == null || !node.isFile()) {
        	Tracer.debug("Target object is not a file.");
          return 0;
        }
        return node.getIBISContentLength();
      }
      catch (Throwable t) {
        // Failures give length 0 without any trace output.
        return 0;
      }
    }

  }

  /**
   * Checks if the object represented by this URI is a folder.
   * 
   * @param uri URI
   * @return True if the name is a folder
   */
  public boolean isFolder(String uri) throws IOException {
    if (Tracer.isDebugEnabled()) {
    	Tracer.debug("isFolder - '" + uri + "'");
    }
    // The empty URI counts as a folder, just like "/".
    if (isAbsoluteRoot(uri) || "".equals(uri)) {
      return true;
    }

    else {
      try {
        IBISNode node = wsh.getActiveNodeByPath(uri, true);
        // Same folder kinds as getChildrenNames lists children for, plus the root node.
        return (node != null && (node.isDirectory() || node.isGlobal() || node.isRoot() || node.isAttic() || node.isUser()
            || node.isGroup()));
      }
      catch (PathNotFoundException ex) {
        return false;
      }
      catch (Throwable t) {
      	Tracer.debug(t);
        return false;
      }
    }
  }

  /**
   * Checks if the object represented by this uri is a resource.
   
   * @param uri URI
   * @return True if the uri points to a resource
   */
  public boolean isResource(String uri) throws IOException {
    if (Tracer.isDebugEnabled()) {
    	Tracer.debug("isResource - " + uri);
    }
    if (isAbsoluteRoot(uri)) {
      return false;
    }

    else {
      try {
        IBISNode node = wsh.getActiveNodeByPath(uri, true);
        return (node != null && node.isFile());
      }
      catch (PathNotFoundException ex) {
        return false;
      }
      catch (Throwable t) {
      	Tracer.debug(t);
        return false;
      }
    }
  }

  /**
   * Checks if an object exists.
   * 
   * @param uri URI
   * @return True if object exists
   */
  public boolean objectExists(String uri) throws IOException {
    if (Tracer.isDebugEnabled()) {
        Tracer.debug("objectExists - " + uri);
    }
    if (isAbsoluteRoot(uri)) {
        return true;
    }
    else {
      try {
        IBISNode node = wsh.getActiveNodeByPath(uri, true);
        return (node != null);
      }
      catch (PathNotFoundException ex) {
        return false;
      }
      catch (Throwable t) {
      Tracer.debug(t);
        return false;
      }
    }
  }

  /**
   * Removes an object.
   * 
   * @param uri URI of the object to remove
   */
  public void removeObject(String uri) throws IOException {
    if (Tracer.isDebugEnabled()) {
    	Tracer.debug("removeObject - " + uri);
    }
    if (isAbsoluteRoot(uri)) {
      return;
    }

    else {
      try {
        IBISNode node = wsh.getActiveNodeByPath(uri,false);

        // Directories are deleted and then committed here; other objects go through deleteObject
        // with no commit in this method.
        if( node.isDirectory() ) {
            wsh.deleteDirectory(node);
            wsh.commit();
        } else {
            wsh.deleteObject(node, null);
        }
      }
      catch (Throwable t) {
      	Tracer.debug(t);
        // The cause is only traced; the thrown exception carries just the URI.
        throw new IOException("cannot delete object: " + uri);
      }
    }
  }

  /**
   * Nothing to undo: each change is committed within its own operation.
   */
  @Override
public void rollback() throws IOException {
    // wsh is still null if checkAuthentication never reached the login.
    if (wsh != null)
      wsh.logoff();
  }
}
