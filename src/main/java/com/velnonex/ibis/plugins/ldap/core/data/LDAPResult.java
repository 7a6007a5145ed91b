/*
 * Binds the DSML v2 result of a directory operation to Java through JAXB, with a required result
 * code, an optional error message, referral URIs and a matchedDN attribute. Field access means
 * JAXB reads and writes the fields directly, in propOrder order, so renaming a field also means
 * renaming it in propOrder.
 */
package com.velnonex.ibis.plugins.ldap.core.data;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for LDAPResult complex type: the result of an operation.
 *
 * <pre>
 * &lt;complexType name="LDAPResult">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:oasis:names:tc:DSML:2:0:core}DsmlMessage">
 *       &lt;sequence>
 *         &lt;element name="resultCode" type="{urn:oasis:names:tc:DSML:2:0:core}ResultCode"/>
 *         &lt;element name="errorMessage" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="referral" type="{http://www.w3.org/2001/XMLSchema}anyURI" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="matchedDN" type="{urn:oasis:names:tc:DSML:2:0:core}DsmlDN" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LDAPResult", propOrder = { "resultCode", "errorMessage", "referral" })
@XmlSeeAlso({ ExtendedResponse.class })
public class LDAPResult extends DsmlMessage {

    // The schema makes this element mandatory, but nothing in this class checks that it is set
    // before marshalling.
    @XmlElement(required = true)
    protected ResultCode resultCode;
    // Optional element: when the field is null, JAXB leaves the element out.
    protected String errorMessage;
    // Zero or more referral URIs, kept in document order. Nothing in this class creates the list,
    // so it is null until unmarshalling fills it.
    protected List<String> referral;
    // Mapped to an XML attribute rather than an element, which is why it is absent from propOrder.
    @XmlAttribute
    protected String matchedDN;

    public ResultCode getResultCode() {
        return resultCode;
    }

    public void setResultCode(ResultCode value) {
        this.resultCode = value;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String value) {
        this.errorMessage = value;
    }

    public void setMatchedDN(String value) {
        this.matchedDN = value;
    }
}
