/*
 * Describes one part request of a multipart download, exchanged as XML between client and server.
 * It carries the download type, the transaction it belongs to, the client's ID for it, and the
 * byte range given by offset and maximum length. User, parent user and an optional extra user
 * group travel with it. It is marshalled and unmarshalled through ClusterAccess using JAXB field
 * access.
 */
package com.velnonex.ibis.server.utils.multipart;

import com.velnonex.ibis.server.cluster.ClusterAccess;
import com.velnonex.ibis.utils.ByteUnit;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

// @formatter:off

/**
 * This is the MultipartRequest used for
 * the client and server side of the {@link MultipartDownload}.
 *
 * <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
 *     <MultipartDownloadRequest downloadType="" transactionID="" clientUID="" offset="" length="" additionalUsergroup="" />
 *
 * The entity contains:
 *      - downloadType type of the download
 *      - transactionID transactionID of the download
 *      - clientUID client-side id of the download
 *      - user ibis user
 *      - suParentUser original ibis user
 *      - additionalUsergroup optional additional user group
 *      - offset offset of the download part
 *      - length max length of the download part
 *
 */
@XmlRootElement(name = "MultipartDownloadRequest")
@XmlAccessorType(XmlAccessType.FIELD)
// @formatter:on
public class MultipartDownloadRequest
{
    /**
     * Default part length, taken from ByteUnit as one megabyte and cast to int because length is
     * an int.
     */
    public static final int DEFAULT_BLOCK_SIZE = (int) ByteUnit.MEGABYTES.toBytes(1);

    @XmlAttribute(name = "downloadType")
    private String downloadType;

    @XmlAttribute(name = "transactionID")
    private String transactionID;

    /**
     * "-1" stands for no client ID until one is set, the same value MultipartUploadID stores for
     * an empty client ID.
     */
    @XmlAttribute(name = "clientUID")
    private String clientUID = "-1";

    /**
     * Position of the first byte of the requested part; 0 by default, so a new request starts at
     * the beginning.
     */
    @XmlAttribute(name = "offset")
    private long offset;

    /**
     * Upper bound on the bytes returned for this part; as an int, it cannot exceed
     * Integer.MAX_VALUE.
     */
    @XmlAttribute(name = "length")
    private int length = DEFAULT_BLOCK_SIZE;

    @XmlAttribute(name = "additionalUsergroup")
    private String additionalUsergroup;

    private String user;
    private String suParentUser;

    /**
     * Used by JAXB; downloadType stays null here, unlike in the checked constructor below.
     */
    public MultipartDownloadRequest()
    {
    }

    /**
     * A null type throws NullPointerException, and a type rejected by StringUtil.isNotSet throws
     * IllegalArgumentException, so a request built this way starts with a set type.
     */
    public MultipartDownloadRequest(String downloadType)
    {
        if (downloadType == null)
        {
            throw new NullPointerException("downloadType");
        }
        if (StringUtil.isNotSet(downloadType))
        {
            throw new IllegalArgumentException("downloadType must not be empty");
        }
        this.downloadType = downloadType;
    }

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public String getSuParentUser()
    {
        return suParentUser;
    }

    public void setSuParentUser(String suParentUser)
    {
        this.suParentUser = suParentUser;
    }

    public String getDownloadType()
    {
        return downloadType;
    }

    /**
     * Unlike the constructor, this setter accepts null or empty values.
     */
    public void setDownloadType(String fileType)
    {
        this.downloadType = fileType;
    }

    public void setClientUID(String clientUID)
    {
        this.clientUID = clientUID;
    }

    public String getClientUID()
    {
        return this.clientUID;
    }

    public String getTransactionID()
    {
        return transactionID;
    }

    public void setTransactionID(String transactionID)
    {
        this.transactionID = transactionID;
    }

    public long getOffset()
    {
        return offset;
    }

    public void setOffset(long offset)
    {
        this.offset = offset;
    }

    public int getLength()
    {
        return length;
    }

    public void setLength(int length)
    {
        this.length = length;
    }

    @Override
    public String toString()
    {
        // user and suParentUser are left out of this text.
        return "MultipartDownloadRequest{" + "downloadType='" + downloadType + '\'' + ", transactionID='"
                + transactionID + '\'' + ", clientUID='" + clientUID + '\'' + ", additionalUserGroup='"
                + additionalUsergroup + '\'' + ", offset=" + offset + ", length=" + length + '}';
    }

    public String marshall() throws VelnonexException
    {
        return ClusterAccess.marshall(this);
    }

    public static MultipartDownloadRequest unmarshall(String data) throws VelnonexException
    {
        return ClusterAccess.unmarshall(data, MultipartDownloadRequest.class);
    }

    /**
     * The bytes are decoded with the platform default charset before parsing.
     */
    public static MultipartDownloadRequest unmarshall(byte[] data) throws VelnonexException
    {
        return ClusterAccess.unmarshall(new String(data), MultipartDownloadRequest.class);
    }

    public void setAdditionalUsergroup(String additionalUsergroup)
    {
        this.additionalUsergroup = additionalUsergroup;
    }

    public String getAdditionalUsergroup()
    {
        return additionalUsergroup;
    }
}
