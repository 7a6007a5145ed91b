/*
 * Declares the ErrorReader type, which has no members.
 */
package com.velnonex.ibis.server.backup.process.error;

public class ErrorReader {
}
