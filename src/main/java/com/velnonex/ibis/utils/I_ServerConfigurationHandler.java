package com.velnonex.ibis.utils;

import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.beans.PropertyChangeListener;

/**
 * Handler for the server configuration properties.
 *
 *
 */
public interface I_ServerConfigurationHandler {
  /**
   * Register the given {@link PropertyChangeListener} instance to 
   * recieve property changes
   * @param listener
   */
  public abstract void addPropertyChangeListener(PropertyChangeListener listener);

  /**
   * Unregister the given {@link PropertyChangeListener} instance from
   * recieving property changes
   * @param listener
   */
  public abstract void removePropertyChangeListener(PropertyChangeListener listener);

  /**
   * Set the property and notify all {@link PropertyChangeListener} instances
   * @param property
   * @throws VelnonexException
   */
  public abstract void setProperty(IBISProperty property) throws VelnonexException;

  /**
   * Get a property from this config
   * @param propName
   * @return
   */
  public abstract IBISProperty getProperty(String propName);
  /**
   * Get a property from this config
   * @param prop
   * @return
   */
  @SuppressWarnings("unchecked")
  public abstract <T extends IBISProperty> T getProperty(T prop);
  /**
   * Configuration as XML
   * @return
   */
  public abstract String asXML();
  /**
   * Initializes the configuration.
   * @throws VelnonexException 
   */
  public abstract void initialize() throws VelnonexException;
  /**
   * Server specific hook for reloading server details
   * @param property
   */
  public abstract void reloadServerDetails(IBISProperty property);
}
