/*
 * Builds a dom4j element describing an elliptic-curve public key, holding a single namedCurve
 * child with the curve's name. The constructor casts the given key to ECPublicKey, so it throws
 * ClassCastException for any other key type.
 */
package com.velnonex.ibis.plugins.certificatereader.keyinfo;

import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;

import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

class ECPublicKeyInfo implements PublicKeyInfo {
    private ECPublicKey key;

    ECPublicKeyInfo(PublicKey publicKey) {
        this.key = (ECPublicKey) publicKey;
    }

    @Override
    public Element getKeyInfoAsNode() {
        Element ecKey = DocumentHelper.createElement("ecPublicKey");
        String curveName = getCurveName();
        ecKey.addElement("namedCurve").setText(curveName);
        return ecKey;
    }

    private String getCurveName() {
        String curveName = "";
        ECParameterSpec params = key.getParams();
        // Only Bouncy Castle named-curve parameter specs carry a name; for any other spec the
        // namedCurve text stays empty.
        if (params instanceof ECNamedCurveSpec) {
            curveName = ((ECNamedCurveSpec) params).getName();
        }
        return curveName;
    }
}
