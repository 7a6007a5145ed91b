/*
 * Resumes a server process by reusing the doProcess flow of SuspendServerProcessProcessor. That
 * flow reads ProcessId and sends a modify request for whatever getObjectType returns, so
 * overriding that method and the operation name turns the suspend request into a resume.
 */
package com.velnonex.ibis.plugins.configuration.processors.system;

/**
 * Resumes a server process
 */
public class ResumeServerProcessProcessor extends SuspendServerProcessProcessor{
    public static final String OPERATION_RESUME_PROCESS = "resumeProcess";
    
    /**
     * Default constructor
     */
    public ResumeServerProcessProcessor(){
        
    }
    
    /* (non-Javadoc)
     * @see com.velnonex.ibis.plugins.configuration.processors.system.SuspendServerProcessProcessor#getOperationName()
     */
    @Override
    protected String getOperationName() {
        return OPERATION_RESUME_PROCESS;
    }
    
    /* (non-Javadoc)
     * @see com.velnonex.ibis.plugins.configuration.processors.system.SuspendServerProcessProcessor#getObjectType()
     */
    @Override
    protected String getObjectType(){
        // The inherited doProcess calls this overridable method, so this value takes the place of
        // suspendProcessById in the modifyObjectOnServer call.
        return "resumeProcessById";
    }
}
