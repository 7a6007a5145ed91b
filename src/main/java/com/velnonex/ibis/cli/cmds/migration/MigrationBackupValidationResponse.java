/*
 * Carries the validator's error text, warning text and source version to the console formatter.
 * The constructor stores the builders it receives without copying them, so the getters return
 * those same objects.
 */
package com.velnonex.ibis.cli.cmds.migration;

import java.io.Serializable;

/**
 * Model to send the value to print to console
 */

public class MigrationBackupValidationResponse implements Serializable {

    private StringBuilder validationErrors;

    private StringBuilder validationWarnings;

    private String sourceVersion;


    public MigrationBackupValidationResponse(StringBuilder backupValidationErrors, StringBuilder backupValidationWarnings , String sourceVersion ) {

        this.validationErrors = backupValidationErrors;
        this.validationWarnings = backupValidationWarnings;
        this.sourceVersion = sourceVersion;

    }

    /**
     * An empty builder is reported by the formatter as "No errors". A non-empty one is printed
     * under an "ERRORS:" heading.
     */
    public StringBuilder getBackupValidationErrors() {
        return validationErrors;
    }

    public StringBuilder getValidationWarnings() {
        return validationWarnings;
    }

    public String getSourceVersion() {
        return sourceVersion;
    }
}
