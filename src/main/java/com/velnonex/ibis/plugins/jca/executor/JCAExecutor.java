/*
 * Runs one JCA call described by an XML document and returns the outcome as XML. It looks up a CCI
 * ConnectionFactory in JNDI under the configured name, opens a Connection (with a ConnectionSpec
 * if one is configured) and creates an Interaction. It then builds a JCAExecutionModel from the
 * document and places the factory and interaction into it as references "cf" and "ix", which the
 * steps can use. ReflectionExecutor runs the steps and produces the result document. The
 * interaction and connection are closed on every exit path.
 */
package com.velnonex.ibis.plugins.jca.executor;

import com.velnonex.ibis.plugins.jca.executor.model.JCAExecutionModel;
import com.velnonex.ibis.plugins.reflection.executor.ReflectionExecutor;
import com.velnonex.ibis.plugins.reflection.generator.utils.ReflectionUtil;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.Interaction;

import org.dom4j.Document;

public class JCAExecutor {

  private static final IBISTracer Tracer = IBISTracer.getTracer(JCAExecutor.class);

  /**
   * Steps run in a fixed order: factory, connection, interaction, model, references, reflection
   * run. The returned document comes from ReflectionExecutor with its root renamed to "jca". The
   * caller never sees the connection or interaction, because both are closed before this method
   * returns or throws.
   */
  public static Document execute( IBISPropertyHandler propertyHandler, Document jcaDocument )
      throws VelnonexException {
    Connection jcaConnection = null;
    Interaction interaction = null;

    try {
      ConnectionFactory connectionFactory;
      JCAExecutionModel jcaExecutionModel;
      String REFERENCE_NAME_CONNECTION_FACTORY;
      String REFERENCE_NAME_INTERACTION;
      Document jcaResultDocument;

      // The connection is taken from this same factory instance, and the same instance is later
      // exposed as "cf", so steps see the factory that produced the live connection.
      connectionFactory = getConnectionFactory( propertyHandler );
      jcaConnection = getConnection( connectionFactory, propertyHandler );

      if( Tracer.isDebugEnabled() ) {
        Tracer.debug( "execute(): connectionFactory=" + connectionFactory );
        Tracer.debug( "execute(): connection=" + jcaConnection );
      }
      // A connector may return null instead of throwing, so null is turned into the same error key
      // that getConnection uses.
      if( jcaConnection == null ) {
        throw new VelnonexException( "JCAExecutor_CannotCreateConnection" );
      }
      interaction = jcaConnection.createInteraction();
      if( Tracer.isDebugEnabled() ) {
        Tracer.debug( "execute(): interaction=" + interaction );
      }
      jcaExecutionModel = new JCAExecutionModel( jcaDocument );

      // These names must match the "$cf" and "$ix" references that JCATemplateModel writes into
      // generated templates.
      REFERENCE_NAME_CONNECTION_FACTORY = "cf";
      jcaExecutionModel
          .setReference( REFERENCE_NAME_CONNECTION_FACTORY, connectionFactory );

      REFERENCE_NAME_INTERACTION = "ix";
      jcaExecutionModel
          .setReference( REFERENCE_NAME_INTERACTION, interaction );

      // With the property absent this is false; the flag is passed straight to ReflectionExecutor
      // to shape the result document.
      boolean resultsOnly = propertyHandler.getBoolProperty("results_only", false);
      jcaResultDocument = ReflectionExecutor.execute( jcaExecutionModel,resultsOnly );
      // Renaming the root means a result document passes the same root-name check that
      // JCAExecutionModel applies to its input.
      jcaResultDocument.getRootElement().setName( "jca" );

      return jcaResultDocument;
    } catch( ResourceException resourceException ) {
      Tracer.error("execute()", resourceException);
      throw new VelnonexException("JCAExecutor_LookupFactoryFailed", resourceException, getConnectionFactoryName( propertyHandler ));
    } catch (ClassCastException e) {
      Tracer.error("execute()", e);
      throw new VelnonexException("JCAExecutor_ErrorExecutingJCA", e);
    } finally {
      close( interaction );
      close( jcaConnection );
    }
  }

  /**
   * Close failures are only logged as warnings and not rethrown, so they can't hide the result or
   * an exception already leaving execute.
   */
  public static void close( final Connection connection ) {
    if( connection == null ) {
      return;
    }
    try {
      connection.close();
    } catch( ResourceException resourceException ) {
      Tracer.warn( "execute()", resourceException );
    }
  }

  private static void close( final Interaction interaction ) {
    if( interaction == null ) {
      return;
    }
    try {
      interaction.close();
    } catch( ResourceException resourceException ) {
      Tracer.warn( "execute()", resourceException );
    }
  }

