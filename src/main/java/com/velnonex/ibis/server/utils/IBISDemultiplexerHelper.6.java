package com.velnonex.ibis.server.utils;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.velnonex.ibis.server.data.RuntimeWorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 
 * helper class for the demultiplexer
 * 
 *
 */
public class IBISDemultiplexerHelper {
	static final IBISTracer Tracer = IBISTracer.getTracer(IBISDemultiplexerHelper.class);

	/**
	 * This matches names that already carry a split suffix: a digit, an optional ".digits", then
	 * "_split<digits>_<digits>" at the very end.
	 */
	private static final Pattern DEMUX_SPLIT_FILENAME_PATTERN = Pattern.compile("(.*)\\d(\\.\\d+)?_split\\d+_\\d+$");

	private static final Pattern DEMUX_SPLIT_VARIABLE_MAPPING_FILENAME_PATTERN = Pattern
			.compile("(.*)\\d(\\.\\d+)?_split\\d+_\\d+_vm$");

	/**
	 * This counter is shared by all threads, so split file names generated in the same millisecond
	 * still differ.
	 */
	private static AtomicInteger uniqueSplitCounter = new AtomicInteger();


	/**
	 * Builds one chain of modules starting with a copy of the start module, following one outgoing
	 * connection at a time, and adds it to workflowParts. A splitCounter of -1 reuses
	 * parmInputFileName. Any other value gives the part its own copy of the message and is
	 * returned incremented.
	 */
	private static int addOneWorkflowPart(WorkflowData workflowData,
			RuntimeWorkflowModuleData startModuleData,
			RuntimeWorkflowModuleData ajaxJumpModuleData,
			String objectOutKey,
			Vector<Vector<RuntimeWorkflowModuleData>> workflowParts,
			WorkflowFrameModulesContainer workflowFrameModulesContainer,
			String parmInputFileName, int splitCounter, boolean isResume, String wfThreadName,
			boolean isSynchronousExecMode, boolean watchOrTestWorkflowMode, int totalIterations,
			int iterator) throws VelnonexException {
		String startModuleName = startModuleData.getModuleName();
		Tracer.debug("addOneWorkflowPart(... objectOutKey=" + objectOutKey + ", startModuleName=" + startModuleName
				+ ", parmInputFileName=" + parmInputFileName + ", splitCounter=" + splitCounter + ", isResume=" + isResume
				+ ")");

		int newSplitCounter = splitCounter;

		Vector<WorkflowModuleData> moduleVector = workflowData.getModuleList();
		Vector<RuntimeWorkflowModuleData> oneWorkflowPart = new Vector<RuntimeWorkflowModuleData>();
		String originalObjectOutKey = objectOutKey;
		if (Tracer.isDebugEnabled())
			Tracer.debug("addOneWorkflowPart: originalObjectOutKey=" + originalObjectOutKey);

		// The start module is copied so that setting the input file and iteration here never
		// changes the caller's module data.
		RuntimeWorkflowModuleData copyModuleData = startModuleData.copy();

		if (StringUtil.isSet(parmInputFileName)) {
			// a split counter of -1 keeps the input file name unchanged,
			// otherwise a copy of the message gets a unique split file name

			if (newSplitCounter != -1) {
				String splittingFileName = getSplittingFileName(parmInputFileName, newSplitCounter);
				newSplitCounter++;

				CoreHelper.copyWFExecutionMessage(parmInputFileName, splittingFileName, wfThreadName,
						isSynchronousExecMode);

				// set input file name
				copyModuleData.setInputFileName(splittingFileName);
			} else {
				copyModuleData.setInputFileName(parmInputFileName);
			}

		}
		// Iteration values are set only when both are nonzero. All callers here pass 1 and 1.
		if (!(iterator == 0 || totalIterations == 0)) {

			copyModuleData.setIterator(iterator);
			copyModuleData.setTotalIterations(totalIterations);
			Tracer.debug("copy module data iteration" + copyModuleData.getIterator());
			Tracer.debug("copy module data total iterations" + copyModuleData.getTotalIterations());
		}

		if (Tracer.isDebugEnabled())
			Tracer.debug("addOneWorkflowPart: inputFileName=" + copyModuleData.getInputFileName());

		// add ajaxjump workflowModuleData if necessary
		if (ajaxJumpModuleData != null) {
			RuntimeWorkflowModuleData copyAjaxJumpModuleData = ajaxJumpModuleData.copy();

			// The ajax jump module runs first and reads the same input file as the start module.
			copyAjaxJumpModuleData.setInputFileName(copyModuleData.getInputFileName());

			oneWorkflowPart.add(copyAjaxJumpModuleData);

			if (Tracer.isDebugEnabled())
				Tracer.debug("addOneWorkflowPart: add ajax jump module data ...");
		}
		oneWorkflowPart.add(copyModuleData);

		// "0" marks the end of the chain. Every stop condition below sets it or breaks.
		while (!objectOutKey.equals("0")) {
			// A loop input module ends the part after adding a BEGIN frame module for it. A loop
			// output module ends it after adding an END frame module.
			if (checkLoopBeginAndAddToOneWorkflowPart(workflowFrameModulesContainer, oneWorkflowPart,
					objectOutKey)) {
				if (Tracer.isDebugEnabled())
					Tracer.debug("addOneWorkflowPart: begin of loop found, break here ... -1");
				break;
			}
			if (workflowFrameModulesContainer.isLoopOutputModule(objectOutKey)) {

				if (Tracer.isDebugEnabled())
					Tracer.debug("addOneWorkflowPart: end of loop found (moduleId=" + objectOutKey
							+ "), break here ... -1");
				addLoopEndModuleToOneWorkflowPart(oneWorkflowPart, objectOutKey);
				break;
			}

			int noModuleFoundCnt = 0;

			for (int mCnt = 0; mCnt < moduleVector.size(); mCnt++) {

				// objectOutKey can change inside this scan, so the new key is checked for a loop
				// begin or end before any further module is matched. Modules placed before the
				// current index are found in the next pass of the while loop.
				if (checkLoopBeginAndAddToOneWorkflowPart(workflowFrameModulesContainer, oneWorkflowPart,
						objectOutKey)) {
					if (Tracer.isDebugEnabled())
						Tracer.debug("addOneWorkflowPart: begin of loop found, break here ... -2");
					break;
				}
				if (workflowFrameModulesContainer.isLoopOutputModule(objectOutKey)) {
					if (Tracer.isDebugEnabled())
						Tracer.debug("addOneWorkflowPart: end of loop found (moduleId=" + objectOutKey
								+ "), break here ... -2");
					addLoopEndModuleToOneWorkflowPart(oneWorkflowPart, objectOutKey);
					break;
				}
				WorkflowModuleData mData = moduleVector.elementAt(mCnt);

				if (mData.getModuleId().equals(objectOutKey)) {
					WorkflowModuleData copyMData = mData.copy();

					if (mData.getWFModulePropertyHandler() != null) {
						copyMData.setWFModulePropertyHandler(mData.getWFModulePropertyHandler()
								.copy());
						if (Tracer.isDebugEnabled())
							Tracer.debug("addOneWorkflowPart: create moduleData.newInstance and WFModulePropertyHandler.copy ...");
					}

					oneWorkflowPart.add(new RuntimeWorkflowModuleData(copyMData));

					// A part always ends after a Demultiplexer, Splitter or Task Generator module.
					if (mData.getPluginName().equals("Demultiplexer") || mData.getPluginName().equals("Splitter")
							|| mData.getPluginName().equals("Task Generator")) {
						if (Tracer.isDebugEnabled())
							Tracer.debug("addOneWorkflowPart: Demultiplexer/Splitter/taskGenerator found, stop here");
						objectOutKey = "0";
						break;
					} else if (oneWorkflowPart.size() > 2 && mData.getModuleId().equals(originalObjectOutKey)
							&& ajaxJumpModuleData == null) {
						if (Tracer.isDebugEnabled())
							Tracer.debug("addOneWorkflowPart: endless loop for originalObjectOutKey ... break here");
						objectOutKey = "0";
						break;
					} else if (mData.getModuleOutIds().isEmpty()) {
						if (Tracer.isDebugEnabled())
							Tracer.debug("addOneWorkflowPart: moduleOutIds.size()==0 ... break here");
						objectOutKey = "0";
						break;
					} else {
						// Only the first key of the Hashtable enumeration is followed. With
						// several outgoing connections, which one is taken does not depend on
						// insertion order.
						Enumeration<String> outKeys = mData.getModuleOutIds().keys();
						if (outKeys.hasMoreElements()) {
							objectOutKey = outKeys.nextElement();
							if (Tracer.isDebugEnabled())
								Tracer.debug("addOneWorkflowPart: search for new objectOutKey = " + objectOutKey);
						}
					}

				} else {
					noModuleFoundCnt++;
				}
			}

			// no modules found - break while
			if (noModuleFoundCnt == moduleVector.size()) {
				if (Tracer.isDebugEnabled())
					Tracer.debug("addOneWorkflowPart: no modules found, break here ...");
				break;
			}

		}

		// on resume the start module is put in front of the workflow part
		// once more
		if (isResume) {
			// The same copyModuleData instance is already in the list, so on resume the part holds
			// it twice.
			oneWorkflowPart.insertElementAt(copyModuleData, 0);
		}

		workflowParts.add(oneWorkflowPart);

		if (Tracer.isDebugEnabled())
			Tracer.debug("addOneWorkflowPart: found number of modules=" + oneWorkflowPart.size()
					+ " in this workflowPart ...  return splitCounter=" + newSplitCounter);

		return newSplitCounter;

	}



