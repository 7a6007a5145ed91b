package com.velnonex.ibis.utils.workflow.io;

import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflows;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * interface for writing workflows
 * 
 *
 */
public interface I_WorkflowsWriter {

    /**
     * writes workflows to given file
     * @param wfs
     * @param target
     * @throws VelnonexException
     */
    public void write(I_Workflows wfs, File target)throws VelnonexException; 
    
    /**
     * Returns the serialized workflows as a stream rather than writing them to a target; no
     * checked exception is declared.
     */
    public InputStream getInputStream(I_Workflows workflows);
    
    /**
     * Same as the file variant, but writes to a stream the caller supplies.
     */
    public void write(I_Workflows wfs, OutputStream target)throws VelnonexException; 
    
}
