package com.velnonex.ibis.configuration.workflowtool.designer.scaler;

/**
 * {@link AbstractScaler} implementation maintaining its own scale factor.
 */
public class DefaultScaler
extends AbstractScaler {

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Instance level (non-static) variables

	/** Current scale factor. */
	private double scaleFactor = Scaler.DEFAULT_SCALE_FACTOR;

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Public methods

    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.workflowtool.designer.scaler.Scaler#setScaleFactor(double)
     */
    public void setScaleFactor(final double scaleFactor) {
        // No range check: any value is stored, so the zoomIn and zoomOut limits apply only to
        // changes made through them. Each instance keeps its own factor.
        this.scaleFactor = scaleFactor;
    }

    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.workflowtool.designer.scaler.Scaler#getScaleFactor()
     */
    public double getScaleFactor() {
		return scaleFactor;
	}
}
