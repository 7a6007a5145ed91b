/*
 * Turns a scheduler comparison response into lists of side-by-side rows grouped by module type.
 * getSchedulerManagerInfo parses the outer XML. getExtractSchedulerManagerDetails re-parses the
 * XML text held in its SourceData and TargetData children and builds an eight-row list per module
 * with the source or target builder. It merges source and target modules that share name and type,
 * then hands everything to putSchedulerManagerInfo for grouping. Every row list keeps one fixed
 * order (name, type, workflow, owner, start day, start time, start date, end date), and the
 * matching code reads positions 0 and 1 by index, so that order must not change.
 */
package com.velnonex.ibis.configuration.compare;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Util class for compare SchedulerManager
 */
public class CompareSchedulerManagerUtil {

	/**
	 * Logger for the static methods; only the parse failure in getSchedulerManagerInfo writes to
	 * it.
	 */
	public static final IBISTracer TRACER = IBISTracer
			.getTracer(CompareSchedulerManagerUtil.class);

	/**
	 * Child element names read from each module element. The extraction method spells "modulename"
	 * and "moduletype" as literals, so renaming these constants alone does not change those
	 * lookups.
	 */
	private final static String MODULE_NAME_TAG =  "modulename";
	private final static String MODULE_TYPE_TAG = "moduletype";
	private final static String WORKFLOW_NAME_TAG = "workflowname";
	private final static String OWNER_TAG = "owner";
	private final static String START_DAY_TAG = "startday";
	private final static String START_TIME_TAG = "starttime";
	private final static String START_DATE_TAG = "startdate";
	private final static String END_DATE_TAG = "enddate";

	/**
	 * Keys passed to BasePanel.getLangString to produce each row's label; the last three labels
	 * are trimmed by one character where they are used.
	 */
	private final static String MODULE_NAME = "ModuleName";
	private final static String MODULE_TYPE = "ModuleType";
	private final static String WORKFLOW_NAME = "is_ActionOrWorkflowName";
	private final static String OWNER = "is_owner";
	private final static String DAYS = "SchedulerEditorPanelHeaderDayplan";
	private final static String START_TIME = "SchedulerEditorPanelStartTime";
	private final static String START_DATE = "SchedulerEditorPanelStartDate";
	private final static String END_DATE = "SchedulerEditorPanelEndDate";

	/**
	 * Returns a map from module type to that type's row lists, or an empty map when parsing fails
	 * with a VelnonexException. Only that exception is caught. A missing SourceData, TargetData or
	 * module child makes dom4j return null, and the getText call on it reaches the caller as a
	 * runtime exception.
	 */
	public static Map<String, List<List<CompareResult>>> getSchedulerManagerInfo(String remoteResult) {
		// Starts empty so the catch path still returns a map rather than null.
		Map<String, List<List<CompareResult>>> compareResults = new HashMap<String, List<List<CompareResult>>>();
		try {
			Document xmlDocument = XmlUtil.getDocument(new StringReader(remoteResult));
			Element schedulerManagerCompareInfo = xmlDocument.getRootElement();
			compareResults = getExtractSchedulerManagerDetails(schedulerManagerCompareInfo);
		} catch (VelnonexException e) {
			TRACER.error("Error while parsing KeyManager response :" + e.getMessage());
		}

		return compareResults;
	}

