package com.velnonex.ibis.configuration.workflowtool.bpd.model.activities;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.common.BPMNExpression;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

/**
 * This class offers access to the standard loop characteristics
 * properties of Activities, stored in the "LoopCharacteristics" map property.
 */
public class BPMNStandardLoopCharacteristics extends BPMNLoopCharacteristics {

	/**
	 * This enum holds the possible values for the TestTime Property
	 * 
	 */
	public static enum TestTime {
		After, Before;
	}

	private TestTime testTime = TestTime.After;
	/**
	 * 0 matches the loader's default for a missing "LoopMaximum".
	 */
	private int loopMaximum = 0;
	private BPMNExpression loopCondition;

	@Override
	public void setValuesFromMapProperty(MapProperty map) {
		MapProperty loopCharacteristicProperties = (MapProperty) map
				.get("LoopCharacteristics");
		if (loopCharacteristicProperties != null) {
			setTestTime("After".equals(getStringPropertyValue("TestTime",
					loopCharacteristicProperties, "After")) ? TestTime.After
					: TestTime.Before);
			setLoopCondition(new BPMNExpression(loopCharacteristicProperties,
					"LoopCondition"));
			setLoopMaximum(getIntegerPropertyValue("LoopMaximum",
					loopCharacteristicProperties, 0));
		}
	}

	@Override
	public void setValuesToMapProperty(MapProperty result) {
		MapProperty loopCharacteristics = new MapProperty("LoopCharacteristics");
		loopCharacteristics.setProperty(new StringProperty("TestTime", this.testTime.toString()));
		if (getLoopCondition() != null) {
			loopCharacteristics.setProperty(getLoopCondition().asMapProperty("LoopCondition"));
		}
		loopCharacteristics.setProperty(new IntegerProperty("LoopMaximum", getLoopMaximum()));
		result.setProperty(loopCharacteristics);
	}

	/**
	 * get the TestTime property for this quality.
	 * 
	 * @return the TestTime property
	 */
	public TestTime getTestTime() {
		return testTime;
	}

	/**
	 * Set the TestTime property for this quality
	 * 
	 * @param testTime the TestTime to set
	 */
	public void setTestTime(TestTime testTime) {
		this.testTime = testTime;
	}

	/**
	 * get the LoopCondition property for this quality.
	 * 
	 * @return the LoopCondition property
	 */
	public BPMNExpression getLoopCondition() {
		return loopCondition;
	}

	/**
	 * Set the LoopCondition property for this quality
	 * 
	 * @param loopCondition the LoopCondition to set
	 */
	public void setLoopCondition(BPMNExpression loopCondition) {
		this.loopCondition = loopCondition;
	}

	/**
	 * get the loopMaximum property for this quality.
	 * 
	 * @return the loopMaximum property
	 */
	public int getLoopMaximum() {
		return loopMaximum;
	}

	/**
	 * Set the loopMaximum property for this quality
	 * 
	 * @param loopMaximum the LoopMaximum to set
	 */
	public void setLoopMaximum(int loopMaximum) {
		this.loopMaximum = loopMaximum;
	}

}
