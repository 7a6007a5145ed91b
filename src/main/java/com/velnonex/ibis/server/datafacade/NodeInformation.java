/*
 * Builds a snapshot of this node's server, operating system, locale, JVM, memory, library path and
 * XML parser details as one MapProperty. Each constructor ends in fillNodeInformation, which
 * copies a fixed set of keys from a raw map into nodeInformationMap. The raw map comes from
 * collectRawNodeInformation, or from the caller in the MapProperty constructor. The
 * CacheManagerConfiguration constructor also adds cluster, node and zone names, plus the internal
 * node address when the registry's data facade is a CacheDataFacade. getNodeInformationMap hands
 * out the live map, and getNodeName reads the node name back from it.
 */
package com.velnonex.ibis.server.datafacade;

import com.velnonex.ibis.configuration.IBISSystemProperties;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cache.configuration.CacheManagerConfiguration;
import com.velnonex.ibis.server.cluster.NodeConfiguration;
import com.velnonex.ibis.server.datafacade.cache.CacheDataFacade;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.mime.MIMEUtils;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.property.type.TextProperty;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.xerces.impl.Version;

/**
 * For gathering Information about the Node.
 *
 */
public class NodeInformation {

   /**
    * Used only for its name, which is the key of the internal node address in both the raw map and
    * nodeInformationMap.
    */
   private static final StringProperty INTERNAL_NODE_ADDRESS = new StringProperty("InternalNodeAddress", "", "AdminInternalNodeAddress");
   private static final IBISTracer Tracer = IBISTracer.getTracer(NodeInformation.class);

   /**
    * Contains all Property information about the Node.
    */
   private final MapProperty nodeInformationMap = new MapProperty();

   /**
    * Constructs an NodeInformation by using the raw Informations from {@link #collectRawNodeInformation()}.
    */
   public NodeInformation() {
      // This path adds no cluster, node or zone entries, so getNodeName on such an instance has no
      // NODE_NAME entry to read.
      final MapProperty rawInformationMap = collectRawNodeInformation();
      fillNodeInformation(rawInformationMap);
   }

   /**
    * Constructs an NodeInformation by using the raw Informations from {@link #collectRawNodeInformation()} and
    * adding some Informations from the {@link CacheManagerConfiguration}.
    *
    * @param cmc
    *        The {@link CacheManagerConfiguration} for this Node.
    */
   public NodeInformation( CacheManagerConfiguration cmc ) {
      final MapProperty rawInformationMap = collectRawNodeInformation();
      //additionally collect NodeConfig stuff
      rawInformationMap.setProperty( new StringProperty( NodeConfiguration.CLUSTER_NAME.getName(), cmc.getClusterName() ) );
      // The node name is stored as a plain string; getNodeName later turns it back into a NodeName
      // through NodeName.nodeName.
      rawInformationMap.setProperty( new StringProperty( NodeConfiguration.NODE_NAME.getName(), cmc.getNodeName().getName() ) );
      // The internal address is only known to a CacheDataFacade, so for other facades the key is
      // left out entirely. That is why fillNodeInformation checks containsProperty before copying
      // it.
      if ( ServerComponentRegistry.getInstance().getDataFacade() instanceof CacheDataFacade ) {
         final String internalNodeAddress = ((CacheDataFacade)ServerComponentRegistry.getInstance().getDataFacade()).getCacheManager().getInternalNodeAddress();
         rawInformationMap.setProperty( new StringProperty(INTERNAL_NODE_ADDRESS.getName(), internalNodeAddress) );
      }
      // Where entries are added does not matter, because fillNodeInformation picks each one out by
      // its key name.
      rawInformationMap.setProperty( new StringProperty( NodeConfiguration.ZONE_NAME.getName(), cmc.getZoneName() ) );
      fillNodeInformation( rawInformationMap );
   }

   /**
    * Constructs an NodeInformation by using a given RawInformationMap.
    *
    * @param rawInformationMap
    *        The RawInformationMap to use. Not <code>null</code>.
    * @throws NullPointerException
    *         If the rawInformationMap is <code>null</code>.
    */
   public NodeInformation( MapProperty rawInformationMap ) {
      // Rejects null here so the caller gets a named NullPointerException instead of a failure
      // partway through fillNodeInformation.
      if ( rawInformationMap == null ) {
         throw new NullPointerException( "rawInformationMap" );
      }

      fillNodeInformation( rawInformationMap );
   }

