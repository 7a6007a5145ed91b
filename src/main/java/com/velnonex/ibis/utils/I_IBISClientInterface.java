/*
 * Declares the operations a thin client performs against the Integration Server, each reporting
 * failure through VelnonexException. The login variants return a String, and most other operations
 * take a session id string as their first argument. Files and messages travel through streams
 * supplied by the caller: uploads read from an InputStream, while downloads and conversions write
 * to OutputStreams, with separate uncompressed variants. Objects are handled generically by object
 * class and id, and the String constants hold fixed action and object-type names. Being interface
 * fields, all constants are implicitly public, static and final, whatever modifiers they carry.
 */
package com.velnonex.ibis.utils;

import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Interface for Thin-Client (real or virtual)
 *
 *
 */
public interface I_IBISClientInterface {
  // getModule object type action is to get module from IServer
  /** object Type Module */
  final String OBJECT_TYPE_MODULE = "getModule";
  // getWorkflow object type action is to get Workflow properties (w/o Treemap) from IServer
  /** object Type Workflow */
  final String OBJECT_TYPE_WORKFLOW = "getWorkflow";
  // object type action is to chech Workflow properties (w/o Treemap) from IServer
  /**  object Type Workflow Exists */
  final String OBJECT_TYPE_WFEXISTS = "CheckIfWorkflowExists";

  /** Info, where the User is, who is using the Module */
  public final String GET_USER_WHERE_MODULE_EXISTS = "GetUserWhereModuleExists";
  /**
   * Workflow counterpart of GET_USER_WHERE_MODULE_EXISTS; the two values differ only in the object
   * word, so callers must pick the one that matches the object they are asking about.
   */
  public final String GET_USER_WHERE_WF_EXISTS = "GetUserWhereWorkflowExists";
  /** get Module for a specific User (no check if locked is performed) */
  final String GET_MODULE_F0R_USER = "getModuleForUser";
  /**
   * Workflow counterpart of GET_MODULE_F0R_USER, following the same naming as the getModule and
   * getWorkflow pair above; constant name and value must be kept in step if either is changed.
   */
  final String GET_WORKFLOW_F0R_USER = "getWorkflowForUser";

  /** get gloabl IBIS Variable groupId:key */
  final String GET_GLOBALVARIABLE = "getGlobalVariable";
  /**  object Type Variable Exists */
  final String OBJECT_TYPE_VARIABLE_EXISTS = "CheckIfVariableExists";
  /** object Type Workflow/Module Exists in IServer */
  final String OBJECT_TYPE_WF_MODULE_EXISTS_IS = "CheckIfWorkflowModuleExistsIS";

    /**
    * @param pUser
    * @param pPassword
    * @return String
    */
  public abstract String loginUser(String pUser, String pPassword) throws VelnonexException;

  /**
   * Login for the command line interface, without a client version.
   * @param userName
   * @param password
   * @return
   * @throws VelnonexException
   */
  public abstract String loginUserCli(String userName, String password) throws VelnonexException;

  /** Login with the given client version. */
  public abstract String loginUserWithVersion(String pUser, String pPassword, String pClientVersion) throws VelnonexException;
    /**
    * @param pSessionId
    */
  public abstract void logoutUser(String pSessionId) throws VelnonexException;

  /**
  * Sets IBIS properties.
  * @param pSessionId
  * @param pPropertyName
  * @param pPropertyValue
   * @exception VelnonexException
  */
  public abstract void setIBISProperty(String pSessionId, String pPropertyName, String pPropertyValue) throws VelnonexException;

  /**
  * Gets IBIS properties.
  * @param pSessionId
  * @param pPropertyName
  * @return IBIS property
   * @exception VelnonexException
  */
  public abstract String getIBISProperty(String pSessionId, String pPropertyName) throws VelnonexException;

      /**
      * Upload file to Integration Server
      * @param pSessionId
      * @param pWorkflowName
      * @param pModuleName
      * @param pFileType
      * @param pFileName
      * @param pFileContent
    * @exception VelnonexException
      */
  public abstract void uploadFileToWorkflow(String pSessionId, String pWorkflowName, String pModuleName, String pFileType,
                               String pFileName, InputStream pFileContent) throws VelnonexException;

