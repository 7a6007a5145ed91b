/*
 * Common contract for a transaction that can be committed or rolled back and that exposes its
 * underlying connection as an untyped Object.
 */
package com.velnonex.ibis.server.transaction;

import com.velnonex.ibis.utils.VelnonexException;
import com.sap.conn.jco.JCoException;

public interface IBISTransaction {

  void commit() throws VelnonexException, JCoException;

  void rollback() throws VelnonexException, JCoException;

  Object getConnection();
}
