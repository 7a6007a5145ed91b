/*
 * Shared, stateless comparator for dot-separated version strings; null sorts before any non-null
 * value, and two nulls are equal.
 */
package com.velnonex.ibis.configuration.versioning;

import java.util.Comparator;

/**
 * Orders version strings like "1.2" and "1.10" part by part: parts that are numbers compare as
 * numbers, any other part as text; a version that is a prefix of another sorts first.
 */
public class VersionComparator implements Comparator<String> {
    public static final VersionComparator INSTANCE = new VersionComparator();

    @Override
    public int compare(String v1, String v2) {
        if (v1 == null || v2 == null) {
            return (v1 == null) ? ((v2 == null) ? 0 : -1) : 1;
        }
        // split drops trailing empty parts, so "1.2." compares equal to "1.2".
        String[] p1 = v1.split("\\.");
        String[] p2 = v2.split("\\.");
        for (int i = 0; i < Math.min(p1.length, p2.length); i++) {
            int c;
            try {
                // If either part is not a number, both parts are compared as text. For example,
                // "10" against "9a" compares '1' with '9', so "10" sorts first.
                c = Long.compare(Long.parseLong(p1[i]), Long.parseLong(p2[i]));
            } catch (NumberFormatException e) {
                c = p1[i].compareTo(p2[i]);
            }
            if (c != 0) {
                return c;
            }
        }
        // When all shared parts are equal, fewer parts sort first, so "1.2" comes before "1.2.0".
        return Integer.compare(p1.length, p2.length);
    }
}
