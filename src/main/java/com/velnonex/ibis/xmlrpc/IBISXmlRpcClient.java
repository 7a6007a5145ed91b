package com.velnonex.ibis.xmlrpc;

import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.IBISFileCompressor;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcClient;

public class IBISXmlRpcClient implements I_IBISClientInterface
{
  private static final IBISTracer TRACER = IBISTracer.getTracer(IBISXmlRpcClient.class);

  public static final String M_CLIENT_EXECUTE_OK = "m_client.execute OK";
  public static final String BEFORE_M_CLIENT_EXECUTE = "before m_client.execute";
  public static final String FILE_TYPE = " --- fileType = ";
  public static final String OUTPUT_MESSAGE_STREAMS_OUTPUT_CNT_NULL =
    "outputMessageStreams[outputCnt] == null";
  public static final String CONVERT_MESSAGE_EMAIL = "convertMessage --> email = ";
  public static final String FILE_NAME = " --- fileName = ";

  private XmlRpcClient xmlRpcClient;
  
  public IBISXmlRpcClient(String urlString, String trustStoreFile)  throws VelnonexException
  {
    // Creates a client that sets no key store properties of its own.
    this(urlString, trustStoreFile, null, null);
  }

  public IBISXmlRpcClient(String urlString, String trustStoreFile, String keyStoreFile, String keyStorePassword)  throws VelnonexException
  {
    TRACER.log("IBISXmlRpcClient(url=" + urlString + ", trustStoreFile=" + trustStoreFile + ")");

    // These are JVM-wide system properties, so they reach every SSL connection in the process that
    // uses default settings, not only this client. JSSE reads them when its default context is
    // first created, so they must be set before the first SSL connection in the process is opened.
    if (trustStoreFile != null)
    {
      System.setProperty("javax.net.ssl.trustStore", trustStoreFile);
    }

    // The key store and its password are set as a pair. When keyStoreFile is null neither property
    // is touched and any values set earlier in the process stay in effect.
    if (keyStoreFile != null)
    {
      System.setProperty("javax.net.ssl.keyStore", keyStoreFile);
      System.setProperty("javax.net.ssl.keyStorePassword", keyStorePassword);
    }

    try
    {
      this.xmlRpcClient = new XmlRpcClient(new URL(urlString));
    }
    catch (Exception ex)
    {
      // The message is empty. The cause carries the detail, for example a malformed URL.
      throw new VelnonexException("", ex);
    }
  }

  @Override
  public String loginUser(String email, String password)  throws VelnonexException
  {
    TRACER.log("loginUser(email=" + email + ")");

    // Credentials are attached before the call so the login request itself is authenticated. They
    // stay on this client for every later request until logoutUser clears them, and they are set
    // even when the login then fails.
    this.xmlRpcClient.setBasicAuthentication(email, password);
    String userId = "0";
    
    try
    {
      Vector args = new Vector();
      args.addElement(email);
      args.addElement(password);
      
      // Either this assignment completes or the method throws, so the caller never receives the
      // initial "0". A null result fails in toString() and is reported as LoginFailed.
      userId = this.xmlRpcClient.execute("IBISHandler.loginUser", args).toString();
    }
    catch (Exception ex)
    {
      throw new VelnonexException("LoginFailed", ex);
    }
    
    return userId;
  }
  
  @Override
  public String loginUserCli(String email, String password) throws VelnonexException {
    return null;
  }

  @Override
  public String loginUserWithVersion(String email, String password, String version)  throws VelnonexException
  {
    TRACER.log("loginUserWithVersion(email=" + email + ", version=" + version + ")");

    // Same credential handling as loginUser. The version string is sent as the third argument.
    this.xmlRpcClient.setBasicAuthentication(email, password);
    String userId = "0";
    
    try
    {
      Vector args = new Vector();
      args.addElement(email);
      args.addElement(password);
      args.addElement(version);
       
      userId = this.xmlRpcClient.execute("IBISHandler.loginUserWithVersion", args).toString();
    }
    catch (Exception ex)
    {
      throw new VelnonexException("LoginFailed", ex);
    }
    
    return userId;
  }

  @Override
  public void logoutUser(String email) throws VelnonexException
  {
    TRACER.log("logout(email=" + email + ")");

    try
    {
      Vector args = new Vector();
      args.addElement(email);

      this.xmlRpcClient.execute("IBISHandler.logoutUser", args);

      // Credentials are cleared only after the server accepted the logout. If the call throws, the
      // previous credentials stay set on this client.
      this.xmlRpcClient.setBasicAuthentication("", "");
    }
    catch (Exception ex)
    {
      throw new VelnonexException("", ex);
    }
  }

