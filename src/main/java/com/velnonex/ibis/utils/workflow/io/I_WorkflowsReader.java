package com.velnonex.ibis.utils.workflow.io;

import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflows;

import java.io.File;

/**
 * interface for all classes that want to read workflows
 * 
 */
public interface I_WorkflowsReader {

    
    /**
     * reads workflows from a given file 
     * @param file
     * @return
     * @throws VelnonexException
     */
    public I_Workflows read(File file) throws VelnonexException;

    /**
     * reads workflows from a given String representation of a file
     * @param file
     * @return
     * @throws VelnonexException
     */
    public I_Workflows read(String file) throws VelnonexException; 
    
}
