/*
 * Serves download requests whose file type is "wsdlUrl" by returning WSDL bytes. canHandleRequest
 * matches the request's file type against the supported list. handleDownload then reads the raw
 * file name as property text, passes the resulting property handler to the connector utility, and
 * wraps the returned bytes in a response. Any other file type raises an exception.
 */
package com.velnonex.ibis.plugins.webservice.core.data;

import com.velnonex.ibis.plugins.webservice.WebServiceConnectorUtil;
import com.velnonex.ibis.server.services.AbstractDownloadServiceRequestHandler;
import com.velnonex.ibis.server.services.DownloadServiceRequest;
import com.velnonex.ibis.server.services.UploadDownloadServiceResponse;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.StringReader;

public class WebServiceDownloadServiceRequestHandler extends AbstractDownloadServiceRequestHandler
{
   private static final IBISTracer Tracer = IBISTracer.getTracer(WebServiceDownloadServiceRequestHandler.class);

   public static final String DOWNLOAD_WSDL_URL = "wsdlUrl";

   /**
    * These are the file types canHandleRequest accepts; handleDownload has a branch only for this
    * entry, so a new type here needs a matching branch there.
    */
   private static final String[] DOWNLOAD_SERVICES = new String[]{DOWNLOAD_WSDL_URL};

   public WebServiceDownloadServiceRequestHandler(DownloadServiceRequest request) throws VelnonexException
   {
      super(request);
   }

   @Override
   public boolean canHandleRequest()
   {
      // A missing request cannot be matched, so the handler declines it instead of failing.
      if(getRequest() != null)
      {
         return StringUtil.isOneOf(getRequest().getFileType(), DOWNLOAD_SERVICES);
      }
      return false;
   }

   /**
    * handle me by extracting the available Data from my <code>DownloadServiceRequest</code>.
    *
    * @return An UploadDownloadServiceResponse as a result of the execution of this service
    * @throws VelnonexException if the request is not supported
    */
   @Override
   public UploadDownloadServiceResponse handleDownload() throws VelnonexException
   {
      // The raw file name carries property-format text rather than a path; it is parsed as
      // properties below.
      final String fileName = getRequest().getRawFileName();
      final String fileType = getRequest().getFileType();

      if (DOWNLOAD_WSDL_URL.equals(fileType))
      {
         final byte[] wsdlContent = WebServiceConnectorUtil.getWsdlDataFromWsdlUrlProperty(new IBISPropertyHandler(new StringReader(fileName)));
         // The guard keeps the byte array from being turned into a string unless debug output is
         // on; the conversion uses the platform default charset.
         if(Tracer.isDebugEnabled())
         {
            Tracer.debug("handleDownload(): wsdl=" + new String(wsdlContent));
         }
         return new UploadDownloadServiceResponse(wsdlContent);
      }
      else
      {
         // This is reached for any file type other than the WSDL URL type.
         throw new VelnonexException("Unsupported request [" + getRequest() + "]!");
      }
   }
}
