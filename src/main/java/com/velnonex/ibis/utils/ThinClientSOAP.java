package com.velnonex.ibis.utils;

/**
 * {@link com.velnonex.ibis.utils.ThinClientSOAP} only extends {@link com.velnonex.ibis.client.soap.ThinClientSOAP}
 * to allow to use the same interface or better API as for {@link com.velnonex.ibis.utils.ThinClientXMLRPC}.
 */
@Deprecated
public class ThinClientSOAP extends com.velnonex.ibis.client.soap.ThinClientSOAP implements I_ThinClient {}
