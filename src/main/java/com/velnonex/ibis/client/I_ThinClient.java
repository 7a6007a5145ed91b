package com.velnonex.ibis.client;

import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Client of an IBIS Thin Server Application. The XML-RPC and SOAP connect variants that take only
 * host and port connect without logging in, so login is a separate step for them; the variants
 * with user and password do both. Host and port are both strings. Compressed and uncompressed
 * send, receive and convert are separate calls, and the types do not tie a send to its matching
 * receive. convertMessage takes the plugin inputs and event outputs as two arrays.
 */
public interface I_ThinClient {

  /**
   * connects to the given IBIS Thin Server Application and logs in as the given user.
   * 
   * @param host
   *        String the hostname or ip address
   * @param port
   *        String the workerport.
   * @param user
   * @param password
   * @throws VelnonexException
   */
  public void connectXMLRPC(final String host, final String port, final String user, final String password)
              throws VelnonexException;

  /**
   * connects to the given IBIS Thin Server Application via EJB.
   * 
   * @param properties
   * @throws VelnonexException
   */
  public void connectEJB(final Properties properties) throws VelnonexException;

  /**
   * connects to the given IBIS Thin Server Application and logs in as the given user.
   * 
   * @param host
   *        String the hostname or ip address
   * @param port
   *        String the workerport.
   * @param user
   * @param password
   * @throws VelnonexException
   */
  public void connectSOAP(final String host, final String port, final String user, final String password)
              throws VelnonexException;

  /**
   * connects to the given IBIS Thin Server Application.
   * 
   * @param host
   *        String the hostname or ip address
   * @param port
   *        String the workerport.
   * @throws VelnonexException
   */
  public void connectXMLRPC(final String host, final String port) throws VelnonexException;

  /**
   * connects to the given IBIS Thin Server Application.
   * 
   * @param host
   *        String the hostname or ip address
   * @param port
   *        String the workerport.
   * @throws VelnonexException
   */
  public void connectSOAP(final String host, final String port) throws VelnonexException;

  /**
   * logon to an existing account with username and password.
   * 
   * @param username
   * @param password
   * @return String session identifier
   * @throws VelnonexException
   */
  public String login(final String username, final String password) throws VelnonexException;

  /**
   * Counterpart to login and to the connect variants that log in. What happens when no session is
   * open is left to the implementation.
   */
  public void logout() throws VelnonexException;

  /**
   * Initiatze an conversion process without parameter
   * 
   * @param fileName
   * @param inputStream_from_user
   * @throws VelnonexException
   */
  public void sendMessage(String fileName, InputStream inputStream_from_user) throws VelnonexException;

  /**
   * receive a converted message without parameter
   * 
   * @param fileName
   * @param outputStream_to_user
   * @throws VelnonexException
   */
  public void receiveMessage(String fileName, OutputStream outputStream_to_user) throws VelnonexException;

  /**
   * Converter should be ready to use
   * 
   * @param explicitPlugins
   * @throws VelnonexException
   */
  public void convertMessage(InputStream explicitPlugins[], OutputStream eventOutputStream[])
              throws VelnonexException;

  /**
   * Converter should be ready to use
   * 
   * @param explicitPlugins
   * @throws VelnonexException
   */
  public void convertMessage(InputStream explicitPlugins[], OutputStream eventOutputStream[],
              IBISPluginPropertyHandler explicitProperties) throws VelnonexException;



  /**
   * Initiatze an uncompressed conversion process without parameter
   * 
   * @param fileName
   * @param inputStream_from_user
   * @throws VelnonexException
   */
  public void sendMessageUncompressed(String fileName, InputStream inputStream_from_user) throws VelnonexException;

  /**
   * receive an uncompressed converted message without parameter
   * 
   * @param fileName
   * @param outputStream_to_user
   * @throws VelnonexException
   */
  public void receiveMessageUncompressed(String fileName, OutputStream outputStream_to_user)
              throws VelnonexException;

  /**
   * Converter should be ready to use
   * 
   * @param explicitPlugins
   * @throws VelnonexException
   */
  public void convertMessageUncompressed(InputStream explicitPlugins[], OutputStream eventOutputStream[])
              throws VelnonexException;


  /**
   * Generic commandline option
   */

  public String getObject(final String user, final String parameter, final String command)
              throws VelnonexException;



}
