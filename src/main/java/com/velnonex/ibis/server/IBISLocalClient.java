/*
 * Adapts the client interface to an in-process IBISInterfaceHandler, so each call goes straight to
 * the handler instead of over a connection. Stream-based methods read input streams fully into
 * byte arrays before calling the handler, and write the returned byte arrays to the caller's
 * output streams. An IOException from this copying is wrapped in a VelnonexException with the
 * message "IError". Operations the handler does not back throw KEY_OPERATION_NOT_SUPPORTED. The
 * short uploadFile and downloadFile overloads forward to the public six-argument forms with null
 * workflow and connector names.
 */
package com.velnonex.ibis.server;

import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

/**
 * local client that calls the interface handler directly
 */



public class IBISLocalClient implements I_IBISClientInterface
{

  /**
   * Error message if the operation is not supported by the local client
   */
  public static final String KEY_OPERATION_NOT_SUPPORTED = "Operation not supported by local client!";

  /**
   * Created once in the constructor and used by every delegating method, so any state the handler
   * keeps is shared by all calls made through this client.
   */
  private final IBISInterfaceHandler client;

  /**
   * creates a new local ibis client
   */
  public IBISLocalClient()
  {
    client = new IBISInterfaceHandler();
  }

  @Override
  public String loginUser(String userName, String password) throws com.velnonex.ibis.utils.VelnonexException
  {
    // The handler returns a numeric user ID, which is passed back as its decimal string; for
    // example 42 becomes "42".
    long userID = client.loginUser(userName, password);
    return String.valueOf(userID);
  }

  @Override
  public String loginUserCli(String email, String password) throws VelnonexException
  {
    return null;
  }

  @Override
  public String loginUserWithVersion(String userName, String password, String version) throws com.velnonex.ibis.utils.VelnonexException
  {
    // Same conversion as loginUser, with the client version passed through to the handler.
    long userID = client.loginUserWithVersion(userName, password, version);
    return String.valueOf(userID);
  }

  @Override
  public void logoutUser(String userName) throws com.velnonex.ibis.utils.VelnonexException
  {
    client.logoutUser(userName);
  }

  @Override
  public void setIBISProperty(String userName, String propertyName, String propertyValue) throws com.velnonex.ibis.utils.VelnonexException
  {
    client.setIBISProperty(userName, propertyName, propertyValue);
  }

  @Override
  public String getIBISProperty(String userName, String propertyName) throws com.velnonex.ibis.utils.VelnonexException
  {
    return client.getIBISProperty(userName, propertyName);
  }

  @Override
  public void uploadFileToWorkflow(String userName, String workflowName, String connectorName, String fileName, String fileType, InputStream inputMessageStream) throws com.velnonex.ibis.utils.VelnonexException
  {
    // This four-name variant is rejected, but the public six-argument uploadFile takes workflow
    // and connector names and does reach the handler.
    throw new VelnonexException(KEY_OPERATION_NOT_SUPPORTED);
  }

  @Override
  public void uploadFile(String userName, String fileName, String fileType, InputStream inputMessageStream) throws com.velnonex.ibis.utils.VelnonexException
  {
    // Forwards with null workflow and connector names, so the handler receives a plain file upload
    // with no workflow context.
    uploadFile(userName, null, null, fileName, fileType, inputMessageStream);
  }

  /**
   * uploads the InputStream to the server
   * 
   * @param userName
   * @param workflowName
   * @param connectorName
   * @param fileName
   * @param fileType
   * @param inputMessageStream
   * @throws VelnonexException
   */
  public void uploadFile(String userName, String workflowName, String connectorName, String fileName, String fileType, InputStream inputMessageStream) throws com.velnonex.ibis.utils.VelnonexException
  {
    try
    {
      // The whole stream is buffered in memory because the handler takes a byte array, so a large
      // file costs its full size in heap. Read errors are wrapped in VelnonexException.
      byte[] content = convertToByteArray(inputMessageStream);
      client.uploadFile(userName, workflowName, connectorName, fileName, fileType, content);
    }
    catch (IOException e)
    {
      // The IOException is kept as the cause, so the read failure stays visible to the caller.
      throw new VelnonexException("IError", e);
    }

  }

  @Override
  public void uploadFileUncompressed(String userName, String fileName, String fileType, InputStream inputMessageStream) throws com.velnonex.ibis.utils.VelnonexException
  {
    throw new VelnonexException(KEY_OPERATION_NOT_SUPPORTED);
  }

  @Override
  public void rollbackLicenseFile(String userName, String fileName, String fileType) throws com.velnonex.ibis.utils.VelnonexException
  {
    throw new VelnonexException(KEY_OPERATION_NOT_SUPPORTED);
  }

  @Override
  public void downloadFileFromWorkflow(String userName, String workflowName, String connectorName, String fileName, String fileType, OutputStream outputMessageStream) throws com.velnonex.ibis.utils.VelnonexException
  {
    throw new VelnonexException(KEY_OPERATION_NOT_SUPPORTED);
  }

