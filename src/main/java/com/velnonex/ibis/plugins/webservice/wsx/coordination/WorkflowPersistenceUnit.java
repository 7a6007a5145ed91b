/*
 * Implements the JPA EntityManager contract with methods that only write a debug trace of each
 * call and keep no state, so no entity is stored, found or queried. Methods that return an object
 * give null, contains and isOpen give false, and the void methods do nothing beyond tracing. Every
 * member logs through the one static tracer, so each call shows in debug output under this class's
 * logger. The class is abstract and its constructor package-private, so instances come only from
 * subclasses in this package.
 */
package com.velnonex.ibis.plugins.webservice.wsx.coordination;

import com.velnonex.ibis.utils.IBISTracer;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.Query;

public abstract class WorkflowPersistenceUnit implements EntityManager{

  /**
   * Shared by all instances; each method logs its own name here.
   */
  static IBISTracer Tracer = IBISTracer.getTracer( WorkflowPersistenceUnit.class );

  WorkflowPersistenceUnit(){
    Tracer.debug( "WorkflowPersistenceUnit()" );
  }

  @Override
  public void persist( Object entity ){
    Tracer.debug( "persists:" );
  }

  @Override
  public <T> T merge( T entity ){
    Tracer.debug( "merge:" );
    // Returns null rather than the passed entity, so a caller cannot use the result as the managed
    // copy.
    return null;
  }

  @Override
  public void remove( Object entity ){
    Tracer.debug( "remove:" );
  }

  @Override
  public <T> T find( Class<T> entityClass, Object primaryKey ){
    Tracer.debug( "find:" );
    return null;
  }

  @Override
  public <T> T getReference( Class<T> entityClass, Object primaryKey ){
    Tracer.debug( "getReference:" );
    return null;
  }

  @Override
  public void flush(){
    Tracer.debug( "flush:" );
  }

  @Override
  public void setFlushMode( FlushModeType flushModeType ){
    Tracer.debug( "setFlushMode:" );
  }

  @Override
  public FlushModeType getFlushMode(){
    Tracer.debug( "getFlushMode:" );
    return null;
  }

  @Override
  public void lock( Object entity, LockModeType lockModeType ){
    Tracer.debug( "lock:" );
  }

  @Override
  public void refresh( Object entity ){
    Tracer.debug( "refresh:" );
  }

  @Override
  public void clear(){
    Tracer.debug( "clear:" );
  }

  @Override
  public boolean contains( Object entity ){
    Tracer.debug( "contains:" );
    // Always false, since nothing is ever tracked.
    return false;
  }

  @Override
  public Query createQuery( String qlString ){
    Tracer.debug( "createQuery:" );
    return null;
  }

  @Override
  public Query createNamedQuery( String name ){
    Tracer.debug( "createNamedQuery:" );
    return null;
  }

  @Override
  public Query createNativeQuery( String sqlString ){
    Tracer.debug( "createNativeQuery:" );
    return null;
  }

  @Override
  public Query createNativeQuery( String sqlString, Class resultClass ){
    Tracer.debug( "createNativeQuery:" );
    return null;
  }

  @Override
  public Query createNativeQuery( String sqlString, String resultSetMapping ){
    Tracer.debug( "createNativeQuery:" );
    return null;
  }

  @Override
  public void joinTransaction(){
    Tracer.debug( "joinTransaction:" );
  }

  @Override
  public Object getDelegate(){
    Tracer.debug( "getDelegate:" );
    return null;
  }

  @Override
  public void close(){
    Tracer.debug( "close:" );
  }

  @Override
  public boolean isOpen(){
    Tracer.debug( "isOpen:" );
    // Reports closed even before close is called.
    return false;
  }

  @Override
  public EntityTransaction getTransaction(){
    Tracer.debug( "getTransaction:" );
    return null;
  }
}
