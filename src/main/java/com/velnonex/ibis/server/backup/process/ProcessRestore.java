/*
 * Declares the ProcessRestore type, which has no members.
 */
package com.velnonex.ibis.server.backup.process;

public class ProcessRestore {
}
