/*
 * Cache externalizer for VersionData under the VersionData ID; VersionData owns the whole byte
 * layout, writing itself with writeTo and rebuilding itself with its static read.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.server.data.VersionData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

public class VersionDataExternalizer implements ValueExternalizer<VersionData>
{

	public Set<Class<?>> getTypeClasses()
	{
		return Collections.<Class<?>>singleton(VersionData.class);
	}

	public Integer getId()
	{
		return ValueExternalizerIDs.VersionData;
	}

	public void writeObject(DataOutputStream output, VersionData object) throws IOException
	{
		object.writeTo(output);
	}

	public VersionData readObject(DataInputStream input) throws IOException
	{
		// Must consume exactly the bytes writeTo produced, since both directions share one stream.
		return VersionData.read(input);
	}

}
