/*
 * JAXB binding for an attribute/value comparison, with name as an XML attribute and value as a
 * child element.
 */
package com.velnonex.ibis.plugins.ldap.core.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AttributeValueAssertion complex type: an attribute name and the value it is
 * compared with.
 *
 * <pre>
 * &lt;complexType name="AttributeValueAssertion">
 *   &lt;sequence>
 *     &lt;element name="value" type="{urn:oasis:names:tc:DSML:2:0:core}DsmlValue"/>
 *   &lt;/sequence>
 *   &lt;attribute name="name" use="required" type="{urn:oasis:names:tc:DSML:2:0:core}AttributeDescriptionValue" />
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttributeValueAssertion", propOrder = { "value" })
public class AttributeValueAssertion {

    // The schema's DsmlValue is bound to a plain String here, so the value is carried as text.
    @XmlElement(required = true)
    protected String value;
    // Required states the schema rule only: a fresh instance still holds null until it is set.
    @XmlAttribute(required = true)
    protected String name;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }
}
