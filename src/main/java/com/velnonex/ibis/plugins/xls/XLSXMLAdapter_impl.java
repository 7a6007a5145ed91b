/*
 * Runs one conversion. It checks the stream arrays, reads the first property stream into a fresh
 * XLSXMLAdapter.Configuration, then picks POI500XMLConverter with a false or true flag according
 * to the processor option. The converter reads the single input stream and writes to the first
 * output stream.
 */
package com.velnonex.ibis.plugins.xls;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.TimeZone;

public class XLSXMLAdapter_impl implements I_IBISPluginInterface {

	private static final IBISTracer Tracer = IBISTracer.getTracer(XLSXMLAdapter_impl.class);

	/**
	 * Reassigned by readAndSetProperties on every execute, so the instance holds the settings of
	 * the last call.
	 */
	private XLSXMLAdapter.Configuration config;
	private String processor;

	
	/**
	 * inherited by interface I_IBISPluginInterface
	 */
	@Override
	public void execute(InputStream[] inputMessages,
			InputStream[] propertyMessages, OutputStream[] outputMessages,
			OutputStream[] propertyOutputMessages) throws VelnonexException {

		Tracer.debug("execute(inputMessages=" + (inputMessages == null ? 0 : inputMessages.length)
				+ ", propertyMessages=" + (propertyMessages == null ? 0 : propertyMessages.length)
				+ ", outputMessages=" + (outputMessages == null ? 0 : outputMessages.length) + ")");

		// Checks run in a fixed order (input, then property, then output streams), so the first
		// missing one decides the error key. Only element 0 of each array is checked.
		if (inputMessages == null || (inputMessages.length == 0 || inputMessages[0] == null)) {
			throw new VelnonexException("MissingInputMessage");
		}
		if (propertyMessages == null || (propertyMessages.length == 0 || propertyMessages[0] == null)) {
			throw new VelnonexException("MissingPropertyMessage");
		}
		if (outputMessages == null || (outputMessages.length == 0 || outputMessages[0] == null)) {
			throw new VelnonexException("MissingOutputMessage");
		}
		// More than one input stream is rejected even when the first one is valid; extra property
		// or output streams are ignored.
		if (inputMessages.length != 1) {
			throw new VelnonexException("OnlyOneInputMessageSupported");
		}
		
		// Must run before the dispatch, because it sets both the processor and the configuration
		// the branches read.
		readAndSetProperties(propertyMessages[0]);
		// A processor value that matches neither branch returns normally without writing to the
		// output stream.
		if (XLSXMLAdapter.PROCESSOR_POI500.equals(this.processor)) {
      POI500XMLConverter converter = new POI500XMLConverter(this.config, false);
      converter.convert(inputMessages[0], outputMessages[0]);
		}
		else if (XLSXMLAdapter.PROCESSOR_POI500XLSX.equals(this.processor)) {
		  // Same converter as above, but with the flag set to true for the POI500XLSX processor.
		  POI500XMLConverter converter = new POI500XMLConverter(this.config, true);
      converter.convert(inputMessages[0], outputMessages[0]);
		}
	}

