/*
 * Registers the reply module with the configuration client under plugin name "Reply" and component
 * name "ReplyClient", with no properties wizard, since getFirstWizardPanel returns null.
 */
package com.velnonex.ibis.plugins.reply;

import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.plugins.IBISNoPropertiesPanel;

public class IBISReplyClient extends IBISNoPropertiesPanel implements I_ModulePlugin
{

    @Override
    public String getPluginName()
    {
        return "Reply";
    }

    @Override
    public ModuleEditorWizardBasePanel getFirstWizardPanel()
    {
        return null;
    }

    @Override
    public String getComponentName() {
        return "ReplyClient";
    }
}