  @Override
  public void testConnection(String email,
                            String pluginName,
                            String propertiesAsXMLString) throws VelnonexException
  {
    TRACER.log("testConnection(email=" + email + ", pluginName=" + pluginName + ")");
    
    try
    {
      Vector args = new Vector();
      args.addElement(email);
      args.addElement(pluginName);
      args.addElement(propertiesAsXMLString);

      this.xmlRpcClient.execute("IBISHandler.testConnection", args);
      TRACER.log(M_CLIENT_EXECUTE_OK);
    }
    catch (Exception ex)
    {
      throw new VelnonexException("", ex);
    }
  }
  
  @Override
  public Vector testWorkflow(String email, 
                            String workflowName,
                            String workflowAsXMLString,
                            InputStream inputMessageStream,
                            IBISPropertyHandler variables) throws VelnonexException 
  {
    TRACER.log("testWorkflow(email=" + email);
    
    Vector resultVector = new Vector();
    try
    {
      String variablesAsString = "";
      // A null handler is sent as an empty string so the server always receives exactly five
      // arguments.
      if (variables != null)
      {
        variablesAsString = variables.saveToString();
      }
      
      Vector args = new Vector();
      args.addElement(email);
      args.addElement(workflowName);
      args.addElement(workflowAsXMLString);
      // The whole input is read, compressed and encoded into one string held in memory before the
      // request is sent.
      args.addElement(IBISFileCompressor.encodeWithCompression(inputMessageStream));
      args.addElement(variablesAsString);

      Vector tmpVector = (Vector)this.xmlRpcClient.execute("IBISHandler.testWorkflow", args);
      TRACER.log(M_CLIENT_EXECUTE_OK);

      // Each returned entry is a compressed, encoded string. It is decoded and turned into text
      // with the server encoding, keeping the server's order. An empty response gives an empty
      // Vector.
      for (int outputCnt = 0; outputCnt < tmpVector.size(); outputCnt++)
      {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        IBISFileCompressor.decodeWithDecompression((String)tmpVector.elementAt(outputCnt),
          baos);
        resultVector.add(baos.toString(ServerConfiguration.getServerEncoding()));
      }
    }
    catch (Exception ex)
    {
      throw new VelnonexException("", ex);
    }
    
    return resultVector;
  }
  
  @Override
  public void processMessage(String email, 
                            String workflowName,
                            String connectorName,
                            InputStream[] inputMessageStreams, 
                            OutputStream[] outputMessageStreams) throws VelnonexException 
  {
    TRACER.log("processMessage --> email = " + email);

    try
    {
      Vector args = new Vector();
      args.addElement(email);
      args.addElement(workflowName);
      args.addElement(connectorName);
      // Every input stream adds one argument after the three fixed ones, so the server receives 3
      // + n arguments. With two input streams the list holds five entries, in the order of the
      // array.
      for(InputStream inputMessageStream : inputMessageStreams)
      {
        args.addElement(IBISFileCompressor.encodeWithCompression(inputMessageStream));
      }
      
      Vector returnVector = (Vector)this.xmlRpcClient.execute("IBISHandler.processMessage", args);
      TRACER.log(M_CLIENT_EXECUTE_OK);

      // Result i is written to outputMessageStreams[i]. The array must be at least as long as the
      // returned Vector, otherwise the index error is reported as VelnonexException, possibly after
      // earlier streams were already written. A null slot drops that result and only logs it.
      // Streams beyond the returned count are left untouched.
      for (int outputCnt = 0; outputCnt < returnVector.size(); outputCnt++)
      {
        if (outputMessageStreams[outputCnt] != null)
        {
          IBISFileCompressor.decodeWithDecompression((String)returnVector.elementAt(outputCnt),
            outputMessageStreams[outputCnt]);
        }
        else
        {
          TRACER.log(OUTPUT_MESSAGE_STREAMS_OUTPUT_CNT_NULL);
        }
      }
    }
    catch (Exception ex)
    {
      throw new VelnonexException("", ex);
    }
  }
  
