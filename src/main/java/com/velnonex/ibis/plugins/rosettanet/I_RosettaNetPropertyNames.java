/*
 * Holds the shared string keys under which RosettaNet connector settings and message attributes
 * are stored and read, so that the classes implementing or referencing this interface spell them
 * the same way. The constants fall into groups: DTD locations, sender and partner identification,
 * reply-correlation attributes, Notification of Failure contact data, transport and PIP settings,
 * S/MIME options and diagnostic switches. A few keys are built by concatenating others, so
 * renaming a base key silently renames the key derived from it.
 */
package com.velnonex.ibis.plugins.rosettanet;

public interface I_RosettaNetPropertyNames {
    
    
    public static final String PREAMBLE_DTD_PROP = "Preamble_DTD";
    public static final String DELIVERY_HEADER_DTD_PROP = "DeliveryHeader_DTD";
    public static final String SERVICE_HEADER_DTD_PROP = "ServiceHeader_DTD";
    public static final String RECEIPT_ACK_DTD_PROP = "ReceiptAck_DTD";
    public static final String EXCEPTION_DTD_PROP = "Exception_DTD";
    public static final String NOTIFICATION_OF_FAILURE_DTD_PROP = "NotificationOfFailure_DTD";
    /**
     * Unlike its neighbours this starts with an underscore and names no setting of its own, so it
     * reads as a suffix rather than a complete key.
     */
    public static final String DTD_SAVE_EXT = "_BASE64";
    
    public static final String OWN_DUNS_PROP = "SenderDUNS";
    /**
     * Built by concatenation, so the resulting key is "SenderDUNSCheck"; changing OWN_DUNS_PROP
     * changes this key with it.
     */
    public static final String OWN_DUNS_CHECK_PROP = OWN_DUNS_PROP + "Check";
    public static final String PARTNER_DUNS_PROP = "RecipientDUNS";
    /**
     * Likewise resolves to "RecipientDUNSCheck" and follows any change to PARTNER_DUNS_PROP.
     */
    public static final String PARTNER_DUNS_CHECK_PROP = PARTNER_DUNS_PROP + "Check";
    
    public static final String OWN_LOCATION_ID_PROP = "SenderLocation_ID";
    public static final String PARTNER_LOCATION_ID_PROP = "RecipLocation_ID";
    
    /**
     * These keys use the dotted "RN." form, unlike the plain names above; code that stores or
     * looks them up must use the exact dotted spelling.
     */
    public static final String INREPLYTO_INSTANCEIDENTIFIER = "RN.inReplyTo.InstanceIdentifier";
    public static final String INREPLYTO_GLOBALBUSINESSACTIONCODE = "RN.inReplyTo.GlobalBusinessActionCode";
    public static final String PIP_INSTANCEIDENTIFIER = "RN.PIP.InstanceIdentifier";
    public static final String INITIATINGPARTNER_GLOBALBUSINESSIDENTIFIER = "RN.initiatingPartner.GlobalBusinessIdentifier";
    public static final String INITIATINGPARTNER_LOCATIONID = "RN.initiatingPartner.locationID";
      
    /**
     * The own-side and partner-side contact keys come in matching sets of six, differing only in
     * the "My" or "Partner" part of the name.
     */
    public static final String NOF_MY_NAME_PROP = "NOF_MyName";
    public static final String NOF_MY_EMAIL_PROP = "NOF_MyEmail";
    public static final String NOF_MY_PHONE_PROP = "NOF_MyPhone";
    public static final String NOF_MY_FAX_PROP = "NOF_MyFax";
    public static final String NOF_MY_IT_INDUSTRY_PROP = "NOF_MyItIndustry";
    public static final String NOF_MY_CLASSIFICATION_CODE_PROP ="NOF_MyClassificationCode";    
    public static final String NOF_PARTNER_NAME_PROP = "NOF_PartnerName";
    public static final String NOF_PARTNER_EMAIL_PROP = "NOF_PartnerEmail";
    public static final String NOF_PARTNER_PHONE_PROP = "NOF_PartnerPhone";
    public static final String NOF_PARTNER_FAX_PROP = "NOF_PartnerFax";
    public static final String NOF_PARTNER_IT_INDUSTRY_PROP = "NOF_PartnerItIndustry";
    public static final String NOF_PARTNER_CLASSIFICATION_CODE_PROP ="NOF_PartnerClassificationCode";

