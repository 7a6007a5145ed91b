/*
 * Produces an object for an "object" element and stores it in this step's context under the
 * element's "name" attribute. When newInstance is "true", the class named by the first child that
 * is not a "param" is loaded through the server class loader and constructed, with any "param"
 * children as constructor arguments. Otherwise that same child is converted from XML into an
 * object with XStreamUtil. In both paths the class name comes from that child's element name, so
 * an object element without such a child fails with an exception.
 */
package com.velnonex.ibis.plugins.reflection.executor.model.steps;

import com.velnonex.ibis.plugins.reflection.generator.utils.ReflectionServerUtil;
import com.velnonex.ibis.plugins.reflection.generator.utils.ReflectionUtil;
import com.velnonex.ibis.plugins.reflection.generator.utils.XStreamUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

import org.dom4j.Element;

public class ClassExecutionStep extends AbstractExecutionStep
{
	private static final IBISTracer Tracer = IBISTracer.getTracer(ClassExecutionStep.class);
	private static final String ATTRIBUTE_NEW_INSTANCE = "newInstance";
	private final Element objectElement;

	public ClassExecutionStep(Element objectElement)
	{
		this.objectElement = objectElement;
	}

	@Override
	public void execute() throws VelnonexException
	{
		Object instance = createClassInstance();
		addReferenceToContext(getReferenceName(), instance);
	}

	private Object createClassInstance() throws VelnonexException
	{
		if (isNewInstanceGeneration())
		{
			if (Tracer.isDebugEnabled())
			{
				Tracer.debug("createClassInstance(): create new instance for class=" + getClassName());
			}
			return createNewClassInstance();
		}
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("createClassInstance(): convert xml into object for class=" + getClassName());
		}
		return deserializeClassInstance();
	}

	private Object createNewClassInstance() throws VelnonexException
	{
		// The extractor is given a copy because parsing detaches the param elements; this keeps
		// objectElement whole for getClassName and getResultElement.
		ParameterExtractor extractor = new ParameterExtractor(this.objectElement.createCopy())
		{
			// Parameter values are resolved in this step's context, and named parameters are added
			// to that same context.
			@Override
			protected ExecutionStepContext getContext()
			{
				return ClassExecutionStep.this.getContext();
			}
		};
		Class<?> clazz = ReflectionUtil.getClass(getClassName(), ReflectionServerUtil.getClassLoader());
		// Without params the no-argument construction path is used instead of looking up a
		// constructor by types.
		if (extractor.hasNoParameters())
		{
			return ReflectionUtil.createNewInstance(clazz);
		}
		return ReflectionUtil.createNewInstance(clazz, extractor.getParameterTypeList(), extractor.getParameterValueList());
	}

	private Object deserializeClassInstance() throws VelnonexException
	{
		// The whole child element, including its nested content, is handed over as XML.
		Element classChild = getClassInstanceElement();
		return XStreamUtil.getDeserializedObject(classChild.asXML());
	}

	private Element getClassInstanceElement() throws VelnonexException
	{
		Element instanceElement = getFirstElementThatIsNotAParam(this.objectElement);
		if (instanceElement != null)
		{
			return instanceElement;
		}
		String name = this.objectElement.getQName().getName();
		throw new VelnonexException("No class instance element found at element '" + name + "'!");
	}

	/**
	 * Skipping "param" lets constructor arguments appear before the class element; for <object
	 * name="a" newInstance="true"><param .../><java.util.Date/></object> the class name is
	 * java.util.Date.
	 */
	private Element getFirstElementThatIsNotAParam(Element objectElement)
	{
		List<Element> elements = objectElement.elements();
		for (Element element : elements)
		{
			if (isNotParameterElement(element))
			{
				return element;
			}
		}
		return null;
	}

	private boolean isNotParameterElement(Element element)
	{
		String elementName = element.getQName().getName();
		return !elementName.equals("param");
	}

	public String getClassName() throws VelnonexException
	{
		return getClassInstanceElement().getQName().getName();
	}

	private boolean isNewInstanceGeneration()
	{
		// A missing attribute defaults to "false", and any value other than a case-insensitive
		// "true" also selects deserialization.
		return Boolean.parseBoolean(this.objectElement.attributeValue(ATTRIBUTE_NEW_INSTANCE, "false"));
	}

	@Override
	public String getReferenceName()
	{
		// Yields an empty name when the attribute is absent, though isValid already requires
		// "name" on object elements.
		return this.objectElement.attributeValue("name", "");
	}

	@Override
	public Element getResultElement()
	{
		return this.objectElement.createCopy();
	}
}
