/*
 * Writes uploaded JAR bytes to files on the server. A remote-connector JAR goes into the uploading
 * user's tmp/rcJars directory. An IBIS JAR goes into deploy/new under the IBIS configuration
 * directory. Both paths go through resolveInDirectory, which rejects names that would lead outside
 * the target directory. Any existing file of that name is deleted before the new bytes are
 * written. uploadLibrary writes to a File given by the caller and does no directory check.
 */
package com.velnonex.ibis.server.data.libraries;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.io.IOException;

public final class LibraryUploadUtil {

  private static final IBISTracer Tracer = IBISTracer.getTracer(LibraryUploadUtil.class);

  /**
   * Does nothing when no user is found for userName, so the request finishes without an error and
   * without a file.
   */
  public static void uploadRemoteConnectorJAR(String jarFileName, byte[] jarContent, String userName) throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("uploadRemoteConnectorJAR(): " + jarFileName + " user=" + userName);
    }

    IBISUserEntity user = IBISUserEngine.getInstance().getUser(userName);
    if (user != null) {
      // Resolves to <user directory>/tmp/rcJars; missing parent directories are created before the
      // name is resolved against it.
      File path = new File(user.getUserDirectory(), "tmp" + File.separator + "rcJars");
      if (!path.exists()) {
        path.mkdirs();
      }
      // resolveInDirectory canonicalizes the directory, which works even if mkdirs failed, so a
      // missing directory only shows up as an IOException when writing.
      File jarFile = resolveInDirectory(path, jarFileName);
      // The old file is removed first; a failed delete is only traced, and the write that follows
      // still runs.
      if (jarFile.exists()) {
        boolean deleted = jarFile.delete();
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("File [" + jarFile + "] deleted=" + deleted);
        }
      }
      try {
        IBISFileHandler.writeBytesToFile(jarFile.getPath(), jarContent);
      } catch (IOException e) {
        Tracer.error("uploadRemoteConnectorJAR()", e);
        throw new VelnonexException("IError", e);
      }
    }
  }

  public static void uploadIbisJAR(String jarFileName, byte[] jarContent) throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("uploadIbisJAR(): " + jarFileName);
    }

    // Checked before any directory is created, so a null or empty name leaves the disk untouched.
    if (StringUtil.isNotSet(jarFileName)) {
      throw new VelnonexException("Cannot upload JAR without a name!");
    }

    try {
      // New IBIS JARs are placed in <conf dir>/deploy/new.
      File path = new File(IBISController.getIBISConfDirectory(), "deploy" + File.separator + "new");
      if (!path.exists()) {
        boolean created = path.mkdirs();
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("uploadIbisJAR(): create dir " + path.getAbsolutePath() + "=" + created);
        }
      }
      File file = resolveInDirectory(path, jarFileName);
      if (file.exists()) {
        boolean deleted = file.delete();
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("uploadIbisJAR(): delete file " + file.getAbsolutePath() + "=" + deleted);
        }
      }
      IBISFileHandler.writeBytesToFile(file.getAbsolutePath(), jarContent);
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("uploadIbisJAR(): new IS JAR was saved as " + file);
      }
    } catch (IOException e) {
      Tracer.error("uploadIbisJAR()", e);
      throw new VelnonexException("IError", e);
    }
  }

  /**
   * Both sides are canonicalized, so ".." and symbolic links are resolved before the containment
   * check. For example, "../x.jar" against "/a/rcJars" becomes "/a/x.jar" and is rejected.
   */
  private static File resolveInDirectory(File directory, String fileName) throws VelnonexException {
    try {
      File baseDir = directory.getCanonicalFile();
      File file = new File(baseDir, fileName).getCanonicalFile();
      // Path.startsWith compares whole name elements, so "/a/rcJarsX/f.jar" is not treated as
      // lying inside "/a/rcJars".
      if (!file.toPath().startsWith(baseDir.toPath())) {
        throw new VelnonexException("Invalid file name [" + fileName + "]!");
      }
      return file;
    } catch (IOException e) {
      throw new VelnonexException("IError", e);
    }
  }

  /**
   * Unlike the two methods above, this writes to whatever file it is given. Only null is refused,
   * and an existing file is not deleted first.
   */
  public static void uploadLibrary(File jarFile, byte[] jarContent) throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("uploadLibrary(): " + jarFile);
    }

    if (jarFile == null) {
      throw new VelnonexException("Cannot upload JAR without a name!");
    }

    try {
      IBISFileHandler.writeBytesToFile(jarFile.getAbsolutePath(), jarContent);
    } catch (IOException e) {
      Tracer.error("uploadLibrary()", e);
      throw new VelnonexException("IError", e);
    }
  }
}
