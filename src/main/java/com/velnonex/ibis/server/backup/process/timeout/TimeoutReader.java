/*
 * Declares a public class that has no fields or methods.
 */
package com.velnonex.ibis.server.backup.process.timeout;

public class TimeoutReader {
}
