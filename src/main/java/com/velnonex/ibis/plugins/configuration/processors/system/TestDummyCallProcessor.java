package com.velnonex.ibis.plugins.configuration.processors.system;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;

/**
 * This class does nothing!
 */
public class TestDummyCallProcessor extends AbstractISConfigurationProcessor {

    /**
     * Constant that keeps the operation name testDummyCall
     */
    public static final String OPERATION_TEST_DUMMY_CALL = "testDummyCall";

    /**
     * Default constructor
     */
    public TestDummyCallProcessor() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.plugins.configuration.processors.
     * AbstractISConfigurationProcessor#doProcess()
     */
    @Override
    protected void doProcess() {
        // Do nothing!
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.plugins.configuration.processors.
     * AbstractISConfigurationProcessor#getOperationName()
     */
    @Override
    protected String getOperationName() {
        // doProcess has no effect, so this operation changes no server state and adds no response
        // content of its own.
        return OPERATION_TEST_DUMMY_CALL;
    }

}
