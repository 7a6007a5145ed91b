/*
 * Opens the comparison wizard as a frame, using a CompareInputData that is either built from the
 * seven constructor arguments or passed in whole. For the four typed compares, it hands the input
 * to the wizard under the individual-compare title. For anything else, it opens a wizard without
 * input under the general title.
 */
package com.velnonex.ibis.configuration.compare.wizard;

import com.velnonex.ibis.configuration.compare.CompareInputData;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;

import java.awt.event.ActionEvent;
import java.util.List;

public class LaunchCompareWizardAction extends AbstractToolsetAction {
	
	private CompareInputData inputData = new CompareInputData();

	public LaunchCompareWizardAction() {
	}

	public LaunchCompareWizardAction(String compareType, String compareName, String compareGroup, 
			String user, String modelType, String modelVersion, List<?> treeNodes) {
		this.inputData.setCompareType(compareType);
		this.inputData.setCompareName(compareName);
		this.inputData.setCompareGroup(compareGroup);
		this.inputData.setCompareUser(user);
		this.inputData.setModelType(modelType);
		this.inputData.setModelVersion(modelVersion);
		this.inputData.setTreeNodes(treeNodes);
	}
	
	public LaunchCompareWizardAction(CompareInputData inputData) {
		this.inputData = inputData;
	}

	@Override
	public void perform(ActionEvent e) {
		String compareType = inputData.getCompareType();
		ComparisonWizard compareWizard;
		// The no-argument constructor keeps the default input, so its compare type decides the
		// path; any type outside the four, including null, opens the general wizard and the input
		// is not passed on.
		if(!"report".equals(compareType) && !"repositoryinfo".equals(compareType) 
				&& !"diagramsinfo".equals(compareType) && !"modulesinfo".equals(compareType)) {
			compareWizard = new ComparisonWizard();
			compareWizard.showWizardAsFrame(getLangString("CompareDeployProcessEngine.title"), true);
		} else {
			compareWizard = new ComparisonWizard(inputData);
			compareWizard.showWizardAsFrame(getLangString("IndividualCompareDeployProcessEngine.title"), true);
		}
	}
}