   /**
    * Collects all Node relevant informations and add them into a new MapProperty.<br>
    * This information are e.g. the properties about the Java Runtime, Running Operation System.
    *
    * @return new MapProperty which include all Node relevant informations.
    */
   private MapProperty collectRawNodeInformation() {
      // server information
      MapProperty rawInformation = new MapProperty();
      // The server name comes from ServerConfiguration, which is only read once the controller
      // exists. Before that the raw map has no server name entry.
      if ( IBISController.isControllerCreated() ) {
         rawInformation.setProperty( ServerConfiguration.getProperty( ServerConfiguration.ServerNameDefault ).copy() );
         Tracer.debug( "ServerConfiguration called for ServerNameDefault.." );
      }

      rawInformation.setProperty( new StringProperty( ServerConfiguration.ServerVersionDefault.getName(), IBISVersion.getActualVersion()
            .toString() ) );

      // The root directory is stored as an absolute path, so a relative root such as "ibis" is
      // resolved against the JVM's working directory. When no root is set, the entry is left out.
      if ( IBISController.getIBISRootDirectory() != null ) {
         rawInformation.setProperty( new StringProperty( ServerConfiguration.ServerIbisRootDefault.getName(), new File(
               IBISController.getIBISRootDirectory() ).getAbsolutePath() ) );
      }

      // OS information
      rawInformation.setProperty( new StringProperty( ServerConfiguration.ServerOSArch.getName(), IBISSystemProperties
            .getOperationSystemArchitecture() ) );
      rawInformation
            .setProperty( new StringProperty( ServerConfiguration.ServerOSName.getName(), IBISSystemProperties.getOperationSystemName() ) );
      rawInformation.setProperty( new StringProperty( ServerConfiguration.ServerOSVersion.getName(), IBISSystemProperties
            .getOperationSystemVersion() ) );
      // The processor count is the one value kept as an IntegerProperty; the other collected
      // values are strings or text.
      rawInformation.setProperty( new IntegerProperty( ServerConfiguration.ServerProcessors.getName(), Runtime.getRuntime()
            .availableProcessors() ) );

      // locale information
      rawInformation
            .setProperty( new StringProperty( ServerConfiguration.ServerJDKLocale.getName(), Locale.getDefault().toString() ) );
      rawInformation.setProperty( new StringProperty( ServerConfiguration.ServerJDKCharset.getName(), IBISSystemProperties
            .getFileEncoding() ) );
      rawInformation.setProperty( new StringProperty( ServerConfiguration.ServerJDKTimezone.getName(), TimeZone.getDefault().getID() ) );

      // JDK information
      rawInformation.setProperty( new StringProperty( ServerConfiguration.ServerJDKName.getName(), IBISSystemProperties
            .getJavaRuntimeName() ) );
      rawInformation.setProperty( new StringProperty( ServerConfiguration.ServerJDKVersion.getName(), getJDKVersion() ) );
      rawInformation.setProperty( new StringProperty( ServerConfiguration.ServerJDKSpec.getName(), IBISSystemProperties
            .getJavaSpecificationVersion() ) );
      rawInformation.setProperty( new StringProperty( ServerConfiguration.ServerJDKVendor.getName(), IBISSystemProperties.getJavaVendor() ) );

      // memory
      rawInformation.setProperty( new StringProperty( ServerConfiguration.ServerXMX.getName(), String.valueOf( Runtime.getRuntime()
            .maxMemory() / (1024 * 1024) ) ) ); // Maximum Memory in MB

      // Each path separator in the library path becomes a MIMEUtils.CRLF break, so every entry
      // sits on its own line. For example, with ":" as separator, "/usr/lib:/opt/lib" becomes two
      // lines. It is stored as a TextProperty to hold the multi-line value.
      final String libPath = StringUtil
            .replace( IBISSystemProperties.getJavaLibraryPath(), File.pathSeparator, MIMEUtils.CRLF );
      rawInformation.setProperty( new TextProperty( ServerConfiguration.ServerLibraryPath.getName(), libPath ) );

      // Parser
      rawInformation.setProperty( new StringProperty( ServerConfiguration.ServerXMLSaxDriver.getName(), IBISSystemProperties
            .getXmlSaxDriver() ) );
      // Both parser lookups catch their own failures and return "Not Installed.", so a missing
      // library never stops node information from being collected.
      rawInformation.setProperty( new StringProperty( ServerConfiguration.ServerXMLParserVersion.getName(), getXercesVersion() ) );
      rawInformation.setProperty( new StringProperty( ServerConfiguration.ServerXMLProcessorVersion.getName(), getSaxonVersion() ) );
      return rawInformation;
   }

   /**
    * Appends " - <architecture> bit" to the Java version only when the architecture string is
    * non-empty. For example, "11.0.2" with "amd64" gives "11.0.2 - amd64 bit", and an empty
    * architecture gives just "11.0.2". The architecture is expected to be non-null, since length()
    * is called on it.
    */
   private String getJDKVersion() {
      final StringBuilder buf = new StringBuilder( IBISSystemProperties.getJavaVersion() );
      final String model = IBISSystemProperties.getOperationSystemArchitecture();
      if ( model.length() != 0 ) {
         buf.append( " - " );
         buf.append( model );
         buf.append( " bit" );
      }
      return buf.toString();
   }

   /**
    * Any Exception from the Xerces lookup, or a missing Xerces class, is logged at debug level only
    * and reported as "Not Installed.", so node information is still built.
    */
   private String getXercesVersion() {
      try {
         return Version.getVersion();
      } catch ( Exception | NoClassDefFoundError ex ) {
         Tracer.debug( "Error getting Xerces version: ", ex );
         return "Not Installed.";
      }
   }

