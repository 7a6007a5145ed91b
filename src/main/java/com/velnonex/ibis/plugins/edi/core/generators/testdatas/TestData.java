/*
 * Strategy contract: each implementation returns one generated value for a single rule element.
 */
package com.velnonex.ibis.plugins.edi.core.generators.testdatas;

public interface TestData {

	public String createTestData();
	
}
