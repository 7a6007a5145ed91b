/*
 * Adds no members to GlobalSearchResult; only its type sets it apart.
 */
package com.velnonex.ibis.server.globalsearch.result;

public class ModuleResult extends GlobalSearchResult {

}
