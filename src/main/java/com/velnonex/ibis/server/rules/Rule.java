/*
 * Wraps one rule element and runs its actions against a model document. On each execute, the
 * rule's base XPath is resolved against the model, and one action is created for each child
 * element whose name is in the static registry. Each action is bound to the base element and its
 * own definition element, then run with the requested types, and the non-null results are
 * collected. The resolved base and the action list are cached until a different model document is
 * passed in. registerAction must have run before execute builds actions, because the registry map
 * does not exist until then.
 */
package com.velnonex.ibis.server.rules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * represents a single rule
 */
public class Rule
{

	/**
	 * Cached per model; it is cleared and rebuilt whenever the base is re-resolved, so actions
	 * keep state only for one model document.
	 */
	private List<RuleAction> actions = new ArrayList<RuleAction>();

	private Element ruleElement, base;
	private String basePath;

	/**
	 * Registry shared by every Rule, mapping a child element name to the RuleAction class created
	 * for it.
	 */
	private static HashMap<String, Class> actionClasses;

	public Rule(Element ruleElement)
	{
		// A rule without a base attribute cannot be built, so one such rule aborts loading of the
		// whole rules document.
		Attribute attribute = ruleElement.attribute("base");
		if(attribute == null)
		{
			throw new RuntimeException("base attribute is not available");
		}
		basePath = attribute.getText();
		this.ruleElement = ruleElement;
	}

	public String getName()
	{
		return this.ruleElement.attributeValue("name");
	}

	public String getDescription()
	{
		return this.ruleElement.attributeValue("description");
	}

	/**
	 * True only after an execute found an element at the base path of the last model.
	 */
	public boolean isBase()
	{
		return base != null;
	}

	public Element getBase()
	{
		return base;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public List<RuleActionResult> execute(Document model, RuleAction.Type... types)
	{
		// resolve the base element and build the actions once per model
		if(base == null || base.getDocument() != model)
		{
			base = null;
			actions.clear();
			Node baseNode = model.selectSingleNode(basePath);
			// An attribute or text match is not accepted: base stays null, no actions are built,
			// the result list is empty, and the next call resolves the path again.
			if(baseNode != null && baseNode.getNodeType() == Node.ELEMENT_NODE)
			{
				base = (Element) baseNode;
			}
			// Once set, base and these actions are reused by every later call with the same
			// model.
			if(base != null)
			{
				List<Element> actionElements = ruleElement.elements();
				for(Element actionElement: actionElements)
				{
					String name = actionElement.getName();
					Class clazz = actionClasses.get(name);
					// Child elements with no registered class are skipped silently.
					if(clazz != null)
					{
						try
						{
							// The action class needs an accessible no-argument constructor; the
							// checked reflection failures are rethrown unchecked.
							RuleAction action = (RuleAction) clazz.newInstance();
							action.setContext(base, actionElement);
							actions.add(action);
						}
						catch(InstantiationException e)
						{
							throw new RuntimeException(e);
						}
						catch(IllegalAccessException e)
						{
							throw new RuntimeException(e);
						}
					}
				}
			}
		}
		List<RuleActionResult> results = new ArrayList<RuleActionResult>(actions.size());
		for(RuleAction action: actions)
		{
			RuleActionResult result = action.execute(types);
			// Null results are dropped, so the list can be shorter than the action count.
			if(result != null)
			{
				results.add(result);
			}
		}
		return results;
	}

	/**
	 * Creates the map lazily; registering a name again replaces its earlier class.
	 */
	synchronized static void registerAction(String elementName, Class actionClass)
	{
		if(actionClasses == null)
		{
			actionClasses = new HashMap<String, Class>();
		}
		actionClasses.put(elementName, actionClass);
	}

}
