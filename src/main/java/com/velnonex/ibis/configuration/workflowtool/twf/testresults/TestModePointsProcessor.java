/*
 * Callback that processAllTestModePoints applies to each marker in the model.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.testresults;

import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TestModePointDrawElement;

public interface TestModePointsProcessor {
	
	void process(final TestModePointDrawElement testModePointDrawElement);

}
