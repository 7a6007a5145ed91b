/*
 * Transforms an organigram XML model read from a stream into a simpler hierarchical XML form by
 * running the bundled DiagramToSimple.xsl stylesheet, passing the organigram name to it as the
 * "workflowName" parameter. The converter is built on first use and kept in a static field for all
 * later calls.
 */
package com.velnonex.ibis.server.diagrams.organigram;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.ISProperties;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.xml.InternalXsltConverter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * provides the transform method for the transformation of the ibis organigram
 * xml model into the simple hierarchical xml model.
 */
public final class OrganigramConverter {
		
	/**
	 * Stays null until getXsltConverter loads the stylesheet successfully.
	 */
	private static InternalXsltConverter diagramToSimpleConverter;
	
	public static void convertOrganigramToHierarchicalForm(
			String orgranigramName, 
			InputStream organigrams,
			OutputStream outputStream) throws VelnonexException{
		InternalXsltConverter converter = getXsltConverter();
		ISProperties xsltProperties = new IBISPropertyHandler();
		xsltProperties.setProperty("workflowName",orgranigramName);
		converter.convert(organigrams,outputStream,xsltProperties);
	}
		
  private static InternalXsltConverter getXsltConverter() throws VelnonexException{
	
	// The stylesheet is loaded only once. A failed load leaves the field null, so the next call
	// tries again.
	if(diagramToSimpleConverter == null){
		try {
			InputStream resourceAsStream = OrganigramConverter.class.getResourceAsStream("DiagramToSimple.xsl");
			diagramToSimpleConverter = new InternalXsltConverter(resourceAsStream);
		} catch (Throwable t) {
			String message = "Maybe missing 'DiagramToSimple.xsl' in classpath (" + t.getLocalizedMessage() + ")";
			throw new VelnonexException("IErrorIncludingMessage",message);
		} 
	}
		
	return diagramToSimpleConverter;
  }
	
	
}
