/*
 * Handles the "uploadJarToRemote" upload. The request's file type carries both the type and a
 * properties string, e.g. "uploadJarToRemote@@@props". The JAR is first saved in the user's
 * remote-connector directory, and then the connection controller is asked to upload it with those
 * properties. The request is refused if an uploader is already running for the remote connector on
 * the cluster.
 */
package com.velnonex.ibis.server.data.libraries;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.services.AbstractUploadServiceRequestHandler;
import com.velnonex.ibis.server.services.DispatcherUtils;
import com.velnonex.ibis.server.services.UploadServiceRequest;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

/**
 * Handles the 'uploadJarToRemote' request
 */

public class UploadToRemoteServiceRequestHandler extends AbstractUploadServiceRequestHandler {

  public static final String UPLOAD_JAR_REMOTE = "uploadJarToRemote";
  /**
   * Used as the exception message when the cluster reports an uploader already running.
   */
  public static final String WATCH_DOG_CANNOT_START_UPLOADING = "WatchDogCannotStartUploading";
  private static final String[] UPLOAD_SERVICES = {UPLOAD_JAR_REMOTE};

  public UploadToRemoteServiceRequestHandler(UploadServiceRequest request) throws VelnonexException {
    super(request);
  }

  @Override
  public boolean canHandleRequest() {
    return DispatcherUtils.canHandleByFileType(getRequest(), UPLOAD_SERVICES);
  }

  @Override
  public void handleUpload(byte[] uploadMessageContent) throws VelnonexException {
    String fileName = getRequest().getRawFileName();
    String userName = getRequest().getUserName();

    // Compares only the part before "@@@", so the properties suffix does not affect the match.
    if (getFileType().equals(UPLOAD_JAR_REMOTE)) {
      // getProperties throws here when no non-empty properties follow "@@@", so nothing is saved
      // in that case.
      boolean isUploaderRunning = ServerComponentRegistry.getInstance().getConnectionController().isUploaderRunningForRCOnCluster(getProperties());

      if(isUploaderRunning) {
        throw new VelnonexException(WATCH_DOG_CANNOT_START_UPLOADING);
      } else {

        // The JAR is written locally before uploadJars is called, since uploadJars is given only
        // the file name and not the bytes.
        LibraryUploadUtil.uploadRemoteConnectorJAR(fileName, uploadMessageContent, userName);
        ServerComponentRegistry.getInstance().getConnectionController().uploadJars(userName, fileName, getProperties());

      }
    } else {
      throw new VelnonexException("Unsupported request [" + getRequest() + "]!");
    }
  }

  /**
   * get additional properties on file
   * @return the part of the file type after the "@@@" separator
   * @throws VelnonexException if no properties are given
   */
  private String getProperties() throws VelnonexException {
    // For example, "uploadJarToRemote@@@a=b" splits to ["uploadJarToRemote", "a=b"] and gives
    // "a=b"; "uploadJarToRemote" or "uploadJarToRemote@@@" has no second part and throws.
    String[] params = getRequest().getFileType().split("@@@");
    if (params.length >= 2 && StringUtil.isSet(params[1])) {
      return params[1];
    } else {
      throw new VelnonexException("Properties not found in request [" + getRequest().getFileType() + "]!");
    }
  }

  /**
   * get type of file
   * @return the part of the file type before the "@@@" separator
   */
  private String getFileType() {
    String[] params = getRequest().getFileType().split("@@@");
    return params[0];
  }
}
