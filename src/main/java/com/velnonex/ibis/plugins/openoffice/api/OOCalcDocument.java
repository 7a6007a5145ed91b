/*
 * Opens an existing spreadsheet from a stream or creates an empty one, then keeps its spreadsheet
 * interface; a loaded file that is not a spreadsheet is closed and rejected.
 */
package com.velnonex.ibis.plugins.openoffice.api;

import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.uno.UnoRuntime;

import java.io.IOException;
import java.io.InputStream;

public class OOCalcDocument extends OODocument {
	
	private XSpreadsheetDocument doc;
	
	public OOCalcDocument(OOSession session) throws com.sun.star.uno.Exception, IOException, OOException {
		// A null stream makes openDocument create a blank spreadsheet.
		this(session, null);
	}
	
	public OOCalcDocument(OOSession session, InputStream is) throws com.sun.star.uno.Exception, IOException, OOException {
		this.session = session;
		
		openDocument(is, FACTORY_CALC);
		
		doc = UnoRuntime.queryInterface(XSpreadsheetDocument.class, component);
		if(doc == null) {
			close();
			throw new OOException("Unsupported document type.");
		}
	}
		
}
