/*
 * Holds one saved setting of the report generator: the position of the divider between the report
 * tree and the editor, which starts at 240.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.IntegerProperty;

public final class ReportGeneratorOptions {

	private ReportGeneratorOptions() {
	}

	/**
	 * Divider Location between ReportTree and Editor
	 */
	public static final IntegerProperty DividerLocationTreeAndEditor = new IntegerProperty(
			"ReportGenerator.divider.TreeAndEditor", Integer.valueOf(240));

}
