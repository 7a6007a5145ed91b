package com.velnonex.ibis.server.repository;

import com.velnonex.ibis.plugins.xslt.XSLTPropertyConverter;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * This class is responsible for changing/updating name-space of .xsl file
 */
public class XSLTNameSpaceConverter{

	private static final IBISTracer TRACER = IBISTracer.getTracer(XSLTNameSpaceConverter.class);

	/**
	 * This method is responsible for adding the java prefix to the name spaces in .xsl file
	 * @param in InputStream Containing contents of .xsl file
	 * @return stream containing the updated content after changing name-space
	 */
	public InputStream updateNamespace(InputStream in){
		StringBuilder out = new StringBuilder();
		// Reading uses the platform default charset, and getBytes below uses the same one.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line;
		String updatedStylesheetValue = "";
		try {
			while ((line = reader.readLine()) != null) {
				// Every line ends with the platform line separator, including the last one.
				out.append(line).append(System.lineSeparator());
			}
			updatedStylesheetValue = out.toString();
			List<String> nameSpaceList = XSLTPropertyConverter.getNameSpaces(updatedStylesheetValue);
			if(!nameSpaceList.isEmpty()){
				for (int i = 0; i < nameSpaceList.size(); i++) {
					// The test runs against the unchanged text, not against the result of earlier
					// replacements.
					if(out.toString().contains(nameSpaceList.get(i))) {
						// replaceAll treats the namespace as a regular expression, so a "." in it
						// matches any character.
						updatedStylesheetValue = updatedStylesheetValue.replaceAll(nameSpaceList.get(i), "java:"+ nameSpaceList.get(i));
						updatedStylesheetValue = XSLTPropertyConverter.handleMultipleJavaCallOccurrence(updatedStylesheetValue, nameSpaceList.get(i));
					}
				}
			}
		} catch (Exception e) {
			// If reading fails, the result is empty; if conversion fails, the text as converted so
			// far is returned.
			TRACER.warn("ERROR: Error while adding java prefix to the namespace in .xsl file "+ e.getMessage());
		}
		// The input stream is not closed here.
		return new ByteArrayInputStream(updatedStylesheetValue.getBytes());
	}
}
