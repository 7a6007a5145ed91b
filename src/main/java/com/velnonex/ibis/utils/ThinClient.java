package com.velnonex.ibis.utils;

import com.velnonex.ibis.client.xmlrpc.ThinClientXMLRPC;

/**
 * ThinClient based on XML-RPC
 */
public class ThinClient extends ThinClientXMLRPC {
}
