/*
 * Passes the remote body through unchanged, labelled with the compare area. No local data is read
 * here.
 */
package com.velnonex.ibis.server.compare;

import com.velnonex.ibis.configuration.compare.CompareResponse;
import com.velnonex.ibis.utils.VelnonexException;

/**
 * Hands the remote engine's library data to the client, which compares it with its local data.
 */
public class LibraryCompareInfo extends AbstractCompareInfo {

	@Override
	public CompareResponse doFetchAndCompare() throws VelnonexException {
		return createCompareResponse(fetchRemoteAreaData().getResponseData());
	}
}
