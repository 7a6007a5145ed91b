/*
 * SAX filter placed between a reader and its handlers that records each prefix mapping announced
 * during a parse into its own NamespaceInfo, which NamespaceAware reads once parsing ends.
 */
package com.velnonex.ibis.utils.xml.ns;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

public class NamespaceFilter extends XMLFilterImpl
{
    private NamespaceInfo _namespaceInfo = new NamespaceInfo();

    public NamespaceFilter(XMLReader reader)
    {
        super(reader);
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.XMLFilterImpl#startPrefixMapping(java.lang.String, java.lang.String)
     */
    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {
        // Recorded first, then forwarded so the document builder still receives the mapping.
        _namespaceInfo.addNamespace(prefix, uri);
        super.startPrefixMapping(prefix, uri);
    }

    /**
     * @return Returns the namespaceInfo.
     */
    public NamespaceInfo getNamespaceInfo()
    {
        return _namespaceInfo;
    }
}
