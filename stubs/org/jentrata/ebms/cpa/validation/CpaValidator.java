// Stand-in for jentrata ebMS (org.jentrata.ebms), which no package registry serves;
// checks an agreement: without a type, the agreement reference must be a URI (ebMS 3, eb:AgreementRef).
package org.jentrata.ebms.cpa.validation;

import java.net.URI;
import java.net.URISyntaxException;
import org.jentrata.ebms.EbmsError;
import org.jentrata.ebms.EbmsException;

public class CpaValidator {

    public void validateAgreementRef(String agreementRef, String type) throws EbmsException {
        if (agreementRef == null || agreementRef.isEmpty() || (type != null && !type.isEmpty())) return;
        try {
            if (new URI(agreementRef).getScheme() != null) return;
        } catch (URISyntaxException e) {
            throw new EbmsException(EbmsError.EBMS_0003, "AgreementRef without a type must be a URI: " + agreementRef);
        }
        throw new EbmsException(EbmsError.EBMS_0003, "AgreementRef without a type must be an absolute URI: " + agreementRef);
    }
}
