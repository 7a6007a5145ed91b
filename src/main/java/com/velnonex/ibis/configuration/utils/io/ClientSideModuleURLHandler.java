package com.velnonex.ibis.configuration.utils.io;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.module.ModuleKey;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.protocols.VelnonexURLHandler;
import com.velnonex.ibis.server.utils.AbstractModuleURLConnection;
import com.velnonex.ibis.server.utils.ServerSideModuleURLHandler;
import com.velnonex.ibis.utils.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ClientSideModuleURLHandler extends VelnonexURLHandler
{

  @Override
  public URLConnection openConnection ( URL u ) throws IOException
  {
    return new ClientSideModuleURLConnection ( u );
  }

  private static class ClientSideModuleURLConnection extends
      AbstractModuleURLConnection
  {

    protected ClientSideModuleURLConnection ( URL url )
    {
      super ( url );
    }

    @Override
    public void connect () throws IOException
    {
      // Connecting is only allowed once the configuration suite exists; getInputStream performs
      // its lookups without calling this.
      if ( !IBISConfigurationSuite.isInstantiated () )
        throw new IOException ( "Illegal usage of ClientSideModuleURLHandler" );
    }

    @Override
    public InputStream getInputStream () throws IOException
    {
      // An empty host, a missing module configuration and a null property value each end in an
      // IOException naming the URL.
      if ( StringUtil.isNotSet ( url.getHost () ) )
        throw new IOException ( "Error loading '" + url
            + "': Invalid format. Use 'inubitmodule://modulename'." );

      String moduleName = url.getHost ().replace ( "%20", " " );

      ModulePropertyHandler properties =
          ServerModules.getInstance ().getModulePropertyHandler (
              new ModuleKey ( moduleName, null ) );
      if ( properties == null )
        throw new IOException ( "Error loading '" + url
            + "': Missing module or module configuration: '" + moduleName
            + "'" );

      String propertyValue =
          properties.getProperty ( ServerSideModuleURLHandler.getPropertyName (
              url, properties ) );

      if ( propertyValue == null )
        throw new IOException ( "Error loading '" + url + "': Module '"
            + moduleName + "' does not contain data that can be loaded" );

      return new ByteArrayInputStream ( propertyValue.getBytes ( "UTF-8" ) );
    }
  }

}
