/*
 * Serializes the object named by the "value-of" attribute from this step's context to XML and
 * appends it under the step's own element. Checks run in order and give distinct errors for an
 * empty attribute, an unknown name and a null value. getResultElement returns a copy, so callers
 * see the serialized child only if execute ran first.
 */
package com.velnonex.ibis.plugins.reflection.executor.model.steps;

import com.velnonex.ibis.plugins.reflection.generator.utils.XStreamUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class ResultExecutionStep extends AbstractExecutionStep
{
	private static final IBISTracer TRACER = IBISTracer.getTracer(ResultExecutionStep.class);
	private final Element resultElement;

	public ResultExecutionStep(Element resultElement)
	{
		this.resultElement = resultElement;
	}

	@Override
	public void execute() throws VelnonexException
	{
		String resultReferenceName = getResultReference();
		if (StringUtil.isNotSet(resultReferenceName))
		{
			throw new VelnonexException("JCRErrorResultReferenceNotSet");
		}
		if (!isKnownInContext(resultReferenceName))
		{
			throw new VelnonexException("JCRErrorReferenceUnknown",
					resultReferenceName);
		}
		Object instance = getReferenceInstance(resultReferenceName);
		// Nulls are never stored in the context, so this check covers a missing value in the same
		// way as the unknown-name case.
		if (instance == null)
		{
			throw new VelnonexException("JCRErrorResultReferenceNotSet");
		}
		try
		{
			final Document doc = XStreamUtil.getSerializedDocument(instance);
			// The serialized root is attached to the stored element itself, the one taken from the
			// parsed document, not to a copy.
			this.resultElement.add(doc.getRootElement());
		}
		catch (DocumentException e)
		{
			TRACER.error("execute()", e);
			throw new VelnonexException("JRCErrorSerializeResult", e);
		}
	}

	private boolean isKnownInContext(String referenceName)
	{
		return getContext().referenceExists(referenceName);
	}

	@Override
	public String getReferenceName()
	{
		// An empty name means this step never publishes anything to the context.
		return "";
	}

	@Override
	public Element getResultElement()
	{
		return this.resultElement.createCopy();
	}

	public String getResultReference()
	{
		return this.resultElement.attributeValue("value-of", "");
	}
}
