/*
 * Builds a Swing component showing a web service connector's endpoint binding tree, sized so it
 * can be captured as an image for a report. render reads the connector properties for the module,
 * loads the endpoint's WSDL definition into the tree when one exists and expands its nodes, then
 * lays the tree out inside a panel and returns that panel.
 */
package com.velnonex.ibis.plugins.reportdatacollector.imagerender;

import com.velnonex.ibis.configuration.webservice.endpointeditor.EndpointBindingTree;
import com.velnonex.ibis.plugins.webservice.WSConnectorProperties;
import com.velnonex.ibis.plugins.webservice.WSConnectorPropertiesImpl;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class WSConnectorMethodTreeImageRenderer implements ModuleImageRenderer {
	
	static final IBISTracer Tracer = IBISTracer.getTracer(WSConnectorMethodTreeImageRenderer.class);

	@Override
	public JComponent render(IBISPropertyHandler moduleProperties,
			WorkflowData workflowData, WorkflowModuleData moduleData)
			throws Exception {
		Tracer.log("enter generateWebServiceConnectorMethodTreeImage");

	    EndpointBindingTree		tree = new EndpointBindingTree();
	    WSConnectorProperties	wsProperties = new WSConnectorPropertiesImpl( moduleProperties, workflowData, moduleData, true);

	    // Without a WSDL definition the tree stays empty, but a panel holding it is still
	    // returned.
	    if ( wsProperties.getEndpointProperties().getWSDLDefinition() != null) {
	        tree.setEndpointWSDLDefinition( wsProperties.getEndpointProperties().getWSDLDefinition());
	        tree.expandAllWSDLElementNodes();
	    }
	    JPanel newContentPanel = new JPanel(new BorderLayout());
	    newContentPanel.add(tree);
	    // addNotify and packing a frame that is never shown give the panel real sizes and layout;
	    // the frame is disposed at once, and the laid-out panel is returned.
	    newContentPanel.addNotify();
	    JFrame frame = new JFrame();
	    frame.setContentPane(newContentPanel);
	    frame.pack();
	    frame.dispose();
	    return newContentPanel;
	}

}
