/*
 * Acts as a routing page with no content of its own: before display it sets its successor in the
 * sequence to getNextPanelClass, and right after display it moves on. If the navigator's last
 * panel is one of the possible next panels, the user came back, so it steps back again instead of
 * forward. Final methods keep subclasses from changing this.
 */
package com.velnonex.ibis.configuration.module.wizard;

import com.velnonex.ibis.configuration.ui.wizard.WizardDispatcherPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;

/**
 * 
 * Module editor wizard panel that only forwards to the next panel it selects.
 * 
 */
public abstract class ModuleEditorWizardDispatcherPanel extends ModuleEditorWizardBasePanel implements WizardDispatcherPanel {
	private static final long serialVersionUID = 1L;

	protected abstract Class<?> getNextPanelClass();

	protected abstract Class<?>[] getAllPossibleNextPanelClasses();

	protected final void initializePanel() {
	}

	protected final void prepareComponents() {
		Class<?> nxtPanelClass = getNextPanelClass();
		// A null class leaves the existing successor unchanged.
		if (nxtPanelClass != null) {
			getSequenceManager().setNext(this.getClass().getName(), nxtPanelClass.getName());
		}
	}

	public final void prepareAfterShow() {
		Class<?>[] allNextPanels = getAllPossibleNextPanelClasses();
		if (allNextPanels != null) {
			for (Class<?> panelClass : allNextPanels) {
				if (panelClass.getName().equals(getNavigator().getLastPanel())) {
					getNavigator().goToPreviousPanel();
					return;
				}
			}
		}
		getNavigator().goToNextPanel();
	}

	public final WizardErrors validatePanel() {
		return null;
	}

	public final void savePanel() {
	}

}
