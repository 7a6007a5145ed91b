/*
 * Adds no fields or behaviour; it only marks a distinct ExecutionData subtype.
 */
package com.velnonex.ibis.server.cache.data;

public class ExecutionDataAsync extends ExecutionData {
}
