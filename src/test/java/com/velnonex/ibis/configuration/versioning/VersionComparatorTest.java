/*
 * Checks that VersionComparator compares versions part by part as numbers, so 1.9 comes before
 * 1.10. A version sorts before any longer version it begins.
 */
package com.velnonex.ibis.configuration.versioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class VersionComparatorTest {

    @Test
    void ordersVersionPartsNumericallyAndPrefixesFirst() {
        List<String> versions = new ArrayList<>(Arrays.asList("1.10", "1.9", "2.0", "1.9.1", "1.2"));
        versions.sort(VersionComparator.INSTANCE);
        assertEquals(Arrays.asList("1.2", "1.9", "1.9.1", "1.10", "2.0"), versions);
        assertEquals(0, VersionComparator.INSTANCE.compare("1.3", "1.3"));
        // Null sorts before any version, and non-numeric parts such as a and b are still ordered.
        assertTrue(VersionComparator.INSTANCE.compare(null, "1.1") < 0);
        assertTrue(VersionComparator.INSTANCE.compare("1.a", "1.b") < 0);
    }
}
