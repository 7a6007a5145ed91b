package com.velnonex.ibis.plugins.configuration.processors.system;

/**
 * Suspends a scheduler job
 */
public class SuspendSchedulerProcessor extends AbstractSuspendResumeSchedulerProcessor {

    /**
     * Constant that keeps the operation name suspendScheduler
     */
    public static final String OPERATION_SUSPEND_SCHEDULER = "suspendScheduler";

    /**
     * Default constructor
     */
    public SuspendSchedulerProcessor() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.plugins.configuration.processors.system.
     * AbstractSuspendResumeSchedulerProcessor#doProcess()
     */
    @Override
    protected void doProcess() throws Exception {
        // True selects suspending in the shared perform; ResumeSchedulerProcessor passes false for
        // the same routine.
        perform(true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.plugins.configuration.processors.system.
     * AbstractSuspendResumeSchedulerProcessor#getOperationName()
     */
    @Override
    protected String getOperationName() {
        return OPERATION_SUSPEND_SCHEDULER;
    }

}
