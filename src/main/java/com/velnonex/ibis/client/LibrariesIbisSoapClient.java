/*
 * Implements Libraries remotely. Each operation is one call on the client interface as the
 * configured user, with the library type's resource name as the object type; the exception is
 * getLibraryDetails, which asks for "library_manager". List replies are collapsed into sets, so
 * duplicates are dropped and order is lost.
 */
package com.velnonex.ibis.client;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.libraries.Libraries;
import com.velnonex.ibis.server.libraries.LibraryType;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class LibrariesIbisSoapClient implements Libraries {

  @SuppressWarnings("unused")
  private static final IBISTracer Tracer = IBISTracer.getTracer(LibrariesIbisSoapClient.class);
  public static final String LIST_SEPARATOR = "###";
  private final I_IBISClientInterface client;
  private final String user;

  public LibrariesIbisSoapClient(final I_IBISClientInterface client, final String user) {
    this.client = client;
    this.user = user;
  }

  @Override
  public Set<String> getLibraries(final LibraryType libraryType) throws VelnonexException {
    Vector<String> objectList = client.getObjectList(user, "", libraryType.getIbisResourceName());
    return new HashSet<String>(objectList);
  }

  @Override
  public Set<String> getLibraryDetails() throws VelnonexException {
    Vector<String> objectList = client.getObjectList(user, "", "library_manager");
    return new HashSet<String>(objectList);
  }

  /**
   * The stream is closed in finally whether the upload succeeds or throws, so the caller hands
   * over ownership of it.
   */
  @Override
  public void uploadLibrary(final String libraryName, final LibraryType libraryType, final InputStream libraryStream)
              throws VelnonexException {
    try {
      this.client.uploadFile(user, libraryName, libraryType.getIbisResourceName(), libraryStream);
    } finally {
      IBISPluginStreamUtils.close(libraryStream);
    }
  }

  @Override
  public void deleteLibraries(final Set<String> libraryNames, final LibraryType libraryType) throws VelnonexException {
    final String objectType = libraryType.getIbisResourceName();
    this.client.deleteObject(user, serializeStringList(libraryNames), objectType);
  }

  /**
   * Joins the names with "###" into one parameter in the set's iteration order. For example,
   * {"a","b"} may give "a###b", and an empty set gives an empty string.
   */
  private String serializeStringList(final Set<String> libraryNames) {
    return StringUtils.join(libraryNames, LIST_SEPARATOR);
  }

  @Override
  public boolean libraryExists(final String libraryName, final LibraryType libraryType) throws VelnonexException {
    final String objectType = libraryType.getIbisResourceName();
    // Only a reply equal to "true", ignoring case, counts as existing; any other text, or null,
    // yields false.
    return Boolean.parseBoolean(this.client.getObject(user, libraryName, objectType));
  }

}
