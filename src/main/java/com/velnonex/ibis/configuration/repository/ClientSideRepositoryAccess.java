/*
 * Gives client-side code repository reads and writes by building a fresh RepositoryClient for
 * every operation and delegating to it. Each client is bound to either the configuration suite's
 * IBISClient or the portal controller's, checked in that order. It is also bound to a user name,
 * which defaults to the current user when the instance has none. Remote failures are turned into
 * IOException or VelnonexException with repository error keys. Uploads run through
 * MultipartUploader, and their errors are rethrown after start returns.
 */
package com.velnonex.ibis.configuration.repository;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.utils.io.MultipartUploadThread;
import com.velnonex.ibis.configuration.utils.io.MultipartUploader;
import com.velnonex.ibis.portal.PortalController;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.Path;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.ListProperty;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientSideRepositoryAccess implements RepositoryAccess {

   /* *****************************************************************************************
    *                                                                Fields
    ***************************************************************************************** */

   private final Logger logger = LoggerFactory.getLogger(ClientSideRepositoryAccess.class);
   /**
    * Created with a null user name, so every client it builds resolves the current user at call
    * time rather than at class load.
    */
   private static ClientSideRepositoryAccess mainInstance = new ClientSideRepositoryAccess(null);

   private static final String REPOSITORY_PATH_NOT_FOUND = "Repository.PathNotFoundException";
   private static final String CLIENT_MODE = "(ClientMode)";
   private static final String ERROR_GETTING_REPOSITORY_DIR = "Error getting repository dir {} {}";

   /**
    * Null for the main instance; otherwise it fixes the user for every client this instance
    * creates.
    */
   private final String userName;

   /* *****************************************************************************************
    *                                                                Constructors
    ***************************************************************************************** */

   private ClientSideRepositoryAccess(String userName) {
      this.userName = userName;
   }

   /* *****************************************************************************************
    *                                                                Methods
    ***************************************************************************************** */

   /**
    * Get the main instance, using the current user to determine the necessary access rights
    */
   public static ClientSideRepositoryAccess getInstance() {
      return mainInstance;
   }

   /**
    * Get an instance, using a particular user name to determine the access rights
    */
   public static ClientSideRepositoryAccess getInstance(String userName) {
      // Null selects the shared instance; any other name gets a new, unshared instance on each
      // call.
      if (userName == null) {
         return mainInstance;
      }
      return new ClientSideRepositoryAccess(userName);
   }

   @Override
   public InputStream getInputStream(String repositoryFilePath, String tagName) throws IOException {
      byte[] repositoryData;

      try {
         RepositoryClient client = createRepositoryClient();
         // The whole file is downloaded into memory and then served from a byte array.
         repositoryData = client.downloadData(repositoryFilePath, tagName);
      } catch (VelnonexException e) {
         logger.error(ERROR_GETTING_REPOSITORY_DIR, repositoryFilePath, CLIENT_MODE);
         // Only the path-not-found key becomes FileNotFoundException, which lets callers tell a
         // missing file from other failures; every other repository error becomes a plain
         // IOException carrying the short message.
         if (e.getErrorKey() != null && e.getErrorKey().equals(REPOSITORY_PATH_NOT_FOUND)) {
            throw new FileNotFoundException(e.getShortMessage());
         }
         throw new IOException(e.getShortMessage());
      }
      catch (Exception e) {
         logger.error(ERROR_GETTING_REPOSITORY_DIR, repositoryFilePath, CLIENT_MODE);
         throw new IOException("Error getting repository file: " + e);
      }

      return new ByteArrayInputStream(repositoryData);
   }

   @Override
   public RepositoryObject getRepositoryObjectByPath(String repositoryFilePath,
      String tagName) throws VelnonexException {
      try {
         return createRepositoryClient().getObject(repositoryFilePath, tagName);
      } catch (VelnonexException e) {
         throw translateGetObjectException(e, repositoryFilePath);
      }
   }

   /**
    * Maps failures by searching the message for JCR exception class names. A path-not-found
    * becomes Repository.PathNotFoundException and an access denial becomes
    * Repository.AccessDeniedException, both carrying the requested path. Anything else keeps only
    * the cause under Repository.ErrorGettingObject.
    */
   private VelnonexException translateGetObjectException(VelnonexException e,
      String repositoryFilePath) {
      String exceptionMsg = e.getMessage();
      if (exceptionMsg.contains("javax.jcr.PathNotFoundException")) {
         return new VelnonexException("Repository.PathNotFoundException", repositoryFilePath);
      }
      if (exceptionMsg.contains("javax.jcr.AccessDeniedException")) {
         return new VelnonexException("Repository.AccessDeniedException", repositoryFilePath);
      }
      return new VelnonexException("Repository.ErrorGettingObject", e.getCause(), repositoryFilePath);
   }

   @Override
   public RepositoryObject getRepositoryObject(String repositoryUUID) throws VelnonexException {
      return createRepositoryClient().getObjectByUUID(repositoryUUID);
   }

   @Override
   public RepositoryObject getRepositoryObject(String repositoryUUID,
      String tagName,
      boolean excludeAttic) throws VelnonexException {
      RepositoryObject repositoryObject = createRepositoryClient().getObjectByUUID(repositoryUUID, tagName);
      // With excludeAttic set, an object found in the attic is refused with an access-denied key
      // naming the object instead of being returned.
      if (excludeAttic && repositoryObject.insideAttic()) {
         throw new VelnonexException("Repository.AccessDeniedException.ObjectIsInAttic",
            repositoryObject.getName());
      }
      return repositoryObject;
   }

   @Override
   public List<RepositoryObject> getAllRepositoryObjects(RepositoryFilter repositoryFilter,
      String tagName) throws VelnonexException {
      // A null filter is passed on as null.
      ListProperty filter = repositoryFilter != null ? repositoryFilter.asListProperty() : null;
      return createRepositoryClient().getObjects(filter, tagName);
   }

   @Override
   public List<RepositoryObject> getAllRepositoryObjects(String userOrGroupName,
      RepositoryFilter repositoryFilter, String tagName) {
      // Per-user or per-group listing is not offered here; callers always get
      // UnsupportedOperationException.
      throw new UnsupportedOperationException(
         "Getting all repository objects for a given user/group" + " is not from client side!");
   }

   @Override
   public String saveNewRepositoryObject(RepositoryObject newRepositoryObject,
      String parentRepositoryPath,
      InputStream objectDataInputStream) throws VelnonexException {
      return saveNewRepositoryObject(newRepositoryObject, parentRepositoryPath, objectDataInputStream, null);
   }

   @Override
   public String saveNewRepositoryObject(RepositoryObject newRepositoryObject,
      String parentRepositoryPath,
      InputStream objectDataInputStream,
      String commitComment) throws VelnonexException {
      RepositoryClient client = createRepositoryClient();

      // The client only prepares the upload as a thread; MultipartUploader.start runs it, and its
      // error flag is checked right after.
      MultipartUploadThread uploadThread = client.createObject(newRepositoryObject,
         parentRepositoryPath, objectDataInputStream, commitComment);
      MultipartUploader.start(uploadThread);

      if (uploadThread.exceptionOccured()) {
         throw new VelnonexException("Could not save new repository object.",
            uploadThread.getException());
      }

      // The new UUID is found by reading the object back at parent path plus name, e.g. parent
      // "/cfg" and name "a.xml" give "/cfg/a.xml".
      return client.getObject(parentRepositoryPath + "/" + newRepositoryObject.getName()).getUUID();
   }


   @Override
   public void saveRepositoryObject(RepositoryObject repositoryObject,
      InputStream objectDataInputStream) throws VelnonexException {
      saveRepositoryObject(repositoryObject, objectDataInputStream, null);
   }

   @Override
   public void saveRepositoryObject(RepositoryObject repositoryObject,
      InputStream objectDataInputStream, String commitComment) throws VelnonexException {
      RepositoryClient client = createRepositoryClient();

      MultipartUploadThread uploadThread = client.updateObject(repositoryObject,
         objectDataInputStream, commitComment);
      MultipartUploader.start(uploadThread);

      if (uploadThread.exceptionOccured()) {
         throw new VelnonexException("Error saving repository object", uploadThread.getException());
      }
   }

   /**
    * Tries the configuration suite first and the portal controller second; with neither present no
    * client can be built, and the call fails.
    */
   private RepositoryClient createRepositoryClient() throws VelnonexException {
      String userNameToUse = userName;
      if(StringUtil.isNotSet(userNameToUse)) {
         userNameToUse = CurrentUser.getName();
      }

      if (IBISConfigurationSuite.isInstantiated()) {
         return new RepositoryClient(IBISClient.getInstance(), userNameToUse, CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
      }
      else if (PortalController.isControllerCreated()) {
         return new RepositoryClient(PortalController.getInstance().getIBISClient(),
            userNameToUse,
            PortalController.getInstance().getCurrentClientUID(), CurrentUser.getUsedAdditionalUserGroup());
      }
      else {
         throw new VelnonexException("Can not get client instance");
      }
   }

   @Override
   public boolean exists(Path repositoryPath) {
      if(repositoryPath == null) {
         return false;
      }
      try {
         // Asks the parent whether it has a child with the path's last name, e.g. "/cfg/a.xml"
         // checks "/cfg" for "a.xml".
         return createRepositoryClient().existsChild(repositoryPath.getParent().toString(), repositoryPath.getName());
      } catch (VelnonexException e) {
         // Failures are logged as warnings and reported as false, so a repository error looks the
         // same as a missing path.
         logger.warn("exists()", e);
      }
      return false;
   }

   @Override
   public boolean isWritable(String repositoryPath) throws VelnonexException {
      return createRepositoryClient().isWritable(repositoryPath);
   }

   @Override
   public void setInUse(String repositoryFilePath, boolean inUse) throws VelnonexException {
      RepositoryClient client = createRepositoryClient();
      client.setInUse(repositoryFilePath, inUse);
   }

   @Override
   public String getVersion(String repositoryFilePath, String tagName) throws VelnonexException {
      RepositoryClient client = createRepositoryClient();
      RepositoryVersion repositoryVersion = null;

      // A set tag selects the version by tag; otherwise the head version is used.
      if (!StringUtil.isNotSet(tagName)) {
         List<RepositoryVersion> objectVersions = client.getObjectVersions(repositoryFilePath);
         // After sorting with RepositoryVersion.COMPARATOR, the first version carrying the tag
         // wins; if none carries it, the last version in sorted order is used.
         Collections.sort(objectVersions, RepositoryVersion.COMPARATOR);
         for (RepositoryVersion objRepositoryVersion : objectVersions) {
            if (objRepositoryVersion.getTagNames().contains(tagName)) {
               repositoryVersion = objRepositoryVersion;
               break;
            }
         }

         if (repositoryVersion == null) {
            repositoryVersion = objectVersions.get(objectVersions.size() - 1);
         }
      }
      else {
         repositoryVersion = client.getObjectHeadVersion(repositoryFilePath);
      }

      // A null version from either branch ends in an exception naming the path.
      if (repositoryVersion == null) {
         throw new VelnonexException("could not get RepositoryVersion for " + repositoryFilePath);
      }

      return repositoryVersion.getName();
   }
}
