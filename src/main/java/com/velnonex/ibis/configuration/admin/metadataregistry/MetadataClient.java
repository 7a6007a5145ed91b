/*
 * Sends metadata registry commands for one user and client ID to the server through
 * I_IBISClientInterface. Each command builds an IBISPropertyHandler whose root tag and properties
 * describe the request (Renames, Rename, Deletes, TestDeployment, Deployment). The handler is
 * serialized with saveToString and passed to client.getObject under the key "Metadata###" plus the
 * client ID, and the return value is ignored. Export and import instead return configured
 * multipart download and upload threads. The registry and allocation maps are read from
 * ServerConfiguration rather than fetched through the client.
 */
package com.velnonex.ibis.configuration.admin.metadataregistry;

import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.utils.io.MultipartDownloadThread;
import com.velnonex.ibis.configuration.utils.io.MultipartUploadThread;
import com.velnonex.ibis.server.repository.RemoteSystem;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MetadataClient {
  private static final IBISTracer Tracer = IBISTracer.getTracer(MetadataClient.class);
  private I_IBISClientInterface client;
  private String user;
  private String clientUID;
  /**
   * Passed only to the export download thread; the import upload thread receives no user group.
   */
  private String additionalUserGroup;

  public MetadataClient(I_IBISClientInterface client, String user, String clientUID, String additionalUserGroup) {
    this.client = client;
    this.user = user;
    this.clientUID = clientUID;
    this.additionalUserGroup = additionalUserGroup;
  }

  /**
   * Batch rename: each map entry becomes one map property, named by the entry key and built from
   * the TranslatableText value. All entries sit under a "Renames" root, so one call sends every
   * rename. An empty map sends a request with no entries.
   */
  public void renameMetadata(Map<String, TranslatableText> renames) throws VelnonexException {
    IBISPropertyHandler properties = new IBISPropertyHandler();
    properties.setRootTagName("Renames");
    for (Map.Entry<String, TranslatableText> entry : renames.entrySet()) {
      properties.setProperty(entry.getValue().asMapProperty(entry.getKey()));
    }
    client.getObject(user, "Metadata###" + clientUID, properties.saveToString());
  }

  /**
   * Single rename that sends the plain string properties oldName and newName under a "Rename"
   * root, a different request shape from the batch version.
   */
  public void renameMetadata(String oldName, String newName) throws VelnonexException {
    IBISPropertyHandler properties = new IBISPropertyHandler();
    properties.setRootTagName("Rename");
    properties.setProperty("oldName", oldName);
    properties.setProperty("newName", newName);
    client.getObject(user, "Metadata###" + clientUID, properties.saveToString());
  }

  /**
   * Each text is keyed by its default-language text, so the request names each deletion by that
   * string.
   */
  public void deleteMetadata(Set<TranslatableText> tts) throws VelnonexException {
    IBISPropertyHandler properties = new IBISPropertyHandler();
    properties.setRootTagName("Deletes");
    for (TranslatableText tt : tts) {
      properties.setProperty(tt.asMapProperty(tt.getDefaultLanguageText()));
    }
    client.getObject(user, "Metadata###" + clientUID, properties.saveToString());
  }

  public MapProperty getRegistry() {
    // Read from the local ServerConfiguration rather than requested through the client, so the
    // result reflects whatever configuration this process has loaded; getAllocations works the
    // same way.
    return ServerConfiguration.getProperty(ServerConfiguration.MetadataRegistryDefault);
  }

  public MapProperty getAllocations() {
    return ServerConfiguration.getProperty(ServerConfiguration.MetadataAllocationsDefault);
  }

  public MultipartDownloadThread exportMetadata(File file) throws VelnonexException {
    // Export without a name filter: passing null names means no Names property is sent.
    return exportMetadata(file, null);
  }

  public MultipartDownloadThread exportMetadata(File file, Set<String> names) throws VelnonexException {
    Tracer.debug("exportMetadata(...)");

    try {
      IBISPropertyHandler properties = new IBISPropertyHandler();
      // Only a non-empty name set adds a Names list. Null and empty both leave the filter out,
      // which gives the same request as the one-argument overload.
      if (names != null && !names.isEmpty()) {
        properties.setProperty(new StringListProperty("Names", names.toArray(new String[names.size()])));
      }

      MultipartDownloadThread dlt = new MultipartDownloadThread(
          client,
          this.user,
          properties.saveToString(),
          "MetadataExport",
          clientUID,
          additionalUserGroup
      );
      // The thread is created and given its output file, but this method does not call start on
      // it.
      dlt.setOutputFile(file);
      return dlt;
    } catch (Throwable ex) {
      // Any Throwable, errors included, is rethrown as VelnonexException with an empty message and
      // the original as cause.
      throw new VelnonexException("", ex);
    }
  }


  public MultipartUploadThread importMetadata(File file, boolean replace) throws VelnonexException {
    Tracer.debug("importMetadata(...)");

    try {
      IBISPropertyHandler properties = new IBISPropertyHandler();
      // Replace is the only request property; unlike the command methods, no root tag is set here.
      properties.setProperty("Replace", replace);

      // The argument order differs from the download thread: the client ID comes before the
      // request string here, and no user group is passed.
      MultipartUploadThread t = new MultipartUploadThread(
          client,
          this.user,
          clientUID,
          properties.saveToString(), "MetadataImport");
      t.setInputFile(file);
      return t;
    } catch (Throwable ex) {
      throw new VelnonexException("", ex);
    }
  }

  public void testDeployment(List<RemoteSystem> systems) throws VelnonexException {
    Tracer.debug("testDeployment(...)");

    IBISPropertyHandler properties = new IBISPropertyHandler();
    properties.setRootTagName("TestDeployment");

    // Each target system becomes a RemoteSystem map holding url, login and a password stored as a
    // PasswordProperty. An empty list sends an empty RemoteSystems element, and a null list throws
    // NullPointerException before anything is sent.
    ListProperty remoteSystems = new ListProperty("RemoteSystems");
    for (RemoteSystem system : systems) {
      MapProperty remoteSystem = new MapProperty("RemoteSystem");
      remoteSystem.setProperty(new StringProperty("url", system.getUrl()));
      remoteSystem.setProperty(new StringProperty("login", system.getLogin()));
      remoteSystem.setProperty(new PasswordProperty("password", system.getPassword()));
      remoteSystems.addProperty(remoteSystem);
    }

    properties.setProperty(remoteSystems);

    client.getObject(this.user, "Metadata###" + clientUID, properties.saveToString());
  }

  public void initDeployment(List<RemoteSystem> systems, Set<String> names, boolean replace) throws VelnonexException {
    Tracer.debug("initDeployment(...)");

    IBISPropertyHandler properties = new IBISPropertyHandler();
    properties.setRootTagName("Deployment");
    properties.setProperty("Replace", replace);
    // Same filter rule as export: null or empty names leave out the Names list, while Replace is
    // always sent.
    if (names != null && !names.isEmpty()) {
      properties.setProperty(new StringListProperty("Names", names.toArray(new String[names.size()])));
    }

    // This block builds the same RemoteSystem entries as testDeployment, so any change to the
    // entry format has to be made in both methods.
    ListProperty remoteSystems = new ListProperty("RemoteSystems");
    for (RemoteSystem system : systems) {
      MapProperty remoteSystem = new MapProperty("RemoteSystem");
      remoteSystem.setProperty(new StringProperty("url", system.getUrl()));
      remoteSystem.setProperty(new StringProperty("login", system.getLogin()));
      remoteSystem.setProperty(new PasswordProperty("password", system.getPassword()));
      remoteSystems.addProperty(remoteSystem);
    }

    properties.setProperty(remoteSystems);

    client.getObject(this.user, "Metadata###" + clientUID, properties.saveToString());
  }
}
