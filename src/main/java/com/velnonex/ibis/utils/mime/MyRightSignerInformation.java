package com.velnonex.ibis.utils.mime;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.cms.SignerInformation;

/**
 * Signer information whose signed attributes are verified in the order the sender encoded them,
 * for signers that did not sort the attribute set as DER demands.
 */
class MyRightSignerInformation extends SignerInformation {

  MyRightSignerInformation(SignerInformation baseInfo) {
    super(baseInfo);
  }

  @Override
  public byte[] getEncodedSignedAttributes() throws IOException {
    if (signedAttributeSet == null) {
      return null;
    }
    return signedAttributeSet.getEncoded(ASN1Encoding.DL);
  }
}
