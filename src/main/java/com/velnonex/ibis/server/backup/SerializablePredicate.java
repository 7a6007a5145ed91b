/*
 * Combines the Commons Collections Predicate with Serializable so that predicates can be
 * serialized.
 */
package com.velnonex.ibis.server.backup;

import java.io.Serializable;

import org.apache.commons.collections.Predicate;

public interface SerializablePredicate extends Predicate, Serializable {

}
