package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Client implementation for a local server that calls the server engines
 * directly.
 * <p/>
 * For the stream handling methods, OutOfMemoryErrors are passed on as
 * VelnonexException with the message OUT_OF_MEMORYERROR. Where other
 * exceptions are caught, they are wrapped in an VelnonexException with the
 * message IERROR.
 */
public class IBISLocalServerClient
implements I_IBISClientInterface {

  static IBISTracer Tracer = IBISTracer.getTracer(IBISLocalServerClient.class);

  /**
   * This is the message of the VelnonexException thrown when reading or writing message data runs
   * out of memory. The OutOfMemoryError itself is not attached as the cause, so callers can only
   * recognise this case by comparing the message.
   */
  public static final String OUT_OF_MEMORYERROR = "OutOfMemoryError";

  /**
   * This is the message of the VelnonexException that wraps any other Exception caught in the stream
   * methods. The original exception is kept as the cause.
   */
  public static final String IERROR = "IError";

  /**
   * Default constructor
   */
  public IBISLocalServerClient() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("IBISLocalServerClient()");
    }
  }

  /**
   * The loginUser() method logs a user in.
   *
   * @param email    String
   * @param password String
   * @return String session token
   */
  @Override
  public String loginUser(String email, String password)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("loginUser(...)");
    }
    // The engine returns a numeric session token, which is sent back as its decimal text. For
    // example, 4711 becomes "4711".
    return new Long(IBISUserEngine.getInstance().loginUser(
        null, email, password)).toString();
  }

  @Override
  public String loginUserCli(String email, String password)
      throws VelnonexException {
    return null;
  }

  @Override
  public String loginUserWithVersion(
      String email, String password, String version)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("loginUserWithVersion(...)");
    }
    return new Long(IBISUserEngine.getInstance().loginUserWithVersion(
        null, email, password, version)).toString();
  }

  /**
   * The logoutUser() method logs a user off.
   *
   * @param email String
   */
  @Override
  public void logoutUser(String email)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("logoutUser(...)");
    }
    IBISUserEngine.getInstance()
        .logoutUser(email);
  }

  /**
   * Sets a standard property for the user.
   *
   * @param email         String
   * @param propertyName  String
   * @param propertyValue String
   */
  @Override
  public void setIBISProperty(String email, String propertyName,
                              String propertyValue)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("setIBISProperty(...)");
    }
    IBISController.getInstance().setIBISProperty(
        null, email, propertyName, propertyValue);
  }

  /**
   * gets a standard property
   *
   * @param email        String
   * @param propertyName String
   * @return String
   */
  @Override
  public String getIBISProperty(String email, String propertyName)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getIBISProperty(...)");
    }
    return IBISController.getInstance()
        .getIBISProperty(email, propertyName);
  }

  /**
   * Uploads a file to the given connector of a workflow.
   *
   * @param email              String
   * @param workflowName       String
   * @param connectorName      String
   * @param fileName           String
   * @param fileType           String
   * @param inputMessageStream InputStream with the file data
   * @throws VelnonexException
   */
  @Override
  public void uploadFileToWorkflow(
      String email,
      String workflowName, String connectorName, String fileName, String fileType,
      InputStream inputMessageStream)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("uploadFileToWorkflow(...)");
    }
    try {
      // The whole input stream is read into a byte array before the controller is called, so the
      // upload's memory use grows with the file size. Every Exception from reading or from the
      // controller is rewrapped under IERROR.
      IBISController.getInstance().uploadFile(
          email, workflowName, connectorName, fileName, fileType,
          IBISUtilsHandler.readStream(inputMessageStream).toByteArray());
    }
    catch (java.lang.OutOfMemoryError ex) {
      // OutOfMemoryError is an Error, not an Exception, so the catch below would not handle it. It
      // needs its own clause to reach the caller as an VelnonexException.
      throw new VelnonexException(OUT_OF_MEMORYERROR);
    }
    catch (Exception ex) {
      throw new VelnonexException(IERROR, ex);
    }
  }

  /**
   * Uploads a file to the server.
   *
   * @param email              String
   * @param fileName           String
   * @param fileType           String
   * @param inputMessageStream InputStream with the file data
   * @throws VelnonexException
   */
  @Override
  public void uploadFile(
      String email, String fileName, String fileType,
      InputStream inputMessageStream)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("uploadFile(...)");
    }
    try {
      // Null workflow and connector names make this a plain server upload rather than an upload to
      // a connector.
      IBISController.getInstance().uploadFile(
          email, null, null, fileName, fileType,
          IBISUtilsHandler.readStream(inputMessageStream).toByteArray());
    }
    catch (java.lang.OutOfMemoryError ex) {
      throw new VelnonexException(OUT_OF_MEMORYERROR);
    }
    catch (Exception ex) {
      throw new VelnonexException(IERROR, ex);
    }
  }

  @Override
  public void uploadFileUncompressed(
      String email, String fileName, String fileType,
      InputStream inputMessageStream)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("uploadFileUncompressed(...)");
    }
    try {
      // This is the same controller call as uploadFile. No compression step exists on this local
      // path, so both methods behave identically.
      IBISController.getInstance().uploadFile(
          email, null, null, fileName, fileType,
          IBISUtilsHandler.readStream(inputMessageStream).toByteArray());
    }
    catch (java.lang.OutOfMemoryError ex) {
      throw new VelnonexException(OUT_OF_MEMORYERROR);
    }
    catch (Exception ex) {
      throw new VelnonexException(IERROR, ex);
    }
  }

  @Override
  public void rollbackLicenseFile(
      String email, String fileName, String fileType)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("rollbackLicenseFile(...)");
    }
    // The stream-style error mapping applies here too, although no stream is involved.
    try {
      IBISController.getInstance()
          .rollbackLicenseFile(email, fileName, fileType);
    }
    catch (java.lang.OutOfMemoryError ex) {
      throw new VelnonexException(OUT_OF_MEMORYERROR);
    }
    catch (Exception ex) {
      throw new VelnonexException(IERROR, ex);
    }
  }


  /**
   * Downloads a file from the given connector of a workflow.
   *
   * @param email               String
   * @param workflowName        String
   * @param connectorName       String
   * @param fileName            String
   * @param fileType            String
   * @param outputMessageStream OutputStream the file data is written to
   * @throws VelnonexException
   */
  @Override
  public void downloadFileFromWorkflow(
      String email,
      String workflowName, String connectorName, String fileName, String fileType,
      OutputStream outputMessageStream)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("downloadFileFromWorkflow(...)");
    }
    try {
      // Unlike the upload methods, this only converts OutOfMemoryError. Runtime exceptions from
      // the controller or from writing reach the caller unwrapped, not under IERROR. The whole
      // file is held in memory before it is written.
      IBISFileHandler.writeBytesToStream(outputMessageStream,
          IBISController.getInstance().downloadFile(
          email, workflowName, connectorName, fileName, fileType));
    }
    catch (java.lang.OutOfMemoryError ex) {
      throw new VelnonexException(OUT_OF_MEMORYERROR);
    }
  }

  /**
   * Downloads a file from the server
   *
   * @param email               String
   * @param fileName            String
   * @param fileType            String
   * @param outputMessageStream OutputStream the file data is written to
   * @throws VelnonexException
   */
  @Override
  public void downloadFile(
      String email, String fileName, String fileType,
      OutputStream outputMessageStream)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("downloadFile(...)");
    }
    try {
      IBISFileHandler.writeBytesToStream(outputMessageStream,
          IBISController.getInstance().downloadFile(
          email, null, null, fileName, fileType));
    }
    catch (java.lang.OutOfMemoryError ex) {
      throw new VelnonexException(OUT_OF_MEMORYERROR);
    }
  }

  @Override
  public void downloadFileUncompressed(
      String email, String fileName, String fileType,
      OutputStream outputMessageStream)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("downloadFileUncompressed(...)");
    }
    try {
      // This is identical to downloadFile. The local path has no compression to skip.
      IBISFileHandler.writeBytesToStream(outputMessageStream,
          IBISController.getInstance().downloadFile(
          email, null, null, fileName, fileType));
    }
    catch (java.lang.OutOfMemoryError ex) {
      throw new VelnonexException(OUT_OF_MEMORYERROR);
    }
  }

  /**
   * Sends a given message to the given connector of a workflow. The result
   * is written to the first output stream; further process output is written
   * to the second output stream, if one is given.
   *
   * @param email                String
   * @param workflowName         String
   * @param connectorName        String
   * @param streams              InputStream[]
   * @param outputMessageStreams OutputStream[]
   * @throws VelnonexException
   */
  @Override
  public void processMessage(
      String email,
      String workflowName, String connectorName,
      InputStream[] streams,
      OutputStream[] outputMessageStreams)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("processMessage(...)");
    }
    try {
      // This buffer collects the process output separately from the result, so the result can be
      // written first.
      ByteArrayOutputStream processOutputStream =
          new ByteArrayOutputStream();
      // Only streams[0] is read and only outputMessageStreams[0] receives the result. An empty
      // array throws ArrayIndexOutOfBoundsException, which ends up wrapped as IERROR.
      IBISFileHandler.writeBytesToStream(outputMessageStreams[0],
          IBISController.getInstance().processMessage(
          email, workflowName, connectorName,
          IBISUtilsHandler.readStream(streams[0]).toByteArray(), processOutputStream));
      // Process output is written only when some was produced and the caller supplied a non-null
      // second stream. Otherwise it is silently dropped.
      if ((processOutputStream.size() > 0)
          && (outputMessageStreams.length > 1)
          && (outputMessageStreams[1] != null)) {
        outputMessageStreams[1].write(processOutputStream.toByteArray());
      }
    }
    catch (java.lang.OutOfMemoryError ex) {
      throw new VelnonexException(OUT_OF_MEMORYERROR);
    }
    catch (Exception ex) {
      throw new VelnonexException(IERROR, ex);
    }
  }

  @Override
  public void processMessage(
      String email,
      String workflowName, String connectorName,
      InputStream[] streams,
      OutputStream[] outputMessageStreams, IBISPluginPropertyHandler variables)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("processMessage(...with variables...)");
    }
    try {
      ByteArrayOutputStream processOutputStream =
          new ByteArrayOutputStream();
      // The variables are serialised before the call. A null handler causes a NullPointerException
      // there, which is reported as IERROR, unlike the null handling in testWorkflow.
      IBISFileHandler.writeBytesToStream(outputMessageStreams[0],
          IBISController.getInstance().processMessage(
          email, workflowName, connectorName,
          IBISUtilsHandler.readStream(streams[0]).toByteArray(), processOutputStream,
          variables.saveToString()));
      if ((processOutputStream.size() > 0)
          && (outputMessageStreams.length > 1)
          && (outputMessageStreams[1] != null)) {
        outputMessageStreams[1].write(processOutputStream.toByteArray());
      }
    }
    catch (java.lang.OutOfMemoryError ex) {
      throw new VelnonexException(OUT_OF_MEMORYERROR);
    }
    catch (Exception ex) {
      throw new VelnonexException(IERROR, ex);
    }
  }

  /**
   * Converts message data from one format into another one
   *
   * @param email                String
   * @param streams              InputStream[]
   * @param outputMessageStreams OutputStream[]
   * @throws VelnonexException
   */
  @Override
  public void convertMessage(
      String email,
      InputStream[] streams,
      OutputStream[] outputMessageStreams)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("convertMessage(...)");
    }
    try {
      // Only the first input and output streams are used. Array indexing errors are wrapped as
      // IERROR.
      IBISFileHandler.writeBytesToStream(outputMessageStreams[0],
          IBISController.getInstance().convertMessage(
          email, IBISUtilsHandler.readStream(streams[0]).toByteArray()));
    }
    catch (java.lang.OutOfMemoryError ex) {
      throw new VelnonexException(OUT_OF_MEMORYERROR);
    }
    catch (Exception ex) {
      throw new VelnonexException(IERROR, ex);
    }
  }

  @Override
  public void convertMessage(
      String email,
      InputStream[] streams,
      OutputStream[] outputMessageStreams, IBISPluginPropertyHandler variables)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("convertMessage(...)");
    }
    try {
      IBISFileHandler.writeBytesToStream(outputMessageStreams[0],
          IBISController.getInstance().convertMessage(
          email, IBISUtilsHandler.readStream(streams[0]).toByteArray(), variables.saveToString()));
    }
    catch (java.lang.OutOfMemoryError ex) {
      throw new VelnonexException(OUT_OF_MEMORYERROR);
    }
    catch (Exception ex) {
      throw new VelnonexException(IERROR, ex);
    }
  }

  @Override
  public void convertMessageUncompressed(
      String email,
      InputStream[] streams,
      OutputStream[] outputMessageStreams)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("convertMessageUncompressed(...)");
    }
    try {
      // This makes the same controller call as the two-argument convertMessage. Nothing here
      // differs for "uncompressed".
      IBISFileHandler.writeBytesToStream(outputMessageStreams[0],
          IBISController.getInstance().convertMessage(
          email, IBISUtilsHandler.readStream(streams[0]).toByteArray()));
    }
    catch (java.lang.OutOfMemoryError ex) {
      throw new VelnonexException(OUT_OF_MEMORYERROR);
    }
    catch (Exception ex) {
      throw new VelnonexException(IERROR, ex);
    }
  }


  @Override
  public void convertMessage(
      String email, String inputMessageType,
      String outputMessageType,
      InputStream[] streams,
      OutputStream[] outputMessageStreams)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("convertMessage(...)");
    }
    // This delegates to the stream-only variant, so its error wrapping applies unchanged.
    this.convertMessage(
        email, streams, outputMessageStreams);
  }

  /**
   * Tests a workflow.
   *
   * @param email               String
   * @param workflowName        String
   * @param workflowAsXMLString String
   * @param inputMessage        InputStream
   * @param variables           IBISPropertyHandler, may be null
   * @return Vector
   * @throws VelnonexException
   */
  @Override
  public Vector testWorkflow(
      String email,
      String workflowName,
      String workflowAsXMLString,
      InputStream inputMessage,
      IBISPropertyHandler variables)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("testWorkflow(...)");
    }
    try {
      // A null handler is passed to the controller as an empty string rather than as null.
      String variablesAsString = "";
      if (variables != null) {
        variablesAsString = variables.saveToString();
      }
      // The input message is fully buffered in memory before the test runs.
      return IBISController.getInstance().testWorkflow(
          email, workflowName, workflowAsXMLString,
          IBISUtilsHandler.readStream(inputMessage).toByteArray(),
          variablesAsString);
    }
    catch (java.lang.OutOfMemoryError ex) {
      throw new VelnonexException(OUT_OF_MEMORYERROR);
    }
    catch (Exception ex) {
      throw new VelnonexException(IERROR, ex);
    }
  }

  /**
   * Tests a connection of a plugin
   *
   * @param email                 String
   * @param pluginName            String
   * @param propertiesAsXMLString String
   * @throws VelnonexException
   */
  @Override
  public void testConnection(
      String email,
      String pluginName,
      String propertiesAsXMLString)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("testConnection(...)");
    }
    IBISController.getInstance().testConnection(
        email, pluginName, propertiesAsXMLString);
  }

  /**
   * Method to get the users and groups for the user
   *
   * @param email String
   * @return Vector
   */
  @Override
  public Vector getUserList(String email)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getUserList(...)");
    }
    return IBISUserEngine.getInstance()
        .getUserAndGroupsListForUser(email);
  }

  /**
   * Method to get a user
   *
   * @param email String
   * @return IBISUserEntity
   */
  @Override
  public IBISUserEntity getUser(String email)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getUser(...)");
    }
    return IBISUserEngine.getInstance().getUserWithCheck(email);
  }

  /**
   * Method to set a user to the user store
   *
   * @param user IBISUserEntity
   */
  @Override
  public void setUser(IBISUserEntity user)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("setUser(...)");
    }
    IBISUserEngine.getInstance().setUser(user);
  }

  /**
   * Sets a new password for a given user.
   *
   * @param email        String
   * @param oldPassword  String
   * @param newPassword1 String
   * @param newPassword2 String
   * @throws VelnonexException
   */
  @Override
  public void setNewPassword(
      String email, String oldPassword, String newPassword1, String newPassword2)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("setNewPassword(...)");
    }
    IBISUserEngine.getInstance().setNewPassword(
        null, email, oldPassword, newPassword1, newPassword2);
  }

  /**
   * Sets a new password for another user.
   *
   * @param executingUser String
   * @param userName      String
   * @param newPassword   String
   * @throws VelnonexException
   */
  @Override
  public void setNewPasswordForOtherUser(
      String executingUser, String userName, String newPassword)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("setNewPasswordForOtherUser(...)");
    }
    IBISUserEngine.getInstance().setNewPasswordForOtherUser(
        executingUser, userName, newPassword);
  }

  /**
   * the getInputMessageTypes() method provides a list of all inputMessageTypes
   * for the given email
   *
   * @param email  String
   * @param filter String
   * @return Vector
   */
  @Override
  public Vector getInputMessageTypes(
      String email, String filter)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getInputMessageTypes(...)");
    }
    String[] stringArray = IBISController.getInstance().getInputMessageTypes(
        email, filter);
    // The Vector is sized to the array and keeps the controller's order. A null array from the
    // controller would throw a NullPointerException here, outside any wrapping.
    Vector stringV = new Vector(stringArray.length);
    for (int cnt = 0; cnt < stringArray.length; cnt++) {
      stringV.add(stringArray[cnt]);
    }
    return stringV;
  }

  /**
   * the getOutputMessageTypes() method provides a list of all outputMessageTypes.
   *
   * @param email  String
   * @param filter String
   * @return Vector
   * @throws VelnonexException
   */
  @Override
  public Vector getOutputMessageTypes(String email, String filter)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getOutputMessageTypes(...)");
    }
    String[] stringArray = IBISController.getInstance().getOutputMessageTypes(
        email, filter);
    // The Vector is sized to the array and keeps the controller's order. A null array from the
    // controller would throw a NullPointerException here.
    Vector stringV = new Vector(stringArray.length);
    for (int cnt = 0; cnt < stringArray.length; cnt++) {
      stringV.add(stringArray[cnt]);
    }
    return stringV;
  }

  @Override
  public void createObject(
      String user,
      String objectName,
      String objectType,
      String dataXMLString)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("createObject(...)");
    }
    IBISController.getInstance()
        .createObject(null, user, objectName, objectType, dataXMLString);
  }

  @Override
  public void deleteObject(String user, String objectName, String objectType)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("deleteObject(...)");
    }
    IBISController.getInstance()
        .deleteObject(null, user, objectName, objectType);
  }

  /**
   * modifies an object
   *
   * @param user          String
   * @param objectName    String
   * @param objectType    String
   * @param newObjectName String
   * @param dataXMLString String
   * @throws VelnonexException
   */
  @Override
  public void modifyObject(
      String user,
      String objectName, String objectType,
      String newObjectName, String dataXMLString)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("modifyObject(...)");
    }
    IBISController.getInstance()
        .modifyObject(null, user, objectName, objectType,
        newObjectName, dataXMLString);
  }

  @Override
  public String getObject(String user, String objectName, String objectType)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getObject(...)");
    }
    return IBISController.getInstance()
        .getObject(null, user, objectName, objectType);
  }

  @Override
  public Vector getObjectList(
      String user, String objectName, String objectType) throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getObjectList(...)");
    }
    return IBISController.getInstance()
        .getObjectList(null, user, objectName, objectType);
  }

  @Override
  public Vector getObjectListCompressed(
      String user, String objectName, String objectType) throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getObjectListCompressed(...)");
    }
    // This returns the same list as getObjectList. No compression happens on the local path.
    return IBISController.getInstance()
        .getObjectList(null, user, objectName, objectType);
  }
}
