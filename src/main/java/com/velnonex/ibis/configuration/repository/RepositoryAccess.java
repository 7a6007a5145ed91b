/*
 * Contract for reading and writing repository objects by path or UUID, optionally at a tag, and
 * for checking existence, writability and versions. Save operations come in pairs, with and
 * without a commit comment.
 */
package com.velnonex.ibis.configuration.repository;

import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.Path;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface RepositoryAccess {

   /**
    * Unlike most members, this one reports failures as IOException rather than VelnonexException.
    */
   InputStream getInputStream(String repositoryFilePath, String tagName) throws IOException;

   RepositoryObject getRepositoryObjectByPath(String repositoryFilePath, String tagName)
      throws VelnonexException;

   RepositoryObject getRepositoryObject(String repositoryUUID) throws VelnonexException;

   RepositoryObject getRepositoryObject(String repositoryUUID, String tagName, boolean excludeAttic) throws VelnonexException;

   List<RepositoryObject> getAllRepositoryObjects(RepositoryFilter repositoryFilter, String tagName)
      throws VelnonexException;

   /**
    * Lists objects as seen by another user or group; an implementation may refuse this, as the
    * client side does.
    */
   List<RepositoryObject> getAllRepositoryObjects(String userOrGroupName,
      RepositoryFilter repositoryFilter, String tagName) throws VelnonexException;

   /**
    * The client-side implementation returns the new object's UUID.
    */
   String saveNewRepositoryObject(RepositoryObject newRepositoryObject,
      String parentRepositoryPath, InputStream objectDataInputStream) throws VelnonexException;

   String saveNewRepositoryObject(RepositoryObject newRepositoryObject,
      String parentRepositoryPath, InputStream objectDataInputStream, String commitComment) throws VelnonexException;

   void saveRepositoryObject(RepositoryObject repositoryObject,
      InputStream objectDataInputStream) throws VelnonexException;

   void saveRepositoryObject(RepositoryObject repositoryObject,
      InputStream objectDataInputStream, String commitComment) throws VelnonexException;

   /**
    * Declares no checked exception, so any failure has to show in the boolean result.
    */
   boolean exists(Path repositoryPath);

   boolean isWritable(String repositoryPath) throws VelnonexException;

   void setInUse(String repositoryFilePath, boolean inUse) throws VelnonexException;

   String getVersion(String repositoryFilePath, String tagName) throws VelnonexException;
}