	 /**
	  * Pairs source (local) and target (remote) modules and collects one row list per matched pair
	  * or per unmatched module. A pair needs names equal ignoring case and module types equal
	  * exactly; an unmatched module gets a one-sided list whose other column is empty. Example:
	  * source {A/x, B/y} and target {a/x, C/z} give a merged A/a list, a source-only B list and a
	  * target-only C list, and record the types x, y and z.
	  */
	 private static Map<String, List<List<CompareResult>>> getExtractSchedulerManagerDetails(
			Element schedulerManagerCompareInfo) throws VelnonexException {

		 Map<String, List<List<CompareResult>>> schedulerManagerInfo = new HashMap<String, List<List<CompareResult>>>();

		 Element sourceDataBack = schedulerManagerCompareInfo.element("SourceData");
		 Element targetDataback = schedulerManagerCompareInfo.element("TargetData");

		 // The text of SourceData and TargetData is itself an XML document, so each is parsed
		 // separately; its root's children are the module elements.
		 Document xmlDocument = XmlUtil.getDocument(new StringReader(sourceDataBack.getText()));
		 Element sourceData = xmlDocument.getRootElement();

		 List<List<CompareResult>> compareResults = new ArrayList<List<CompareResult>>();
		 xmlDocument = XmlUtil.getDocument(new StringReader(targetDataback.getText()));
		 Element targetData = xmlDocument.getRootElement();

		 Iterator<Element> sourceIterator = sourceData.elementIterator();
		 Iterator<Element> targetIterator = targetData.elementIterator();

		 // Scratch list filled by the detail builders. It is replaced after every store so that
		 // each map entry or stored result keeps its own list instead of sharing one.
		 List<CompareResult> results = new ArrayList<CompareResult>();

		 // Distinct module types seen, compared case-sensitively; these become the keys of the
		 // returned map.
		 Set<String> moduleTypeList = new HashSet<String>();

		 // Runs only when both sides have at least one module. The inner loops drain both
		 // iterators, so the body executes at most once and the trailing loops below then find
		 // nothing.
		 while (sourceIterator.hasNext() && targetIterator.hasNext()) {
			 Map<String, List<CompareResult>> targetMap = new HashMap<String, List<CompareResult>>();
			 Map<String, List<CompareResult>> sourceMap = new HashMap<String, List<CompareResult>>();
			 while (targetIterator.hasNext()) {
				 Element targetModule = targetIterator.next();
				 addSchedulerManagerDetailTarget(targetModule, results);
				 // Keyed by exact module name, so a later module with the same name replaces an
				 // earlier one in the map.
				 targetMap.put(targetModule.element("modulename").getText(), results);
				 results = new ArrayList<CompareResult>();
			 }

			 while (sourceIterator.hasNext()) {
				 Element sourceModule = sourceIterator.next();
				 addSchedulerManagerDetailSource(sourceModule, results);
				 sourceMap.put(sourceModule.element("modulename").getText(), results);
				 results = new ArrayList<CompareResult>();
			 }

			 // Every target entry is compared with every source entry, so the work grows with the
			 // product of the two module counts.
			 for (Map.Entry<String, List<CompareResult>> trgEntry : targetMap.entrySet()) {
				 for (Map.Entry<String, List<CompareResult>> srcEntry : sourceMap.entrySet()) {
					 // Index 1 holds the module type; the name test ignores case but the type test
					 // does not.
					 if (trgEntry.getKey().equalsIgnoreCase(srcEntry.getKey()) && trgEntry.getValue().get(1).getRemoteResult()
						    .equals(srcEntry.getValue().get(1).getLocalResult())) {
						 // One merged list is added for each matching pair, so two source names
						 // that differ only in case and both match one target produce two merged
						 // lists.
						 List<CompareResult> equalResults = new ArrayList<CompareResult>();
						 addSchedulerManagerDetail(srcEntry.getValue(), trgEntry.getValue(), equalResults);
						 moduleTypeList.add(srcEntry.getValue().get(1).getLocalResult());
						 compareResults.add(equalResults);
					 } else {
						 // Checks whether this source entry has a partner anywhere in the target
						 // map. If it does, the merged list covers it when that partner is
						 // reached, and no source-only list is added.
						 boolean checkSrcInTarget = false;
						 for (Map.Entry<String, List<CompareResult>> tEntry : targetMap.entrySet()) {
							 if (tEntry.getKey().equalsIgnoreCase(srcEntry.getKey()) && (tEntry.getValue().get(1).getRemoteResult().equals(srcEntry.getValue().get(1)
									 .getLocalResult()))) {
								 checkSrcInTarget = true;
							 }
						 }
						 int duplicateSourceKeyCount = 0;
						 if (checkSrcInTarget == false) {
							 // Keeps an unmatched source from being added once per target entry.
							 // It counts stored lists whose first row's local name equals this key
							 // and skips empty names on either side.
							 for (List<CompareResult> cr : compareResults) {
								 if ((!srcEntry.getKey().isEmpty()
										 && !(cr.get(0).getLocalResult().isEmpty()))) {
									 if ((srcEntry.getKey().equalsIgnoreCase(cr.get(0).getLocalResult()))) {
										 duplicateSourceKeyCount++;
									 }
								 }
							 }
							 if (duplicateSourceKeyCount == 0) {
								 moduleTypeList.add(srcEntry.getValue().get(1).getLocalResult());
								 compareResults.add(srcEntry.getValue());
							 }
						 }
					 }
				 }
				 // After all source entries are checked, the target entry is added alone only if
				 // no stored list already carries its name in the remote column. A merged list
				 // does, because it copies the target name there; source-only lists have an empty
				 // remote name and never count.
				 int duplicateTargetKeyCount = 0;
				 for (List<CompareResult> cr : compareResults) {
					 if ((!trgEntry.getKey().isEmpty()
							 && !(cr.get(0).getRemoteResult().isEmpty()))) {
						 if (trgEntry.getKey().equalsIgnoreCase(cr.get(0).getRemoteResult())) {
							 duplicateTargetKeyCount++;
						 }
					 }
				 }
				 if (duplicateTargetKeyCount == 0) {
					 moduleTypeList.add(trgEntry.getValue().get(1).getRemoteResult());
					 compareResults.add(trgEntry.getValue());
				 }
			 }
		 }

		 // Has items only when the target side had no modules at all. Each module then becomes a
		 // one-sided list, and its type is read straight from the moduletype element.
		 while (sourceIterator.hasNext()) {
			 Element sourceModuleName = sourceIterator.next();
			 addSchedulerManagerDetailSource(sourceModuleName, results);
			 moduleTypeList.add(sourceModuleName.element("moduletype").getText());
			 compareResults.add(results);
			 results = new ArrayList<CompareResult>();
		 }

		 while (targetIterator.hasNext()) {
			 Element targetModuleName = targetIterator.next();
			 addSchedulerManagerDetailTarget(targetModuleName, results);
			 moduleTypeList.add(targetModuleName.element("moduletype").getText());
			 compareResults.add(results);
			 results = new ArrayList<CompareResult>();

		 }

		 putSchedulerManagerInfo(schedulerManagerInfo, compareResults, moduleTypeList);
		 return schedulerManagerInfo;
	 }

