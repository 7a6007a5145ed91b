package com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.common.BPMNExpression;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;

/**
 * Sequence flow with a condition type, an optional condition expression, repeat count, wait time
 * and index.
 */
public class BPMNSequenceFlow extends BPMNConnectingObjects
{

	/**
	 * Repeat value meaning no limit. An empty string means repeat is unset and is not written.
	 */
	public static final String REPEAT_UNLIMITED = "n";
	public static final String REPEAT_DEFAULT = "1";

	private BPMNSequenceFlowType conditionType = BPMNSequenceFlowType.None;
	private BPMNExpression conditionExpression = null;
	private String repeat = ""; //$NON-NLS-1$
	private String waitTime = ""; //$NON-NLS-1$
	/**
	 * -1 means no index. Only positive values are written back.
	 */
	private int index = -1;

	public BPMNSequenceFlow()
	{
		this.conditionType = BPMNSequenceFlowType.None;
	}

	public BPMNSequenceFlow(I_WorkflowObject module)
	{
		setValuesFromMapProperty(getMapProperty(module));
	}

	public BPMNSequenceFlow(DrawElement drawElement)
	{
		setValuesFromMapProperty(getMapProperty(drawElement));
	}

	@Override
	public void setValuesFromMapProperty(MapProperty properties)
	{
		super.setValuesFromMapProperty(properties);
		setConditionType(BPMNSequenceFlowType.valueOf(getStringPropertyValue("ConditionType", properties, //$NON-NLS-1$
				BPMNSequenceFlowType.None.getModelValue())));
		// The expression is only replaced when the key exists, so reloading a reused object keeps
		// a previous expression if the key is missing.
		if (existsProperty("ConditionExpression", properties)) //$NON-NLS-1$
		{
			setConditionExpression(new BPMNExpression(properties, "ConditionExpression")); //$NON-NLS-1$
		}
		setRepeat(getStringPropertyValue("Repeat", properties, "")); //$NON-NLS-1$ //$NON-NLS-2$
		setWaitTime(getStringPropertyValue("Wait", properties, "")); //$NON-NLS-1$ //$NON-NLS-2$
		setIndex(getIntegerPropertyValue("Index", properties, -1)); //$NON-NLS-1$
	}

	@Override
	public void setValuesToMapProperty(MapProperty result)
	{
		super.setValuesToMapProperty(result);
		result.setProperty(new StringProperty("ConditionType", getConditionType().getModelValue())); //$NON-NLS-1$
		if (getConditionExpression() != null)
		{
			result.setProperty(getConditionExpression().asMapProperty("ConditionExpression")); //$NON-NLS-1$
		}

		if (StringUtil.isSet(getRepeat()))
		{
			result.setProperty(new StringProperty("Repeat", getRepeat())); //$NON-NLS-1$
		}

		if (StringUtil.isSet(getWaitTime()))
		{
			result.setProperty(new StringProperty("Wait", getWaitTime())); //$NON-NLS-1$
		}

		// 0 and negative indices are omitted, so an index of 0 reads back as the default -1.
		if (getIndex() > 0)
		{
			result.setProperty(new IntegerProperty("Index", getIndex())); //$NON-NLS-1$
		}
	}

	public boolean isConditionType(BPMNSequenceFlowType conditionType)
	{
		return this.conditionType == conditionType;
	}

	public BPMNSequenceFlowType getConditionType()
	{
		return conditionType;
	}

	/**
	 * gets the specified count of repetitions for this Sequence flow
	 *
	 * @return the count of repetitions
	 */
	public String getRepeat()
	{
		return repeat;
	}

	/**
	 * checks if the Sequence flow can be repeated unlimited times, i.e. <code>repeat</code> equals
	 * <code>REPEAT_UNLIMITED</code>
	 *
	 * @return true if the repetitions are unlimited
	 */
	public boolean canRepeatUnlimited()
	{
		return REPEAT_UNLIMITED.equals(repeat);
	}

	/**
	 * specifies the count of repetitions for this Sequence flow
	 *
	 * @param repeat
	 * 			value for the count of repetitions
	 */
	public void setRepeat(final String repeat)
	{
		this.repeat = repeat;
	}

	/**
	 * @param conditionType the conditionType to set
	 */
	public void setConditionType(BPMNSequenceFlowType conditionType)
	{
		this.conditionType = conditionType;
	}

	/**
	 * @return the conditionExpression
	 */
	public BPMNExpression getConditionExpression()
	{
		return conditionExpression;
	}

	/**
	 * @param conditionExpression the conditionExpression to set
	 */
	public void setConditionExpression(BPMNExpression conditionExpression)
	{
		this.conditionExpression = conditionExpression;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public int getIndex()
	{
		return index;
	}

	public void setWaitTime(String waitTime)
	{
		this.waitTime = waitTime;
	}

	/**
	 * Never returns null. An unset wait time comes back as an empty string.
	 */
	public String getWaitTime()
	{
		return StringUtil.isSet(this.waitTime) ? this.waitTime : ""; //$NON-NLS-1$
	}
}
