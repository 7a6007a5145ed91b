/*
 * Uploads an EDI qualifier file through AbstractEDIFileProcessor. This class adds only its
 * operation name and an override of getUploadFileName that sets the server-side file name.
 */
package com.velnonex.ibis.plugins.configuration.processors.system;

/**
 * This class uploads a qualifier file
 */
public class UploadEDIQualifierProcessor extends AbstractEDIFileProcessor {

    public static final String OPERATION_UPLOAD_EDI_QUALIFIER_FILE = "uploadEdiQualifierFile";

    /**
     * Default constructor
     */
    public UploadEDIQualifierProcessor() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.plugins.configuration.processors.
     * AbstractISConfigurationProcessor#getOperationName()
     */
    @Override
    protected String getOperationName() {
        return OPERATION_UPLOAD_EDI_QUALIFIER_FILE;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.plugins.configuration.processors.system.
     * AbstractEDIFileProcessor#getUploadFileName(java.lang.String)
     */
    @Override
    protected String getUploadFileName(String fileName) {
        return "qualifier_edi_rule_new@" + fileName;
    }

}
