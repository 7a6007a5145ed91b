/*
 * Maps an EDI layout and standard to one of five rule schema file names and turns that name into a
 * repository file path. An empty layout or standard, or an unrecognized layout, yields an empty
 * result.
 */
package com.velnonex.ibis.configuration.admin.monitor.edi;

import com.velnonex.ibis.server.repository.RepositoryUtils;

import java.util.Optional;

class EDIRuleSchemaNameGenerator {

    private static final String SCHEMA_FILE_HWED = "rule_hwed.xsd";
    private static final String SCHEMA_FILE_HWED_HL7 = "rule_hwed_hl7.xsd";
    private static final String SCHEMA_FILE_HWFPE = "rule_hwfpe.xsd";
    private static final String SCHEMA_FILE_HWFPE_GDV = "rule_hwfpe_gdv.xsd";
    private static final String SCHEMA_FILE_MSWED = "rule_mswed.xsd";
    private final String layout;
    private final String standard;

    public EDIRuleSchemaNameGenerator(final String layout, final String standard) {
        this.layout = layout;
        this.standard = standard;
    }

    public Optional<String> generateForRepository() {
        // If either value is empty, the result is empty before any file name is chosen.
        if (layout.isEmpty() || standard.isEmpty()) {
            return Optional.empty();
        }

        return getSchemaFileName(layout, standard).map(this::createRepositorySchemaPath);
    }

    private String createRepositorySchemaPath(final String schemaFileName) {
        // Builds the repository URL under the EDI schemas folder and lets RepositoryUtils turn it
        // into a file path.
        final String templateURL = "inubitrepository:///Global/System/Schemas/EDI/" + schemaFileName;
        return RepositoryUtils.getRepositoryFilePath(templateURL);
    }

    private Optional<String> getSchemaFileName(final String layout, final String standard) {
        if (layout == null || layout.isEmpty()) {
            return Optional.empty();
        }
        // Layouts are compared case-sensitively while standards ignore case; for example, ("hwed",
        // "hl7") gives rule_hwed_hl7.xsd, but ("HWED", "HL7") gives an empty result.
        if (layout.equals("hwed")) {
            String schemaFileName = SCHEMA_FILE_HWED;
            if ("HL7".equalsIgnoreCase(standard)) {
                schemaFileName = SCHEMA_FILE_HWED_HL7;
            }
            return Optional.of(schemaFileName);
        } else if (layout.equals("hwfpe")) {
            String schemaFileName = SCHEMA_FILE_HWFPE;
            if ("GDV".equalsIgnoreCase(standard)) {
                schemaFileName = SCHEMA_FILE_HWFPE_GDV;
            }
            return Optional.of(schemaFileName);
        } else if (layout.equals("mswed")) {
            return Optional.of(SCHEMA_FILE_MSWED);
        } else {
            return Optional.empty();
        }
    }
}
