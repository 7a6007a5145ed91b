package com.velnonex.ibis.utils;

/**
 * {@link com.velnonex.ibis.utils.ThinClientXMLRPC} only extends {@link com.velnonex.ibis.client.xmlrpc.ThinClientXMLRPC}
 * to allow to use the same interface or better API as for {@link com.velnonex.ibis.utils.ThinClientSOAP}.
 */
@Deprecated
public class ThinClientXMLRPC extends com.velnonex.ibis.client.xmlrpc.ThinClientXMLRPC implements I_ThinClient {}
