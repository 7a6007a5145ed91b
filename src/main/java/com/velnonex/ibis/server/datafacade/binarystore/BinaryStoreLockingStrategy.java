/*
 * Supplies the lock that guards access to a given binary path.
 */
package com.velnonex.ibis.server.datafacade.binarystore;

import java.util.concurrent.locks.Lock;

public interface BinaryStoreLockingStrategy {

    Lock getLock(final BinaryPath binaryPath);

}
