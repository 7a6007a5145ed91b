/*
 * Common contract for turning a public key into a dom4j XML element.
 */
package com.velnonex.ibis.plugins.certificatereader.keyinfo;

import org.dom4j.Element;

public interface PublicKeyInfo {
    Element getKeyInfoAsNode();
}
