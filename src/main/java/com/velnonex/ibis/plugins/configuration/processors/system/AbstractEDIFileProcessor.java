/*
 * Base for operations that upload an EDI file sent inside the request. doProcess refuses
 * client-login calls and reads FileName and Message. The subclass maps the file name to the name
 * it is stored under, getUploadData decodes the message into bytes, and
 * IBISInterfaceHandler.uploadFile stores them under the logged-in user name.
 */
package com.velnonex.ibis.plugins.configuration.processors.system;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.IBISInterfaceHandler;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public abstract class AbstractEDIFileProcessor extends AbstractISConfigurationProcessor {

   private static final IBISTracer Tracer = IBISTracer.getTracer(AbstractEDIFileProcessor.class);

   @Override
   protected void doProcess() throws Exception {
      if (canLoginWithIBISClient()) {
         throwRemoteFunctionNotSupported();
      }
      String fileName = getFileName();
      String message = getMessage();
      uploadEDIFile(fileName, message);
   }

   protected void uploadEDIFile(String fileName, String message)
          throws VelnonexException {
      if (Tracer.isDebugEnabled()) {
         Tracer.debug("uploadEDIFile(): " + fileName);
      }
      String uploadFileName = getUploadFileName(fileName);
      byte[] data = getUploadData(message);
      new IBISInterfaceHandler().uploadFile(getLoginUserName(), null, null,
             uploadFileName, "", data);
   }

   /**
    * Subclasses derive from the requested FileName the name under which the data is uploaded.
    */
   protected abstract String getUploadFileName(String fileName);

   protected byte[] getUploadData(String message) throws VelnonexException {
      try {
         // The message text is encoded with the server encoding and then passed through
         // Encoder.decode. The request must therefore carry the content in the form that Encoder
         // reads. An unsupported encoding or a failure while decoding comes through as an
         // IOException and is rethrown as a VelnonexException.
         final byte[] messageBytes = message.getBytes(ServerConfiguration.getServerEncoding());
         return Encoder.decode(new ByteArrayInputStream(messageBytes));
      } catch (IOException e) {
         throw new VelnonexException("IError", e);
      }
   }

   String getMessage() {
      return getTextFromChildElement("Message");
   }

   String getFileName() {
      return getTextFromChildElement("FileName");
   }
}
