package com.velnonex.ibis.server.datafacade;

import com.velnonex.ibis.server.connectionController.ConnectionData;

import java.util.Collection;

/**
 * manages connection objects
 */
public interface ConnectionDataFacade {

	/**
	 * @param name connection name
	 * @return connection data stored under the given name
	 */
	public ConnectionData getConnectionData(final String name);

	public Collection<ConnectionData> getAllConnectionData();

	/**
	 * The connection is stored under connectionID, the same key that getConnectionData,
	 * existsConnectionData and removeConnectionData take.
	 */
	public void setConnectionData(final String connectionID, final ConnectionData connection);

	public boolean existsConnectionData(final String connectionID);

	public void removeConnectionData(final String connectionID);

	public boolean isEmpty();

}
