/*
 * Classifies workflow modules by the plugin name they were created from. fromPluginName matches
 * names exactly and case-sensitively, with spaces in the multi-word names, so "Workflow Starter"
 * maps to WorkflowStarter. Any unmatched name, including the "Empty" control that ModelAdaptor
 * creates, maps to Other, and a null name throws NullPointerException.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.validation.adaptors;

public enum ModuleType {
    Demultiplexer,
    Exit,
    Joiner,
    Multiplexer,
    Splitter,
    Throw,
    WorkflowStarter,
    WorkflowConnector,
    TaskGenerator,
    WebApplicationConnector,
    Other;

    public static ModuleType fromPluginName(String pluginName) {
        if (pluginName.equals("Demultiplexer")) {
            return Demultiplexer;
        } else if (pluginName.equals("Exit")) {
            return Exit;
        } else if (pluginName.equals("Joiner")) {
            return Joiner;
        } else if (pluginName.equals("Multiplexer")) {
            return Multiplexer;
        } else if (pluginName.equals("Splitter")) {
            return Splitter;
        } else if (pluginName.equals("Throw")) {
            return Throw;
        } else if (pluginName.equals("Workflow Starter")) {
            return WorkflowStarter;
        } else if (pluginName.equals("Workflow Connector")) {
            return WorkflowConnector;
        } else if (pluginName.equals("Task Generator")) {
            return TaskGenerator;
        } else if (pluginName.equals("Web Application Connector")) {
            return WebApplicationConnector;
        } else {
            return Other;
        }
    }
}
