/*
 * Builds the list of EDI rule value objects for the management table from the rule details the
 * server returns. Each detail is copied into a new value object, and the server's order is kept.
 */
package com.velnonex.ibis.configuration.admin.monitor.edi;

import com.velnonex.ibis.plugins.edi.util.EDIRuleDetails;
import com.velnonex.ibis.plugins.edi.util.EDIUtils;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.List;

public class EDIRuleManagementUtil {
    public List<EDIRuleManagementVO> getEDIRulesFromPE() throws VelnonexException {
        // An empty server list gives an empty, modifiable result rather than null.
        List<EDIRuleDetails> ediRuleLists = EDIUtils.getEDIRuleListFromServer();
        List<EDIRuleManagementVO> ediRuleManagementVOs = new ArrayList<>();
        if(!ediRuleLists.isEmpty()){
            for (EDIRuleDetails ediRuleDetails: ediRuleLists ) {
                ediRuleManagementVOs.add(populateEDIRules(ediRuleDetails));
            }
        }
        return ediRuleManagementVOs;
    }

    /**
     * Fields map one to one except for two renames: the detail's standard becomes the format, and
     * its file name becomes the rule name, which the download action later uses as the local file
     * name.
     */
    private EDIRuleManagementVO populateEDIRules(EDIRuleDetails ediRuleDetails) {
        EDIRuleManagementVO ediRuleManagementVO = new EDIRuleManagementVO();
        ediRuleManagementVO.setFormat(ediRuleDetails.getStandard());
        ediRuleManagementVO.setRuleName(ediRuleDetails.getFileName());
        ediRuleManagementVO.setRelease(ediRuleDetails.getRelease());
        ediRuleManagementVO.setAgency(ediRuleDetails.getAgency());
        ediRuleManagementVO.setVersion(ediRuleDetails.getVersion());
        ediRuleManagementVO.setAssociationAssigned(ediRuleDetails.getAssociationAssigned());
        ediRuleManagementVO.setQualifier(ediRuleDetails.getQualifier());
        ediRuleManagementVO.setSchema(ediRuleDetails.getSchema());
        ediRuleManagementVO.setModifiedBy(ediRuleDetails.getModifiedBy());
        ediRuleManagementVO.setModifiedTime(ediRuleDetails.getModifiedTime());
        return ediRuleManagementVO;
    }
}
