package com.velnonex.ibis.plugins.vfs;

import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;

import java.io.Serializable;

/**
 * <p>Class to encapsulate button logic of the VFS inbound limit panel.</p>
 * <p>There exist two option pairs "Files per Interval" and "Limit", and
 * the Override Check boxes controller them. If the Override check box is
 * enabled the defined values should have the highest priority (aka no limits).</p>
 * <p>If the override check box is disabled, the limits are also code enforced.
 * Only positive values are allowed, and only integer types.</p>
 */
class VFSLimitWizard implements Serializable {

	private final IBISJSpinner limitNumber;
	private final IBISJSpinner limitSize;

	private final IBISJCheckBox overrideSizeLimitCheck;
	private final IBISJCheckBox overrideFileLimitCheck;

	static final int MINIMUM_FILE_LIMIT = 1;
	static final int MINIMUM_SIZE_LIMIT = 1;

	VFSLimitWizard(IBISJSpinner limitNumber, IBISJSpinner limitSize, IBISJCheckBox overrideSizeLimitCheck, IBISJCheckBox overrideFileLimitCheck) {
		this.limitNumber = limitNumber;
		this.limitSize = limitSize;
		this.overrideFileLimitCheck = overrideFileLimitCheck;
		this.overrideSizeLimitCheck = overrideSizeLimitCheck;
	}

	// Loads the limit values into the GUI and enables the limits or removes them.
	void loadLimitValues(Integer pFileLimit, Integer pSizeLimit) {

		// The spinners never show less than the minimum. A stored 0 or negative shows as 1 with
		// the override checked. Null arguments fail on unboxing.
		limitNumber.setValue(Math.max(pFileLimit, MINIMUM_FILE_LIMIT));
		limitSize.setValue(Math.max(pSizeLimit, MINIMUM_SIZE_LIMIT));

		overrideFileLimitCheck.setSelected( pFileLimit < MINIMUM_FILE_LIMIT );
		overrideSizeLimitCheck.setSelected( pSizeLimit < MINIMUM_SIZE_LIMIT );
	}

	/**
	 * A selected override returns 0, so a stored 0 reloads as override on, and the value
	 * round-trips.
	 */
	Integer getLimitNumberValue() {
		if( overrideFileLimitCheck.isSelected() ){
			return 0;
		}

		// Assumes the spinner model holds Integer values.
		return (Integer) limitNumber.getValue();
	}

	Integer getLimitSizeValue() {
		if( overrideSizeLimitCheck.isSelected() ){
			return 0;
		}

		return (Integer) limitSize.getValue();
	}
}
