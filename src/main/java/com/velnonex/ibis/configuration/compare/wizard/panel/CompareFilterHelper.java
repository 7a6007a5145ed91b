/*
 * Filters compare results by a short filter code: SAME keeps results marked similar, and DIFF
 * keeps the others.
 */
package com.velnonex.ibis.configuration.compare.wizard.panel;

import com.velnonex.ibis.configuration.compare.CompareConstants;
import com.velnonex.ibis.configuration.compare.CompareResult;

import java.util.ArrayList;
import java.util.List;

public class CompareFilterHelper {

    public List<CompareResult> applyMainFilter(List<CompareResult> inputResult, short filter) {
        List<CompareResult> result = new ArrayList<>();
        if (CompareConstants.SAME == filter) {
            for (CompareResult compareResult : inputResult) {
                if (compareResult.isSimilar()) {
                    result.add(compareResult);
                }
            }
        }

        if (CompareConstants.DIFF == filter) {
            for (CompareResult compareResult : inputResult) {
                if (!compareResult.isSimilar()) {
                    result.add(compareResult);
                }
            }
        }

        // A code equal to neither SAME nor DIFF matches no branch and yields an empty list; the
        // returned list is always new, never inputResult itself.
        return result;
    }

}
