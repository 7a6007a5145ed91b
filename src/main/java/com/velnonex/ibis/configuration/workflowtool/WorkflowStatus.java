/*
 * Mutable holder for the current workflow's status: name, version, tag, mode and watch-mode text.
 * The name is translated through BasePanel.getLangString when read.
 */
package com.velnonex.ibis.configuration.workflowtool;

import com.velnonex.ibis.configuration.utils.BasePanel;

public class WorkflowStatus {

	private String workflowName;
	private String workflowVersion;
	private String workflowTagname;
	private WorkflowMode workflowMode;
	private String watchModeInfo = null;

        /**
         * The tag name and the watch info stay null until they are set.
         */
        public WorkflowStatus(){
            this.workflowName = "";
            this.workflowVersion = "";
            this.workflowMode = WorkflowMode.NONE;
         }

	public void setWorkflowName(String value) {
                this.workflowName = value;
        }

	public String getWorkflowName() {
		// The stored name is passed through BasePanel.getLangString as a language key, so the raw
		// value is not returned.
		return BasePanel.getLangString(workflowName);
	}

        public void setWorkflowVersion(String value) {
                this.workflowVersion = value;
        }

	public String getWorkflowVersion() {
		return this.workflowVersion;
	}

    public void setWorkflowTagname(String workflowTagname) {
        this.workflowTagname = workflowTagname;
    }

    public String getWorkflowTagname() {
        return workflowTagname;
    }

    public void setWorkflowMode(WorkflowMode value) {
                this.workflowMode = value;
        }

	public WorkflowMode getWorkflowMode() {
		return this.workflowMode;
	}


    public String getWatchModeInfo() {
        // A null value is returned as "" so callers can display it directly.
        if(watchModeInfo == null) return "";
        return watchModeInfo;
    }

    public void setWatchModeInfo(String watchModeInfo) {
        this.watchModeInfo = watchModeInfo;
    }

    @Override
    public String toString() {
        // WorkflowMode does not override toString, so the mode appears as its default object text;
        // the tag name is not included.
        return "[workflowName=" + workflowName + ", workflowVersion=" + workflowVersion + ", workflowMode=" + workflowMode + ", watchModeInfo=" + watchModeInfo + "]";
    }
}
