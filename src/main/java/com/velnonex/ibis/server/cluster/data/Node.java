/*
 * Describes one cluster node for exchange between nodes: name, status, version, zone, uptime and
 * ID as JAXB attributes or elements, plus optional node information. That information is kept only
 * as serialized bytes, which JAXB writes as base64 text. setNodeInformation writes the map through
 * an XML stream writer into UTF-8 bytes, and getNodeInformation parses those bytes into a new
 * NodeInformation on every call. Both conversions log failures instead of throwing.
 */
package com.velnonex.ibis.server.cluster.data;

import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.datafacade.NodeInformation;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.xml.IBISXMLStreamWriter;

import java.io.OutputStreamWriter;
import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A node structure to communicate with other nodes in the cluster.
 */
@XmlRootElement(name = "Node")
@XmlAccessorType(XmlAccessType.FIELD)
public class Node implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final IBISTracer Tracer = IBISTracer.getTracer(Node.class);

    public enum Status {
        ACTIVE,
        MAINTENANCE,
        OFFLINE
    }

    @XmlElement(name = "NodeName")
    private NodeName nodeName;

    /**
     * Defaults to OFFLINE, so a node built without a status, or read from XML that lacks the
     * attribute, reports OFFLINE.
     */
    @XmlAttribute(name = "status")
    private Status status = Status.OFFLINE;
    @XmlAttribute(name = "version")
    private String version;
    @XmlAttribute(name = "zoneName")
    private String zoneName;
    @XmlAttribute(name = "uptime")
    private long uptime;

    @XmlAttribute(name = "NodeID")
    private String nodeID;

    /**
     * Holds the serialized map rather than a NodeInformation object, so only these bytes cross the
     * wire; null means none was set.
     */
    @XmlElement(name = "NodeInformation")
    private byte[] nodeInformation;


    /**
     * A null argument or any write failure is caught and logged, and the previously stored bytes
     * stay in place.
     */
    public void setNodeInformation(NodeInformation nodeInformation) {
        try (FastByteArrayOutputStream bos = new FastByteArrayOutputStream()) {
            IBISXMLStreamWriter writer = new IBISXMLStreamWriter(new OutputStreamWriter(bos, "UTF-8"));
            nodeInformation.getNodeInformationMap().write(writer);
            // The writer is closed before the bytes are copied so that output still buffered in
            // the writer chain, such as in the OutputStreamWriter, reaches bos first.
            writer.close();
            this.nodeInformation = bos.toByteArray();
        } catch (Exception ex) {
            Tracer.warn(ex);
        }
    }

    /**
     * A node may contain some node information (optional)
     * @return the node information, or an empty node information map if none is set or it cannot be read
     */
    public NodeInformation getNodeInformation() {
        // Each call parses the bytes afresh, so edits to the returned object are not stored back
        // until it is passed to setNodeInformation.
        if (nodeInformation != null) {
            try {
                // Bytes that do not parse to a MapProperty fail the cast. That error, or any parse
                // error, is logged and falls through to the empty map below.
                MapProperty res = (MapProperty) PropertyFactory.createProperty(new FastByteArrayInputStream(nodeInformation));

                return new NodeInformation(res);
            } catch (Exception ex) {
                Tracer.warn(ex);
            }
        }
        return new NodeInformation(new MapProperty());
    }

    public NodeName getNodeName() {
        return nodeName;
    }

    public void setNodeName(NodeName nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeID() {
        return nodeID;
    }

    public void setNodeID(String nodeID) {
        this.nodeID = nodeID;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public long getUptime() {
        return uptime;
    }

    public void setUptime(long uptime) {
        this.uptime = uptime;
    }


    @Override
    public String toString() {
        return "Node{" +
                ", nodeName='" + nodeName + '\'' +
                ", nodeID='" + nodeID + '\'' +
                ", nodeStatus=" + status +
                ", nodeVersion='" + version + '\'' +
                ", nodeZone='" + zoneName + '\'' +
                '}';
    }
}
