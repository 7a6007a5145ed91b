/*
 * Holds the grouped result rows of one report as a list of GroupData, each a group key with its
 * list of values; the key is a Date for the time-series report types and the Name text otherwise.
 * Rows come either from a ChartData XML document parsed in the constructor or from addGroup calls.
 * sort then reorders the list and may trim it according to the first group-by setting. The
 * getters, toString, asCSV and asXMLDocument read the list in its current order, and asXMLDocument
 * writes the same Group/Name/Value/Count layout the XML constructor reads.
 */
package com.velnonex.ibis.utils.charts;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.csv.CSVFormat;
import com.velnonex.ibis.utils.csv.CSVWriter;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

public class ReportData {

    static IBISTracer Tracer = IBISTracer.getTracer(ReportData.class);

    private ReportConfig myConfig;

    public ReportConfig getMyConfig() {
        return myConfig;
    }

    /**
     * Rows in display order. For FirstN and LastN, sort() replaces this vector with a new, shorter
     * one, so a reference obtained earlier from getGroupsAsGroupData no longer reflects this
     * report.
     */
    private Vector<GroupData> groupDatas;

    /**
     * Starts with no groups; rows are added later through addGroup.
     */
    public ReportData(ReportConfig config) {
        groupDatas = new Vector<GroupData>();
        myConfig = config;
    }

