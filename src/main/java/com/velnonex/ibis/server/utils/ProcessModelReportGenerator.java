/*
 * Builds a PDF report. IBISReportDataCollector writes XML, which is parsed, turned into XSL-FO by
 * conf/report/report.xsl and rendered to PDF by Apache FOP. generate does this synchronously and
 * returns the PDF buffer. run does the same work from the user and properties fields, which must
 * be set before it starts, and leaves the PDF in outputStream and any failure in exception. Each
 * job is registered in the static myRunningJobs table under its jobID, so cancelGeneration can
 * reach it from another thread, and it is removed when the job ends. Per-job state lives in
 * instance fields, so one instance serves one job at a time.
 */
package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.plugins.foconverter.FOConfigUtils;
import com.velnonex.ibis.plugins.foconverter.IBISFoConverter;
import com.velnonex.ibis.plugins.reportdatacollector.IBISReportDataCollector;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XMLProcessorUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.rmi.server.UID;
import java.util.Hashtable;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopConfParser;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.FopFactoryBuilder;
import org.dom4j.Document;
import org.dom4j.io.DocumentSource;
import org.xml.sax.InputSource;

/**
 * a class encapsulating report generation
 *
 *
 */
public class ProcessModelReportGenerator implements Runnable
{
  static final IBISTracer Tracer = IBISTracer.getTracer (IBISFoConverter.class);

  public static final String UNREGISTER_JOB_ID = "unregister jobID: ";

  /**
   * Shared by all instances and keyed by jobID. Hashtable's synchronized methods let running jobs
   * and cancelGeneration use it from different threads.
   */
  private static Hashtable<String,ProcessModelReportGenerator> myRunningJobs = new Hashtable<String,ProcessModelReportGenerator>();
  /**
   * Set by cancelGeneration. generate checks it between stages and returns null once it is true.
   */
  boolean myCancelGeneration = false; // job is cancelled in case of true

  ByteArrayOutputStream outputStream;
  IBISReportDataCollector report;
  Transformer transformer;
  Thread thread;

  String user;
  String properties;
  Result result;
  Throwable exception = null;
  InputSource inputSource;

  /**
   * cancel a running job by its jobID
   */
  public static void cancelGeneration(String jobID)
  {
    Tracer.log("cancelGeneration: "+jobID);
    // The job is removed before anything else, so a second cancel for the same ID finds nothing
    // and only logs.
    ProcessModelReportGenerator rg = myRunningJobs.remove (jobID);
    if (rg == null)
    {
      Tracer.log("ProcessModelReportGenerator not found");
      return;
    }  
    rg.myCancelGeneration = true;
    //exit from stream
    try
    {
      // Closing the job's streams interrupts a job blocked on them. Any exception, for example
      // report still being null, is logged and skips the remaining steps.
      rg.report.cancelExecution ();
      rg.inputSource.getByteStream ().close ();
      rg.outputStream.close ();
      rg.report = null;
      rg.transformer = null;
      rg.result = null;
      rg.thread.stop ();
    }
    catch (Exception ex)
    {
      Tracer.log(ex);
    }
  }

