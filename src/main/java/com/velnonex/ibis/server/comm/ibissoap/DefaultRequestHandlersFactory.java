/*
 * Builds the registry of SOAP request handler classes that the dispatcher later consults by
 * resource type. Each class is registered in turn, and registering creates one instance to read
 * its resource types. A class without a usable public no-arg constructor, or one claiming a type
 * that is already registered, aborts the whole build.
 */
package com.velnonex.ibis.server.comm.ibissoap;

import com.velnonex.ibis.plugins.edi.EdiDeleteRequestHandler;
import com.velnonex.ibis.server.comm.ibissoap.as4.AS4CPARequestHandler;
import com.velnonex.ibis.server.comm.ibissoap.as4.AS4TestConnectionRequestHandler;
import com.velnonex.ibis.server.comm.ibissoap.dberrorhandler.DbErrorBucketRequestHandler;
import com.velnonex.ibis.server.comm.ibissoap.dbhandler.DBMetaDataCacheHandler;
import com.velnonex.ibis.server.comm.ibissoap.ldap.LDAPCLIUserOperationRequestHandler;
import com.velnonex.ibis.server.comm.ibissoap.librarymanager.LibraryManagerRequestHandler;
import com.velnonex.ibis.server.comm.ibissoap.runtimedata.RuntimeDataSoapRequestHandler;
import com.velnonex.ibis.server.comm.ibissoap.serversidevalidation.ServerSideValidationRequestHandler;
import com.velnonex.ibis.utils.IBISTracer;

public class DefaultRequestHandlersFactory {

  private static final IBISTracer Tracer = IBISTracer.getTracer(DefaultRequestHandlersFactory.class);

  public static RequestHandlers createDefaultRequestHandlers() {
    RequestHandlers handlers = new RequestHandlers();
    // Registration order decides which class loses a duplicate: the later class is rejected, and
    // the error names the class that registered the type first.
    try {
      handlers.addHandler(LibraryManagerRequestHandler.class);
      handlers.addHandler(ServerSideValidationRequestHandler.class);
      handlers.addHandler(RuntimeDataSoapRequestHandler.class);
      handlers.addHandler(AS4CPARequestHandler.class);
      handlers.addHandler(AS4TestConnectionRequestHandler.class);
      handlers.addHandler(DbErrorBucketRequestHandler.class);
      handlers.addHandler(EdiDeleteRequestHandler.class);
      
      handlers.addHandler(LDAPCLIUserOperationRequestHandler.class);
      handlers.addHandler(DBMetaDataCacheHandler.class);
    } catch (Exception e) {
      // Logs and then rethrows the same exception. addHandler throws only unchecked exceptions, so
      // Java's precise rethrow lets this method skip a throws clause.
      Tracer.fatal("Failed to initialize one SOAP request handler: " + e.getMessage());
      throw e;
    }
    return handlers;
  }
}
