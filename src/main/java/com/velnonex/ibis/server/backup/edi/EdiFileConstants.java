/*
 * Names of the directories and files that make up an EDI backup, shared by the writer, the reader
 * and the directory layouts.
 */
package com.velnonex.ibis.server.backup.edi;

public class EdiFileConstants {

    public static final String EDI_DIR_NAME = "edi";

    public static final String RULE_DIR_NAME = "rule";

    public static final String QUALIFIER_DIR_NAME = "qualifier";

    public static final String SCHEMA_DIR_NAME = "ruleXMLSchema";

    public static final String ID_DIR_NAME = "id";

    public static final String EDI_ID_BACKUP = "edi_id_backup";

    /**
     * Resolves to edi_id_backup.xml, the single file that holds every ID cache entry.
     */
    public static final String EDI_ID_BACKUP_FILE_NAME = EDI_ID_BACKUP + ".xml";

    public static final String EDI_ID_BACKUP_SCHEMA_FILE_NAME = EDI_ID_BACKUP + ".xsd";

    public static final String EDIFACT_ENVELOPER_XML = "EDIFACT-ENVELOPER.xml";

    public static final String DATANORM_ENVELOPER_XML = "DATANORM-ENVELOPER.xml";

    public static final String EDIFACT_CONTRL_3_2_XML = "EDIFACT-CONTRL-3.2.xml";

    public static final String EDIGAS_MESSAGES_XML = "EDIGAS-MESSAGES.xml";

    public static final String EDIGAS_SUBSETS_XML = "EDIGAS-SUBSETS.xml";

    public static final String HL7_ENVELOPER_XML = "HL7-ENVELOPER.xml";

    public static final String X12_ENVELOPER_XML = "X12-ENVELOPER.xml";

    /**
     * These two suffixes are appended to a rule name stripped of its ".xml" ending to form the
     * schema keys. For example, ORDERS.xml gives ORDERS-shortTags.xsd and ORDERS-longTags.xsd.
     */
    public static final String RULE_SCHEMA_SHORT_TAG_EXTENSION = "-shortTags.xsd";

    public static final String RULE_SCHEMA_LONG_TAG_EXTENSION = "-longTags.xsd";

    private EdiFileConstants() {
    }
}
