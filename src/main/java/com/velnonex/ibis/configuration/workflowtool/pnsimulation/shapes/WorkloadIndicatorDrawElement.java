package com.velnonex.ibis.configuration.workflowtool.pnsimulation.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.CircleDrawElement;

/**
 * A circle anchored to a parent {@link DrawElement} that shows a workload level.
 */
public class WorkloadIndicatorDrawElement extends CircleDrawElement implements AnchoredDrawElement<DrawElement> {
	/**
	 * The diameter in pixels of this circle.
	 */
	public final static int DIAMETER = 30;

	/**
	 * Defaults: working time on, an empty counter and a capacity of 100.
	 */
	private boolean workingtime = true;
	private DrawElement parent;
	private int counter = 0;
	private int maxCounter = 100;

	/**
	 * Creates the indicator and anchors it to the given parent.
	 *
	 * @param parentDrawElement
	 *            The parent DrawElement of this indicator.
	 */
	public WorkloadIndicatorDrawElement(DrawElement parentDrawElement) {
		// Created at the origin; a compound parent's anchored-children arrangement below positions
		// it.
		super(0, 0, DIAMETER);
		parent = parentDrawElement;

		// Attach the WorkloadIndicatorDrawElement to the hosting CompoundDrawElement.
		if (parentDrawElement instanceof CompoundDrawElement) {
			// Only compound parents register the indicator as an anchored child and rearrange it;
			// any other parent is only stored as the parent.
			CompoundDrawElement compoundParentDrawElement = (CompoundDrawElement) parentDrawElement;
			compoundParentDrawElement.getAnchoredChildren().addChild(this);
			compoundParentDrawElement.getAnchoredChildren().arrange(parentDrawElement);
		}
	}

	/**
	 * @return Always <code>null</code>; this element has no workflow module identifier.
	 */
	@Override
	public String getWorkflowModuleIdentifier() {
		return null;
	}



	@Override
	public void setParent(DrawElement parentDrawElement) {
		// Only the reference changes; the indicator is not registered with or arranged by the new
		// parent.
		parent = parentDrawElement;
	}

	/**
	 * @return The parent DrawElement to which this indicator is anchored.
	 */
	@Override
	public DrawElement getParent() {
		return parent;
	}

	/**
	 * @return <code>false</code>; this element is not drawn together with its parent.
	 */
	@Override
	public boolean drawWithParent() {
		return false;
	}

	/**
	 * @return <code>false</code>; WorkloadIndicatorDrawElements can not be cloned.
	 */
	@Override
	public boolean isCloneable() {
		return false;
	}



	/**
	 * Percentage of capacity still free, truncated by integer division: max 100, counter 25 gives
	 * 75; max 3, counter 1 gives 66. A counter above the maximum gives a negative level. A zero
	 * maximum returns 0 instead of dividing by zero.
	 */
	public int getLoadLevel() {
		if (maxCounter == 0) return 0;
		return  (maxCounter - counter) * 100 / maxCounter;
	}

	public boolean isWorkingtime() {
		return workingtime;
	}

	public void setWorkingtime(boolean workingtime) {
		this.workingtime = workingtime;
	}

	public int getCounter() {
		return counter;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}

	public int getMaxCounter() {
		return maxCounter;
	}

	public void setMaxCounter(int maxCounter) {
		this.maxCounter = maxCounter;
	}
}
