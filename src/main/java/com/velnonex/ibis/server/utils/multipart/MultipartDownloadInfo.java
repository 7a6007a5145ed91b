/*
 * JAXB entity, written as XML attributes, that tells the other side of a multipart download its
 * transaction ID, total size and MD5 hash. It uses the same root element name,
 * MultipartDownloadRequest, as the request class, so the caller picks the class when
 * unmarshalling. Conversion goes through ClusterAccess in both directions.
 */
package com.velnonex.ibis.server.utils.multipart;

import com.velnonex.ibis.server.cluster.ClusterAccess;
import com.velnonex.ibis.utils.VelnonexException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

// @formatter:off
/**
 * Information on the {@link MultipartDownload} used for
 * the client and server side.
 *
 * <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
 *     <MultipartDownloadRequest transactionID="" size="" md5="" />
 *
 * The entity contains:
 *      - transactionID of the download
 *      - size of the MultipartDownload
 *      - md5 for integrity check
 *
 */
@XmlRootElement(name = "MultipartDownloadRequest")
@XmlAccessorType(XmlAccessType.FIELD)
// @formatter:on
public class MultipartDownloadInfo
{
    @XmlAttribute(name = "transactionID")
    private String transactionID;

    @XmlAttribute(name = "size")
    private long size = -1;

    @XmlAttribute(name = "md5")
    private String md5;

    /**
     * JAXB needs this to create instances when unmarshalling.
     */
    public MultipartDownloadInfo(){}

    public MultipartDownloadInfo(String transactionID, long size, String md5)
    {
        this.transactionID = transactionID;
        this.size = size;
        this.md5 = md5;
    }

    public String getTransactionID()
    {
        return transactionID;
    }

    public void setTransactionID(String transactionID)
    {
        this.transactionID = transactionID;
    }

    public long getSize()
    {
        return size;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    public String getMD5()
    {
        return md5;
    }

    public void setMD5(String md5)
    {
        this.md5 = md5;
    }

    @Override
    public String toString()
    {
        return "MultipartDownloadInfo{" + "transactionID='" + transactionID + '\'' + ", size=" + size + ", md5='" + md5
                + '\'' + '}';
    }

    /**
     * Produces the XML form shown above via ClusterAccess.
     */
    public String marshall() throws VelnonexException
    {
        return ClusterAccess.marshall(this);
    }

    public static MultipartDownloadInfo unmarshall(String data) throws VelnonexException
    {
        return ClusterAccess.unmarshall(data, MultipartDownloadInfo.class);
    }

    public static MultipartDownloadInfo unmarshall(byte[] data) throws VelnonexException
    {
        // The bytes are decoded with the platform default charset before parsing.
        return ClusterAccess.unmarshall(new String(data), MultipartDownloadInfo.class);
    }
}
