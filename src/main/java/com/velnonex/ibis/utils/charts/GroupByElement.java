/*
 * Describes how chart rows are grouped on one column. It covers how groups are sorted by name or
 * by value, whether the first or last N groups are kept, whether remaining groups are joined into
 * a named other group, whether equal values are merged, and which date scale buckets time columns.
 * Settings travel through a copy constructor, a dom4j Element constructor and store, which share
 * child element names so a stored grouping can be read back. getFormatted renders a date as the
 * label of its bucket for the current date scale, in a short or long form.
 */
package com.velnonex.ibis.utils.charts;

import com.velnonex.ibis.configuration.utils.TranslatableText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.dom4j.Element;
import org.dom4j.Node;

public class GroupByElement 
	extends ReportDataConfigElement implements Cloneable{

	public static final String SORT_GROUPNAME = "Groupname";
	public static final String SORT_GROUPVALUE = "Groupvalue";
	
	public static final String SORTED_ASCENDING = "Ascending";
	public static final String SORTED_DESCENDING = "Descending";
	public static final String SORTED_NOT_SORTED = "NotSorted";
	
	public static final String DATE_SCALE_EVERY_MINUTE = "EveryMinute";
	public static final String DATE_SCALE_EVERY_HOUR = "EveryHour";
	public static final String DATE_SCALE_EVERY_DAY = "EveryDay";
	public static final String DATE_SCALE_EVERY_WEEK = "EveryWeek";
	public static final String DATE_SCALE_EVERY_MONTH = "EveryMonth";
	public static final String DATE_SCALE_EVERY_QUARTER = "EveryQuarter";
	public static final String DATE_SCALE_EVERY_YEAR = "EveryYear";
	
	public static final String GROUP_VALUE_FIRST_N = "FirstN";
	public static final String GROUP_VALUE_LAST_N = "LastN";
	public static final String GROUP_VALUE_ALL = "All";
	public static final String GROUP_VALUE_NOT_SORTED = "NotSorted";

	public static final String PROPERTY_DO_GROUPING_ON_EQUAL_VALUES ="DoGroupingOnEqualValues";
	
	
	/**
	 * The table and column constructor sets these same defaults again: Groupname sort, ascending,
	 * hourly scale and N of 5.
	 */
	private String mySort ="Groupname";
	private String myGroupNameSort="Ascending";
	private String myDateScale = DATE_SCALE_EVERY_HOUR;
	private boolean myJoinOtherToGroup = false;
	private String myJoinOtherToGroupName = "";
	private TranslatableText myTranslatableJoinOtherToGroupName = new TranslatableText("");
	
	private String myGroupValueSortedBy = GROUP_VALUE_ALL;
	private String myGroupValueAllSort = SORTED_ASCENDING;
	private int myGroupValueSortBasedOn = 0;
	private int myGroupValueN = 5;
	
	/**
	 * True by default, and the Element constructor also falls back to true when the stored XML has
	 * no DoGroupingOnEqualValues element, so older stored groupings keep merging equal values.
	 */
	private boolean myDoGroupingOnEqualValues = true;
	
	public GroupByElement(String tableName, String columnName)
	{
		
		super(tableName, columnName);
		mySort = SORT_GROUPNAME;
		myGroupNameSort = SORTED_ASCENDING;
		myGroupValueAllSort = SORTED_ASCENDING;
		myJoinOtherToGroup = false;
		myGroupValueN = 5;
		myDateScale = GroupByElement.DATE_SCALE_EVERY_HOUR;
		
	}
	
	
	/**
	 * Every setting that store writes is copied. The translatable join name is not, so the copy
	 * keeps its own new empty TranslatableText.
	 */
	public GroupByElement(GroupByElement elem)
	{
		super(elem);
		
		mySort = elem.getSort();
		myGroupNameSort = elem.getGroupNameSort();
		myDateScale = elem.getDateScale();
		myJoinOtherToGroup = elem.isJoinOtherToGroup();
		myJoinOtherToGroupName = elem.getJoinOtherToGroupName();
		myGroupValueSortedBy = elem.getGroupValueSortedBy();
		myGroupValueAllSort = elem.getGroupValueAllSort();
		myGroupValueSortBasedOn = elem.getGroupValueSortBasedOn();
		myGroupValueN = elem.getGroupValueN();
		
		myDoGroupingOnEqualValues = elem.isDoGroupingOnEqualValues();
	}
	
	/**
	 * Each child element except DoGroupingOnEqualValues must exist, or getText on the null node
	 * throws NullPointerException. GroupValueSortBasedOn and GroupValueN must hold integers, or
	 * Integer.parseInt throws NumberFormatException.
	 */
	public GroupByElement(Element elem)
	{
		super(elem);
		
		Node node = elem.selectSingleNode("Sort");
		mySort = node.getText();
		node = elem.selectSingleNode("GroupNameSort");
		myGroupNameSort = node.getText();
		
		node = elem.selectSingleNode("DateScale");
		myDateScale = node.getText();
		
		node = elem.selectSingleNode("JoinOtherToGroup");
		// Only the exact text "true" gives true; "TRUE" or an empty element give false.
		myJoinOtherToGroup = node.getText().equals("true") ? true : false;
		node = elem.selectSingleNode("JoinOtherToGroupName");
		myJoinOtherToGroupName = node.getText();
		node = elem.selectSingleNode("GroupValueSortedBy");
		myGroupValueSortedBy = node.getText();
		node = elem.selectSingleNode("GroupValueAllSort");
		myGroupValueAllSort = node.getText();
		node = elem.selectSingleNode("GroupValueSortBasedOn");
		myGroupValueSortBasedOn = Integer.parseInt(node.getText());
		node = elem.selectSingleNode("GroupValueN");
		myGroupValueN = Integer.parseInt(node.getText());

		
		node = elem.selectSingleNode("DoGroupingOnEqualValues");
		if(node == null)
			myDoGroupingOnEqualValues = true;
		else
			myDoGroupingOnEqualValues = node.getText().equals("true") ? true : false;
	}
	
	/**
	 * Booleans are written as "true" or "false" so the Element constructor's exact comparison
	 * restores them. The translatable join name is not written.
	 */
	public void store(Element root)
	{
		super.store(root);
		
		Element elem;
		
		elem = root.addElement("Sort");
		elem.setText(mySort);
		
		elem = root.addElement("GroupNameSort");
		elem.setText(myGroupNameSort);
		
		elem = root.addElement("DateScale");
		elem.setText(myDateScale);
		
		elem = root.addElement("JoinOtherToGroup");
		if(isJoinOtherToGroup())
			elem.setText("true");
		else
			elem.setText("false");
		
		elem = root.addElement("JoinOtherToGroupName");
		elem.setText(myJoinOtherToGroupName);
		
		elem = root.addElement("GroupValueSortedBy");
		elem.setText(myGroupValueSortedBy);
		
		elem = root.addElement("GroupValueAllSort");
		elem.setText(myGroupValueAllSort);
		
		elem = root.addElement("GroupValueSortBasedOn");
		elem.setText(String.valueOf(myGroupValueSortBasedOn));
		
		elem = root.addElement("GroupValueN");
		elem.setText(String.valueOf(myGroupValueN));
		
		
		elem = root.addElement("DoGroupingOnEqualValues");
		if(isDoGroupingOnEqualValues())
			elem.setText("true");
		else 
			elem.setText("false");
		
	}
	

	
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
	
	public boolean isDoGroupingOnEqualValues() {
		return myDoGroupingOnEqualValues;
	}

	public void setDoGroupingOnEqualValues(boolean doGroupingOnEqualValues) {
		this.myDoGroupingOnEqualValues = doGroupingOnEqualValues;
	}

	public String getGroupValueAllSort() {
		return myGroupValueAllSort;
	}

	public void setGroupValueAllSort(String sorted) {
		this.myGroupValueAllSort = sorted;
	}

	public String getDateScale() {
		return myDateScale;
	}
	public void setDateScale(String dateScale) {
		this.myDateScale = dateScale;
	}
	public String getGroupNameSort() {
		return myGroupNameSort;
	}
	public void setGroupNameSort(String groupNameSorted) {
		this.myGroupNameSort = groupNameSorted;
	}
	public boolean isJoinOtherToGroup() {
		return myJoinOtherToGroup;
	}
	public void setJoinOtherToGroup(boolean joinOtherToGroup) {
		this.myJoinOtherToGroup = joinOtherToGroup;
	}
	public String getJoinOtherToGroupName() {
		return myJoinOtherToGroupName;
	}
	public void setJoinOtherToGroupName(String jointOtherToGroupName) {
		this.myJoinOtherToGroupName = jointOtherToGroupName;
	}
	public TranslatableText getTranslatableJoinOtherToGroupName() {
		return myTranslatableJoinOtherToGroupName;
	}
	public void setTranslatableJoinOtherToGroupName(
			TranslatableText jointOtherToGroupName) {
		this.myTranslatableJoinOtherToGroupName = jointOtherToGroupName;
	}
	
	public String getGroupValueSortedBy() {
		return myGroupValueSortedBy;
	}

	public void setGroupValueSortedBy(String groupValueSortedBy) {
		this.myGroupValueSortedBy = groupValueSortedBy;
	}

	public int getGroupValueSortBasedOn() {
		return myGroupValueSortBasedOn;
	}

	public void setGroupValueSortBasedOn(int indexOfShowValueElement) {
		this.myGroupValueSortBasedOn = indexOfShowValueElement;
	}

	public int getGroupValueN() {
		return myGroupValueN;
	}

	public void setGroupValueN(int groupValueN) {
		this.myGroupValueN = groupValueN;
	}
	
	public String getSort() {
		return mySort;
	}

	public void setSort(String sorted) {
		this.mySort = sorted;
	}
	
	/**
	 * Picks a branch by comparing myDateScale with the DATE_SCALE_ constants ignoring case, so
	 * "everyday" also selects the daily format, and trim selects the shorter label. A scale
	 * matching none of them falls through to Date.toString.
	 */
	public String getFormatted(Date date, Locale locale, boolean trim)
    {
        // The calendar uses the default time zone and locale for year and month, while the
        // formatters below use the given locale for month names.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        
        
        // For example, a date in May 2024 gives "2024" here and "II/2024" in the quarter branch
        // below.
        if(myDateScale.equalsIgnoreCase(GroupByElement.DATE_SCALE_EVERY_YEAR))
            return String.valueOf(cal.get(Calendar.YEAR));

        // The four month groups cover all twelve months, so this branch always returns and never
        // reaches the final fallback.
        if(myDateScale.equalsIgnoreCase(GroupByElement.DATE_SCALE_EVERY_QUARTER))
        {
            if(cal.get(Calendar.MONTH) == Calendar.JANUARY || cal.get(Calendar.MONTH) == Calendar.FEBRUARY || cal.get(Calendar.MONTH) == Calendar.MARCH)
                return "I/" + cal.get(Calendar.YEAR);
            
            if(cal.get(Calendar.MONTH) == Calendar.APRIL || cal.get(Calendar.MONTH) == Calendar.MAY || cal.get(Calendar.MONTH) == Calendar.JUNE)
                return "II/" + cal.get(Calendar.YEAR);

            if(cal.get(Calendar.MONTH) == Calendar.JULY || cal.get(Calendar.MONTH) == Calendar.AUGUST || cal.get(Calendar.MONTH) == Calendar.SEPTEMBER)
                return "III/" + cal.get(Calendar.YEAR);

            if(cal.get(Calendar.MONTH) == Calendar.OCTOBER || cal.get(Calendar.MONTH) == Calendar.NOVEMBER || cal.get(Calendar.MONTH) == Calendar.DECEMBER)
                return "IV/" + cal.get(Calendar.YEAR);
        }
        else if(myDateScale.equalsIgnoreCase(GroupByElement.DATE_SCALE_EVERY_MONTH))
        {
            if(trim)
            {
                // Three M's give the short month name, e.g. "Mar 24" in an English locale; five
                // M's give the full name, e.g. "March 2024".
                SimpleDateFormat d = new SimpleDateFormat("MMM yy", locale);
                return d.format(date);
            }
            else
            {
                SimpleDateFormat d = new SimpleDateFormat("MMMMM yyyy", locale);
                return d.format(date);
            }
        }
        else if(myDateScale.equalsIgnoreCase(GroupByElement.DATE_SCALE_EVERY_WEEK))
        {
            
            if(trim)
            {
                // "w" is the locale's week of the year, and "YY"/"YYYY" is the week year that
                // the week belongs to.
                SimpleDateFormat d = new SimpleDateFormat("w/YY", locale);
                return d.format(date);
            }
            else
            {
                SimpleDateFormat d = new SimpleDateFormat("w/YYYY", locale);
                return d.format(date);
            }
        }
        else if(myDateScale.equalsIgnoreCase(GroupByElement.DATE_SCALE_EVERY_DAY))
        {
            
            if(trim)
            {
                // Gives e.g. "05. Mar" when trimmed and "05. March 2024" otherwise, in an English
                // locale.
                SimpleDateFormat d = new SimpleDateFormat("dd. MMM", locale);
                return d.format(date);
            }
            else
            {
                SimpleDateFormat d = new SimpleDateFormat("dd. MMMMM yyyy", locale);
                return d.format(date);
            }
        }
        else if(myDateScale.equalsIgnoreCase(GroupByElement.DATE_SCALE_EVERY_HOUR) || myDateScale.equalsIgnoreCase(GroupByElement.DATE_SCALE_EVERY_MINUTE))
        {
            // Minute and hour scales share one format. The trimmed label keeps only the time, e.g.
            // "14:30", so the same time on different days gives the same label.
            if(trim)
            {
                SimpleDateFormat d = new SimpleDateFormat("HH:mm", locale);
                return d.format(date);
            }
            else
            {
                SimpleDateFormat d = new SimpleDateFormat("dd. MMMMM yyyy HH:mm:ss", locale);
                return d.format(date);
            }
        }
        
        return date.toString();
    }
	
}
