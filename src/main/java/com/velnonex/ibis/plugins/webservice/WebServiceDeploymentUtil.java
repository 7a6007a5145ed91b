package com.velnonex.ibis.plugins.webservice;

import com.velnonex.ibis.configuration.webservice.EndpointWSDLDefinition;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;

/**
 * Keeps the URIs a WSDL refers to as property pairs. uri.<kind>.<n> holds the value to use, and
 * old.uri.<kind>.<n> holds the value currently found in the WSDL text. Ids are numbered from 1 in
 * document order, so extraction and update must walk the elements in the same order.
 */
public class WebServiceDeploymentUtil {

    static IBISTracer Tracer = IBISTracer.getTracer(WebServiceDeploymentUtil.class);

    public static final String NS_URI_WSDL = "http://schemas.xmlsoap.org/wsdl/";
    public static final String NS_URI_XSD = "http://www.w3.org/2001/XMLSchema";
    public static final String NS_URI_XSD_OLD_1999 = "http://www.w3.org/1999/XMLSchema";
    public static final String NS_URI_XSD_OLD_2000 = "http://www.w3.org/2000/10/XMLSchema";
    public static final String NS_URI_WSDL11_SOAP = "http://schemas.xmlsoap.org/wsdl/soap/";
    public static final String NS_URI_WSDL12_SOAP = "http://schemas.xmlsoap.org/wsdl/soap12/";

    protected static final String XPATH_FOR_XSD_IMPORT = "/wsdl:definitions/wsdl:types/xsd:schema/xsd:import";
    protected static final String XPATH_FOR_XSD_INCLUDE = "/wsdl:definitions/wsdl:types/xsd:schema/xsd:include";
    protected static final String XPATH_FOR_XSD_REDEFINE = "/wsdl:definitions/wsdl:types/xsd:schema/xsd:redefine";
    protected static final String URI_PREFIX = "uri.";
    protected static final String URI_PREFIX_OLD = "old.uri.";

    /**
     * Reads all schema locations, WSDL import locations and policy references from WSDL definition
     * and stores them in the PropertyHandler, each under a uri and an old.uri prefix.
     * Namely, the format is:
     *
     * Category	|    uri                             | old.uri
     * -------------------------------------------------------------
     * import	|    uri.import.id = URI from WSDL   |    old.uri.import.id = URI from WSDL
     * include	|    uri.include.id = URI from WSDL  | 	 old.uri.include.id = URI from WSDL
     * redefine	|    uri.redefine.id = URI from WSDL |    old.uri.redefine.id = URI from WSDL
     * wsdl		|    uri.wsdlImport.id = URI from WSDL |   old.uri.wsdlImport.id = URI from WSDL
     * policyRef	|    uri.policyRef.id = URI from WSDL	 |  old.uri.policyRef.id = URI from WSDL
     *
     * See {@link IBISPropertyHandler}.
     *
     * The method also clears old values from PropertyHandler
     * @param wsdl
     * @param propertyHandler
     */
    public static void putWSDLLocationURIsInPropertyHandler( Document wsdl, IBISPropertyHandler propertyHandler ) {
        // Both prefixes get the same value here, so right after this call every uri.<kind>.<n>
        // equals its old.uri.<kind>.<n> counterpart.
        Map<String,String> newURIs = getWSDLLocationURIs( wsdl );
        resetURIProperties(propertyHandler, newURIs);
    }

    /**
     * Reads all schemas imports and WSDL imports from WSDL document.
     * The method accepts extra WSDL namespace prefix standards which are
     * defined in the header of this file.
     * @param doc
     *        WSDL document to be analysed
     * @return
     *        Map with property names as keys and locations as values
     * @see getURIProperties for details about Map which is returned by this method
     */
    protected static Map<String,String> getWSDLLocationURIs( Document doc) {
        Map<String,String> uriMap = new HashMap<String, String>();
        if( doc == null || doc.getRootElement() == null)
            return uriMap;

        // The order of the kinds does not affect the keys, since each kind has its own counter
        // starting at 1.
        addXSDSchemaLocationsToMap( uriMap, doc,  "import");
        addXSDSchemaLocationsToMap( uriMap, doc,  "include");
        addXSDSchemaLocationsToMap( uriMap, doc,  "redefine");

        addWSDLImportLocationsToMap( uriMap, doc);

        addWSDLPolicyRefURIsToMap(uriMap, doc);

        return uriMap;
    }

