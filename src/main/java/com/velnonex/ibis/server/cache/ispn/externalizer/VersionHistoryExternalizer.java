/*
 * Cache externalizer for VersionHistory under the VersionHistory ID, handing both directions to
 * VersionHistory's own writeTo and static read methods.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.server.data.VersionHistory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

public class VersionHistoryExternalizer implements ValueExternalizer<VersionHistory>
{
	public Set<Class<?>> getTypeClasses()
	{
		return Collections.<Class<?>>singleton(VersionHistory.class);
	}

	public Integer getId()
	{
		return ValueExternalizerIDs.VersionHistory;
	}

	public void writeObject(DataOutputStream output, VersionHistory object) throws IOException
	{
		object.writeTo(output, 0);
	}

	public VersionHistory readObject(DataInputStream input) throws IOException
	{
		// The extra arguments here and in writeTo are passed through unchanged; whatever they
		// control lives in VersionHistory, so a change on one side must be checked against the
		// other.
		return VersionHistory.read(input, -1, null);
	}

}
