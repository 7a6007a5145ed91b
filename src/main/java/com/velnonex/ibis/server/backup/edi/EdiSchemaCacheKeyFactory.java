/*
 * Creates the EdiSchemaCacheKeys for a rule name and is used by both backup and restore.
 */
package com.velnonex.ibis.server.backup.edi;

public final class EdiSchemaCacheKeyFactory {

    private EdiSchemaCacheKeyFactory() {
        //nop
    }

    public static EdiSchemaCacheKeys createKeys(final String ruleName) {
        return new EdiSchemaCacheKeys(ruleName);
    }

}
