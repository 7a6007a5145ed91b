/*
 * Handles multiplexer input messages that wait in the execution data facade. It reads input flags
 * from the multiplexer's properties, renames or deletes buffered input messages together with
 * their ".wfsp" variable sets, and maintains a FIFO cache. That cache maps workflow-qualified keys
 * of the form "workflowName###fileName" to a matching value, which is computed by evaluating an
 * XPath expression on the stored message. When a workflow is redeployed, updateCacheForMuxConfig
 * compares the old and new multiplexer properties and recomputes matching values for waiting
 * messages whose input XPath changed. The instance methods share the ExecutionDataFacade passed to
 * the constructor, while the static helpers work only on their arguments. Several methods log
 * exceptions and swallow them, so callers see a null result or an unchanged state instead of an
 * error.
 */
package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.plugins.mux.MultiplexerInstance;
import com.velnonex.ibis.plugins.mux.MultiplexerInstancesManager;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowModuleNameAndId;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.xpath.WorkflowXPathUtil;
import com.velnonex.ibis.xsltext.Misc;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;

public class IBISMultiplexerHelper {
    static final IBISTracer Tracer = IBISTracer.getTracer(IBISMultiplexerHelper.class);
    /**
     * Holds the wait streams, wait variables and FIFO matching-value cache; every instance method
     * reads and writes that state only through this facade.
     */
    private ExecutionDataFacade edf;

    public IBISMultiplexerHelper(ExecutionDataFacade edf) {
        this.edf = edf;
    }
    
