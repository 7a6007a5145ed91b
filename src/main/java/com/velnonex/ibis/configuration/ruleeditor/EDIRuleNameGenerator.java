package com.velnonex.ibis.configuration.ruleeditor;

import java.util.Objects;

import org.dom4j.Element;

public class EDIRuleNameGenerator {
    private static final String DEFAULT_RULE_FILE_NAME = "EDI-RULE-FILE";

    /**
     * Returns a file name for an EDI rule document.
     *
     * @param rootElement
     *            rules tag of an EDI rule file
     * @return a string like {@code X12-121-1.0--.xml} to be used as a unique
     *         file name for the EDI rule
     */
    public String createFileName(final Element rootElement) {
        String name = createEDIRuleFileName(rootElement);

        return name + ".xml";
    } // : createFileName

    /**
     * Returns a file name for an EDI schema document.
     *
     * @param rootElement
     *            rules tag of an EDI rule file
     * @return a string like {@code X12-121-1.0--.xsd} to be used as a unique
     *         file name for the EDI schema
     */
    protected String createSchemaFileName(final Element rootElement) {
        String name = createEDIRuleFileName(rootElement);

        return name + ".xsd";
    } // : createSchemaFileName

    /**
     * Returns the base name of the target file for the schema or rule.
     *
     * @param rootElement
     *            rules tag of an EDI rule file
     * @return a string like {@code X12-121-1.0--} to be used as a unique
     *         file name for the EDI rule file without the file type suffix
     */
    private String createEDIRuleFileName(final Element rootElement) {
        // Missing attributes become placeholders so each part keeps its position. For example,
        // standard "X12", type "121", version "1.0" and no release give "X12-121-1.0--". A missing
        // standard gives a single "-", so "--121..." follows.
        String name = "";

        if (rootElement != null) {
            String temp;

            temp = rootElement.attributeValue("standard");
            name += Objects.requireNonNullElse(temp, "-");

            temp = rootElement.attributeValue("type");
            if (temp != null) {
                name += "-" + temp;
            } else {
                name += "--";
            }

            temp = rootElement.attributeValue("version");
            if (temp != null) {
                name += "-" + temp;
            } else {
                name += "--";
            }

            temp = rootElement.attributeValue("release");
            if (temp != null) {
                name += "-" + temp;
            } else {
                name += "--";
            }
        } else {
            // A null root gives "EDI-RULE-FILE", so createFileName returns "EDI-RULE-FILE.xml".
            name += DEFAULT_RULE_FILE_NAME;
        }

        return name;
    } // : createEDIRuleFileName
} // : EDIRuleNameGenerator
