/*
 * Lists the languages used by the task texts of a set of task modules. initLabelExportImportMaps
 * turns the TaskModules sections of the request into a map from module name to an owner tagged
 * user: or group:. A TaskTextExportHandler is built over that map. Each non-empty language code it
 * reports becomes a Language child of the returned Languages element. The BusinessProcessDiagrams
 * and Reports sections are parsed into lists as well. An unknown module name stops the operation
 * with a VelnonexException.
 */
package com.velnonex.ibis.plugins.configuration.processors.tasks;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.utils.multilanguage.tasktexts.export.TaskTextExportHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class GetLanguagesProcessor extends AbstractISConfigurationProcessor {

	public static final String OPERATION_GET_LANGUAGES = "getLanguages";

	@Override
	protected void doProcess() throws Exception {
		Element languages = getTaskLanguages();
		getResponse().addResponseContent(languages);
	}

	@Override
	protected String getOperationName() {
		return OPERATION_GET_LANGUAGES;
	}
	
	private Element getTaskLanguages() throws VelnonexException {

		LabelExportImportData definition = initLabelExportImportMaps(
				getOperationContent(), getLoginUserName());

		TaskTextExportHandler taskTextExporter = new TaskTextExportHandler(
				"", definition.taskModules);
		
		Element languages = DocumentHelper.createElement("Languages");
		// Blank codes are skipped, so an empty Languages element is returned when no usable
		// language is found.
		for (String twoDigitLanguage : taskTextExporter.getUsedLanguages()) {
			if (StringUtil.isSet(twoDigitLanguage)) {
				Element lang = DocumentHelper.createElement("Language");
				lang.setText(twoDigitLanguage);
				languages.add(lang);
			}
		}

		return languages;
	}

	private LabelExportImportData initLabelExportImportMaps(
			Element parmOperationElement, String workflowUser)
			throws VelnonexException {

		LabelExportImportData exportImportDef = new LabelExportImportData();
		// Each TaskModules section is handled in one of three modes, chosen by the first case that
		// is not empty: explicit Module children, then UserOrGroup children, then a fallback to
		// the login user when neither is present. With no TaskModules section at all, the map
		// stays empty.
		for (Element taskModule : parmOperationElement
				.elements("TaskModules")) {
			List<Element> modules = taskModule.elements("Module");
			List<Element> userGroups = taskModule.elements("UserOrGroup");

			if (!modules.isEmpty())
				for (Element module : modules) {
					if (module == null)
						throw new VelnonexException(
								"TaskModule name is not specified");
					GlobalModuleData data = IBISController.getInstance()
							.getWorkflowEngine()
							.getModuleData(module.getTextTrim());
					if (data == null)
						throw new VelnonexException("TaskModule "
								+ module.getTextTrim() + " was not found");

					// The owner tag depends on whether the module's own user is a group. For
					// example, module Orders owned by group Sales maps Orders to group:Sales.
					boolean isGroup = IBISUserEngine.getInstance().isUserGroup(
							data.getUser());
					exportImportDef.taskModules.put(module.getTextTrim(),
							(isGroup ? "group:" : "user:") + data.getUser());
				}
			else if (!userGroups.isEmpty()) {
				for (Element userOrGroup : userGroups) {
					boolean isGroup = IBISUserEngine.getInstance().isUserGroup(
							userOrGroup.getText());
					Collection<GlobalModuleData> moduleDataList = IBISController
							.getInstance().getWorkflowEngine()
							.getModulesForUserOrUserGroup(userOrGroup.getText());
					for (GlobalModuleData moduleData : moduleDataList) {
						// Only modules of the Task Generator plugin are kept here and in the
						// fallback, while the Module mode takes every named module whatever its
						// plugin. A module reached twice keeps the last owner written.
						if (moduleData.getPluginName().equals("Task Generator"))
							exportImportDef.taskModules.put(moduleData
									.getModuleName(), (isGroup ? "group:"
											: "user:")
									+ moduleData.getUser());
					}
				}
			} else {
				boolean isGroup = IBISUserEngine.getInstance().isUserGroup(
						workflowUser);
				Collection<GlobalModuleData> moduleDataList = IBISController
						.getInstance().getWorkflowEngine()
						.getModulesForUserOrUserGroup(workflowUser);
				for (GlobalModuleData moduleData : moduleDataList) {
					if (moduleData.getPluginName().equals("Task Generator"))
						exportImportDef.taskModules.put(moduleData
								.getModuleName(), (isGroup ? "group:" : "user:")
								+ workflowUser);
				}
			}
		}
		for (Element diagrams : parmOperationElement
				.elements("BusinessProcessDiagrams")) {
			for (Element diagram : diagrams.elements("Diagram"))
				exportImportDef.businessProcessDiagrams.add(diagram
						.getTextTrim());
			for (Element userOrGroup : diagrams
					.elements("UserOrGroup"))
				;
		}
		for (Element reports : parmOperationElement
				.elements("Reports")) {
			for (Element report : reports.elements("Report"))
				exportImportDef.reports.add(report.getTextTrim());
			for (Element userOrGroup : reports
					.elements("UserOrGroup"))
				;
		}
		return exportImportDef;
	}
	
	

	/**
	 * Holds what initLabelExportImportMaps reads from the request. taskModules maps each module
	 * name to its tagged owner, and the two lists hold the trimmed diagram and report names.
	 */
	private static class LabelExportImportData {
		HashMap<String, String> taskModules = new HashMap<String, String>();
		List<String> businessProcessDiagrams = new ArrayList<String>();
		List<String> reports = new ArrayList<String>();
	}
}
