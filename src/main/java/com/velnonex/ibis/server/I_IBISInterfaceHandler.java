package com.velnonex.ibis.server;

import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.OutputStream;
import java.util.Vector;

/**
 *  This is the interface for an IBIS Interface Handler
 *  All request are forwarded from the dispatcher. It is
 *  strongly recommended that the implementation of this
 *  class does not need to access IBISCore directly but
 *  get the needed parameters passed in by the dispatcher.
 *
 */
public interface I_IBISInterfaceHandler {

    /**
     * sets the IBISContext which can be used to access the IBIS Instance
     * where the request should be executed
     *
     * @param context
     */
    public void setContext(IBISContext context);

    /**
     * retrieves the IBISContext which is needed to access the IBIS Instance
     * where the request should be executed
     */
    public IBISContext getContext();

       /** Performs  user login request
      *  @param userName
      *  @param password
      *  @throws com.velnonex.ibis.utils.VelnonexException;
      *  @return session id
      */
    public long loginUser( String userName, String password) throws VelnonexException;

      /** Performs  cli user login request
      *  @param userName
      *  @param password
      *  @throws com.velnonex.ibis.utils.VelnonexException;
      *  @return session id
      */
    public long loginUserCli( String userName, String password) throws VelnonexException;

     /**
      * Takes the old and the new password and a file name, and returns nothing. Any failure is
      * raised as VelnonexException, as with the other requests of this handler.
      */
     public void rollbackLicenseFile( String oldPassword, String newPassword,String fileName) throws VelnonexException;

         /** Performs  user login request
         *  @param userName
         *  @param password
         *  @param timeout  in seconds
         *  @throws com.velnonex.ibis.utils.VelnonexException;
         *  @return session id
         */
       public long loginUserWithVersion( String userName, String password,String timeout) throws VelnonexException;

      /** Performs  user logout request
      *  @param sessionId
      *  @throws com.velnonex.ibis.utils.VelnonexException;
      */
    public void logoutUser( String sessionId) throws VelnonexException;

    /** Performs  message conversion request
    *  @param sessionId
    *  @param msg
    *  @param converterName
    *  @throws com.velnonex.ibis.utils.VelnonexException;
    */
    public byte[] convertMessage( String sessionId, byte[] msg, String converterName) throws VelnonexException;

     /** Performs  message processing request
    *  @param sessionId
    *  @param msg
    *  @param workflowName
    *  @throws com.velnonex.ibis.utils.VelnonexException;
    */
    public byte[] processMessage(String sessionId, String workflowName, String localProcessId, byte[] msg, OutputStream TraceOutputStream, String globalProcessId) throws VelnonexException;

    /** Performs  workflow testing request
    *  @param sessionId
    *  @param msg
    *  @param workflowName
    *  @throws com.velnonex.ibis.utils.VelnonexException;
    */
    public Vector testWorkflow(String sessionId, String workflowName, String localProcessId, byte[] msg, String processInfo) throws VelnonexException;

     /** Performs  connection testing request
    *  @param sessionId
    *  @param connectionName
    *  @param connectionType
    *  @throws com.velnonex.ibis.utils.VelnonexException;
    */
    public void testConnection(String sessionId, String connectionName, String connectionType) throws VelnonexException;

     /** Returns details for a user (except password)
    *  @param sessionId
    *  @throws com.velnonex.ibis.utils.VelnonexException;
    *  @return user entity
    */
    public IBISUserEntity getUser( String sessionId) throws VelnonexException;

     /** Changes user setting
    *  @param user
    *  @throws com.velnonex.ibis.utils.VelnonexException;
    */
    public void setUser(IBISUserEntity user) throws VelnonexException;

       /** Changes user password
      *  @param sessionId
      *  @param userName
      *  @param oldPassword
      *  @param newPassword
      *  @throws com.velnonex.ibis.utils.VelnonexException;
      */
     public void setNewPassword(String sessionId, String userName,String oldPassword, String newPassword) throws VelnonexException;


