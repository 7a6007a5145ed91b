package com.velnonex.ibis.plugins.utils;

import com.velnonex.ibis.plugins.vfs.Wildcard;

import java.util.Comparator;

/**
 * a comparator to consider the wildcard value while ordering files
 *
 */
public class FileNameWildcardComparator implements Comparator<String> {
    private final Wildcard wildcard;
    private final boolean sortOrder;

    /**
     * With ascending false every result is reversed; FileCounter passes false so that the highest
     * number comes first.
     */
    public FileNameWildcardComparator(Wildcard wc, boolean ascending) {
        this.wildcard = wc;
        this.sortOrder = ascending;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.util.Comparator#compare(java.lang.Object,
     * java.lang.Object)
     */
    @Override
    public int compare(String o1, String o2) {
        int res;
        // Without a usable wildcard, names compare case-insensitively.
        if (wildcard == null || !wildcard.containsWildcard()) {
            /*
             * if no wildcard is present or used we just compare the strings
             */
            res = this.compareStrings(o1, o2);
        } else {
            /*
             * wildcard is present and not null
             *
             * extract that value and compare
             */
            Long val1 = wildcard.getLongWildcardValue(o1);
            Long val2 = wildcard.getLongWildcardValue(o2);
            // Neither name yields a number, so the case-insensitive name order decides.
            if (val1 == null && val2 == null) {
                /*
                 * file matches, but no number was found fall back to string
                 * comparison
                 */
                res = this.compareStrings(o1, o2);
            } else if (val1 != null && val2 != null) {
                res = val1.compareTo(val2);
            } else {
                // one value is null, the other not --> null is
                // considered to the smallest value
                if (val1 != null) {
                    // In ascending order a name with a number sorts after one without.
                    res = 1;
                } else {
                    res = -1;
                }
            }
        }
        if (sortOrder) {
            return res;
        } else {
            return res * -1;
        }
    }

    private int compareStrings(String o1, String o2) {
        return String.CASE_INSENSITIVE_ORDER.compare(o1, o2);
    }
}
