/*
 * Root JAXB element of a DSML batch response, made of a list of per-operation responses and an
 * optional request ID. Each list entry is a JAXBElement whose qualified name tells which kind of
 * response it is and whose value holds the response object, so callers dispatch on the element
 * name rather than on the Java class.
 */
package com.velnonex.ibis.plugins.ldap.core.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the batchResponse element: the responses to the operations of a batch
 * request, each under the element name of its operation (authResponse, addResponse, ...).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BatchResponse", propOrder = { "batchResponses" })
@XmlRootElement
public class BatchResponse {

    // One list holds all eight kinds, so their document order survives. Every reference uses the
    // namespace ObjectFactory.DSML_NS, so elements of the same local name in another namespace do
    // not match.
    @XmlElementRefs({
        @XmlElementRef(name = "searchResponse", namespace = ObjectFactory.DSML_NS, type = JAXBElement.class, required = false),
        @XmlElementRef(name = "authResponse", namespace = ObjectFactory.DSML_NS, type = JAXBElement.class, required = false),
        @XmlElementRef(name = "addResponse", namespace = ObjectFactory.DSML_NS, type = JAXBElement.class, required = false),
        @XmlElementRef(name = "modifyResponse", namespace = ObjectFactory.DSML_NS, type = JAXBElement.class, required = false),
        @XmlElementRef(name = "modDNResponse", namespace = ObjectFactory.DSML_NS, type = JAXBElement.class, required = false),
        @XmlElementRef(name = "delResponse", namespace = ObjectFactory.DSML_NS, type = JAXBElement.class, required = false),
        @XmlElementRef(name = "compareResponse", namespace = ObjectFactory.DSML_NS, type = JAXBElement.class, required = false),
        @XmlElementRef(name = "extendedResponse", namespace = ObjectFactory.DSML_NS, type = JAXBElement.class, required = false)
    })
    protected List<JAXBElement<?>> batchResponses;
    // Null when the attribute is absent.
    @XmlAttribute
    protected String requestID;

    /**
     * Gets the live list of the responses, in the order of the requests.
     */
    public List<JAXBElement<?>> getBatchResponses() {
        // Lazy creation keeps the getter from returning null, and JAXB fills this same list during
        // unmarshalling.
        if (batchResponses == null) {
            batchResponses = new ArrayList<JAXBElement<?>>();
        }
        return this.batchResponses;
    }

    public String getRequestID() {
        return requestID;
    }

    public void setRequestID(String value) {
        this.requestID = value;
    }
}
