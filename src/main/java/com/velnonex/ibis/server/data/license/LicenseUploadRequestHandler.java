/*
 * Accepts uploads of file type "license" and passes the bytes to
 * LicenseUtil.uploadAndValidateLicense with remoteDeploy false, so no backup of the current
 * license is written first.
 */
package com.velnonex.ibis.server.data.license;

import com.velnonex.ibis.server.services.AbstractUploadServiceRequestHandler;
import com.velnonex.ibis.server.services.UploadServiceRequest;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

public class LicenseUploadRequestHandler extends AbstractUploadServiceRequestHandler {

  public static final String UPLOAD_LICENSE = "license";

  private static final String[] UPLOAD_SERVICES = {UPLOAD_LICENSE};

  public LicenseUploadRequestHandler(UploadServiceRequest request) throws VelnonexException {
    super(request);
  }

  @Override
  public boolean canHandleRequest() {
    // Guards against a null request, so the dispatcher can ask this handler safely before a
    // request is set.
    if (getRequest() != null) {
      return StringUtil.isOneOf(getRequest().getFileType(), UPLOAD_SERVICES);
    } else {
      return false;
    }
  }


  @Override
  public void handleUpload(byte[] uploadMessageContent) throws VelnonexException {
    String fileType = getRequest().getFileType();
    if (UPLOAD_LICENSE.equals(fileType)) {
      // Parsing, validation, storage and the cluster-wide reinitialization all happen inside this
      // call; any failure comes back as its exception.
      LicenseUtil.uploadAndValidateLicense(uploadMessageContent, false);
    } else {
      throw new VelnonexException("Unsupported request [" + getRequest() + "]!");
    }
  }

}