	/**
	 * Groups the row lists by module type. For each recorded type it collects every list whose
	 * type row (index 1) shows that type, ignoring case, in the local column, or in the remote
	 * column when local is empty, and stores each list after CompareResultUtil.sortEmptyValueLast.
	 * The set is case-sensitive but the match is not, so types such as "Job" and "JOB" both become
	 * keys and receive the same lists. With no types recorded, the map stays empty.
	 */
	private static void putSchedulerManagerInfo(
			Map<String, List<List<CompareResult>>> schedulerManagerInfo, List<List<CompareResult>> compareResults,
			Set<String> moduleTypeList) {
		if (!moduleTypeList.isEmpty()) {
			List<List<CompareResult>> tempList = new ArrayList<List<CompareResult>>();
			for (String moduleType : moduleTypeList) {
				for (List<CompareResult> cmpResult : compareResults) {
					String sourceOrTargetModuleType = (!cmpResult.get(1).getLocalResult().isEmpty()) ?
							cmpResult.get(1).getLocalResult()
							: cmpResult.get(1).getRemoteResult();
					if (sourceOrTargetModuleType.equalsIgnoreCase(
							moduleType)) {
						tempList.add(CompareResultUtil.sortEmptyValueLast(cmpResult));
					}
				}
				schedulerManagerInfo.put(moduleType, tempList);
				// A fresh list per type keeps each map value independent of the others.
				tempList = new ArrayList<>();
			}
		}
	}

