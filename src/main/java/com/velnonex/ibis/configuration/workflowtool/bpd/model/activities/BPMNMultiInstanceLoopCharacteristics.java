package com.velnonex.ibis.configuration.workflowtool.bpd.model.activities;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.common.BPMNExpression;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

/**
 * This class offers access to the multi-instance loop characteristics
 * properties of Activities, stored in the "LoopCharacteristics" map property.
 */
public class BPMNMultiInstanceLoopCharacteristics extends BPMNLoopCharacteristics {

	/**
	 * This enum holds the possible values for the Ordering Property
	 * 
	 */
	public static enum Ordering {
		Sequential, Parallel;
	}
	
	private Ordering ordering = Ordering.Sequential;
	private BPMNExpression completionCondition = null;
	private BPMNExpression loopCardinality = null;

	@Override
	public void setValuesFromMapProperty(MapProperty map) {
		MapProperty loopCharacteristicProperties = (MapProperty) map
				.get("LoopCharacteristics");
		if (loopCharacteristicProperties != null) {
			// Only the exact string "Sequential" maps to Sequential, and a missing entry defaults
			// to it. Any other text becomes Parallel.
			setOrdering("Sequential".equals(getStringPropertyValue("Ordering",
					loopCharacteristicProperties, "Sequential")) ? Ordering.Sequential
					: Ordering.Parallel);
			// New expression objects are built on each load from the named sub-entries of the
			// nested map.
			setCompletionCondition(new BPMNExpression(
					loopCharacteristicProperties, "CompletionCondition"));
			setLoopCardinality(new BPMNExpression(
					loopCharacteristicProperties, "LoopCardinality"));
		}
	}

	@Override
	public void setValuesToMapProperty(MapProperty result) {
		MapProperty loopCharacteristics = new MapProperty("LoopCharacteristics");
		// The enum name is written, so "Sequential" round-trips through the loader's string
		// comparison.
		loopCharacteristics.setProperty(new StringProperty("Ordering", this.ordering.toString()));
		if (getCompletionCondition() != null) {
			loopCharacteristics.setProperty(getCompletionCondition().asMapProperty("CompletionCondition"));
		}
		if (getLoopCardinality() != null) {
			loopCharacteristics.setProperty(getLoopCardinality().asMapProperty("LoopCardinality"));
		}
		result.setProperty(loopCharacteristics);
	}

	/**
	 * get the Ordering property value for this quality.
	 * 
	 * @return the Ordering property
	 */
	public Ordering getOrdering() {
		return ordering;
	}

	/**
	 * Set the Ordering property for this quality
	 * 
	 * @param ordering
	 *            the Ordering to set
	 */
	public void setOrdering(Ordering ordering) {
		this.ordering = ordering;
	}

	/**
	 * get the CompletionCondition property for this quality.
	 * 
	 * @return the CompletionCondition property
	 */
	public BPMNExpression getCompletionCondition() {
		return completionCondition;
	}

	/**
	 * Set the CompletionCondition property for this quality
	 * 
	 * @param completionCondition
	 *            the CompletionCondition to set
	 */
	public void setCompletionCondition(BPMNExpression completionCondition) {
		this.completionCondition = completionCondition;
	}

	/**
	 * get the LoopCardinality property for this quality.
	 * 
	 * @return the LoopCardinality property
	 */
	public BPMNExpression getLoopCardinality() {
		return loopCardinality;
	}

	/**
	 * Set the LoopCardinality property for this quality
	 * 
	 * @param loopCardinality
	 *            the LoopCardinality to set
	 */
	public void setLoopCardinality(BPMNExpression loopCardinality) {
		this.loopCardinality = loopCardinality;
	}

}
