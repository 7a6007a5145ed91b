/*
 * Constants shared by the connector, client and wizard: the resource bundle, the plugin name, and
 * the property keys for host, port and the connection-test flag.
 */
package com.velnonex.ibis.plugins.openoffice;

import com.velnonex.ibis.configuration.ui.util.ResourceManager;

public interface OOStatics {
    ResourceManager RES = ResourceManager.getInstance(OOStatics.class, "bundle");

    String PLUGIN_NAME = "OpenOffice Connector";

    String CONNECTION_TEST = "oo.connectionTest";

    String HOST = "oo.host";
    String PORT = "oo.port";
    String SHUTDOWN = "oo.shutdown";

}
