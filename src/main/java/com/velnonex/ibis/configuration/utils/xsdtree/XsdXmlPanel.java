/*
 * XML panel set up for schema files. Types are always shown, schema template generation is off,
 * and the file chooser offers only XSD (the default) and XML filters. setData falls back to plain
 * XML display when schema loading fails for input that is not an XsdDocument. If the schema editor
 * is active but its tree has no model, the data is loaded again as XML.
 */
package com.velnonex.ibis.configuration.utils.xsdtree;

import com.velnonex.ibis.configuration.ui.filechooser.XmlFileFilter;
import com.velnonex.ibis.configuration.ui.filechooser.XsdFileFilter;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.utils.IBISTracer;

public class XsdXmlPanel extends XmlPanel {

	private static final long serialVersionUID = 1L;
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(XsdXmlPanel.class);

	public XsdXmlPanel(String langString) {
		super(langString);
		getSchemaComponent().setAlwaysShowTypes(true);
		setGenerateSchemaTemplateItemEnable(false);
        // Removes the existing filters before the two below are added.
        getFileChooser().resetChoosableFileFilters();        
        XsdFileFilter xsdFileFilter = new XsdFileFilter();
        getFileChooser().addChoosableFileFilter(xsdFileFilter);
        getFileChooser().addChoosableFileFilter(new XmlFileFilter());
        getFileChooser().setFileFilter(xsdFileFilter);
	}

	@Override
	public void setData(Object value, MimeTypes mimeType) {
		try {
			super.setData(value, mimeType);
		} catch (XsdException e) {
		    Tracer.error("XsdException occured", e);
		    if (value instanceof XsdDocument) {
		        throw e;
		    } else {
		        IBISMessage.getInstance().showError(e);
	            this.clear();

	            // try to set the data again as XML
	            super.setData(value, MimeTypes.xmlMimeType);
		    }
		}
		// Exact class comparison, so a subclass of XsdEditor does not match. When the tree has no
		// model, a raw value is reloaded as it is, and a document is first turned into text
		// through getData("text/xml"). Otherwise the first row is expanded.
		if (getActiveComponent().getClass() == XsdEditor.class) {
			if (getSchemaComponent().getXsdTree().getModel() == null) {
				if (!(value instanceof XsdDocument)) {
					super.setData(value, MimeTypes.xmlMimeType);
				} else {
					super.setData(getData("text/xml"), MimeTypes.xmlMimeType);
				}
			} else {
				getTreeComponent().expandRow(0);
			}
		}

	}
}
