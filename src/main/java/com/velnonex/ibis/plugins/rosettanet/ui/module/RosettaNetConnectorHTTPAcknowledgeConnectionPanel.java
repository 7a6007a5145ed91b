/*
 * Acknowledgement connection page that keeps all settings and behaviour of the HTTP output
 * connection page, changing only its title and description texts.
 */
package com.velnonex.ibis.plugins.rosettanet.ui.module;

public class RosettaNetConnectorHTTPAcknowledgeConnectionPanel extends RosettaNetConnectorHTTPOutputConnectionPanel {

    public RosettaNetConnectorHTTPAcknowledgeConnectionPanel() {
        setTitle(this.getLangString("HTTPRosettaNetInputConnectorAckTitle"));
    }

    @Override
    public String getDescription() {
        return getLangString("HTTPRosettaNetInputConnectorAckDescription");
    }

}