  @Override
  public void processMessage(String email,
                            String workflowName,
                            String connectorName,
                            InputStream[] inputMessageStreams, 
                            OutputStream[] outputMessageStreams,
                            IBISPluginPropertyHandler variables) throws VelnonexException 
  {
    TRACER.log("processMessage --> email = " + email + ", variables=" + variables);

    try
    {
      Vector args = new Vector();
      args.addElement(email);
      args.addElement(workflowName);
      args.addElement(connectorName);
      // variables must not be null here. Its string form is the fourth argument, ahead of the
      // encoded streams, which is why this overload calls processMessageWithVariables instead of
      // processMessage.
      args.addElement(variables.saveToString());
      for(InputStream inputMessageStream : inputMessageStreams)
      {
        args.addElement(IBISFileCompressor.encodeWithCompression(inputMessageStream));
      }
      
      Vector returnVector = (Vector)this.xmlRpcClient.execute("IBISHandler.processMessageWithVariables", args);
      TRACER.log(M_CLIENT_EXECUTE_OK);

      for (int outputCnt = 0; outputCnt < returnVector.size(); outputCnt++)
      {
        if (outputMessageStreams[outputCnt] != null)
        {
          IBISFileCompressor.decodeWithDecompression((String)returnVector.elementAt(outputCnt),
            outputMessageStreams[outputCnt]);
        }
        else
        {
          TRACER.log(OUTPUT_MESSAGE_STREAMS_OUTPUT_CNT_NULL);
        }
      }
    }
    catch (Exception ex)
    {
      throw new VelnonexException("", ex);
    }
  }
  
  @Override
  public void convertMessage(String email, 
                            InputStream[] inputMessageStreams,
                            OutputStream[] outputMessageStreams) throws VelnonexException 
  {
    TRACER.log(CONVERT_MESSAGE_EMAIL + email);

    try
    {
      Vector args = new Vector();
      args.addElement(email);
      for(InputStream inputMessageStream : inputMessageStreams)
      {
        args.addElement(IBISFileCompressor.encodeWithCompression(inputMessageStream));
      }
      
      Vector returnVector = (Vector)this.xmlRpcClient.execute("IBISHandler.convertMessage", args);
      TRACER.log(M_CLIENT_EXECUTE_OK);

      for (int outputCnt = 0; outputCnt < returnVector.size(); outputCnt++)
      {
        if (outputMessageStreams[outputCnt] != null)
        {
          IBISFileCompressor.decodeWithDecompression((String)returnVector.elementAt(outputCnt),
            outputMessageStreams[outputCnt]);
        }
        else
        {
          TRACER.log(OUTPUT_MESSAGE_STREAMS_OUTPUT_CNT_NULL);
        }
      }
    }
    catch (Exception ex)
    {
      throw new VelnonexException("", ex);
    }
  }
  
  @Override
  public void convertMessage(String email, 
                            InputStream[] inputMessageStreams,
                            OutputStream[] outputMessageStreams,
                            IBISPluginPropertyHandler variables) throws VelnonexException 
  {
    TRACER.log("convertMessage --> email = " + email + ", variables=" + variables);

    try
    {
      Vector args = new Vector();
      args.addElement(email);
      // variables must not be null. Its string form takes the second position, before the encoded
      // streams, matching the argument order of convertMessageWithVariables.
      args.addElement(variables.saveToString());
      for(InputStream inputMessageStream : inputMessageStreams)
      {
        args.addElement(IBISFileCompressor.encodeWithCompression(inputMessageStream));
      }
      
      Vector returnVector = (Vector)this.xmlRpcClient.execute("IBISHandler.convertMessageWithVariables", args);
      TRACER.log(M_CLIENT_EXECUTE_OK);

      for (int outputCnt = 0; outputCnt < returnVector.size(); outputCnt++)
      {
        if (outputMessageStreams[outputCnt] != null)
        {
          IBISFileCompressor.decodeWithDecompression((String)returnVector.elementAt(outputCnt),
            outputMessageStreams[outputCnt]);
        }
        else
        {
          TRACER.log(OUTPUT_MESSAGE_STREAMS_OUTPUT_CNT_NULL);
        }
      }
    }
    catch (Exception ex)
    {
      throw new VelnonexException("", ex);
    }
  }
  
