/*
 * Describes one rule of a rule service version and maps it to XML under a "Rule" root element.
 * JAXB reads and writes the private fields directly, each under the element name in its
 * annotation. The name field is reached only through getPath and setPath, and toString returns it,
 * so lists that print rules show their path names.
 */
package com.velnonex.ibis.plugins.vr.execution.dataobject;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * FIELD access makes JAXB bind the annotated private fields, not the getters, so the element
 * "Name" maps to name even though no getName exists.
 */
@XmlRootElement(name = "Rule")
@XmlAccessorType(XmlAccessType.FIELD)
public class Rule {

    @XmlElement(name = "RuleServiceName")
    private String ruleServiceName;

    @XmlElement(name = "RuleServiceVersion")
    private String ruleServiceVersion;

    @XmlElement(name = "Name")
    private String name;

    @XmlElement(name = "NamespaceURI")
    private String namespaceURI;

    @XmlElement(name = "WsdlURL")
    private String wsdlURL;

    @XmlElement(name = "Documentation")
    private String documentation;

    public Rule() {
        // for JAXB
    }

    public Rule(String ruleServiceName, String ruleServiceVersion, String name, String namespaceURI, String wsdlURL, String documentation) {
        this.ruleServiceName = ruleServiceName;
        this.ruleServiceVersion = ruleServiceVersion;
        this.name = name;
        this.namespaceURI = namespaceURI;
        this.wsdlURL = wsdlURL;
        this.documentation = documentation;
    }

    public String getRuleServiceName() {
        return ruleServiceName;
    }

    public void setRuleServiceName(String ruleServiceName) {
        this.ruleServiceName = ruleServiceName;
    }

    public String getRuleServiceVersion() {
        return ruleServiceVersion;
    }

    public void setRuleServiceVersion(String ruleServiceVersion) {
        this.ruleServiceVersion = ruleServiceVersion;
    }

    /**
     * Returns the value bound to the XML element "Name"; there is no separate path field.
     */
    public String getPath() {
        return name;
    }

    public void setPath(String name) {
        this.name = name;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public void setNamespaceURI(String namespaceURI) {
        this.namespaceURI = namespaceURI;
    }

    public String getWsdlURL() {
        return wsdlURL;
    }

    public void setWsdlURL(String wsdlURL) {
        this.wsdlURL = wsdlURL;
    }

    public String getDocumentation() {
        return documentation;
    }

    public void setDocumentation(String documentation) {
        this.documentation = documentation;
    }

    @Override
    public String toString() {
        // Returns only the name, null if unset; use detailedToString to see every field.
        return getPath();
    }
    
    /**
     * Prints all six fields, with null fields shown as "null".
     */
    public String detailedToString() {
        return "Rule{" + 
                "ruleServiceName=" + ruleServiceName + 
                ", ruleServiceVersion=" + ruleServiceVersion + 
                ", name=" + name + 
                ", namespaceURI=" + namespaceURI + 
                ", wsdlURL=" + wsdlURL +
                ", documentation=" + documentation +
                "}";
    }

}