	private void readAndSetProperties(InputStream propertyStream) {
		// Auslesen der Properties
		IBISPropertyHandler propertyHandler = new IBISPropertyHandler();
		propertyHandler.read(propertyStream);
		// The literal default matches XLSXMLAdapter.PROCESSOR_POI500.
		this.processor = propertyHandler.getProperty(XLSXMLAdapter.Options.PROCESSOR, "POI500");
		this.config = new XLSXMLAdapter.Configuration();
		this.config.allSheets = propertyHandler
				.getBoolProperty(XLSXMLAdapter.Options.ALLSHEETS, XLSXMLAdapter.Defaults.ALLSHEETS);
		// Has no default, so the sheet name is null when the option is absent.
		this.config.sheetName = propertyHandler.getProperty(XLSXMLAdapter.Options.SHEETNAME);
		this.config.includeEmptyRows = propertyHandler
				.getBoolProperty(XLSXMLAdapter.Options.INCLUDEEMPTYROWS,
						XLSXMLAdapter.Defaults.INCLUDEEMPTYROWS);
		this.config.includeEmptyCells = propertyHandler
				.getBoolProperty(XLSXMLAdapter.Options.INCLUDEEMPTYCELLS,
						XLSXMLAdapter.Defaults.INCLUDEEMPTYCELLS);
		this.config.evaluateFormulas = propertyHandler.getBoolProperty(
				XLSXMLAdapter.Options.EVALUATE_FORMULA, XLSXMLAdapter.Defaults.EVALUATE_FORMULA);
		this.config.evaluateFilters = propertyHandler.getBoolProperty(
				XLSXMLAdapter.Options.EVALUATE_FILTER, XLSXMLAdapter.Defaults.EVALUATE_FILTER);
		this.config.xmlDateFormat = propertyHandler.getProperty(XLSXMLAdapter.Options.XMLDATEFORMAT,
				XLSXMLAdapter.Defaults.XMLDATEFORMAT);
		this.config.skippingRows = propertyHandler.getIntProperty(
				XLSXMLAdapter.Options.SKIPROWS, XLSXMLAdapter.Defaults.SKIPROWS);
		this.config.skippingColumns = propertyHandler.getIntProperty(
				XLSXMLAdapter.Options.SKIPCOLUMNS, XLSXMLAdapter.Defaults.SKIPCOLUMNS);
		this.config.xmlssAsTargetFormat = propertyHandler.getBoolProperty(
				XLSXMLAdapter.Options.XMLSSTARGETFORMAT, XLSXMLAdapter.Defaults.XMLSSTARGETFORMAT);
		this.config.expFormat = propertyHandler.getBoolProperty(
				XLSXMLAdapter.Options.EXPONENTIALREPRESENTATION, XLSXMLAdapter.Defaults.EXPONENTIALREPRESENTATION);
		this.config.includeStyles = propertyHandler.getBoolProperty(XLSXMLAdapter.Options.INCLUDE_STYLE, XLSXMLAdapter.Defaults.INCLUDE_STYLE);
		this.config.forceOldAPI = propertyHandler.getBoolProperty(XLSXMLAdapter.Options.FORCEOLDAPI);
    String tz = propertyHandler.getProperty(XLSXMLAdapter.Options.TIMEZONE);
    // An unset or empty timeZone leaves forceTimeZone null; an unrecognized ID makes
    // TimeZone.getTimeZone return GMT.
    if (StringUtil.isSet(tz)) {
      this.config.forceTimeZone = TimeZone.getTimeZone(tz);
    }

		this.config.xmlEncoding = propertyHandler.getProperty(XLSXMLAdapter.Options.ENCODING,
				XLSXMLAdapter.Defaults.ENCODING);
		// The number format is built only for non-exponential output. With
		// exponentialRepresentation true, which is the default, it stays null.
		if (!this.config.expFormat) {
			// Any value other than the dot constant, including SEPARATOR_COMMA or a misspelling,
			// selects the German locale and so a decimal comma.
			if (propertyHandler.getProperty(XLSXMLAdapter.Options.FRACTIONSEPARATOR, XLSXMLAdapter.Defaults.FRACTIONSEPARATOR).equals(XLSXMLAdapter.SEPARATOR_DOT)) {
				this.config.xmlNumberFormat = NumberFormat.getInstance(Locale.US);
			}
			else {
				this.config.xmlNumberFormat = NumberFormat.getInstance(Locale.GERMANY);
			}
			// Grouping is turned off so 1234.5 prints as "1234.5" rather than "1,234.5". With
			// minimumFractionDigits set to 2 it prints "1234.50" under US formatting and "1234,50"
			// under German formatting.
			this.config.xmlNumberFormat.setGroupingUsed(false);
			this.config.xmlNumberFormat.setMinimumFractionDigits(propertyHandler.getIntProperty(
					XLSXMLAdapter.Options.MINIMUMFRACTIONDIGITS, XLSXMLAdapter.Defaults.MINIMUMFRACTIONDIGITS));
		}
		this.config.office95Encoding = propertyHandler.getProperty(XLSXMLAdapter.Options.WORKBOOK95_ENCODING,
      XLSXMLAdapter.Defaults.WORKBOOK95_ENCODING);
	}

}
