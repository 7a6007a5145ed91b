/*
 * Adapts an IBISXmlUnitlDiffer to XmlDiffInterface: getDiff runs the differ over the two documents
 * and hands its full difference list, together with both documents, to DiffConverter to build the
 * diff element.
 */
package com.velnonex.ibis.configuration.workflowtool.diff;

import com.velnonex.ibis.plugins.xmldiff.IBISXmlUnitlDiffer;
import com.velnonex.ibis.plugins.xmldiff.utils.IdentifiableObjectDescr;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.diff.XmlDiffException;
import com.velnonex.ibis.utils.diff.XmlDiffInterface;

import java.util.ArrayList;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Wraps {@link IBISXmlUnitlDiffer} to the {@link XmlDiffInterface}.
 */
public class IBISXmlUnitDifferWrapper implements XmlDiffInterface {

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISXmlUnitDifferWrapper.class);
	private final ArrayList<IdentifiableObjectDescr> identifierList = new ArrayList<IdentifiableObjectDescr>();
	
	@Override
	public final void addIdentityPath(String theObjectPath, String theObjectIdentifier) {
	}

	@Override
	public final void clearIdentityPaths() {
		identifierList.clear();
	}

	@Override
	public final Element getDiff(Document theMasterDocument, Document theSecondDocument) {
		try {
			// A new differ is built on every call, so no comparison state is carried from one call
			// to the next.
			IBISXmlUnitlDiffer differ = new IBISXmlUnitlDiffer(theMasterDocument, theSecondDocument, true);
			return DiffConverter.convertDiff(differ.getAllDifferences(), 
																			 theMasterDocument, theSecondDocument);
		} catch (Exception e) {
			// Any exception, whether from the differ or from the conversion, is logged and then
			// rethrown wrapped in an XmlDiffException, so callers receive failures as that one
			// type.
			Tracer.error("getDiff: An error occurred.", e);
			// Wrap any exceptions...
			throw new XmlDiffException(e);
		}
	}
	
}
