/*
 * Resumes a scheduler job by handing the work to the perform method of
 * AbstractSuspendResumeSchedulerProcessor with the flag false. SuspendSchedulerProcessor uses the
 * same base class with true, so only this flag and the operation name separate the two.
 */
package com.velnonex.ibis.plugins.configuration.processors.system;

/**
 * This class resumes a scheduler job.
 */
public class ResumeSchedulerProcessor extends AbstractSuspendResumeSchedulerProcessor{

    public static final String OPERATION_RESUME_SCHEDULER = "resumeScheduler";
    
    /**
     * Default constructor
     */
    public ResumeSchedulerProcessor(){
        
    }
    
    /* (non-Javadoc)
     * @see com.velnonex.ibis.plugins.configuration.processors.system.AbstractSuspendResumeSchedulerProcessor#doProcess()
     */
    @Override
    protected void doProcess() throws Exception {
        // False is the only difference from SuspendSchedulerProcessor, which calls perform(true).
        perform(false);

    }

    /* (non-Javadoc)
     * @see com.velnonex.ibis.plugins.configuration.processors.system.AbstractSuspendResumeSchedulerProcessor#getOperationName()
     */
    @Override
    protected String getOperationName() {
        // Returns the resumeScheduler constant so this operation is kept apart from
        // suspendScheduler.
        return OPERATION_RESUME_SCHEDULER;
    }

}