    /**
     * Returns true for an empty list, and otherwise as soon as one input's
     * "<nameAndId>_Process_WF" property is true or missing, since missing defaults to true; it
     * returns false only when every input sets the property to false.
     */
    public static boolean isProcessMessageOnlyFromWF(Vector<WorkflowModuleData> inputModuleList, IBISPropertyHandler muxPropertyHandler) {
        if (inputModuleList.isEmpty()) {
            // no input modules
            return true;
        }

        for (WorkflowModuleData muxModuleData : inputModuleList) {
            // Strips the "endLoop@@@End" prefix, so a loop-end input reads the same property as
            // its plain name and id; "endLoop@@@EndFoo.001" looks up "Foo.001_Process_WF".
            String muxInputModuleNameAndIdOriginal =
            		StringUtils.removeStart(muxModuleData.getModuleNameAndId(), "endLoop@@@End");
            boolean tmpProcessMessageOnlyFromWF =
                    muxPropertyHandler.getBoolProperty(
                            muxInputModuleNameAndIdOriginal + "_Process_WF", true);
            // true if at least one input processes messages only from the workflow
            if (tmpProcessMessageOnlyFromWF) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if at least one input's "<nameAndId>_Mandatory" property reads as false; an empty list
     * yields false.
     */
    public boolean isInputMessageRequired(List<WorkflowModuleData> inputModuleList, IBISPropertyHandler muxPropertyHandler) {
        return inputModuleList.stream()
                .anyMatch(muxModuleData -> !muxPropertyHandler
                        .getBoolProperty(muxModuleData.getModuleNameAndId() + "_Mandatory"));
    }
    
    
    /**
	 * renames a file that contains an input message for a multiplexer
	 * 
	 * @param workflowData
	 * @param multiplexerId
	 * @param workFileDirName
	 * @param oldFileName
	 * @param newFileName
	 * @param wfThreadName
	 * @param isSynchronousExecMode
	 */
	public void renameMuxInputFileInCacheDirs(WorkflowData workflowData, String multiplexerId, String workFileDirName,
			String oldFileName, String newFileName, String wfThreadName, boolean isSynchronousExecMode) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("renameMuxInputFileInCacheDirs(... workFileDirName=" + workFileDirName + ", oldFileName="
					+ oldFileName + ", newFileName=" + newFileName + ")");
		}
		// Without workflow data neither the FIFO cache nor the stored message is touched.
		if (workflowData == null) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("renameMuxInputFileInCacheDirs: workflowData == null");
			}
			return;
		}

		Set<String> waitStreamKeysForMultiplexerId = edf.getWaitStreamKeysForMultiplexerId(multiplexerId, workflowData);
		// FIFO keys are renamed before the message and its variables are moved, using the
		// wait-stream keys registered for this multiplexer id.
		renameFifoMatchValueKeys(workflowData.getWorkflowNameObject(), oldFileName, newFileName, waitStreamKeysForMultiplexerId);
		renameMuxInputAndVariables(workFileDirName, oldFileName, newFileName, wfThreadName, isSynchronousExecMode);
	}
    
    /**
     * Only a wait-stream key equal to oldFileName, ignoring case, triggers the move; a key without
     * a cached matching value is left alone.
     */
    public void renameFifoMatchValueKeys(WorkflowName workflowName, String oldFileName, String newFileName,
			Set<String> waitStreamKeysForMultiplexerId) {
		for (String key : waitStreamKeysForMultiplexerId) {
			String oldMuxFifoCacheKey = getMuxFifoWfInputCacheKey(workflowName, oldFileName);
			String newMuxFifoCacheKey = getMuxFifoWfInputCacheKey(workflowName, newFileName);
			Tracer.debugf("renameMuxInputFileInCacheDirs: checking if waitStreamKey %s matches oldFileName %s", key,oldFileName);
			if (key.equalsIgnoreCase(oldFileName)) {
				String valueMatching = edf.getValueMatchingForWaitStreamKeyNameForFifo(oldMuxFifoCacheKey);
				if (valueMatching != null) {
					// The value is stored under the new key before the old key is removed, so the
					// matching value is not lost between the two calls.
					edf.addWaitStreamKeyNameForFifo(newMuxFifoCacheKey, valueMatching);
					edf.removeWaitStreamKeyNameForFifo(oldMuxFifoCacheKey);
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("renameMuxInputFileInCacheDirs: FIFO cache updated for key=" + key);
					}
				}
			}
		}
	}

	/**
	 * Builds the FIFO cache key: workflow "Orders" and key "in_1.xml" give "Orders###in_1.xml";
	 * the "###" delimiter is what updateCacheForMuxConfig searches for.
	 */
	public String getMuxFifoWfInputCacheKey(WorkflowName workflowNameObject, String key) {
		return workflowNameObject.getName() + "###" + key;
	}

    /**
     * moves the input file to the next input file (Renaming)
     * 
     * @param workFileDirName
     * @param oldFileName
     * @param newFileName
     * @param wfThreadName
     * @param isSynchronousExecMode
     */
    private void renameMuxInputAndVariables(String workFileDirName, String oldFileName, String newFileName, String wfThreadName,
            boolean isSynchronousExecMode) {
        if (Tracer.isDebugEnabled()) {
        	Tracer.debug(
            "renameMuxInputAndVariables(workFileDirName=" 
                    + workFileDirName
                    + ", oldFileName=" + oldFileName
                    + ", newFileName=" + newFileName
                    + " ...)");
        }

        // rename the input data in edf
        try {
            // The directory name is prefixed directly, with no separator added, so workFileDirName
            // has to carry its own trailing separator.
            if (edf.existsWaitStream(workFileDirName + oldFileName)) {

                InputStream tmpIS = null;
                OutputStream tmpOS = null;
                try {
                    tmpIS = edf.getWaitInputStream(workFileDirName + oldFileName);
                    
                    tmpOS = edf.getWaitOutputStream(workFileDirName + newFileName, wfThreadName, isSynchronousExecMode);

                    // The content is copied rather than moved, so the old stream stays until the
                    // removal below.
                    IBISPluginStreamUtils.readStream(tmpIS, tmpOS);

                    // Removal happens only after the copy returned, so if the copy throws, the old
                    // message stays in place.
                    edf.removeWaitStream(workFileDirName + oldFileName, wfThreadName);
                } finally {
                    // Both streams are closed in finally, even when opening the second stream or
                    // copying fails.
                    CoreHelper.closeInputStream(tmpIS);
                    CoreHelper.flushAndCloseOutputStream(tmpOS);
                }
            }
            
            // also move the workflow variables
            if (edf.existsWaitVariables(workFileDirName + oldFileName + ".wfsp")) {
                IBISPropertyHandler waitVariables = edf.getWaitVariables(workFileDirName + oldFileName + ".wfsp");
                if (waitVariables != null) {
                    edf.setWaitVariables(workFileDirName + newFileName + ".wfsp", waitVariables, wfThreadName, isSynchronousExecMode);
                    edf.removeWaitVariables(workFileDirName + oldFileName + ".wfsp", wfThreadName);
                }
            }
            
        } catch (Exception ex) {
        	// Any failure is only logged, so the caller cannot tell whether the message, the
        	// variables or neither were moved.
        	Tracer.error("Exception ignored in renameMuxInputAndVariables ", ex);
        }
    }
    
    /**
     * deletes a file that contains an input message for a multiplexer
     * 
     * @param workflowData
     * @param parmFileName
     */
    public void deleteMuxInputFileInCacheDirs(WorkflowData workflowData, String parmFileName) {
    	if (Tracer.isDebugEnabled()) {
    		Tracer.debug("deleteMuxInputFileInCacheDirs(... parmFileName=" + parmFileName + ")");
    	}
        if ((workflowData == null) || (parmFileName == null)) {
        	  if (Tracer.isDebugEnabled()) {
              Tracer.debug("deleteMuxInputFileInCacheDirs: workflowData || parmFileName == null");
              }
            return;
        }

        /* get filename, to use it as fifo cache key */
        String key;
        // Keeps just the last path segment, because FIFO keys are built from plain file names;
        // with "/" as separator, "/work/abc.xml" becomes "abc.xml".
        int index = parmFileName.lastIndexOf(File.separator);
        if (index != -1) {
            key = parmFileName.substring(index + 1, parmFileName.length());
        } else {
            key = parmFileName;
        }
        key = getMuxFifoWfInputCacheKey(workflowData.getWorkflowNameObject(), key);

        String valueMatching = edf.getValueMatchingForWaitStreamKeyNameForFifo(key);
        if (valueMatching != null) {
            edf.removeWaitStreamKeyNameForFifo(key);
            if (Tracer.isDebugEnabled()) {
            	Tracer.debug("deleteMuxInputFileInCacheDirs: FIFO cache deleted for key=" + key);
            }
        }
    }
    
    /**
     * Produces "@" + GUID + "_" + current milliseconds; the leading "@" lets
     * updateCacheForMuxConfig match "###<moduleId>@" inside a key without reading the message.
     */
    public static String getNextMuxInputUUID() {
		return "@" + Misc.guid() + "_" + System.currentTimeMillis();
	}

    /**
     * Update the optimized FIFO cache keys, to be able to pick up already
     * arrived messages for modified multiplexer triggers.
     * 
     * @param workflowData new WorkflowData of this workflow version
     * @param oldWorkflowData old WorkflowData of this workflow version (= old multiplexer triggers)
     * @param userDirectoryWF workflow user directory
     */
    public void updateCacheForMuxConfig(WorkflowData workflowData, WorkflowData oldWorkflowData, String userDirectoryWF) {
    	if (workflowData == null || oldWorkflowData == null) {
    		Tracer.debug("updateCacheForMuxConfig: workflowData/oldWorkflowData == null, nothing to do");
    		return;
    	}
    	WorkflowName workflowName = workflowData.getWorkflowNameObject();
    	for (WorkflowModuleData wfModuleData : workflowData.getModuleList()) {
			// Only modules whose plugin name is "Multiplexer", ignoring case, have FIFO matching
			// values to refresh.
			if (!wfModuleData.getPluginName().equalsIgnoreCase("Multiplexer")) {
				continue;
			}
			// Lowercasing is harmless, because the old-version lookup compares with
			// equalsIgnoreCase.
			String muxNameAndIdLC = wfModuleData.getModuleNameAndId().toLowerCase();
			String muxId = wfModuleData.getModuleId();
			Tracer.debugf("updateCacheForMuxConfig: workflowName=%s, muxNameAndId=%s, muxId=%s", 
					workflowName.getName(), muxNameAndIdLC, muxId);
			
			IBISPropertyHandler muxNewPH = wfModuleData.getWFModulePropertyHandler();
			IBISPropertyHandler muxOldPH = getWFModulePropertyHandler(oldWorkflowData, muxNameAndIdLC);
			
			// A multiplexer missing from the old version, or without properties, has no earlier
			// configuration to compare with and is skipped.
			if (muxNewPH == null || muxOldPH == null) {
				continue;
			}
			Map<String, String> changedMuxInputToNewXMLTreeNodeNameMap = new HashMap<String, String>(); // InputModuleId -> new XML Tree Name
			
			List<String> valueMatchingPropertyNames = getValueMatchingPropertyNames(muxNewPH);
			for (String propertyName : valueMatchingPropertyNames) {
				String newInputXMLTreeNodeName = muxNewPH.getProperty(propertyName);
				String oldInputXMLTreeNodeName = muxOldPH.getProperty(propertyName);
				Tracer.debugf("updateCacheForMuxConfig: Mux WFModuleProperty=%s, newInputXMLTreeNodeName=%s, oldInputXMLTreeNodeName=%s",
						propertyName, newInputXMLTreeNodeName, oldInputXMLTreeNodeName);
				// A property counts as changed only if it existed before and its value differs; a
				// newly added property is ignored, and a removed one maps to a null new value.
				if (oldInputXMLTreeNodeName != null && !oldInputXMLTreeNodeName.equals(newInputXMLTreeNodeName)) {
					// The text before the suffix names the input:
					// "(Reader.002)_InputXMLTreeNodeName" gives "(Reader.002)", whose brackets are
					// stripped to "Reader.002"; any other form is parsed as name and id to take
					// its id.
					String inputModuleNameAndId = propertyName.substring(0, propertyName.indexOf("_InputXMLTreeNodeName"));
					if (StringUtil.isSet(inputModuleNameAndId)) {
						String inputModuleId;
						if (inputModuleNameAndId.startsWith("(") && inputModuleNameAndId.endsWith(")")) {
							inputModuleId = 
									inputModuleNameAndId.substring(1, inputModuleNameAndId.length() - 1);
						} else {
							inputModuleId = WorkflowModuleNameAndId.createFromModuleNameAndIdString(inputModuleNameAndId).getModuleIdString();
						}
						changedMuxInputToNewXMLTreeNodeNameMap.put(inputModuleId, newInputXMLTreeNodeName);
					}
				}
			}
			
			if (!changedMuxInputToNewXMLTreeNodeNameMap.isEmpty()) {
				// Keys come from the old workflow data, since the waiting messages were registered
				// under the old configuration.
				Collection<String> waitStreamKeys = edf.getWaitStreamKeysForMultiplexerId(muxId, oldWorkflowData);
	            
				for (Map.Entry<String, String> changedMuxInputEntry : changedMuxInputToNewXMLTreeNodeNameMap.entrySet()) {
					String inputModuleId = changedMuxInputEntry.getKey();
					String newInputXMLTreeNodeName = changedMuxInputEntry.getValue();
					for (String waitStreamKey : waitStreamKeys) {
						if (!waitStreamKey.contains("###" + inputModuleId + "@")) {
							continue; // 1) cheap rejecting to avoid possibly expensive reading of file!
								      // 2) ### is the muxFifoWfInputCacheKeyDelimiter
							      	  // 3) @ is the delimiter which is contained in the UUID and not in
							      	  // all the characters of a module name
						}
						// The lookup key uses the new workflow's name, so it assumes the name is
						// unchanged between the two versions.
						String wfNameWithWaitStreamKey = getMuxFifoWfInputCacheKey(workflowName, waitStreamKey);
						String valueMatching = edf.getValueMatchingForWaitStreamKeyNameForFifo(wfNameWithWaitStreamKey);
						// Only messages that already have a cached matching value are recomputed;
						// the XPath version and namespaces come from the new configuration.
						if (valueMatching != null) {
							Tracer.debugf("updateCacheForMuxConfig: waitStreamKey=%s, valueMatching=%s", 
									waitStreamKey, valueMatching);
							
							String xPathVersion = workflowData.getXPathVersion();
	                        Map<String, String> namespaces = readNamespacesFromModuleProperty(muxNewPH);
							updateMatchingValue(userDirectoryWF, workflowName, waitStreamKey, newInputXMLTreeNodeName, xPathVersion, namespaces);
						} // end-if valueMatching != null
					} // end-for all waitStreamKeys
				} // end-for all newChangedMuxInput
				
			} // end-if changedMuxInputs not-empty
		} // end-for all wfModules
	}

	/**
	 * Returns the matching-property names in the handler's own iteration order, or an empty list
	 * for a null handler.
	 */
	public static List<String> getValueMatchingPropertyNames(IBISPropertyHandler muxNewPH) {
		List<String> valueMatchingPropertyNames = new ArrayList<String>();
		if (muxNewPH != null) {
			for (String propertyName : muxNewPH.getPropertyNames()) {
				if (propertyName.endsWith("_InputXMLTreeNodeName")) {
					valueMatchingPropertyNames.add(propertyName);
				}
			}
		}
		return valueMatchingPropertyNames;
	}
	
	/**
	 * not atomic, and possibly slow, since the input message is read again
	 * 
	 * @param userDirectoryWF
	 * @param workflowName
	 * @param waitStreamKey
	 * @param newInputXMLTreeNodeName
	 * @param xPathVersion
	 * @param namespaces
	 */
	public void updateMatchingValue(String userDirectoryWF, WorkflowName workflowName, String waitStreamKey,
			String newInputXMLTreeNodeName, String xPathVersion, Map<String, String> namespaces) {
		// Recomputes from "<userDirectoryWF>/work" with no variable override, so "$" expressions
		// read the message's ".wfsp" variables; a null result leaves the old cache entry
		// unchanged.
		String wfNameWithWaitStreamKey = getMuxFifoWfInputCacheKey(workflowName, waitStreamKey);
		// note: this method does not use a cache, and is thus possibly slow
		String matchingValue = calculateMuxFifoMatchingValue(userDirectoryWF + File.separator + "work", waitStreamKey,
				newInputXMLTreeNodeName, xPathVersion, namespaces, null);
		if (matchingValue != null) {
			edf.removeWaitStreamKeyNameForFifo(wfNameWithWaitStreamKey);
			edf.addWaitStreamKeyNameForFifo(wfNameWithWaitStreamKey, matchingValue);
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("updateCacheForMuxConfig: FIFO cache updated for"
						+ " waitStreamKey=" + waitStreamKey
						+ ", matchingValue=" + matchingValue);
			}
		}
	}

	/**
	 * Returns the properties of the first module whose name and id match, ignoring case, or null
	 * if none match.
	 */
	private static  IBISPropertyHandler getWFModulePropertyHandler(WorkflowData workflowData, String moduleNameAndId) {
		for (WorkflowModuleData wfModuleData : workflowData.getModuleList()) {
			if (wfModuleData.getModuleNameAndId().equalsIgnoreCase(moduleNameAndId)) {
				return wfModuleData.getWFModulePropertyHandler();
			}
		}
		return null;
	}

    /**
     * stores the fifo key for an optimized multiplexer wf input directory implementation
     * 
     * @param workDirName
     * @param workflowName
     * @param fileName
     * @param xmlTreeNodeName
     * @param xPathVersion
     * @param namespaces
     * @param optimizedCorrelationMode
     * @param processMessageOnlyFromWF
     * @param workflowVariablesOverride (mutable override map, or null)
     * @return matching value
     */
    public String calculateAndStoreMuxFifoMatchingValue(String workDirName, WorkflowName workflowName, String fileName,
            String xmlTreeNodeName, String xPathVersion, Map<String, String> namespaces, boolean optimizedCorrelationMode, boolean processMessageOnlyFromWF, IBISPropertyHandler workflowVariablesOverride) {
        String matchingValue = null;
        try {
            
            matchingValue = calculateMuxFifoMatchingValue(workDirName, fileName, xmlTreeNodeName, xPathVersion, namespaces, workflowVariablesOverride);
           
            // The value is cached only in optimized correlation mode and only when the multiplexer
            // also takes messages from outside the workflow; it is returned to the caller either
            // way.
            if (matchingValue != null && optimizedCorrelationMode && !processMessageOnlyFromWF) {
                String cacheWFMuxInputFileName = getMuxFifoWfInputCacheKey(workflowName, fileName);
                edf.addWaitStreamKeyNameForFifo(cacheWFMuxInputFileName, matchingValue);
            }

        } catch (Exception ex) {
        	// Errors are logged and swallowed, so a failure looks the same as "no matching value"
        	// to the caller.
        	Tracer.error("Exception ignored in calculateAndStoreMuxFifoMatchingValue ", ex);
        }
        return matchingValue;
    }

    /**
     * @param workDirName
     * @param fileName
     * @param xPathExpression
     * @param xPathVersion
     * @param namespaces
     * @param workflowVariablesOverride
     * @return matchingValue
     */
    public String calculateMuxFifoMatchingValue(String workDirName, String fileName, String xPathExpression, String xPathVersion, Map<String, String> namespaces, IBISPropertyHandler workflowVariablesOverride) {
       
        // No expression means no correlation, so the message is not even read.
        if (StringUtil.isNotSet(xPathExpression)) {
            return null;
        }
        
        String matchingValue = null;
        try {
            
            // Unlike the rename path, this key inserts File.separator between the directory and
            // the file name.
            String waitStreamKey = workDirName + File.separator + fileName;
            
            Document document = null;
            
            if (edf.existsWaitStream(waitStreamKey)) {
                document = XmlUtil.getDocument(edf.getWaitInputStream(waitStreamKey));
            
            } else {
                // A missing message is only logged, and the method returns null.
                Tracer.warn("calculateMuxFifoMatchingValue: missing input message in cache; key " + waitStreamKey);
            }
            if (document != null) {
                IBISPropertyHandler workflowVariables;
                // Variable source in order: the caller's override, then the message's stored
                // ".wfsp" variables when the expression references a "$" variable, and otherwise
                // an empty set so no lookup is done.
                if (workflowVariablesOverride != null) {
                	workflowVariables = workflowVariablesOverride;
                } else if (xPathExpression.contains("$")) {
                    String waitVariablesKey = waitStreamKey + ".wfsp";
                    workflowVariables = edf.getWaitVariables(waitVariablesKey);
                } else {
                	workflowVariables = new IBISPropertyHandler();
                }
                matchingValue = WorkflowXPathUtil.evaluateXPathAsString(document, namespaces, xPathExpression, workflowVariables, xPathVersion);
                // An empty XPath result is turned into null, so callers and the cache never hold
                // an empty matching value.
                if (StringUtil.isNotSet(matchingValue)) {
                    matchingValue = null;
                }
                Tracer.debugf("calculateMuxFifoMatchingValue: after SAX-reader, matchingValue=%s", matchingValue);
            }
            
        } catch (Exception ex) {
        	Tracer.error("Exception ignored in calculateMuxFifoMatchingValue ", ex);
        }
        return matchingValue;
    }

    /**
     * Returns the "namespacesMap" property as a map, or a new empty map when the property is
     * absent or not a MapProperty; the handler itself must not be null.
     */
    public static Map<String, String> readNamespacesFromModuleProperty(IBISPropertyHandler modulePropertyHandler) {
        IBISProperty mProp = modulePropertyHandler.get("namespacesMap");
        Map<String, String> namespaces;
        if (mProp instanceof MapProperty) {
            namespaces = ((MapProperty) mProp).toMap();
        } else {
            namespaces = new HashMap<String, String>();
        }
        return namespaces;
    }

	/**
	 * When the multiplexer has finished, the entry is no longer contained in the
	 * multiplexer instance file in processing list
	 * 
	 * @param multiplexerNameAndId
	 * @param workflowName
	 * @param threadName
	 */
	public static void removeMuxFilesInProcessingList(String multiplexerNameAndId, String workflowName,
			String threadName) {
		// Looks up the multiplexer instance for this name and id and workflow in the shared
		// manager, then removes the thread's entries from its processing list.
		MultiplexerInstancesManager muxInstancesManager = MultiplexerInstancesManager.getManager();
		MultiplexerInstance muxInstance = muxInstancesManager.getMuxInstance(multiplexerNameAndId, workflowName);
		muxInstance.removeMuxFilesInProcessingList(threadName);
	}

}