  /**
   * collects the report data and generates the report
   */
  public void run ()
  {
    String jobID = "";
    try
    {
        //Initialisiere den Reportdatensammler:
        report = new IBISReportDataCollector();
        InputStream[] inputMessageArray = new InputStream[1];
        inputMessageArray[0] = new ByteArrayInputStream("".getBytes());
        IBISPropertyHandler pHandler = new IBISPropertyHandler();
        StringReader r = new StringReader(properties);
        pHandler.read(r);

        // set the module owner to the given user:
        pHandler.setProperty("moduleOwner", user);

        // The default ID is a fresh UID. A jobID property replaces it, so the caller can choose
        // the ID it later passes to cancelGeneration. A duplicate ID overwrites the earlier entry
        // in the table.
        jobID = new UID ().toString ();
        jobID = pHandler.getProperty("jobID", jobID);
        Tracer.log("register jobID: "+jobID);
        myRunningJobs.put (jobID, this);
        InputStream[] propertyInMessageArray = new InputStream[2];
        propertyInMessageArray[0] = pHandler.getInputStream();
        // The second property slot receives an empty handler's stream.
        propertyInMessageArray[1] = new IBISPropertyHandler ().getInputStream();

        outputStream = new ByteArrayOutputStream ();
        OutputStream[] outputMessageArray = new OutputStream[1];
        outputMessageArray[0] = outputStream;
        OutputStream[] propertyOutMessageArray = new OutputStream[1];
        propertyOutMessageArray[0] = new ByteArrayOutputStream();

        //Collect the report data:
        report.execute(inputMessageArray, propertyInMessageArray, outputMessageArray, propertyOutMessageArray);
    }
    catch (VelnonexException ex)
    {
      exception = ex;
      Tracer.log(ex);
    }
    // This runs even after a collection failure, because the catch above only records
    // VelnonexException. Any other exception leaves run at that point.
    Document reportXMLDoc = buildXLSFODocument();

    DocumentSource source = new DocumentSource(reportXMLDoc);
    // The collector's output has already been parsed, so a new buffer takes over to receive the
    // XSL-FO text.
    result = new StreamResult ();
    outputStream = new  ByteArrayOutputStream ();
    ((StreamResult)result).setOutputStream(outputStream);
    try 
    {
      // Failures while transforming to XSL-FO are ignored here, and the PDF step still runs on
      // whatever text was written.
      transformer.transform(source, result);
      outputStream.flush ();
    }
    catch (Exception ex)
    {
    }
    // buildAndWritePDF reads the XSL-FO text from outputStream and then replaces outputStream with
    // the PDF bytes.
    buildAndWritePDF ();
    Tracer.log(UNREGISTER_JOB_ID+jobID);
    myRunningJobs.remove (jobID);
  }

  private void buildAndWritePDF ()
  {
    try
    {
      FopFactory fopFactory = null;
      File configFile = FOConfigUtils.getDefaultConfigFile();
      FopConfParser parser = new FopConfParser(configFile);
      configFile.delete();
      FopFactoryBuilder builder = parser.getFopFactoryBuilder();
      fopFactory = builder.build();

      FOUserAgent foUserAgent = fopFactory.newFOUserAgent();

      // The XSL-FO text is read out before outputStream is replaced. An identity transformer then
      // streams it as SAX events into FOP's handler, which writes the PDF into the new buffer.
      Source streamSource = new StreamSource(new StringReader(outputStream.toString(ServerConfiguration.getServerEncoding())));
      outputStream = new ByteArrayOutputStream ();

      // Construct fop with desired output format
      Fop fop = fopFactory.newFop("application/pdf", foUserAgent, outputStream);
      result = new SAXResult (fop.getDefaultHandler());
      XMLProcessorUtil.getTransformerFactory().newTransformer().transform(streamSource, result);
      fop.getResults ();

      outputStream.flush ();
    }
    catch (Exception ex)
    {
      exception = ex;
      Tracer.log(ex);
    }
  }

  /**
   * Parses the collector output (null if parsing fails, with the failure stored in exception) and,
   * as a side effect, creates the transformer field from report.xsl for the caller's next step.
   */
  private Document buildXLSFODocument () 
  {
    Document reportXMLDoc = null;
    try
    {
        reportXMLDoc = XmlUtil.getDocument(new StringReader(outputStream.toString(ServerConfiguration.getServerEncoding())));
    }
    catch (Exception ex)
    {
        Tracer.log(ex);
        exception = ex;
    }

    //Now transform it to XSL:FO code:

    String reportXslt = IBISController.getIBISRootDirectory () + File.separator + "conf" + File.separator + "report" + File.separator + "report.xsl";
    Document xsltScript = XmlUtil.getDocument(reportXslt);

    TransformerFactory factory;
    try
    {
        // Saxon's factory is loaded by reflection so it is used when it is on the classpath. Any
        // failure to load it falls back to the shared factory.
        String transformerFactory = "net.sf.saxon.TransformerFactoryImpl";
        factory = (TransformerFactory) Class.forName(transformerFactory).newInstance();
    }
    catch (Exception ex)
    {
        factory = XMLProcessorUtil.getTransformerFactory();
    }
    
    try
    {
        // If the stylesheet cannot be compiled, transformer keeps its earlier value, which is null
        // on a fresh instance.
        transformer = factory.newTransformer(new DocumentSource(xsltScript));
    }
    catch (TransformerConfigurationException ex)
    {
    }
    return reportXMLDoc;
  }


