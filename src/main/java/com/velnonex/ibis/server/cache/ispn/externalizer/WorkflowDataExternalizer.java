/*
 * Adapts WorkflowDataCacheValueExternalizer to Infinispan's AdvancedExternalizer by framing its
 * XML bytes. Writing buffers the XML, then emits the ID, the byte length and the bytes. Reading
 * checks the ID, reads exactly that many bytes and parses them from a private buffer.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.Set;

import org.infinispan.commons.marshall.AdvancedExternalizer;

/**
 * An {@link org.infinispan.commons.marshall.Externalizer} used to handle Serialization of {@link WorkflowData} objects.
 *
 */
public class WorkflowDataExternalizer implements AdvancedExternalizer<WorkflowData>
{
	WorkflowDataCacheValueExternalizer externalizer = new WorkflowDataCacheValueExternalizer();

	public Set<Class<? extends WorkflowData>> getTypeClasses()
	{
		return Collections.singleton(WorkflowData.class);
	}

	public Integer getId()
	{
		return externalizer.getId();
	}

	public void writeObject(ObjectOutput objectOutput, WorkflowData workflowData) throws IOException
	{
		FastByteArrayOutputStream byteArrayOutputStream = new FastByteArrayOutputStream(1024);
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		externalizer.writeObject(dataOutputStream, workflowData);
		// The length prefix lets readObject take exactly this value's bytes from a shared stream;
		// for example, a 500-byte XML body becomes 4 + 4 + 500 bytes.
		objectOutput.writeInt(getId());
		objectOutput.writeInt(byteArrayOutputStream.getSize());
		byteArrayOutputStream.writeTo(objectOutput);
	}

	public WorkflowData readObject(ObjectInput input) throws IOException, ClassNotFoundException
	{
		// Starts at 0 so the error message still has a value when the first readInt fails; every
		// failure, a wrong ID included, leaves as an IOException naming that ID.
		Integer externalizerID = 0;
		try
		{
			externalizerID = input.readInt();
			if (externalizerID.equals(getId()))
			{
				byte[] buffer = new byte[input.readInt()];
				input.readFully(buffer);
				return externalizer.readObject(new DataInputStream(new FastByteArrayInputStream(buffer)));
			}
			else
			{
				throw new IOException("Wrong externalizer id: " + externalizerID);
			}
		}
		catch (Exception ex)
		{
			throw new IOException("Value deserialization failed for " + externalizerID, ex);
		}
	}
}
