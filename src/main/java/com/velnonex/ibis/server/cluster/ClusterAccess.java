/*
 * Declares the cluster administration operations as abstract methods: listing caches, memory use
 * and entries, removing entries, clearing caches, reading nodes, per-node configuration
 * properties, temporary log levels and garbage collection. It also provides static helpers that
 * turn objects into XML strings and turn strings or DOM nodes back into objects.
 * IBISPropertyHandler and IBISProperty use their own formats, and every other class goes through
 * JAXB. Each helper wraps any failure in a VelnonexException with an empty message and the cause
 * attached.
 */
package com.velnonex.ibis.server.cluster;

import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cluster.data.CacheEntryList;
import com.velnonex.ibis.server.cluster.data.Caches;
import com.velnonex.ibis.server.cluster.data.Node;
import com.velnonex.ibis.server.cluster.data.NodeCaches;
import com.velnonex.ibis.server.cluster.data.NodeList;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.logging.log4j.Level;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public abstract class ClusterAccess {

    public abstract Caches getCaches(boolean pClearCacheOnRestart)
            throws VelnonexException;

    public abstract NodeCaches getCacheMemoryUsage(boolean pClearCacheOnRestart,
            Set<String> pReturnOnlyLocalCacheSizeForCache)
            throws VelnonexException;

    public abstract CacheEntryList getCacheEntries(String cacheName,
            boolean pClearCacheOnRestart) throws VelnonexException;

    public abstract void removeCacheEntry(String cls, CacheKey key,
            boolean pClearCacheOnRestart) throws VelnonexException;

    public abstract void clearCache(String... caches) throws VelnonexException;

    public abstract NodeList getNodes() throws VelnonexException;

    public abstract Node getNode(NodeName nodeName) throws VelnonexException;

    public abstract IBISProperty getNodeConfigurationProperty(NodeName nodeName,
            String category) throws VelnonexException;

    public abstract void setNodeConfigurationProperty(NodeName nodeName,
            IBISProperty categoryProps) throws VelnonexException;

    public abstract void changeTemporaryLogLevel(String loggerKey, Level level)
            throws VelnonexException;

    public abstract void resetTemporaryLogLevel() throws VelnonexException;

    public abstract void startGarbageCollector() throws VelnonexException;

    public abstract Node getNode() throws VelnonexException;

    /**
     * The instanceof checks match subclasses as well, so any IBISProperty subtype is written with
     * toElement().asXML().
     */
    public static String marshall(Object o) throws VelnonexException {

        try {
            // Property types use their own serialization. Anything else goes through JAXB, so its
            // class must be JAXB-bindable. A null argument fails at getClass() and ends up as an
            // VelnonexException.
            if (o instanceof IBISPropertyHandler) {
                return ((IBISPropertyHandler) o).saveToString();
            } else if (o instanceof IBISProperty) {
                return ((IBISProperty) o).toElement().asXML();
            } 
            // A new JAXBContext is built for each call from the object's runtime class.
            JAXBContext context = JAXBContext.newInstance(o.getClass());
            Marshaller m = context.createMarshaller();
            // JAXB_FRAGMENT makes the marshaller omit the XML declaration, and formatted output
            // adds indentation.
            m.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            StringWriter w = new StringWriter();
            m.marshal(o, w);
            return w.toString();
        } catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
    }

    /**
     * The dispatch tests exact class equality, so passing a subclass of IBISProperty takes the
     * JAXB branch. Output of marshall for an IBISProperty is read back by passing
     * IBISProperty.class itself.
     */
    public static <T> T unmarshall(String response, Class<T> clazz) throws VelnonexException {
        try {
            if (clazz.equals(IBISPropertyHandler.class)) {
                return (T)new IBISPropertyHandler(new StringReader(response));
            } else if (clazz.equals(IBISProperty.class)) {
                // getBytes() without an argument encodes the string with the platform default
                // charset.
                return (T)PropertyFactory.createProperty(
                        new ByteArrayInputStream(response.getBytes()));
            }  else {
                JAXBContext context = JAXBContext.newInstance(clazz);
                Unmarshaller um = context.createUnmarshaller();
                // external entities are not resolved
                SAXParserFactory spf = SAXParserFactory.newInstance();
                // Namespace awareness is needed for JAXB to match namespaced elements to the bound
                // classes.
                spf.setNamespaceAware(true);
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                XMLReader xmlReader = spf.newSAXParser().getXMLReader();
                // Parsing through a configured SAXSource, rather than unmarshalling the reader
                // directly, is what applies the entity settings above.
                return (T)um.unmarshal(new SAXSource(xmlReader, new InputSource(new StringReader(response))));
            }

        } catch (Exception ex) {
            // Any failure, including malformed XML, becomes an VelnonexException with an empty
            // message and the cause attached.
            throw new VelnonexException("", ex);
        }
    }
    
    /**
     * The DOM overload is already parsed, so no SAX parser is configured. The property types are
     * rebuilt from a stream converted back from the node.
     */
    public static <T> T unmarshall(org.w3c.dom.Node node, Class<T> clazz) throws VelnonexException {
        try {
            if (clazz.equals(IBISPropertyHandler.class)) {
                return (T)new IBISPropertyHandler(
                        XmlW3CUtil.convertToInputStream(node));
            } else if (clazz.equals(IBISProperty.class)) {
                return (T)PropertyFactory.createProperty(
                        XmlW3CUtil.convertToInputStream(node));
            }  else {
                JAXBContext context = JAXBContext.newInstance(clazz);
                Unmarshaller um = context.createUnmarshaller();
                return (T)um.unmarshal(node);
            }

        } catch (Exception ex) {
            // Failures are reported the same way as in the string overload: an empty message with
            // the cause attached.
            throw new VelnonexException("", ex);
        }
    }
}
