/*
 * Records the outcome of one validation breakpoint between two modules and converts it to and from
 * a dom4j "breakpoint" element. It holds the two module ids, a pass/fail result, which validation
 * methods apply, and a list of information snippets kept as XML text strings. A breakpoint can be
 * built from a UnitTestBreakPoint model before validating, or from a previously written element.
 * On output, each stored string is parsed back into an element under "validationInformation".
 * Strings that will not parse are wrapped in an "errors" element, so free text still ends up in
 * the tree.
 */
package com.velnonex.ibis.server.unittest.validation.report;

import com.velnonex.ibis.server.unittest.model.UnitTestBreakPoint;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ValidationReportBreakpoint {

    private static final IBISTracer Tracer = IBISTracer.getTracer(ValidationReportBreakpoint.class);

    public static final String ELEMENT_NAME_BREAKPOINT = "breakpoint";

    private static final String ELEMENT_NAME_VALIDATIONINFORMATION = "validationInformation";
    private static final String ATTRIBUTE_NAME_FROMMODULEID = "fromModuleId";
    private static final String ATTRIBUTE_NAME_TOMODULEID = "toModuleId";
    private static final String ATTRIBUTE_NAME_VALIDATEBY = "validateBy";
    private static final String ATTRIBUTE_NAME_RESULT = "result";

    private static final String VALIDATE_BY_CONDITION = "conditions";
    private static final String VALIDATE_BY_SCHEMA = "schema";
    private static final String VALIDATE_BY_XSLT = "xslt";

    /**
     * Each entry is expected to be a serialized XML fragment; getValidationInformationElement
     * turns them back into elements when the report is written.
     */
    private final List<String> fValidationInformation = new ArrayList<>();
    private String fFromModuleID = "";
    private String fToModuleID = "";
    /**
     * The result starts as false, so a breakpoint that is never evaluated reports a failure.
     */
    private boolean fResult = false;
    private boolean fIsValidationByConditions = false;
    private boolean fIsValidationBySchema = false;
    private boolean fIsValidationByXsltScript = false;

    public ValidationReportBreakpoint(Element breakPointElement) {
        parse(breakPointElement);
    }

    public ValidationReportBreakpoint(UnitTestBreakPoint breakPoint) {
        setFromModuleId(breakPoint.getFromModuleId());
        setToModuleId(breakPoint.getToModuleId());
        // At most one method flag is set here, chosen by priority: conditions first, then schema,
        // then XSLT. An unconfigured model leaves all three false, and isConfigured() then returns
        // false.
        if (breakPoint.isConfigured()) {
            if (breakPoint.isValidationByConditions()) {
                setValidationByConditions();
            } else if (breakPoint.isValidationBySchema()) {
                setValidationBySchema();
            } else if (breakPoint.isValidationByXsltScript()) {
                setValidationByXSLT();
            }
        }
    }

    public void addValidationInformation(String validationInformation) {
        fValidationInformation.add(validationInformation);
    }

    public Element asXML() {
        Element bpElement = DocumentHelper.createElement(ELEMENT_NAME_BREAKPOINT);
        bpElement.addAttribute(ATTRIBUTE_NAME_FROMMODULEID, getFromModuleId());
        bpElement.addAttribute(ATTRIBUTE_NAME_TOMODULEID, getToModuleId());
        bpElement.addAttribute(ATTRIBUTE_NAME_RESULT, Boolean.toString(getValidationResult()));

        List<String> validateBy = new ArrayList<>();
        if (isValidationByConditions()) {
            validateBy.add(VALIDATE_BY_CONDITION);
        }
        if (isValidationBySchema()) {
            validateBy.add(VALIDATE_BY_SCHEMA);
        }
        if (isValidationByXsltScript()) {
            validateBy.add(VALIDATE_BY_XSLT);
        }
        // The set flags are combined in a fixed order (conditions, schema, xslt) with a comma
        // separator, and the result goes into a single attribute.
        bpElement.addAttribute(ATTRIBUTE_NAME_VALIDATEBY, StringUtil.implode(",", validateBy));
        bpElement.add(getValidationInformationElement());
        return bpElement;
    }

    public String getFromModuleId() {
        return fFromModuleID;
    }

    public String getToModuleId() {
        return fToModuleID;
    }

    public List<String> getValidationInformation() {
        return fValidationInformation;
    }

    public boolean getValidationResult() {
        return fResult;
    }

    public boolean isConfigured() {
        return isValidationByConditions() || isValidationBySchema() || isValidationByXsltScript();
    }

    public boolean isValidationByConditions() {
        return fIsValidationByConditions;
    }

    public boolean isValidationBySchema() {
        return fIsValidationBySchema;
    }

    public boolean isValidationByXsltScript() {
        return fIsValidationByXsltScript;
    }

    private void parse(Element breakPointElement) {
        if (breakPointElement == null) {
            return;
        }

        // Missing module ids default to "-1" here, while a model-built breakpoint takes whatever
        // the model returns.
        setFromModuleId(breakPointElement.attributeValue(ATTRIBUTE_NAME_FROMMODULEID, "-1"));
        setToModuleId(breakPointElement.attributeValue(ATTRIBUTE_NAME_TOMODULEID, "-1"));
        setValidationResult(Boolean.parseBoolean(breakPointElement.attributeValue(ATTRIBUTE_NAME_RESULT, "false")));

        // Each check compares the whole attribute value with one method name. An attribute naming
        // a single method sets exactly that flag.
        if (breakPointElement.attributeValue(ATTRIBUTE_NAME_VALIDATEBY, "").equals(VALIDATE_BY_CONDITION)) {
            setValidationByConditions();
        }
        if (breakPointElement.attributeValue(ATTRIBUTE_NAME_VALIDATEBY, "").equals(VALIDATE_BY_SCHEMA)) {
            setValidationBySchema();
        }
        if (breakPointElement.attributeValue(ATTRIBUTE_NAME_VALIDATEBY, "").equals(VALIDATE_BY_XSLT)) {
            setValidationByXSLT();
        }

        // A missing validationInformation child leaves the list empty.
        setValidationInformation(breakPointElement.element(ELEMENT_NAME_VALIDATIONINFORMATION));
    }

    /**
     * Marks the breakpoint failed and records the message wrapped in an "error" element. The
     * message is inserted as raw text, so it can carry markup that will parse along with it.
     */
    public void setErrorResult(String errorMessage) {
        setValidationResult(false);

        StringBuilder builder = new StringBuilder();
        builder.append("<");
        builder.append(ValidationReport.ELEMENT_NAME_ERROR);
        builder.append(">");
        builder.append(errorMessage);
        builder.append("</");
        builder.append(ValidationReport.ELEMENT_NAME_ERROR);
        builder.append(">");

        addValidationInformation(builder.toString());
    }

    public void setFromModuleId(String fromModuleId) {
        fFromModuleID = fromModuleId;
    }

    public void setToModuleId(String toModuleId) {
        fToModuleID = toModuleId;
    }

    public void setValidationByConditions() {
        fIsValidationByConditions = true;
    }

    public void setValidationBySchema() {
        fIsValidationBySchema = true;
    }

    public void setValidationByXSLT() {
        fIsValidationByXsltScript = true;
    }

    /**
     * Stored as strings so the breakpoint's list has the same form whether it was parsed or filled
     * in live.
     */
    private void setValidationInformation(Element validationInformation) {
        if (validationInformation == null) {
            return;
        }

        List<Element> infoElements = validationInformation.elements();

        if (infoElements == null || infoElements.isEmpty()) {
            return;
        }

        for (Element infoElement : infoElements) {
            // Each child is serialized in compact UTF-8 form, so one child element becomes one
            // list entry.
            addValidationInformation(XmlUtil.serialize(infoElement, XmlUtil.createCompactFormatUTF8()));
        }
    }

    public void setValidationResult(boolean result) {
        fResult = result;
    }

    /**
     * Rebuilds the validationInformation element on every call from the current string list, so
     * later additions are reflected.
     */
    public Element getValidationInformationElement () {
        Element infoElement = DocumentHelper.createElement(ELEMENT_NAME_VALIDATIONINFORMATION);

        List<String> infoList = getValidationInformation();
        for (String info : infoList) {

            // The guard avoids building the concatenated message when debug output is off.
            if (Tracer.isDebugEnabled()) {
                  Tracer.debug("ValidationReportBreakpoint.getValidationInformationElement(): "
                        + "info=[" + info + "]");
            }

            // A well-formed fragment with a single root element is attached as it is. A failure to
            // parse, for example with plain text or several sibling elements, falls through to the
            // catch.
            try {
              Element infoTextElement = XmlUtil.parseTextAsElement(info);
              infoElement.add(infoTextElement);

            } catch (RuntimeException e) {
              // Wrapping in "errors" supplies a single root. For instance "a<b/>" becomes an
              // errors element holding the text and the b element. An entry that still yields null
              // is dropped.
              Element infoTextElement = XmlUtil.parseTextAsElement("<errors>" + info + "</errors>");
              if (infoTextElement != null) {
                infoElement.add(infoTextElement);
              }
            }
        }

        return infoElement;
    }
}
