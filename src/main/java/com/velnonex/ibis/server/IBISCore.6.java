package com.velnonex.ibis.server;
import com.velnonex.ibis.plugins.workflowconnector.WorkflowConnectorVariableMappingsHandler;
import com.velnonex.ibis.server.data.CoreExecutionData;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.LogData;
import com.velnonex.ibis.server.data.PluginExecutorData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowModuleNameAndId;
import com.velnonex.ibis.server.execution.WFCOriginalTagNameStack;
import com.velnonex.ibis.server.execution.results.WorkflowExecutionResult;
import com.velnonex.ibis.server.utils.CoreHelper;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.LongProperty;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import com.velnonex.ibis.xsltext.Formatter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Coordinates core workflow execution; shown here are the jumps back to the caller's workflow
 * connector recorded in the hidden WFC stack properties.
 */
public class IBISCore {

    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISCore.class);
	
    // running task requests by process id; an entry for the current process forces an asynchronous WFC jump
    public static final Hashtable<String, String> myRunningTaskRequests = new Hashtable<String, String>();

    /**
     * Jumps back to the workflow connector on top of the WFC stack.
     * 
     * If an error is found, the result object is modified to take this error into account for log and monitoring
     * 
     * @return boolean is an error has been found
     */
    public boolean doJumpForWFConnectorStack(String currentWorkflowName, WorkflowData currentWorkflowData, String currentProcessId,
    		IBISPropertyHandler workflowSystemProperties, IBISWorkflowEngine engine, IBISLogging logging, 
    		String userWorkDir, String outputFileName, boolean synchronousIfPossible, String currentRunningProcessId, String email, 
    		String currentTagName, String userDirectory, String wfThreadName, boolean isTmpFilesAndWFVarsInMemory, CoreExecutionData data, 
    		String newProcessId, String globalProcessId, String lastModuleName, String lastModuleId, String lastModuleNameAndId, 
    		String previousModuleNameAndId, WorkflowExecutionResult result, boolean isLocalTestMode, boolean useActiveTag, 
    		String localWorkflowDataRunIdentifier) {
    	
        // Stack format, top element last: elements joined by "###", each
        // "workflow@@@moduleNameAndId@@@inputFile". E.g. "A@@@M(1)@@@a.xml###B@@@N(2)@@@b.xml" has
        // top "B@@@N(2)@@@b.xml".
        String wfConnectorStack = workflowSystemProperties.getProperty("_hidden.ISWFConnectorStack");
        
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("doJumpForWFConnectorStack(wfConnectorStack=" + wfConnectorStack + ", checkIfNextFormCheck=" + synchronousIfPossible +
                         ", currentRunningProcessId" + currentRunningProcessId + ", processId=" + currentProcessId + ", workflowName=" + currentWorkflowName + 
                         ", workflowData=" + currentWorkflowData + ", wfThreadName=" + wfThreadName + " ...)");
        }
        // Without a stack there is nothing to jump back to; no flags are set and no error is
        // reported.
        if (wfConnectorStack == null) {
            return false;
        }
        // From here on the stack is consumed even if the top element later turns out malformed
        // (return false below), so the same element is never retried.
        workflowSystemProperties.setProperty("_hidden.ISWFConnectorStackJump", "true");
        
        // does a jump to the called workflow connector
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("doJumpForWFConnectorStack: jump to called WFC must be done !!!");
        }
        // last element of the wfConnectorStack string
        String lastWfConnectorCall = null;
        // remaining wfConnectorStack string without the last element, null in case of a top level call
        String newWFConnectorStack = null;
        int indexLastWfConnectorCall = wfConnectorStack.lastIndexOf("###");
        if (indexLastWfConnectorCall != -1) {
            // nested wf connector call
            lastWfConnectorCall = wfConnectorStack.substring(indexLastWfConnectorCall + 3, wfConnectorStack.length());
            // cut off last stack element 
            newWFConnectorStack = wfConnectorStack.substring(0, indexLastWfConnectorCall);
            // With the example above the stack becomes "A@@@M(1)@@@a.xml", which later supplies
            // the new ISInvoking... values.
            workflowSystemProperties.setProperty("_hidden.ISWFConnectorStack", newWFConnectorStack);
        }
        else {
            // top level WFC call
            lastWfConnectorCall = wfConnectorStack;
            // newWFConnectorStack stays null, so the invocation variables are removed further
            // down.
            workflowSystemProperties.removeProperty("_hidden.ISWFConnectorStack");
        }
        workflowSystemProperties.setProperty("_hidden.ISWFConnectorStack.Call", "true");
        // The section stack is popped right after the connector stack so both stay one level in
        // step.
        updateSectionStackAndIDVariableForWFCJump(workflowSystemProperties);

        int indexCallWFCModule = lastWfConnectorCall.indexOf("@@@");
        // The second "@@@" is searched only after the first, so any element with fewer than two
        // separators yields -1 here.
        int indexCallWFCInputFileName = (indexCallWFCModule != -1 ? lastWfConnectorCall.indexOf("@@@", indexCallWFCModule+3) : -1);
        if (indexCallWFCInputFileName == -1) {
            Tracer.warn("doJumpForWFConnectorStack: unexpected format of lastWfConnectorCall string: " + lastWfConnectorCall);
            return false;
        }

        String callWFCWorkflowName = lastWfConnectorCall.substring(0, indexCallWFCModule);
        
        // restore the original tag name stored for the called workflow
        String tagNameForWFCJump = currentTagName;
        // The saved tag is used only when the top of the tag name stack belongs to the called
        // workflow (case-insensitive). Otherwise the stack is left as is and the current tag is
        // kept.
        if (workflowSystemProperties.containsProperty("_hidden.ISWFCOriginalTagNameStack")) {
            WFCOriginalTagNameStack.WFCOriginalTagNameStackElement topOfOriginalTagNameStack = WFCOriginalTagNameStack.getTopOfStackVariable(workflowSystemProperties);
            
            if (topOfOriginalTagNameStack != null && 
            		topOfOriginalTagNameStack.getWorkflowName().equalsIgnoreCase(callWFCWorkflowName)) {
            	WFCOriginalTagNameStack.removeTopOfStackVariable(workflowSystemProperties);
            	
				tagNameForWFCJump = topOfOriginalTagNameStack.getTagName();
				workflowSystemProperties.setProperty("ISTagName", tagNameForWFCJump);
				// This override flag is read back just below to choose how the target workflow
				// data is looked up.
				workflowSystemProperties.setProperty("ISWFConnector@@@IsTagOverride", true);
			}            
        }
        
        String callWFCModuleNameAndIdString = lastWfConnectorCall.substring(indexCallWFCModule + 3, indexCallWFCInputFileName);
        WorkflowModuleNameAndId callWFCModuleNameAndId = WorkflowModuleNameAndId.createFromModuleNameAndIdString(callWFCModuleNameAndIdString);

        String callWFCInputFileName = lastWfConnectorCall.substring(indexCallWFCInputFileName + 3, lastWfConnectorCall.length());
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("doJumpForWFConnectorStack: callWFCWorkflowName=" + callWFCWorkflowName + 
                         ", callWFCModuleNameAndId=" + callWFCModuleNameAndIdString + ", callWFCInputFileName=" + callWFCInputFileName);
        }

		WorkflowData otherWorkflowData = getWFCOtherWorkflowData(callWFCWorkflowName,
				currentWorkflowData.getUser(), tagNameForWFCJump, isLocalTestMode, useActiveTag, engine, localWorkflowDataRunIdentifier, workflowSystemProperties.getBoolProperty(
						"ISWFConnector@@@IsTagOverride", false));

        // ignore a top level WFC call on the same workflow
        boolean ownWorkflow = false;
        
        // Only a top-level call back into the same workflow is ignored. ownWorkflow then
        // suppresses the missing-workflow error, so this path reports no error and does no jump.
        if (indexLastWfConnectorCall == -1 && currentWorkflowName.equalsIgnoreCase(callWFCWorkflowName)) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("doJumpForWFConnectorStack: ignore jump for own workflow ....");
            }
            otherWorkflowData = null;
            ownWorkflow = true;
        }
        
        // The module is found by the id part of the stack element within the target workflow's
        // module list; null leads to the missing-module error.
        WorkflowModuleData callWFCModuleData = (otherWorkflowData != null ? engine.getModuleDataForWorkflowDataAndModuleId(
        		callWFCWorkflowName, otherWorkflowData, callWFCModuleNameAndId.getModuleIdString(), otherWorkflowData.getModuleList()) : null);
        
        String errorKey = null;
        String errorParameter = null;
        
        if (otherWorkflowData != null) {
        	if (callWFCModuleData != null) {
                InputStream is = null;
        		try {
                    // do vf based filtering for the WF variables, if available:
                    WorkflowVariableDefinitions linkedWorkflowVarDefs = currentWorkflowData.getVariableDefinitions();
                    WorkflowVariableDefinitions sourceWorkflowVarDefs = otherWorkflowData.getVariableDefinitions();
                    WorkflowConnectorVariableMappingsHandler handler = new WorkflowConnectorVariableMappingsHandler(callWFCModuleData.getWFModulePropertyHandler(),
                            sourceWorkflowVarDefs, linkedWorkflowVarDefs);
                    if (handler.isVariableFilteringToBeUsed()) {
                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("doJumpForWFConnectorStackStart: workflowSystemProperties=" + workflowSystemProperties);
                        }
                        
                        // workflowSystemProperties is both 'caller' and 'target':
                        handler.prepareWFSystemPropertiesForWorkflowReturn(workflowSystemProperties, getWFVariablesForWFCReturnHandling(userDirectory,
                                workflowSystemProperties, otherWorkflowData, wfThreadName));

                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("doJumpForWFConnectorStackEnd: workflowSystemProperties=" + workflowSystemProperties);
                        }
                    }
                    // remove the form markers:
                    workflowSystemProperties.removeProperty("ISAjaxGroupForm");
                    workflowSystemProperties.removeProperty("ISWidgetDataForm");
                    
                    // Uses the remaining stack, so after the jump
                    // ISInvokingWorkflow/ISInvokingModule name the caller one level further up, or
                    // are removed at top level.
                    resetWFCInvocationVariablesFromWFCStack(workflowSystemProperties, newWFConnectorStack);
                    
        			// The call is asynchronous when synchronous execution is not wanted or a task
        			// request is registered for the running process.
        			if (!synchronousIfPossible || myRunningTaskRequests.get(currentRunningProcessId) != null) {
        				if (Tracer.isDebugEnabled()) {
        					Tracer.debug("doJumpForWFConnectorStack: jump to called WFC as asynchronous call");
        				}

        				// asynchronous call
        				InputStream[] asynchronousInputStreamArray = new InputStream[1];
        				
        				// The message passed on is this run's output, read from the work directory
        				// file or from memory, depending on where temporary files are kept.
        				if (!isTmpFilesAndWFVarsInMemory) {
        					asynchronousInputStreamArray[0] = 
        						getAACExecutionDataFacade().getWFExecutionInputStream(
        								userWorkDir + File.separator + outputFileName );
        				}
        				else {
        					asynchronousInputStreamArray[0] = new ByteArrayInputStream(
        							data.getOutputFileBAOS().toByteArray());
        				}
        				
        				IBISPropertyHandler tmpWFCVariables = workflowSystemProperties.copy();

        				// start new workflow instance
        				IBISController.getInstance().convertMessage("", callWFCWorkflowName, callWFCModuleData, false, asynchronousInputStreamArray, 
        						null, currentProcessId, false, tmpWFCVariables, false, "", "");
        			}
        			else {
        				if (Tracer.isDebugEnabled()) {
        					Tracer.debug("doJumpForWFConnectorStack: jump to called WFC as synchronous call: processId=" + currentProcessId + 
        							", callWFCWorkflowName=" + callWFCWorkflowName + ", callWFCModuleId=" + callWFCModuleNameAndId.getModuleIdString());
        				}
        				
        				// These settings go into the shared handler, which is both serialized
        				// below and set on the plugin data.
        				String propertyPrefix = "ISWFConnector@@@";
        				workflowSystemProperties.setProperty(propertyPrefix + "WorkflowId", currentProcessId);
        				workflowSystemProperties.setProperty(propertyPrefix + "ModuleId", callWFCModuleNameAndId.getModuleIdString());
        				workflowSystemProperties.setProperty(propertyPrefix + "WorkflowName", callWFCWorkflowName);
        				workflowSystemProperties.setProperty(propertyPrefix + "Call", "ISIntern");

        				// mark the synchronous call as next form check
        				workflowSystemProperties.setProperty("_hidden.ISNextFormCheck", "true");
        				
        				// The thread name is only needed for the synchronous call; the finally
        				// block removes it again on every outcome.
        				if (wfThreadName != null) {
        					workflowSystemProperties.setProperty("_hidden.ISWFThreadName", wfThreadName);
        				}
        				// Only slot 1 gets the system properties; slot 0 is left null. The output
        				// array is sized to match both slots.
        				InputStream[] propertyStreamArray = new InputStream[2];

        				byte[] wfcSystemPropertiesAsByteArray = getUpdatedWorkflowSystemPropertiesAsByteArray(
        						workflowSystemProperties, callWFCWorkflowName, callWFCModuleData.getModuleName(), 
        						callWFCModuleNameAndId.getModuleIdString(), currentRunningProcessId, currentProcessId, email, "", tagNameForWFCJump);

        				propertyStreamArray[1] = new ByteArrayInputStream(wfcSystemPropertiesAsByteArray);
                        
                        OutputStream[] propertyOutputStreamArray = new OutputStream[propertyStreamArray.length];

        				for (int x = 0; x < propertyStreamArray.length; x++) {
        					propertyOutputStreamArray[x] = new ByteArrayOutputStream();
        				}

        				GlobalModuleData gModuleData = engine.getModuleData(callWFCModuleData.getModuleName());

        				InputStream[] inputStreamArray = new InputStream[1];

        				// Only this file stream is kept in "is" so the finally block can close it;
        				// in-memory streams need no closing.
        				if (!isTmpFilesAndWFVarsInMemory) {
        					is = getAACExecutionDataFacade().getWFExecutionInputStream(
        								userWorkDir + File.separator + outputFileName );
        					inputStreamArray[0] = is;
        				}
        				else {
        					inputStreamArray[0] = new ByteArrayInputStream(
        							data.getOutputFileBAOS().toByteArray());
        				}

        				OutputStream[] outputStreamArray = new OutputStream[1];
        				outputStreamArray[0] = new ByteArrayOutputStream();

        				// Runs the "Workflow Connector" server plugin in this thread with the
        				// current workflow and its live system properties.
        				PluginExecutorData pluginData = new PluginExecutorData(ServerComponentRegistry.getInstance().getPluginEngine().
        						getJavaServerClass("Workflow Connector"), inputStreamArray, propertyStreamArray, outputStreamArray, 
        						propertyOutputStreamArray, gModuleData, currentProcessId, tagNameForWFCJump);
        				pluginData.setWorkflow(currentWorkflowData);
        				pluginData.setWorkflowSystemProperties(workflowSystemProperties);
        				ServerComponentRegistry.getInstance().getPluginExecutorManager().execute(pluginData);
        				if (Tracer.isDebugEnabled()) {
        					Tracer.debug("doJumpForWFConnectorStack: jump to called WFC as synchronous call ... end");
        				}
        			}

        		} catch (Exception e) {
        			// Any exception or error during the jump is turned into the generic "IError"
        			// key. Details are traced only at debug level, and the error is reported
        			// through the logging below.
        			if (Tracer.isDebugEnabled()) {
        				Tracer.debug("doJumpForWFConnectorStack: exception caught ex=", e);
        			}
        			errorKey = "IError";                    
        		} catch (Throwable e) {
        			if (Tracer.isDebugEnabled()) {
        				Tracer.debug("doJumpForWFConnectorStack: Throwable caught ex=", e);
        			}
        			errorKey = "IError";                    
        		}
        		finally{
        			CoreHelper.closeInputStream(is);
        			if (workflowSystemProperties != null) {
        				workflowSystemProperties.removeProperty("_hidden.ISWFThreadName");
        			}
        		}
			} else {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("doJumpForWFConnectorStack: callWFCModuleData == null");
				}
				
				// The parameter is the raw module name-and-id string from the stack element, so
				// the message shows what was looked for.
				errorKey = "WrongLinkConfigurationMissingModule";
				errorParameter = callWFCModuleNameAndIdString;
			}
        } else if (!ownWorkflow) {
        	if (Tracer.isDebugEnabled()) {
        		Tracer.debug("doJumpForWFConnectorStack: otherWorkflowData == null, errorKey = WrongLinkConfigurationMissingWorkflow");
        	}
        	
        	// Reached only when the target workflow cannot be found, never for an ignored
        	// own-workflow call.
        	errorKey = "WrongLinkConfigurationMissingWorkflow";
        	errorParameter = callWFCWorkflowName;
        }        
        
        boolean errorFound = false;
        if (errorKey != null) {
            errorFound = true;
            
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("doJumpForWFConnectorStack: error found, errorKey=" + errorKey + ", errorParameter=" + errorParameter + 
                		", outputFileName=" + outputFileName + ", userWorkDir=" + userWorkDir);
            }

            // Error handling: copy the message and variables to the error queue, write a "NotOK"
            // processing log entry and add log data to the result. A failure here is only traced;
            // the return value stays true.
            try {
                // copy the output file and the variables to the error directory
                String errorKeyFileName = copyInputMessageAndVariablesToErrorQueue(lastModuleNameAndId, 
                		outputFileName, newProcessId, userWorkDir, currentWorkflowData.getErrorDirectory(), false);
                
                // The last module is looked up by id first and by name only if that fails.
                WorkflowModuleData lastModuleData = engine.getModuleDataForWorkflowAndModuleId(
                        currentWorkflowName, lastModuleId, false, null);
                if (lastModuleData == null) {
                    lastModuleData = engine.getModuleFromWorkflow(lastModuleName);
                }

                WorkflowModuleData callWFCOrLastModuleData = callWFCModuleData;
                // When the called module is missing, a copy of the last module carrying the called
                // module id stands in for it, so the log still names the intended target id.
                if (callWFCOrLastModuleData == null && lastModuleData != null) {
                    // copy of the last module carrying the called module id:
                    callWFCOrLastModuleData = lastModuleData.copy();
                    callWFCOrLastModuleData.setModuleId(callWFCModuleNameAndId.getModuleIdString());
                }
                
                VelnonexException tmpException = null;
                
                if (errorParameter != null) {
                	tmpException = new VelnonexException(errorKey, errorParameter);
                }
                else {
                	tmpException = new VelnonexException(errorKey);
                }
                String errorLog = tmpException.getFormattedMessageForLog();

                // log actions
                String startDateString = IBISUtilsHandler.getCurrentDateAsStringPlusSeconds();

                String inputFileSize = String.valueOf(getAACExecutionDataFacade().getWFExecutionStreamSize(
                        userWorkDir + File.separator + outputFileName));
                String timeFileReceived = Formatter.getDateAsStringPlusSeconds(
                		getAACExecutionDataFacade().getWFExecutionStreamLastModified(
                        userWorkDir + File.separator + outputFileName));

                // processing log entry for the error:
                logging.logWorkflowMessage(currentWorkflowName, newProcessId, lastModuleNameAndId,
                        "", previousModuleNameAndId, callWFCModuleNameAndIdString, "NotOK", startDateString, startDateString, errorLog, globalProcessId, 
                        workflowSystemProperties.getLongProperty("_hidden.ISWFConnector.SectionID.current", 0L), workflowSystemProperties.getLongProperty("_hidden.ISWFConnector.SectionID.child", 0L));

                LogData logData = processMessagingText(newProcessId, currentWorkflowData, email,
                        outputFileName, outputFileName, inputFileSize, outputFileName, inputFileSize, timeFileReceived, startDateString, 
                        startDateString, true, errorLog, errorKey, false, lastModuleData, callWFCOrLastModuleData, false, 
                        globalProcessId, false, workflowSystemProperties, tagNameForWFCJump, errorKeyFileName); 
                result.getLogDataList().add(logData);
            } catch (Exception ex) {
                Tracer.error("doJumpForWFConnectorStack: exception while handling error case", ex);
            }
        }

        // True only when an error key was set. Early returns, an ignored own-workflow call and a
        // successful jump all give false.
        return errorFound;
    }

    /**
     * handles the ISWFConnectorSectionStack by modifying the ISWFConnectorSectionStack and setting ISWFConnector.SectionID.current
     */
    private void updateSectionStackAndIDVariableForWFCJump(IBISPropertyHandler workflowSystemProperties) {
        // The section stack uses the same "###" layout, with numeric section IDs as elements.
        // Without it the current section ID is left unchanged.
        String wfConnectorSectionStack = workflowSystemProperties.getProperty("_hidden.ISWFConnectorSectionStack");
        if (wfConnectorSectionStack == null) {
            return;
        }
        
        int indexLastWfConnectorSectionCall = wfConnectorSectionStack.lastIndexOf("###");
        if (indexLastWfConnectorSectionCall != -1) {
            // nested wf connector call
            // cut off last stack element 
            workflowSystemProperties.setProperty("_hidden.ISWFConnectorSectionStack", 
                    wfConnectorSectionStack.substring(0, indexLastWfConnectorSectionCall));
            try {
                workflowSystemProperties.setProperty(new LongProperty("_hidden.ISWFConnector.SectionID.current", 
                        Long.valueOf(wfConnectorSectionStack.substring(indexLastWfConnectorSectionCall + 3, 
                                wfConnectorSectionStack.length()))));
            }
            catch (Exception ex) {
                // The stack has already been cut when parsing fails, so a non-numeric element is
                // dropped and the current ID keeps its old value.
                Tracer.warn("updateSectionStackAndIDVariableForWFCJump: error parsing sectionId", ex);
            }
        }
        else {
            // cut off last (=only) stack element 
            workflowSystemProperties.removeProperty("_hidden.ISWFConnectorSectionStack");
            try {
                workflowSystemProperties.setProperty(new LongProperty("_hidden.ISWFConnector.SectionID.current", 
                        Long.valueOf(wfConnectorSectionStack)));
            }
            catch (Exception ex) {
                Tracer.warn("updateSectionStackAndIDVariableForWFCJump: error parsing sectionId", ex);
            }
        }
    }

    /**
     * resets the ISInvoking... variables to the last remaining stack element,
     * which consists of the workflow name and the module name and id
     */
    private void resetWFCInvocationVariablesFromWFCStack(IBISPropertyHandler workflowSystemProperties, String wfConnectorStack) {
        // Only reads the stack; the caller has already popped it.
        String lastWfConnectorCall = null;
        
        if (wfConnectorStack != null) {
            int indexLastWfConnectorCall = wfConnectorStack.lastIndexOf("###");
            if (indexLastWfConnectorCall != -1) {
                // nested wf connector call
                lastWfConnectorCall = wfConnectorStack.substring(indexLastWfConnectorCall + 3, wfConnectorStack.length());
            }
            else {
                // top level WFC call
                lastWfConnectorCall = wfConnectorStack;
            }
        }
        
        String newInvokingWorkflow = null;
        String newInvokingModuleName = null;
        
        if (lastWfConnectorCall != null) {
            int index1 = lastWfConnectorCall.indexOf("@@@");   // first @@@
            if (index1 != -1) {
                int index2 = lastWfConnectorCall.indexOf("@@@", index1 + 3); // second @@@
                if (index2 != -1) {
                    newInvokingWorkflow = lastWfConnectorCall.substring(0, index1);
                    String newInvokingModuleNameAndId = lastWfConnectorCall.substring(index1 + 3, index2);
                    // The module name is the text before "(". E.g. "A@@@M(7)@@@a.xml" gives
                    // workflow "A" and module "M". Without "(", the module variable is removed.
                    int indexIdString = newInvokingModuleNameAndId.indexOf("(");
                    if (indexIdString != -1) {
                        newInvokingModuleName = newInvokingModuleNameAndId.substring(0, indexIdString);
                    }
                }
            }
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("resetting ISInvokingWorkflow to " + newInvokingWorkflow);
        }
        // A null stack or a malformed element removes both variables rather than keeping stale
        // values from the deeper call.
        if (newInvokingWorkflow != null) {
            workflowSystemProperties.setProperty("ISInvokingWorkflow", newInvokingWorkflow);
        }
        else {
            workflowSystemProperties.removeProperty("ISInvokingWorkflow");
        }            
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("resetting ISInvokingModule to " + newInvokingModuleName);
        }
        if (newInvokingModuleName != null) {
            workflowSystemProperties.setProperty("ISInvokingModule", newInvokingModuleName);
        }
        else {
            workflowSystemProperties.removeProperty("ISInvokingModule");
        }            
    }


	}
