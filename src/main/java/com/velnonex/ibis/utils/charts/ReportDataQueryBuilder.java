/*
 * Turns a report configuration into a QueryBuilder. It registers every table the report touches,
 * selects the first group-by expression and then each show-value expression, appends WHERE
 * conditions, and adds the sort orders. A single QueryBuilder is held in a field and cleared at
 * the start of each getQuery call, so the object returned by one call is emptied and refilled by
 * the next. Each condition is joined by checking whether the builder already holds conditions: the
 * first gets no connector and later ones get " AND ". Timeframe conditions are turned into start
 * and end Calendars based on the current clock, then bound as Timestamp values or as
 * epoch-millisecond Long values.
 */
package com.velnonex.ibis.utils.charts;

import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.log.VelnonexLogTableDef;
import com.velnonex.ibis.server.log.VelnonexSystemStatisticLogTableDef;
import com.velnonex.ibis.server.log.VelnonexWorkflowTableDef;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.query.QueryBuilder;

import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

public class ReportDataQueryBuilder {
	
	static final IBISTracer Tracer = IBISTracer.getTracer(ReportDataQueryBuilder.class);
	
	/**
	 * Shared by all calls; getQuery returns this same instance rather than a new one.
	 */
	QueryBuilder builder = new QueryBuilder();
	
	
	/**
	 * Steps run in this order: tables, group field, workflow-log restrictions, show-value fields,
	 * user and drill-down conditions, sorts. The workflow-log restrictions come before the
	 * configured conditions, so those conditions get the " AND " prefix. An empty group-by list
	 * makes elementAt(0) throw ArrayIndexOutOfBoundsException.
	 */
	public QueryBuilder getQuery(ReportConfig config) {
		
		ReportDataConfig dataConfig = config.getDataConfig();
		
		builder.clearQuery();
		builder.setProcessingHint(0);
		
		addTables(dataConfig);
		
		Vector<GroupByElement> groups = dataConfig.getGroupByElements();
		// only the first group-by element is used
		GroupByElement firstGroupByElement = groups.elementAt(0);
		builder.addField(firstGroupByElement.getSQLStatement());
		
		// The table is matched by its display name, not by the physical table name, which
		// addTables only resolves later.
		if (firstGroupByElement.getTableName().equals("Workflow log")) {
			addSpecialWorkflowLogViewConditions(config);
		}
		
		Vector showValueElements = dataConfig.getShowValueElements();
		for (int i=0; i<showValueElements.size(); i++) {
			ShowValueElement showValueElement = (ShowValueElement) showValueElements.elementAt(i);
			builder.addField(showValueElement.getSQLStatement());
		}
		
		addConditionElements(dataConfig);
		
		// Sorting by group name needs both this mode and an Ascending or Descending direction; any
		// other direction adds no sort here.
		if (firstGroupByElement.getSort().equals("Groupname")) {
			if (firstGroupByElement.getGroupNameSort().equals("Ascending")) {
				builder.addSort(firstGroupByElement.getSQLStatement(), " ASC ");
			}
			else if (firstGroupByElement.getGroupNameSort().equals("Descending")) {
				builder.addSort(firstGroupByElement.getSQLStatement(), " DESC ");
			}
		}
		
		// Only the NotSorted direction triggers this. A time series whose direction is Ascending
		// or Descending, but whose sort mode is not Groupname, therefore gets no ORDER BY at all.
		if ((config.getReportType().equals("TimeSerieBarchart") || config.getReportType().equals("TimeSerie")
				 || config.getReportType().equals("TimeSerieAreachart")
				 || config.getReportType().equals("TimeSerieTable")) && firstGroupByElement.getGroupNameSort().equals("NotSorted")) {
			//always sort in ascending order if no other is chosen! even if the value was saved wrong
			builder.addSort(firstGroupByElement.getSQLStatement(), " ASC ");
		}
		
		return builder;
	}
	
