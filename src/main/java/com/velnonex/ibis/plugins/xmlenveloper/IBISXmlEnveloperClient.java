/*
 * Connects the XML Enveloper to the module configuration UI. It supplies the plugin's display
 * name, its component name and the wizard panel that edits the enveloper's settings.
 */
package com.velnonex.ibis.plugins.xmlenveloper;

import com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;

/**
 * Client part of the XML-Enveloper-Plugin.
 */
public class IBISXmlEnveloperClient extends AbstractModulePlugin implements I_ModulePlugin
{

  /**
   * {@inheritDoc}
   */
  @Override
  public String getPluginName()
  {
    return ("XML Enveloper");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ModuleEditorWizardBasePanel getFirstWizardPanel()
  {
    // A new panel is created on each call, so field values from an earlier panel are not reused.
    return new XmlEnveloperPanel();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getComponentName()
  {
    return "XMLEnveloperClient";
  }

  /**
   * @see com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin#isShowModuleEditorInWizard()
   */
  @Override
  public boolean isShowModuleEditorInWizard()
  {
    return false;
  }

}
