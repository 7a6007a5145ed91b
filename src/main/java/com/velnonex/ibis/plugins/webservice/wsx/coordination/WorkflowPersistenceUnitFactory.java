/*
 * Implements the JPA EntityManagerFactory contract by tracing each call: both createEntityManager
 * variants return null and ignore any property map, and close only traces.
 */
package com.velnonex.ibis.plugins.webservice.wsx.coordination;

import com.velnonex.ibis.utils.IBISTracer;

import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

public abstract class WorkflowPersistenceUnitFactory implements EntityManagerFactory {

  static IBISTracer Tracer = IBISTracer.getTracer( WorkflowPersistenceUnitFactory.class );

  @Override
  public EntityManager createEntityManager(){
    Tracer.debug( "createEntityManager:" );
    return null;
  }

  @Override
  public EntityManager createEntityManager( Map properties ){
    Tracer.debug( "createEntityManager( map )" );
    return null;
  }

  @Override
  public void close(){
    Tracer.debug( "close" );
  }

  @Override
  public boolean isOpen(){
    Tracer.debug( "isOpen" );
    // Always true, so a close call has no effect on what this reports.
    return true;
  }
}