    /**
     * Any exception, such as an unparsable date, a missing Name node or a non-integer Count, is
     * logged and ends parsing, while the groups added before it stay in place.
     */
    public ReportData(ReportConfig config, Document doc) {
        Tracer.log("ChartData: ");
        try {
            groupDatas = new Vector<GroupData>();

            myConfig = config;
            Vector<ShowValueElement> showValueElements = config
                    .getDataConfig().getShowValueElements();
            // GROUP
            List groups = doc.selectNodes("/ChartData/Group");
            for (Iterator iterator = groups.iterator(); iterator.hasNext();) {
                Node groupNode = (Node) iterator.next();
                Node nameNode = groupNode.selectSingleNode("Name");
                Node countNode = groupNode.selectSingleNode("Count");

                List valueNodes = groupNode.selectNodes("Value");

                GroupData data = null;

                // The four time-series report types store the group as a Date; every other type
                // keeps the Name text as a String.
                if (config.getReportType().equals("TimeSerie")
                        || config.getReportType().equals("TimeSerieBarchart")
                        || config.getReportType().equals("TimeSerieAreachart")
                        || config.getReportType().equals("TimeSerieTable")) {
                    // The pattern, read in the US locale, is the layout java.util.Date.toString
                    // produces, so a Name written from a Date group by asXMLDocument parses back
                    // into a Date.
                    SimpleDateFormat format = new SimpleDateFormat(
                            "EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
                    Date date = format.parse(nameNode.getText());
                    data = new GroupData(date, showValueElements);
                } else {
                    data = new GroupData(nameNode.getText(), showValueElements);
                }

                Vector values = new Vector();
                for (Iterator iterator2 = valueNodes.iterator(); iterator2
                        .hasNext();) {
                    Node valueNode = (Node) iterator2.next();

                    // Each Value becomes a Double when it parses as a number and otherwise stays
                    // as its text, so one group can hold both kinds; e.g. 12.5 is stored as a
                    // Double and n/a as a String.
                    try {
                        values.add(Double.valueOf(valueNode.getText()));
                    } catch (NumberFormatException ex) {
                        values.add(valueNode.getText());
                    }

                }
                data.setValues(values);
                // Count is optional; without it the group keeps whatever count GroupData starts
                // with.
                if (countNode != null) {
                    data.setCount(Integer.parseInt(countNode.getText()));
                }

                this.addGroup(data);
            }
        } catch (Exception ex) {
            Tracer.log(ex);
        }
    }

    public String getReportID() {
        return myConfig.getID();
    }

    /**
     * Acts only when the first group-by element's sort is Groupvalue; for any other setting the
     * list is left unchanged. Requires at least one group-by element, because element 0 is read
     * unconditionally.
     */
    public void sort() {
        Tracer.log("sort() ");
        // sort after the groups (the first group by's sort attribute.

        ReportDataConfig dataConfig = myConfig.getDataConfig();
        Vector<GroupByElement> groupByElements = dataConfig
                .getGroupByElements();
        GroupByElement elem = groupByElements.get(0);

        Vector<ShowValueElement> showValueElements = dataConfig
                .getShowValueElements();

        if (elem.getSort().equals("Groupvalue")) {

            GroupDataComparator comp = new GroupDataComparator();

            // Falls back to comparing the first value when the configured index is past the last
            // show-value; e.g. with 3 show-values, an index of 3 or 5 gives index 0.
            if (showValueElements.size() <= elem.getGroupValueSortBasedOn())
                comp.setCompareIndex(0);
            else
                comp.setCompareIndex(elem.getGroupValueSortBasedOn());

            // Any setting other than exactly Ascending sorts descending.
            if (elem.getGroupValueAllSort().equals(
                    GroupDataComparator.SORTED_ASCENDING)) {
                comp.setSortorder(GroupDataComparator.SORTED_ASCENDING);
            } else
                comp.setSortorder(GroupDataComparator.SORTED_DESCENDING);

            for (int i = 0; i < groupDatas.size(); i++) {

                GroupData groupData = groupDatas.elementAt(i);
                Tracer.log("GROUPDATA:" + groupData.getGroup());
            }
            // Collections.sort is stable, so groups that compare equal keep their previous
            // relative order.
            Collections.sort(groupDatas, comp);

            for (int i = 0; i < groupDatas.size(); i++) {

                GroupData groupData = groupDatas.elementAt(i);
                Tracer.log("GROUPDATA:" + groupData.getGroup());
            }
            // firstn?
            if (elem.getGroupValueSortedBy().equals("FirstN")) {
                int nValues = elem.getGroupValueN();
                // Trims only when there are more than N groups. E.g. with 10 groups and N = 3,
                // indices 0-2 are kept, and when joining is enabled indices 3-9 are merged into
                // one extra group appended last.
                if (groupDatas.size() > nValues) {
                    GroupData otherGroup = null;
                    if (elem.isJoinOtherToGroup()) {
                        otherGroup = new GroupData(elem
                                .getJoinOtherToGroupName(), showValueElements);

                        for (int i = nValues; i < groupDatas.size(); i++) {
                            GroupData g = groupDatas.get(i);
                            otherGroup.addValues(g.getValues(), true);
                        }
                        otherGroup.finishCalculation(false);
                    }

                    Vector<GroupData> newgroupDatas = new Vector<GroupData>();

                    for (int i = 0; i < nValues; i++) {
                        newgroupDatas.add(groupDatas.get(i));
                    }

                    groupDatas = newgroupDatas;
                    if (otherGroup != null) {
                        groupDatas.add(otherGroup);
                    }

                }

            }
            // lastn?
            if (elem.getGroupValueSortedBy().equals("LastN")) {

                int nValues = elem.getGroupValueN();
                if (groupDatas.size() > nValues) {
                    GroupData otherGroup = null;
                    if (elem.isJoinOtherToGroup()) {
                        otherGroup = new GroupData(elem
                                .getJoinOtherToGroupName(), showValueElements);
                        // the groups before the last n ones are joined
                        for (int i = groupDatas.size() - nValues; i > 0; i--) {
                            GroupData g = groupDatas.get(i - 1);
                            otherGroup.addValues(g.getValues(), true);
                        }
                        otherGroup.finishCalculation(false);
                    }

                    Vector<GroupData> newgroupDatas = new Vector<GroupData>();

                    // E.g. with 10 groups and N = 3, start is 7, so indices 7-9 are kept in sorted
                    // order; the joined group, if any, is still appended after them.
                    int start = groupDatas.size() - nValues;

                    for (int i = 0; i < nValues; i++) {
                        newgroupDatas.add(groupDatas.get(start + i));
                    }

                    groupDatas = newgroupDatas;
                    if (otherGroup != null) {
                        groupDatas.add(otherGroup);
                    }

                }

            }

        }
        // TODO other sorts not implemented yet.
    }

    /**
     * Orders GroupData by the value at compareIndex. Both groups must hold the same kind of value
     * (String or Double) at that index, because the cast is chosen from the first group's value.
     * Strings compare lexicographically and Doubles numerically; Descending just swaps the
     * operands.
     */
    class GroupDataComparator implements Comparator {

        public static final String SORTED_ASCENDING = "Ascending";
        public static final String SORTED_DESCENDING = "Descending";

        int compareIndex = 0;

        void setCompareIndex(int compareIndex) {
            this.compareIndex = compareIndex;
        }

        /**
         * Only SORTED_DESCENDING reverses the order; any other string compares ascending.
         */
        private String sortOrder = SORTED_ASCENDING; // default ascending

        void setSortorder(String sortOrder) {
            this.sortOrder = sortOrder;
        }

        public int compare(Object o1, Object o2) {
            GroupData g1 = (GroupData) o1;
            GroupData g2 = (GroupData) o2;

            if (g1.getValues().get(compareIndex) instanceof String) {
                String d1 = (String) g1.getValues().get(compareIndex);
                String d2 = (String) g2.getValues().get(compareIndex);
                if (sortOrder.equals(SORTED_DESCENDING))
                    return d2.compareTo(d1);
                else
                    return d1.compareTo(d2);
            } else {
                Double d1 = (Double) g1.getValues().get(compareIndex);
                Double d2 = (Double) g2.getValues().get(compareIndex);
                if (sortOrder.equals(SORTED_DESCENDING))
                    return d2.compareTo(d1);
                else
                    return d1.compareTo(d2);
            }

        }
    }

    public void addGroup(GroupData groupData) {
        groupDatas.add(groupData);
    }

    /**
     * Returns the live list, not a copy, so changes made through it affect this report.
     */
    public Vector<GroupData> getGroupsAsGroupData() {
        return groupDatas;
    }

    /**
     * 
     * 
     * @return the groups, as a vector of objects (Date, String,..) in the order
     *         of GroupDatas.
     */
    public Vector<Object> getGroupObjects() {
        Vector<Object> groups = new Vector<Object>();
        for (int i = 0; i < groupDatas.size(); i++) {

            GroupData groupData = groupDatas.elementAt(i);
            groups.add(groupData.getGroup());
        }
        return groups;
    }

    /*
     * returns the values for a group.
     * 
     * @param group
     * 
     * @return values as vector of objects (Double, String, ...)
     */
    public Vector getValues(Object group) {
        for (int i = 0; i < groupDatas.size(); i++) {
            GroupData groupData = groupDatas.elementAt(i);

            // Matches by reference identity, not equals, so the argument must be a group object
            // taken from this report, e.g. from getGroupObjects; an equal but separate String or
            // Date yields null.
            if (groupData.getGroup() == group) {
                return groupData.getValues();
            }

        }
        return null;
    }

    public String toString() {
        // After a leading newline, writes one line per group as group::value;value; with a
        // semicolon after every value, including the last.
        StringBuilder returnString = new StringBuilder("\n");

        for (int i = 0; i < groupDatas.size(); i++) {

            GroupData groupData = groupDatas.elementAt(i);
            returnString.append(groupData.getGroup());
            returnString.append("::");
            for (int j = 0; j < groupData.getValues().size(); j++) {
                Object value = groupData.getValues().elementAt(j);
                returnString.append(value);
                returnString.append(";");
            }
            returnString.append("\n");
        }

        return returnString.toString();

    }

    /*
     * returns the data as CSV text.
     */

    public String asCSV() {
        // Fields are separated by semicolons and quoted with double quotes; each row holds the
        // group text followed by its values.
        CSVFormat format = new CSVFormat();
        format.setSegmentDelimiter(";");
        format.setStringMarker("\"");
        StringWriter writer = new StringWriter();
        CSVWriter csvWriter = new CSVWriter(writer, format);
        try {
            for (int i = 0; i < groupDatas.size(); i++) {

                GroupData groupData = groupDatas.elementAt(i);

                csvWriter.writeElement(groupData.getGroup().toString());

                for (int j = 0; j < groupData.getValues().size(); j++) {
                    Object value = groupData.getValues().elementAt(j);
                    csvWriter.writeElement(value.toString());
                }
                csvWriter.writeNewline();

            }
        } catch (Exception ex) {
            // A write failure is logged, and the rows written before it are still returned.
            Tracer.log(ex);
        }
        // close runs even after a failure, before the text is read back from the StringWriter.
        csvWriter.close();

        return writer.toString();
    }

    /*
     * returns the data as xml document: <ChartData ChartID="..."> with one
     * <Group> (Name, Value*, Count) per group.
     */
    public Document asXMLDocument() {
        Document doc = DocumentFactory.getInstance().createDocument();

        Element root = doc.addElement("ChartData");
        // ChartID holds the report ID; the XML constructor does not read it back.
        root.addAttribute("ChartID", this.myConfig.getID());

        for (int i = 0; i < groupDatas.size(); i++) {

            GroupData groupData = groupDatas.elementAt(i);
            Element groupElement = root.addElement("Group");
            Element groupNameElement = groupElement.addElement("Name");
            groupNameElement.setText(groupData.getGroup().toString());

            for (int j = 0; j < groupData.getValues().size(); j++) {
                Object value = groupData.getValues().elementAt(j);
                Element valueElement = groupElement.addElement("Value");
                valueElement.setText(value.toString());
            }

            // Count is always written after the values, so the XML constructor finds it when
            // reading the document back.
            Element groupCountElement = groupElement.addElement("Count");
            groupCountElement.setText(String.valueOf(groupData.getCount()));

        }

        return doc;
    }

}
