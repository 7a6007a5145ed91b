/*
 * Parses XML from a stream, reader, file path or string into a dom4j document, while a
 * NamespaceFilter records each prefix-to-URI mapping it sees. Each parse method borrows a pooled
 * SAXReader and wraps its XMLReader with the filter. It then reads the input and keeps the
 * NamespaceInfo the filter built. On any error both fields are reset to null and the error is
 * rethrown wrapped. The prefix map then drives the XPath objects and root paths built over the
 * document, and it can be extended by merging other instances or plain maps.
 */
package com.velnonex.ibis.utils.xml.ns;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.SAXReaderPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class NamespaceAware implements Serializable
{
    private static IBISTracer Tracer = IBISTracer.getTracer(NamespaceAware.class);

    private static final long serialVersionUID = 1L;

    /**
     * An info object with all namespaces of the document, retrieved from a {@link NamespaceFilter}.
     */
    private NamespaceInfo _namespaceInfo;


    /**
     * Parsed tree; null after the no-argument constructor, a failed parse or clear, so getDocument
     * can return null.
     */
    private Document _document;

    /**
     * Leaves both fields null, so the namespace getters return null until a parse or an add call
     * creates the info.
     */
    public NamespaceAware()
    {
    }

    public Object clone() {
        NamespaceAware clone = new NamespaceAware();
        clone._document = _document; // the document itself is shared, not copied
        // Only the two maps are copied; NamespaceInfo.clone leaves the default-namespace list
        // empty, so getDefaultNamepaces on the copy returns an empty list.
        clone._namespaceInfo =(NamespaceInfo) this._namespaceInfo.clone();
        return clone;
    }

    public NamespaceAware(InputStream inputStream)
    {
        try
        {
            parse(inputStream);
        }
        catch (RuntimeException ex)
        {
            // parse errors are ignored, the object stays empty
        }
    }

    public NamespaceAware(Reader reader)
    {
        try
        {
            parse(reader);
        }
        catch (RuntimeException ex)
        {
            // parse errors are ignored, the object stays empty
        }
    }

    /**
     * @param fileName
     */
    public NamespaceAware(String fileName)
    {
         try
         {
             parse(fileName);
         }
         catch (RuntimeException ex)
         {
             // parse errors are ignored, the object stays empty
         }
    }

    public HashMap<String, String> getNamespacesByPrefix()
    {
        // Returns the live map held by NamespaceInfo, so changes made by the caller alter this
        // object's mappings and any XPath built afterwards.
        return _namespaceInfo != null ? _namespaceInfo.getNamespacesByPrefix() : null;
    }

    public HashMap<String, String> getNamespacesByUri()
    {
        return _namespaceInfo != null ? _namespaceInfo.getNamespacesByUri() : null;
    }

    public List<String> getDefaultNamepaces()
    {
        return _namespaceInfo != null ? _namespaceInfo.getDefaultNamespaces() : null;
    }

    /**
     * @param prefix
     */
    public Namespace getNamespace(String prefix)
    {
        // Looks only at the prefix map; a prefix absent there yields null.
        String uri = getNamespacesByPrefix().get(prefix);
        if (uri != null)
        {
            return DocumentHelper.createNamespace(prefix, uri);
        }
        return null;
    }

    /**
     * @param namespaceAware
     */
    public void add(NamespaceAware namespaceAware)
    {
        if (_namespaceInfo == null)
        {
            _namespaceInfo = new NamespaceInfo();
        }
        // Merges by putAll, bypassing NamespaceInfo.addNamespace, so an incoming prefix overwrites
        // an existing one of the same name and the two maps are merged independently of each
        // other.
        _namespaceInfo.getNamespacesByPrefix().putAll(namespaceAware.getNamespacesByPrefix());
        _namespaceInfo.getNamespacesByUri().putAll(namespaceAware.getNamespacesByUri());
    }

    /**
     * creates a new Namespaceaware object with the namespaces from this object and
     * the namespaces of the passed object
     *
     * @param namespaceAware Namespaceaware holding the namespaces that should be added
     */
    public NamespaceAware addToNew(NamespaceAware namespaceAware)
    {
        NamespaceAware newNamespaceAware = new NamespaceAware();
        // Copies this object's maps first so the merge done by add leaves this instance unchanged;
        // the document itself is shared.
        newNamespaceAware._namespaceInfo = (NamespaceInfo)this._namespaceInfo.clone();
        newNamespaceAware.add(namespaceAware);
        newNamespaceAware._document = this._document;
        return newNamespaceAware;
    }

    /**
     * @param namespaces
     */
    public void addNamespacesByPrefixUri(Map<String, String> namespaces)
    {
        if (_namespaceInfo == null)
        {
            _namespaceInfo = new NamespaceInfo();
        }

        Iterator<Map.Entry<String, String>> it = namespaces.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, String> entry = it.next();
            // storeNamespace writes both directions and overwrites, with none of the renaming
            // addNamespace does; e.g. {"a"="urn:x"} gives a->urn:x and urn:x->a.
            _namespaceInfo.storeNamespace(entry.getKey(), entry.getValue());
        }
    }

    /**
     * @param namespaces
     */
    public void addNamespacesByUriPrefix(Map<String, String> namespaces)
    {
        if (_namespaceInfo == null)
        {
            _namespaceInfo = new NamespaceInfo();
        }

        Iterator<Map.Entry<String, String>> it = namespaces.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, String> entry = it.next();
            // Keys here are URIs and values prefixes, so key and value are swapped before storing.
            _namespaceInfo.storeNamespace(entry.getValue(), entry.getKey());
        }
    }

    public Document getDocument()
    {
        return _document;
    }

    /**
     * @param xPath
     */
    public XPath getXPath(String xPath)
    {
        XPath xp = _document.createXPath(xPath);
        // Binds every recorded prefix, so namespaced elements are matched through prefixes only; a
        // default namespace is stored under a generated prefix (the first one becomes is1 via the
        // renaming loop in NamespaceInfo.addNamespace), and an expression must use that prefix.
        xp.setNamespaceURIs(_namespaceInfo.getNamespacesByPrefix());
        return xp;
    }

    /**
     *
     * @param node
     * @param unique
     */
    public XPath getChangedXPathToRoot(Node node, boolean unique)
    {
        return getXPath(getChangedPathToRoot(node, unique));
    }


    /**
     *
     * @param node
     * @param unique
     */
    public String getChangedPathToRoot(Node node, boolean unique)
    {
        // An empty info keeps the prefix map passed to XmlUtil non-null when nothing has been
        // parsed yet.
        if (_namespaceInfo == null) {
            _namespaceInfo = new NamespaceInfo();
        }
        return XmlUtil.getPathToRoot(node, _namespaceInfo.getNamespacesByPrefix(), unique);
    }

    private void addNamespacesToDocumentFactory()
    {
        // intentionally does nothing
    }

    /**
     * @param inputStream
     */
    public void parse(InputStream inputStream)
    {
        SAXReader reader = null;

        try
        {
             reader = SAXReaderPool.getInstance().borrowReader();

             // A fresh filter per call gives each parse its own NamespaceInfo, filled from the
             // startPrefixMapping events while the reader builds the tree.
             NamespaceFilter filter = new NamespaceFilter(reader.getXMLReader());
             reader.setXMLFilter(filter);

             _document = reader.read(inputStream);
             // Taken only after read returns, when the filter has seen the whole input.
             _namespaceInfo = filter.getNamespaceInfo();

             // add the namespaces to the factory
             addNamespacesToDocumentFactory();
         }
         catch (Exception ex)
         {
             // Clearing both fields means a failure never leaves the previous document or
             // namespaces in place.
             _document = null;
             _namespaceInfo = null;
             throw new RuntimeException(ex);
         }
         finally
         {
             // Runs on success and on failure, so the pooled reader is handed back either way.
             SAXReaderPool.getInstance().returnReader(reader);
         }
    }

    /**
     *
     * @param document
     */
    public void parse(Document document)
    {
        // Namespaces come from the finished tree instead of SAX events; the set drops repeats, and
        // addNamespace skips empty URIs and renames clashing prefixes.
        _namespaceInfo = new NamespaceInfo();
        HashSet<Namespace> namespaces = new HashSet<Namespace>();
        internalAddNamespaces(namespaces, document.getRootElement());
        for (Namespace namespace : namespaces) {
            _namespaceInfo.addNamespace(namespace.getPrefix(), namespace.getURI());
        }
        addNamespacesToDocumentFactory();
        _document = document;
    }

    @SuppressWarnings("unchecked")
    private void internalAddNamespaces(HashSet<Namespace> namespaces, Element element) {
        // A null element, as for a document without a root, adds nothing.
        if (element != null) {
            // declared namespaces
            namespaces.addAll(element.declaredNamespaces());
            // namespace of the element
            namespaces.add(element.getNamespace());
            // child elements
            List<Element> elements = element.elements();
            // Walking children backwards does not change the result, since all of them end up in
            // the same set.
            for (int i=elements.size()-1; i>=0; i--) {
                internalAddNamespaces(namespaces, elements.get(i));
            }
        }
    }

    /**
     * @param inputReader
     */
    public void parse(Reader inputReader)
    {
       SAXReader reader = null;

       try
       {
            reader = SAXReaderPool.getInstance().borrowReader();

            // Same flow as the stream variant: the filter wraps the pooled reader and the info is
            // taken after reading.
            NamespaceFilter filter = new NamespaceFilter(reader.getXMLReader());
            reader.setXMLFilter(filter);

            _document = reader.read(inputReader);
            _namespaceInfo = filter.getNamespaceInfo();

            // add the namespaces to the factory
            addNamespacesToDocumentFactory();
        }
        catch (Exception ex)
        {
            _document = null;
            _namespaceInfo = null;
            throw new RuntimeException(ex);
        }
        finally
        {
            SAXReaderPool.getInstance().returnReader(reader);
        }
    }

    /**
     * @param fileName
     */
    public void parse(String fileName)
    {
        FileInputStream fileInputStream = null;
        try
        {
            // A relative name is resolved against the working directory; a missing file is
            // rethrown wrapped before any parse state changes.
            fileInputStream = new FileInputStream(new File(fileName).getAbsolutePath());
        }
        catch (FileNotFoundException e)
        {
            throw new RuntimeException(e);
        }

        // A parse failure propagates from here after both fields have been cleared.
        parse(fileInputStream);

        if (fileInputStream != null)
        {
            try
            {
                fileInputStream.close();
                fileInputStream = null;
            }
            catch (IOException ioe)
            {
                throw new RuntimeException(ioe);
            }
        }
    }

    public void parseText(String text)
    {
        SAXReader reader = null;

        try
        {
             reader = SAXReaderPool.getInstance().borrowReader();

             NamespaceFilter filter = new NamespaceFilter(reader.getXMLReader());
             reader.setXMLFilter(filter);

             // XmlUtil.getEncodingFromXML supplies the encoding set on the source and, below, on
             // the document; the StringReader already yields decoded characters.
             String encoding = XmlUtil.getEncodingFromXML(text);
             InputSource source = new InputSource(new StringReader(text));
             source.setEncoding(encoding);

             _document = reader.read(source);

             // Filled in only when the parsed document reports no encoding, so a declared one is
             // kept.
             if (_document.getXMLEncoding() == null) {
                 _document.setXMLEncoding(encoding);
             }
             _namespaceInfo = filter.getNamespaceInfo();

             // add the namespaces to the factory
             addNamespacesToDocumentFactory();
         }
         catch (Exception ex)
         {
             _document = null;
             _namespaceInfo = null;
             throw new RuntimeException(ex);
         }
         finally
         {
             SAXReaderPool.getInstance().returnReader(reader);
         }
    }

    public void clear()
    {
        // Afterwards getDocument and the namespace getters return null until the next parse or
        // add.
        _document = null;
        _namespaceInfo = null;
    }
}
