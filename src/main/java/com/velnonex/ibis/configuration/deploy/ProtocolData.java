/*
 * Groups a Restlet Request, its Response and the ResultData of one deployment call, so all three
 * can be shown together. Each field stays null until it is set.
 */
package com.velnonex.ibis.configuration.deploy;

import org.restlet.Request;
import org.restlet.Response;

/**
 * One deployment call for the protocol: the request sent, the response received and its result.
 */
public class ProtocolData {
    private Request request;
    private Response response;
    private ResultData resultData;

    public Request getRequest() { return request; }
    public void setRequest(Request request) { this.request = request; }
    public Response getResponse() { return response; }
    public void setResponse(Response response) { this.response = response; }
    public ResultData getResultData() { return resultData; }
    public void setResultData(ResultData resultData) { this.resultData = resultData; }
}
