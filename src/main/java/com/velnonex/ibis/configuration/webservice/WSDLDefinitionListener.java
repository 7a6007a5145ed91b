package com.velnonex.ibis.configuration.webservice;

/**
 * Listens for changes of a {@link WSDLDefinition}.
 *
 */
public interface WSDLDefinitionListener {
  /**
   * To be called by the <code>WSDLDefinition</code> when it has been
   * reinitialized.
   */
  public void definitionReinitialized();
}
