// Stand-in for jentrata ebMS (org.jentrata.ebms), which no package registry serves;
// the agreements of a CPA file.
package org.jentrata.ebms.cpa;

import java.util.ArrayList;
import java.util.List;

public class PartnerAgreements {
    private List<PartnerAgreement> partnerAgreements;

    public PartnerAgreements() {
        this(new ArrayList<>());
    }

    public PartnerAgreements(List<PartnerAgreement> partnerAgreements) {
        this.partnerAgreements = partnerAgreements;
    }

    public List<PartnerAgreement> getPartnerAgreements() { return partnerAgreements; }
    public void setPartnerAgreements(List<PartnerAgreement> partnerAgreements) { this.partnerAgreements = partnerAgreements; }
}
