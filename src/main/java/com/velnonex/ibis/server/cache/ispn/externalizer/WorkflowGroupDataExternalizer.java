/*
 * Stores WorkflowGroupData in the cache as XML. Writing turns the group into a DOM document that
 * includes the user name element and streams it out through XmlW3CUtil. Reading parses the stream
 * back into a DOM and hands its root element to a WorkflowGroupDataReader that is told to expect
 * that user name element. Unlike the workflow externalizer, nothing is post-processed after
 * reading.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.server.utils.WorkflowGroupDataReader;
import com.velnonex.ibis.server.utils.WorkflowGroupDataWriter;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class WorkflowGroupDataExternalizer implements ValueExternalizer<WorkflowGroupData>
{
   private static final IBISTracer Tracer = IBISTracer.getTracer(WorkflowGroupDataExternalizer.class);

   public Set<Class<?>> getTypeClasses()
   {
      return Collections.<Class<?>>singleton(WorkflowGroupData.class);
   }

   public Integer getId()
   {
      return ValueExternalizerIDs.WorkflowGroupData;
   }

   public void writeObject(DataOutputStream output, WorkflowGroupData object)
         throws IOException
   {
      writeWorkflowGroupDataToStream(object, output);
   }

   /**
    * Public and static so the same XML form can be written to any OutputStream, not only the
    * cache's DataOutputStream.
    */
   public static void writeWorkflowGroupDataToStream(WorkflowGroupData workflowGroupData, OutputStream os) throws IOException
   {
      if (Tracer.isDebugEnabled())
         Tracer.debug("-----CACHE----- writeTo: workflowGroup="+ workflowGroupData);

      Document workflowGroupDataDoc = WorkflowGroupDataWriter.writeToDocumentWithUserNameElement(workflowGroupData);

      try
      {
         XmlW3CUtil.convertToOutputStream(workflowGroupDataDoc, os, true);
      }
      catch (TransformerException e)
      {
         // A transform failure surfaces as IOException, the one checked exception writeObject
         // declares, so callers handle it like any other stream error.
         throw new IOException("Error writing workflow group xml to output stream");
      }
   }

   public WorkflowGroupData readObject(DataInputStream input)
         throws IOException
   {
      return parseInputStreamAsWorkflowGroupData(input);
   }

   protected WorkflowGroupData parseInputStreamAsWorkflowGroupData(InputStream is) throws IOException
   {
      Document wfGroupXMLDocument;
      try
      {
         wfGroupXMLDocument = XmlW3CUtil.getDocument(is);
      }
      catch (SAXException e1)
      {
         // SAX errors here and VelnonexException below become IOException with the cause attached;
         // other runtime exceptions pass through unchanged.
         throw new IOException("Error parsing inputStream", e1);
      }

      WorkflowGroupDataReader workflowGroupDataReader = new WorkflowGroupDataReader();
      // Pairs with writeToDocumentWithUserNameElement on the writing side; without this flag the
      // reader would not expect the user name element that was written.
      workflowGroupDataReader.setExpectUserOrUserGroupNameElement(true);

      WorkflowGroupData workflowGroupData;
      try
      {
         workflowGroupData = workflowGroupDataReader.parseWorkflowGroupElement(wfGroupXMLDocument.getDocumentElement());
      }
      catch (VelnonexException e)
      {
         throw new IOException("Error parsing workflow group element", e);
      }

      return workflowGroupData;
   }
}
