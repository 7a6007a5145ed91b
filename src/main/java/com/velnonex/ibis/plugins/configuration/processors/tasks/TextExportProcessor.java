package com.velnonex.ibis.plugins.configuration.processors.tasks;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.utils.multilanguage.tasktexts.export.TaskTextExportHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Processor for the operation TextExport.
 *
 */
public class TextExportProcessor extends AbstractISConfigurationProcessor {

	public static final String OPERATION_TEXT_EXPORT = "TextExport";

	@Override
	protected void doProcess() throws Exception {
		Document export = getTextExport();
		getResponse().addResponseContent(export);
	}

	@Override
	protected String getOperationName() {
		return OPERATION_TEXT_EXPORT;
	}

	private Document getTextExport() throws VelnonexException {
		LabelExportImportData definition = initLabelExportImportMaps(getOperationContent(), getLoginUserName());
		// The exporter receives only the task module map. The collected diagram and report names
		// are not passed on.
		TaskTextExportHandler taskTextExporter = new TaskTextExportHandler("", definition.taskModules);
		return taskTextExporter.exportLabels2XML();
	}

	/**
	 * @param parmOperationElement
	 * @param workflowUser
	 * @throws VelnonexException
	 */
	@SuppressWarnings("unchecked")
	private LabelExportImportData initLabelExportImportMaps(Element parmOperationElement, String workflowUser) throws VelnonexException
	{
		// Each TaskModules element uses exactly one source, in this order: explicit Module names,
		// else UserOrGroup entries, else all task modules of the login user. The map is keyed by
		// module name, so a module found twice keeps the last value.
		LabelExportImportData exportImportDef = new LabelExportImportData();

		//Init label export definition
		List<Element> elems = parmOperationElement.elements("TaskModules");
		//Add task modules
		for (Element taskModule : elems) {

			//Take all "Module" elements
			List<Element> modules = taskModule.elements("Module");
			List<Element> userGroups = taskModule.elements("UserOrGroup");

			if (!modules.isEmpty())
			{
				for (Element module : modules)
				{
					if (module == null)
					{
						throw new VelnonexException("TaskModule name is not specified");
					}
					// An unknown module name fails the whole request.
					GlobalModuleData data = IBISController.getInstance().getWorkflowEngine().getModuleData(module.getTextTrim());
					if (data == null)
					{
						throw new VelnonexException("TaskModule " + module.getTextTrim() + " was not found");
					}

					boolean isGroup = IBISUserEngine.getInstance().isUserGroup(data.getUser());
					// The value is the owner with a prefix, e.g. a module owned by group "sales"
					// gives "group:sales".
					exportImportDef.taskModules.put(module.getTextTrim(),
					                     (isGroup ? "group:" : "user:") + data.getUser());
				}
				continue;
			}

			//Check if we should export the labels of a particular user or upon all task modules accessible by particular user group
			if (!userGroups.isEmpty())
			{
				for (Element userOrGroup : userGroups)
				{
					//Check if the specified "userOrGroup" is a user group
					boolean isGroup = IBISUserEngine.getInstance().isUserGroup(userOrGroup.getText());

					// Only modules whose plugin name is "Task Generator" are kept.
					Collection<GlobalModuleData> moduleDataList = IBISController.getInstance().getWorkflowEngine().getModulesForUserOrUserGroup(userOrGroup.getText());
					for (GlobalModuleData moduleData : moduleDataList)
					{
						//Only task modules are supported
						if (moduleData.getPluginName().equals("Task Generator"))
						{
							// The prefix comes from the requested entry, but the name after it is
							// the module's own user.
							exportImportDef.taskModules.put(moduleData.getModuleName(),
							                     (isGroup ? "group:" : "user:") + moduleData.getUser());
						}
					}
				}
				continue;
			}

			boolean isGroup = IBISUserEngine.getInstance().isUserGroup(workflowUser);
			Collection<GlobalModuleData> moduleDataList = IBISController.getInstance().getWorkflowEngine().getModulesForUserOrUserGroup(workflowUser);
			for (GlobalModuleData moduleData : moduleDataList)
			{
				//Only task modules are supported
				if (moduleData.getPluginName().equals("Task Generator"))
				{
					// Here both the prefix and the name come from the login user.
					exportImportDef.taskModules.put(moduleData.getModuleName(),
					                     (isGroup ? "group:" : "user:") + workflowUser);
				}
			}

		}
		//Add workflow diagrams
		elems = parmOperationElement.elements("BusinessProcessDiagrams");
		for (Element diagrams : elems)
		{
			for (Element diagram : diagrams.elements("Diagram"))
			{
				// Names are trimmed.
				exportImportDef.businessProcessDiagrams.add(diagram.getTextTrim());
			}
			for (Element userOrGroup : diagrams.elements("UserOrGroup"))
			{
				//TODO: check if user / usergroup is valid
				//TODO: retrieve business process diagrams by user
			}
		}
		//Add reports
		elems = parmOperationElement.elements("Reports");
		for (Element reports : elems)
		{
			for (Element report : reports.elements("Report"))
			{
				exportImportDef.reports.add(report.getTextTrim());
			}
			for (Element userOrGroup : reports.elements("UserOrGroup"))
			{
				//TODO: check if user / user group is valid
				//TODO: retrieve reports by user
			}
		}

		return exportImportDef;
	}

	/**
	 * Plain holder whose fields are filled and read directly by the outer class.
	 */
	private static class LabelExportImportData
	{
		//HashMap that holds all task modules by "moduleName". The value is the prefixed user or group name.
		HashMap<String, String> taskModules = new HashMap<>();
		//List of business process diagrams.
		List<String> businessProcessDiagrams = new ArrayList<>();
		//List of reports.
		List<String> reports = new ArrayList<>();
	}

}
