/*
 * Registers the scripting module as a module plugin: editing behaviour comes from ScriptingEditor,
 * and creating a module starts at the wizard panel where a script language is picked.
 */
package com.velnonex.ibis.plugins.scripting;

import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.plugins.scripting.editor.ScriptingEditor;

public class ScriptingClient extends ScriptingEditor implements I_ModulePlugin {

    public String getPluginName() {
        return "Scripting";
    }

    public ModuleEditorWizardBasePanel getFirstWizardPanel() {
        return new ScriptingWizardPanel();
    }

    public String getComponentName() {
        return "ScriptingClient";
    }

}
