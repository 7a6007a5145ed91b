/*
 * Subtype of CompareResult that adds no fields or behaviour of its own.
 */
package com.velnonex.ibis.configuration.compare;

public class CompareLibraryResult extends CompareResult {

}