    /**
     * Updates the URIs' of imports, includes and redefines in WSDL
     * according to the information stored in PropertyHandler.
     * Also updates service address according to "ServerName" property
     * Stores changes in PropertyHandler as well as reloads URI properties
     * @param propertyHandler
     *          propertyHandler of IBISModuleEntry for which the update should be performed
     * @return
     *          flag which indicates, if something was really changed in WSDL element
     */
    public static boolean updateWsdlURIs( IBISPropertyHandler propertyHandler ) {
        Tracer.debug("updateWsdlURIs()");
        boolean updated = false;
        Document doc = null;
        // A parse failure leaves doc null, and the method then returns false without touching any
        // property.
        try {
        	NamespaceAware na = new NamespaceAware();
        	na.parseText( propertyHandler.getProperty( "WsdlData", "" ));
			doc = na.getDocument();
        }
        catch ( Exception e ) {
        	if(StringUtil.isNotSet( propertyHandler.getProperty( "WsdlData" ))){
        		Tracer.warn( "updateWsdlURIs(): WSDL data is empty", e );
        	}
        	else{
                Tracer.warn( "updateWsdlURIs(): error parsing WSDL data", e );
        	}
        }
        if ( doc == null ) return false;
        /**
         * @todo if nothing has been changed in uri properties,
         * subsequent methods don't need to be walked through.
         * Propably, a Map equality check is needed here.
         */
        Map<String, String> importMap = getURIProperties(propertyHandler, "import", false );
        // The old maps are read from old.uri.* but keyed as uri.*, so each old value and its
        // replacement share one key.
        Map<String, String> importMapOld = getURIProperties(propertyHandler, "import", true );
        Map<String, String> includeMap = getURIProperties(propertyHandler, "include", false );
        Map<String, String> includeMapOld = getURIProperties(propertyHandler, "include", true );

        Map<String, String> redefineMap = getURIProperties(propertyHandler, "redefine", false );
        Map<String, String> redefineMapOld = getURIProperties(propertyHandler, "redefine", true );
        Map<String, String> wsdlImportMap = getURIProperties(propertyHandler, "wsdlImport", false );
        Map<String, String> wsdlImportMapOld = getURIProperties(propertyHandler, "wsdlImport", true );

        Map<String, String> wsdlPolicyRefsMap = getURIProperties(propertyHandler, "policyRef", false );
        Map<String, String> wsdlPolicyRefsMapOld = getURIProperties(propertyHandler, "policyRef", true );
        /** update imports & includes inside WSDL doc */
        boolean _updated = updateSchemaLocationsInWSDL(doc, "import", importMap, importMapOld);
        if ( _updated ) updated = true;
        _updated = updateSchemaLocationsInWSDL(doc, "include", includeMap, includeMapOld);
        if ( _updated ) updated = true;
        _updated = updateSchemaLocationsInWSDL(doc, "redefine", redefineMap, redefineMapOld);
        if ( _updated ) updated = true;
        _updated = updateWSDLImportLocationsInWSDL(doc, wsdlImportMap, wsdlImportMapOld);
        if ( _updated ) updated = true;
        // This is the last URI rewrite. The properties are re-extracted from the rewritten
        // document only after it, so old.uri.* then reflects the WSDL as it now stands.
        // Re-extracting earlier would overwrite the edited uri.* values before they are applied.
        _updated = updateWSDLPolicyRefURIsInWSDL(doc, wsdlPolicyRefsMap, wsdlPolicyRefsMapOld);
        if ( _updated ) updated = true;

        /*
         * now save the new values of imported locations in properties
         */
        putWSDLLocationURIsInPropertyHandler(doc, propertyHandler);

        // Either name may be null; getServiceAddressXPath widens the match for a missing name.
        String serviceName = propertyHandler.getProperty( "ServiceName" );
        String portName = propertyHandler.getProperty( "PortName" );

        /** update service address inside WSDL doc */
        if ( propertyHandler.getBoolProperty( "ListenerConnector", false ) &&
             !propertyHandler.getBoolProperty( "UseOriginalWsdl", false ) ) {
            // 1. use default listener address as ibis serverName
            // 2. create/update the endpoint address in the WSDL
            String defaultAddress = getDefaultListenerServiceAddress(propertyHandler,doc);
            // ServerName is set to the derived address even when the WSDL has no matching
            // soap:address to update.
            if ( defaultAddress != null) {
                _updated = updateServiceAddress(doc, serviceName, portName, defaultAddress);
                if ( _updated ) updated = true;
                propertyHandler.setProperty( "ServerName", defaultAddress );
            }
        }
        else {
            // 1. create/update the endpoint address in the WSDL with serverName
            String address = propertyHandler.getProperty( "ServerName", "" );
            // An empty ServerName is filled from the WSDL address instead. getServiceAddress
            // returns null when no address is found, and that null is what is passed to
            // setProperty.
            if ( address.length() > 0 ) {
                _updated = updateServiceAddress(doc, serviceName, portName, address);
                if ( _updated ) updated = true;
            }
            else {
                // 2. use WSDL address as default ibis serverName
                propertyHandler.setProperty( "ServerName", getServiceAddress( doc, serviceName, portName ) );
            }
        }

        // WsdlData is rewritten only when some step reported a change, while the uri.* properties
        // above are refreshed on every run with a parsed document.
        if ( updated ) {
            /** finally update changes in properties */
            propertyHandler.setProperty( "WsdlData", XmlUtil.serialize( doc ) );
        }

        return updated;
    }