    /**
    * Upload file to Integration Server
    * @param pSessionId
    * @param pFileType
    * @param pFileName
    * @param pFileContent
   * @exception VelnonexException
    */
  public abstract void uploadFile(String pSessionId, String pFileType, String pFileName, InputStream pFileContent) throws VelnonexException;

  /**
   * Upload file to Integration Server (uncompressed)
   * @param pSessionId
   * @param pFileType
   * @param pFileName
   * @param pFileContent
   * @throws VelnonexException
   */
  public abstract void uploadFileUncompressed(String pSessionId, String pFileType, String pFileName, InputStream pFileContent) throws VelnonexException;

  /**
   * Rollback License File in Integration Server
   * @param pSessionId
   * @param pFileType
   * @param pFileName
   * @throws VelnonexException
   */
  public abstract void rollbackLicenseFile(String pSessionId, String pFileType, String pFileName) throws VelnonexException;

  /**
  * Download file from Integration Server
  * @param pSessionId
  * @param pWorkflowName
  * @param pModuleName
  * @param pFileType
  * @param pFileName
  * @param pFileContent
  * @exception VelnonexException
  */
  public abstract void downloadFileFromWorkflow(String pSessionId, String pWorkflowName, String pModuleName, String pFileType,
                               String pFileName, OutputStream pFileContent) throws VelnonexException;
  /**
  * Download file from Integration Server
  * @param sessionId
  * @param fileType
  * @param fileName
  * @param fileContent
  * @exception VelnonexException
  */
  public abstract void downloadFile(String sessionId, String fileType, String fileName, OutputStream fileContent) throws VelnonexException;
  
  /**
   * Uncompressed counterpart of downloadFile, taking the same session id, file type, file name and
   * destination stream, just as uploadFileUncompressed pairs with uploadFile for the upload
   * direction.
   */
  public abstract void downloadFileUncompressed(String sessionId, String fileType, String fileName, OutputStream fileContent) throws VelnonexException;

  /**
  * Process Message on Integration Server.
  * @param pSessionId
  * @param pWorkflowName
  * @param pRequestId
  * @param pInputStreams
  * @param pOutputStreams
  * @exception VelnonexException
  */
  public abstract void processMessage(String pSessionId, String pWorkflowName, String pRequestId, InputStream[] pInputStreams, OutputStream[] pOutputStreams) throws VelnonexException;

  /**
  * Process Message on Integration Server.
  * @param pSessionId
  * @param pWorkflowName
  * @param pRequestId
  * @param inputStreams
  * @param outputStreams
  * @param ibisProps - user defined Dialogue Response
  * @exception VelnonexException
  */
  public abstract void processMessage(String pSessionId, String pWorkflowName, String pRequestId, InputStream[] inputStreams,
          OutputStream[] outputStreams, IBISPluginPropertyHandler ibisProps) throws VelnonexException;

  /**
  * Convert Message on Integration Server.
  * @param pSessionId
  * @param inputStreams
  * @param outputStreams
  * @exception VelnonexException
  */
  public abstract void convertMessage(String pSessionId, InputStream[] inputStreams, OutputStream[] outputStreams) throws VelnonexException;

  /**
  * Convert Message on Integration Server.
  * @param pSessionId
  * @param inputStreams
  * @param outputStreams
  * @param ibisProps
  * @exception VelnonexException
  */
  public abstract void convertMessage(String pSessionId, InputStream[] inputStreams, OutputStream[] outputStreams, IBISPluginPropertyHandler ibisProps) throws VelnonexException;
  
  /**
   * Uncompressed counterpart of the three-argument convertMessage: the same session id and stream
   * arrays, and no IBISPluginPropertyHandler, so no extra properties can be passed with it.
   */
  public abstract void convertMessageUncompressed(String pSessionId, InputStream[] inputStreams, OutputStream[] outputStreams) throws VelnonexException;

  /**
  * Convert Message on Integration Server.
  * @param pSessionId
  * @param pWorkflowName
  * @param requestId
  * @param inputStreams
  * @param outputStreams
  * @exception VelnonexException
  */
  public abstract void convertMessage(String pSessionId, String pWorkflowName, String requestId,
      InputStream[] inputStreams, OutputStream[] outputStreams) throws VelnonexException;
  /**
  * Test Workflow on Integration Server.
  * @param pSessionId
  * @param pWorkflowName
  * @param pRequestId
  * @param pInputStream
  * @param pIbisProps
  * @return vector
  * @exception VelnonexException
  */
  public abstract Vector testWorkflow(String pSessionId, String pWorkflowName, String pRequestId, InputStream pInputStream, IBISPropertyHandler pIbisProps) throws VelnonexException;

