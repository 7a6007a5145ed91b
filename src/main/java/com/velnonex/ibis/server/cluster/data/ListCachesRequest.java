/*
 * Asks for the cache list with a single detailed attribute, which is false unless set. The field
 * is package-private, but field access makes JAXB map it anyway.
 */
package com.velnonex.ibis.server.cluster.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListCaches")
@XmlAccessorType(XmlAccessType.FIELD)
public class ListCachesRequest {

    @XmlAttribute(name = "detailed")
    boolean detailed;

    public boolean isDetailed() {
        return detailed;
    }

    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
    }
}
