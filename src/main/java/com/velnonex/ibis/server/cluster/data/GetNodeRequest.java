/*
 * Requests details of one node, identified by the inherited NodeName element.
 */
package com.velnonex.ibis.server.cluster.data;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "GetNode")
public class GetNodeRequest extends AbstractNodeRequest {


}
