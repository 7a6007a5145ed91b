package com.velnonex.ibis.plugins.pdms;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

/**
 * Pool factory keyed by PDMSConfig. Keys with the same identifier and password share pooled
 * connections.
 */
public class PDMSConnectionFactory implements KeyedPoolableObjectFactory {

  /**
   * Creates a connection and logs in to the Livelink server.
   * 
   * @throws Exception 
   *           if the connection could not be initiated
   */
  @Override
  public Object makeObject(Object key) throws Exception {
    // If connect fails, the exception reaches the pool and no object is created.
    PDMSConnection newConnection = new PDMSConnection(castKey(key));
    newConnection.connect();
    return newConnection;
  }

  /**
   * Tries to disconnect from the Livelink server and catches any error that occurs.
   */
  @Override
  public void destroyObject(Object key, Object obj) throws Exception {
    try {
      // Every error is swallowed, including a null service, so destroying an object never throws.
      castObject(obj).getService().logoff();
    } catch (Throwable e) {
    }
  }

  /**
   * Validates the object via it's internal logic.
   */
  @Override
  public boolean validateObject(Object key, Object obj) {
    try {
      // An object of the wrong type reports invalid, so the pool discards it.
      return castObject(obj).isAlive();
    } catch (PDMSConnectorException e) {
      //an object of the wrong type is not valid
      return false;
    }
  }


  // ---------------------------------------------------------
  //       Activation and passivation do nothing
  // ---------------------------------------------------------
  
  @Override
  public void activateObject(Object key, Object obj) throws Exception {
  }

  @Override
  public void passivateObject(Object key, Object obj) throws Exception {
  }
  
  
  
  // ---------------------------------------------------------
  //                        CASTERS
  // ---------------------------------------------------------

  private PDMSConfig castKey(Object key) throws PDMSConnectorException {
    // Keys must be PDMSConfig instances; anything else, including null, is rejected.
    if (key instanceof PDMSConfig) {
      return (PDMSConfig) key;
    }
    throw new PDMSConnectorException("The given connection pool key is not of type " + PDMSConfig.class.getName());
  }
  
  private PDMSConnection castObject(Object obj) throws PDMSConnectorException {
    if (obj instanceof PDMSConnection) {
      return (PDMSConnection) obj;
    }
    throw new PDMSConnectorException("The given connection pool object is not of type " + PDMSConnection.class.getName());
  }
}
