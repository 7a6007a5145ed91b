/*
 * Checks that SAPEscaper.unescape leaves a name ending in an underscore unchanged, and that a name
 * bounded by slashes survives escape followed by unescape.
 */
package com.velnonex.ibis.plugins.sap.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SAPEscaperTest {

    @Test
    void namesEndingWithAnUnderscoreOrASlashAreUnescaped() {
        assertEquals("ZORDERS_", SAPEscaper.unescape("ZORDERS_"));
        assertEquals("/BIC/", SAPEscaper.unescape(SAPEscaper.escape("/BIC/")));
    }
}