	private static boolean checkLoopBeginAndAddToOneWorkflowPart(
			WorkflowFrameModulesContainer workflowFrameModulesContainer,
			Vector<RuntimeWorkflowModuleData> oneWorkflowPart,
			String objectOutKey) {
		String moduleType = workflowFrameModulesContainer
				.getModuleTypeOfLoopInputModule(objectOutKey);
		if (moduleType == null) {
			return false;
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("checkLoopBegin: objectOutKey=" + objectOutKey + " found");
		}
		addLoopBeginModuleToOneWorkflowPart(oneWorkflowPart, objectOutKey, moduleType);
		return true;

	}



	private static void addLoopBeginModuleToOneWorkflowPart(
			Vector<RuntimeWorkflowModuleData> oneWorkflowPart, String objectOutKey,
			String moduleType) {
		// add the loop module; its moduleId is the objectOutKey of the
		// loop input module
		WorkflowModuleData loopModuleData = WorkflowModuleData.createModuleDataForFrame(
				moduleType, objectOutKey, WorkflowModuleData.FrameBeginOrEndSuffix.BEGIN);
		oneWorkflowPart.add(new RuntimeWorkflowModuleData(loopModuleData));
	}



	private static void addLoopEndModuleToOneWorkflowPart(
			Vector<RuntimeWorkflowModuleData> oneWorkflowPart, String objectOutKey) {
		// the moduleId of the loop end module is the objectOutKey of the
		// loop output module
		WorkflowModuleData loopModuleData = WorkflowModuleData.createModuleDataForFrame("endLoop",
				objectOutKey, WorkflowModuleData.FrameBeginOrEndSuffix.END);
		oneWorkflowPart.add(new RuntimeWorkflowModuleData(loopModuleData));

	}