  @Override
  public void convertMessageUncompressed(String email, 
                            InputStream[] inputMessageStreams,
                            OutputStream[] outputMessageStreams) throws VelnonexException 
  {
    TRACER.log("convertMessageUncompressed --> email = " + email);

    try
    {
      Vector args = new Vector();
      args.addElement(email);
      for(InputStream inputMessageStream : inputMessageStreams)
      {
        // Inputs are sent as plain text read in the server encoding, without compression, which is
        // what separates this call from convertMessage.
        args.addElement(getInputStreamAsString(inputMessageStream));
      }
      
      Vector returnVector = (Vector)this.xmlRpcClient.execute("IBISHandler.convertMessageUncompressed", args);
      TRACER.log(M_CLIENT_EXECUTE_OK);

      for (int outputCnt = 0; outputCnt < returnVector.size(); outputCnt++)
      {
        if (outputMessageStreams[outputCnt] != null)
        {
          String outputString = (String)returnVector.elementAt(outputCnt);
          // This closes the caller's stream after writing, so each non-null output stream is
          // closed once its result is written.
          writeResultStringToOutputStream(outputMessageStreams[outputCnt], outputString);
        }
        else
        {
          TRACER.log(OUTPUT_MESSAGE_STREAMS_OUTPUT_CNT_NULL);
        }
      }
    }
    catch (Exception ex)
    {
      throw new VelnonexException("", ex);
    }
  }
  
  @Override
  public void convertMessage(String email, 
                             String inputMessageType,
                             String outputMessageType, 
                             InputStream[] inputMessageStreams,
                             OutputStream[] outputMessageStreams) throws VelnonexException
  {
    TRACER.log(CONVERT_MESSAGE_EMAIL + email);
    
    // Sends the same request as the three-argument convertMessage.
    this.convertMessage(email, inputMessageStreams, outputMessageStreams);
  }
  
  @Override
  public Vector getUserList(String email) throws VelnonexException
  {
    TRACER.log("getUserList");
    
    Vector returnV = new Vector();

    try
    {
      Vector args = new Vector();
      args.addElement(email);
      
      Vector stringVector = (Vector)this.xmlRpcClient.execute("IBISHandler.getUserList", args);
      
      // An empty server list yields an empty Vector, so this method never returns null on success.
      for(int cnt = 0; cnt < stringVector.size(); cnt++)
      {
        
        // Each user arrives as a Hashtable and is rebuilt through IBISUserEntity.fromXmlRpc. An
        // element of another type fails the cast and is reported as VelnonexException.
        Hashtable serializedUser = (Hashtable)stringVector.elementAt(cnt);
        
        IBISUserEntity userEntity = new IBISUserEntity();
        userEntity.fromXmlRpc(serializedUser);
        returnV.add(userEntity);
      }
    }
    catch (Exception ex)
    {
      throw new VelnonexException("", ex);
    }

    return returnV;
  }
  
  @Override
  public IBISUserEntity getUser(String email) throws VelnonexException
  {
    TRACER.log("getUser");
    
        IBISUserEntity returnValue = null;

    try
    {
      Vector args = new Vector();
      args.addElement(email);
      
      Hashtable returnString = (Hashtable)this.xmlRpcClient.execute("IBISHandler.getUser", args);
      
      returnValue = new IBISUserEntity();
      returnValue.fromXmlRpc(returnString);
      
    }
    catch (Exception ex)
    {
      throw new VelnonexException("", ex);
    }
    return returnValue;
  }
  
  @Override
  public void setUser(IBISUserEntity user) throws VelnonexException
  {
    TRACER.log("setUser");
    
    try
    {
      Vector args = new Vector();
      // The user travels in its toXmlRpc() form, the counterpart of the fromXmlRpc call used by
      // getUser and getUserList.
      args.addElement(user.toXmlRpc());
      
      this.xmlRpcClient.execute("IBISHandler.setUser", args);
      
    }
    catch (Exception ex)
    {
      throw new VelnonexException("", ex);
    }
  }
  
  @Override
  public void setNewPassword(String email, String oldPassword, String newPassword1, String newPassword2) throws VelnonexException
  {
    TRACER.log("setNewPassword");
    
    try
    {
      Vector args = new Vector();
      args.addElement(email);
      args.addElement(oldPassword);
      args.addElement(newPassword1);
      args.addElement(newPassword2);
      
      this.xmlRpcClient.execute("IBISHandler.setNewPassword", args);
      
    }
    catch (Exception ex)
    {
      throw new VelnonexException("", ex);
    }
  }
  
  @Override
  public void setNewPasswordForOtherUser(String executingUser, String userName, String newPassword) throws VelnonexException
  {
    TRACER.log("setNewPasswordForOtherUser");
    
    try
    {
      Vector args = new Vector();
      args.addElement(executingUser);
      args.addElement(userName);
      args.addElement(newPassword);
      
      this.xmlRpcClient.execute("IBISHandler.setNewPasswordForOtherUser", args);
      
    }
    catch (Exception ex)
    {
      throw new VelnonexException("", ex);
    }
  }
  
