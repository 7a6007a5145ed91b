/*
 * Routes IBIS server operations either to a local handler chain or, when the email or user
 * argument starts with the "ISTargetURL@@@" tunnel prefix, to an IBISSoapClient for another
 * endpoint. Binary payloads are not passed as method arguments. The caller stores the request
 * object for its thread with setDataObject, calls the operation on the same thread, then collects
 * the response with getDataObject. Both maps are keyed by Thread, and each read removes its entry.
 * The compressed variants decompress or decode the input and compress or encode the output, while
 * the uncompressed variants pass raw bytes. An OutOfMemoryError is turned into a
 * VelnonexException, and tunnel logins use the password from the context, so setContext must come
 * before any tunnelled call other than the login methods.
 */
package com.velnonex.ibis.soap;

import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.server.IBISComplexWrapper;
import com.velnonex.ibis.server.IBISContext;
import com.velnonex.ibis.server.IBISInterfaceHandler;
import com.velnonex.ibis.server.IBISMsgInterfaceHandler;
import com.velnonex.ibis.server.IBISSecInterfaceHandler;
import com.velnonex.ibis.server.I_IBISInterfaceHandler;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISFileCompressor;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

public class IBISSoapHandler
{
  static final IBISTracer Tracer = IBISTracer.getTracer(IBISSoapHandler.class);

  /**
   * Carries the same text as the literal message that the methods below pass to VelnonexException
   * when they catch an OutOfMemoryError.
   */
  public static final String OUT_OF_MEMORY_ERROR = "OutOfMemoryError";

  /**
   * Shared instance that getInstance creates lazily; because the constructor is public, other
   * instances with their own handlers and maps can also exist.
   */
  private static IBISSoapHandler c_IBISSoapHandler = null;

  /**
   * Dynamic proxy whose calls IBISComplexWrapper dispatches over the three concrete handlers;
   * every non-tunnel operation in this class goes through it rather than through the handlers
   * directly.
   */
  private I_IBISInterfaceHandler myComplexHandler;
  /**
   * The three concrete handlers are exposed by the getters below and receive the same context in
   * setContext.
   */
  private IBISSecInterfaceHandler mySecHandler;
  private IBISInterfaceHandler myIbisHandler;
  private IBISMsgInterfaceHandler myMsgHandler;

  /**
   * One field per instance, replaced by checkIsTunnelCall on every tunnel call; each method reads
   * it immediately after that call to reach the client just built for the requested URL.
   */
  private IBISSoapClient mySoapTunnelClient;

  /**
   * Kept so that checkIsTunnelCall can log a fresh tunnel client in with the context's password.
   */
  private IBISContext myContext;

  // incoming data objects, keyed by the calling thread
  private HashMap<Thread, Object> dataObjectsIn = new HashMap<Thread, Object>();

  // outgoing data objects, keyed by the calling thread
  private HashMap<Thread, Object> dataObjectsOut = new HashMap<Thread, Object>();

  /**
   * Builds the handlers once per instance, so all later local calls on this object share their
   * state and context.
   */
  public IBISSoapHandler()
  {
    Tracer.log("IBISSoapHandler.IBISSoapHandler");

    mySecHandler = new IBISSecInterfaceHandler();
    myIbisHandler = new IBISInterfaceHandler();
    myMsgHandler = new IBISMsgInterfaceHandler();

    IBISComplexWrapper complexWrapper = new IBISComplexWrapper(mySecHandler,
        myIbisHandler, myMsgHandler);
    // The proxy class is defined through the constructing thread's context class loader, so
    // I_IBISInterfaceHandler must be visible from that loader at construction time.
    myComplexHandler = (I_IBISInterfaceHandler) Proxy
        .newProxyInstance(Thread.currentThread().getContextClassLoader(),
            new Class[]
            { I_IBISInterfaceHandler.class }, complexWrapper);
  }

  /**
   * Creates the instance on the first call and returns that same object on later calls.
   */
  public static IBISSoapHandler getInstance()
  {
    if (c_IBISSoapHandler == null)
    {
      Tracer.log("New IBISSoapHandler instance created");
      c_IBISSoapHandler = new IBISSoapHandler();
    }
    return c_IBISSoapHandler;
  }

  public IBISInterfaceHandler getIbisHandler()
  {
    return myIbisHandler;
  }

  public IBISSecInterfaceHandler getSecIbisHandler()
  {
    return mySecHandler;
  }

  public IBISMsgInterfaceHandler getMsgIbisHandler()
  {
    return myMsgHandler;
  }

  /**
   * sets the context object
   * 
   * @param context
   */
  public void setContext(IBISContext context)
  {
    // The context must not be null, because its user name is read before anything is stored.
    Tracer.log("IBISSoapHandler.setContext ---> userName = " + context.getUserName());

    myContext = context;
    // The one context object is handed to all three handlers so that calls dispatched through the
    // proxy see the same user and password.
    mySecHandler.setContext(context);
    myIbisHandler.setContext(context);
    myMsgHandler.setContext(context);
  }

  /**
   * Stores the response for the current thread; an earlier response that the thread has not yet
   * collected is overwritten.
   */
  private void setDataOut(Object dataObject)
  {
    Tracer.debug("setDataOut:");
    synchronized (dataObjectsOut)
    {
      dataObjectsOut.put(Thread.currentThread(), dataObject);
    }
  }

