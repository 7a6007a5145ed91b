/*
 * Produces a read-only, fully expanded XML tree of a web service connector's WSDL document, sized
 * for rendering into a report image. render sets up an XmlPanel subclass whose defaults start in
 * tree view, loads the WSDL document when the connector has a definition, then expands and sizes
 * the panel's tree component. The tree component is returned, not the panel.
 */
package com.velnonex.ibis.plugins.reportdatacollector.imagerender;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTree;
import com.velnonex.ibis.plugins.webservice.WSConnectorProperties;
import com.velnonex.ibis.plugins.webservice.WSConnectorPropertiesImpl;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Dimension;

import javax.swing.JComponent;

public class WSConnectorWSDLImageRenderer implements ModuleImageRenderer {
	
	static final IBISTracer Tracer = IBISTracer.getTracer(WSConnectorWSDLImageRenderer.class);

	@Override
	public JComponent render(IBISPropertyHandler moduleProperties,
			WorkflowData workflowData, WorkflowModuleData moduleData)
			throws Exception {
		Tracer.log("enter generateWebServiceConnectorWSDLPicture");

	    XmlPanel wsdlPanel = new XmlPanel("", Colors.RESULT_TREE, Colors.backgroundColor, Colors.RESULT_TREE_BACKGROUND) {

	        @Override
	        protected void defaults() {
	            defaultTextEditor();
	            defaultTreeEditor();
	            defaultSchemaEditor();
	            defaultWsdlEditor();
	            setView( "tree");
	        }

	    };
	    wsdlPanel.setEditable( false);
	    WSConnectorProperties wsProperties = new WSConnectorPropertiesImpl( moduleProperties, workflowData, moduleData, true);

	    if ( wsProperties.getEndpointProperties().getWSDLDefinition() != null) {
	        wsdlPanel.setDocument( wsProperties.getEndpointProperties().getWSDLDefinition().getWSDLDocument());
	    }
	    XmlTree xmltree = wsdlPanel.getTreeComponent();
	    xmltree.expandAll();
	    // addNotify makes the tree displayable without putting it in a visible window.
	    xmltree.addNotify();

	    // Assumes 16 pixels per row; for example 40 rows after expandAll give a tree of 800 by
	    // 640.
	    int xmlTreeHeight = xmltree.getRowCount()*16;

	    Tracer.log("xmltreeRowCount:"+xmltree.getRowCount());
	    Tracer.log("xmlTreeheight"+xmlTreeHeight);

	    xmltree.setSize(new Dimension(800,xmlTreeHeight));

	    return xmltree;
	}

}
