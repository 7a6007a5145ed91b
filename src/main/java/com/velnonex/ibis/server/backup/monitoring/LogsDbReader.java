/*
 * Declares an empty class with no fields or methods.
 */
package com.velnonex.ibis.server.backup.monitoring;

public class LogsDbReader {
}
