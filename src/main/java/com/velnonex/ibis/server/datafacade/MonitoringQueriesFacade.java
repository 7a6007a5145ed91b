package com.velnonex.ibis.server.datafacade;

import com.velnonex.ibis.server.data.MonitoringQuery;

/**
 * The MonitoringQueriesFacade is responsible for dealing with monitoring queries
 * which are stored by name.
 */
public interface MonitoringQueriesFacade {

  /**
   * Sets a mapping from a name to a query.
   * 
   * @param name
   * @param query
   */
  void setQuery(final String name, final MonitoringQuery query);

  /**
   * Checks of a query was created for the given name.
   * 
   * @param name
   * @return
   */
  boolean existsQuery(final String name);

  /**
   * Gets the query for the given name.
   * 
   * @param name
   * @return
   */
  MonitoringQuery getQuery(final String name);

  /**
   * Removes the mapping from a name to a query.
   * 
   * @param name
   */
  void removeQuery(final String name);

  /**
   * Removes all mapping from a name to a query.
   */
  void clearQueries();
  
  /**
   * Removes everything stored by this facade.
   */
  void clear();
}