    /**
     * Returns null when no ServiceName is configured and the WSDL root has no named service child.
     * Example: ServiceName "Orders" with useMetro gives getServerUrl() + "/ibis/ws/Orders",
     * otherwise getServerUrl() + "/ibis/services/Orders".
     */
    private static String getDefaultListenerServiceAddress(IBISPropertyHandler propertyHandler, Document wsdlDoc) {
        String address = null;
        String serviceName = propertyHandler.getProperty( "ServiceName" );
        if ( serviceName == null ) {
            // A missing service element makes this chain throw; the exception is dropped and
            // serviceName stays null.
            try {
                serviceName = wsdlDoc.getRootElement().element("service").attributeValue("name");
            }
            catch (Exception e) {}
        }
        if ( serviceName == null) {
            return null;
        }
        if ( propertyHandler.getBoolProperty( "useMetro", false ) ) {
            address = EndpointWSDLDefinition.getServerUrl() + "/ibis/ws/" + serviceName;
        }
        else {
            address = EndpointWSDLDefinition.getServerUrl() + "/ibis/services/" + serviceName;
        }
        return address;
    }

    /**
     * Deletes all existing URI properties and writes the content of uriMap
     * to PropertyHandler.
     * @see getWSDLLocationURIs for details of the structure of attributes
     * @param ph
     *          PropertyHandler of IBISModuleEntry for which the properties should be saved
     * @param uriMap
     *          Map with URIs which should be saved
     */
    protected static void resetURIProperties( IBISPropertyHandler ph, Map<String,String> uriMap) {
        // Every uri.* and old.uri.* property is removed first, so ids absent from uriMap, such as
        // an import deleted from the WSDL, do not survive.
        removeURIProperties(ph);
        Iterator<String> it = uriMap.keySet().iterator();
        while( it.hasNext() ){
            String uriMapKey = it.next();
            String uriMapValue = uriMap.get(uriMapKey);
            ph.setProperty(uriMapKey, uriMapValue);
        }
    }

    /**
     * Uses XPath needed to find service address inside WSDL definition
     * @param wsdl
     *              WSDL definition
     * @param serviceName
     * @param portName
     * @return
     * null if no address is found
     */
    protected static String getServiceAddress(Document wsdl, String serviceName, String portName ) {
        // Searches under the SOAP 1.1 binding namespace first and falls back to SOAP 1.2 only when
        // that finds nothing. The location of the first match is returned.
        String adr = null;
        String addressXpath = getServiceAddressXPath( serviceName, portName );

        Map<String, String> nsMap = new HashMap<String, String>();
        nsMap.put( "wsdl", NS_URI_WSDL );
        nsMap.put( "soap", NS_URI_WSDL11_SOAP );
        adr = getServiceAddressByXPath( wsdl, addressXpath, nsMap);
        if(adr==null){
            nsMap.put( "soap", NS_URI_WSDL12_SOAP);
            adr = getServiceAddressByXPath( wsdl, addressXpath, nsMap);
        }
        return adr;
    }

