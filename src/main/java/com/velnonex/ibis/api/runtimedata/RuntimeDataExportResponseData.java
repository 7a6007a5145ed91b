/*
 * Reports where an export ran and where it landed: an operation id, the cluster and node names,
 * and the export file path. These are bound as XML elements by JAXB and filled once through the
 * constructor.
 */
package com.velnonex.ibis.api.runtimedata;

import java.io.Serializable;
import java.util.UUID;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RuntimeDataExportResponseData implements Serializable {

    @XmlElement
    private String clusterName;

    @XmlElement
    private String nodeName;

    @XmlElement
    private String exportFilePath;

    @XmlElement
    private UUID operationId;

    public RuntimeDataExportResponseData() {
    }

    /**
     * The operation id comes first here even though it is the last field; its UUID type matches
     * the id taken by RuntimeDataService's process methods.
     */
    public RuntimeDataExportResponseData(final UUID operationId, final String clusterName, final String nodeName,
                                         final String exportFilePath) {
        this.operationId = operationId;
        this.clusterName = clusterName;
        this.nodeName = nodeName;
        this.exportFilePath = exportFilePath;
    }

    public UUID getOperationId() {
        return operationId;
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getExportFilePath() {
        return exportFilePath;
    }
}
