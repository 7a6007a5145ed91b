/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.velnonex.ibis.utils.query;

public class QueryByteArray {

}
