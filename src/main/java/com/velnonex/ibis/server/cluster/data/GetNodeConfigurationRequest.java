/*
 * Requests one node's configuration, naming the node through the inherited NodeName element.
 */
package com.velnonex.ibis.server.cluster.data;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "GetNodeConfigurationRequest")
public class GetNodeConfigurationRequest extends AbstractNodeRequest {

}
