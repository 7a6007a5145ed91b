package com.velnonex.ibis.plugins.rosettanet;

import com.velnonex.ibis.utils.IBISTracer;

/**
 * an extended RosettaNetHTTP-Panel used when configuring an RN input connector
 *	it allows to configure a connection to send Ack Responses  
 */
public class RosettaNetHttpPanel2 extends RosettaNetHttpPanel1 {

	/** The tracer to use */
	protected static final IBISTracer Tracer = IBISTracer.getTracer(RosettaNetHttpPanel2.class);
	
}
