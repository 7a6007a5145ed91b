/*
 * Plain data holder describing one execution: a State, start and current node ids, start data,
 * progress and an add time, all package-private with no methods.
 */
package com.velnonex.ibis.server.cache.data;

import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.TransactionData;

public class ExecutionData {
    public enum State {
        NEW, RUNNING, TO_RESTART, FINISHED
    }

    State state;
    
    String startNodeId;
    
    String actualNodeId;
    
    ProcessingData dataToStart;
    
    TransactionData workflowExecutionProgress;
    
    long addTime;
}
