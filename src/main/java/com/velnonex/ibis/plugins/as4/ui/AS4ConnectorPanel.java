package com.velnonex.ibis.plugins.as4.ui;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardDispatcherPanel;
import com.velnonex.ibis.plugins.as4.ui.listener.AS4SecurityConfigPanel;

/**
 * This is a panel that acts as a dispatcher between different Wizard panels.
 * Input connectors continue with the listener CPA panel, all others with the sender CPA panel.
 */
public class AS4ConnectorPanel extends ModuleEditorWizardDispatcherPanel {


  /**
   * Returns the class of the next panel that will be displayed depending on
   * whether the connector is an input connector.
   *
   * @return the next panels class.
   */
  @Override
  protected Class<?> getNextPanelClass() {
    // Only input connectors get the listener panel.
    if (getModel().isInputConnector()) {
      return AS4CPAChooserForListenerPanel.class;
    }
    return AS4CPAChooserForSenderPanel.class;
  }

  /**
   * Returns all possible next panel classes
   *
   * @return an array of possible next classes
   */
  @Override
  protected Class<?>[] getAllPossibleNextPanelClasses() {
    // The security panel is listed too, although getNextPanelClass never returns it.
    return new Class<?>[]{AS4CPAChooserForListenerPanel.class,
            AS4CPAChooserForSenderPanel.class,
            AS4SecurityConfigPanel.class
    };
  }


}
