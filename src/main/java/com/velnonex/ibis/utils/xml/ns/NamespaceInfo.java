package com.velnonex.ibis.utils.xml.ns;

import com.velnonex.ibis.utils.IBISTracer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps prefix-to-URI and URI-to-prefix maps plus the list of default namespace URIs. The reverse
 * map holds the first prefix stored for a URI.
 */
public class NamespaceInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    static IBISTracer Tracer = IBISTracer.getTracer(NamespaceInfo.class);

    /**
     * @uml.property  name="_namespacesByPrefix"
     */
    private HashMap<String, String> _namespacesByPrefix;

    /**
     * @uml.property  name="_namespacesByUri"
     */
    private HashMap<String, String> _namespacesByUri;

    /**
     * @uml.property  name="_defaultNamespaces"
     */
    private List<String> _defaultNamespaces;

    /**
     * Constructor
     */
    public NamespaceInfo()
    {
        _namespacesByPrefix = new HashMap<>();
        _namespacesByUri = new HashMap<>();
        _defaultNamespaces = new ArrayList<>();
    }

    /**
     * @param prefix
     * @param uri
     */
    public void addNamespace(String prefix, String uri)
    {
        // An empty prefix is a default namespace declaration. A null prefix throws
        // NullPointerException.
        boolean isDefaultNamespace = prefix.length() == 0;
        if (uri == null || uri.length() == 0) {
            // no real namespace
            return;
        }
        // If the URI is already known, the only possible change is a new non-default prefix in the
        // prefix map (see the else branch).
        if (getPrefix(uri) == null) { // not stored for another namespace prefix
            String u = getUri(prefix); // namespace stored for this prefix, if any
            if (isDefaultNamespace) {    // init a "default" namespace?
                if (getPrefix(uri) == null) { // was there a storage for the uri?
                    // A default namespace gets a generated prefix. Setting u to "is" forces the
                    // renaming loop below. Example: a first default urn:a becomes is1, and a later
                    // default urn:b becomes is2.
                    prefix = "is";
                    u = "is";
                } else {
                    u = null;
                }
                _defaultNamespaces.add(uri);
            }
            // The prefix is bound to another URI, so prefix1, prefix2, and so on are tried.
            // Example: with a bound to urn:x, mapping a to urn:y stores a1. If a1 already maps to
            // urn:y, nothing is stored.
            if ((u != null) && !u.equals(uri)) { // want to remap an existing prefix on another namespace!?!?
                String changedPrefix = null;
                int i = 1;
                while (u != null) { // check if there is some other namespace stored which matches this prefix
                    changedPrefix = (prefix.length() == 0 ? "isn" : prefix) + i;
                    u = getUri(changedPrefix);
                    if ((u != null) && u.equals(uri)) return; // there is already a storage for the uri, so return
                    i++; // create a (hopefully) unused prefix in a loop
                }
                storeNamespace(changedPrefix, uri); // save it
            } else if (!isDefaultNamespace) {
                storeNamespace(prefix, uri);
            }
        } else if (getUri(prefix) == null && !isDefaultNamespace) {
            _namespacesByPrefix.put(prefix, uri);
        }
    }

    /**
     * Overwrites both directions without any conflict check.
     */
    void storeNamespace(String prefix, String uri) {
        _namespacesByPrefix.put(prefix, uri);
        _namespacesByUri.put(uri, prefix);
    }

    /**
     * @param prefix
     */
    public String getUri(String prefix)
    {
        return _namespacesByPrefix.get(prefix);
    }

    /**
     * @param uri
     */
    public String getPrefix(String uri)
    {
        return _namespacesByUri.get(uri);
    }

    /**
     * @uml.property name="_namespacesByPrefix"
     */
    public HashMap<String, String> getNamespacesByPrefix()
    {
        return _namespacesByPrefix;
    }

    /**
     * @uml.property name="_namespacesByUri"
     */
    public HashMap<String, String> getNamespacesByUri()
    {
        return _namespacesByUri;
    }

    /**
     * @return  the _defaultNamespaces
     * @uml.property name="_defaultNamespaces"
     */
    public List<String> getDefaultNamespaces() {
        return _defaultNamespaces;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() {
        NamespaceInfo clone = new NamespaceInfo();
        clone._namespacesByPrefix.putAll(this._namespacesByPrefix);
        clone._namespacesByUri.putAll(this._namespacesByUri);
        // the default namespaces are not copied
        return clone;
    }
}