	/**
	 * returns exactly ONE workflowPart, starting with the inputConnector and
	 * continuing at nextObjectId
	 * 
	 * @param workflowData
	 * @param inputConnector
	 * @param nextObjectId
	 * @param workflowFrameModulesContainer
	 * @param parmInputFileName
	 * @param wfThreadName
	 * @param isSynchronousExecMode
	 * @param watchOrTestWorkflowMode
	 * @return
	 * @throws VelnonexException
	 */
	public static Vector<Vector<RuntimeWorkflowModuleData>> getNextWorkflowPartError(WorkflowData workflowData,
			RuntimeWorkflowModuleData inputConnector, String nextObjectId,
			WorkflowFrameModulesContainer workflowFrameModulesContainer,
			String parmInputFileName, String wfThreadName, boolean isSynchronousExecMode,
			boolean watchOrTestWorkflowMode)
			throws VelnonexException {
		String moduleId = inputConnector.getModuleId();
		String workflowName = "";
		if (workflowData != null) {
			workflowName = workflowData.getWorkflowName();
		}

		Vector<Vector<RuntimeWorkflowModuleData>> workflowParts = new Vector<Vector<RuntimeWorkflowModuleData>>();
		if (Tracer.isDebugEnabled())
			Tracer.debug("getNextWorkflowPartError(workflowName=" + workflowName
					+ ", moduleId=" + moduleId + ", nextObjectId=" + nextObjectId + " ...)");

		// Always yields exactly one part: not resumed, no ajax jump, and the input file name is
		// kept unchanged.
		addOneWorkflowPart(workflowData, inputConnector, null, nextObjectId, workflowParts,
				workflowFrameModulesContainer, parmInputFileName, -1, false, wfThreadName,
				isSynchronousExecMode, watchOrTestWorkflowMode, 1, 1);

		return workflowParts;

	}

