/*
 * Unchecked exception for failures in XSD handling. The two factory methods take a message key,
 * optionally with parameters, and resolve it through IBISUtilsHandler.getErrorLangString. The
 * resulting text becomes the exception message, and no cause is attached.
 */
package com.velnonex.ibis.configuration.utils.xsd;

import com.velnonex.ibis.utils.IBISUtilsHandler;

/**
 * 
 * Runtime exception for XSD handling.
 * 
 */
public class XsdException extends RuntimeException {
	
	public XsdException(String message, Throwable throwable) {
		super(message, throwable);
	}
	
	public XsdException(String message) {
		super(message);
	}
	
	public XsdException(Throwable throwable) {
		super(throwable);
	}
	
	public static XsdException newInstanceWithLocalizedMsg(String key) {
		return new XsdException(IBISUtilsHandler.getErrorLangString(key));
	}
	
	public static XsdException newInstanceWithLocalizedMsg(String key, String... params) {
		return new XsdException(IBISUtilsHandler.getErrorLangString(key, params));
	}

}