    private static String getServiceAddressXPath(String serviceName, String portName){
        String addressXpath = "";
        // With both names one port matches. With only serviceName any port of that service
        // matches. Without serviceName, portName is ignored and the ports of every service match.
        if ( serviceName != null && portName != null ) {
            addressXpath = "/wsdl:definitions/wsdl:service[@name='" + serviceName + "']"
            + "/wsdl:port[@name='" + portName + "']/soap:address";
        }
        else if ( serviceName != null ) {
            addressXpath = "/wsdl:definitions/wsdl:service[@name='" + serviceName + "']"
            + "/wsdl:port/soap:address";
        }
        else {
            addressXpath = "/wsdl:definitions/wsdl:service/wsdl:port/soap:address";
        }
        return addressXpath;
    }

    /**
     * Any XPath or cast failure is logged and becomes null, the same result as no match.
     */
    private static String getServiceAddressByXPath(Document wsdl, String addressXpath, Map<String, String> xPathNsMap){
        try {
            XPath xpath = DocumentHelper.createXPath( addressXpath );
            if ( xpath == null ){
                return null;
            }
            xpath.setNamespaceURIs( xPathNsMap );
            List<? extends Node> xsdElements = xpath.selectNodes( wsdl );
            if ( xsdElements.size() <= 0 ){
                return null;
            }
            Element xsdElement = (Element) xsdElements.get( 0 );
            return xsdElement.attributeValue( "location" );
        } catch (Exception e) {
            Tracer.warn("getServiceAddress()",e);
            return null;
        }
    }

    /**
     * Uses XPath needed to find soap:address element of the given WSDL service.
     * WSDL definition may use http://schemas.xmlsoap.org/wsdl/soap/ or
     * http://schemas.xmlsoap.org/wsdl/soap12/ namespaces, so the method
     * tries to look for soap address in both ways
     * @param wsdl
     * @param serviceName
     * @param portName
     * @param url
     *              new address of the service which should be set on WSDL docuemnt
     * @return
     *      a flag which indicates, if something was changed or not
     */
    public static boolean updateServiceAddress( Document wsdl, String serviceName,
                                                  String portName, String url ) {

        // Both SOAP namespaces are searched, and every matching soap:address gets the url. The
        // flag is true whenever an address element matched, even if its location already equalled
        // url, so the caller then reserializes the document.
        boolean updated = false;
        String addressXpath = getServiceAddressXPath(serviceName, portName);
        Tracer.debug("updateWebservicesURIs: xpath: " + addressXpath );
        // soap/wsdl
        Map<String,String> nsMap = new HashMap<String, String>();
        nsMap.put( "wsdl", NS_URI_WSDL );
        nsMap.put( "soap", NS_URI_WSDL11_SOAP );
        try {
            XPath xpath = DocumentHelper.createXPath( addressXpath );
            if ( xpath != null ) {
                xpath.setNamespaceURIs( nsMap );
                List<? extends Node> addressElements = xpath.selectNodes( wsdl );
                for ( Node addressNode : addressElements ) {
                    Element addressElement = (Element) addressNode;
                    addressElement.addAttribute( "location", url );
                    Tracer.debug("updateWebservicesURIs: set ul1: " + url);
                    updated = true;
                }
            }
        }
        catch ( Throwable t ) {
            Tracer.warn( "updateServiceAddresses()", t );
        }
        // soap12/wsdl
        nsMap = new HashMap<String, String>();
        nsMap.put( "wsdl", NS_URI_WSDL );
        nsMap.put( "soap", NS_URI_WSDL12_SOAP );
        try {
            XPath xpath = DocumentHelper.createXPath( addressXpath );
            if ( xpath != null ) {
                xpath.setNamespaceURIs( nsMap );
                List<? extends Node> xsdElements = xpath.selectNodes( wsdl );
                for ( int i = 0; i < xsdElements.size(); i++ ) {
                    Element address = (Element) xsdElements.get( i );
                    address.addAttribute( "location", url );
                    Tracer.debug("updateWebservicesURIs: set ul2: " + url);
                    updated = true;
                }
            }
        }
        catch ( Throwable t ) {
            Tracer.warn( "updateServiceAddresses()", t );
        }
        return updated;
    }

