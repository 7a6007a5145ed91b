/*
 * Tracks class shapes and connection lines in two categories, created and used, keeping four
 * separate sets. Each add method inserts into the matching set, and adding an object already
 * present changes nothing. The typed getters return the live internal sets, so callers see later
 * additions and clear(). The combined getters instead build a new merged set each call. clear()
 * empties all four sets so one tracker can be reused.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.drawmodeladapter;

import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;

import java.util.HashSet;
import java.util.Set;

/**
 * In order to keep track of already created DrawElements, and which
 * DrawElements were used, this class is used.
 */
public class DrawObjectTracker
{
	/**
	 * Membership in these HashSets depends on the equals and hashCode of the draw objects.
	 */
	private final Set<ClassDrawElement> createdClassDrawElements = new HashSet<ClassDrawElement>();
	private final Set<ConnectionLine> createdConnectionLines = new HashSet<ConnectionLine>();

	private final Set<ClassDrawElement> usedClassDrawElements = new HashSet<ClassDrawElement>();
	private final Set<ConnectionLine> usedConnectionLines = new HashSet<ConnectionLine>();

	public void addCreatedClassDrawElement(ClassDrawElement classDrawElement)
	{
		this.createdClassDrawElements.add(classDrawElement);
	}

	public void addCreatedConnectionLine(ConnectionLine connectionLine)
	{
		this.createdConnectionLines.add(connectionLine);
	}

	public Set<ClassDrawElement> getCreatedClassDrawElements()
	{
		return this.createdClassDrawElements;
	}

	public Set<ConnectionLine> getCreatedConnectionLines()
	{
		return this.createdConnectionLines;
	}

	/**
	 * The merged set is sized to both counts; changing it does not affect the tracker, and it does
	 * not follow later additions.
	 */
	public Set<DrawElement> getCreatedDrawElements()
	{
		Set<DrawElement> createdDrawElements = new HashSet<DrawElement>(
			this.createdClassDrawElements.size() + this.createdConnectionLines.size());
		createdDrawElements.addAll(this.createdClassDrawElements);
		createdDrawElements.addAll(this.createdConnectionLines);
		return createdDrawElements;
	}

	public void addUsedClassDrawElement(ClassDrawElement classDrawElement)
	{
		this.usedClassDrawElements.add(classDrawElement);
	}

	public void addUsedConnectionLine(ConnectionLine connectionLine)
	{
		this.usedConnectionLines.add(connectionLine);
	}

	public Set<ClassDrawElement> getUsedClassDrawElements()
	{
		return this.usedClassDrawElements;
	}

	public Set<ConnectionLine> getUsedConnectionLines()
	{
		return this.usedConnectionLines;
	}

	public Set<DrawElement> getUsedDrawElements()
	{
		Set<DrawElement> usedDrawElements = new HashSet<DrawElement>(
			this.usedClassDrawElements.size() + this.usedConnectionLines.size());
		usedDrawElements.addAll(this.usedClassDrawElements);
		usedDrawElements.addAll(this.usedConnectionLines);
		return usedDrawElements;
	}

	/**
	 * Sets handed out earlier by the typed getters are emptied as well, while merged sets built
	 * earlier keep their contents.
	 */
	public void clear()
	{
		this.createdClassDrawElements.clear();
		this.createdConnectionLines.clear();

		this.usedClassDrawElements.clear();
		this.usedConnectionLines.clear();
	}
}
