/*
 * Identifies a multipart upload by file type, transaction ID and client ID, packed into one string
 * separated by "###". parse splits such a string into the three fields, and toString joins them
 * back in the same order. An empty client ID is stored as "-1".
 */
package com.velnonex.ibis.server.utils.multipart;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

public class MultipartUploadID
{
   private static final IBISTracer Tracer = IBISTracer.getTracer(MultipartUploadID.class);
   
   private String txID, clientID, fileType;
   
   private void parseString(String uploadID) throws VelnonexException
   {
      // For example, "deploy###tx42###" gives fileType "deploy", txID "tx42", and an empty client
      // ID that becomes "-1".
      int limiter = uploadID.indexOf("###");
      if (limiter == -1)
      {
         // Only a missing first delimiter is reported as a VelnonexException.
         throw new VelnonexException("Invalid file type format for multipart upload.");
      }
      this.fileType = uploadID.substring(0, limiter);
      uploadID = uploadID.substring(limiter + 3);
      // This split uses the first "###" after the type, so everything after it, delimiters
      // included, ends up in the client ID.
      limiter = uploadID.indexOf("###");
      this.txID = uploadID.substring(0, limiter);
      this.clientID = uploadID.substring(limiter + 3);
      if ("".equals(clientID))
      {
         this.clientID = "-1";
      }
      Tracer.debug("fileType:" + fileType + " TX:" + txID + " CID:" + clientID);
   }
  
   /**
    * Parses a {@link String} and returns the UploadID from it.
    * 
    * @param uploadID
    * @return {@link MultipartUploadID}
    * @throws {@link VelnonexException}
    *    if the given String is not in a valid format
    */
   public static MultipartUploadID parse(String uploadID) throws VelnonexException
   {
      MultipartUploadID id = new MultipartUploadID();
      id.parseString(uploadID);
      return id;
   }
   
   public void setTransactionID(String id)
   {
      this.txID = id;
   }
   
   public String getTransactionID()
   {
      return this.txID;
   }
   
   public void setClientID(String clientID)
   {
      this.clientID = clientID;
   }
   
   public String getClientID()
   {
      return this.clientID;
   }
   
   public void setFileType(String fileType)
   {
      this.fileType = fileType;
   }
   
   public String getFileType()
   {
      return this.fileType;
   }
   
   @Override
   public String toString() {
      // Rebuilds the parsed form, so parse("a###b###c").toString() yields "a###b###c", while an
      // empty client ID comes back as "-1".
      return this.fileType + "###" + this.txID + "###" + this.clientID;
   }
}