  @Override
  public void downloadFile(String userName, String fileName, String fileType, OutputStream outputMessageStream) throws com.velnonex.ibis.utils.VelnonexException
  {
    // Like uploadFile, forwards with null workflow and connector names.
    downloadFile(userName, null, null, fileName, fileType, outputMessageStream);
  }

  /**
   * downloads the file from the server and writes it to the given OutputStream
   * @param userName
   * @param workflowName
   * @param connectorName
   * @param fileName
   * @param fileType
   * @param outputMessageStream
   * @throws VelnonexException
   */
  public void downloadFile(String userName, String workflowName, String connectorName, String fileName, String fileType, OutputStream outputMessageStream) throws com.velnonex.ibis.utils.VelnonexException
  {
    try
    {
      // The handler returns the whole file as one array, so the full file is held in memory before
      // anything is written.
      byte[] content = client.downloadFile(userName, workflowName, connectorName, fileName, fileType);
      outputMessageStream.write(content);
    }
    catch (IOException e)
    {
      throw new VelnonexException("IError", e);
    }
    finally
    {
      // Flushing in finally pushes out whatever was written even when write fails. The quiet flush
      // cannot replace the original exception. The stream is only flushed, not closed, so the
      // caller keeps ownership of it.
      flushQuietly(outputMessageStream);
    }
  }

  @Override
  public void downloadFileUncompressed(String userName, String fileName, String fileType, OutputStream outputMessageStream) throws com.velnonex.ibis.utils.VelnonexException
  {
    throw new VelnonexException(KEY_OPERATION_NOT_SUPPORTED);
  }

  @SuppressWarnings("deprecation")
  @Override
  public void processMessage(String userName, String workflowName, String connectorName, InputStream[] inputMessageStreams, OutputStream[] outputMessageStreams) throws com.velnonex.ibis.utils.VelnonexException
  {
    // Only the overload that also takes a variables handler is supported.
    throw new VelnonexException(KEY_OPERATION_NOT_SUPPORTED);
  }

  @Override
  public void processMessage(String userName, String workflowName, String connectorName, InputStream[] inputMessageStreams, OutputStream[] outputMessageStreams, IBISPluginPropertyHandler variables) throws com.velnonex.ibis.utils.VelnonexException
  {
    try
    {
      // Only the first stream of each array is used and any further streams are ignored. An empty
      // array throws ArrayIndexOutOfBoundsException, which this catch does not wrap.
      byte[] content = convertToByteArray(inputMessageStreams[0]);
      // The handler writes its output straight into the caller's first output stream. The
      // variables are passed as their saveToString form, so a null variables argument throws
      // NullPointerException.
      client.processMessage(userName, workflowName, connectorName, content, outputMessageStreams[0], variables.saveToString());
    }
    catch (IOException e)
    {
      throw new VelnonexException("IError", e);
    }

  }

  @SuppressWarnings("deprecation")
  @Override
  public void convertMessage(String userName, InputStream[] inputMessageStreams, OutputStream[] outputMessageStreams) throws com.velnonex.ibis.utils.VelnonexException
  {
    throw new VelnonexException(KEY_OPERATION_NOT_SUPPORTED);
  }

  @Override
  public void convertMessage(String userName, InputStream[] inputMessageStreams, OutputStream[] outputMessageStreams, IBISPluginPropertyHandler variables) throws com.velnonex.ibis.utils.VelnonexException
  {
    try
    {
      byte[] content = convertToByteArray(inputMessageStreams[0]);
      // The handler returns the converted message as a byte array, which is then copied into the
      // first output stream.
      byte[] result = client.convertMessage(userName, content, variables.saveToString());
      outputMessageStreams[0].write(result);
      // Unlike downloadFile, this flush is not in a finally block and is not quiet, so a flush
      // failure is wrapped as "IError" like a write failure.
      outputMessageStreams[0].flush();
    }
    catch (IOException e)
    {
      throw new VelnonexException("IError", e);
    }

  }

  @SuppressWarnings("deprecation")
  @Override
  public void convertMessageUncompressed(String userName, InputStream[] inputMessageStreams, OutputStream[] outputMessageStreams) throws com.velnonex.ibis.utils.VelnonexException
  {
    throw new VelnonexException(KEY_OPERATION_NOT_SUPPORTED);
  }

  @SuppressWarnings("deprecation")
  @Override
  public void convertMessage(String userName, String inputMessageType, String outputMessageType, InputStream[] inputMessageStreams, OutputStream[] outputMessageStreams) throws com.velnonex.ibis.utils.VelnonexException
  {
    throw new VelnonexException(KEY_OPERATION_NOT_SUPPORTED);
  }