    /**
     * Replaces values of schemaLocation attribute in imports, includes or redefines
     * according to defined properties.
     * Attribute oldProperties contains existing id = schemaLocation mappings according to which
     * the search is done in wsdl definition; found values are replaced according to properties.
     * @param wsdl
     * @param xsdElementName
     *          type of elements in which the values should be replaced
     * @param properties
     *          schemaLocation values by name which are stored in PropertyHandler,
     *          e.g. from user edited
     * @param oldProperties
     *          list of schemaLocation values by name from WSDL definition
     *          to be replaced according to 'properties' parameter  
     * @return
     *          flag with indicates, if something was really updated
     */
    private static boolean updateSchemaLocationsInWSDL( Document wsdl, String xsdElementName,
    												    Map<String, String> properties, Map<String, String> oldProperties ) {
        // Nothing is rewritten when either map is empty, for example before any uri.* properties
        // were stored.
        if ( properties.isEmpty() || oldProperties.isEmpty() ) return false;
        boolean updated = false;

        List<Element> xsdElements = getSchemaLocationElements(wsdl, xsdElementName);
        Iterator<Element> it = xsdElements.iterator();
        while( it.hasNext() ){
            Element xsdElement = it.next();
            String locationURI = xsdElement.attributeValue( "schemaLocation", "" );
            /* nothing to do, if no schemaLocation is defined */
            if ( locationURI.equals( "" )) continue;

            /* now for each iterate over all possibility to define a new schemaLocation */
            if(oldProperties.containsValue(locationURI)){
                Iterator<String> listIterator = oldProperties.keySet().iterator();
                while( listIterator.hasNext() ){
                    String propertyName =  listIterator.next();
                    // Only keys of the requested kind take part, and keys built by
                    // getURIProperties always carry this prefix.
                    if( !propertyName.startsWith(URI_PREFIX+xsdElementName)){
                        continue;
                    }
                    String propertyValue = oldProperties.get(propertyName);
                    // When several ids share this old location, each match writes the attribute,
                    // and the key visited last in HashMap order decides the final value.
                    if(propertyValue.equals(locationURI)){
                        String newURI = properties.get(propertyName);
                        if (newURI != null && !newURI.equals(locationURI)){
                            xsdElement.addAttribute( "schemaLocation", newURI );
                            updated = true;
                        }
                    }
                }
            }
        }
        return updated;
    }

    /**
     * Returns a list of import, include or redefine element definitions for
     * the XSDs imports, includes or redefines.
     * First existing namespaces are registered (xsd under
     * old 1999 & 2000 schemas and newest 2001), then the XPATH query is executed,
     * finally the results of all three queries are returned.
     * @param wsdl
     * @param xsdElementName
     *          import, include or redefine
     * @return
     *          List of the found import, include or redefine elements
     */
    private static List<Element> getSchemaLocationElements(Document wsdl, String xsdElementName){
        // Only schemas directly under wsdl:types are searched. Any kind other than import, include
        // or redefine throws IllegalArgumentException.
        XPath xpath;
        if(xsdElementName.equals("import")) xpath = DocumentHelper.createXPath( XPATH_FOR_XSD_IMPORT );
        else if(xsdElementName.equals("include"))xpath = DocumentHelper.createXPath( XPATH_FOR_XSD_INCLUDE );
        else if(xsdElementName.equals("redefine"))xpath = DocumentHelper.createXPath( XPATH_FOR_XSD_REDEFINE );
        else throw new IllegalArgumentException("wrong value of 'xsdElementName' param");


        Map<String,String> nsMap = new HashMap<String, String>();
        nsMap.put( "wsdl", NS_URI_WSDL );

        List<Element> xsdElements = new ArrayList<Element>();
        try {
            /* first register old-1999 namespace and look for imports */
            nsMap.put( "xsd", NS_URI_XSD_OLD_1999 );
            xpath.setNamespaceURIs( nsMap );
            List nodes = xpath.selectNodes( wsdl );
            xsdElements.addAll(nodes);

            /* now register old-2000 namespace and again look for imports */
            nsMap.put( "xsd", NS_URI_XSD_OLD_2000 );
            xpath.setNamespaceURIs( nsMap );
            nodes = xpath.selectNodes( wsdl );
            xsdElements.addAll(nodes);

            /* finally the latest schema 2001 and again look for imports */
            nsMap.put( "xsd", NS_URI_XSD );
            xpath.setNamespaceURIs( nsMap );
            nodes =  xpath.selectNodes( wsdl );
            xsdElements.addAll(nodes);
        } catch (Throwable t) {
            Tracer.warn( "updateSchemaLocationsInWSDL()", t );
        }

        return xsdElements;
    }

