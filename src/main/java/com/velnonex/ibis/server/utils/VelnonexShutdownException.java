/*
 * Declares a checked exception with only the default constructor, so it carries no message, cause
 * or fields of its own.
 */
package com.velnonex.ibis.server.utils;

/**
 * Suppresses the warning about the missing serialVersionUID, since none is declared here.
 */
@SuppressWarnings("serial")
public class VelnonexShutdownException extends Exception {

}
