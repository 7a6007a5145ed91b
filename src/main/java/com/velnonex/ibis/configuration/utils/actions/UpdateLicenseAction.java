/*
 * Lets a system administrator pick a license file and upload it to the server through the blocking
 * client instance, then announces a toolset restart and refreshes the license information. A ZIP
 * archive is not uploaded as is: only its root license.xml is read into memory and sent. A plain
 * file is streamed directly. Any failure while reading or uploading is logged and shown to the
 * user as a localized error.
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.LicenseFileFilter;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.licensing.License;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.mime.IBISContentType;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.ImageIcon;

public class UpdateLicenseAction extends AbstractToolsetAction {

  private final static IBISTracer TRACER = IBISTracer.getTracer(UpdateLicenseAction.class);

  private static final ImageIcon ICON = ImageServer.getInstance().getScaledImageIcon(Character.toString('\uf5f3'), 16, 16);
  
  private final transient ResourceManager bundle = ResourceManager.getInstance(UpdateLicenseAction.class, "actions");
  

  private final Component parent;

  public UpdateLicenseAction(Component parent) {
    // The name is passed empty and set afterwards because the localized text comes from the
    // instance bundle, which is only initialized once the super constructor has returned.
    super("", ICON);
    setName(getLangString("UpdateLicenseAction.Menu") + "...");
    this.parent = parent;
  }
  
  @Override
  protected String getLangString(String key) {
    return bundle.getString(key);

  }
  
  @Override
  public boolean canUseAction() {
    // The base conditions still apply; this adds the requirement that the current user is a system
    // administrator.
    return super.canUseAction() && CurrentUser.isSystemAdministrator();
  }

  @Override
  public void perform(ActionEvent event) throws VelnonexException {
    I_IBISClientInterface client = IBISClient.getBlockingInstance();
    // Without a blocking client instance the action quietly does nothing.
    if (client == null) {
      return;
    }
    File licenseFile = IBISFileChooser.selectFile(parent, getLangString("UpdateLicenseAction.Menu"), new LicenseFileFilter());
    // A null file means the chooser was cancelled.
    if (licenseFile == null) {
      return;
    }
    // The try-with-resources closes whichever stream getLicenseFileStream returned, whether a file
    // stream or the in-memory buffer. If the upload throws, the restart notice and license refresh
    // are skipped.
    try (InputStream stream = getLicenseFileStream(licenseFile)) {
      // The content is always uploaded as "license.xml" of type "license", whatever the chosen
      // file is called.
      client.uploadFileUncompressed(CurrentUser.getName(), "license.xml", "license", stream);
      ObservationManager.notifySync("TOOLSET_RESTART");
      //update the server license info
      License.refreshLicense();
    } catch (Exception e) {
      TRACER.error("License update failed.", e);
      // The exception is passed along so the error dialog can show details next to the localized
      // message.
      IBISMessage.getInstance().showErrorByKey(parent, "", getLangString("UpdateLicenseAction.UpdateFailed"), e);
    }
  }

  private InputStream getLicenseFileStream(File licenseFile) throws IOException, VelnonexException {
    // The content type is detected by IBISContentType from the file. Only "application/zip" takes
    // the extraction path, and any other type is sent unchanged.
    IBISContentType contentType = IBISContentType.newInstance(licenseFile);
    if (contentType.match("application/zip")) {
      return extractLicenseXmlFromZip(licenseFile);
    }
    // The caller owns this stream and must close it, as perform does.
    return new FileInputStream(licenseFile);
  }

  private InputStream extractLicenseXmlFromZip(File zipFile) throws VelnonexException {
    // The ZIP file system is closed when this method returns, so the entry is first copied into
    // memory and the stream is built from that buffer. A license.xml missing from the archive root
    // raises an IOException, wrapped as VelnonexException.
    try (FileSystem fileSystem = FileSystems.newFileSystem(zipFile.toPath())) {
      Path fileToExtract = fileSystem.getPath("license.xml");
      FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
      // The whole entry is copied into the buffer here, while the ZIP file system is still open.
      Files.copy(fileToExtract, bos);      
      return bos.getInputStream();
    } catch (IOException e) {
      throw new VelnonexException("Extracting license.xml from ZIP failed.", e);
    }
  }

}
