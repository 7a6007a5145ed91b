package com.velnonex.ibis.configuration.webservice;

import java.io.Serializable;

import javax.wsdl.Port;
import javax.wsdl.Service;

/**
 * An instance of this class holds a combination of a WSDL service and a WSDL
 * port, either of which may be null.
 *
 */
public class WSDLServicePort implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Both fields are stored as given and may be null, so callers of getService() and getPort() must
   * handle a null service or port.
   */
  private final Service service;
  private final Port port;

  /**
   * Creates a new <code>WSDLServicePort</code> with the specified service and
   * port.
   *
   * @param service
   * @param port
   */
  public WSDLServicePort(Service service, Port port) {
    this.service = service;
    this.port = port;
  }

  /**
   * Returns the <code>javax.wsdl.Service</code> of this
   * <code>WSDLServicePort</code>.
   *
   * @return service
   */
  public Service getService() {
    return service;
  }

  /**
   * Returns the <code>javax.wsdl.Port</code> of this
   * <code>WSDLServicePort</code>.
   *
   * @return port
   */
  public Port getPort() {
    return port;
  }
}
