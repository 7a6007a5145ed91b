/*
 * Polled check: isFulfilled gets a 1-based attempt number, and cleanUp runs once checking ends.
 */
package com.velnonex.ibis.plugins.as4.utils;

public interface Condition {

    public boolean isFulfilled(int attemptNr);

    public void cleanUp();

}