    private static boolean updateWSDLImportLocationsInWSDL(Document wsdl,
            Map<String, String> wsdlImportMap,
            Map<String, String> wsdlImportMapOld) {
        // Applies the same matching rule as updateSchemaLocationsInWSDL to the location attribute
        // of the root's import children.
        if(wsdlImportMap.isEmpty() || wsdlImportMapOld.isEmpty() || wsdl == null || wsdl.getRootElement() == null)
            return false;

        boolean updated = false;
        // Only direct children of the root named import are used, the same set that
        // addWSDLImportLocationsToMap numbers.
        List<Element> importElements = wsdl.getRootElement().elements( "import" );
        Iterator<Element> it = importElements.iterator();
        while( it.hasNext() ){
            Element importElement = it.next();
            String locationURI = importElement.attributeValue("location");
            /* nothing to do, if no location is defined */
            if ( !StringUtil.isSet(locationURI)) continue;

            /* now for each iterate over all possibility to define a new location */
            if(wsdlImportMapOld.containsValue(locationURI)){
                Iterator<String> listIterator = wsdlImportMapOld.keySet().iterator();
                while( listIterator.hasNext() ){
                    String propertyName =  listIterator.next();
                    if( !propertyName.startsWith(URI_PREFIX+"wsdlImport")){
                        continue;
                    }
                    String propertyValue = wsdlImportMapOld.get(propertyName);
                    if(propertyValue.equals(locationURI)){
                        String newURI = wsdlImportMap.get(propertyName);
                        if (newURI != null && !newURI.equals(locationURI)){
                            importElement.addAttribute( "location", newURI );
                            updated = true;
                        }
                    }
                }
            }
        }
        return updated;
    }

    private static boolean updateWSDLPolicyRefURIsInWSDL(Document wsdl,
            Map<String, String> wsdlPolicyRefsMap,
            Map<String, String> wsdlPolicyRefsMapOld) {
        if(wsdlPolicyRefsMap.isEmpty() || wsdlPolicyRefsMapOld.isEmpty() || wsdl == null || wsdl.getRootElement() == null)
            return false;

        boolean updated = false;
        List<? extends Node> policyRefNodes = getPolicyRefElements(wsdl);
        Iterator<? extends Node> it = policyRefNodes.iterator();
        while( it.hasNext() ){
            // References starting with "#" are skipped here and during extraction alike, so the
            // ids count only the other references.
            Element policyRefElement = (Element)it.next();
            String uri = policyRefElement.attributeValue("URI");
            /* nothing to do, if no URI is defined */
            if ( !StringUtil.isSet(uri)) continue;

            /* do not examine uris starting with hash-tag "#" */
            if(uri.startsWith("#"))
                continue;

            /* now for each iterate over all possibility to define a new URI */
            if(wsdlPolicyRefsMapOld.containsValue(uri)){
                Iterator<String> listIterator = wsdlPolicyRefsMapOld.keySet().iterator();
                while( listIterator.hasNext() ){
                    String propertyName =  listIterator.next();
                    if( !propertyName.startsWith(URI_PREFIX+"policyRef")){
                        continue;
                    }
                    String propertyValue = wsdlPolicyRefsMapOld.get(propertyName);
                    if(propertyValue.equals(uri)){
                        String newURI = wsdlPolicyRefsMap.get(propertyName);
                        if (newURI != null && !newURI.equals(uri)){
                            policyRefElement.addAttribute( "URI", newURI );
                            updated = true;
                        }
                    }
                }
            }
        }
        return updated;
    }

    /**
     * Returns a Map of the URI properties of the given element type from PropertyHandler.
     * The properties with old.uri prefix are read if old is set to true, otherwise those with
     * uri prefix; the keys of the returned Map always use the uri prefix.
     */
    protected static Map<String,String> getURIProperties( IBISPropertyHandler ph, String elementName, boolean old ) {
        Map<String,String> map = new HashMap<String, String>();

        // Example: elementName "import" with old true reads old.uri.import.1, old.uri.import.2 and
        // so on, and returns them as uri.import.1, uri.import.2 and so on.
        String propertyNamePrefix = (old)?URI_PREFIX_OLD+elementName+".":URI_PREFIX+elementName+".";
        int counter = 1;
        String uri = ph.getProperty(propertyNamePrefix+counter);

        // Reading stops at the first id that is unset or empty, so ids after a gap are never
        // returned.
        while( StringUtil.isSet(uri) ){
            String key = URI_PREFIX + elementName + "." + counter;
            map.put(key, uri);            
            counter++;
            uri = ph.getProperty(propertyNamePrefix+counter);
        }
        return map;
    }

