package com.velnonex.ibis.plugins.cryptographer;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;

import java.util.Optional;

/**
 * Base interface for handlers in a plugin with information for the client.
 */
interface CryptographerHandlerClientInfo {
  /**
   * Returns the type of this cryptography handler.
   * The handler is handled by this type (from the properties).
   *
   * @return The type
   */
  String getType();

  /**
   * Returns a dedicated wizard panel class associated with this cryptography handler.
   * It's called when this type is selected in the first wizard panel.
   *
   * @return wizard panel for the specific handler
   */
  Optional<Class<? extends ModuleEditorWizardBasePanel>> getWizardPanelClass();

  /**
   * Returns key to the message file for the title (UI).
   *
   * @return key to the title
   */
  String getTitleMessageKey();
}
