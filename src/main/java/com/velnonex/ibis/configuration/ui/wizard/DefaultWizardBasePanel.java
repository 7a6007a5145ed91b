/*
 * Reads the property model from the DefaultWizard two container levels above this panel.
 */
package com.velnonex.ibis.configuration.ui.wizard;

import com.velnonex.ibis.utils.IBISPropertyHandler;

public abstract class DefaultWizardBasePanel extends WizardBasePanel {

	protected IBISPropertyHandler getModel() {
	  return ((DefaultWizard) getParent().getParent()).getModel();
  }
}
