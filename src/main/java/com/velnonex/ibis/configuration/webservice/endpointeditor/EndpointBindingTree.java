package com.velnonex.ibis.configuration.webservice.endpointeditor;

import com.velnonex.ibis.configuration.utils.wsdltree.WSDLTree;
import com.velnonex.ibis.configuration.webservice.EndpointWSDLDefinition;
import com.velnonex.ibis.utils.IBISTracer;

/**
 * Subclass for the WSDLTree used on the Endpoint bindings.
 */
public class EndpointBindingTree extends WSDLTree {
  private static final long serialVersionUID = 1L;

  private static final IBISTracer Tracer = IBISTracer.getTracer(EndpointBindingTree.class);

  private EndpointWSDLDefinition endpointWSDLDefinition;

  /**
   * Sets the endpoint WSDL definition shown by this tree.
   *
   * @param wsdlDefinition the wsdlDefinition
   */
  public void setEndpointWSDLDefinition(EndpointWSDLDefinition wsdlDefinition) {
    // The field is kept because rebuildTree() builds from the endpoint definition. It is set
    // before the base setter runs.
    endpointWSDLDefinition = wsdlDefinition;
    super.setWSDLDefinition(wsdlDefinition);
  }

  @Override
  public void rebuildTree() {
    getWSDLTreeModel().buildFromEndpointWSDLDefinition(endpointWSDLDefinition);

    Tracer.debug("getRowCount() " + getRowCount());
    expandRow(0);
    // The root row is always expanded. If a second row exists, it is expanded and selected.
    // Otherwise the root is selected.
    if (getRowCount() > 1) {
      expandRow(1);
      setSelectionRow(1);
    } else {
      setSelectionRow(0);
    }
  }
}
