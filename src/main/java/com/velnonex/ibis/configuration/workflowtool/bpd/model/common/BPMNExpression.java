/*
 * Holds an expression made of documentation text, a formal-expression flag, a language, a body and
 * a namespace map, and converts it to and from a nested MapProperty stored under a key the caller
 * chooses. The map constructor reads the nested map under that key, and asMapProperty writes the
 * same five entry names back, so passing the same key to both gives a round trip. The language is
 * XPath unless it is set or read otherwise.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.common;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.foundation.BPMNBaseElement;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.util.Map;

public class BPMNExpression extends BPMNBaseElement
{

	private String documentation;
	private boolean formalExpression;
	/**
	 * XPath is the language both for a no-argument instance and when the stored map has no
	 * ExpressionLanguage entry.
	 */
	private String language = "XPath"; //$NON-NLS-1$
	private String body;
	private Map<String, String> namespaces;

	public BPMNExpression()
	{
	}

	public BPMNExpression(MapProperty properties, String propertyNameOfExpression)
	{
		// When the key is absent, every field keeps its initializer: null texts, a false flag, the
		// XPath language and null namespaces.
		if (existsProperty(propertyNameOfExpression, properties))
		{
			MapProperty expressionProperty = (MapProperty) properties.get(propertyNameOfExpression);
			this.documentation = getStringPropertyValue("ExpressionDocumentation", expressionProperty, null); //$NON-NLS-1$
			this.formalExpression = getBooleanPropertyValue("FormalExpression", expressionProperty, false); //$NON-NLS-1$
			this.language = getStringPropertyValue("ExpressionLanguage", expressionProperty, "XPath"); //$NON-NLS-1$ //$NON-NLS-2$
			this.body = getStringPropertyValue("ExpressionBody", expressionProperty, null); //$NON-NLS-1$
			this.namespaces = getStringMapPropertyValue("ExpressionNamespaces", expressionProperty); //$NON-NLS-1$
		}
	}

	public MapProperty asMapProperty(String propertyNameOfExpression)
	{
		MapProperty result = new MapProperty(propertyNameOfExpression);
		result.setProperty(new StringProperty("ExpressionDocumentation", documentation)); //$NON-NLS-1$
		result.setProperty(new BooleanProperty("FormalExpression", formalExpression)); //$NON-NLS-1$
		result.setProperty(new StringProperty("ExpressionLanguage", language)); //$NON-NLS-1$
		result.setProperty(new StringProperty("ExpressionBody", body)); //$NON-NLS-1$
		// The namespace entry is written only for a non-null, non-empty map, while the four other
		// entries are always written, even when their values are null.
		if (namespaces != null && !namespaces.isEmpty())
		{
			result.setProperty(MapProperty.valueOf("ExpressionNamespaces", namespaces)); //$NON-NLS-1$
		}
		return result;
	}

	public String getDocumentation()
	{
		return documentation;
	}

	public void setDocumentation(String documentation)
	{
		this.documentation = documentation;
	}

	public boolean isFormalExpression()
	{
		return formalExpression;
	}

	public void setFormalExpression(boolean formalExpression)
	{
		this.formalExpression = formalExpression;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public String getBody()
	{
		return body;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	public Map<String, String> getNamespaces()
	{
		return namespaces;
	}

	public void setNamespaces(Map<String, String> namespaces)
	{
		this.namespaces = namespaces;
	}

}
