/*
 * Turns one export request string into five fields read by getters. The constructor splits on @@@
 * and stores the file type, linked-workflow setting and tag name as given. It reduces the
 * user-or-group part and the workflow-type part, each possibly a pipe list, to a single entry.
 * Blank input leaves every field null.
 */
package com.velnonex.ibis.server.utils.workflow.export;

import com.velnonex.ibis.utils.StringUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ExportWorkflowRequest {

	private static final String DELIMITER_3_TIMES_AT = "@@@"; 
	private static final String DELIMITER_PIPE = "|";
    
    private String exportUserName = null;      
    
    private String workflowType = null;
    
    private String exportLinkedWFsAndWFConnectorWFsType = null;

    private String tagName = null;
    
    private String fileType = null;
    
    /**
     * Parses a string of the form
     * fileType@@@userOrGroupName@@@wfType@@@exportLinkedWFs@@@tagName.
     * 
     * Trailing parts may be missing; fields of missing parts stay null.
     * User or group name and workflow type may be lists separated by '|'.
     */
    public ExportWorkflowRequest(String s) {
        // Null, empty or whitespace-only input skips parsing, so every getter returns null.
        if (StringUtils.isNotBlank(s)) {
            parse(s);
        }
    }
    
    private void parse(String s) {

    	// String.split drops trailing empty parts, so "xml@@@user@@@@@@" yields two parts and the
    	// later fields stay null; "@@@" has no regex meta characters, so it splits literally.
    	String[] split = s.split(DELIMITER_3_TIMES_AT);
    	
    	if (split.length >= 1) {
    		String fileType = split[0];
    		this.fileType = fileType;
    	}

    	if (split.length >= 2) {
    		String userOrGroupName = split[1];
    		
    		// A blank user part, as in "xml@@@@@@wf", leaves exportUserName null instead of
    		// storing an empty string.
    		if (StringUtils.isNotBlank(userOrGroupName)) {
    		    parseUserOrGroupName(userOrGroupName);
    		}
    	}


    	if (split.length >= 3) {
    		String workflowType = split[2];
    		
    		if (StringUtils.isNotBlank(workflowType)) {
    		    parseWorkflowType(workflowType);
    		}
    	}


    	if (split.length >= 4) {
    		String exportLinkedWFs = split[3];
    		
    		this.exportLinkedWFsAndWFConnectorWFsType = exportLinkedWFs;
    	}

    	if (split.length >= 5) {
    		String tagName = split[4];
    		
    		this.tagName = tagName;
    	}
    }

    private void parseWorkflowType(String s){
        workflowType = getUniqueEntryFromList(s);
    }

    private void parseUserOrGroupName(String s){
	    exportUserName = getUniqueEntryFromList(s);

    }
    
    private String getUniqueEntryFromList(String listAsString){
        return getUniqueEntryFromList(listAsString, DELIMITER_PIPE);
    }

    /**
     * The set only detects whether all entries are equal. With entries a and a it holds one value,
     * a; with a and b it holds two, so split.get(0), a, is returned. Either way the first listed
     * entry wins.
     */
    private String getUniqueEntryFromList(String listAsString, String listSplitter){
        List<String> split = StringUtil.explode(listSplitter, listAsString);
        
        Set<String> list = new HashSet<>();
        
        for (String item : split) {
            list.add(item);
        }
        
        String type;
        
        if (list.size() == 1) {
            type = list.iterator().next();
        } else {
            type = split.get(0);
        }
        
        return type;
    }

    public String getExportFileType() {
        return fileType;
    }

    public String getTagName() {
        return tagName;
    }

    public String getUserName() {
        return exportUserName;
    }
    
    public String getWorkflowType() {
        return workflowType;
    }
    
    public String getLinkedWFsAndWFConnectorWFsType() {
        return exportLinkedWFsAndWFConnectorWFsType;
    }
    
}
