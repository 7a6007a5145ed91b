/*
 * Plain holder filled through setters, with no checks or parsing: one compare area's name and the
 * text it produced, both null until set.
 */
package com.velnonex.ibis.configuration.compare;

/**
 * The result of one compare area: its type (the area's name) and the body the area produced.
 */
public class CompareResponse {
    private String responseType;
    private String responseBody;

    public String getResponseType() { return responseType; }
    public void setResponseType(String responseType) { this.responseType = responseType; }
    public String getResponseBody() { return responseBody; }
    public void setResponseBody(String responseBody) { this.responseBody = responseBody; }
}