	/**
	 * returns the workflowParts "downstream" of the inputConnector, or of the
	 * ajax jump target module if ajaxJumpWorkflowNameAndModuleNameAndModuleId
	 * is set
	 * 
	 * @param workflowEngine
	 * @param workflowData
	 * @param inputConnector
	 * @param workflowFrameModulesContainer
	 * @param parmInputFileName
	 * @param ajaxJumpWorkflowNameAndModuleNameAndModuleId
	 * @param wfThreadName
	 * @param isSynchronousExecMode
	 * @param watchOrTestWorkflowMode
	 * @return
	 * @throws VelnonexException if the ajax jump target module is not found
	 */
	public static Vector<Vector<RuntimeWorkflowModuleData>> getNextWorkflowPart(IBISWorkflowEngine workflowEngine,
			WorkflowData workflowData,
			RuntimeWorkflowModuleData inputConnector,
			WorkflowFrameModulesContainer workflowFrameModulesContainer,
			String parmInputFileName, String ajaxJumpWorkflowNameAndModuleNameAndModuleId,
			String wfThreadName, boolean isSynchronousExecMode, boolean watchOrTestWorkflowMode)
			throws VelnonexException {

		RuntimeWorkflowModuleData firstModule = null;

		RuntimeWorkflowModuleData ajaxJumpModuleData = null;

		// For an ajax jump the target module becomes the start of every part, and the input
		// connector is placed in front of it.
		if (ajaxJumpWorkflowNameAndModuleNameAndModuleId != null) {
			if (Tracer.isDebugEnabled())
				Tracer.debug("getNextWorkflowPart: ajaxJumpWorkflowNameAndModuleNameAndModuleId="
						+ ajaxJumpWorkflowNameAndModuleNameAndModuleId);

			String ajaxJumpModuleId = IBISFileHandler.getModuleIdFromFileName(ajaxJumpWorkflowNameAndModuleNameAndModuleId);
			WorkflowModuleData firstModuleData = workflowEngine
					.getModuleDataForWorkflowAndModuleId(workflowData.getWorkflowName(),
							ajaxJumpModuleId, false, null);
			if (firstModuleData == null) {
				if (Tracer.isDebugEnabled())
					Tracer.debug("getNextWorkflowPart: ajax jump moduleData not found ...");
				// The error names the text after the first comma, or the whole string if there is
				// no comma.
				int index = ajaxJumpWorkflowNameAndModuleNameAndModuleId.indexOf(",");
				String ajaxJumpModuleNameAndId;
				if (index != -1)
					ajaxJumpModuleNameAndId = ajaxJumpWorkflowNameAndModuleNameAndModuleId
							.substring(index + 1,
									ajaxJumpWorkflowNameAndModuleNameAndModuleId.length());
				else
					ajaxJumpModuleNameAndId = ajaxJumpWorkflowNameAndModuleNameAndModuleId;

				throw new VelnonexException("WrongAjaxJumpConfigurationMissingModule", ajaxJumpModuleNameAndId);
			}
			// set new start module
			firstModule = new RuntimeWorkflowModuleData(firstModuleData);
			ajaxJumpModuleData = inputConnector;

			if (Tracer.isDebugEnabled())
				Tracer.debug("getNextWorkflowPart: ajax jump moduleData found ...");
		}

		if (firstModule == null)
			firstModule = inputConnector;

		Vector<Vector<RuntimeWorkflowModuleData>> returnVector = new Vector<Vector<RuntimeWorkflowModuleData>>();

		if (workflowData == null) {
			Tracer.warn("getNextWorkflowPart: workflowData is null");
			return returnVector;
		}
		if (Tracer.isDebugEnabled())
			Tracer.debug("getNextWorkflowPart: workflowName="
					+ workflowData.getWorkflowName() + ", moduleId="
					+ firstModule.getModuleId());

		WorkflowModuleData foundModuleData = IBISWorkflowEngine
				.getCompleteModuleDataForWorkflow(workflowData,
						firstModule.getModuleName(), firstModule.getModuleId());

		if (foundModuleData == null) {
			Tracer.warn("getNextWorkflowPart: moduleData not found for module '"
					+ firstModule.getModuleName() + "', id: " + firstModule.getModuleId());
			return returnVector;
		}
		Hashtable<String, String> objectOutKeyTable = new Hashtable<String, String>();
		Hashtable<String, I_WorkflowTransition> moduleOutIdsTable = foundModuleData.getModuleOutIds();

		Enumeration<String> outKeys = moduleOutIdsTable.keys();
		while (outKeys.hasMoreElements()) {
			String tObjectOutKey = outKeys.nextElement();
			if (Tracer.isDebugEnabled())
				Tracer.debug("getNextWorkflowPart: found tObjectOutKey=" + tObjectOutKey);

			// objectOutKeyTable starts empty here and only gets entries through this call. Each
			// collected key later yields one part.
			findNextModuleForWorkflowPart(workflowData.getModuleList(),
					firstModule.getModuleId(),
					tObjectOutKey, objectOutKeyTable, moduleOutIdsTable);

			// Targets that are loop input or output modules get a part of their own right away.
			if (workflowFrameModulesContainer.isLoopInputModule(tObjectOutKey)) {
				if (Tracer.isDebugEnabled())
					Tracer.debug("getNextWorkflowPart: loop begin found ...");
				addOneWorkflowPart(workflowData, firstModule, ajaxJumpModuleData, tObjectOutKey,
						returnVector, workflowFrameModulesContainer, parmInputFileName, -1, false, wfThreadName,
						isSynchronousExecMode, watchOrTestWorkflowMode, 1, 1);
			}
			if (workflowFrameModulesContainer.isLoopOutputModule(tObjectOutKey)) {
				if (Tracer.isDebugEnabled())
					Tracer.debug("getNextWorkflowPart: loop end found ...");
				addOneWorkflowPart(workflowData, firstModule, ajaxJumpModuleData, tObjectOutKey,
						returnVector, workflowFrameModulesContainer, parmInputFileName, -1, false, wfThreadName,
						isSynchronousExecMode, watchOrTestWorkflowMode, 1, 1);
			}
		}

		if (Tracer.isDebugEnabled())
			Tracer.debug("getNextWorkflowPart: found objectOutKeyTable.size()=" + objectOutKeyTable.size());
		Enumeration<String> xkeys = objectOutKeyTable.keys();
		while (xkeys.hasMoreElements()) {
			String objectOutKey = xkeys.nextElement();
			// Every part is built with split counter -1, so all parts read the same input file.
			addOneWorkflowPart(workflowData, firstModule, ajaxJumpModuleData, objectOutKey,
					returnVector, workflowFrameModulesContainer, parmInputFileName, -1, false, wfThreadName,
					isSynchronousExecMode, watchOrTestWorkflowMode, 1, 1);
		}

		// Parts are put in processing order here, because the Hashtable enumeration above gives no
		// defined order.
		sortWorkflowPartsBeforeProcessing(returnVector);

		if (Tracer.isDebugEnabled())
			Tracer.debug("getNextWorkflowPart: found number of workflowParts =" + returnVector.size());

		return returnVector;

	}



