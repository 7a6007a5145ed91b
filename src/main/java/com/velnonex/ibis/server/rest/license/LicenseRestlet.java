/*
 * Serves the license over REST. handle picks the action from the HTTP method. A PUT takes license
 * bytes from a raw XML body or from a multipart form field, passes them to
 * LicenseUtil.uploadAndValidateLicense, writes an audit entry that carries the expiration date and
 * replies with a JSON success. A GET returns the stored license XML, but only to users whom
 * CompareHelper accepts as system role. Any other method gets a 405 JSON error.
 */
package com.velnonex.ibis.server.rest.license;

import com.velnonex.ibis.licensing.VelnonexLicense;
import com.velnonex.ibis.processUser.ProcessUserContext;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.compare.CompareHelper;
import com.velnonex.ibis.server.data.license.LicenseUtil;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.server.rest.RESTEndpointUtility;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.time.format.DateTimeFormatter;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.io.IOUtils;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.restlet.representation.Representation;

public class LicenseRestlet extends AbstractVelnonexRestlet {

  private static final IBISTracer TRACER = IBISTracer.getTracer(LicenseRestlet.class);

  @Override
  public void handle(Request request, Response response) {
    TRACER.debug("handle : ");
    if (request.getMethod().equals(Method.PUT)) {
      updateLicenseInfo(request, response);
    } else if(request.getMethod().equals(Method.GET)) {
      getLicenseInfo(request, response);
    } else {
      TRACER.error("Method not allowed : " + request.getMethod() );
      RESTEndpointUtility.applyJsonErrorResponse(response, Status.CLIENT_ERROR_METHOD_NOT_ALLOWED, "GET and PUT are only supported methods");
    }
  }


  private void updateLicenseInfo(Request request, Response response) {
    try {
      TRACER.debug("LicenseDeployRestlet(...)");
      if (request.isEntityAvailable()) {
        MediaType requestMediaType = request.getEntity().getMediaType();
        if (requestMediaType != null) {
          // The second argument makes the match ignore media type parameters, so a body sent as
          // text/xml with a charset parameter still takes this branch.
          if (requestMediaType.equals(MediaType.TEXT_XML, true)) {
            // Reads the whole body into memory, so the complete license is held as one byte array
            // before validation.
            byte[] licenseContent = request.getEntity().getStream().readAllBytes();
            uploadAndValidateLicense(request, response, licenseContent);
          } else if (requestMediaType.equals(MediaType.MULTIPART_FORM_DATA, true)) {
            byte[] licenseContent = getLicenseFileContent(request);
            uploadAndValidateLicense(request, response, licenseContent);
          } else {
            TRACER.error("Issue in deploying license data: + " + requestMediaType);
            RESTEndpointUtility.applyJsonErrorResponse(response, Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE, "Mediatype is not supported");
          }
          TRACER.info("Request executed successfully");
        } else {
          TRACER.error("Issue in deploying license data: + " + requestMediaType);
          RESTEndpointUtility.applyJsonErrorResponse(response, Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE, "Mediatype is not supported");
        }
      } else {
        TRACER.error("Issue in deploying license data: No data available ");
        RESTEndpointUtility.applyJsonErrorResponse(response, Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, "License file data is missing");
      }
    } catch (Exception e) {
      TRACER.error("Issue in deploying license data: ", e);
      RESTEndpointUtility.applyJsonErrorResponse(response, Status.SERVER_ERROR_INTERNAL, e.getMessage());
    }

  }

  private void getLicenseInfo(Request request, Response response) {
    try {
        ProcessUserContext userContext = getProcessEngineUserContext(request);
        String userName = userContext.getUserName();
        CompareHelper compareServer = new CompareHelper();
        // Only a user name that isSystemRole accepts receives the license. Every other caller gets
        // a 401 with a short text body.
        if (compareServer.isSystemRole(userName)) {
            final VelnonexLicense license = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getLicense();
            // Decodes the stored license bytes with the platform default charset.
            String licenseInfo = new String(license.getLicenseData());
            response.setEntity(licenseInfo, MediaType.TEXT_XML);
            response.setStatus(Status.SUCCESS_OK);
        } else {
            response.setEntity(userName + " - do not have access to read License info", MediaType.TEXT_XML);
            response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
        }
    } catch (VelnonexException ie) {
        TRACER.debug("Issue in fetching license data: ", ie);
    }
  }

  private void uploadAndValidateLicense(Request request, Response response, byte[] licenseContent) throws VelnonexException {
    // The upload runs first, so the audit entry and the success response are only produced when it
    // throws nothing.
    LicenseUtil.uploadAndValidateLicense(licenseContent, true);
    // The audit entry names the authenticated client user and records the expiration text from
    // getLicenseExpirationDate.
    RESTEndpointUtility.doAuditLogging("AuditLogEditLicense", "license.xml", true, getLicenseExpirationDate(), request.getClientInfo().getUser().getName());
    RESTEndpointUtility.applyJsonSuccessResponse(response, Status.SUCCESS_OK);
  }

  private byte[] getLicenseFileContent(Request request) throws VelnonexException {
    String licenseContent = "";
    boolean isLicenseFileAttached = false;
    Representation representation = request.getEntity();
    RestletFileUpload restletFileUpload = new RestletFileUpload();
    try {
      FileItemIterator fileItemIterator = restletFileUpload.getItemIterator(representation);
      // Every part is read and none ends the loop early. If two parts are both named licenseFile,
      // the second one's content replaces the first.
      while (fileItemIterator.hasNext()) {
        FileItemStream fileItemStream = fileItemIterator.next();
        if ("licenseFile".equalsIgnoreCase(fileItemStream.getFieldName())) {
          isLicenseFileAttached = true;
          // The field name is matched case-insensitively. The part is read as a String with the
          // default charset and turned back into bytes the same way on return.
          licenseContent = IOUtils.toString(fileItemStream.openStream());

        }
      }
    } catch (Exception e) {
      TRACER.error("Error parsing multipart/form-data content - FileUpload Exception", e);
      throw new VelnonexException("error parsing multipart/form-data content");
    }
    // The flag tells a missing field apart from an empty one. A licenseFile part with no content
    // passes this check and yields zero bytes.
    if (!isLicenseFileAttached) {
      TRACER.error("License file is not attached");
      throw new VelnonexException("License file is not attached");
    }
    return licenseContent.getBytes();
  }

  public String getLicenseExpirationDate() {
    try {
      // Formats the expiration date in ISO local form, year-month-day, after an "Expires : "
      // prefix.
      return "Expires : " + IBISController.getLicenseReader().getExpirationDate().format(DateTimeFormatter.ISO_LOCAL_DATE);
    } catch (VelnonexException ie) {
      TRACER.warn("Error in parsing the expiry date during audit log generation");
    }
    // Returning an empty string when the date cannot be read lets the audit logging still go ahead
    // after a successful upload.
    return "";
  }


}
