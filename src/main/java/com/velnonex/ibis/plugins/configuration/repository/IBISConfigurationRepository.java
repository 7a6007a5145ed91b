package com.velnonex.ibis.plugins.configuration.repository;

import com.velnonex.ibis.utils.VelnonexException;

/**
 * The interface of a class, that provides functions related to the repository,
 * that can be used to generate a configuration log.
 */
public interface IBISConfigurationRepository {
  
  /**
   * Receives the list of all repository objects (saved in the database) as a XML
   * document. The repository objects are filtered according to the parameters.
   * 
   * @param nameUserGroup
   *          the name of the user or the user group, whose list should be checked. Can be blank.
   * @param tagName
   *          the name of the tag, that must be assigned to the user. Can be blank.
   * @return the resulting XML document
   * @throws VelnonexException
   *           Will be thrown, if there is a general failure executing the request. That's the only
   *           possible exception, if the tag name will be blank.
   */
  org.dom4j.Document getRepositoryObjectListAsDocument(final String nameUserGroup, final String tagName)
      throws VelnonexException;

}