	/**
	 * Builds a document whose root copies the name, attributes and namespace of copyElement's
	 * parent and holds only a copy of copyElement. Siblings are left out. copyElement must have a
	 * parent element, and splitDocument must not have a root yet.
	 */
	public static void splitRootElement(Document splitDocument, Element copyElement) {
		Element rootCopyElement = copyElement.getParent();
		Element tmpElement = splitDocument.addElement(rootCopyElement.getQName().getQualifiedName());
		tmpElement.appendAttributes(rootCopyElement);
		tmpElement.add(rootCopyElement.getQName().getNamespace());
		tmpElement.add(copyElement.createCopy());
	}

	/**
	 * returns a unique file name for a split part of the input file; an
	 * existing split suffix of the input file name is replaced
	 * 
	 * @param parmInputFileName
	 * @param newSplitCounter
	 * @return
	 */
	public static String getSplittingFileName(String parmInputFileName, int newSplitCounter) {
		String splittingFileName = null;
		// A name ending in "_vm" is tested against the pattern that expects "_vm" after the split
		// suffix. The other pattern is anchored at the end, so it could never match such a name.
		Matcher matcher = parmInputFileName.endsWith("_vm")
				? DEMUX_SPLIT_VARIABLE_MAPPING_FILENAME_PATTERN.matcher(parmInputFileName)
				: DEMUX_SPLIT_FILENAME_PATTERN.matcher(parmInputFileName);

		if (!matcher.find()) {
			// With no split suffix the new one is appended. For example, "order.xml" with counter
			// 2 and unique value 5 gives "order.xml_split2_5" followed by the milliseconds, with
			// no separator between 5 and the milliseconds.
			splittingFileName = parmInputFileName + "_split" + newSplitCounter + "_" + uniqueSplitCounter.incrementAndGet()
					+ System.currentTimeMillis();
		} else {
			// An existing split suffix is cut at the first "_split" and replaced. For example,
			// "in7_split0_41" with counter 3 and unique value 42 gives "in7_split3_42" followed by
			// the current milliseconds.
			splittingFileName = parmInputFileName.substring(0, parmInputFileName.indexOf("_split"))
					+ "_split" + newSplitCounter + "_"
					+ uniqueSplitCounter.incrementAndGet() + System.currentTimeMillis();
		}
		return splittingFileName;
	}