  /**
   * Unlike execute, this hands an open connection to the caller, who owns it and must close it,
   * for example with close(Connection).
   */
  public static Connection getConnection( final IBISPropertyHandler propertyHandler ) throws VelnonexException {
    return getConnection( getConnectionFactory( propertyHandler ), propertyHandler );
  }

  private static Connection getConnection( ConnectionFactory connectionFactory,
                                           final IBISPropertyHandler propertyHandler ) throws VelnonexException {
    String connSpecClassName;
    String userName;
    String password;
    Connection connection;

    // Each property defaults to an empty string, so a missing key counts as "not set" further
    // down.
    connSpecClassName = propertyHandler.getProperty( "ConnectionSpecName", "" );
    userName = propertyHandler.getProperty( "UserLoginName", "" );
    password = propertyHandler.getProperty( "Password", "" );

    connection = getConnection( connectionFactory, connSpecClassName, userName, password );

    return connection;
  }

  /**
   * A blank factory name is rejected before any JNDI access. NamingException is wrapped, while the
   * cast on the lookup result sits outside that catch.
   */
  private static ConnectionFactory getConnectionFactory( final IBISPropertyHandler propertyHandler )
      throws VelnonexException {
    String connFactoryName;
    InitialContext initialJndiContext;
    ConnectionFactory connectionFactory;

    connFactoryName = getConnectionFactoryName( propertyHandler );

    if( StringUtil.isNotSet( connFactoryName ) ) {
      throw new VelnonexException( "JCANoParam", "ConnectionFactoryName" );
    }

    try {
      // A no-argument InitialContext takes its environment from the standard JNDI sources, such as
      // system properties or jndi.properties.
      initialJndiContext = new InitialContext();
      connectionFactory =
          (ConnectionFactory) initialJndiContext.lookup( connFactoryName );
    } catch( NamingException e ) {
      Tracer.error( "getConnectionFactory()", e );
      throw new VelnonexException( "", e );
    }

    return connectionFactory;
  }

  private static String getConnectionFactoryName( final IBISPropertyHandler propertyHandler ) {
    return propertyHandler.getProperty( "ConnectionFactoryName" ,"" );
  }

  private static Connection getConnection( ConnectionFactory connectionFactory,
                                          final String connSpecClassName, final String userName,
                                          final String password ) throws VelnonexException {
    ConnectionSpec connectionSpec;
    Connection connection;

    try {
      connectionSpec =
          getConnectionSpecificationObject( connSpecClassName, userName, password );
      if( Tracer.isDebugEnabled() ) Tracer.debug( "getConnection(): connectionSpec=" + connectionSpec );
      // When no ConnectionSpec class is configured the factory's no-argument getConnection is
      // used, which leaves credentials to the connector.
      if( connectionSpec == null ) {
        connection = connectionFactory.getConnection();
      } else {
        connection = connectionFactory.getConnection( connectionSpec );
      }
    } catch( Exception e ) {
      Tracer.error( "getConnection()", e );
      throw new VelnonexException( "JCAExecutor_CannotCreateConnection", e );
    }

    return connection;
  }

  /**
   * Returns null only when no class name is given. Otherwise it either returns a ConnectionSpec
   * built reflectively or throws.
   */
  private static ConnectionSpec getConnectionSpecificationObject( final String connSpecClassName,
                                                                  final String userName, final String password )
      throws VelnonexException {
    Class<?> connectionSpecificationClass;
    Object connectionSpecificationObject;

    if( StringUtil.isNotSet( connSpecClassName ) ) {
      return null;
    }

    try {
      // Loading through the thread's context class loader lets connector classes outside this
      // plugin's own loader be found.
      connectionSpecificationClass =
          ReflectionUtil.getClass( connSpecClassName, Thread.currentThread().getContextClassLoader() );

      // Only a (String, String) constructor is tried, with user name then password. Example: class
      // "a.Spec", user "u", password "p" calls new a.Spec("u", "p").
      if( StringUtil.isSet( userName ) ) {
        Class<?>[] paramTypeList = new Class[]{String.class, String.class};
        String[] paramValueList = new String[]{userName, password};

        connectionSpecificationObject = ReflectionUtil.createNewInstance( connectionSpecificationClass, paramTypeList, paramValueList );

        if( connectionSpecificationObject instanceof ConnectionSpec ) {
          return (ConnectionSpec) connectionSpecificationObject;
        }
      }

      // Reached when a class name is set but the user name is blank, or when the created object is
      // not a ConnectionSpec.
      throw new VelnonexException( "JCAExecutor_CannotCreateConnectionSpecObject", connSpecClassName );
    } catch( VelnonexException ie ) {
      Tracer.error( "getConnectionSpecificationObject()", ie );
      throw new VelnonexException( "JCAExecutor_CannotCreateConnectionSpecObject", ie, connSpecClassName );
    }
  }
}
