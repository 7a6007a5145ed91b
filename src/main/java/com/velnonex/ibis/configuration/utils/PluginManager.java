/*
 * Keeps the client's catalogue of plugins. initialize reads plugin descriptions from an XML stream
 * into pluginsMap by name, then loads each description's client class by reflection and keeps an
 * instance in modulePluginsMap when it implements I_ModulePlugin. The lookups on pluginsMap warn
 * and return empty, null or false until initialize has run once; the module plugin lookups need no
 * such check because that map starts empty. refreshPlugins downloads the current user's plugin.xml
 * into the user's workspace directory and re-initializes from that file.
 */
package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.server.IBISPluginEngine;
import com.velnonex.ibis.server.data.PluginData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PluginManager implements Singleton {

   private static final IBISTracer Tracer = IBISTracer.getTracer(PluginManager.class);

   /**
    * Created when the class loads, so getInstance always returns this same object and never null.
    */
   private static PluginManager INSTANCE = new PluginManager();

   /**
    * Becomes true at the end of initialize even when the XML could not be read, and is never
    * reset.
    */
   private boolean pluginsInitialized = false;

   private final Map< String, PluginData > pluginsMap = new HashMap< String, PluginData >();

   /**
    * Holds only plugins whose client class loaded and implements I_ModulePlugin; a plugin can be
    * in pluginsMap without an entry here.
    */
   private Map< String, I_ModulePlugin > modulePluginsMap = new HashMap< String, I_ModulePlugin >();

   private PluginManager() {
      // Do not permit the instantiation!!!
   }

   /**
    * Returns the only instance of this class.
    */
   public static PluginManager getInstance() {
      return INSTANCE;
   }


   /**
    * @return I_ModulePlugin
    */
   public I_ModulePlugin getModulePlugin( final String pluginName ) {
      // No initialization check: before initialize, or for an unknown name, the empty map simply
      // gives null.
      return modulePluginsMap.get( pluginName );
   }

   public I_ConnectorPlugin getConnectorPlugin( final String pluginName ) {
      Tracer.debug( "getConnector(" + pluginName + ")" );
      final I_ModulePlugin modulePlugin = modulePluginsMap.get( pluginName );
      // instanceof is false for null, so unknown names and module plugins that are not connectors
      // both return null.
      if ( ( modulePlugin instanceof I_ConnectorPlugin ) ) {
         return ( I_ConnectorPlugin )modulePlugin;
      }
      return null;
   }

   public Collection< PluginData > getPlugins() {
      if ( !pluginsInitialized ) {
         Tracer.warn( "getPlugins: PluginManager not initialized" );
         return Collections.emptyList();
      }
      // The values view is backed by pluginsMap, so a later initialize changes what callers
      // already hold.
      return pluginsMap.values();
   }

   /**
    * Returns the PluginData specified by the name.
    * @return the PluginData or null if it is not found
    */
   public PluginData getPluginData( final String pluginName ) {
      if ( !pluginsInitialized ) {
         Tracer.warn( "getPluginData: PluginManager not initialized" );
         return null;
      }
      return pluginsMap.get( pluginName );
   }

   public PluginData getPluginData( final ModuleData moduleData ) {
      // A null ModuleData gives null without a warning; otherwise the plugin name goes through the
      // checked lookup above.
      return moduleData != null ? getPluginData( moduleData.getPluginName() ) : null;
   }

   public String getClientPluginClassName( final String pluginName ) {
      final PluginData pluginData = getPluginData( pluginName );
      return pluginData == null ? null : pluginData.getClientJavaClass();
   }

   public boolean existsPlugin( final String pluginName ) {
      if ( !pluginsInitialized ) {
         Tracer.warn( "existsPlugin: PluginManager not initialized" );
         return false;
      }
      return pluginsMap.containsKey( pluginName );
   }

   /**
    * @return Set<String> containing all available plugin names 
    */
   public Set< String > getPluginNames() {
      if ( !pluginsInitialized ) {
         Tracer.warn( "getPluginNames: PluginManager not initialized" );
         return Collections.emptySet();
      }
      return pluginsMap.keySet();
   }


   public void initialize( final InputStream pluginXMLFileStream ) {
      Tracer.debug( "initPluginMaps(pluginXMLFileStream=...)" );

      // Cleared before reading so a failed read leaves no entries from an earlier call.
      pluginsMap.clear();
      try {
         final Map< String, PluginData > pluginsMapTmp =
               IBISPluginEngine.readPluginsXMLInputStream( pluginXMLFileStream );
         pluginsMap.putAll( pluginsMapTmp );
      }
      catch ( final VelnonexException e ) {
         // The error is only logged; initialization carries on with an empty map.
         Tracer.error( "error reading plugin xml", e );
      }

      modulePluginsMap.clear();
      // Each plugin is loaded in its own try, so one failing class, whether from a missing class,
      // a missing no-argument constructor or a linkage error caught as Throwable, is logged and
      // skipped while the rest still load.
      for ( final PluginData pluginData : pluginsMap.values() ) {
         try {
            final String clientPluginClass = pluginData.getClientJavaClass();
            if ( StringUtil.isSet( clientPluginClass ) ) {
               final Class< ? > classDef = Class.forName( clientPluginClass );
               if ( I_ModulePlugin.class.isAssignableFrom( classDef ) ) {
                  final I_ModulePlugin obj = ( I_ModulePlugin )classDef.newInstance();
                  modulePluginsMap.put( pluginData.getPluginName(), obj );
               }
            }
            else {
               Tracer.info( "No client plugin class set in the plugin: " + pluginData );
            }
         }
         catch ( final Throwable t ) {
            Tracer.warn( "Could not initialize the client plugin " + pluginData + "." );
         }
      }
      pluginsInitialized = true;
   }

   public static File getLocalPluginsFile() {
      return new File( WorkSpace.getDirectoryUser(), "plugin.xml" );
   }

   public void refreshPlugins() {
      if ( Tracer.isDebugEnabled() ) {
         Tracer.debug( "refreshPlugins()" );
      }
      FileOutputStream outStream = null;
      try {
         // Opening the stream creates or truncates the local plugin.xml before the download writes
         // into it.
         outStream = new FileOutputStream( PluginManager.getLocalPluginsFile() );
         IBISClient.getInstance().downloadFileUncompressed( CurrentUser.getName(), "plugin.xml", "plugin", outStream );
         // Reads back the file just written and rebuilds both maps from it.
         initialize( new FileInputStream( PluginManager.getLocalPluginsFile() ) );
         outStream.flush();
      }
      catch ( final Exception ex ) {
         // A failure before initialize is reached leaves both maps as they were.
         Tracer.info( "Exception in refreshPlugins() ignored.", ex );
         // ignore this exception, the plugins will not be refreshed
      }
      finally {
         FileUtil.close( outStream );
      }
   }

}
