/*
 * Turns ASN.1 values from certificate extensions into readable text. stringify dispatches on the
 * value's type and recurses through tagged objects and sequences, and byte-based values go through
 * getByteHexString.
 */
package com.velnonex.ibis.plugins.certificatereader;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A formatter for X.509 certificates.
 *
 */
public class X509CertExtensionsFormatter {

  private final Logger logger = LoggerFactory.getLogger(X509CertExtensionsFormatter.class);
	
  /**
   * The order of the checks decides the format. Strings print as text, integers and raw bytes as
   * colon-separated hex, tagged objects as [tag] plus their inner value, and sequences as a
   * bracketed list. Anything else goes through getHexStringFromObject.
   */
  public String stringify(Object obj) {
    if (obj instanceof ASN1String) {
      logger.debug("Processing ASN1String");
      ASN1String asn1StringObj = ((ASN1String)obj);
      return asn1StringObj.getString();
    } else if (obj instanceof ASN1Integer) {
      logger.debug("Processing ASN1Integer");
      ASN1Integer asn1IntegerObj = ((ASN1Integer)obj);
      // toByteArray gives the two's-complement form, so 128 prints as 00:80 and -1 prints as FF.
      return getByteHexString(asn1IntegerObj.getValue().toByteArray());
    } else if (obj instanceof byte[]) {
      logger.debug("Processing byte array");
      byte[] bytesObj = ((byte[])obj);
      return getByteHexString(bytesObj);
    } else if (obj instanceof ASN1TaggedObject) {
      logger.debug("Processing ASN1TaggedObject");
      ASN1TaggedObject tagObj = ((ASN1TaggedObject)obj);
      return "[" + tagObj.getTagNo() + "] " + stringify(tagObj.getBaseObject());
    } else if (obj instanceof ASN1Sequence) {
      logger.debug("Processing ASN1Sequence");
      ASN1Sequence aObj = ((ASN1Sequence)obj);
      return processASN1Sequence(aObj);
    } else {
      logger.debug("Processing default case");
      return getHexStringFromObject(obj);
    }
  }
	
  /**
   * Each byte becomes two uppercase hex digits, with colons only between bytes: {0x0A, 0xFF} gives
   * 0A:FF, and an empty array gives an empty string.
   */
  public String getByteHexString(byte[] data) {
    logger.debug("Starting getByteHexString");
    StringBuilder result = new StringBuilder();
    for(int i=1; i<=data.length; i++) {
      //add Leading zero
      int bytecon = (int)data[i-1]&0xFF;
      if(bytecon<16) {
        result.append("0").append(Integer.toHexString(bytecon).toUpperCase());
      } else {
	result.append(Integer.toHexString(bytecon).toUpperCase());
      }
      if(i<data.length) {
	result.append(":");
      }
    }
    return result.toString();
  }
  
  private String getHexStringFromObject(Object obj) {
    if (obj instanceof ASN1OctetString) {
      byte[] bytes = ((ASN1OctetString) obj).getOctets();
      return getByteHexString(bytes);
    }
    // Octet strings print their contents as hex; any other object uses its toString.
    return obj.toString();
  }

  private String processASN1Sequence(ASN1Sequence aObj) {
    StringBuilder tmp = new StringBuilder();
    tmp.append("[");
    int len = aObj.size();
    for (int i=0; i<len; i++)
    {
      // Elements are formatted recursively and joined with comma plus space, so an empty sequence
      // gives [].
      tmp.append(stringify(aObj.getObjectAt(i)));
      if (i!=len-1) {
        tmp.append(", ");
      }
    }
    tmp.append("]");
    return tmp.toString();
  }
}