        /** Changes user password for other user
         *  @param admin
         *  @param userName
         *  @param password
         *  @throws com.velnonex.ibis.utils.VelnonexException;
         */
        public void setNewPasswordForOtherUser(String admin, String userName,String password) throws VelnonexException;

        /** Performs Email Existence  request
         *  @param email
         *  @throws com.velnonex.ibis.utils.VelnonexException;
         */
           public Boolean checkIfEmailExists(String email) throws VelnonexException;

        /** Returns a vector of users
       *  @param sessionId
       *  @throws com.velnonex.ibis.utils.VelnonexException;
       * @return list of user entities
       */
      public Vector getUserList(String sessionId) throws VelnonexException;

       /** Returns a List of available input message types
     *  @param sessionId
     *  @throws com.velnonex.ibis.utils.VelnonexException;
     * @return array of input types
     */
    public String[] getInputMessageTypes(String sessionId, String name) throws VelnonexException;

    /** Returns a List of available output message types
   *  @param sessionId
   *  @throws com.velnonex.ibis.utils.VelnonexException;
   * @return array of output types
   */
    public String[] getOutputMessageTypes(String sessionId, String name) throws VelnonexException;

    /** Write file on server
   *  @param sessionId
   *  @param fileName  Filename of local File
   *  @param data The actual Data
   *  @param serverDir destination directory (filename and path on server)
   *  @throws com.velnonex.ibis.utils.VelnonexException;
   */
    public void uploadFile(String sessionId, String name, String fileName, String data,
    String serverDir, byte[] fileData) throws VelnonexException;

    /** Read file from server
   *  @param sessionId
   *  @param fileName filename
   *  @param serverDir path to file
   *  @throws com.velnonex.ibis.utils.VelnonexException;
   *  @return file content
   */
	public byte[] downloadFile(String sessionId, String name, String fileName, String data,
	String serverDir) throws VelnonexException;

    /** Set server property
   *  @param sessionId
   *  @param propertyName
   *  @param propertyValue
   *  @throws com.velnonex.ibis.utils.VelnonexException;
   */
    public void setIBISProperty( String sessionId,  String propertyName,  String propertyValue) throws VelnonexException;

    /** Get server property
   *  @param sessionId
   *  @param propertyName
   *  @throws com.velnonex.ibis.utils.VelnonexException;
      *  @return propertyValue
   */
    public String getIBISProperty( String sessionId,  String propertyName) throws VelnonexException;

    /** Create Object on server
   *  @param sessionId
   *  @param objectType
   *  @param objectPath
   *  @param objectContent
   *  @throws com.velnonex.ibis.utils.VelnonexException;
   */
  public void createObject(String sessionId, String objectType, String objectPath,
  String objectContent) throws VelnonexException;

  /** Delete Object on server
 *  @param sessionId
 *  @param objectType
 *  @param objectName
 *  @param objectPath
 *  @throws com.velnonex.ibis.utils.VelnonexException;
 */
public void deleteObject(String sessionId, String objectName, String objectType) throws VelnonexException;

   /** Update Object on server
 *  @param sessionId
 *  @param objectType
 *  @param oldObjectName
 *  @param newObjectName
 *  @param objectPath
 *  @throws com.velnonex.ibis.utils.VelnonexException;
 */
public void modifyObject(String sessionId, String objectType, String oldObjectName,
		                 String newObjectName,String objectPath) throws VelnonexException;

    /** Get Object from server
 *  @param sessionId
 *  @param objectType
 *  @param objectPath
 *  @throws com.velnonex.ibis.utils.VelnonexException;
 */
public String getObject(String sessionId, String objectType,
                                String objectPath) throws VelnonexException;

			   /** Get Object from server
	*  @param sessionId
	*  @param objectType
	*  @param objectPath

	*/
    public Vector getObjectList(String sessionId, String objectType,
									String objectPath) throws VelnonexException;
}
