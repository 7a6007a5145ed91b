package com.velnonex.ibis.configuration.module.plugins;

/**
 * Module Editor Plugin for Connectors (e.g. Adapters, Translators)
 * 
 * @see AbstractIBISModuleEditorClientPluginPanel
 */
public abstract class AbstractConnectorPlugin extends AbstractModulePlugin {
}
