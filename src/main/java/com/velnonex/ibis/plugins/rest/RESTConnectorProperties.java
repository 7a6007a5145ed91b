package com.velnonex.ibis.plugins.rest;

public class RESTConnectorProperties {
}
