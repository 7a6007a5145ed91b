/*
 * Picks the schema generator for an EDI rule document by reading the root element's layout
 * attribute and testing flatfile, hwfpe, hwed and mswed in that order. An hwed rule whose root
 * standard attribute equals the HL7 format string gets the HL7 variant, and any other hwed rule
 * gets the plain HWED generator. Each match is built with a fresh ShortRuleElementNameExtractor.
 * Any other layout, including a missing attribute read as empty, ends in a VelnonexException
 * naming that layout.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema;

import com.velnonex.ibis.plugins.edi.core.generators.schema.flat.FlatFileRuleRussianDollSchemaGenerator;
import com.velnonex.ibis.plugins.edi.core.generators.schema.hl7hwed.HL7HWEDRuleRussianDollSchemaGenerator;
import com.velnonex.ibis.plugins.edi.core.generators.schema.hwed.HWEDRuleRussianDollSchemaGenerator;
import com.velnonex.ibis.plugins.edi.core.generators.schema.hwfpe.HWFPERuleRussianDollSchemaGenerator;
import com.velnonex.ibis.plugins.edi.core.generators.schema.mswed.MSWEDRuleRussianDollSchemaGenerator;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.extractors.ShortRuleElementNameExtractor;
import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.utils.VelnonexException;

import org.dom4j.Document;

/**
 * Factory to get an instance of a {@link EDIRuleSchemaGenerator}.
 */
public class EDIRuleSchemaGeneratorFactory {

    /**
     * Initializes an instance of a {@link EDIRuleSchemaGenerator}.
     *
     * @param ediRule rule to generate schema.
     * @return a non <code>null</code> schema generator instance for the requested rule
     *         or throws an exception if not implemented.
     * @throws VelnonexException thrown if not supported rule file is requested for schema generation.
     */
    public static EDIRuleSchemaGenerator getInstance(Document ediRule) throws VelnonexException {
        // Every test compares the same layout value for exact equality, so at most one branch can
        // match and the order only fixes which check runs first.
        if (isFlatFileRule(ediRule)) {
            return new FlatFileRuleRussianDollSchemaGenerator(ediRule,
                    new ShortRuleElementNameExtractor());
        }
        if (isHWFPERule(ediRule)) {
            return new HWFPERuleRussianDollSchemaGenerator(ediRule,
                    new ShortRuleElementNameExtractor());
        }
        // Within hwed, only the standard attribute decides between the HL7 and the plain
        // generator. A non-HL7 or absent standard falls through to the plain HWED generator.
        if (isHWEDRule(ediRule)) {
            if (isHL7(ediRule)) {
                return new HL7HWEDRuleRussianDollSchemaGenerator(ediRule,
                        new ShortRuleElementNameExtractor());
            }
            return new HWEDRuleRussianDollSchemaGenerator(ediRule, new ShortRuleElementNameExtractor());
        }
        if (isMSWED(ediRule)) {
            return new MSWEDRuleRussianDollSchemaGenerator(ediRule, new ShortRuleElementNameExtractor());
        }

        // Reached for an unknown layout and also for a null rule, because getLayout yields an
        // empty string for both. The message then shows empty brackets.
        throw new VelnonexException("Not supported EDI rule [" + getLayout(ediRule) + "]!");
    }

    private static boolean isFlatFileRule(Document ediRule) {
        return isLayout(ediRule, "flatfile");
    }

    private static boolean isHL7(Document ediRule) {
        // A missing standard attribute defaults to empty, so equals never sees null. This is only
        // reached after the hwed layout matched, so the rule is non-null here.
        final String standardValue = ediRule.getRootElement().attributeValue("standard", "");

        return standardValue.equals(EDIFormat.getFORMAT_HL7().getFormat());
    }

    private static boolean isMSWED(Document ediRule) {
        return isLayout(ediRule, "mswed");
    }

    private static boolean isHWEDRule(Document ediRule) {
        return isLayout(ediRule, "hwed");
    }

    private static boolean isHWFPERule(Document ediRule) {
        return isLayout(ediRule, "hwfpe");
    }

    /**
     * Matching is case-sensitive and exact: a layout of "FlatFile" or " hwed" matches none of the
     * known layouts.
     */
    private static boolean isLayout(Document ediRule, final String layout) {
        return getLayout(ediRule).equals(layout);
    }

    /**
     * Tolerates null so the error message in getInstance can still be built for a null rule.
     */
    private static String getLayout(Document ediRule) {
        if (ediRule != null) {
            return  ediRule.getRootElement().attributeValue("layout", "");
        }

        return "";
    }
}
