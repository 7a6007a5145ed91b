/*
 * Accepts only Number values whose int value lies between the min and max bounds, with both bounds
 * included. Its error message gives both bounds.
 */
package com.velnonex.ibis.configuration.utils.property;

import com.velnonex.ibis.configuration.utils.BasePanel;

public class IntegerRangePropertyValidator implements PropertyValidator {
	
	private int myMin;
	private int myMax;

	public IntegerRangePropertyValidator(int min, int max) {
		myMin = min;
		myMax = max;
	}
	
	public String getErrorMessage() {
		return BasePanel.getLangString(
						"PropertyValidationErrorRange", 
						new String[] {String.valueOf(myMin), String.valueOf(myMax)});
	}

	public boolean validate(Object value) {
		if (value instanceof Number) {
			// intValue() truncates, so 5.9 passes a 0 to 5 range as 5.
			int val = ((Number) value).intValue();
			return (val >= myMin && val <= myMax);
		} else {
			return false;
		}
	}
}
