/*
 * Filters binary paths, accepting one only when the process id parsed from its string path equals
 * the given id. The ExecutionDataKey format is tried first, then the WaitDataMuxKey format, and a
 * path matching neither is rejected with a debug log.
 */
package com.velnonex.ibis.server.datafacade.binarystore.execution;

import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPathFilter;
import com.velnonex.ibis.utils.IBISTracer;

public class ProcessIDInBinaryPathMatcher implements BinaryPathFilter {

    private static final long serialVersionUID = 1L;
    
    protected static final IBISTracer Tracer = IBISTracer.getTracer(ProcessIDInBinaryPathMatcher.class);
    
    private final String processID;
    
    public ProcessIDInBinaryPathMatcher(String processID) {
        this.processID = processID;
    }

    @Override
    public boolean accept(BinaryPath path) {
        if (ExecutionDataKey.isValidKey(path.getStringPath())) {
            ExecutionDataKey executionDataKey = new ExecutionDataKey(path.getStringPath());
            // A path valid in both formats is judged by its ExecutionDataKey process id.
            return processID.equals(executionDataKey.getProcessId());
            
        } else if (WaitDataMuxKey.isValidKey(path.getStringPath())) {
            WaitDataMuxKey waitDataMuxKey = new WaitDataMuxKey(path.getStringPath());
            // The process id is the text between the last two '@' of the file name: "a@p7@b"
            // yields "p7".
            return processID.equals(waitDataMuxKey.getProcessId());
            
        } else {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("cannot extract processID from path " + path.getStringPath());
            }
            return false;
        }
    }
}