  /**
   * Get the supported input message types.
   * 
   * @param email The user that executes this request.
   * @param filter the filter passed to the server
   * @throws VelnonexException
   * 
   */
  @Override
  public Vector getInputMessageTypes(String email, String filter) throws VelnonexException 
  {
    TRACER.log("getInputMessageTypes");
    
        Vector returnV = null;

    try
    {
      Vector args = new Vector();
      args.addElement(email);
      args.addElement(filter);
      
      // The server's Vector is returned as received, without any conversion of its elements.
      returnV = (Vector)this.xmlRpcClient.execute("IBISHandler.getInputMessageTypes", args);

    }
    catch (Exception ex)
    {
      throw new VelnonexException("", ex);
    }
    
    return returnV;
  }
  
  /**
   * Get the supported output message types.
   * 
   * @param userName The user that executes this request.
   * @param filter the filter passed to the server
   * @return A sequence of output message types
   * 
   */
  @Override
  public Vector getOutputMessageTypes(String userName, String filter) throws VelnonexException
  {
    TRACER.log("getOutputMessageTypes");
    
        Vector returnV = null;

    try
    {
      Vector args = new Vector();
      args.addElement(userName);
      args.addElement(filter);
      
      returnV = (Vector)this.xmlRpcClient.execute("IBISHandler.getOutputMessageTypes", args);

    }
    catch (Exception ex)
    {
      throw new VelnonexException("", ex);
    }
    
    return returnV;
  }
  
  /**
   * Upload a compressed file to a workflow.
   * 
   * @param email The user that executes this request.
   * @param workflowName The name of the workflow.
   * @param connectorName The name of the connector.
   * @param inputMessageStream The stream to upload.
   * @throws VelnonexException
   * 
   */
  @Override
  public void uploadFileToWorkflow(String email,
                        String workflowName, 
                        String connectorName, 
                        String fileName, 
                        String fileType, 
                        InputStream inputMessageStream) throws VelnonexException 
  {
    TRACER.log("uploadFileToWorkflow(email=" + email + ", fileName=" + fileName + ", fileType=" + fileType);
    
    try
    {
      Vector args = new Vector();
      
      args.addElement(email);
      args.addElement(workflowName);
      args.addElement(connectorName);
      args.addElement(fileName);
      args.addElement(fileType);
      args.addElement(IBISFileCompressor.encodeWithCompression(inputMessageStream));
      
      TRACER.log(BEFORE_M_CLIENT_EXECUTE);
      
      this.xmlRpcClient.execute("IBISHandler.uploadFileToWorkflow", args);
      TRACER.log(M_CLIENT_EXECUTE_OK);
    }
    catch (Exception ex)
    {
      throw new VelnonexException("", ex);
    }
  }
  
  /**
   * Upload a compressed file.
   * 
   * @param email The user that executes this request.
   * @param fileName The name of the file.
   * @param fileType The type/category of the object 
   * @param inputMessageStream The stream to upload.
   * @throws VelnonexException
   * 
   */
  @Override
  public void uploadFile(String email,
                        String fileName, 
                        String fileType, 
                        InputStream inputMessageStream) throws VelnonexException 
  {
    TRACER.log("uploadFile(email=" + email + ", fileName=" + fileName + ", fileType=" + fileType);
    
    try
    {
      Vector args = new Vector();
      
      args.addElement(email);
      args.addElement(fileName);
      args.addElement(fileType);
      args.addElement(IBISFileCompressor.encodeWithCompression(inputMessageStream));
      
      TRACER.log(BEFORE_M_CLIENT_EXECUTE);
      
      this.xmlRpcClient.execute("IBISHandler.uploadFile", args);
      TRACER.log(M_CLIENT_EXECUTE_OK);
    }
    catch (Exception ex)
    {
      throw new VelnonexException("", ex);
    }
  }
  
  /**
   * Upload an uncompressed file.
   * 
   * @param email The user that executes this request.
   * @param fileName The name of the file.
   * @param fileType The type/category of the object 
   * @param inputMessageStream The stream to upload.
   * @throws VelnonexException
   * 
   */
  @Override
  public void uploadFileUncompressed(String email,
                                          String fileName, 
                                          String fileType, 
                                          InputStream inputMessageStream) throws VelnonexException
  {
    TRACER.log("uploadFileUncompressed --> email = " + email + " --- fileName =" + fileName + FILE_TYPE + fileType);
    
    try
    {
      Vector args = new Vector();
      args.addElement(email);
      args.addElement(fileName);
      args.addElement(fileType);
      args.addElement(getInputStreamAsString(inputMessageStream));

      TRACER.log(BEFORE_M_CLIENT_EXECUTE);
      
      this.xmlRpcClient.execute("IBISHandler.uploadFileUncompressed", args);
      TRACER.log(M_CLIENT_EXECUTE_OK);
    }
    catch (Exception ex)
    {
      throw new VelnonexException("", ex);
    }
  }
  