   /**
    * Builds "<product>-<edition> <version>" from Saxon's static Version members. Any Exception, or
    * a NoClassDefFoundError when Saxon is not on the classpath, is logged at debug level and
    * reported as "Not Installed.".
    */
   private String getSaxonVersion() {
      try {
         return net.sf.saxon.Version.getProductName() + "-" + net.sf.saxon.Version.softwareEdition + " "
               + net.sf.saxon.Version.getProductVersion();
      } catch ( Exception | NoClassDefFoundError ex ) {
         Tracer.debug( "Error getting Xalan version: ", ex );
         return "Not Installed.";
      }
   }

   /**
    * Copies a fixed list of keys, so any other entry in the raw map is dropped. Apart from the
    * internal node address, every key is copied without first checking that it is present.
    */
   private void fillNodeInformation( final MapProperty rawInformationMap ) {
      // fill the nodeInformationMap
      // server information
      this.nodeInformationMap.setProperty( rawInformationMap.get( ServerConfiguration.ServerVersionDefault ) );
      this.nodeInformationMap.setProperty( rawInformationMap.get( ServerConfiguration.ServerNameDefault ) );

      // node and cluster certain information
      this.nodeInformationMap.setProperty( rawInformationMap.get( NodeConfiguration.CLUSTER_NAME ) );
      this.nodeInformationMap.setProperty( rawInformationMap.get( NodeConfiguration.NODE_NAME ) );
      // Only the CacheManagerConfiguration constructor, or a caller-supplied map, can contain this
      // key.
      if (rawInformationMap.containsProperty( INTERNAL_NODE_ADDRESS.getName() )) {
         this.nodeInformationMap.setProperty( rawInformationMap.get( INTERNAL_NODE_ADDRESS ) );   
      }
      this.nodeInformationMap.setProperty( rawInformationMap.get( NodeConfiguration.ZONE_NAME ) );

      this.nodeInformationMap.setProperty( rawInformationMap.get( ServerConfiguration.ServerIbisRootDefault ) );

      this.nodeInformationMap.setProperty( rawInformationMap.get( ServerConfiguration.ServerOSName ) );
      this.nodeInformationMap.setProperty( rawInformationMap.get( ServerConfiguration.ServerOSArch ) );
      this.nodeInformationMap.setProperty( rawInformationMap.get( ServerConfiguration.ServerOSVersion ) );
      this.nodeInformationMap.setProperty( rawInformationMap.get( ServerConfiguration.ServerProcessors ) );

      this.nodeInformationMap.setProperty( rawInformationMap.get( ServerConfiguration.ServerJDKName ) );
      this.nodeInformationMap.setProperty( rawInformationMap.get( ServerConfiguration.ServerJDKVersion ) );
      this.nodeInformationMap.setProperty( rawInformationMap.get( ServerConfiguration.ServerJDKSpec ) );
      this.nodeInformationMap.setProperty( rawInformationMap.get( ServerConfiguration.ServerJDKVendor ) );

      this.nodeInformationMap.setProperty( rawInformationMap.get( ServerConfiguration.ServerJDKLocale ) );
      this.nodeInformationMap.setProperty( rawInformationMap.get( ServerConfiguration.ServerJDKTimezone ) );
      this.nodeInformationMap.setProperty( rawInformationMap.get( ServerConfiguration.ServerJDKCharset ) );

      // ServerXMX holds maxMemory divided by 1024*1024 as a string, so a limit of 2147483648 bytes
      // shows as "2048". The integer division drops any remainder.
      this.nodeInformationMap.setProperty( rawInformationMap.get( ServerConfiguration.ServerXMX ) );

      this.nodeInformationMap.setProperty( rawInformationMap.get( ServerConfiguration.ServerLibraryPath ) );

      this.nodeInformationMap.setProperty( rawInformationMap.get( ServerConfiguration.ServerXMLSaxDriver ) );
      this.nodeInformationMap.setProperty( rawInformationMap.get( ServerConfiguration.ServerXMLParserVersion ) );
      this.nodeInformationMap.setProperty( rawInformationMap.get( ServerConfiguration.ServerXMLProcessorVersion ) );
   }

   /**
    * Returns all collected Node relevant informations. The nodeInformationMap is not a clone! It's an internal map which
    * use for the information storage. Don't edit this map.
    *
    * @return MapProperty which contains all collected Node relevant informations. Never <code>null</code>.
    */
   public MapProperty getNodeInformationMap() {
      // Returns the same instance the constructors filled, so changes made through it are also
      // seen by getNodeName.
      return this.nodeInformationMap;
   }

   /**
    * Returns the NodeName of this Node
    * @return The NodeName for this Node.
    */
   public NodeName getNodeName() {
      // Requires a NODE_NAME entry in nodeInformationMap. That entry comes only from the
      // CacheManagerConfiguration constructor or from a supplied raw map that contains it.
      return NodeName.nodeName( this.nodeInformationMap.get( NodeConfiguration.NODE_NAME ).getStringValue() );
   }
}
