/*
 * Pairs a node's name attribute with its Caches element, and JAXB uses the public fields directly.
 */
package com.velnonex.ibis.server.cluster.data;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class NodeCachesEntry {

    @XmlAttribute(name = "name")
    public String nodeName;

    @XmlElement(name = "Caches")
    public Caches caches;
 }