	/**
	 * handle multiple inputs for one module -> adds an endLoop module for
	 * every loop output module connected to moduleId
	 */	
	public static void getInputModulesForMultiplexerFromEndLoops(
			Vector<WorkflowModuleData> returnModuleDataVector, String moduleId,
			WorkflowFrameModulesContainer workflowFrameModulesContainer) {
		if (Tracer.isDebugEnabled())
			Tracer.debug("getInputModulesForMultiplexerFromEndLoops(...)");

		Set<Map.Entry<String, Element>> entries = workflowFrameModulesContainer
				.getLoopModuleOutputList().entrySet();
		for (Map.Entry<String, Element> entry : entries) {
			Element workflowModuleElement = entry.getValue();
			if (workflowModuleElement != null) {
				List<Element> loopOutputModules = workflowModuleElement
						.elements("Connection");
				for (Element element : loopOutputModules) {
					String foundModuleId = element
							.attributeValue("moduleOutId");
					if (foundModuleId.equalsIgnoreCase(moduleId)) {
						String moduleIdKey = entry.getKey();
						if (Tracer.isDebugEnabled())
							Tracer.debug("getInputModulesForMultiplexerFromEndLoops: endLoop found for moduleIdKey="
									+ moduleIdKey);
						String moduleType = "endLoop";
						WorkflowModuleData loopModuleData = WorkflowModuleData
								.createModuleDataForFrame(moduleType,
										moduleIdKey,
										WorkflowModuleData.FrameBeginOrEndSuffix.END);
						// One END frame module is added per matching connection, so a frame with
						// several connections to moduleId is added several times.
						returnModuleDataVector.add(loopModuleData);
					}
				}
			}
		}
	}
/**
 * handle multiple inputs for one module -> search for BeginIf module
 */
	public static void getInputModulesForMultiplexerFromBeginIf(
			Vector<WorkflowModuleData> returnModuleDataVector, String moduleId,
			WorkflowFrameModulesContainer workflowFrameModulesContainer) {
		if (Tracer.isDebugEnabled())
			Tracer.debug("getInputModulesForMultiplexerFromBeginIf(...)");

		Set<Map.Entry<String, Element>> entries = workflowFrameModulesContainer
				.getLoopModuleInputList().entrySet();
		for (Map.Entry<String, Element> entry : entries) {
			Element workflowModuleElement = entry.getValue();
			if (workflowModuleElement != null) {
				List<Element> loopOutputModules = workflowModuleElement
						.elements("Connection");
				for (Element element : loopOutputModules) {
					String foundModuleId = element
							.attributeValue("moduleOutId");
					// Each Connection element must carry a moduleOutId attribute. Ids are compared
					// ignoring case.
					if (foundModuleId.equalsIgnoreCase(moduleId)) {
						String moduleIdKey = entry.getKey();
						if (Tracer.isDebugEnabled())
							Tracer.debug("getInputModulesForMultiplexerFromStartIf: beginIf found for moduleIdKey="
									+ moduleIdKey);
						String moduleType = "If";
						WorkflowModuleData loopModuleData = WorkflowModuleData
								.createModuleDataForFrame(moduleType,
										moduleIdKey,
										WorkflowModuleData.FrameBeginOrEndSuffix.BEGIN);
						// Matches are added as BEGIN frame modules of type If, keyed by the loop
						// input frame id.
						returnModuleDataVector.add(loopModuleData);
					}
				}
			}
		}
	}

}
