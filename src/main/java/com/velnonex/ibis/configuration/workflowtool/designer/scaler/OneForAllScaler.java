package com.velnonex.ibis.configuration.workflowtool.designer.scaler;

import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;

/**
 * {@link AbstractScaler} implementation sharing its scale factor with all (other) instances.
 */
public class OneForAllScaler
extends AbstractScaler {

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Class level (static) variables

	/** Current scale factor. */
	private static double scaleFactor = WorkSpace.getDoubleProperty(WorkbenchDiagramDesignerOptions.ZoomFactor);

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Public methods

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.workflowtool.designer.scaler.Scaler#setScaleFactor(double)
	 */
	public void setScaleFactor(final double scaleFactor) {
		// The static field is shared by every instance, so a change here rescales all of them at
		// once; it starts from the stored workspace value when the class loads.
		OneForAllScaler.scaleFactor = scaleFactor;
		// Writing the value to the workspace keeps it for the next load of this class.
		WorkSpace.setDoubleProperty(WorkbenchDiagramDesignerOptions.ZoomFactor, scaleFactor);
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.workflowtool.designer.scaler.Scaler#getScaleFactor()
	 */
	public double getScaleFactor() {
	    return scaleFactor;
	}
}
