/*
 * Renders an XSLT converter module's stylesheet as an expanded tree table for a report image.
 * render parses the stylesheet text in the module property xslt.stylesheet with a SAX reader.
 * generateXSLTConverterPicture builds the tree table from the parsed document, widens its three
 * columns, and sizes both the table and the panel around it to fit every row.
 */
package com.velnonex.ibis.plugins.reportdatacollector.imagerender;

import com.velnonex.ibis.configuration.utils.istreetable.ISXmlTreeAsRenderer;
import com.velnonex.ibis.configuration.utils.istreetable.ISXslTreeTable;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XMLProcessorUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.FileNotFoundException;
import java.io.StringReader;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

public class XSLTConverterImageRenderer implements ModuleImageRenderer {
	
	static final IBISTracer Tracer = IBISTracer.getTracer(XSLTConverterImageRenderer.class);

	@Override
	public JComponent render(IBISPropertyHandler moduleProperties,
			WorkflowData workflowData, WorkflowModuleData moduleData)
			throws FileNotFoundException, DocumentException {

		SAXReader myReader = XMLProcessorUtil.getSaxReader();
		String script = moduleProperties.getProperty("xslt.stylesheet");
		// Stylesheet text that is not well-formed XML makes read throw DocumentException, which
		// propagates to the caller.
		Document xslScript =myReader.read(new StringReader(script));
		
		return generateXSLTConverterPicture(xslScript,workflowData,moduleData);
	}
	
	private JComponent generateXSLTConverterPicture(Document xslScript,
			WorkflowData wd, WorkflowModuleData wmd) {
		
		Tracer.log("enter generateXSLTConverterPicture");

		ISXslTreeTable xslTreeTable = new ISXslTreeTable(xslScript);
		ISXmlTreeAsRenderer xmlTree = xslTreeTable.getXmlTree();

		// getRowCount is read again on each pass, so rows revealed by expanding row i are reached
		// later in the same loop and the whole tree unfolds top to bottom.
		for (int i = 0; i < xmlTree.getRowCount(); i++) {
			xmlTree.expandRow(i);
		}

		// Minimum widths of 400, 20 and 400 pixels add up to 820, which fits within the 823-pixel
		// width set below.
		xslTreeTable.getColumnModel().getColumn(0).setMinWidth(400);
		xslTreeTable.getColumnModel().getColumn(1).setMinWidth(20);
		xslTreeTable.getColumnModel().getColumn(2).setMinWidth(400);

		JPanel newContentPanel = new JPanel(new BorderLayout());
		newContentPanel.add(xslTreeTable);
		newContentPanel.addNotify();
		// Height is row count times row height; for example 30 rows of 16 pixels give 823 by 480.
		// The panel and the table get the same size directly, since no frame is packed here to lay
		// them out.
		newContentPanel.setSize(new Dimension(823, xslTreeTable
				.getRowCount()
				* xslTreeTable.getRowHeight()));
		xslTreeTable.setSize(new Dimension(823, xslTreeTable
				.getRowCount()
				* xslTreeTable.getRowHeight()));

		Tracer.log("height" + xslTreeTable.getRowCount() * xslTreeTable.getRowHeight());

		return newContentPanel;
	}

}
