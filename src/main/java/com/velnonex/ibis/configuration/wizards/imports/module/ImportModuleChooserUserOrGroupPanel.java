/*
 * Adapts the shared user-or-group chooser for module imports. It swaps in module-specific texts
 * for the unlock option. When diagrams are not blocked on checkout, it adds a comment area and a
 * rename option to the settings panel. After the base checks pass, it asks the user to confirm and
 * reads the chosen zip's type, so that only a module archive, or a confirmed user, group or
 * diagram archive, passes validation.
 */
package com.velnonex.ibis.configuration.wizards.imports.module;

import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.wizards.imports.panels.BaseChooseUserOrUserGroupPanel;
import com.velnonex.ibis.configuration.wizards.imports.workflow.ImportZipValidation;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.io.File;
import java.io.IOException;
import javax.swing.JOptionPane;

/**
 * Wizard Panel to choose the user or usergroup to which the module(s) should be imported
 *
 */
public class ImportModuleChooserUserOrGroupPanel extends BaseChooseUserOrUserGroupPanel {
	
	private static IBISTracer Tracer = IBISTracer.getTracer(ImportModuleChooserUserOrGroupPanel.class);

	@Override
	protected String getImportAndUnlockDiagramsAndModulesDescription() {
		return BasePanel.getLangString("ImportWizard.Module.UnlockModules");
	}

	@Override
	protected String getImportAndUnlockDiagramsAndModulesInfoDescription() {
		return BasePanel.getLangString("ImportAndUnlockModules.Info");
	}
	
	@Override
	protected DialogGroupPanel getSouthPanel() {
		// With blocking on, the base panel decides and may return null. Otherwise the base returns
		// null unless a technical import is declared, so a fresh panel is created before the two
		// extra rows are added.
		if (ServerConfiguration.isBlockDiagramOnCheckout()) {
			return super.getSouthPanel();
			
		} else {
			DialogGroupPanel moduleImportPanel = super.getSouthPanel();
			if (moduleImportPanel == null) {
				moduleImportPanel = createSouthPanel();
			}
			addWorkflowOrModuleImportCommentPanel(moduleImportPanel);
			addRenameCreateModuleForNonSysConnCheckBox(moduleImportPanel);
			return moduleImportPanel;
		}
	}

	@Override
	public WizardErrors validatePanel() {
		WizardErrors errors = super.validatePanel();
		if (errors.existErrors()) {
			return errors;
		}
		// Reached only after the base checks pass; any answer but Yes becomes an error pointing at
		// the user tree, so the user picks another target.
		int result = IBISMessage.getInstance().showQuestion(BasePanel.getLangString("ModuleImportWarning"));
		
		if (result != JOptionPane.YES_OPTION) {
			String key = "ChooseUserOrUserGroupPanelErrorSelectDifferentUser";
			errors.addError(BasePanel.getLangString(key), getUserTree());
		}else {
			try { 
				// importFile is set through setImportFile before this runs. The zip's type decides
				// the outcome: MODULE passes; USER, USERGROUP and DIAGRAM need a second Yes;
				// BACKUP, null and any other type add an error.
				File importFile = new File(this.importFile);
				ImportZipValidation validate = new ImportZipValidation();
				String typeOfImport = validate.validateZip(importFile);
				if (null != typeOfImport && "USER".equals(typeOfImport) || "USERGROUP".equals(typeOfImport)) {
					int selection = IBISMessage.getInstance().showQuestion(BasePanel.getLangString("WarningUserImportModuleEditor"));
					if (selection != JOptionPane.YES_OPTION) {
						errors.addError(BasePanel.getLangString("WarningImportCancel"));
					}
				} else if (null != typeOfImport && "DIAGRAM".equals(typeOfImport)) {
					int selection = IBISMessage.getInstance().showQuestion(BasePanel.getLangString("WarningDiagramImport"));
					if (selection != JOptionPane.YES_OPTION) {
						errors.addError(BasePanel.getLangString("WarningImportCancel"));
					}
				} else if (null != typeOfImport && "BACKUP".equals(typeOfImport)) {
					errors.addError(BasePanel.getLangString("WarningBackupImport"));
				} else if (null != typeOfImport && !"MODULE".equals(typeOfImport)){
					errors.addError(BasePanel.getLangString("WarningImportInvalid"));
				}else if(null == typeOfImport) {
					errors.addError(BasePanel.getLangString("WarningImportInvalid"));
				}
			} catch (IOException e) {
				Tracer.debug("IOException: " + e);
			}
		}

		return errors;
	}

}