  /**
   * Rollback a license file.
   * 
   * @param email The user that executes this request.
   * @param fileName The name of the license.
   * @param fileType The type/category of the object
   * @throws VelnonexException
   * 
   */
  @Override
  public void rollbackLicenseFile(String email,
                      String fileName, 
                      String fileType) throws VelnonexException  
  {
    TRACER.log("rollbackLicenseFile --> email = " + email + " --- fileName =" + fileName + FILE_TYPE + fileType);
    
    try
    {
      Vector args = new Vector();
      args.addElement(email);
      args.addElement(fileName);
      args.addElement(fileType);
      
      TRACER.log(BEFORE_M_CLIENT_EXECUTE);
      
      this.xmlRpcClient.execute("IBISHandler.rollbackLicenseFile", args);
      TRACER.log(M_CLIENT_EXECUTE_OK);
    }
    catch (Exception ex)
    {
      throw new VelnonexException("", ex);
    }
  }

  /**
   * Download a compressed file from a workflow.
   * 
   * @param email The user that executes this request.
   * @param workflowName The name of the workflow.
   * @param connectorName The name of the connector.
   * @param outputMessageStream The stream the decompressed file is written to.
   * @throws VelnonexException
   * 
   */
  @Override
  public void downloadFileFromWorkflow(String email,
                        String workflowName, 
                        String connectorName, 
                        String fileName, 
                        String fileType, 
                        OutputStream outputMessageStream) throws VelnonexException 
  {
    TRACER.log("downloadFileFromWorkflow --> email = " + email + FILE_NAME +fileName + FILE_TYPE + fileType);
    
    try
    {
      Vector args = new Vector();
      
      args.addElement(email);
      args.addElement(workflowName);
      args.addElement(connectorName);
      args.addElement(fileName);
      args.addElement(fileType);
      TRACER.log(BEFORE_M_CLIENT_EXECUTE);
      // The response is a single compressed, encoded string that is decoded straight into the
      // caller's stream.
      String downloadString = (String)this.xmlRpcClient.execute("IBISHandler.downloadFileFromWorkflow", args);
      TRACER.log(M_CLIENT_EXECUTE_OK);
      IBISFileCompressor.decodeWithDecompression(downloadString ,outputMessageStream);
      downloadString = null; 
    }
    catch (Exception ex)
    {
      throw new VelnonexException("", ex);
    }
  }

  /**
   * Download a compressed file.
   * 
   * @param email The user that executes this request.
   * @param fileName The name of the file.
   * @param fileType the type/category of the object . 
   * @param outputMessageStream The stream the decompressed file is written to.
   * @throws VelnonexException
   * 
   */
  @Override
  public void downloadFile(String email,
                        String fileName, 
                        String fileType, 
                        OutputStream outputMessageStream) throws VelnonexException 
  {
    TRACER.log("downloadFile --> email = " + email + FILE_NAME +fileName + FILE_TYPE + fileType);
    
    try
    {
      Vector args = new Vector();
      
      args.addElement(email);
      args.addElement(fileName);
      args.addElement(fileType);
      TRACER.log(BEFORE_M_CLIENT_EXECUTE);
      String downloadString = (String)this.xmlRpcClient.execute("IBISHandler.downloadFile", args);
      TRACER.log(M_CLIENT_EXECUTE_OK);
      IBISFileCompressor.decodeWithDecompression(downloadString ,outputMessageStream);
      downloadString = null; 
    }
    catch (Exception ex)
    {
      throw new VelnonexException("", ex);
    }
  }
  
  
  /**
   * Downloads an uncompressed file and writes it to the given stream, which is closed afterwards.
   * 
   * @param email  The user that executes this request.
   * @param fileName The name of the file.
   * @param fileType The type/category of the object
   * @param outputMessageStream The stream to be written
   * @throws VelnonexException
   * 
   */
  @Override
  public void downloadFileUncompressed(String email, 
                                          String fileName, 
                                          String fileType, 
                                          OutputStream outputMessageStream) throws VelnonexException 
  {
    TRACER.log("downloadFileUncompressed --> email = " + email + FILE_NAME +fileName + FILE_TYPE + fileType);
    
    try
    {
      Vector args = new Vector();
      args.addElement(email);
      args.addElement(fileName);
      args.addElement(fileType);

      TRACER.log(BEFORE_M_CLIENT_EXECUTE);
      
      // The response is plain text. It is written in the server encoding, and the caller's stream
      // is closed afterwards.
      String downloadString = (String)this.xmlRpcClient.execute("IBISHandler.downloadFileUncompressed", args);
      TRACER.log(M_CLIENT_EXECUTE_OK);

      writeResultStringToOutputStream(outputMessageStream, downloadString);
      downloadString = null;   
    }
    catch (Exception ex)
    {
      throw new VelnonexException("", ex);
    }
  }
  
