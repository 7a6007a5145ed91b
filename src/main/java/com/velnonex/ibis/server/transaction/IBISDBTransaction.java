/*
 * Wraps one JDBC connection so that commit and rollback each end the transaction and then close
 * the connection in a finally block. A SQLException from commit, rollback or close is logged and
 * rethrown as VelnonexTransactionException. After either call the connection is closed, so each
 * instance serves a single transaction.
 */
package com.velnonex.ibis.server.transaction;

import com.velnonex.ibis.utils.IBISTracer;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A <code>IBISDBTransaction</code> wraps a JDBC connection as a transaction.
 * 
 */
public class IBISDBTransaction implements IBISTransaction {

  static IBISTracer Tracer = IBISTracer.getTracer(IBISDBTransaction.class);
  
  private Connection connection;

  public IBISDBTransaction(Connection connection) {
    this.connection = connection;
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.server.transaction.IBISTransaction#commit()
   */
  @Override
  public void commit() throws VelnonexTransactionException{
    Tracer.info("commit()");    
    try {
      connection.commit();
    } catch (SQLException e) {
      Tracer.error("Error in commit.", e);
      throw new VelnonexTransactionException(e);
    } finally { 
      // Runs even when commit failed. If close also throws, its exception replaces the one from
      // commit.
      close();
    }
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.server.transaction.IBISTransaction#rollback()
   */
  @Override
  public void rollback() throws VelnonexTransactionException {
    Tracer.info("rollback()");    
    try {
      connection.rollback();
    } catch (SQLException e) {
      Tracer.error("Error in rollback.", e);
      throw new VelnonexTransactionException(e);
    } finally { 
      close();
    }
  }
  
  private void close() throws VelnonexTransactionException{
    // A null connection skips closing.
    if(connection !=null){
      try {
        connection.close();
      } catch (SQLException e) {
        Tracer.error("Error in closing connection.", e);
        throw new VelnonexTransactionException(e);
      }
    }
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.server.transaction.IBISTransaction#getConnection()
   */
  @Override
  public Object getConnection() {
    Tracer.info("getConnection()");
    // Typed as Object because the interface declares it that way. The value is the JDBC Connection
    // given to the constructor.
    return connection;
  }

}
