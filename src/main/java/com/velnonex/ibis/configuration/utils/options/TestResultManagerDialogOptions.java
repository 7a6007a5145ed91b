/*
 * Saves the layout of the test result manager dialog. Its bounds default to 800 by 600 with both
 * position arguments set to -1, and its single divider starts at 300; both keys share one prefix.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BoundsProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;

public final class TestResultManagerDialogOptions {

	private TestResultManagerDialogOptions() {
	}


	/**
	 * TestResultManagerDialog bounds
	 */
	public static final BoundsProperty Bounds = new BoundsProperty(
			"TestResultManagerDialogOptions.Bounds", -1, -1, 800, 600);
	
	/**
	 * Divider location of the TestResultManagerDialog
	 */
	public static final IntegerProperty Divider = new IntegerProperty(
			"TestResultManagerDialogOptions.Divider", Integer.valueOf(300));
}
