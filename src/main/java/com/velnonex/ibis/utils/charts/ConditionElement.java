/*
 * Holds one filter condition of a chart's report data: a compare mode from the COMPARE_ constants,
 * up to two compare values kept as strings, and an optional list of portal roles, on top of the
 * table and column kept by ReportDataConfigElement. The Element constructor and store use the same
 * child element names, so a stored condition can be read back. generateTimeSerieDrillDownCondition
 * turns a clicked point of a time series into an IsBetween condition on the grouped column. It
 * uses copyPropertiesForDrilldown to take over the group's column, table and SQL view settings.
 */
package com.velnonex.ibis.utils.charts;

import com.velnonex.ibis.server.IBISChartHandler;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.Serializable;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.dom4j.Node;

public class ConditionElement extends ReportDataConfigElement 
	implements Serializable{

	private static IBISTracer Tracer
		= IBISTracer.getTracer (ConditionElement.class);
	public final static String COMPARE_IS_EQUAL = "IsEqual";
	public final static String COMPARE_IS_NOT_EQUAL = "IsNotEqual";
	
	public final static String COMPARE_IS_LESSER_THAN = "IsLessThan";
	public final static String COMPARE_IS_LESSER_EQUAL_THAN = "IsLessEqualThan";
	public final static String COMPARE_IS_GREATER_THAN = "IsGreaterThan";
	public final static String COMPARE_IS_GREATER_EQUAL_THAN = "IsGreaterEqualThan";
	public final static String COMPARE_IS_BETWEEN = "IsBetween";
	public final static String COMPARE_IS_IN_TIMEFRAME = "IsInTimeframe";
	public final static String COMPARE_IS_ANY = "IsAny";
	public final static String COMPARE_CONTAINS = "Contains";
	public final static String COMPARE_CONTAINS_NOT = "ContainsNot";
	
	public final static String TIMEFRAME_LAST_24HOURS = "Last24Hours";
	public final static String TIMEFRAME_LAST_7DAYS = "Last7Days";
	public final static String TIMEFRAME_LAST_30DAYS = "Last30Days";
	public final static String TIMEFRAME_LAST_365DAYS = "Last365Days";
	public final static String TIMEFRAME_CURRENT_DAY = "CurrentDay";
	public final static String TIMEFRAME_CURRENT_WEEK = "CurrentWeek";
	public final static String TIMEFRAME_CURRENT_MONTH = "CurrentMonth";
	public final static String TIMEFRAME_CURRENT_QUARTER = "CurrentQuarter";
	public final static String TIMEFRAME_CURRENT_YEAR = "CurrentYear";
	public final static String TIMEFRAME_LAST_MONTH = "LastMonth";
	public final static String TIMEFRAME_LAST_WEEK = "LastWeek";
	public final static String TIMEFRAME_LAST_QUARTER = "LastQuarter";
	public final static String TIMEFRAME_LAST_YEAR = "LastYear";
	
			
			
	private String compareMode;
	private String compareValue1;
	private String compareValue2;
	/**
	 * Starts empty, so store writes no PortalRoles element. The Element constructor may replace it
	 * with a fixed-size list from Arrays.asList, on which add and remove throw
	 * UnsupportedOperationException.
	 */
	private List<String> portalRoles=new ArrayList<String>();
	
	public ConditionElement()
	{
		
		compareValue1 = "";
		compareValue2 = "";
		
	}
	
	public ConditionElement(ConditionElement elem)
	{
		super(elem);
		
		this.compareMode = elem.getCompareMode();
		this.compareValue1 = elem.getCompareValue1();
		this.compareValue2 = elem.getCompareValue2();
		// The roles list is shared with the source, not copied, so changing its contents affects
		// both conditions.
		this.portalRoles=elem.getPortalRoles();
	}
	
	public ConditionElement(String tableName, String columnName,String compareMode, String compareValueStr)
	{
		super(tableName, columnName);
			
		this.compareMode = compareMode;
		compareValue1 = compareValueStr;
		compareValue2 = "";
	}
	
	public ConditionElement(String tableName, String columnName, 
			String compareMode, String compareValue1, String compareValue2)
	{
		super(tableName, columnName);
		this.compareMode = compareMode;
		this.compareValue1 = compareValue1;
		this.compareValue2 = compareValue2;
	}
	
	public ConditionElement(Element elem)
	{
		super(elem);
		
		// CompareMode, CompareValue1 and CompareValue2 must be present: selectSingleNode returns
		// null for a missing child, and getText would then throw NullPointerException.
		Node node = elem.selectSingleNode("CompareMode");
		compareMode = node.getText();
		node = elem.selectSingleNode("CompareValue1");
		compareValue1 = node.getText();
		node = elem.selectSingleNode("CompareValue2");
		compareValue2 = node.getText();
		// PortalRoles is optional. Its text is split on commas, so "admin,viewer" gives the two
		// roles admin and viewer; without the element the list stays empty.
		node = elem.selectSingleNode("PortalRoles");
		
		if(node!=null){
			portalRoles=Arrays.asList(node.getText().split(","));
		}
	}
	
	public void store(Element root)
	{
		super.store(root);
		
		Element elem;
		
		elem = root.addElement("CompareMode");
		elem.setText(compareMode);
		elem = root.addElement("CompareValue1");
		elem.setText(compareValue1);
		elem = root.addElement("CompareValue2");
		elem.setText(compareValue2);
		// Writing the element only for a non-empty list mirrors the Element constructor, which
		// keeps an empty list when the element is absent. The roles are joined with commas so that
		// the constructor's split restores the same entries.
		if(!portalRoles.isEmpty()){
			elem = root.addElement("PortalRoles");
			elem.setText(StringUtils.join(portalRoles,","));
			
		}
	}
	
	public String getCompareMode() {
		return compareMode;
	}

	public void setCompareMode(String compareMode) {
		this.compareMode = compareMode;
	}

	public String getCompareValue1() {
		return compareValue1;
	}

	public void setCompareValue1(String compareValue1) {
		this.compareValue1 = compareValue1;
	}

	public String getCompareValue2() {
		return compareValue2;
	}

	public void setCompareValue2(String compareValue2) {
		this.compareValue2 = compareValue2;
	}
	
	public String toString()
	{
		return "CM:"+compareMode+"@CV1:"+compareValue1+"@CV2"+compareValue2;
	}

	public List<String> getPortalRoles() {
		return portalRoles;
	}

	public void setPortalRoles(List<String> portalRoles) {
		this.portalRoles = portalRoles;
	}
	
	public void generateTimeSerieDrillDownCondition(GroupByElement groupElement, Date selectedDate){
		
		copyPropertiesForDrilldown(groupElement);
		
		setCompareMode(COMPARE_IS_BETWEEN);
		
		// begin starts at the selected point and end at the current time. Both are then passed to
		// setInitTimePeriodBeginEnd, and the bounds are read from the two calendars after that
		// call.
		Calendar begin = new GregorianCalendar();
		begin.setTime(selectedDate);
		Calendar end = new GregorianCalendar();
		
		IBISChartHandler.setInitTimePeriodBeginEnd(groupElement, begin, end);
		
		// Date-like columns get bounds in Timestamp.toString form, yyyy-mm-dd hh:mm:ss.fffffffff.
		// Any other SQL type gets epoch milliseconds as plain decimal strings, e.g.
		// "1700000000000".
		if(groupElement.getSqlType()==Types.DATE || groupElement.getSqlType()==Types.TIME || groupElement.getSqlType()==Types.TIMESTAMP)
		{
			Tracer.log("Drilldown: DATA,TIME,TIMESTAMP");
			
			Timestamp beginTimestamp = new Timestamp(begin.getTimeInMillis());
			Timestamp endTimestamp = new Timestamp(end.getTimeInMillis());
			
			setCompareValue1(beginTimestamp.toString());
			setCompareValue2(endTimestamp.toString());
		}
		else
		{
			Tracer.log("Drilldown: OTHER");
			setCompareValue1(String.valueOf(begin.getTimeInMillis()));
			setCompareValue2(String.valueOf(end.getTimeInMillis()));   	
		}
	}
	
	public void copyPropertiesForDrilldown(GroupByElement groupElement){
		
		// The view command is copied only when the group uses a special view. Otherwise only the
		// flag is cleared, and any earlier command string stays in this element.
		if(groupElement.isSpecialSQLView())
		{
			setSpecialSQLView(true);
			setSpecialSQLViewCommand(groupElement.getSpecialSQLViewCommand());
		}
		else
		{
			setSpecialSQLView(false);
		}
		setColumnName(groupElement.getColumnName());
		setTableName(groupElement.getTableName());

	}
	
	
}
