/*
 * Named processing rule made of numbered tasks, each an XPath string paired with a data source
 * name and active, case-sensitive and invert flags. init reads the tasks from a property handler
 * as task.1.*, task.2.* and so on, and toPropertyHandler writes them back with the same numbering,
 * together with the failFast flag. Alongside the task actions, init builds a list of data source
 * references with their DB or XML prefix stripped. This column list is kept separately:
 * toPropertyHandler does not write it and setActions does not change it.
 */
package com.velnonex.ibis.plugins.lookup.core.module.model.processingrules;

import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DatasourceReference;
import com.velnonex.ibis.plugins.lookup.IBISLookupClient;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;

import java.util.List;
import java.util.Vector;

public class ProcessingRule {

	private static final String PROPERTY_KEY_FAILFAST = "failFast";

	private final List<TaskAction> fActionList = new Vector<TaskAction>();
	private final List<DatasourceReference> fDataSourceReferences = new Vector<DatasourceReference>();

	private boolean fIsFailFast = false;
	private String fName = "";

	public ProcessingRule(String name) {
		// A rule built this way has no tasks, and failFast is false.
		this(name, null);
	}

	public ProcessingRule(String name, IBISPropertyHandler propertyHandler) {
		setName(name);
		init(propertyHandler);
	}

	private void init(final IBISPropertyHandler propertyHandler) {
		// Without properties the rule keeps only its name.
		if (propertyHandler == null) {
			return;
		}
		setIsFailFast(propertyHandler.getBoolProperty(PROPERTY_KEY_FAILFAST, false));
		// Numbering starts at 1, and reading stops at the first counter whose xpath key gives a
		// value that StringUtil.isSet rejects. A gap in the numbers therefore drops every later
		// task.
		int counter = 1;
		String xPath = propertyHandler.getProperty(getProcessingRulePropertyXPath(counter), "");
		while (StringUtil.isSet(xPath)) {
			String dataSourceName = propertyHandler
					.getProperty(getProcessingRulePropertyDataSourceName(counter), "");
			boolean isActive = propertyHandler.getBoolProperty(getProcessingRulePropertyActive(counter), false);
			boolean isCaseSensitive = propertyHandler.getBoolProperty(
					getProcessingRulePropertyCaseSensitive(counter), false);
			boolean isInvert = propertyHandler
					.getBoolProperty(getProcessingRulePropertyInvert(counter), false);
			TaskAction action = new TaskAction();
			action.setXPath(xPath);
			action.setIsActive(isActive);
			action.setIsCaseSensitive(isCaseSensitive);
			action.setIsInvert(isInvert);
			action.setDataSourceName(dataSourceName);
			addAction(action);

			String type = "";
			// The prefix and one more character are cut off, so "DB: orders" becomes "orders" with
			// type "table", and "XML: rates" becomes "rates" with an empty type. Any other name is
			// kept whole, with an empty type.
			if (dataSourceName.startsWith("DB:")) {
				type = "table";
				dataSourceName = dataSourceName.substring(("DB:").length() + 1);
			} else if (dataSourceName.startsWith("XML:")) {
				dataSourceName = dataSourceName.substring(("XML:").length() + 1);
			}

			// One reference is added per task, so after init the column list lines up with the
			// action list by index.
			DatasourceReference column = new DatasourceReference(dataSourceName, type);
			addColumn(column);

			counter++;
			xPath = propertyHandler.getProperty(getProcessingRulePropertyXPath(counter), "");
		}
	}

	public void addAction(final TaskAction action) {
		fActionList.add(action);
	}

	public List<TaskAction> getActionList() {
		return fActionList;
	}

	public String getName() {
		return fName;
	}

	public void setName(String name) {
		fName = name;
	}

	@Override
	public String toString() {
		// The display text is the language-string lookup of the name, not the raw name.
		return IBISLookupClient.getLangString(getName());
	}

	public boolean getIsFailFast() {
		return fIsFailFast;
	}

	public void setIsFailFast(boolean isFailFast) {
		fIsFailFast = isFailFast;
	}

	/**
	 * Names come out unchanged, including any DB: or XML: prefix. There is one per action, in
	 * order, so duplicates are kept.
	 */
	public Vector<String> getDataSourceNameList() {
		Vector<String> dsNames = new Vector<String>();
		List<TaskAction> actions = getActionList();
		for (TaskAction taskAction : actions) {
			dsNames.add(taskAction.getDataSourceName());
		}
		return dsNames;
	}

	public void addColumn(final DatasourceReference dataSourceReference) {
		fDataSourceReferences.add(dataSourceReference);
	}

	/**
	 * The list is cleared first, so passing getColumnList itself empties it.
	 */
	public void setColumList(final List<DatasourceReference> dataSourceReferences) {
		fDataSourceReferences.clear();
		for (DatasourceReference dataSourceReference : dataSourceReferences) {
			addColumn(dataSourceReference);
		}
	}

	public List<DatasourceReference> getColumnList() {
		return fDataSourceReferences;
	}

	public IBISPropertyHandler toPropertyHandler() {
		IBISPropertyHandler pHandler = new IBISPropertyHandler();
		pHandler.setProperty(PROPERTY_KEY_FAILFAST, getIsFailFast());
		List<TaskAction> actions = getActionList();
		// counter is i + 1 so that it matches the 1-based keys that init reads.
		for (int i = 0; i < actions.size(); i++) {
			TaskAction action = actions.get(i);
			int counter = i + 1;
			pHandler.setProperty(getProcessingRulePropertyActive(counter), action.getIsActive());
			pHandler.setProperty(getProcessingRulePropertyCaseSensitive(counter), action.getIsCaseSensitive());
			pHandler.setProperty(getProcessingRulePropertyDataSourceName(counter), action.getDataSourceName());
			pHandler.setProperty(getProcessingRulePropertyInvert(counter), action.getIsInvert());
			pHandler.setProperty(getProcessingRulePropertyXPath(counter), action.getXPath());
		}
		return pHandler;
	}

	private String getProcessingRulePropertyActive(int counter) {
		return "task." + counter + ".active";
	}

	private String getProcessingRulePropertyCaseSensitive(int counter) {
		return "task." + counter + ".case-sensitive";
	}

	private String getProcessingRulePropertyDataSourceName(int counter) {
		return "task." + counter + ".config-name";
	}

	private String getProcessingRulePropertyInvert(int counter) {
		return "task." + counter + ".invert";
	}

	private String getProcessingRulePropertyXPath(int counter) {
		return "task." + counter + ".xpath";
	}

	/**
	 * Replaces the actions in place; the column list is left as it was.
	 */
	public void setActions(List<TaskAction> actionList) {
		fActionList.clear();
		fActionList.addAll(actionList);
	}

}
