package com.velnonex.ibis.server.database.bucket;

import com.velnonex.ibis.utils.VelnonexException;

/**
 * A bucket that counts errors.
 */
public interface ErrorBucket
{
    /**
     * Returns the current number of errors held in the bucket.
     */
    public int fillLevel() throws VelnonexException;
}
