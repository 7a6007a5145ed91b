package com.velnonex.ibis.server.datafacade.binarystore;

import java.io.Serializable;

/**
 * Used to accept or reject found binary paths when scanning the complete binary store.
 *
 * @see #accept(BinaryPath)
 */
public interface BinaryPathFilter extends Serializable {

    /**
     * Checks if the given binary path should be returned.
     *
     * @param binaryPath the binary path to check
     * @return true if the given binary path should be returned, false otherwise
     */
    boolean accept(BinaryPath binaryPath);

}