    /*
     * Helper method to extract schemaLocation values from <import>, <include> or <redefine> contents
     * from given source, and add them to target Map.
     * @see putWSDLLocationURIsInPropertyHandler for details of format of added values of schemaLocations
     */
    private static void addXSDSchemaLocationsToMap( Map<String,String> target, Document source, String xsdElementName ) {
        int counter = 1;
        List<Element> xsdElements = getSchemaLocationElements(source, xsdElementName);
        Iterator<Element> it = xsdElements.iterator();
        while( it.hasNext() ){
            Element xsdElement = it.next();
            String locationURI = xsdElement.attributeValue( "schemaLocation" );
            // The counter advances only for elements that have a schemaLocation, so ids stay dense
            // from 1. Example: an import with a location, one without, and another with one give
            // ids 1 and 2.
            if ( StringUtil.isSet(locationURI) ) {
                /* save it in Map */
                String key = URI_PREFIX+xsdElementName + "." + counter;
                String key2 = URI_PREFIX_OLD+xsdElementName + "." + counter;
                target.put(key, locationURI);
                target.put(key2, locationURI);
                counter++;
            }
        }
    }

    /*
     * Helper method to extract URIs from WSDL <import> definitions
     * from given source, and add them to target Map.
     * @see putWSDLLocationURIsInPropertyHandler for details of format of added values of URIs
     */
    private static void addWSDLImportLocationsToMap( Map<String,String> target, Document source) {
        if(source == null || source.getRootElement() == null)
            return;
        int counter = 1;
        List<Element> importElements = source.getRootElement().elements( "import" );
        Iterator<Element> it = importElements.iterator();
        while( it.hasNext() ){
            Element importElement =  it.next();
            String locationURI = importElement.attributeValue("location");
            if ( StringUtil.isSet(locationURI) ) {
                /* save it in Map */
                String key = URI_PREFIX+"wsdlImport"+"."+counter;
                String key2 = URI_PREFIX_OLD+"wsdlImport"+"."+counter;
                target.put(key, locationURI);
                target.put(key2, locationURI);
                counter++;
            }
        }
    }

    /*
     * Helper method to extract URIs from wsp:PolicyReference definitions
     * from given source, and add them to target Map.
     * @see putWSDLLocationURIsInPropertyHandler for details of format of added values of URIs
     */
    private static void addWSDLPolicyRefURIsToMap( Map<String,String> target, Document source) {
        if(source == null || source.getRootElement() == null)
            return;
        int counter = 1;
        List<? extends Node> policyRefNodes = getPolicyRefElements(source);
        Iterator<? extends Node> it = policyRefNodes.iterator();
        while( it.hasNext() ){
            Element policyRefElement =  (Element)it.next();
            String uri = policyRefElement.attributeValue("URI");
            if ( StringUtil.isSet(uri) ) {
            	/* do not add uris starting with hash-tag "#" */
            	if(uri.startsWith("#"))
            		continue;
            	
                /* save it in Map */
                String key = URI_PREFIX+"policyRef"+"."+counter;
                String key2 = URI_PREFIX_OLD+"policyRef"+"."+counter;
                target.put(key, uri);
                target.put(key2, uri);
                counter++;
            }
        }
    }
    
    /*
     * Retrieves wsp:PolicyReference nodes from WSDL definition
     */
    private static List<? extends Node> getPolicyRefElements(Document source){
        // Matches PolicyReference anywhere in the document by local name and accepts either
        // WS-Policy namespace, whatever prefix the document uses.
        XPath xpath = DocumentHelper.createXPath( "//*[local-name() = 'PolicyReference' and (namespace-uri() = 'http://www.w3.org/ns/ws-policy' or namespace-uri() = 'http://schemas.xmlsoap.org/ws/2002/12/policy')]" );
        return xpath.selectNodes(source);
    }

    /*
     * Helper method which deletes all URI properties with uri.* or old.uri.*
     * prefixes from PropertyHandler
     */
    private static void removeURIProperties( IBISPropertyHandler ph ){
        Iterator<String> it = ph.getPropertyNames().iterator();
        while( it.hasNext() ){
            String propertyName = it.next();
            // old.uri. does not start with uri., so both prefixes have to be tested.
            if( propertyName.startsWith(URI_PREFIX) || propertyName.startsWith(URI_PREFIX_OLD) )
                ph.removeProperty(propertyName);
        }
    }
}