	/**
	 * Adds a workflow-id != 0 term, and then, unless the owner is "admin", an owner restriction.
	 * For owner "teamA" whose group holds u1 and u2, the result is "(owner = teamA OR owner = u1
	 * OR owner = u2)". With no members it is a plain "owner = teamA" with no parentheses. The
	 * parenthesis opened in the non-empty branch is closed only by the last member's term in the
	 * loop below.
	 */
	private void addSpecialWorkflowLogViewConditions(ReportConfig config) {
		Tracer.log("addSpecialWorkflowLogViewConditions: ");
		
		ConditionElement elem = new ConditionElement(VelnonexLogTableDef.tableName(), VelnonexLogTableDef.IS_WORKFLOW_ID.columnName(), "IsNotEqual", "0");

		//we build this "by hand"!
		addConditionElementSpecial(elem);
		
		//no owner restriction for the admin
		if (config.getOwner().equals("admin")) {
			return;
		}
		
		List<IBISUserEntity> users = IBISUserEngine.getInstance().getUserAndGroupsListForGroup(config.getOwner());

		String condition = " AND ";
		if (builder.getConditions().isEmpty()) {
			condition = "";
		}

		//we always allow the user or group which made the view!
		if (users.isEmpty()) {
			builder.addConditionValue(condition,
					VelnonexLogTableDef.IS_OWNER.qualified(),
					" = ",
					config.getOwner(), ""
			);							
		}
		else {
			builder.addConditionValue(condition + "(",
					VelnonexLogTableDef.IS_OWNER.qualified(),
					" = ",
					config.getOwner(), ""
			);	
		}
		
		// Every member adds an OR term; the last one also supplies the ")" that balances the "("
		// added above.
		for (int i = 0 ; i < users.size() ; i++) {
			IBISUserEntity user = users.get(i);
			if (i + 1 != users.size()) {
				builder.addConditionValue(" OR ",
						VelnonexLogTableDef.IS_OWNER.qualified(),
						" = ",
						user.getUserName(), ""
				);											
			}
			else {
				builder.addConditionValue(" OR ",
						VelnonexLogTableDef.IS_OWNER.qualified(),
						" = ",
						user.getUserName(), ")"
				);					
			}
		}
	}
	
	/**
	 * Plain conditions are added before drill-down conditions, and all of them are ANDed through
	 * addConditionElement.
	 */
	private void addConditionElements(ReportDataConfig config) {
		Vector<ConditionElement> conditionsElements = config.getConditionElements();
		for (int i=0; i<conditionsElements.size(); i++) {
			ConditionElement elem = conditionsElements.elementAt(i);
			addConditionElement(elem);
		}
		
		conditionsElements = config.getDrillDownConditionElements();
		for (int i=0; i<conditionsElements.size(); i++) {
			ConditionElement elem = conditionsElements.elementAt(i);
			addConditionElement(elem);
		}
	}
	
