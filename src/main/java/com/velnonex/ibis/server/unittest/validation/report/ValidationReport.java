/*
 * Models the top of a validation report and converts it to and from a dom4j "report" element. The
 * report holds a start time, an end time and an ordered list of ValidationReportUnitTest entries.
 * A report built live stamps its start time on construction and its end time when finish() is
 * called. A report rebuilt from XML takes both times from attributes and turns each child element
 * into a unit test entry. asXML() asks each entry for its own element, so the whole tree is
 * serialized by delegation.
 */
package com.velnonex.ibis.server.unittest.validation.report;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ValidationReport {

    private static final String ELEMENT_NAME_REPORT = "report";
    public static final String ELEMENT_NAME_ERROR = "error";

    private static final String ATTRIBUTE_NAME_START = "start";
    private static final String ATTRIBUTE_NAME_END = "end";

    /**
     * Insertion order is kept, and asXML() writes the children in that same order.
     */
    private final List<ValidationReportUnitTest> fUnittestList = new Vector<>();
    private String fEndTime = "";
    private String fStartTime = "";

    /**
     * Only this constructor records a start time, and the end time stays empty until finish() is
     * called.
     */
    public ValidationReport() {
        setStartTime(now());
    }

    /**
     * No timestamp is taken here; a null element leaves both times as empty strings and the list
     * empty.
     */
    public ValidationReport(Element report) {
        parse(report);
    }

    public void addUnittest(ValidationReportUnitTest validationReportUnitTest) {
        fUnittestList.add(validationReportUnitTest);
    }

    public Element asXML() {
        Element reportElement = DocumentHelper.createElement(ELEMENT_NAME_REPORT);
        reportElement.addAttribute(ATTRIBUTE_NAME_START, getStartTime());
        reportElement.addAttribute(ATTRIBUTE_NAME_END, getEndTime());

        List<ValidationReportUnitTest> unittests = getUnittestList();

        for (ValidationReportUnitTest unittest : unittests) {
            reportElement.add(unittest.asXML());
        }

        return reportElement;
    }

    public void finish() {
        setEndTime(now());
    }

    public String getEndTime() {
        return fEndTime;
    }

    public String getName() {
        // The report takes the name of its first unit test entry, and it is an empty string when
        // there are none.
        return getUnittestList().isEmpty() ? "" : getUnittestList().get(0).getName();
    }

    public String getStartTime() {
        return fStartTime;
    }

    public List<ValidationReportUnitTest> getUnittestList() {
        return fUnittestList;
    }

    private String now() {
        Calendar cal = Calendar.getInstance();
        // The pattern gives a two-digit day, month and year and an hour without a leading zero, so
        // a time of 9 h 7 min 3 s renders as "9:07:03".
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy H:mm:ss");
        return sdf.format(cal.getTime());
    }

    private void parse(Element reportElement) {
        if (reportElement == null) {
            return;
        }

        // Missing attributes become empty strings rather than null, so the getters never return
        // null for parsed reports.
        setEndTime(reportElement.attributeValue(ATTRIBUTE_NAME_END, ""));
        setStartTime(reportElement.attributeValue(ATTRIBUTE_NAME_START, ""));

        // Every child element is parsed as a unit test whatever its name, so the report element
        // should only contain testsuite or testcase children.
        List<Element> elements = reportElement.elements();

        for (Element element : elements) {
            addUnittest(new ValidationReportUnitTest(element));
        }
    }

    public void setEndTime(String endTime) {
        fEndTime = endTime;
    }

    public void setStartTime(String startTime) {
        fStartTime = startTime;
    }

}
