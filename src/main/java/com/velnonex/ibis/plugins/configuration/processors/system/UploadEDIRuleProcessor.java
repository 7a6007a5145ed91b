/*
 * Uploads an EDI rule file through AbstractEDIFileProcessor. This class adds only its operation
 * name and an override of getUploadFileName that sets the server-side file name.
 */
package com.velnonex.ibis.plugins.configuration.processors.system;

/**
 * This class uploads an EDI rule file
 */
public class UploadEDIRuleProcessor extends AbstractEDIFileProcessor {

    public static final String OPERATION_UPLOAD_EDI_RULE_FILE = "uploadEdiRuleFile";

    /**
     * Default constructor
     */
    public UploadEDIRuleProcessor() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.plugins.configuration.processors.
     * AbstractISConfigurationProcessor#getOperationName()
     */
    @Override
    protected String getOperationName() {
        return OPERATION_UPLOAD_EDI_RULE_FILE;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.plugins.configuration.processors.system.
     * AbstractEDIFileProcessor#getUploadFileName(java.lang.String)
     */
    @Override
    protected String getUploadFileName(String fileName) {
        return "edi_rule_new@" + fileName;
    }

}