	/**
	 * Builds the eight rows for a target-only module. Labels come from the language keys and the
	 * remote column from the module's child elements; the local column is empty and similar is
	 * false. The last three labels drop their final character through substring, and a zero-length
	 * label would make substring throw StringIndexOutOfBoundsException.
	 */
	private static void addSchedulerManagerDetailTarget(Element schedulerManager, List<CompareResult> compareResults) {
		CompareResult moduleName = new CompareResult();
		moduleName.setCompareName(BasePanel.getLangString(MODULE_NAME));
		moduleName.setLocalResult("");
		moduleName.setRemoteResult(schedulerManager.element(MODULE_NAME_TAG).getText());
		moduleName.setSimilar(false);
		compareResults.add(moduleName);

		CompareResult moduleType = new CompareResult();
		moduleType.setCompareName(BasePanel.getLangString(MODULE_TYPE));
		moduleType.setLocalResult("");
		moduleType.setRemoteResult(schedulerManager.element(MODULE_TYPE_TAG).getText());
		moduleType.setSimilar(false);
		compareResults.add(moduleType);

		CompareResult workflowName = new CompareResult();
		workflowName.setCompareName(BasePanel.getLangString(WORKFLOW_NAME));
		workflowName.setLocalResult("");
		workflowName.setRemoteResult(schedulerManager.element(WORKFLOW_NAME_TAG).getText());
		workflowName.setSimilar(false);
		compareResults.add(workflowName);

		CompareResult owner = new CompareResult();
		owner.setCompareName(BasePanel.getLangString(OWNER));
		owner.setLocalResult("");
		owner.setRemoteResult(schedulerManager.element(OWNER_TAG).getText());
		owner.setSimilar(false);
		compareResults.add(owner);

		CompareResult startDay = new CompareResult();
		startDay.setCompareName(BasePanel.getLangString(DAYS));
		startDay.setLocalResult("");
		startDay.setRemoteResult(schedulerManager.element(START_DAY_TAG).getText());
		startDay.setSimilar(false);
		compareResults.add(startDay);

		CompareResult startTime = new CompareResult();
		startTime.setCompareName(BasePanel.getLangString(START_TIME).substring(0,BasePanel.getLangString(START_TIME).length() - 1));
		startTime.setLocalResult("");
		startTime.setRemoteResult(schedulerManager.element(START_TIME_TAG).getText());
		startTime.setSimilar(false);
		compareResults.add(startTime);

		CompareResult startDate = new CompareResult();
		startDate.setCompareName(BasePanel.getLangString(START_DATE).substring(0,BasePanel.getLangString(START_DATE).length() - 1));
		startDate.setLocalResult("");
		startDate.setRemoteResult(schedulerManager.element(START_DATE_TAG).getText());
		startDate.setSimilar(false);
		compareResults.add(startDate);

		CompareResult endDate = new CompareResult();
		endDate.setCompareName(BasePanel.getLangString(END_DATE).substring(0,BasePanel.getLangString(END_DATE).length() - 1));
		endDate.setLocalResult("");
		endDate.setRemoteResult(schedulerManager.element(END_DATE_TAG).getText());
		endDate.setSimilar(false);
		compareResults.add(endDate);
	}

	/**
	 * Merges two eight-row lists position by position, with the local value from the source list
	 * and the remote value from the target list. A row is similar only when the two strings are
	 * equal including case, so module names Alpha and alpha still pair up but their name row is
	 * marked not similar.
	 */
	private static void addSchedulerManagerDetail(List<CompareResult> sourceKeyManager,
			List<CompareResult> targetKeyManager, List<CompareResult> compareResults) {
		CompareResult moduleName = new CompareResult();
		moduleName.setCompareName(BasePanel.getLangString(MODULE_NAME));
		moduleName.setLocalResult(sourceKeyManager.get(0).getLocalResult());
		moduleName.setRemoteResult(targetKeyManager.get(0).getRemoteResult());
		moduleName.setSimilar(sourceKeyManager.get(0).getLocalResult().equals(targetKeyManager.get(0).getRemoteResult()));
		compareResults.add(moduleName);

		CompareResult moduleType = new CompareResult();
		moduleType.setCompareName(BasePanel.getLangString(MODULE_TYPE));
		moduleType.setLocalResult(sourceKeyManager.get(1).getLocalResult());
		moduleType.setRemoteResult(targetKeyManager.get(1).getRemoteResult());
		moduleType.setSimilar(sourceKeyManager.get(1).getLocalResult().equals(targetKeyManager.get(1).getRemoteResult()));
		compareResults.add(moduleType);

		CompareResult workflowName = new CompareResult();
		workflowName.setCompareName(BasePanel.getLangString(WORKFLOW_NAME));
		workflowName.setLocalResult(sourceKeyManager.get(2).getLocalResult());
		workflowName.setRemoteResult(targetKeyManager.get(2).getRemoteResult());
		workflowName.setSimilar(sourceKeyManager.get(2).getLocalResult().equals(targetKeyManager.get(2).getRemoteResult()));
		compareResults.add(workflowName);

		CompareResult owner = new CompareResult();
		owner.setCompareName(BasePanel.getLangString(OWNER));
		owner.setLocalResult(sourceKeyManager.get(3).getLocalResult());
		owner.setRemoteResult(targetKeyManager.get(3).getRemoteResult());
		owner.setSimilar(sourceKeyManager.get(3).getLocalResult().equals(targetKeyManager.get(3).getRemoteResult()));
		compareResults.add(owner);

		CompareResult startDay = new CompareResult();
		startDay.setCompareName(BasePanel.getLangString(DAYS));
		startDay.setLocalResult(sourceKeyManager.get(4).getLocalResult());
		startDay.setRemoteResult(targetKeyManager.get(4).getRemoteResult());
		startDay.setSimilar(sourceKeyManager.get(4).getLocalResult().equals(targetKeyManager.get(4).getRemoteResult()));
		compareResults.add(startDay);

		CompareResult startTime = new CompareResult();
		startTime.setCompareName(BasePanel.getLangString(START_TIME).substring(0,BasePanel.getLangString(START_TIME).length() - 1));
		startTime.setLocalResult(sourceKeyManager.get(5).getLocalResult());
		startTime.setRemoteResult(targetKeyManager.get(5).getRemoteResult());
		startTime.setSimilar(sourceKeyManager.get(5).getLocalResult().equals(targetKeyManager.get(5).getRemoteResult()));
		compareResults.add(startTime);


		CompareResult startDate = new CompareResult();
		startDate.setCompareName(BasePanel.getLangString(START_DATE).substring(0,BasePanel.getLangString(START_DATE).length() - 1));
		startDate.setLocalResult(sourceKeyManager.get(6).getLocalResult());
		startDate.setRemoteResult(targetKeyManager.get(6).getRemoteResult());
		startDate.setSimilar(sourceKeyManager.get(6).getLocalResult().equals(targetKeyManager.get(6).getRemoteResult()));
		compareResults.add(startDate);


		CompareResult endDate = new CompareResult();
		endDate.setCompareName(BasePanel.getLangString(END_DATE).substring(0,BasePanel.getLangString(END_DATE).length() - 1));
		endDate.setLocalResult(sourceKeyManager.get(7).getLocalResult());
		endDate.setRemoteResult(targetKeyManager.get(7).getRemoteResult());
		endDate.setSimilar(sourceKeyManager.get(7).getLocalResult().equals(targetKeyManager.get(7).getRemoteResult()));
		compareResults.add(endDate);
	}