  /**
  * Test connection to another Integration Server.
  * @param pHost IS host name or IP
  * @param pPort IS port number
   * @param pSessionId
   * @exception VelnonexException it there is no connection
  */
  public abstract void testConnection(String pHost, String pPort, String pSessionId) throws VelnonexException;

  /**
   * get the list of users
   * @param pSessionId
   * @return vector of IBISUserEntities
   * @exception VelnonexException
   */
  public abstract Vector getUserList(String pSessionId) throws VelnonexException;

  /**
   * get the user specified by session id
   * @param pSessionId
   * @return IBISUserEntity object
   * @exception VelnonexException
   */
  public abstract IBISUserEntity getUser(String pSessionId)  throws VelnonexException;

  /**
   * set the given user
   * @param pIBISUserEntity
   * @exception VelnonexException
   */
  public abstract void setUser(IBISUserEntity pIBISUserEntity)  throws VelnonexException;

  /**
   * Set the password for given userId.
   * @param pSessionId
   * @param pUserId
   * @param pPassword
   * @exception VelnonexException
   */
  public abstract void setNewPasswordForOtherUser(String pSessionId, String pUserId, String pPassword)  throws VelnonexException;

  /**
   * Set the password for current user .
   * @param pSessionId
   * @param pUserId
   * @param pOldPassword
   * @param pNewPassword
   * @exception VelnonexException
   */
  public abstract void setNewPassword(String pSessionId, String pUserId, String pOldPassword, String pNewPassword)  throws VelnonexException;

  /**
   * returns the list of InputMessageTypes (without output connectors) in this workflow model
   * @param pSessionId
   * @param pWorkflowName
   * @return vector of message types
   * @exception VelnonexException
   */
  public abstract Vector getInputMessageTypes(String pSessionId, String pWorkflowName) throws VelnonexException;

  /**
   * returns the list of OutputMessageTypes in this workflow model (without input connectors)
   * @param pSessionId
   * @param pWorkflowName
   * @return vector of message types
   * @exception VelnonexException
   */
  public abstract Vector getOutputMessageTypes(String pSessionId, String pWorkflowName) throws VelnonexException;

  /**
   * createObject
   * @param pSessionId
   * @param pObjectClass
   * @param pObjectId
   * @param pExtra
   * @exception VelnonexException
   */
  public abstract void createObject(String pSessionId,
                                    String pObjectClass,
                                    String pObjectId,
                                    String pExtra) throws VelnonexException;

  /**
   * deleteObject
   * @param pSessionId
   * @param pObjectClass
   * @param pObjectId
   * @exception VelnonexException
   */
  public abstract void deleteObject(String pSessionId,
                          String pObjectClass,
                          String pObjectId) throws VelnonexException;

  /**
   * modifyObject
   * @param pSessionId
   * @param pObjectClass
   * @param pObjectId
   * @param pExtra
   * @param pNewObjectId
   * @exception VelnonexException
   */
  public abstract void modifyObject(String pSessionId,
                          String pObjectClass,
                          String pObjectId,
                          String pExtra,
                          String pNewObjectId) throws VelnonexException;

  /**
   * getObject
   * @param pSessionId
   * @param pObjectClass
   * @param pObjectId
   * @return object as string
   * @exception VelnonexException
   */
  public abstract String getObject(String pSessionId,
                          String pObjectClass,
                          String pObjectId) throws VelnonexException;

  /**
   * getObjectList with filter
   * @param pSessionId
   * @param pObjectClass
   * @param pObjectFilter
   * @return vector
   * @exception VelnonexException
   */
  public abstract Vector getObjectList(String pSessionId,
                                      String pObjectClass,
                                      String pObjectFilter) throws VelnonexException;
  
  /**
   * getObjectListCompressed
   * compressed variant of getObjectList
   * @param sessionId
   * @param objectClass
   * @param objectFilter
   * @return
   * @throws VelnonexException
   */
  public abstract Vector getObjectListCompressed(String sessionId, String objectClass, String objectFilter) throws VelnonexException;

  
}
