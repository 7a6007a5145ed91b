/*
 * Raised through AbstractKeyStoreReader.throwExceptionIfKeyStoreIsEmpty when a loaded store holds
 * no alias, with an optional message.
 */
package com.velnonex.ibis.utils.ssl.readers;

import com.velnonex.ibis.utils.VelnonexException;

public class EmptyKeyStoreException extends VelnonexException {

    public EmptyKeyStoreException() {
        super();
    }

    public EmptyKeyStoreException(final String message) {
        super(message);
    }

}
