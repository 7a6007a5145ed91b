/*
 * Prepares a download of a workflow's input/output logging message. The requested name has the
 * form "workflow###logfile". init splits it, gets the workflow's log directory from the workflow
 * engine, and builds the key "logDir/logfile" for the execution data facade, which supplies the
 * stream and its size. A missing message yields an empty download of size 0, while a name without
 * "###" or an unknown workflow leaves the download untouched. Other failures are wrapped in a
 * VelnonexException.
 */
package com.velnonex.ibis.server.utils.multipart;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class InputOutputLoggingDownloadHandler implements MultipartDownloadHandler
{
   private static final IBISTracer Tracer = IBISTracer.getTracer(InputOutputLoggingDownloadHandler.class);
   private final String fileName;
   private final IBISController controller;
   private final MultipartDownloadRequest id;

   public InputOutputLoggingDownloadHandler(MultipartDownloadRequest id, IBISController controller, String fileName)
   {
      this.fileName = fileName;
      this.id = id;
      this.controller = controller;
   }

   @Override
   public MultipartDownloadRequest getDownloadRequest()
   {
      return this.id;
   }

   @Override
   public void init(MultipartDownload dl) throws VelnonexException
   {
      try {
         Tracer.debug("init DL for: " + this.fileName);
         // Only the first "###" splits, so "WF1###in.log" gives workflow "WF1" and log file
         // "in.log", and "WF1###a###b" gives log file "a###b".
         int indexWF = this.fileName.indexOf("###");
         if (indexWF != -1)
         {
            String workflowName = fileName.substring(0, indexWF);
            String logFileName = fileName.substring(indexWF + 3, fileName.length());
            if (Tracer.isDebugEnabled())
            {
               Tracer.debug("InputOutputLogging: workflowName=" + workflowName
                     + ", logFileName=" + logFileName);
            }
            WorkflowData wfData = controller.getWorkflowEngine().getWorkflowData(workflowName);
            if (wfData != null)
            {
               String workflowLogDirName = wfData.getLogDirectory();
               if (Tracer.isDebugEnabled())
               {
                  Tracer.debug("InputOutputLogging: workflowLogDirName=" + workflowLogDirName);
               }
               InputStream is;
               boolean notFound = false;
               // With log directory "logs/WF1" and file "in.log" on a Unix host, the key is
               // "logs/WF1/in.log".
               String key = workflowLogDirName + File.separator + logFileName;
               ExecutionDataFacade edf = IBISCore.getAACExecutionDataFacade();
               try {
                  is = edf.getInOutMessageStream(key);
                  // The stream is fetched before the size; an IOException from either call lands
                  // in the fallback below.
                  long size = edf.getInOutMessageSize(key);
                  dl.setInputStream(is);
                  dl.setSize(size);
                  if (Tracer.isDebugEnabled())
                  {
                     Tracer.debug("DL stream: key=" + key + ", size=" + size);
                  }
               } catch (IOException ex) {
                  if (Tracer.isDebugEnabled())
                  {
                     Tracer.debug("InputOutputLogging: i/o logging message not found. DL: no data");
                  }
                  notFound = true;
               }
               if (notFound)
               {
                  // An absent message is served as an empty stream of size 0 instead of failing
                  // the download.
                  dl.setInputStream(new ByteArrayInputStream(new byte[0]));
                  dl.setSize(0);
               }
            }
            else if (Tracer.isDebugEnabled())
            {
               // Unknown workflow: no stream or size is set on the download here.
               Tracer.debug("InputOutputLogging: wfData == null");
            }
         }
         else if (Tracer.isDebugEnabled())
         {
            // Name without the delimiter: the download is left unchanged.
            Tracer.debug("InputOutputLogging: indexWF == -1");
         }
      } catch (Exception ex) {
         // Any other exception, such as one from the workflow lookup, becomes "Unable to download"
         // with the cause kept.
         throw new VelnonexException("Unable to download", ex);
      }
   }

}
