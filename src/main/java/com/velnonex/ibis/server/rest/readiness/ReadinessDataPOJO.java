/*
 * Plain bean with two strings, both null until set. Nothing here limits the status to the two
 * values the endpoint uses.
 */
package com.velnonex.ibis.server.rest.readiness;

/**
 * The readiness of this node as the readiness endpoint answers it in JSON: a status ("READY" or
 * "NOT READY") and a message for people.
 */
public class ReadinessDataPOJO {

    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
