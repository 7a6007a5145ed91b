/*
 * Caches WorkflowVariableBlockerConfig objects by letting the config write itself and rebuilding
 * it from the XML root element read back, so writeTo must emit a complete XML document that
 * XmlUtil can parse.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.server.scheduler.processblocker.workflowvariableblocker.WorkflowVariableBlockerConfig;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.dom4j.Element;

public class WorkflowVariableProcessBlockerConfigExternalizer implements
		ValueExternalizer<WorkflowVariableBlockerConfig> {

	@Override
	public Set<Class<?>> getTypeClasses() {
		return Collections
				.<Class<?>> singleton(WorkflowVariableBlockerConfig.class);
	}

	@Override
	public Integer getId() {
		return ValueExternalizerIDs.WorkflowVariableProcessBlockerConfig;
	}

	@Override
	public void writeObject(DataOutputStream output, WorkflowVariableBlockerConfig object) throws IOException {
		object.writeTo(output);
	}

	@Override
	public WorkflowVariableBlockerConfig readObject(DataInputStream input) throws IOException {
		try
		{
			Element rootElement = XmlUtil.getRootElement(input);
			return new WorkflowVariableBlockerConfig(rootElement);
		}
		catch (VelnonexException e)
		{
			// A VelnonexException from parsing or from the constructor is rethrown as IOException
			// naming this class, with the cause kept.
			throw new IOException("Failed to unmarshal " + getClass().getSimpleName(), e);
		}
	}

}
