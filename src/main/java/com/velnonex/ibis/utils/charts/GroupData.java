/*
 * Accumulates the aggregated values of one chart group, one slot per ShowValueElement, with slot i
 * matching element i. addValues is called once per incoming row and keeps sums, counts, maxima and
 * minima, while myCount counts the rows. finishCalculation then turns sums into averages and
 * applies each element's show mode.
 */
package com.velnonex.ibis.utils.charts;

import com.velnonex.ibis.utils.IBISTracer;

import java.util.Vector;

public class GroupData 
{	
	static IBISTracer Tracer
		= IBISTracer.getTracer(GroupData.class);
	
	private Object myGroup;
	private Vector<Double> myValues;
	private int myCount = 0;
	private Vector<ShowValueElement> myCalculationElements;


	public Vector<ShowValueElement> getMyCalculationElements() {
		return myCalculationElements;
	}
	
	public void setMyCalculationElements(
			Vector<ShowValueElement> myCalculationElements) {
		this.myCalculationElements = myCalculationElements;
	}
	
	public GroupData(Object group, Vector<ShowValueElement> showValueElements)
	{
		myGroup = group;
		myValues = new Vector<Double>();
		myCalculationElements = showValueElements;
	}
	
	public int getCount() {
		return myCount;
	}
	
	public void setCount(int count) {
		this.myCount = count;
	}
	
	public void addValues(Vector addValues, boolean takeCountsFromValue)
	{
		
		// The first row sets up the slots. Sum, Count and Average start at 0.0, while MaxValue and
		// MinValue start at that row's own value, so the comparison below leaves them unchanged
		// for the first row.
		if(myCount == 0)
		{
			myValues.clear();
			
			
			
			for(int i = 0; i<  myCalculationElements.size(); i++)
			{
				ShowValueElement elem = myCalculationElements.elementAt(i);
				
				if(elem.getCalculateMode().equals("Sum") || elem.getCalculateMode().equals("Count") ||elem.getCalculateMode().equals("Average"))
				{
					myValues.add(0.0);
				}
				
				if(elem.getCalculateMode().equals("MaxValue") || elem.getCalculateMode().equals("MinValue"))
				{
					myValues.add((Double)addValues.get(i));	
				}
			}
		}

		for(int i = 0; i<  myCalculationElements.size(); i++)
		{
			
			ShowValueElement elem = myCalculationElements.elementAt(i);
			
			if(elem.getCalculateMode().equals("Sum") || elem.getCalculateMode().equals("Average"))
			{
				double aDouble = myValues.elementAt(i).doubleValue();
				
				// Incoming values must be Double objects in the same order as the calculation
				// elements; any other type throws ClassCastException.
				double sum = aDouble + (Double)addValues.get(i);
				
				myValues.set(i, sum);
			}
			
			if(elem.getCalculateMode().equals("Count"))
			{
				double number = myValues.elementAt(i).doubleValue();
				
				
				// With takeCountsFromValue the incoming value is a count already gathered and is
				// added as is; otherwise each row counts as one.
				if(takeCountsFromValue)
				{
					double count = ((Double)addValues.elementAt(i)).doubleValue();
					number = number + count;
				}
				else
				{
					number = number + 1; // Add always 1.
				}
								
				myValues.set(i, number);
			}
			
			if(elem.getCalculateMode().equals("MaxValue"))
			{
				double currentValue = myValues.elementAt(i).doubleValue();
				
				if(currentValue < ((Double)addValues.get(i)).doubleValue())
				{
					currentValue = ((Double)addValues.get(i)).doubleValue();
					myValues.set(i, currentValue);
				}
				
			}
			
			
			if(elem.getCalculateMode().equals("MinValue"))
			{
				double currentValue = myValues.elementAt(i).doubleValue();
				
				if(currentValue > ((Double)addValues.get(i)).doubleValue())
				{
					currentValue = ((Double)addValues.get(i)).doubleValue();
					myValues.set(i, ((Double)currentValue));
				}
				
			}
		
		}
		
		myCount++;
	}
	
	public void finishCalculation(boolean calculateShowMode)
	{
		Tracer.log("finishCalculation: " + myGroup);
		
		for(int i = 0; i<  myCalculationElements.size(); i++)
		{
			
			ShowValueElement elem = myCalculationElements.elementAt(i);
			
			
				if(elem.getCalculateMode().equals("Average"))
				{
					double aDouble = myValues.elementAt(i).doubleValue();
					
					// Divides by the number of addValues calls, which all slots share; e.g. values
					// 2, 4 and 9 sum to 15 and give 5.0.
					double average =aDouble / (double)myCount;
					
					myValues.set(i, average);
				}
			
		}
		
		// Averages are finished first, so show modes act on final values. Absolute divides by the
		// factor, e.g. 2500 with factor 1000 becomes 2.5. Procent gives the value times 100 over
		// the base value, e.g. 30 of 120 becomes 25.0.
		if(calculateShowMode)
		{
			// calculates the show view after everything else has been set correctly...
			for(int i = 0; i<  myCalculationElements.size(); i++)
			{
				ShowValueElement elem = myCalculationElements.elementAt(i);
				if(elem.getShowMode().equals("Absolute"))
				{
					if(elem.getFactor() != 1.0d)
					{
						double value = myValues.elementAt(i).doubleValue();
						Tracer.log("VALUE:" + value);
						double newValue = value / elem.getFactor();
						Tracer.log("Factor:" + elem.getFactor());
						Tracer.log("NEWVALUE:" + newValue);
						myValues.set(i, newValue);
					}
				}
				
				 
				if(elem.getShowMode().equals("Procent"))
				{
					double value = myValues.elementAt(i).doubleValue();
					double newValue = value * 100.0d / elem.getBaseValue();
					myValues.set(i, newValue);
				}
			}
		}
	}
	
	public Vector getValues() {
		return myValues;
	}
	
	/**
	 * Setting the count to 1 means a later addValues accumulates onto these values instead of
	 * resetting them, and an average divides by 1.
	 */
	public void setValues(Vector values) {
		this.myCount = 1;
		this.myValues = values;
	}
	
	public Object getGroup() {
		return myGroup;
	}
	
}
