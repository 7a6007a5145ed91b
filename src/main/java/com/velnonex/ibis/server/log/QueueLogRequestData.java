package com.velnonex.ibis.server.log;

import java.io.Serializable;

public class QueueLogRequestData implements Serializable {

    /**
     * Request states. A new request starts with state 0, which is neither constant, until setState
     * is called.
     */
    public static final int STATE_REQUEST_STARTED = 10;
    public static final int STATE_REQUEST_FINISHED = 100;

    /**
     * The -1 default is always replaced by the constructor value.
     */
    private long timestamp = -1;
    private String queryId = null;
    private String toolsetId = null;
    private int state;

    public QueueLogRequestData(long timestamp, String requestId, String toolsetId) {
        this.timestamp = timestamp;
        // The request id is kept as queryId.
        this.queryId = requestId;
        this.toolsetId = toolsetId;
        state = 0;
    }

    /**
     * @return the timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }



    /**
     * @return the queryId
     */
    public String getQueryId() {
        return queryId;
    }

    /**
     * @return the toolsetId
     */
    public String getToolsetId() {
        return toolsetId;
    }

    /**
     * @param toolsetId the toolsetId to set
     */
    public void setToolsetId(String toolsetId) {
        this.toolsetId = toolsetId;
    }

    /**
     * @return the state
     */
    public int getState() {
        return state;
    }

    /**
     * @param state the state to set
     */
    public void setState(int state) {
        this.state = state;
    }


}
