/*
 * Returns the server's default metadata registry as an XML element, but only for a local call.
 * When the model names a server URL, the remote case goes to throwRemoteFunctionNotSupported.
 * Otherwise metadata-manager permission is requested for the logged-in user before the registry
 * property is read and added to the response.
 */
package com.velnonex.ibis.plugins.configuration.processors.diagrams;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.metadata.MetadataService;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.MapProperty;

/**
 * Processor to get Metadata Registry
 *
 */
public class GetMetadataRegistryProcessor extends AbstractISConfigurationProcessor {
  public static final String OPERATION_GET_METADATA_REGISTRY = "getMetadataRegistry";

  @Override
  protected void doProcess() throws Exception {
    if(isServerUrlSetInModel()){
      throwRemoteFunctionNotSupported();
    } else{
      // The permission request comes first, so an exception from it stops the registry from being
      // read or returned.
      requestMetadataManagerPermission();
      MapProperty registry = getLocalRegistry();
      getResponse().addResponseContent( registry.toElement() );
    }
  }

  private void requestMetadataManagerPermission() throws VelnonexException {
    MetadataService metadataService = getMetadataService();
    metadataService.requestMetadataManagerPermission();
  }

  protected MetadataService getMetadataService(){
    String loginUserName = getLoginUserName();
    // A service is created on each call for the login user, with the other two arguments passed as
    // null.
    return ServerComponentRegistry.getInstance().getMetadataServiceFactory().createInstance(loginUserName, null, null);
  }

  protected MapProperty getLocalRegistry(){
    return ServerConfiguration.getProperty( ServerConfiguration.MetadataRegistryDefault );
  }

  @Override
  protected String getOperationName() {
    return OPERATION_GET_METADATA_REGISTRY;
  }

}