  /**
   * Sets the value of a property of the IBIS Server.
   * 
   * @param email The userId of the user executing this command.
   * @param propertyName the name of the property
   * @param propertyValue the value of the property
   * @throws VelnonexException 
   * 
   */
  @Override
  public void setIBISProperty(String email,
                              String propertyName, 
                              String propertyValue) throws VelnonexException
  {
    TRACER.log("setIBISProperty --> email = " + email + " --- propertyName = " + propertyName + " --- propertyValue = " + propertyValue);
    
    try
    {
      Vector args = new Vector();
      
      args.addElement(email);
      args.addElement(propertyName);
      args.addElement(propertyValue);
      this.xmlRpcClient.execute("IBISHandler.setIBISProperty", args);
    }
    catch (Exception ex)
    {
      throw new VelnonexException("", ex);
    }
  }

  /**
   * gets the value of a property of the IBIS Server.
   * 
   * @param email The userId of the user executing this command.
   * @param propertyName the name of the property
   * @throws VelnonexException 
   * 
   */
  @Override
  public String getIBISProperty(String email,
                            String propertyName) throws VelnonexException
  {
    TRACER.log("getIBISProperty --> email = " + email + " --- propertyName = " + propertyName);
    
    try
    {
      Vector args = new Vector();
      
      args.addElement(email);
      args.addElement(propertyName);
      // A response that is not a String fails the cast and is reported as VelnonexException.
      return (String)this.xmlRpcClient.execute("IBISHandler.getIBISProperty", args);
    }
    catch (Exception ex)
    {
      throw new VelnonexException("", ex);
    }
  }
  
  /**
   * Creates a new object with the given name and type.
   * 
   * @param user The userId of the user executing this command.
   * @param objectName The name of the object to be created.
   * @param objectType The object type of the object to be created.
   * @param dataXMLString The string representation of the object to be created.
   * @throws VelnonexException 
   */
  @Override
  public void createObject(String user,
                          String objectName, 
                          String objectType, 
                          String dataXMLString) throws VelnonexException {
    TRACER.log("createObject");
    
    try
    {
      Vector args = new Vector();
      args.addElement(user);
      args.addElement(objectName);
      args.addElement(objectType);
      args.addElement(dataXMLString);
      
      this.xmlRpcClient.execute("IBISHandler.createObject", args);
    }
    catch (Exception ex)
    {
      throw new VelnonexException("", ex);
    }
  }
  
  /**
   * Deletes an object with the given name and type.
   * 
   * @param user The userId of the user executing this command.
   * @param objectName The name of the object to be deleted.
   * @param objectType The object type of the object to be deleted.
   * @throws VelnonexException 
   */
  @Override
  public void deleteObject(String user,
                          String objectName, 
                          String objectType) throws VelnonexException 
  {
    TRACER.log("deleteObject");
    
    try
    {
      Vector args = new Vector();
      args.addElement(user);
      args.addElement(objectName);
      args.addElement(objectType);
      
      this.xmlRpcClient.execute("IBISHandler.deleteObject", args);
    }
    catch (Exception ex)
    {
      throw new VelnonexException("", ex);
    }
  }
  
  /**
   * Modifies an object with the given name and type.
   * 
   * @param user The userId of the user executing this command.
   * @param objectName The name of the object to be modified.
   * @param objectType The object type of the object to be modified.
   * @param newObjectName The new name of the object.
   * @param dataXMLString The string representation of the object to be modified.
   * @throws VelnonexException 
   */
  @Override
  public void modifyObject(String user,
                          String objectName, 
                          String objectType, 
                          String newObjectName, 
                          String dataXMLString) throws VelnonexException 
  {
    TRACER.log("modifyObject");
    
    try
    {
      Vector args = new Vector();
      args.addElement(user);
      args.addElement(objectName);
      args.addElement(objectType);
      args.addElement(newObjectName);
      args.addElement(dataXMLString);
      
      this.xmlRpcClient.execute("IBISHandler.modifyObject", args);
    }
    catch (Exception ex)
    {
      throw new VelnonexException("", ex);
    }
  }