  @Override
  public Vector testWorkflow(String userName, String workflowName, String workflowAsXMLString, InputStream inputMessageStream, IBISPropertyHandler variables) throws com.velnonex.ibis.utils.VelnonexException
  {
    try
    {
      byte[] content = convertToByteArray(inputMessageStream);
      // The handler's Vector is returned as it stands. Only the input message is buffered; the
      // workflow XML is passed as a string.
      return client.testWorkflow(userName, workflowName, workflowAsXMLString, content, variables.saveToString());
    }
    catch (IOException e)
    {
      throw new VelnonexException("IError", e);
    }

  }

  @Override
  public void testConnection(String userName, String pluginName, String propertiesAsXMLString) throws com.velnonex.ibis.utils.VelnonexException
  {
    client.testConnection(userName, pluginName, propertiesAsXMLString);
  }

  @Override
  public Vector getUserList(String userName) throws com.velnonex.ibis.utils.VelnonexException
  {
    return client.getUserList(userName);
  }

  @Override
  public IBISUserEntity getUser(String userName) throws com.velnonex.ibis.utils.VelnonexException
  {
    return client.getUser(userName);
  }

  @Override
  public void setUser(IBISUserEntity user) throws com.velnonex.ibis.utils.VelnonexException
  {
    client.setUser(user);
  }

  @Override
  public void setNewPasswordForOtherUser(String executingUser, String userName, String newPassword) throws com.velnonex.ibis.utils.VelnonexException
  {
    client.setNewPasswordForOtherUser(executingUser, userName, newPassword);
  }

  @Override
  public void setNewPassword(String userName, String oldPassword, String newPassword1, String newPassword2) throws com.velnonex.ibis.utils.VelnonexException
  {
    client.setNewPassword(userName, oldPassword, newPassword1, newPassword2);
  }

  @Override
  public Vector getInputMessageTypes(String userName, String filter) throws com.velnonex.ibis.utils.VelnonexException
  {
    String[] result = client.getInputMessageTypes(userName, filter);
    // The handler's array becomes a new Vector in the same order. A null array makes Arrays.asList
    // throw NullPointerException.
    return new Vector(Arrays.asList(result));

  }

  @Override
  public Vector getOutputMessageTypes(String userName, String filter) throws com.velnonex.ibis.utils.VelnonexException
  {
    String[] result = client.getOutputMessageTypes(userName, filter);
    // Same array-to-Vector conversion as getInputMessageTypes.
    return new Vector(Arrays.asList(result));
  }

  @Override
  public void createObject(String userName, String objectName, String objectType, String dataXMLString) throws com.velnonex.ibis.utils.VelnonexException
  {
    client.createObject(userName, objectName, objectType, dataXMLString);
  }

  @Override
  public void deleteObject(String userName, String objectName, String objectType) throws com.velnonex.ibis.utils.VelnonexException
  {
    client.deleteObject(userName, objectName, objectType);
  }

  @Override
  public void modifyObject(String userName, String objectName, String objectType, String newObjectName, String dataXMLString) throws com.velnonex.ibis.utils.VelnonexException
  {
    client.modifyObject(userName, objectName, objectType, newObjectName, dataXMLString);
  }

  @Override
  public String getObject(String userName, String objectName, String objectType) throws com.velnonex.ibis.utils.VelnonexException
  {
    return client.getObject(userName, objectName, objectType);
  }

  @Override
  public Vector getObjectList(String userName, String objectName, String objectType) throws com.velnonex.ibis.utils.VelnonexException
  {
    return client.getObjectList(userName, objectName, objectType);
  }

  @Override
  public Vector getObjectListCompressed(String userName, String objectName, String objectType) throws com.velnonex.ibis.utils.VelnonexException
  {
    // Only the uncompressed getObjectList is delegated to the handler.
    throw new VelnonexException(KEY_OPERATION_NOT_SUPPORTED);
  }

  /**
   * reads the content of the given InputStream to a ByteArray
   * @param inputStream
   * @return the content of the given InputStream
   * @throws IOException
   */
  private byte[] convertToByteArray(InputStream inputStream) throws IOException
  {
    // Closing a ByteArrayOutputStream has no effect, so try-with-resources here only scopes the
    // buffer. The input stream is not closed by this method.
    try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream())
    {
      IBISPluginStreamUtils.readStream(inputStream, outputStream);
      // The buffer holds the entire stream, so the returned array is as large as the input.
      return outputStream.toByteArray();
    }
  }

  /**
   * Flushes the given {@link OutputStream} safely and quietly (ignores {@link IOException}s).
   * 
   * @param outputStream
   */
  private void flushQuietly(OutputStream outputStream)
  {
    // A null stream is skipped, so the finally block in downloadFile adds no exception of its own.
    if (outputStream != null)
    {
      try
      {
        outputStream.flush();
      }
      catch (IOException ex)
      {
        // ignore exception
      }
    }
  }
}
