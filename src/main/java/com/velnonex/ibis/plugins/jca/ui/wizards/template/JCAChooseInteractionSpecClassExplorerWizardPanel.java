/*
 * Wizard step that looks for InteractionSpec implementations. It searches the jar files picked in
 * the library step, falls back to the inherited class path when none are saved, and leads on to
 * the record step.
 */
package com.velnonex.ibis.plugins.jca.ui.wizards.template;

import com.velnonex.ibis.plugins.jca.JCAConnectorClient;
import com.velnonex.ibis.plugins.reflection.ui.wizards.template.ReflectionClassExplorerWizardPanel;
import com.velnonex.ibis.utils.StringUtil;

import java.util.List;

public class JCAChooseInteractionSpecClassExplorerWizardPanel extends ReflectionClassExplorerWizardPanel  {

  private static final String CLASS_NAME_INTERACTION_SPEC = "javax.resource.cci.InteractionSpec";

  public JCAChooseInteractionSpecClassExplorerWizardPanel( String title ) {
	super( title );
  }

  @Override
  protected String[] getClassPath() {
    // The library step saves its choices as one comma-separated string. For example "a.jar,b.jar"
    // becomes the class path {"a.jar", "b.jar"}.
    final String libNames = getModel().getProperty(
        JCAChooseLibExplorerWizardPanel.PROPERTY_KEY_LIB_NAME, "" );
    if( StringUtil.isSet( libNames )  ) {
      final List<String> classPathList = StringUtil.explode( ",", libNames );
      return classPathList.toArray( new String[classPathList.size()] );
    }
    return super.getClassPath();
  }

  @Override
  public String getDescription() {
	return JCAConnectorClient.getLangString("JCAChooseInteractionSpecClassExplorerWizardPanelDescription");
  }

  @Override
  protected String getInterface() {
	// This interface name is handed to the inherited explorer as the type being browsed for.
	return CLASS_NAME_INTERACTION_SPEC;
  }

  @Override
  protected void setNextPanel() {
	getSequenceManager().setNext( "JCAChooseInteractionSpecClassExplorerWizardPanel", "JCAChooseRecordExplorerWizardPanel" );
  }

}
