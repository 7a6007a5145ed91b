/*
 * Collects the miscellaneous server settings shown under one node of the server configuration
 * tree. Each call to getProperties builds a new list from the copy() of each stored
 * ServerConfiguration property and passes every one through the inherited addProperty helper.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.util.ArrayList;
import java.util.List;

public class ServerMiscTreeNode extends ServerConfigurationTreeNode {

    public ServerMiscTreeNode() {
        super(BasePanel.getLangString("ServerConfigurationNodeMisc"));
    }

    public List<IBISProperty> getProperties() {
        List<IBISProperty> props = new ArrayList<IBISProperty>();
        
        // The seven properties are added in this order: deployment artifact saving, default
        // language, languages, MIME type map, server system properties, shrink trigger and
        // midnight task trigger time.
        addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.SaveDeploymentArtifact).copy());
        addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.DefaultLanguage).copy());
        addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.Languages).copy());
        addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.MimeTypesMap).copy());
        
        addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.ServerSystemProperties).copy());

        addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.ShrinkTrigger).copy());
        addProperty(props, ServerConfiguration.getProperty(ServerConfiguration.MidnightTaskTriggerTime).copy());
        
        return props;
    }
}
