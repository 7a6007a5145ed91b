/*
 * Models the query of a property alias: its text, its language and a map of namespace prefix to
 * URI. PropertyAliasSerializer fills the query on reading and writes it back as an attribute or a
 * child element.
 */
package com.velnonex.ibis.configuration.utils.wsdl.extensions.el;

import java.io.Serializable;
import java.util.Map;

import javax.wsdl.extensions.ExtensibilityElement;

public interface Query extends ExtensibilityElement, Serializable {
    
    public void setQueryLanguage(String queryLanguage);
    
    public String getQueryLanguage();

    public void setQueryContent(String query);
    
    public String getQueryContent();
    
    public Map<String, String> getQueryNamespaces();
    
    public void setQueryNamespaces(Map<String, String> namespaces);

}
