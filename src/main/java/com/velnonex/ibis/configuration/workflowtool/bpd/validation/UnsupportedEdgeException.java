package com.velnonex.ibis.configuration.workflowtool.bpd.validation;

/**
 * 
 * Signals that an adaptor encountered an edge of an unsupported type.
 *
 */
public class UnsupportedEdgeException extends Exception{}