	/**
	 * Mirrors the target builder: it fills the local column from the module element and leaves the
	 * remote column empty, in the same eight-row order.
	 */
	private static void addSchedulerManagerDetailSource(Element schedulerManager, List<CompareResult> compareResults) {
		CompareResult moduleName = new CompareResult();
		moduleName.setCompareName(BasePanel.getLangString(MODULE_NAME));
		moduleName.setLocalResult(schedulerManager.element(MODULE_NAME_TAG).getText());
		moduleName.setRemoteResult("");
		moduleName.setSimilar(false);
		compareResults.add(moduleName);

		CompareResult moduleType = new CompareResult();
		moduleType.setCompareName(BasePanel.getLangString(MODULE_TYPE));
		moduleType.setLocalResult(schedulerManager.element(MODULE_TYPE_TAG).getText());
		moduleType.setRemoteResult("");
		moduleType.setSimilar(false);
		compareResults.add(moduleType);

		CompareResult workflowName = new CompareResult();
		workflowName.setCompareName(BasePanel.getLangString(WORKFLOW_NAME));
		workflowName.setLocalResult(schedulerManager.element(WORKFLOW_NAME_TAG).getText());
		workflowName.setRemoteResult("");
		workflowName.setSimilar(false);
		compareResults.add(workflowName);

		CompareResult owner = new CompareResult();
		owner.setCompareName(BasePanel.getLangString(OWNER));
		owner.setLocalResult(schedulerManager.element(OWNER_TAG).getText());
		owner.setRemoteResult("");
		owner.setSimilar(false);
		compareResults.add(owner);

		CompareResult startDay = new CompareResult();
		startDay.setCompareName(BasePanel.getLangString(DAYS));
		startDay.setLocalResult(schedulerManager.element(START_DAY_TAG).getText());
		startDay.setRemoteResult("");
		startDay.setSimilar(false);
		compareResults.add(startDay);

		CompareResult startTime = new CompareResult();
		startTime.setCompareName(BasePanel.getLangString(START_TIME).substring(0,BasePanel.getLangString(START_TIME).length() - 1));
		startTime.setLocalResult(schedulerManager.element(START_TIME_TAG).getText());
		startTime.setRemoteResult("");
		startTime.setSimilar(false);
		compareResults.add(startTime);

		CompareResult startDate = new CompareResult();
		startDate.setCompareName(BasePanel.getLangString(START_DATE).substring(0,BasePanel.getLangString(START_DATE).length() - 1));
		startDate.setLocalResult(schedulerManager.element(START_DATE_TAG).getText());
		startDate.setRemoteResult("");
		startDate.setSimilar(false);
		compareResults.add(startDate);

		CompareResult endDate = new CompareResult();
		endDate.setCompareName(BasePanel.getLangString(END_DATE).substring(0,BasePanel.getLangString(END_DATE).length() - 1));
		endDate.setLocalResult(schedulerManager.element(END_DATE_TAG).getText());
		endDate.setRemoteResult("");
		endDate.setSimilar(false);
		compareResults.add(endDate);
	}

}
