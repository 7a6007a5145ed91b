package com.velnonex.ibis.configuration.workflowtool.systemdiagram;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.SelectProperty;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Helper class to get information about all available system diagram types
 * for the resource tree of the server.
 * 
 *
 */
public class SystemDiagramLinkableResources {

    private static final IBISTracer Tracer = IBISTracer.getTracer( SystemDiagramLinkableResources.class );

    /**
     * Created once, on the first call to getInstance, and then reused.
     */
    private static SystemDiagramLinkableResources INSTANCE = null;

    private Document configuration;

    /**
     * If there is no client or the download fails, configuration stays null. getInstance then
     * creates a new instance on its next call, so the download is tried again.
     */
    private SystemDiagramLinkableResources()
    {
        I_IBISClientInterface client = IBISClient.getInstance();
        if( client != null )
        {
            try
            {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // The file is read into memory and parsed as a whole before configuration is set.
                client.downloadFile( CurrentUser.getName(), "systemdiagram_config.xml",
                        "license", outputStream );
                this.configuration = XmlUtil.getDocument( outputStream.toByteArray() );
            }
            catch( VelnonexException ex )
            {
                Tracer.error( "Could not load the system diagrams configuration from the server.", ex );
            }
        }
    }

    /**
     * Returns the singleton instance of the linkable resources loader.
     *
     * @return The instance
     */
    public static SystemDiagramLinkableResources getInstance() {
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads from both creating one.
        if( INSTANCE == null || INSTANCE.configuration == null )
        {
            synchronized( SystemDiagramLinkableResources.class )
            {
                if( INSTANCE == null || INSTANCE.configuration == null )
                {
                    INSTANCE = new SystemDiagramLinkableResources();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Returns all linkable plug in names which the user is allowed
     * to see. This list depends on the user's permissions which are stored on the velnonex server.
     * 
     * @return The array of linkable technical resource names.
     */
    public String[] getLinkableResourceNames()
    {
        Tracer.debug( "getLinkableResourceNames()" );
        if( this.configuration == null ){
            // no configuration loaded
            return null;
        }
        // Each /Config/Resource element is one plug-in, identified by its "name" attribute.
        List plugins = this.configuration.selectNodes( "/Config/Resource" );
        // Returns null, not an empty array, when the configuration lists no resources. Callers
        // must handle null.
        if( plugins == null || plugins.isEmpty() ){
            // no plug-ins found
            return null;
        }
        ArrayList<String> pluginNames = new ArrayList<String>();
        for( Object pluginObject : plugins ){
            Element plugin = (Element) pluginObject;
            String pluginName = plugin.attributeValue( "name" );
            // Plug-ins the current user may not use are left out of the result. Their names are
            // only traced.
            if( CurrentUser.canUsePlugin( pluginName ) ){
                pluginNames.add( pluginName );
            }
            else{
                Tracer.debug( "The user '" + CurrentUser.getName() + "' has no right to use the plugin:'" + pluginName + "'" );
            }
        }
        return StringUtil.convertStringArray( pluginNames );
    }

    /**
     * Returns a map of all properties for the selected resource.
     * 
     * @param resourceName The technical name of the resource
     * @return Map of the resource name
     */
    public MapProperty getResourceProperties( String resourceName )
    {
        MapProperty result = new MapProperty();
        try
        {
            // search the properties
            List propertyElements = configuration.selectNodes(
                    "/Config/Resource[@name='" + resourceName + "']/Properties/Property" );
            // An unknown resource name matches no nodes, so the result is an empty map rather than
            // null.
            for( Object propertyElementObject : propertyElements )
            {
                Element propertyElement = (Element) propertyElementObject;
                // create the global IBIS Property from the current element
                IBISProperty property = PropertyHelper.fromElement( propertyElement );
                // Select properties take their options from the same configuration.
                if( property instanceof SelectProperty )
                {
                    SystemDiagramUtil.getSelectionOptions( propertyElement, (SelectProperty) property );
                }
                result.setProperty( property );
            }
            return result;
        }
        catch( Exception ex )
        {
            // Any failure gives null instead of a partly filled map.
            Tracer.error( "Could not create the properties map for the resource:" + resourceName, ex );
            return null;
        }
    }
}
