package com.velnonex.ibis.configuration.ruleeditor.wizards.exports.excel;

import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.VelnonexException;

import org.dom4j.Document;

/**
 * One implementation per report type; the wizard picks it from the chosen report type and calls
 * convert once per export.
 */
public interface EDIRuleReportStrategy
{
    /**
     * convert the input xml according to the chosen model
     * @param input the input xml to convert
     * @param model the conversion options
     * @return the generated output value as byte-array (text format)
     * @throws VelnonexException if the convert operation failed
     */
    FastByteArrayOutputStream convert(Document input, EDIReportStrategyModel model) throws VelnonexException;
}