	//sets the given start and end date to the bounds of the chosen timeframe
	private void getTimeframeValues(ConditionElement conditionElement, Calendar startDate, Calendar endDate) {
		// Both calendars arrive holding "now", and a value that matches no case leaves them there.
		// Only hour, minute and second are ever reset, so the bounds keep the current millisecond.
		// The "LastN" cases keep the end at now and move the start to midnight N-1 days back, so
		// today counts as one of the N days. For example, Last7Days on a Wednesday afternoon
		// starts at the previous Thursday 00:00:00.
		if (conditionElement.getCompareValue1().equals("Last24Hours")) {
			// Exactly one day back at the same time of day; the end stays at now.
			startDate.add(Calendar.DAY_OF_MONTH, -1);
		}
		if (conditionElement.getCompareValue1().equals("Last7Days")) {
			startDate.set(Calendar.HOUR_OF_DAY, 0);
			startDate.set(Calendar.MINUTE, 0);
			startDate.set(Calendar.SECOND, 0);
			startDate.add(Calendar.DAY_OF_MONTH, -6);
		}
		if (conditionElement.getCompareValue1().equals("Last30Days")) {
			startDate.set(Calendar.HOUR_OF_DAY, 0);
			startDate.set(Calendar.MINUTE, 0);
			startDate.set(Calendar.SECOND, 0);
			startDate.add(Calendar.DAY_OF_MONTH, -29);
		}
		if (conditionElement.getCompareValue1().equals("Last365Days")) {
			startDate.set(Calendar.HOUR_OF_DAY, 0);
			startDate.set(Calendar.MINUTE, 0);
			startDate.set(Calendar.SECOND, 0);
			startDate.add(Calendar.DAY_OF_MONTH, -364);
		}
		

		// The start is reset first and then copied, so the end lands on the same date at 23:59:59.
		if (conditionElement.getCompareValue1().equals("CurrentDay")) {
			
			startDate.set(Calendar.HOUR_OF_DAY, 0);
			startDate.set(Calendar.MINUTE, 0);
			startDate.set(Calendar.SECOND, 0);
	
			endDate.setTime(startDate.getTime());
			endDate.set(Calendar.HOUR_OF_DAY, 23);
			endDate.set(Calendar.MINUTE, 59);
			endDate.set(Calendar.SECOND, 59);
		}
		
		if (conditionElement.getCompareValue1().equals("CurrentMonth") 
				|| conditionElement.getCompareValue1().equals("LastMonth")) {
			

			// The month is moved back before the day is set to 1. On 31 March, the month step
			// clamps to the last day of February, day 1 gives 1 February, and the end becomes 1
			// March minus one second.
			if (conditionElement.getCompareValue1().equals("LastMonth")) {
				startDate.add(Calendar.MONTH, -1);
			}
			
			startDate.set(Calendar.DATE, 1);
			startDate.set(Calendar.HOUR_OF_DAY, 0);
			startDate.set(Calendar.MINUTE, 0);
			startDate.set(Calendar.SECOND, 0);
			
			endDate.setTime(startDate.getTime());
			endDate.add(Calendar.MONTH, 1);
			endDate.add(Calendar.SECOND, -1);			
		}

		if (conditionElement.getCompareValue1().equals("CurrentWeek") 
				|| conditionElement.getCompareValue1().equals("LastWeek")) {
			
			if (conditionElement.getCompareValue1().equals("LastWeek")) {
				startDate.add(Calendar.DAY_OF_MONTH, -7);
			}
			
			//we get monday
			startDate.set(Calendar.DAY_OF_WEEK, 2);
			startDate.set(Calendar.HOUR_OF_DAY, 0);
			startDate.set(Calendar.MINUTE, 0);
			startDate.set(Calendar.SECOND, 0);
	
			endDate.setTime(startDate.getTime());
			endDate.add(Calendar.DAY_OF_MONTH, 6);
			endDate.set(Calendar.HOUR_OF_DAY, 23);
			endDate.set(Calendar.MINUTE, 59);
			endDate.set(Calendar.SECOND, 59);
		}
		
		
		if (conditionElement.getCompareValue1().equals("CurrentYear") 
				|| conditionElement.getCompareValue1().equals("LastYear")) {
		
			// For LastYear the end is copied from the shifted start so its year is the previous
			// year too. For CurrentYear the end already holds the current year. The month and day
			// are then forced to 31 December.
			if (conditionElement.getCompareValue1().equals("LastYear")) {
				startDate.add(Calendar.YEAR, -1);
				endDate.setTime(startDate.getTime());
			}
			
			startDate.set(Calendar.MONTH, Calendar.JANUARY);
			startDate.set(Calendar.DATE, 1);
			startDate.set(Calendar.HOUR_OF_DAY, 0);
			startDate.set(Calendar.MINUTE, 0);
			startDate.set(Calendar.SECOND, 0);
			
			endDate.set(Calendar.MONTH, Calendar.DECEMBER);
			endDate.set(Calendar.DATE, 31);
			endDate.set(Calendar.HOUR_OF_DAY, 23);
			endDate.set(Calendar.MINUTE, 59);
			endDate.set(Calendar.SECOND, 59);
		
		}		
				
		if (conditionElement.getCompareValue1().equals("CurrentQuarter") 
				|| conditionElement.getCompareValue1().equals("LastQuarter")) {

			if (conditionElement.getCompareValue1().equals("LastQuarter")) {
				startDate.add(Calendar.MONTH, -3);
			}
			
			// The day is set to 1 before the month is changed, so a date such as 31 May cannot
			// overflow when moved to April. Example: LastQuarter on 15 November steps to 15
			// August, then 1 August, then 1 July. The end is 1 October minus one day, that is 30
			// September 23:59:59. The month checks run in sequence, but a month already snapped to
			// a quarter start matches no later check.
			startDate.set(Calendar.DATE, 1);
			
			//we set always to the beginning of the quarter
			if (startDate.get(Calendar.MONTH) == Calendar.JANUARY || 
					startDate.get(Calendar.MONTH) == Calendar.FEBRUARY ||
						startDate.get(Calendar.MONTH) == Calendar.MARCH) {
				startDate.set(Calendar.MONTH, Calendar.JANUARY);
			}
			if (startDate.get(Calendar.MONTH) == Calendar.APRIL || 
					startDate.get(Calendar.MONTH) == Calendar.MAY ||
						startDate.get(Calendar.MONTH) == Calendar.JUNE) {
				startDate.set(Calendar.MONTH, Calendar.APRIL);
			}
			if (startDate.get(Calendar.MONTH) == Calendar.JULY || 
					startDate.get(Calendar.MONTH) == Calendar.AUGUST ||
						startDate.get(Calendar.MONTH) == Calendar.SEPTEMBER) {
				startDate.set(Calendar.MONTH, Calendar.JULY);
			}
			if (startDate.get(Calendar.MONTH) == Calendar.OCTOBER || 
					startDate.get(Calendar.MONTH) == Calendar.NOVEMBER ||
						startDate.get(Calendar.MONTH) == Calendar.DECEMBER) {
				startDate.set(Calendar.MONTH, Calendar.OCTOBER);
			}
			
			startDate.set(Calendar.HOUR_OF_DAY, 0);
			startDate.set(Calendar.MINUTE, 0);
			startDate.set(Calendar.SECOND, 0);

			endDate.setTime(startDate.getTime());
			endDate.add(Calendar.MONTH, 3);
			endDate.add(Calendar.DAY_OF_MONTH, -1);
			
			endDate.set(Calendar.HOUR_OF_DAY, 23);
			endDate.set(Calendar.MINUTE, 59);
			endDate.set(Calendar.SECOND, 59);
		}
	}

	
	/**
	 * For number-typed columns, both compare values are tried as "yyyy-MM-dd HH:mm:ss z" dates and
	 * replaced by epoch milliseconds. Both are parsed in one try block, so if only the second
	 * fails, the first has already been parsed and is still converted. A compare mode that matches
	 * no branch adds nothing.
	 */
	private void addConditionElement(ConditionElement conditionElement) {		
		String compareValue1 = conditionElement.getCompareValue1();
		String compareValue2 = conditionElement.getCompareValue2();
		Date compareDate1 = null;
		Date compareDate2 = null;
		
		if (conditionElement.isSqlTypeNumber()) {
			try {
				// combination of Date and Time with Timezone so that the epoch time of the comparevalue
				// equals the epoch time of the date in database
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
				compareDate1 = format.parse(compareValue1);
				compareDate2 = format.parse(compareValue2);
			}
			catch (Exception ex) {
				// values that are no dates are compared as given
			}
		}
		
		if (compareDate1 != null) {
			
			compareValue1 = String.valueOf(compareDate1.getTime());
		}
		
		if (compareDate2 != null) {
			compareValue2 = String.valueOf(compareDate2.getTime());
		}
		
		String condition = " AND ";
		if (builder.getConditions().isEmpty()) {
			condition = "";
		}
		
		if (conditionElement.getCompareMode().equals("IsEqual")) {			
			builder.addConditionValue(condition,
					conditionElement.getSQLStatement(),
					" = ",
					compareValue1, "");			
		}
		else if (conditionElement.getCompareMode().equals("IsBetween")) {	
			builder.addConditionValue(condition,
					conditionElement.getSQLStatement(),
					" >= ",
					compareValue1, "");
			// IsBetween contributes two ANDed terms, so both bounds are inclusive.
			builder.addConditionValue(" AND ",
					conditionElement.getSQLStatement(),
					" <= ",
					compareValue2, "");
		}
		else if (conditionElement.getCompareMode().equals("IsInTimeframe")) {
		
			// Both calendars start at the current time; getTimeframeValues moves them to the
			// chosen bounds.
			Calendar startDate = new GregorianCalendar();
			Calendar endDate= new GregorianCalendar();
			getTimeframeValues(conditionElement, startDate, endDate);

			Tracer.log("StartDate"+startDate.getTime().toString());
			Tracer.log("EndDate"+endDate.getTime().toString());
			
			// The column's SQL type decides the bound value's type, so that it matches how the
			// column stores instants.
			if (conditionElement.getSqlType() == Types.TIMESTAMP) {
				builder.addConditionValue(condition,
						conditionElement.getSQLStatement(),
						" >= ",
						new Timestamp(startDate.getTime().getTime()), "");
				builder.addConditionValue(" AND ",
						conditionElement.getSQLStatement(),
						" <= ",
						new Timestamp(endDate.getTime().getTime()), "");
			}
			else {
				//convert it to long cause there are epoch times in the db!
				builder.addConditionValue(condition,
						conditionElement.getSQLStatement(),
						" >= ",
						Long.valueOf(startDate.getTime().getTime()), "");
				builder.addConditionValue(" AND ",
						conditionElement.getSQLStatement(),
						" <= ",
						Long.valueOf(endDate.getTime().getTime()), "");						
			}
		}
		else if (conditionElement.getCompareMode().equals("IsNotEqual")) {
			builder.addConditionValue(condition,
					conditionElement.getSQLStatement(),
					" != ",
					compareValue1, "");
		}
		else if (conditionElement.getCompareMode().equals("IsGreaterThan")) {
			builder.addConditionValue(condition,
					conditionElement.getSQLStatement(),
					" > ",
					compareValue1, "");
		}
		else if (conditionElement.getCompareMode().equals("IsGreaterEqualThan")) {
			builder.addConditionValue(condition,
					conditionElement.getSQLStatement(),
					" >= ",
					compareValue1, "");
		}
		else if (conditionElement.getCompareMode().equals("IsLessThan")) {
			builder.addConditionValue(condition,
					conditionElement.getSQLStatement(),
					" < ",
					compareValue1, "");
		}
		else if (conditionElement.getCompareMode().equals("IsLessEqualThan")) {
			builder.addConditionValue(condition,
					conditionElement.getSQLStatement(),
					" <= ",
					compareValue1, "");
		}
		else if (conditionElement.getCompareMode().equals("Contains")) {
			// The value is wrapped in "%" on both sides; any "%" or "_" inside it keeps its LIKE
			// wildcard meaning.
			builder.addConditionValue(condition,
					conditionElement.getSQLStatement(),
					" LIKE ",
					"%"+compareValue1+"%", "");
		}
		else if (conditionElement.getCompareMode().equals("ContainsNot")) {
			builder.addConditionValue(condition,
					conditionElement.getSQLStatement(),
					" NOT LIKE ",
					"%"+compareValue1+"%", "");
		}
	}
	
	
	/**
	 * Handles only IsNotEqual and binds the value as a Long rather than a string, as for the
	 * workflow id "0". A compare value that is not a number throws NumberFormatException from
	 * Long.parseLong.
	 */
	private void addConditionElementSpecial(ConditionElement conditionElement) {		
		String compareValue1 = conditionElement.getCompareValue1();

		String condition = " AND ";
		if (builder.getConditions().isEmpty()) {
			condition = "";
		}
		
		if (conditionElement.getCompareMode().equals("IsNotEqual")) {	
			//WFID is != 0
			builder.addConditionValue(condition,
					conditionElement.getSQLStatement(),
					" != ",
					Long.valueOf(Long.parseLong(compareValue1)), "");
		}
	}
	
	
	/**
	 * Collects distinct table display names in first-seen order from group-by, show-value,
	 * condition and drill-down elements. Duplicates are removed by display name before any
	 * mapping.
	 */
	private void addTables(ReportDataConfig config) {
		Vector<String> tableNames = new Vector<String>();
		
		Vector<GroupByElement> groupByElements = config.getGroupByElements();
		Vector<ShowValueElement> showValueElements = config.getShowValueElements();
		Vector<ConditionElement> conditionsElements = config.getConditionElements();
		Vector<ConditionElement> drillDConditionElements = config.getDrillDownConditionElements();
		
		for (int i=0; i<groupByElements.size(); i++) {
			GroupByElement groupByElement = groupByElements.elementAt(i);
			if (!tableNames.contains(groupByElement.getTableName())) {
				tableNames.add(groupByElement.getTableName());
			}
		}
		
		for (int i=0; i<showValueElements.size(); i++) {
			ShowValueElement showValueElement = showValueElements.elementAt(i);
			if (!tableNames.contains(showValueElement.getTableName())) {
				tableNames.add(showValueElement.getTableName());
			}
		}
		
		for (int i=0; i<conditionsElements.size(); i++) {
			ConditionElement conditionElement = conditionsElements.elementAt(i);
			if (!tableNames.contains(conditionElement.getTableName())) {
				tableNames.add(conditionElement.getTableName());
			}
		}
		
		for (int i=0; i<drillDConditionElements.size(); i++) {
			ConditionElement conditionElement = drillDConditionElements.elementAt(i);
			if (!tableNames.contains(conditionElement.getTableName())) {
				tableNames.add(conditionElement.getTableName());
			}
		}
		
		// Three display names map to the log table definitions; every other name is passed to the
		// builder as given.
		for (int i=0; i<tableNames.size(); i++) {
			String tableName = tableNames.elementAt(i);
			if (tableName.equals("Workflow log") || tableName.equals("System statistic log") || tableName.equals("Module log")  ) {
				if (tableName.equals("Workflow log")) {
					builder.addTable(VelnonexLogTableDef.tableName());
				}
				if (tableName.equals("System statistic log")) {
					builder.addTable(VelnonexSystemStatisticLogTableDef.tableName());
				}
				if (tableName.equals("Module log")) {
					builder.addTable(VelnonexWorkflowTableDef.tableName());
				}
			}
			else {
				builder.addTable(tableName);
			}
		}
	}

}