  /**
   * Returns an object with the given name and type.
   * 
   * @param user The userId of the user executing this command.
   * @param objectName The name of the object.
   * @param objectType The object type of the object.
   * @throws VelnonexException 
   */
  @Override
  public String getObject(String user,
                          String objectName, 
                          String objectType) throws VelnonexException 
  {
    TRACER.debug("getObject(user=" + user + ", objectName=" + objectName + ", objectType=" + objectType + ")");
    String returnS = null;
    
    try
    {
      Vector args = new Vector();
      args.addElement(user);
      args.addElement(objectName);
      args.addElement(objectType);
      
      returnS = (String)this.xmlRpcClient.execute("IBISHandler.getObject", args);
    }
    catch (Exception ex)
    {
      throw new VelnonexException("", ex);
    }
    
    return returnS;

  }

  /**
   * Returns an object list with the given name and type.
   * 
   * @param user The userId of the user executing this command.
   * @param objectName The name of the object.
   * @param objectType The object type of the object.
   * @throws VelnonexException
   */
  @Override
  public Vector getObjectList(String user,
                          String objectName, 
                          String objectType) throws VelnonexException 
{
  TRACER.log("getObjectList");
  
    Vector returnV = null;
  
  try
  {
    Vector args = new Vector();
    args.addElement(user);
    args.addElement(objectName);
    args.addElement(objectType);
    
    returnV = (Vector)this.xmlRpcClient.execute("IBISHandler.getObjectList", args);
  }
  catch (Exception ex)
  {
    throw new VelnonexException("", ex);
  }
  
  return returnV;
}

  /**
   * Returns a decompressed object list with the given name and type.
   * 
   * @param user The userId of the user executing this command.
   * @param objectName The name of the object.
   * @param objectType The object type of the object.
   * @throws VelnonexException
   */
  @Override
  public Vector getObjectListCompressed(String user,
                          String objectName, 
                          String objectType) throws VelnonexException 
  {
    TRACER.log("getObjectListCompressed");
    
    Vector returnV = new Vector();
    
    try
    {
      Vector args = new Vector();
      args.addElement(user);
      args.addElement(objectName);
      args.addElement(objectType);
      
      Vector result = (Vector)this.xmlRpcClient.execute("IBISHandler.getObjectListCompressed", args);
      
      for (int outputCnt = 0; outputCnt < result.size(); outputCnt++)
      {
        // Each entry is decoded and decompressed to a String. The result keeps the server's order
        // and is empty, not null, when the server returns an empty list.
        returnV.add(IBISFileCompressor.decodeWithDecompression((String)result.elementAt(outputCnt)));
      }
    }
    catch (Exception ex)
    {
      throw new VelnonexException("", ex);
    }
    
    return returnV;
  }
  
  /**
   * Simple method to write a given resulting output string to the given
   * outputstream and close it. The string will be written in the server encoding.
   * @param outputMessageStream the outputstream to write the result string to
   * @param outputString the result string
   * @throws IOException
   */
  private void writeResultStringToOutputStream(OutputStream outputMessageStream,
                                               String outputString) throws IOException
  {
    TRACER.log("writeResultStringToOutputStream");
    
    // Uses the server encoding, the same one getInputStreamAsString reads with, so text sent and
    // received by the uncompressed methods is converted the same way in both directions.
    outputMessageStream.write(outputString.getBytes(ServerConfiguration.getServerEncoding()));
    outputMessageStream.flush();
    // The stream is closed here even though the caller supplied it, so nothing more can be written
    // to it after this method returns.
    outputMessageStream.close();
    
    TRACER.log("writeResultStringToOutputStream finished");
  }
  
  /*
   * Returns an InputStream as String
   */
  private String getInputStreamAsString(InputStream inputMessageStream) throws Exception
  {
    TRACER.log("getInputStreamAsString");
    
    // Reads the whole stream into memory as a single string in the server encoding.
    return IBISFileHandler.readStreamAsString(inputMessageStream,
      ServerConfiguration.getServerEncoding());
  }
  
  
}
