package com.velnonex.ibis.server.rest;

import org.restlet.ext.wadl.WadlApplication;

/**
 * Base of the server's Restlet applications: each describes its routes as WADL, and the Encoder
 * filters its subclasses put in front of their restlets take their settings from this
 * application's encoder service.
 */
public class ISWadlApplication extends WadlApplication {
}
