package com.velnonex.ibis.configuration.ruleeditor.wizards.exports.excel;

import com.velnonex.ibis.plugins.xls.XMLXLSAdapter;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;

/**
 * Report strategy to export a rule to an excel/csv file
 */
public class ExcelRuleReportStrategy extends AbstractEDIRuleReportStrategy {
	
	private static final IBISTracer TRACER = IBISTracer.getTracer(ExcelRuleReportStrategy.class);
	
	private static final String EXCEL_XSLT_FILE = "export_to_excel.xsl";
	
	
	@Override
	public String getXSLTStylesheetContent() throws VelnonexException {
		try {
			// Loaded relative to this class's package, so the stylesheet has to be packaged next
			// to this class.
			InputStream inStr = ExcelRuleReportStrategy.class.getResourceAsStream(EXCEL_XSLT_FILE);
			return IOUtils.toString(inStr, "UTF-8");
		} catch (IOException e) {
			TRACER.error("getXSLTStylesheetContent()", e);
			throw new VelnonexException("Unable to access conversion file!", e);
		}
	}



	@Override
	public FastByteArrayOutputStream convert(Document ruleDocument,
			EDIReportStrategyModel model) throws VelnonexException {
		IBISPropertyHandler handler = model.getPropertyHandler();
		// Two stages: the XSLT, parameterised by the model's property handler, turns the rule into
		// XML for the XLS adapter, which then produces the output bytes.
		FastByteArrayOutputStream poiConformXML = convertDocumentByXSLT(ruleDocument, handler);
		InputStream[] inputMessages = new InputStream[] { poiConformXML.getInputStream() };
		InputStream[] propertyMessages = new InputStream[] { getPOIPropertyStream().getInputStream() };
		return convertByAdapter(inputMessages, propertyMessages, new XMLXLSAdapter());
	}
	
	/**
	 * Generates the parameters required for the creation of an excel/csv file by POI
	 * @return
	 * 		the parameters to convert the XML to an excel/csv file
	 */
	private IBISPropertyHandler getPOIPropertyStream() {
		IBISPropertyHandler props = new IBISPropertyHandler();
		props.setProperty("createEmptyDocument", false); /// do not create an empty document
		// Dates in the generated XML are read with this ISO-style pattern, with milliseconds and
		// no time zone.
		props.setProperty("xmlDateFormat", "yyyy-MM-dd'T'HH:mm:ss.SSS"); //$NON-NLS-1$ //$NON-NLS-2$
		return props;
	}
	
}
