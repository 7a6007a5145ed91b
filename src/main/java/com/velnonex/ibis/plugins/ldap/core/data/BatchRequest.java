package com.velnonex.ibis.plugins.ldap.core.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for BatchRequest complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="BatchRequest">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.dsml.org/DSML}authRequest" minOccurs="0"/>
 *         &lt;choice maxOccurs="unbounded">
 *           &lt;element ref="{http://www.dsml.org/DSML}modDNRequest"/>
 *           &lt;element ref="{http://www.dsml.org/DSML}searchRequest"/>
 *           &lt;element ref="{http://www.dsml.org/DSML}abandonRequest"/>
 *           &lt;element ref="{http://www.dsml.org/DSML}compareRequest"/>
 *           &lt;element ref="{http://www.dsml.org/DSML}addRequest"/>
 *           &lt;element ref="{http://www.dsml.org/DSML}extendedRequest"/>
 *           &lt;element ref="{http://www.dsml.org/DSML}delRequest"/>
 *           &lt;element ref="{http://www.dsml.org/DSML}modifyRequest"/>
 *         &lt;/choice>
 *       &lt;/sequence>
 *       &lt;attribute name="requestID" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="processing" type="{http://www.w3.org/2001/XMLSchema}string" default="sequential" />
 *       &lt;attribute name="responseOrder" type="{http://www.w3.org/2001/XMLSchema}string" default="sequential" />
 *       &lt;attribute name="onError" type="{http://www.w3.org/2001/XMLSchema}string" default="exit" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BatchRequest", propOrder = {
    "authRequest",
    "batchRequests"
})
@XmlRootElement
public class BatchRequest {

    // This field is optional and holds at most one request. Because of propOrder it is always
    // written before every operation in batchRequests.
    protected AuthRequest authRequest;
    // Each name maps to one class both ways. Mixed operations share one list that keeps document
    // order, and each is written under the element name of its runtime class.
    @XmlElements({
        @XmlElement(name = "modDNRequest", type = ModifyDNRequest.class),
        @XmlElement(name = "searchRequest", type = SearchRequest.class),
        @XmlElement(name = "abandonRequest", type = AbandonRequest.class),
        @XmlElement(name = "compareRequest", type = CompareRequest.class),
        @XmlElement(name = "addRequest", type = AddRequest.class),
        @XmlElement(name = "extendedRequest", type = ExtendedRequest.class),
        @XmlElement(name = "delRequest", type = DelRequest.class),
        @XmlElement(name = "modifyRequest", type = ModifyRequest.class)
    })
    protected List<DsmlMessage> batchRequests;
    // This is the batch's own ID, separate from the requestID each DsmlMessage in the list
    // carries.
    @XmlAttribute
    protected String requestID;
    // Null means the attribute is absent. The getter reports the schema default, but the field
    // stays null, so marshalling omits the attribute.
    @XmlAttribute
    protected String processing;
    @XmlAttribute
    protected String responseOrder;
    @XmlAttribute
    protected String onError;

    /**
     * Gets the value of the authRequest property.
     * 
     * @return
     *     possible object is
     *     {@link AuthRequest }
     *     
     */
    public AuthRequest getAuthRequest() {
        return authRequest;
    }

    /**
     * Sets the value of the authRequest property.
     * 
     * @param value
     *     allowed object is
     *     {@link AuthRequest }
     *     
     */
    public void setAuthRequest(AuthRequest value) {
        this.authRequest = value;
    }

    /**
     * Gets the value of the batchRequests property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the batchRequests property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getBatchRequests().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ModifyDNRequest }
     * {@link SearchRequest }
     * {@link AbandonRequest }
     * {@link CompareRequest }
     * {@link AddRequest }
     * {@link ExtendedRequest }
     * {@link DelRequest }
     * {@link ModifyRequest }
     * 
     * 
     */
    public List<DsmlMessage> getBatchRequests() {
        // Created on first access, so getBatchRequests never returns null. A batch with no
        // operations marshals with no operation elements.
        if (batchRequests == null) {
            batchRequests = new ArrayList<DsmlMessage>();
        }
        return this.batchRequests;
    }

    /**
     * Gets the value of the requestID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRequestID() {
        return requestID;
    }

    /**
     * Sets the value of the requestID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRequestID(String value) {
        this.requestID = value;
    }

    /**
     * Gets the value of the processing property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getProcessing() {
        // The default is applied only on read, so setProcessing(null) restores "sequential".
        if (processing == null) {
            return "sequential";
        } else {
            return processing;
        }
    }

    /**
     * Sets the value of the processing property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setProcessing(String value) {
        this.processing = value;
    }

    /**
     * Gets the value of the responseOrder property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getResponseOrder() {
        // As with processing, a null field reads as "sequential" and is left out on output.
        if (responseOrder == null) {
            return "sequential";
        } else {
            return responseOrder;
        }
    }

    /**
     * Sets the value of the responseOrder property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setResponseOrder(String value) {
        this.responseOrder = value;
    }

    /**
     * Gets the value of the onError property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOnError() {
        // A null field reads as "exit". setOnError(null) restores that default and leaves the
        // attribute out on output.
        if (onError == null) {
            return "exit";
        } else {
            return onError;
        }
    }

    /**
     * Sets the value of the onError property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOnError(String value) {
        this.onError = value;
    }

}
