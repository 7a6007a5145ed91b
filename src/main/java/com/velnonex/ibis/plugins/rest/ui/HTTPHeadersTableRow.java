/*
 * Holds one editable row of the HTTP header table as a name and value. The description shown for a
 * row is looked up from the language strings each time, using the current header name.
 */
package com.velnonex.ibis.plugins.rest.ui;

import com.velnonex.ibis.plugins.rest.RESTConnectorClient;

/**
 * One HTTP header of the table: name and value; the description is the language string
 * "HTTPHeaders.Description." plus the name.
 */
public class HTTPHeadersTableRow {

    private String headerName;
    private String headerValue;

    public HTTPHeadersTableRow(String headerName, String headerValue) {
        this.headerName = headerName;
        this.headerValue = headerValue;
    }

    public String getHeaderName() {
        return headerName;
    }

    public void setHeaderName(String headerName) {
        this.headerName = headerName;
    }

    public String getHeaderValue() {
        return headerValue;
    }

    public void setHeaderValue(String headerValue) {
        this.headerValue = headerValue;
    }

    public String getHeaderDescription() {
        // The key is built from the current name, for example
        // "HTTPHeaders.Description.Content-Type", so renaming a row changes its description. A
        // name with no language entry gives an empty description rather than null.
        String description = RESTConnectorClient.getLangString("HTTPHeaders.Description." + headerName);
        return description != null ? description : "";
    }
}
