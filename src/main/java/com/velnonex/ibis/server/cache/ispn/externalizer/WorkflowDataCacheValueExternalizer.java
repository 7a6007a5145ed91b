/*
 * Turns WorkflowData into XML bytes for the cache and back again. Writing builds a DOM element
 * with WorkflowDataWriter and serializes it straight onto the target stream. Reading parses the
 * stream into a DOM, picks a reader by the root element's name, then, if the workflow engine is
 * running, lets it finish the object and attaches the owner's user directory. The writer flags and
 * the reader's expect flags must stay paired so the extra name elements that are written are also
 * the ones expected back.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.utils.IBISWorkflowXMLReader;
import com.velnonex.ibis.server.utils.WorkflowDataReader;
import com.velnonex.ibis.server.utils.WorkflowDataWriter;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Set;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class WorkflowDataCacheValueExternalizer implements ValueExternalizer<WorkflowData>
{
   private static final IBISTracer Tracer = IBISTracer.getTracer(WorkflowDataCacheValueExternalizer.class);

   public Set<Class<?>> getTypeClasses()
   {
      return Collections.<Class<?>>singleton(WorkflowData.class);
   }

   public Integer getId()
   {
      return ValueExternalizerIDs.WorkflowData;
   }

   public void writeObject(DataOutputStream output, WorkflowData object)
         throws IOException
   {
      writeWorkflowDataToStream(object, output);
   }

   /**
    * Public and static so callers outside the cache can produce the same XML form on any
    * OutputStream, not only the cache's DataOutputStream.
    */
   public static void writeWorkflowDataToStream(WorkflowData workflowData, OutputStream os) throws IOException
   {
      if (Tracer.isDebugEnabled())
         Tracer.debug("-----CACHE----- writeTo: workflow="+workflowData);

      // create XML-document tree from workflow data
      Document document = new DocumentImpl();

      WorkflowDataWriter workflowDataWriter = new WorkflowDataWriter();
      // These two flags add user/group name and workflow group name elements;
      // parseInputStreamAsWorkflowData sets the matching expect flags on its reader, so changing
      // only one side breaks reading.
      workflowDataWriter.setWriteUserOrUserGroupNameElement(true);
      workflowDataWriter.setWriteWorkflowGroupNameElement(true);
      Element workflowElement = workflowDataWriter.writeToElement(document, workflowData);

      // The StringWriter only satisfies the constructor: setOutputByteStream then points the
      // serializer at os, so the XML bytes go to the caller's stream and not into stringOut.
      StringWriter stringOut = new StringWriter ();
      OutputFormat    format    = new OutputFormat(document);
      XMLSerializer   serial    = new XMLSerializer(stringOut, format);
      serial.setOutputByteStream(os);

      try
      {
         serial.serialize(workflowElement);
      }
      catch (IOException e)
      {
         throw new IOException("Error writing workflow xml to output stream");
      }
   }

   public WorkflowData readObject(DataInputStream input)
         throws IOException
   {
      return parseInputStreamAsWorkflowData(input);
   }

   /**
    * SAX failures and any exception from the element readers are rethrown as IOException with the
    * cause attached, the one checked exception readObject declares.
    */
   protected WorkflowData parseInputStreamAsWorkflowData(InputStream is) throws IOException
   {
      Document wfXMLDocument;
      try
      {
         wfXMLDocument = XmlW3CUtil.getDocument(is);
      }
      catch (SAXException e1)
      {
         throw new IOException("Error parsing InputStream", e1);
      }

      WorkflowData wfData;
      try
      {
         // A document rooted at IBISWorkflow goes to IBISWorkflowXMLReader's single-workflow
         // parser; any other root is treated as the element form written by
         // writeWorkflowDataToStream, read with the same name-element flags set.
         if (wfXMLDocument.getDocumentElement().getNodeName().equals("IBISWorkflow"))
         {
            wfData = IBISWorkflowXMLReader.parseIBISWorkflowDocumentWithSingleWorkflow(wfXMLDocument.getDocumentElement());
         }
         else
         {
            WorkflowDataReader workflowDataReader = new WorkflowDataReader();
            workflowDataReader.setExpectUserOrUserGroupNameElement(true);
            workflowDataReader.setExpectWorkflowGroupNameElement(true);
            wfData = workflowDataReader.parseWorkflowElement(wfXMLDocument.getDocumentElement(), null);
         }
      }
      catch (Exception e)
      {
         throw new IOException("Error parsing workflow element", e);
      }

      postProcessParsedWorkflowData(wfData);

      if (Tracer.isDebugEnabled())
         Tracer.debug("-----CACHE----- read: workflowName="+wfData.getWorkflowName());

      return wfData;
   }

   /**
    * Does nothing unless the controller exists and its workflow engine is initialized, so data
    * read before then is returned exactly as parsed. Otherwise the engine post-processes the data,
    * and the user directory is copied from the user or group named in it.
    */
   public static void postProcessParsedWorkflowData(WorkflowData wfData) {
      if (IBISController.isControllerCreated() && IBISController.getInstance().isWorkflowEngineInitialized())
      {
         IBISController.getInstance().getWorkflowEngine().postProcessWorkflowData(
               wfData, null, false, false);

         IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroup(wfData.getUser());
         if (userEntity != null)
         {
            wfData.setUserDirectory(userEntity.getUserDirectory());
         }
         else
         {
            // A missing user or group is only logged; the workflow is still returned, just without
            // a user directory.
            Tracer.error("Error setting user directory in data of workflow '" + wfData.getWorkflowName()
                  + "': user/group " + wfData.getUser() + " does not exist");
         }
      }
   }
}