  /**
   * The synchronous path. It returns the PDF bytes, or null if the job was cancelled at one of the
   * checks. Any failure is wrapped in a VelnonexException. The finally block always removes the
   * job, including after an early null return.
   */
  public ByteArrayOutputStream generate(String user, String properties)
	        throws VelnonexException
	{
    Tracer.log ("generate");
    String jobID = "";
    try
    {
      //Initialisiere den Reportdatensammler:
      report = new IBISReportDataCollector();
      InputStream[] inputMessageArray = new InputStream[1];
      inputMessageArray[0] = new ByteArrayInputStream("".getBytes());
      IBISPropertyHandler pHandler = new IBISPropertyHandler();
      StringReader r = new StringReader(properties);
      pHandler.read(r);

      // set the module owner to the given user:
      pHandler.setProperty("moduleOwner", user);

      jobID =  new UID ().toString ();
      jobID = pHandler.getProperty("jobID", jobID);
      Tracer.log("register jobID: "+jobID);
      myRunningJobs.put (jobID, this);
      InputStream[] propertyInMessageArray = new InputStream[2];
      propertyInMessageArray[0] = pHandler.getInputStream();
      propertyInMessageArray[1] = new IBISPropertyHandler ().getInputStream();

      outputStream = new ByteArrayOutputStream ();
      OutputStream[] outputMessageArray = new OutputStream[1];
      outputMessageArray[0] = outputStream;
      OutputStream[] propertyOutMessageArray = new OutputStream[1];
      propertyOutMessageArray[0] = new  ByteArrayOutputStream();

      //Collect the report data:
      report.execute(inputMessageArray, propertyInMessageArray, outputMessageArray, propertyOutMessageArray);

      Document reportXMLDoc = null;
      try
      {
          reportXMLDoc = XmlUtil.getDocument(new StringReader(outputStream.toString(ServerConfiguration.getServerEncoding())));
      }
      catch (Exception ex)
      {
          Tracer.log(ex);
      }
      // Cancellation is checked only at these points. A cancel that arrives during a transform is
      // noticed only by its effect on the closed streams.
      if (myCancelGeneration)
      {
        Tracer.log("unregister jobID: "+jobID);
        myRunningJobs.remove (jobID);
        return null;
      }

      //Now transform it to XSL:FO code:

      String reportXslt = IBISController.getIBISRootDirectory () + File.separator + "conf" + File.separator + "report" + File.separator + "report.xsl";
      Document xsltScript = XmlUtil.getDocument(reportXslt);

      TransformerFactory factory;
      try
      {
          String transformerFactory = "net.sf.saxon.TransformerFactoryImpl";
          factory = (TransformerFactory) Class.forName(transformerFactory).newInstance();
      }
      catch (Exception ex)
      {
          factory = XMLProcessorUtil.getTransformerFactory();
      }

      try
      {
          transformer = factory.newTransformer(new DocumentSource(xsltScript));
      }
      catch (TransformerConfigurationException ex)
      {
      }

      if (myCancelGeneration)
      {
        Tracer.log("unregister jobID: "+jobID);
        myRunningJobs.remove (jobID);
        return null;
      }
      DocumentSource source = new DocumentSource(reportXMLDoc);
      result = new StreamResult ();
      outputStream = new  ByteArrayOutputStream ();
      ((StreamResult)result).setOutputStream(outputStream);

      if (myCancelGeneration)
      {
        Tracer.log("unregister jobID: "+jobID);
        myRunningJobs.remove (jobID);
        return null;
      }

      FopFactory fopFactory = null;

      File configFile = FOConfigUtils.getDefaultConfigFile();
      FopConfParser parser = new FopConfParser(configFile);
      configFile.delete();
      FopFactoryBuilder builder = parser.getFopFactoryBuilder();
      fopFactory = builder.build();

      FOUserAgent foUserAgent = fopFactory.newFOUserAgent();

      outputStream = new ByteArrayOutputStream ();

      // Construct fop with desired output format
      Fop fop = fopFactory.newFop("application/pdf", foUserAgent, outputStream);
      result = new SAXResult (fop.getDefaultHandler()); 
  
      // Unlike run, a single transform applies report.xsl and feeds the result straight into FOP's
      // SAX handler, with no intermediate XSL-FO text.
      transformer.transform (source, result);
      outputStream.flush();
    }
    catch (Exception ex)
    {
      Tracer.log(ex);
      throw new VelnonexException ("", ex);
    }
    finally
    {
      Tracer.log("unregister jobID: "+jobID);
      myRunningJobs.remove (jobID);
    }
    // Reached only after the finally block has unregistered the job. The buffer holds the PDF
    // written through fop.
    return outputStream;
	}

}