    /**
     * HTTP_PROTOKOLL has no _PROP suffix and holds the text "HTTP" rather than a setting name, so
     * it is not itself a property key.
     */
    public static final String HTTP_PROTOKOLL = "HTTP";
    public static final String PROTOKOLL_PROP = "Protokoll";
    public static final String WORKING_DIRECTORY_PROP = "WorkingDirectory";
    public static final String PIP_CODE_PROP = "PIP_Code";
    public static final String PIP_VERSION_PROP = "PIP_Version";
    public static final String PIP_DTD_PROP = "PIP_DTD";
    public static final String PIP_DTD_TYPE_PROP = "PIP_DTD_TYPE";
    
    public static final String ROLE_NAME_FROM_PROP = "FromRoleName";
    public static final String ROLE_NAME_TO_PROP = "ToRoleName";
    public static final String SERVICE_NAME_FROM_PROP = "FromServiceName";
    public static final String SERVICE_NAME_TO_PROP = "ToServiceName";
    public static final String BUSINESS_ACTIVITY_PROP = "BusinessActivity";
    public static final String BUSINESS_ACTION_PROP = "BusinessAction";
    public static final String USAGE_CODE_PROP = "UsageCode";
    public static final String NON_REPUDIATION_ACK_PROP = "NonRepudiationAcknowledge";
    
    public static final String RETRIES_PROP = "Retries";
      
    public static final String SECOND_PROCESS_OF_2_ACTION_PIP = "SecondProcess";
    
    public static final String HTTP_CONNECTOR_IS_NOF_MESSAGE = "isNofMessage";

    /**
     * The units are part of the key names: the archive cleanup value counts days and the retry
     * delay counts seconds.
     */
    public static final String DELETE_ARCHIVE_MESSAGES_DAYS = "RN.deleteArchiveMessagesDays";
    public static final String RETRY_DELAY_SECONDS="RN.retryMessageDelaySeconds";

    // attached files
    public final static String FILE_ATTACHMENTS         = "RN.fileAttachments";
    
    // s/mime
    public static final String SMIME_KEYSTORE            = "RN.smime.keystore";
    /**
     * The S/MIME keys follow the pattern RN.smime.<operation>.<detail>; each of crypt, sign,
     * decrypt and verify has a base key plus an alias key, and only sign and decrypt also carry a
     * password key.
     */
    public static final String SMIME_CRYPT               = "RN.smime.crypt";
    public static final String SMIME_CRYPT_PAYLOAD       = "RN.smime.crypt.payload";
    public static final String SMIME_CRYPT_ALG           = "RN.smime.crypt.alg";
    public static final String SMIME_CRYPT_ALIAS         = "RN.smime.crypt.alias";
    public static final String SMIME_SIGN                = "RN.smime.sign";
    public static final String SMIME_SIGN_MICALG         = "RN.smime.sign.micalg";
    public static final String SMIME_SIGN_ALIAS          = "RN.smime.sign.alias";
    public static final String SMIME_SIGN_PASSWORD       = "RN.smime.sign.password";
    public static final String SMIME_DECRYPT             = "RN.smime.decrypt";
    public static final String SMIME_DECRYPT_ALIAS       = "RN.smime.decrypt.alias";
    public static final String SMIME_DECRYPT_PASSWORD    = "RN.smime.decrypt.password";
    public static final String SMIME_VERIFY              = "RN.smime.verify";
    public static final String SMIME_VERIFY_ALIAS        = "RN.smime.verify.alias";
    public static final String SMIME_VERIFY_IGNORE      = "RN.smime.verify.ignore";
    
    public static final String UNP_EXCEPTION             = "RN.UNP.exception";

    public static final String ERROR_HANDLING_SIGNAL            = "RN.ErrorHandlingSignal";
    
    public static final String DEBUG_DUMP_UNSIGNED       = "RN.dumpUnsigned";
}