  /**
   * Callers put the request here before invoking an operation on the same thread; the operation
   * casts it to InputStream (uploads, testWorkflow) or to an ArrayList whose first element is an
   * InputStream (process and convert methods).
   */
  public void setDataObject(Object dataObject)
  {
    Tracer.debug("setDataObject:");
    synchronized (dataObjectsIn)
    {
      dataObjectsIn.put(Thread.currentThread(), dataObject);
    }
  }

  /**
   * The entry is removed as well as read, so each stored request is consumed once and a second
   * read on the same thread returns null.
   */
  private Object getDataIn()
  {
    Tracer.debug("getDataIn:");

    Object o;
    synchronized (dataObjectsIn)
    {
      o = dataObjectsIn.remove(Thread.currentThread());
    }
    return o;
  }

  /**
   * Removes the response stored by setDataOut for the calling thread, returning null if the last
   * operation on this thread stored nothing.
   */
  public Object getDataObject()
  {
    Tracer.debug("getDataObject:");
    Object o;
    synchronized (dataObjectsOut)
    {
      o = dataObjectsOut.remove(Thread.currentThread());
    }
    return o;
  }

  /**
   * checks for the tunnel format "ISTargetURL@@@&lt;url&gt;@@@&lt;email&gt;";
   * if found, a tunnel client for the url is created (and logged in if
   * requested) and the original email is returned, otherwise null
   */
  private String checkIsTunnelCall(String email, boolean doLogin)
      throws VelnonexException
  {
    // Example: "ISTargetURL@@@U@@@E" gives index1 = 11 and index2 = 15, so tunnelURL is "U" and
    // orgEmail is "E". Anything after the second separator, including further "@@@", stays in
    // orgEmail. A null email throws NullPointerException at startsWith.
    if (email.startsWith("ISTargetURL@@@"))
    {
      int index1 = email.indexOf("@@@");
      // If no second separator follows, indexOf returns -1 and the substring call below throws
      // StringIndexOutOfBoundsException.
      int index2 = email.indexOf("@@@", index1 + 3);
      String tunnelURL = email.substring(index1 + 3, index2);
      String orgEmail = email.substring(index2 + 3, email.length());
      if (Tracer.isDebugEnabled())
      {
        Tracer.debug("checkIsTunnelCall: do SOAP tunneling -> tunnelURL="
            + tunnelURL + ", orgEMail=" + orgEmail);
      }
      // A new client is built on every tunnel call, so no tunnel session is kept between calls on
      // this handler.
      mySoapTunnelClient = new IBISSoapClient(tunnelURL, "");
      // The login methods pass false because their own call is the login; every other operation
      // passes true so that the fresh client is logged in before it acts.
      if (doLogin)
      {
        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("checkIsTunnelCall: doLogin ...");
        }
        // Uses the password from the stored context, not a method argument, so setContext must
        // have been called with a non-null context first.
        mySoapTunnelClient.loginUser(orgEmail, myContext.getPassword());
      }
      return orgEmail;
    }
    // Null tells the caller to use the local proxy with the unchanged email.
    return null;
  }

  /**
   * log a user in
   * 
   * @param email
   * @param password
   * @return long
   * @throws VelnonexException
   */
  public long loginUser(String email, String password) throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.loginUser");
    // No separate login is needed on the tunnel client, because the login below is itself the
    // tunnel call and receives the caller's password.
    String orgEmail = checkIsTunnelCall(email, false);
    if (orgEmail != null)
    {
      // Boxing into a Long and unboxing again yields the same value the tunnel client returned.
      return new Long(mySoapTunnelClient.loginUser(orgEmail, password)).longValue();
    }
    else
    {
      return myComplexHandler.loginUser(email, password);
    }
  }

  /**
   * log a CLI user in
   * 
   * @param email
   * @param password
   * @return long
   * @throws VelnonexException
   */
  public long loginUserCli(String email, String password) throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.loginUser");
    String orgEmail = checkIsTunnelCall(email, false);
    if (orgEmail != null)
    {
      // The CLI login is forwarded unchanged in the same way as the other login calls, with the
      // stripped email in the tunnel case.
      return new Long(mySoapTunnelClient.loginUserCli(orgEmail, password)).longValue();
    }
    else
    {
      return myComplexHandler.loginUserCli(email, password);
    }
  }

  /**
   * log a user in, check client version
   * 
   * @param email
   * @param password
   * @param version
   * @return long
   * @throws VelnonexException
   */
  public long loginUserWithVersion(String email, String password, String version)
      throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.loginUserWithVersion");
    String orgEmail = checkIsTunnelCall(email, false);
    if (orgEmail != null)
    {
      // The version string is forwarded unchanged; any check against it happens in the tunnel
      // client or the local handler.
      return new Long(mySoapTunnelClient.loginUserWithVersion(orgEmail, password,
          version)).longValue();
    }
    else
    {
      return myComplexHandler.loginUserWithVersion(email, password, version);
    }
  }

  /**
   * logs the given user out
   * 
   * @param email
   * @throws VelnonexException
   */
  public void logoutUser(String email) throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.logoutUser");
    // A tunnelled logout first logs the fresh client in with the context password and then logs it
    // out again.
    String orgEmail = checkIsTunnelCall(email, true);
    if (orgEmail != null)
    {
      mySoapTunnelClient.logoutUser(orgEmail);
    }
    else
    {
      myComplexHandler.logoutUser(email);
    }
  }

  /**
   * sets an IBIS property
   * 
   * @param email
   * @param propertyName
   * @param propertyValue
   * @throws VelnonexException
   */
  public void setIBISProperty(String email, String propertyName, String propertyValue)
      throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.setIBISProperty");
    // The property call follows the same routing pattern as every operation below: the tunnel
    // client gets the stripped email and the local proxy gets the original.
    String orgEmail = checkIsTunnelCall(email, true);
    if (orgEmail != null)
    {
      mySoapTunnelClient.setIBISProperty(orgEmail, propertyName, propertyValue);
    }
    else
    {
      myComplexHandler.setIBISProperty(email, propertyName, propertyValue);
    }
  }

  /**
   * gets an IBIS property
   * 
   * @param email
   * @param propertyName
   * @return String
   * @throws VelnonexException
   */
  public String getIBISProperty(String email, String propertyName)
      throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.getIBISProperty");
    String orgEmail = checkIsTunnelCall(email, true);
    if (orgEmail != null)
    {
      return mySoapTunnelClient.getIBISProperty(orgEmail, propertyName);
    }
    else
    {
      return myComplexHandler.getIBISProperty(email, propertyName);
    }
  }

  /**
   * uploads a file; the GZIP compressed content is taken from the thread's
   * data object
   * 
   * @param email
   * @param workflowName
   * @param connectorName
   * @param fileName
   * @param fileType
   * @param inputMessageString
   * @throws VelnonexException
   */
  public void uploadFileToWorkflow(String email, String workflowName,
      String connectorName, String fileName, String fileType,
      String inputMessageString) throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.uploadFileToWorkflow");
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try
    {
      // The data object must be an InputStream of GZIP data; the whole decompressed file is
      // buffered in memory before it is forwarded.
      IBISFileCompressor.decompressGZIP((InputStream) getDataIn(), baos);
    }
    catch (Exception ex)
    {
      // Any failure while decompressing is reported under the "SoapDeORCompression" key with the
      // original exception as cause.
      throw new VelnonexException("SoapDeORCompression", ex);
    }
    catch (OutOfMemoryError ex)
    {
      // The error is replaced by a message-only exception; no cause is attached.
      throw new VelnonexException("OutOfMemoryError");
    }

    try
    {
      // Decompression happens before routing, so the thread's data object has already been
      // consumed even if the tunnel login below fails.
      String orgEmail = checkIsTunnelCall(email, true);
      if (orgEmail != null)
      {
        // The tunnel client receives a stream over the decompressed bytes and does its own
        // transfer to the remote endpoint.
        mySoapTunnelClient.uploadFileToWorkflow(orgEmail, workflowName,
            connectorName, fileName, fileType,
            new ByteArrayInputStream(baos.toByteArray()));
      }
      else
      {
        // The local path uses the same uploadFile operation as uploadFile below, but with the
        // workflow and connector names filled in.
        myComplexHandler.uploadFile(email, workflowName, connectorName,
            fileName, fileType, baos.toByteArray());
      }
    }
    catch (OutOfMemoryError ex)
    {
      throw new VelnonexException("OutOfMemoryError");
    }
  }

  /**
   * uploads a file; the GZIP compressed content is taken from the thread's
   * data object
   * 
   * @param email
   * @param fileName
   * @param fileType
   * @param inputMessageString
   * @throws VelnonexException
   */
  public void uploadFile(String email, String fileName, String fileType,
      String inputMessageString) throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.uploadFile");
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try
    {
      IBISFileCompressor.decompressGZIP((InputStream) getDataIn(), baos);
    }
    catch (Exception ex)
    {
      throw new VelnonexException("SoapDeORCompression", ex);
    }
    catch (OutOfMemoryError ex)
    {
      throw new VelnonexException("OutOfMemoryError");
    }

    try
    {
      String orgEmail = checkIsTunnelCall(email, true);
      if (orgEmail != null)
      {
        mySoapTunnelClient.uploadFile(orgEmail, fileName, fileType,
            new ByteArrayInputStream(baos.toByteArray()));
      }
      else
      {
        // Null workflow and connector names select the plain upload on the same local operation
        // that uploadFileToWorkflow uses.
        myComplexHandler.uploadFile(email, null, null, fileName, fileType,
            baos.toByteArray());
      }
    }
    catch (OutOfMemoryError ex)
    {
      throw new VelnonexException("OutOfMemoryError");
    }
  }

  /**
   * Reads raw bytes with readStream instead of decompressing; otherwise it mirrors uploadFile.
   */
  public void uploadFileUncompressed(String email, String fileName,
      String fileType, String inputMessageString) throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.uploadFileUncompressed");

    try
    {
      String orgEmail = checkIsTunnelCall(email, true);
      if (orgEmail != null)
      {
        // The data object is read inside each branch, after the tunnel check, so it is taken only
        // once checkIsTunnelCall has returned.
        ByteArrayOutputStream baos = IBISUtilsHandler
            .readStream((InputStream) getDataIn());
        mySoapTunnelClient.uploadFileUncompressed(orgEmail, fileName, fileType,
            new ByteArrayInputStream(baos.toByteArray()));

      }
      else
      {
        myComplexHandler.uploadFile(email, null, null, fileName, fileType,
            IBISUtilsHandler.readStream((InputStream) getDataIn()).toByteArray());
      }

    }
    catch (OutOfMemoryError ex)
    {
      throw new VelnonexException("OutOfMemoryError");
    }
    catch (Exception ex)
    {
      Tracer.error("uploadedFileUncompressed: ", ex);
      throw new VelnonexException("", ex);
    }
  }

  public void rollbackLicenseFile(String email, String fileName,
      String fileType) throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.rollbackLicenseFile");

    try
    {
      String orgEmail = checkIsTunnelCall(email, true);
      if (orgEmail != null)
      {
        mySoapTunnelClient.rollbackLicenseFile(orgEmail, fileName, fileType);
      }
      else
      {
        myComplexHandler.rollbackLicenseFile(email, fileName, fileType);
      }
    }
    catch (OutOfMemoryError ex)
    {
      throw new VelnonexException("OutOfMemoryError");
    }
    catch (Exception ex)
    {
      Tracer.error("rollbackLicenseFile: ", ex);
      throw new VelnonexException("", ex);
    }
  }

  /**
   * downloads a file; the GZIP compressed content is stored as the thread's
   * data object
   * 
   * @param email
   * @param workflowName
   * @param connectorName
   * @param fileName
   * @param fileType
   * @return String
   * @throws VelnonexException
   */
  public String downloadFileFromWorkflow(String email, String workflowName,
      String connectorName, String fileName, String fileType)
      throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.downloadFile");

    try
    {
      String orgEmail = checkIsTunnelCall(email, true);
      if (orgEmail != null)
      {
        // Collects the tunnel download in memory; getInputStream then lets the compressor read
        // those bytes back.
        FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
        mySoapTunnelClient.downloadFileFromWorkflow(orgEmail, workflowName,
            connectorName, fileName, fileType, baos);

        try
        {
          // The GZIP result becomes the thread's response object for getDataObject; the returned
          // empty string carries no content.
          setDataOut(IBISFileCompressor.compressGZIP(baos.getInputStream()));
          return "";
        }
        catch (Exception ex)
        {
          throw new VelnonexException("SoapDeORCompression", ex);
        }
      }
      else
      {
        // The local handler returns the whole file as a byte array, which is compressed the same
        // way as the tunnel result.
        byte[] outputMessage = myComplexHandler.downloadFile(email, workflowName,
            connectorName, fileName, fileType);
        try
        {
          setDataOut(IBISFileCompressor.compressGZIP(outputMessage));
          return "";
        }
        catch (Exception ex)
        {
          throw new VelnonexException("SoapDeORCompression", ex);
        }
      }
    }
    catch (OutOfMemoryError ex)
    {
      throw new VelnonexException("OutOfMemoryError");
    }
  }

  /**
   * downloads a file; the GZIP compressed content is stored as the thread's
   * data object
   * 
   * @param email
   * @param fileName
   * @param fileType
   * @return String
   * @throws VelnonexException
   */
  public String downloadFile(String email, String fileName, String fileType)
      throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.downloadFile");

    try
    {
      String orgEmail = checkIsTunnelCall(email, true);
      if (orgEmail != null)
      {
        FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
        mySoapTunnelClient.downloadFile(orgEmail, fileName, fileType, baos);

        try
        {
          setDataOut(IBISFileCompressor.compressGZIP(baos.getInputStream()));
          return "";
        }
        catch (Exception ex)
        {
          throw new VelnonexException("SoapDeORCompression", ex);
        }
      }
      else
      {
        // Null workflow and connector names make this the plain download on the same local
        // operation that downloadFileFromWorkflow uses.
        byte[] outputMessage = myComplexHandler.downloadFile(email, null, null,
            fileName, fileType);
        try
        {
          setDataOut(IBISFileCompressor.compressGZIP(outputMessage));
          return "";
        }
        catch (Exception ex)
        {
          throw new VelnonexException("SoapDeORCompression", ex);
        }
      }
    }
    catch (OutOfMemoryError ex)
    {
      throw new VelnonexException("OutOfMemoryError");
    }
  }

  public String downloadFileUncompressed(String email, String fileName,
      String fileType) throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.downloadFileUncompressed");
    try
    {
      String orgEmail = checkIsTunnelCall(email, true);
      if (orgEmail != null)
      {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        mySoapTunnelClient.downloadFileUncompressed(orgEmail, fileName, fileType,
            baos);

        // The raw bytes are stored without compression, so the caller receives a byte[] from
        // getDataObject.
        setDataOut(baos.toByteArray());
        return "";
      }
      else
      {
        // The local result is stored as returned by the handler, with no copy or compression.
        setDataOut(myComplexHandler.downloadFile(email, null, null, fileName,
            fileType));
        return "";
      }
    }
    catch (OutOfMemoryError ex)
    {
      throw new VelnonexException("OutOfMemoryError");
    }
  }

  public void testConnection(String email, String pluginName, String propertiesAsXMLString)
      throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.testConnection");
    // A tunnelled connection test logs in first, so a wrong context password fails here before the
    // plugin is tried.
    String orgEmail = checkIsTunnelCall(email, true);
    if (orgEmail != null)
    {
      mySoapTunnelClient.testConnection(orgEmail, pluginName, propertiesAsXMLString);
    }
    else
    {
      myComplexHandler.testConnection(email, pluginName, propertiesAsXMLString);
    }
  }

  public Vector testWorkflow(String email, String worklfowName, String workflowAsXMLString,
      String inputMessage, String variablesAsString) throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.testWorkflow");

    Vector resultVector = new Vector();
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try
      {
        // Unlike the uploads, the input is decoded with decodeWithDecompression rather than plain
        // GZIP decompression.
        IBISFileCompressor.decodeWithDecompression((InputStream) getDataIn(), baos);
      }
      catch (Exception ex)
      {
        throw new VelnonexException("SoapDeORCompression", ex);
      }

      Vector returnV = null;

      String orgEmail = checkIsTunnelCall(email, true);
      if (orgEmail != null)
      {
        // The tunnel client gets the variables parsed into an IBISPropertyHandler, while the local
        // handler gets the raw string.
        returnV = mySoapTunnelClient.testWorkflow(orgEmail, worklfowName, workflowAsXMLString,
            new ByteArrayInputStream(baos.toByteArray()), new IBISPropertyHandler(
                new StringReader(variablesAsString)));
      }
      else
      {
        returnV = myComplexHandler.testWorkflow(email, worklfowName, workflowAsXMLString, baos
            .toByteArray(), variablesAsString);
      }

      try
      {
        // Results come back in the returned Vector, not through the data object. Each element must
        // be a String; a ClassCastException, or a NullPointerException from a null result, is
        // caught below and reported as "SoapDeORCompression".
        for (int cnt = 0; cnt < returnV.size(); cnt++)
        {
          resultVector.add(IBISFileCompressor
              .encodeWithCompression((String) returnV.elementAt(cnt)));
        }

        return resultVector;
      }
      catch (Exception ex)
      {
        throw new VelnonexException("SoapDeORCompression", ex);
      }
    }
    catch (OutOfMemoryError ex)
    {
      throw new VelnonexException("OutOfMemoryError");
    }
  }

  /**
   * process the message with your designated connector
   * 
   * @param email
   * @param workflowName
   * @param connectorName
   * @param inputMessageVectorWithStrings
   * @return Vector
   * @throws VelnonexException
   */
  public Vector processMessage(String email, String workflowName,
      String connectorName, Vector inputMessageVectorWithStrings)
      throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.processMessage");

    try
    {
      byte[] inputMessageBytes = null;
      // The data object must be an ArrayList; its first element is the encoded input stream and
      // any further elements are ignored.
      ArrayList arrayList = (ArrayList) getDataIn();
      try
      {
        // With an empty list the input stays null; the tunnel path then throws
        // NullPointerException in the ByteArrayInputStream constructor, while the local path
        // passes null to the handler.
        if (!arrayList.isEmpty())
        {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          IBISFileCompressor.decodeWithDecompression((InputStream) arrayList.get(0),
              baos);
          inputMessageBytes = baos.toByteArray();
        }
      }
      catch (Exception ex)
      {
        throw new VelnonexException("SoapDeORCompression", ex);
      }

      // Receives the second output: slot 1 of the tunnel output array, or the stream the local
      // handler writes into; it is added to the response only if it received bytes.
      ByteArrayOutputStream outputStream2 = new ByteArrayOutputStream();
      byte[] outputMessages = null;

      String orgEmail = checkIsTunnelCall(email, true);
      if (orgEmail != null)
      {
        InputStream[] inputMessageStreams = new InputStream[1];
        // Slot 0 receives the main output message and slot 1 the secondary output, matching
        // outputStream1 and outputStream2.
        OutputStream[] outputMessageStreams = new OutputStream[2];
        inputMessageStreams[0] = new ByteArrayInputStream(inputMessageBytes);
        ByteArrayOutputStream outputStream1 = new ByteArrayOutputStream();
        outputMessageStreams[0] = outputStream1;
        outputMessageStreams[1] = outputStream2;

        mySoapTunnelClient.processMessage(orgEmail, workflowName, connectorName,
            inputMessageStreams, outputMessageStreams);
        outputMessages = outputStream1.toByteArray();
      }
      else
      {
        outputStream2 = new ByteArrayOutputStream();
        // An empty string stands for no variables here; processMessageWithVariables passes the
        // caller's string in the same position.
        outputMessages = myComplexHandler.processMessage(email, workflowName,
            connectorName, inputMessageBytes, outputStream2, "");
      }

      try
      {
        // The caller's list object is reused: it is cleared and refilled with the encoded results
        // and becomes the response object. Its size is 1, or 2 when outputStream2 holds data.
        arrayList.clear();
        // encodeWithCompressions takes a byte array, whereas testWorkflow and getObject use
        // encodeWithCompression on Strings.
        arrayList.add(IBISFileCompressor.encodeWithCompressions(outputMessages));
        if (outputStream2.size() > 0)
        {
          arrayList.add(IBISFileCompressor.encodeWithCompressions(outputStream2
              .toByteArray()));
        }

        setDataOut(arrayList);
      }
      catch (Exception ex)
      {
        throw new VelnonexException("SoapDeORCompression", ex);
      }
    }
    catch (OutOfMemoryError ex)
    {
      throw new VelnonexException("OutOfMemoryError");
    }
    // The returned Vector is always empty; the results travel through getDataObject.
    return new Vector();
  }

  public Vector processMessageWithVariables(String email, String workflowName,
      String connectorName, Vector inputMessageVectorWithStrings,
      String variablesAsString) throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.processMessageWithVariables");

    try
    {
      byte[] inputMessageBytes = null;
      ArrayList arrayList = (ArrayList) getDataIn();
      try
      {
        if (!arrayList.isEmpty())
        {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          IBISFileCompressor.decodeWithDecompression((InputStream) arrayList.get(0),
              baos);
          inputMessageBytes = baos.toByteArray();
        }
      }
      catch (Exception ex)
      {
        throw new VelnonexException("SoapDeORCompression", ex);
      }

      ByteArrayOutputStream outputStream2 = new ByteArrayOutputStream();
      byte[] outputMessages = null;

      String orgEmail = checkIsTunnelCall(email, true);
      if (orgEmail != null)
      {
        InputStream[] inputMessageStreams = new InputStream[1];
        OutputStream[] outputMessageStreams = new OutputStream[2];
        inputMessageStreams[0] = new ByteArrayInputStream(inputMessageBytes);
        ByteArrayOutputStream outputStream1 = new ByteArrayOutputStream();
        outputMessageStreams[0] = outputStream1;
        outputMessageStreams[1] = outputStream2;

        // Variables reach the tunnel parsed into an IBISPluginPropertyHandler, whereas
        // testWorkflow uses IBISPropertyHandler.
        mySoapTunnelClient.processMessage(orgEmail, workflowName, connectorName,
            inputMessageStreams, outputMessageStreams, new IBISPluginPropertyHandler(
                new StringReader(variablesAsString)));

        outputMessages = outputStream1.toByteArray();
      }
      else
      {
        outputStream2 = new ByteArrayOutputStream();
        // The local call is the same as in processMessage, except that the variables string
        // replaces the empty one.
        outputMessages = myComplexHandler.processMessage(email, workflowName,
            connectorName, inputMessageBytes, outputStream2,
            variablesAsString);
      }

      try
      {
        // The same list reuse as in processMessage: one element for the main output and a second
        // one only when outputStream2 is non-empty.
        arrayList.clear();
        arrayList.add(IBISFileCompressor.encodeWithCompressions(outputMessages));
        if (outputStream2.size() > 0)
        {
          arrayList.add(IBISFileCompressor.encodeWithCompressions(outputStream2
              .toByteArray()));
        }
        setDataOut(arrayList);
      }
      catch (Exception ex)
      {
        throw new VelnonexException("SoapDeORCompression", ex);
      }
    }
    catch (OutOfMemoryError ex)
    {
      throw new VelnonexException("OutOfMemoryError");
    }
    return new Vector();
  }

  /**
   * convert the message
   * 
   * @param email
   * @param inputMessageVectorWithStrings
   * @return Vector
   * @throws VelnonexException
   */
  public Vector convertMessage(String email, Vector inputMessageVectorWithStrings)
      throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.convertMessage");

    try
    {
      byte[] inputMessageBytes = null;
      ArrayList arrayList = (ArrayList) getDataIn();
      try
      {
        if (!arrayList.isEmpty())
        {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          IBISFileCompressor.decodeWithDecompression((InputStream) arrayList.get(0),
              baos);
          inputMessageBytes = baos.toByteArray();
        }
      }
      catch (Exception ex)
      {
        throw new VelnonexException("SoapDeORCompression", ex);
      }

      byte[] outputMessages = null;

      String orgEmail = checkIsTunnelCall(email, true);
      if (orgEmail != null)
      {
        InputStream[] inputMessageStreams = new InputStream[1];
        // Conversion has a single output, so there is no secondary stream and the response list
        // always holds exactly one element.
        OutputStream[] outputMessageStreams = new OutputStream[1];
        inputMessageStreams[0] = new ByteArrayInputStream(inputMessageBytes);
        ByteArrayOutputStream outputStream1 = new ByteArrayOutputStream();
        outputMessageStreams[0] = outputStream1;
        mySoapTunnelClient
            .convertMessage(orgEmail, inputMessageStreams, outputMessageStreams);
        outputMessages = outputStream1.toByteArray();
      }
      else
      {
        // An empty string means no variables, as in processMessage.
        outputMessages = myComplexHandler.convertMessage(email, inputMessageBytes, "");
      }

      try
      {
        arrayList.clear();
        arrayList.add(IBISFileCompressor.encodeWithCompressions(outputMessages));
        setDataOut(arrayList);
      }
      catch (Exception ex)
      {
        throw new VelnonexException("SoapDeORCompression", ex);
      }
    }
    catch (OutOfMemoryError ex)
    {
      throw new VelnonexException("OutOfMemoryError");
    }
    return new Vector();
  }

  public Vector convertMessageWithVariables(String email,
      Vector inputMessageVectorWithStrings, String variablesAsString)
      throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.convertMessageWithVariables");

    try
    {
      byte[] inputMessageBytes = null;
      ArrayList arrayList = (ArrayList) getDataIn();
      try
      {
        if (!arrayList.isEmpty())
        {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          IBISFileCompressor.decodeWithDecompression((InputStream) arrayList.get(0),
              baos);
          inputMessageBytes = baos.toByteArray();
        }
      }
      catch (Exception ex)
      {
        throw new VelnonexException("SoapDeORCompression", ex);
      }

      byte[] outputMessages = null;

      String orgEmail = checkIsTunnelCall(email, true);
      if (orgEmail != null)
      {
        InputStream[] inputMessageStreams = new InputStream[1];
        OutputStream[] outputMessageStreams = new OutputStream[1];
        inputMessageStreams[0] = new ByteArrayInputStream(inputMessageBytes);
        ByteArrayOutputStream outputStream1 = new ByteArrayOutputStream();
        outputMessageStreams[0] = outputStream1;
        // Variables reach the tunnel parsed into an IBISPluginPropertyHandler, while the local
        // handler below receives the raw string.
        mySoapTunnelClient.convertMessage(orgEmail, inputMessageStreams,
            outputMessageStreams, new IBISPluginPropertyHandler(new StringReader(
                variablesAsString)));

        outputMessages = outputStream1.toByteArray();
      }
      else
      {
        outputMessages = myComplexHandler.convertMessage(email, inputMessageBytes,
            variablesAsString);
      }

      try
      {
        arrayList.clear();
        arrayList.add(IBISFileCompressor.encodeWithCompressions(outputMessages));
        setDataOut(arrayList);
      }
      catch (Exception ex)
      {
        throw new VelnonexException("SoapDeORCompression", ex);
      }
    }
    catch (OutOfMemoryError ex)
    {
      throw new VelnonexException("OutOfMemoryError");
    }
    return new Vector();
  }

  public Vector convertMessageUncompressed(String email,
      Vector inputMessageVectorWithStrings) throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.convertMessageUncompressed");

    try
    {
      byte[] inputMessageBytes = null;
      ArrayList arrayList = (ArrayList) getDataIn();

      if (!arrayList.isEmpty())
      {
        // The first element is read raw with readStream, without decoding; an empty list leaves
        // the input null, as in the compressed variants.
        inputMessageBytes = IBISUtilsHandler.readStream((InputStream) arrayList.get(0))
            .toByteArray();
      }

      byte[] outputMessages = null;

      String orgEmail = checkIsTunnelCall(email, true);
      if (orgEmail != null)
      {
        InputStream[] inputMessageStreams = new InputStream[1];
        OutputStream[] outputMessageStreams = new OutputStream[1];
        inputMessageStreams[0] = new ByteArrayInputStream(inputMessageBytes);
        ByteArrayOutputStream outputStream1 = new ByteArrayOutputStream();
        outputMessageStreams[0] = outputStream1;
        // The tunnel uses its uncompressed conversion call, but the local path calls the same
        // convertMessage as the compressed variant; only the encoding done in this class differs.
        mySoapTunnelClient.convertMessageUncompressed(orgEmail, inputMessageStreams,
            outputMessageStreams);
        outputMessages = outputStream1.toByteArray();
      }
      else
      {
        outputMessages = myComplexHandler.convertMessage(email, inputMessageBytes, "");
      }

      arrayList.clear();
      // The output is stored as a raw byte[] element with no encoding.
      arrayList.add(outputMessages);
      setDataOut(arrayList);
    }
    catch (OutOfMemoryError ex)
    {
      throw new VelnonexException("OutOfMemoryError");
    }
    catch (Exception ex)
    {
      Tracer.error("convertMessageUncompressed: ", ex);
      throw new VelnonexException("", ex);
    }
    return new Vector();
  }

  /**
   * returns a list of users
   * 
   * @param email
   * @return Vector
   * @throws VelnonexException
   */
  public Vector getUserList(String email) throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.getUserList");
    String orgEmail = checkIsTunnelCall(email, true);
    if (orgEmail != null)
    {
      // The tunnel client already returns a Vector, so its result is passed through unchanged.
      return mySoapTunnelClient.getUserList(orgEmail);
    }
    else
    {
      return myComplexHandler.getUserList(email);
    }
  }

  /**
   * returns the given user
   * 
   * @param email
   * @return IBISUserEntity
   * @throws VelnonexException
   */
  public IBISUserEntity getUser(String email) throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.getUser");
    String orgEmail = checkIsTunnelCall(email, true);
    if (orgEmail != null)
    {
      return mySoapTunnelClient.getUser(orgEmail);
    }
    else
    {
      return myComplexHandler.getUser(email);
    }
  }

  /**
   * stores the given user
   * 
   * @param user
   * @throws VelnonexException
   */
  public void setUser(IBISUserEntity user) throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.setUser");
    // The tunnel prefix is read from the entity's email, since this method has no separate email
    // argument.
    String email = user.getEmail();

    String orgEmail = checkIsTunnelCall(email, true);
    if (orgEmail != null)
    {
      // The caller's entity is changed in place to carry the stripped email before it goes to the
      // tunnel client.
      user.setEmail(orgEmail);
      mySoapTunnelClient.setUser(user);
    }
    else
    {
      myComplexHandler.setUser(user);
    }
  }

  /**
   * sets a new password
   * 
   * @param email
   * @param oldPassword
   * @param newPassword1
   * @param newPassword2
   * @throws VelnonexException
   */
  public void setNewPassword(String email, String oldPassword, String newPassword1,
      String newPassword2) throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.setNewPassword");

    String orgEmail = checkIsTunnelCall(email, true);
    if (orgEmail != null)
    {
      mySoapTunnelClient.setNewPassword(orgEmail, oldPassword, newPassword1,
          newPassword2);
    }
    else
    {
      myComplexHandler.setNewPassword(email, oldPassword, newPassword1, newPassword2);
    }
  }

  public void setNewPasswordForOtherUser(String executeUser, String userName,
      String newPassword) throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.setNewPasswordForOtherUser");

    // Routing depends on the executing user; the target userName is passed on unchanged in both
    // branches.
    String orgEmail = checkIsTunnelCall(executeUser, true);
    if (orgEmail != null)
    {
      mySoapTunnelClient.setNewPasswordForOtherUser(orgEmail, userName, newPassword);
    }
    else
    {
      myComplexHandler.setNewPasswordForOtherUser(executeUser, userName, newPassword);
    }
  }

  /**
   * get a list of input message types for the given user
   * 
   * @param email
   * @param filter
   * @return Vector
   * @throws VelnonexException
   */
  public Vector getInputMessageTypes(String email, String filter)
      throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.getInputMessageTypes");
    String orgEmail = checkIsTunnelCall(email, true);
    if (orgEmail != null)
    {
      return mySoapTunnelClient.getInputMessageTypes(orgEmail, filter);
    }
    else
    {
      // The local handler returns an array, which is copied into a Vector sized to its length so
      // that both branches return a Vector.
      String[] stringArray = myComplexHandler.getInputMessageTypes(email, filter);
      Vector stringV = new Vector(stringArray.length);
      Collections.addAll(stringV, stringArray);
      return stringV;
    }
  }

  /**
   * get a list of output message types for the given user
   * 
   * @param email
   * @param filter
   * @return Vector
   * @throws VelnonexException
   */
  public Vector getOutputMessageTypes(String email, String filter)
      throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.getOutputMessageTypes");
    String orgEmail = checkIsTunnelCall(email, true);
    if (orgEmail != null)
    {
      return mySoapTunnelClient.getOutputMessageTypes(orgEmail, filter);
    }
    else
    {
      // Same array-to-Vector conversion as getInputMessageTypes.
      String[] stringArray = myComplexHandler
          .getOutputMessageTypes(email, filter);
      Vector stringV = new Vector(stringArray.length);
      Collections.addAll(stringV, stringArray);
      return stringV;
    }
  }

  /**
   * object handler
   * 
   * @param user
   * @param objectName
   * @param objectType
   * @param dataXMLString
   * @throws VelnonexException
   */
  public void createObject(String user, String objectName, String objectType,
      String dataXMLString) throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.createObject");

    // For object operations the tunnel prefix is carried in the user argument rather than in an
    // email.
    String orgUser = checkIsTunnelCall(user, true);
    if (orgUser != null)
    {
      mySoapTunnelClient.createObject(orgUser, objectName, objectType, dataXMLString);
    }
    else
    {
      myComplexHandler.createObject(user, objectName, objectType, dataXMLString);
    }
  }

  /**
   * object handler
   * 
   * @param user
   * @param objectName
   * @param objectType
   * @throws VelnonexException
   */
  public void deleteObject(String user, String objectName, String objectType)
      throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.deleteObject");
    String orgUser = checkIsTunnelCall(user, true);
    if (orgUser != null)
    {
      mySoapTunnelClient.deleteObject(orgUser, objectName, objectType);
    }
    else
    {
      myComplexHandler.deleteObject(user, objectName, objectType);
    }
  }

  /**
   * object handler
   * 
   * @param user
   * @param objectName
   * @param objectType
   * @param newObjectName
   * @param dataXMLString
   * @throws VelnonexException
   */
  public void modifyObject(String user, String objectName, String objectType,
      String newObjectName, String dataXMLString) throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.modifyObject");
    String orgUser = checkIsTunnelCall(user, true);
    if (orgUser != null)
    {
      mySoapTunnelClient.modifyObject(orgUser, objectName, objectType, newObjectName,
          dataXMLString);
    }
    else
    {
      myComplexHandler.modifyObject(user, objectName, objectType, newObjectName,
          dataXMLString);
    }
  }

  /**
   * object handler
   * 
   * @param user
   * @param objectName
   * @param objectType
   * @return String
   * @throws VelnonexException
   */
  public String getObject(String user, String objectName, String objectType)
      throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.getObject");
    String orgUser = checkIsTunnelCall(user, true);
    if (orgUser != null)
    {
      // Tunnel results are returned as the remote side sends them; the log encoding below applies
      // to local results only.
      return mySoapTunnelClient.getObject(orgUser, objectName, objectType);
    }
    else
    {
      String response = myComplexHandler.getObject(user, objectName, objectType);
      try
      {
        // Example: objectName "getData" with objectType "queueLog" is encoded, while the same name
        // with any other type is returned as is. A null name or type throws NullPointerException
        // inside the try and is reported as "Unable to compress log data".
        if (objectName.contains("getData")
            && (objectType.equals("systemLog") || objectType.equals("queueLog")))
        {
          response = IBISFileCompressor.encodeWithCompression(response);
        }
        return response;
      }
      catch (Exception ex)
      {
        Tracer.log(ex);
        throw new VelnonexException("Unable to compress log data", ex);
      }
    }
  }

  /**
   * object handler
   * 
   * @param user
   * @param objectName
   * @param objectType
   * @return Vector
   * @throws VelnonexException
   */
  public Vector getObjectList(String user, String objectName, String objectType)
      throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.getObjectList");
    String orgUser = checkIsTunnelCall(user, true);
    if (orgUser != null)
    {
      return mySoapTunnelClient.getObjectList(orgUser, objectName, objectType);
    }
    else
    {
      return myComplexHandler.getObjectList(user, objectName, objectType);
    }
  }

  public Vector getObjectListCompressed(String user, String objectName,
      String objectType) throws VelnonexException
  {
    Tracer.log("IBISSoapHandler.getObjectListCompressed");
    try
    {
      Vector returnV = null;
      String orgUser = checkIsTunnelCall(user, true);
      if (orgUser != null)
      {
        // The tunnel uses the remote compressed list call, while the local path uses the plain
        // getObjectList; both results then pass through the same per-element encoding below.
        returnV = mySoapTunnelClient.getObjectListCompressed(orgUser, objectName,
            objectType);
      }
      else
      {
        returnV = myComplexHandler.getObjectList(user, objectName, objectType);
      }

      Vector resultVector = new Vector();
      for (int cnt = 0; cnt < returnV.size(); cnt++)
      {
        try
        {
          // Each element must be a String; a failed cast or encoding stops the loop and is
          // reported as "SoapDeORCompression", with no partial result returned.
          resultVector.add(IBISFileCompressor
              .encodeWithCompression((String) returnV.elementAt(cnt)));
        }
        catch (Exception ex)
        {
          throw new VelnonexException("SoapDeORCompression", ex);
        }
      }

      return resultVector;
    }
    catch (OutOfMemoryError ex)
    {
      throw new VelnonexException("OutOfMemoryError");
    }
  }
}
