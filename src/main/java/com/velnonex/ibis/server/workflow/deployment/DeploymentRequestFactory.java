/*
 * Parses the deployment processing XML into a DeploymentResponseParser, extracts the client UID
 * from the object type, and builds a DeploymentRequest whose stored object type has that UID
 * removed; parse failures propagate as Exception.
 */
package com.velnonex.ibis.server.workflow.deployment;

import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.utils.deployment.DeploymentResponseParser;

public class DeploymentRequestFactory {

    public static DeploymentRequest buildFrom(String objectType, String deployProcessing) throws Exception {
	DeploymentResponseParser parser = new DeploymentResponseParser();
	parser.parseResponseXml(deployProcessing);

	ClientUID clientUID = ClientUID.clientUIDFromObjectNameOrType(objectType);

	return new DeploymentRequest(clientUID, parser, ClientUID.removeToolsetClientUID(objectType));
    }

}
