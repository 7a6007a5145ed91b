package com.velnonex.ibis.server.datafacade.binarystore;

/**
 * Lets the wrapper type be chosen independently of the store it wraps.
 */
public interface BinaryStoreWrapperFactory {

    /**
     * Creates a {@link AbstractBinaryStoreWrapper} which uses the given {@link BinaryStore}
     */
    AbstractBinaryStoreWrapper createBinaryStoreWrapper(final BinaryStore delegate);

}
