/*
 * Connects the platform's message streams to IBM MQ queues, either putting input data onto a queue
 * or reading messages, browsing them or reporting queue depth into an XML or raw result. execute
 * builds and caches the module's property handler, and convert turns the configured names into MQ
 * constants and picks one operation from the Listener, Output and Input connector flags. Each
 * operation first writes host, channel and port into the static MQEnvironment fields and only then
 * creates an MQQueueManager, so every connection depends on that order. Most operations open and
 * close their own connection per call, while the listener mode keeps its connection in instance
 * fields between calls. readHeader copies message descriptor fields into mq.* properties, and the
 * two module-variable methods list those same names for the configuration side.
 */
package com.velnonex.ibis.plugins.mq;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.plugins.IBISModuleVariableInfo;
import com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider;
import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XMLProcessorUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class WebSphereMQConnector
implements I_IBIS_SC_PluginInterface, I_IBIS_ModuleVariablesInfoProvider {

  private static IBISTracer Tracer = IBISTracer.getTracer(WebSphereMQConnector.class);
  /**
   * Built on the first execute call from propertyMessages[0] and then reused for every later call
   * on this instance, so later property streams at index 0 are ignored.
   */
  private IBISPropertyHandler myPropertyHandler = null;
  /**
   * Created anew by convert on each call with the server encoding; putMessage, getMessage,
   * browseMessage, inqMessage and getMessageListener all write through it, so they rely on convert
   * having run first.
   */
  private OutputFormat xmlFormat;

  /**
   * Listener connection state that stays open across getMessageListener calls; threadInterrupted
   * closes it and resets each field to null so the next call reconnects.
   */
  private MQQueueManager qMgrListener = null;
  private MQQueue queueListener = null;
  private MQGetMessageOptions gmoListener = null;

  public WebSphereMQConnector() {
    Tracer.debug("WebSphereMQConnector()");
  }

  @Override
  public void testConnection(final IBISPluginPropertyHandler propertyHandler) throws VelnonexException  {
    Tracer.debug("testConnection");
    MQQueueManager qMgr = null;
    try {
      // The static MQEnvironment values must be set before the MQQueueManager constructor runs,
      // because the client connection reads host, channel, port and credentials from them.
      MQEnvironment.hostname = propertyHandler.getProperty("Host");
      MQEnvironment.channel = propertyHandler.getProperty("Channel");
      MQEnvironment.port = propertyHandler.getIntProperty("Port");
      MQEnvironment.userID = propertyHandler.getProperty("UserId", "");
      MQEnvironment.password = propertyHandler.getProperty("MqPassword", "");
      qMgr = new MQQueueManager(propertyHandler.getProperty("Manager"));
      // MQOO_INQUIRE
      MQQueue in_queue = qMgr.accessQueue(propertyHandler.getProperty("QueueName"), 32);
      // Reading the depth proves the queue can be opened and inquired; any failure is wrapped in
      // an VelnonexException.
      in_queue.getCurrentDepth();
      in_queue.close();
      // After this explicit disconnect isConnected is false, so the finally call below does
      // nothing on the success path.
      qMgr.disconnect();
    } catch (Exception ex) {
      throw new VelnonexException("FtpConnectorGeneralException", ex);
    } finally {
      disconnectMQQueueManager(qMgr);
    }
  }

  /**
   * Accepts null and already-disconnected managers, and logs and swallows disconnect errors so it
   * can run in a finally block without replacing an exception already in flight.
   */
  private void disconnectMQQueueManager(final MQQueueManager qMgr) {
    if (qMgr != null && qMgr.isConnected()) {
      try {
        Tracer.debug("disconnectMQQueueManager: try disconnect");
        qMgr.disconnect();
        Tracer.debug("disconnectMQQueueManager: disconnect OK");
      } catch (MQException ex) {
        Tracer.error("testConnection: ignore", ex);
      }
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface#getSystemConnectionIdentifier(java.lang.String, java.lang.String, com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler)
   */
  @Override
  public String getSystemConnectionIdentifier(final String moduleId,
      final String moduleName,
      final IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
    // The identifier is the same for every module, whatever the arguments.
    return "MQ";
  }

  /*
   * (non-Javadoc)
   *
   * @see com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface#execute(java.io.InputStream[], java.io.InputStream[], java.io.OutputStream[], java.io.OutputStream[])
   */
  @Override
  public void execute(final InputStream[] inputMessages,
      final InputStream[] propertyMessages,
      final OutputStream[] outputMessages,
      final OutputStream[] propertyOutputMessages) throws VelnonexException {
    // Chooses between a run with one input stream, used by put modules, and a run with none, used
    // by get, browse, inquire and listener modules; both end in convert with outputMessages[0] as
    // the result stream.
    Tracer.debug("execute(...)");
    // Every operation writes its result to outputMessages[0], so a missing first output stream is
    // rejected before any connection is made.
    if (outputMessages == null || outputMessages.length == 0
        || outputMessages[0] == null) {
      throw new VelnonexException("Missing output messages.");
    }

    if (inputMessages != null && inputMessages.length != 0
        && inputMessages[0] != null) {
      Tracer.debug("execute: there is inputMessage");

      // A non-empty array with a non-null first entry must have exactly one element; two input
      // streams are refused here.
      if (inputMessages.length != 1) {
        throw new VelnonexException("Only one input message is supported.");
      }
      // Old property names are converted and the set is validated once, when the handler is first
      // built, not on every call.
      if (myPropertyHandler == null) {
        myPropertyHandler = new IBISPropertyHandler(propertyMessages[0]);
        WebSphereMQWizardPanel.convertOldProperties(myPropertyHandler);
        WebSphereMQWizardPanel.validateProperties(myPropertyHandler);
      }
      // This branch reads index 1 of both property arrays without a length check, so callers
      // supplying input must provide at least two entries in each.
      convert(
          inputMessages[0],
          myPropertyHandler,
          outputMessages[0],
          propertyMessages[1],
          propertyOutputMessages[1]);
    } else {
      Tracer.debug("execute: inputMessages == null");
      if (myPropertyHandler == null) {
        myPropertyHandler = new IBISPropertyHandler(propertyMessages[0]);
        WebSphereMQWizardPanel.convertOldProperties(myPropertyHandler);
        WebSphereMQWizardPanel.validateProperties(myPropertyHandler);
      }
      // Without input, a missing second system-property stream or output stream is passed as null
      // instead of failing.
      InputStream propMsg = null;
      if (propertyMessages != null && propertyMessages.length > 1) {
        propMsg = propertyMessages[1];
      }
      OutputStream outMsg = null;
      if (propertyOutputMessages != null && propertyOutputMessages.length > 1) {
        outMsg = propertyOutputMessages[1];
      }
      convert(null, myPropertyHandler, outputMessages[0], propMsg, outMsg);
    }
  }

  private void convert(final InputStream inputMessageStream,
      final IBISPropertyHandler propertyHandler,
      final OutputStream outputStream,
      final InputStream systemProperties,
      final OutputStream systemOutProperties) throws VelnonexException {

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("convert: propertyHandler = " + propertyHandler);
    }

    // Every setting is read before the try block, so a missing property surfaces from the handler
    // before any MQ class is touched.
    String qm = propertyHandler.getProperty("Manager");
    String host = propertyHandler.getProperty("Host");
    int h_port = propertyHandler.getIntProperty("Port");
    String channel = propertyHandler.getProperty("Channel");
    String queue = propertyHandler.getProperty("QueueName");
    String methode = propertyHandler.getProperty("QueueMethod");
    String format = propertyHandler.getProperty("MessageFormat");
    String prio = propertyHandler.getProperty("MessagePriority");
    String wait = propertyHandler.getProperty("WaitInterval");
    // Credentials are stored in the static environment here, ahead of the host and port that each
    // operation sets just before connecting.
    MQEnvironment.userID = propertyHandler.getProperty("UserId", "");
    MQEnvironment.password = propertyHandler.getProperty("MqPassword", "");
    // True means commit after every message; false means one commit after all messages of the
    // call.
    boolean cmethode = propertyHandler.isProperty("CommitMethod", "onMessage");
    boolean isXml = propertyHandler.getBoolProperty("MessageXMLFormat");

    String h_format = "";
    int h_prio = 0;
    int h_wait = 0;

    try {

      // priority, format and wait interval may be given as MQC constant names
      Class<?> cl = Class.forName("com.ibm.mq.MQC");
      try {
        // A numeric priority such as "5" is used as is; a value such as a constant name fails
        // parsing and is looked up as a static int field of com.ibm.mq.MQC instead.
        h_prio = Integer.parseInt(prio);
      } catch (NumberFormatException nfe) {
        Field f1 = cl.getField(prio);
        h_prio = f1.getInt(cl);
      }

      // The message format is always resolved by field name, so it must name a String constant of
      // MQC; an unknown name ends in the NoSuchField exception below.
      Field f2 = cl.getField(format);
      h_format = (String) f2.get(cl);

      try {
        // The wait interval follows the same rule as the priority: digits are taken as seconds,
        // anything else as an MQC int constant name.
        h_wait = Integer.parseInt(wait);
      } catch (NumberFormatException nfe) {
        Field f3 = cl.getField(wait);
        h_wait = f3.getInt(cl);
      }

      xmlFormat = new OutputFormat();
      xmlFormat.setEncoding(ServerConfiguration.getServerEncoding());

      // The flags are tested in this order, so a module with more than one flag set runs only the
      // first matching mode; with none set, nothing is written to the output stream.
      if (propertyHandler.getBoolProperty("ListenerConnector")) {
        Tracer.debug("convert: process listener");
        if (!methode.equals("GET")) {
          throw new VelnonexException("Bei Listener-Connector nur GET erlaubt !");
        }
        getMessageListener(outputStream, qm, host, h_port, channel, queue, h_wait, isXml, propertyHandler);
      } else if (propertyHandler.getBoolProperty("OutputConnector")) {
        Tracer.debug("convert: process output or medium");
        // Putting needs data, so an output module called without an input stream fails here before
        // connecting.
        if (inputMessageStream == null) {
          throw new VelnonexException("Missing input message.");
        }
        if (!methode.equals("PUT")) {
          throw new VelnonexException("Bei Output- oder Medium-Connector nur PUT erlaubt !");
        }
        putMessage(inputMessageStream, outputStream, qm, host, h_port, channel, queue, h_format, h_prio, cmethode, propertyHandler);
      } else if (propertyHandler.getBoolProperty("InputConnector")) {
        Tracer.debug("convert: process input");
        if (!methode.equals("GET") && !methode.equals("BROWSE") && !methode.equals("INQUIRE")) {
          throw new VelnonexException("Bei Input-Connector nur GET, BROWSE, INQUIRE erlaubt !");
        }
        if (methode.equals("GET")) {
          // A wait of -1 is refused for an input GET, since an input module must return within a
          // bounded time; the listener mode has no such check.
          if (h_wait == -1) {
            throw new VelnonexException("Bei Input-Connector darf WAIT nicht UNLIMITED sein !");
          }
          getMessage(outputStream, qm, host, h_port, channel, queue, h_wait, cmethode, isXml, propertyHandler, systemProperties, systemOutProperties);
        } else if (methode.equals("BROWSE")) {
          browseMessage(outputStream, qm, host, h_port, channel, queue, isXml, propertyHandler, systemProperties, systemOutProperties);
        } else if (methode.equals("INQUIRE")) {
          inqMessage(outputStream, qm, host, h_port, channel, queue);
        }
      }
    } catch (NumberFormatException nfe) {
      throw new VelnonexException("NumberFormat: " + nfe.getMessage());
    } catch (ClassNotFoundException cf) {
      throw new VelnonexException("ClassNotFound: " + cf.getMessage());
    } catch (IllegalAccessException ia) {
      throw new VelnonexException("IllegalAccess: " + ia.getMessage());
    } catch (NoSuchFieldException nf) {
      throw new VelnonexException("NoSuchField: " + nf.getMessage());
    }
  }

  /**
   * Puts the input under syncpoint, either one message per text line or the whole stream as a
   * single message, then writes an XML result with the number of messages put.
   */
  private void putMessage(final InputStream inputMessageStream,
      final OutputStream outputStream,
      final String qm,
      final String host,
      final int port,
      final String channel,
      final String queue,
      final String format,
      final int prio,
      final boolean cmethode,
      final IBISPropertyHandler propertyHandler) throws VelnonexException {

    Tracer.debug("Start putMessage(...)");
    MQQueueManager qMgr = null;
    try {
      MQEnvironment.hostname = host;
      MQEnvironment.channel = channel;
      MQEnvironment.port = port;
      qMgr = new MQQueueManager(qm);

      // MQOO_OUTPUT | MQOO_FAIL_IF_QUIESCING
      MQQueue putqueue = qMgr.accessQueue(queue, 8208);

      MQPutMessageOptions pmo = new MQPutMessageOptions();
      // MQPMO_SYNCPOINT | MQPMO_FAIL_IF_QUIESCING
      pmo.options = 8194;

      // With lines mode, the input "a\nb\nc" becomes three messages and the count reads 3; an
      // empty stream puts nothing and reports 0.
      int lineCounter = 0;
      if (propertyHandler.getBoolProperty("MessageAsLines", true)) {
        Tracer.debug("putMessage: send msg as lines");
        // InputStreamReader without a charset decodes with the JVM default charset, not the server
        // encoding used for the XML output.
        BufferedReader reader = new BufferedReader (new InputStreamReader(inputMessageStream));
        String butString;
        while ((butString = reader.readLine()) != null) {
          lineCounter++;
          MQMessage sendMsg = new MQMessage();
          sendMsg.priority = prio;
          sendMsg.format = format;
          sendMsg.writeString(butString);
          putqueue.put(sendMsg, pmo);
          // Per-message commit makes each line visible at once; otherwise every line stays in one
          // unit of work until the commit after the loop.
          if (cmethode) {
            qMgr.commit();
          }
        }
        if (!cmethode) {
          qMgr.commit();
        }
      } else {
        Tracer.debug("putMessage: send full msg");
        MQMessage sendMsg = new MQMessage();

        sendMsg.priority = prio;
        sendMsg.format = format;
        // The whole stream is read into memory and put as one message, so the count is always 1 in
        // this branch.
        sendMsg.write(IBISUtilsHandler.readStream(inputMessageStream).toByteArray());
        putqueue.put(sendMsg, pmo);
        qMgr.commit();
        lineCounter++;
      }
      putqueue.close();
      qMgr.disconnect();

      // The result document has the form <MQ><MQPUTCOUNT>n</MQPUTCOUNT></MQ> and is written only
      // after the queue is closed and the manager disconnected.
      Document outDocument = DocumentHelper.createDocument();
      Element root = outDocument.addElement("MQ");
      Element e1 = root.addElement("MQPUTCOUNT");
      e1.addText("" + lineCounter);

      XMLWriter writer = new XMLWriter(outputStream, xmlFormat);
      writer.write( outDocument );
      writer.close();

    } catch (MQException ex) {
      Tracer.error("putMessage:", ex);
      try {
        if (qMgr != null) {
          qMgr.backout();
        }
      } catch (Exception e) {
        Tracer.error("putMessage: during backout", ex);
        throw new VelnonexException("Completion code: " + ex.completionCode + ",  Reason code: " + ex.reasonCode);
      }
      throw new VelnonexException("Completion code: " + ex.completionCode + ",  Reason code: " + ex.reasonCode);
    } catch (IOException ex) {
      try {
        if (qMgr != null) {
          qMgr.backout();
        }
      } catch (MQException e) {
        Tracer.error("putMessage: ", e);
        throw new VelnonexException("Completion code: " + e.completionCode + ",  Reason code: " + e.reasonCode);
      }
      // An I/O failure while reading input or writing the result also backs out the uncommitted
      // puts first.
      throw new VelnonexException("IO: ", ex);
    } finally {
      disconnectMQQueueManager(qMgr);
    }
  }

  /**
   * Destructively gets messages under syncpoint, either collecting every available message into
   * one XML document or reading a single message as raw bytes or as header properties.
   */
  private void getMessage(final OutputStream outputStream,
      final String qm,
      final String host,
      final int port,
      final String channel,
      final String queue,
      final int wait,
      final boolean cmethode,
      final boolean isXml,
      final IBISPropertyHandler propertyHandler,
      final InputStream systemProperties,
      final OutputStream systemOutProperties) throws VelnonexException {

    Tracer.debug("Start getMessage(...)");
    MQQueueManager qMgr = null;
    byte[] buffer = null;
    try {
      MQEnvironment.hostname = host;
      MQEnvironment.channel = channel;
      MQEnvironment.port = port;
      qMgr = new MQQueueManager(qm);
      // MQOO_INPUT_SHARED | MQOO_FAIL_IF_QUIESCING
      MQQueue getqueue = qMgr.accessQueue(queue, 8194);

      MQGetMessageOptions gmo = new MQGetMessageOptions();
      // MQGMO_WAIT | MQGMO_SYNCPOINT | MQGMO_FAIL_IF_QUIESCING | MQGMO_CONVERT
      gmo.options = 24579;
      // The configured wait is in seconds and MQ expects milliseconds, so a setting of 5 gives a
      // waitInterval of 5000.
      gmo.waitInterval = wait * 1000;

      // The incoming system properties are loaded first, so header values from readHeader are
      // added to or overwrite them rather than replace the whole set.
      IBISPropertyHandler ph = new IBISPropertyHandler(systemProperties);
      if (propertyHandler.getBoolProperty("MessageAsLines", true)) {
        Tracer.debug("getMessage: msg as line");
        SAXReader reader = XMLProcessorUtil.getSaxReader();
        Document inDocument;
        Document outDocument = DocumentHelper.createDocument();
        Element root = outDocument.addElement("MQ");
        // Reads until the queue is empty for the wait interval or the end marker arrives; each
        // other message becomes one MQGET child of the root.
        while (true) {
          try {
            MQMessage retrievedMsg = new MQMessage();
            getqueue.get(retrievedMsg, gmo);
            // Each message's header overwrites the same mq.* keys in ph, and ph is saved to the
            // output properties after every message.
            if (propertyHandler.getBoolProperty("MessageReadHeader")) {
              readHeader(retrievedMsg, ph);
              ph.save(systemOutProperties);
            }
            int msgLaenge = retrievedMsg.getMessageLength();
            buffer = new byte[msgLaenge];
            retrievedMsg.readFully(buffer, 0, msgLaenge);
            } catch (MQException mqe) {
              Tracer.error("getMessage: mqe = ",mqe);
              // MQRC_NO_MSG_AVAILABLE
              if (mqe.reasonCode == 2033) {
                break;
              }
              // Any other MQ error backs out messages taken since the last commit, so they return
              // to the queue before the exception is raised.
              qMgr.backout();
              throw new VelnonexException("Completion code: " + mqe.completionCode + ",  Reason code: " + mqe.reasonCode);
            }
            // The end marker is compared byte by byte on its first nine bytes; when it matches,
            // the commit also removes the marker message, and the loop ends without adding it to
            // the result.
            if (buffer.length >= 9 && buffer[0] == 35 && buffer[1] == 109 && buffer[2] == 113 && buffer[3] == 115 && buffer[4] == 101 && buffer[5] == 110 && buffer[6] == 100 && buffer[7] == 101 && buffer[8] == 35) {
              Tracer.debug("getMessage: buffer == '#mqsende#' break");
              qMgr.commit();
              break;
            }

            // In XML mode the payload is parsed and its root element is moved under MQGET;
            // otherwise the payload bytes are decoded with the default charset and added as text.
            Element e1 = root.addElement("MQGET");
            if (isXml) {
              inDocument = reader.read(new ByteArrayInputStream(buffer));
              Element e2 = inDocument.getRootElement();
              e1.add(e2);
            } else {
              e1.addText(new String(buffer));
            }
            // Per-message commit removes each message as soon as it is added; otherwise all gets
            // are committed together after the result has been written.
            if (cmethode) {
              qMgr.commit();
            }
          }
          getqueue.close();
          XMLWriter writer = new XMLWriter(outputStream, xmlFormat);
          writer.write( outDocument );
          writer.close();
          if (!cmethode) {
            qMgr.commit();
          }
        } else {
          // Without lines mode exactly one get is made; if none arrives within the wait, the 2033
          // error is swallowed below and nothing is written.
          Tracer.debug("getMessage: read full msg");
          MQMessage retrievedMsg = new MQMessage();
          getqueue.get(retrievedMsg, gmo);
          // Without header reading the raw payload goes to the output stream and the header goes
          // to the output properties; with it, the header properties are written to both streams
          // instead of the payload.
          if (!propertyHandler.getBoolProperty("MessageReadHeader")) {
            byte[] buff = new byte[retrievedMsg.getMessageLength()];
            retrievedMsg.readFully(buff);
            outputStream.write(buff);
            qMgr.commit();
            readHeader(retrievedMsg, ph);
            ph.save(systemOutProperties);
          } else {
            readHeader(retrievedMsg, ph);
            ph.save(systemOutProperties);
            ph.save(outputStream);
          }
        }
        // Disconnecting here makes isConnected false, so the backout in the finally block runs
        // only when an exception left the connection open.
        qMgr.disconnect();
    } catch (MQException ex) {
      Tracer.error("getMessage:", ex);
      // An empty queue is not an error for this operation, so reason 2033 ends the call normally
      // with whatever was already written.
      if (ex.reasonCode != 2033) {
        throw new VelnonexException("Completion code: " + ex.completionCode + ",  Reason code: " + ex.reasonCode);
      }
    } catch (IOException ex) {
      Tracer.error("getMessage:", ex);
      throw new VelnonexException("IO: ", ex);
    } catch (DocumentException e) {
      Tracer.error("getMessage:", e);
      // Only the first 100 bytes of an unparsable payload are logged; for example, a 250-byte
      // payload logs bytes 0 to 99 followed by an ellipsis.
      if (buffer.length >= 100) {
        Tracer.debug("DocumentException:" + new String(buffer, 0 , 100) + "...");
      } else {
        Tracer.debug("DocumentException:" + new String(buffer) + "<");
      }
      throw new VelnonexException("Document: ", e);
    } finally {
      Tracer.debug("getMessage: finally");
      // Undoes any gets not yet committed whenever the method leaves with the connection still
      // open, then disconnects even if the backout fails.
      try {
        if (qMgr != null && qMgr.isConnected()) {
          qMgr.backout();
        }
      } catch (MQException e) {
        Tracer.error("getMessage: ", e);
        throw new VelnonexException("Completion code: " + e.completionCode + ",  Reason code: " + e.reasonCode);
      } finally {
        disconnectMQQueueManager(qMgr);
      }
    }
  }

  /**
   * Reads messages without removing them, with the same collecting and single-message modes as
   * getMessage but MQBROWSE elements and no header reading in the collecting mode.
   */
  private void browseMessage(final OutputStream outputStream,
      final String qm,
      final String host,
      final int port,
      final String channel,
      final String queue,
      final boolean isXml,
      final IBISPropertyHandler propertyHandler,
      final InputStream systemProperties,
      final OutputStream systemOutProperties) throws VelnonexException {

    Tracer.debug("Start browseMessage(...)");
    byte[] buffer = null;
    MQQueueManager qMgr = null;
    try {
      MQEnvironment.hostname = host;
      MQEnvironment.channel = channel;
      MQEnvironment.port = port;
      qMgr = new MQQueueManager(qm);
      // MQOO_BROWSE | MQOO_FAIL_IF_QUIESCING
      MQQueue getqueue = qMgr.accessQueue(queue, 8200);

      MQGetMessageOptions gmo = new MQGetMessageOptions();
      // MQGMO_BROWSE_NEXT | MQGMO_CONVERT
      gmo.options = 16416;

      IBISPropertyHandler ph = new IBISPropertyHandler(systemProperties);
      // Browsed messages stay on the queue, so repeated calls return the same messages again.
      if (propertyHandler.getBoolProperty("MessageAsLines", true)) {
        Tracer.debug("getMessage: msg as line");
        SAXReader reader = XMLProcessorUtil.getSaxReader();
        Document inDocument;
        Document outDocument = DocumentHelper.createDocument();
        Element root = outDocument.addElement("MQ");
        while (true) {
          try {
            MQMessage retrievedMsg = new MQMessage();
            getqueue.get(retrievedMsg, gmo);
            int msgLaenge = retrievedMsg.getMessageLength();
            buffer = new byte[msgLaenge];
            retrievedMsg.readFully(buffer, 0, msgLaenge);
            } catch (MQException mqe) {
              if (mqe.reasonCode == 2033) {
                break;
              }
              throw new VelnonexException("Completion code: " + mqe.completionCode + ",  Reason code: " + mqe.reasonCode);
            }
            // the end marker '#mqsende#' stops browsing
            if (buffer.length >= 9 && buffer[0] == 35 && buffer[1] == 109 && buffer[2] == 113 && buffer[3] == 115 && buffer[4] == 101 && buffer[5] == 110 && buffer[6] == 100 && buffer[7] == 101 && buffer[8] == 35) {
              break;
            }
            // Each browsed message is added as text or as a parsed XML element, exactly as in
            // getMessage.
            Element e1 = root.addElement("MQBROWSE");
            if (isXml) {
              inDocument = reader.read(new ByteArrayInputStream(buffer));
              Element e2 = inDocument.getRootElement();
              e1.add(e2);
            } else {
              e1.addText(new String(buffer));
            }
          }
          getqueue.close();
          XMLWriter writer = new XMLWriter(outputStream, xmlFormat);
          writer.write( outDocument );
          writer.close();
        } else {
          // A single browse returns the first message without removing it; the header branch
          // writes properties to both streams as in getMessage.
          Tracer.debug("getMessage: read full msg");
          MQMessage retrievedMsg = new MQMessage();
          getqueue.get(retrievedMsg, gmo);
          if (!propertyHandler.getBoolProperty("MessageReadHeader")) {
            byte[] buff = new byte[retrievedMsg.getMessageLength()];
            retrievedMsg.readFully(buff);
            qMgr.commit();
            outputStream.write(buff);
            readHeader(retrievedMsg, ph);
            ph.save(systemOutProperties);
          } else {
            readHeader(retrievedMsg, ph);
            ph.save(systemOutProperties);
            ph.save(outputStream);
          }
        }
       qMgr.disconnect();
    } catch (MQException ex) {
      // An empty queue in single-message mode ends the call normally, with nothing written to the
      // output stream.
      if (ex.reasonCode != 2033) {
        throw new VelnonexException("Completion code: " + ex.completionCode + ",  Reason code: " + ex.reasonCode);
      }
    } catch (IOException ex) {
      throw new VelnonexException("IO: ", ex);
    } catch (DocumentException e) {
      if (buffer.length >= 100) {
        Tracer.debug("DocumentException:" + new String(buffer, 0 , 100) + "...");
      } else {
        Tracer.debug("DocumentException:" + new String(buffer) + "<");
      }
      throw new VelnonexException("Document: ", e);
    } finally {
      disconnectMQQueueManager(qMgr);
    }
  }

  /**
   * Opens the queue for inquiry only, reads its current depth and writes
   * <MQ><MQINQUIRE>depth</MQINQUIRE></MQ>, so a queue with 12 messages yields 12.
   */
  private void inqMessage(final OutputStream outputStream, final String qm,
      final String host,
      final int port,
      final String channel,
      final String queue) throws VelnonexException {

    Tracer.debug("Start inqMessage(...)");
    MQQueueManager qMgr = null;
    try {
      MQEnvironment.hostname = host;
      MQEnvironment.channel = channel;
      MQEnvironment.port = port;

      qMgr = new MQQueueManager(qm);

      int currentdepth = 0;

      // MQOO_INQUIRE | MQOO_FAIL_IF_QUIESCING
      MQQueue getqueue = qMgr.accessQueue(queue, 8224);
      // The depth is read before closing and disconnecting, and the XML is written afterwards, so
      // the connection is not held while writing output.
      currentdepth = getqueue.getCurrentDepth();
      getqueue.close();
      qMgr.disconnect();

      Document outDocument = DocumentHelper.createDocument();
      Element root = outDocument.addElement("MQ");
      Element e1 = root.addElement("MQINQUIRE");
      e1.addText("" + currentdepth);

      XMLWriter writer = new XMLWriter(outputStream, xmlFormat);
      writer.write( outDocument );
      writer.close();

    } catch (MQException ex) {
      throw new VelnonexException("Completion code: " + ex.completionCode + ",  Reason code: " + ex.reasonCode);
    } catch (IOException ex) {
      throw new VelnonexException("IO: ", ex);
    } finally {
      disconnectMQQueueManager(qMgr);
    }
  }

  /**
   * Waits on a kept-open connection until exactly one message has been received and written, or
   * until the thread is interrupted, and commits that message only after its output is written.
   */
  private void getMessageListener(final OutputStream outputStream,
      final String qm,
      final String host,
      final int port,
      final String channel,
      final String queue,
      final int wait,
      final boolean isXml,
      final IBISPropertyHandler propertyHandler) throws VelnonexException {

    Tracer.debug("getMessageListener: host = " + host);
    // Stays true unless a normal or interrupted exit clears it, so the finally block tears down
    // the cached connection whenever an exception leaves the method.
    boolean error = true;
    try {
      // The connection is reused across calls and rebuilt only when it is missing or has dropped.
      if (qMgrListener == null || !(qMgrListener.isConnected())) {
        Tracer.debug("Connect to Queuemanager ...");
        MQEnvironment.hostname = host;
        MQEnvironment.channel = channel;
        MQEnvironment.port = port;
        // MQ client tracing is disabled and MQException.log is set to null so the repeated
        // no-message errors of the polling loop are not logged by the MQ library itself.
        MQEnvironment.disableTracing();
        MQException.log = null;
        qMgrListener = new MQQueueManager(qm);
        // MQOO_INPUT_SHARED | MQOO_FAIL_IF_QUIESCING
        queueListener = qMgrListener.accessQueue(queue, 8194);
        gmoListener = new MQGetMessageOptions();
        // MQGMO_WAIT | MQGMO_SYNCPOINT | MQGMO_FAIL_IF_QUIESCING | MQGMO_CONVERT
        gmoListener.options = 24579;
        // The listener waits a fixed ten seconds per get, ignoring the configured wait, so an
        // interrupt is noticed within about that time.
        gmoListener.waitInterval = 10000;
      }
      SAXReader reader = XMLProcessorUtil.getSaxReader();
      Document inDocument;
      // wait until one message has been processed or the thread is interrupted
      while (true) {
        try {
        MQMessage retrievedMsg = new MQMessage();
        Tracer.debug("getMessageListener: try to retrieve msg in listen mode...");
        // Each get waits up to ten seconds; a timeout arrives as reason 2033 in the inner catch
        // and the loop tries again.
        queueListener.get(retrievedMsg, gmoListener);
        Tracer.debug("getMessageListener: msg received,");
        // Thread.interrupted clears the flag as it reads it; a message received after an interrupt
        // is backed out by threadInterrupted and nothing is written.
        if (Thread.interrupted()) {
          Tracer.debug("getMessageListener: 1");
          threadInterrupted();
          error = false;
          break;
        }

        // In lines mode the single message is wrapped as <MQ><MQGET>...</MQGET></MQ>; otherwise
        // the raw payload or its header properties are written directly.
        if (propertyHandler.getBoolProperty("MessageAsLines", true)) {
          Tracer.debug("getMessageListener: read msg as line, magna mode");
          int msgLaenge = retrievedMsg.getMessageLength();
          byte[] buffer = new byte[msgLaenge];
          retrievedMsg.readFully(buffer, 0, msgLaenge);
          Tracer.debug("getMessageListener: msg received, legth = " + msgLaenge);

          Document outDocument = DocumentHelper.createDocument();
          Element root = outDocument.addElement("MQ");
          Element e1 = root.addElement("MQGET");
          if (isXml) {
            inDocument = reader.read(new ByteArrayInputStream(buffer));
            Element e2 = inDocument.getRootElement();
            e1.add(e2);
          } else {
            e1.addText(new String(buffer));
          }
          XMLWriter writer = new XMLWriter(outputStream, xmlFormat);
          writer.write( outDocument );
          writer.close();
          // Committing after the writer has closed means a failure while writing leaves the
          // message backed out and available again.
          qMgrListener.commit();
        } else {
          Tracer.debug("getMessageListener: read msg in normal mode");
          if (!propertyHandler.getBoolProperty("MessageReadHeader")) {
            int msgLaenge = retrievedMsg.getMessageLength();
            byte[] buffer = new byte[msgLaenge];
            retrievedMsg.readFully(buffer,0, msgLaenge);
            outputStream.write(buffer);
            qMgrListener.commit();
          } else {
            IBISPropertyHandler ph = new IBISPropertyHandler();
            readHeader(retrievedMsg, ph);
            ph.save(outputStream);
            qMgrListener.commit();
          }
        }
        // One processed message ends the call; the caller must call again to receive the next.
        error = false;
        break;

        } catch (MQException mqe) {
          Tracer.error("getMessageListener:", mqe);
          // MQRC_NO_MSG_AVAILABLE: keep waiting unless interrupted
          if (mqe.reasonCode == 2033) {
            if (Thread.interrupted()) {
              threadInterrupted();
              error = false;
              break;
            }
          } else {
            // Any other MQ error backs out the received message and rethrows, and the finally
            // block then drops the cached connection.
            try {
              qMgrListener.backout();
            } catch (MQException e) {
              throw new VelnonexException("Completion code: " + mqe.completionCode + ",  Reason code: " + mqe.reasonCode);
            }
            throw new VelnonexException("Completion code: " + mqe.completionCode + ",  Reason code: " + mqe.reasonCode);
          }
        }
      }
    } catch (MQException ex) {
      Tracer.error("getMessageListener:", ex);
      try {
        if (qMgrListener != null) {
          qMgrListener.backout();
        }
      } catch (MQException e) {
        throw new VelnonexException("Completion code: " + ex.completionCode + ",  Reason code: " + ex.reasonCode);
      }
      throw new VelnonexException("Completion code: " + ex.completionCode + ",  Reason code: " + ex.reasonCode);
    } catch (IOException ex) {
      Tracer.error("getMessageListener:", ex);
      try {
        qMgrListener.backout();
      } catch (MQException e) {
        throw new VelnonexException("Completion code: " + e.completionCode + ",  Reason code: " + e.reasonCode);
      }
      throw new VelnonexException("IO: ", ex);
    } catch (DocumentException de) {
      Tracer.error("getMessageListener:", de);
      try {
        qMgrListener.backout();
      } catch (MQException e) {
        throw new VelnonexException("Completion code: " + e.completionCode + ",  Reason code: " + e.reasonCode);
      }
      throw new VelnonexException("Document: ", de);
    } finally {
      // Tearing down the connection after a failure means the next call starts with a fresh
      // connection, queue and options.
      if (error) {
        threadInterrupted();
      }
    }
  }

  /**
   * Backs out, closes the queue and disconnects, logging and swallowing every failure so each
   * later step still runs, then clears the fields.
   */
  private void threadInterrupted() {
    Tracer.debug("threadInteruppted:");
    // The backout comes first so that a message taken but not committed returns to the queue
    // before the connection closes.
    if (qMgrListener != null) {
      try {
        qMgrListener.backout();
      } catch (Throwable ex) {
        Tracer.error("threadInterrupted: ignore", ex);
      }
    }
    if (queueListener != null) {
      try {
        queueListener.close();
      } catch (Throwable ex) {
        Tracer.error("threadInterrupted:", ex);
      }
      // The fields are cleared even when close or disconnect failed, which forces
      // getMessageListener to reconnect next time.
      queueListener = null;
    }
    if (qMgrListener != null) {
      try {
        qMgrListener.disconnect();
      } catch (Throwable ex) {
        Tracer.error("threadInterrupted:", ex);
      }
      qMgrListener = null;
    }
  }

  /**
   * Copies descriptor fields of a received message into mq.* properties, adds a readable type name
   * and size, and adds the put time when present.
   */
  private void readHeader(final MQMessage retrievedMsg,
      final IBISPropertyHandler systemProperties) {
    Tracer.debug("readHeader:");
    systemProperties.setProperty("mq.applicationIdData", retrievedMsg.applicationIdData);
    systemProperties.setProperty("mq.applicationOriginData", retrievedMsg.applicationOriginData);
    systemProperties.setProperty("mq.backoutCount", retrievedMsg.backoutCount);
    systemProperties.setProperty("mq.characterSet", retrievedMsg.characterSet);
    systemProperties.setProperty("mq.encoding", retrievedMsg.encoding);
    systemProperties.setProperty("mq.expiry", retrievedMsg.expiry);
    systemProperties.setProperty("mq.feedback", retrievedMsg.feedback);
    systemProperties.setProperty("mq.format", retrievedMsg.format);
    systemProperties.setProperty("mq.messageFlags", retrievedMsg.messageFlags);
    systemProperties.setProperty("mq.messageSequenceNumber", retrievedMsg.messageSequenceNumber);
    // The numeric message type is mapped to a constant name, with MQMT_DATAGRAM kept for any value
    // not listed in the switch.
    String s = "MQMT_DATAGRAM";
    switch (retrievedMsg.messageType) {
      case 1:
        s = "MQMT_REQUEST";
        break;
      case 2:
        s = "MQMT_REPLY";
        break;
      case 4:
        s = "MQMT_REPORT";
        break;
      case 65536:
        s = "MQMT_APPL_FIRST";
        break;
      case 999999999:
        s = "MQMT_APPL_LAST";
    }

    systemProperties.setProperty("mq.messageType", s);
    systemProperties.setProperty("mq.offset", retrievedMsg.offset);
    systemProperties.setProperty("mq.originalLength", retrievedMsg.originalLength);
    systemProperties.setProperty("mq.persistence", retrievedMsg.persistence);
    systemProperties.setProperty("mq.priority", retrievedMsg.priority);
    systemProperties.setProperty("mq.putApplicationName", retrievedMsg.putApplicationName);
    systemProperties.setProperty("mq.putApplicationType", retrievedMsg.putApplicationType);
    systemProperties.setProperty("mq.replyToQueueManagerName", retrievedMsg.replyToQueueManagerName);
    systemProperties.setProperty("mq.replyToQueueName", retrievedMsg.replyToQueueName);
    systemProperties.setProperty("mq.report", retrievedMsg.report);
    systemProperties.setProperty("mq.userId", retrievedMsg.userId);
    try {
      // The size is given in whole units by integer division: 500 gives "500 B", 5000 gives "4
      // KB", and 2500000 gives "2 MB".
      int i = retrievedMsg.getMessageLength();
      if (i >= 1048576) {
        i /= 1048576;
        s = i + " MB";
      } else if (i > 1023) {
        s = (i / 1024) + " KB";
      } else {
        s = i + " B";
      }
      systemProperties.setProperty("mq.length", s);
    } catch (IOException ex) {
      Tracer.debug("readHeader: ", ex);
    }
    // The put time is stored with Date.toString, so it uses the JVM's default time zone; with no
    // put time the key is not set.
    Calendar cal = retrievedMsg.putDateTime;
    if (cal != null) {
      systemProperties.setProperty("mq.putDateTime", cal.getTime().toString());
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("readHeader: systemProperties = " + systemProperties);
    }
  }

  @Override
  public Set<String> getModuleVariableNames() {
    Set<String> varNames = new HashSet<String>();
    varNames.add("mq.applicationIdData");
    varNames.add("mq.applicationOriginData");
    varNames.add("mq.backoutCount");
    varNames.add("mq.characterSet");
    varNames.add("mq.encoding");
    varNames.add("mq.expiry");
    varNames.add("mq.feedback");
    varNames.add("mq.format");
    varNames.add("mq.messageFlags");
    varNames.add("mq.messageSequenceNumber");
    varNames.add("mq.messageType");
    varNames.add("mq.offset");
    varNames.add("mq.originalLength");
    varNames.add("mq.persistence");
    varNames.add("mq.priority");
    varNames.add("mq.putApplicationName");
    varNames.add("mq.putApplicationType");
    varNames.add("mq.replyToQueueManagerName");
    varNames.add("mq.replyToQueueName");
    varNames.add("mq.report");
    varNames.add("mq.userId");
    varNames.add("mq.length");
    varNames.add("mq.putDateTime");
    return varNames;
  }

  @Override
  public List<IBISModuleVariableInfo> getModuleVariables(final IBISPropertyHandler moduleProperties) {
    // Numeric descriptor fields are declared with the XSD int type, and the rest use the
    // single-argument constructor.
    if (moduleProperties.getBoolProperty("OutputConnector")) {
      return Collections.emptyList();
    }
    List<IBISModuleVariableInfo> varDefs = new ArrayList<IBISModuleVariableInfo>();
    String pluginName = "WebSphere MQ Connector";

    varDefs.add(new IBISModuleVariableInfo("mq.applicationIdData"));
    varDefs.add(new IBISModuleVariableInfo("mq.applicationOriginData"));
    varDefs.add(new IBISModuleVariableInfo("mq.backoutCount", XsdConstants.QNAME_XSD_INT));
    varDefs.add(new IBISModuleVariableInfo("mq.characterSet", XsdConstants.QNAME_XSD_INT));
    varDefs.add(new IBISModuleVariableInfo("mq.encoding", XsdConstants.QNAME_XSD_INT));
    varDefs.add(new IBISModuleVariableInfo("mq.expiry", XsdConstants.QNAME_XSD_INT));
    varDefs.add(new IBISModuleVariableInfo("mq.feedback", XsdConstants.QNAME_XSD_INT));
    varDefs.add(new IBISModuleVariableInfo("mq.format"));
    varDefs.add(new IBISModuleVariableInfo("mq.messageFlags", XsdConstants.QNAME_XSD_INT));
    varDefs.add(new IBISModuleVariableInfo("mq.messageSequenceNumber", XsdConstants.QNAME_XSD_INT));
    varDefs.add(new IBISModuleVariableInfo("mq.messageType"));
    varDefs.add(new IBISModuleVariableInfo("mq.offset", XsdConstants.QNAME_XSD_INT));
    varDefs.add(new IBISModuleVariableInfo("mq.originalLength", XsdConstants.QNAME_XSD_INT));
    varDefs.add(new IBISModuleVariableInfo("mq.persistence", XsdConstants.QNAME_XSD_INT));
    varDefs.add(new IBISModuleVariableInfo("mq.priority", XsdConstants.QNAME_XSD_INT));
    varDefs.add(new IBISModuleVariableInfo("mq.putApplicationName"));
    varDefs.add(new IBISModuleVariableInfo("mq.putApplicationType", XsdConstants.QNAME_XSD_INT));
    varDefs.add(new IBISModuleVariableInfo("mq.replyToQueueManagerName"));
    varDefs.add(new IBISModuleVariableInfo("mq.replyToQueueName"));
    varDefs.add(new IBISModuleVariableInfo("mq.report", XsdConstants.QNAME_XSD_INT));
    varDefs.add(new IBISModuleVariableInfo("mq.userId"));
    varDefs.add(new IBISModuleVariableInfo("mq.length", XsdConstants.QNAME_XSD_INT));
    varDefs.add(new IBISModuleVariableInfo("mq.putDateTime"));

    return varDefs;
  }
}
