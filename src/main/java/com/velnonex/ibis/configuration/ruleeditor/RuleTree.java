package com.velnonex.ibis.configuration.ruleeditor;

import com.velnonex.ibis.configuration.utils.xmltree.XmlNodeTransferable;
import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTree;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeModel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeNode;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Color;
import java.awt.Point;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.swing.tree.TreePath;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * a specific XmlTree implementation for rules,
 * e.g. does some different checks etc.
 */
public class RuleTree extends XmlTree
{
	private final static IBISTracer TRACER =
		IBISTracer.getTracer(RuleTree.class);

	// Flag to indicate if drop action is active
	protected boolean isDraggingAction = false;

	/** Optional qualifier information */
	protected transient Document qualifier = null;

	/**
	 * Creates rule tree with custom colors
	 * @param fileName the name of the tree
	 * @param xml the xml document to display
	 * @param fgColor the forground color
	 * @param bgColor the background color
	 * @param textColor the second background color
	 */
	public RuleTree(String fileName, Document xml, Color fgColor, Color bgColor,
			Color textColor)
	{
		super(fileName, xml, fgColor, bgColor, textColor);

		// Create the cell renderer
		RuleTreeCellRenderer rend = new RuleTreeCellRenderer(fgColor, bgColor,
				textColor);
		// The renderer starts with label type 0. setViewType changes it later.
		rend.setLabelType(0);
		rend.setTreeName(fileName);
		setCellRenderer(rend);
	}

	/**
	 * @return the renderPropeties
	 */
	public Properties getRendererProperties()
	{
		// The renderer installed in the constructor is assumed here. Another renderer set later
		// would fail this cast.
		return ((RuleTreeCellRenderer) getCellRenderer()).getProperties();
	}

	/**
	 * ignore right mouse button menu
	 */
	@Override
	protected void menuMouseClicked(MouseEvent evt)
	{
	}

	/**
	 * Returns true if the supplied path is editable.
	 * Always returns false to avoid editing Segments in editors
	 * other than the ObjectEditor.
	 * 
	 * @param path the path to be edited (in this tree always a leaf)
	 * @return false always
	 */
	@Override
	public boolean isPathEditable(javax.swing.tree.TreePath path)
	{
		// Editing is refused for every path, so cells never enter inline editing.
		return false;
	}

	/**
	 * Utility functions to get layout and standard from root element
	 * 
	 * @return the layout attribute of the root element or an empty string
	 */
	public String getMessageLayout()
	{
		Element root = getXml().getRootElement();
		if (root != null)
		{
			return root.attributeValue("layout", "");
		}
		return "";
	}

	/**
	 * Gets the standard attribute of the root element, or an empty string. It is compared
	 * case-insensitively elsewhere.
	 */
	public String getMessageStandard()
	{
		Element root = getXml().getRootElement();
		if (root != null)
		{
			return root.attributeValue("standard", "");
		}
		return "";
	}

	/**
	 * Gets the name attribute of the root element.
	 */
	public String getMessageName()
	{
		Element root = getXml().getRootElement();
		if (root != null)
		{
			// Unlike the other getters, this returns null when the attribute is missing, because
			// no default is given.
			return root.attributeValue("name");
		}
		return "";
	}

	/**
	 * Sets how the tree should be dispalyed
	 * 
	 * @param type
	 */
	public void setViewType(int type)
	{
		((RuleTreeCellRenderer) getCellRenderer()).setLabelType(type);
		repaintTree();
	}

	/**
	 * Sets the qualifier information
	 * 
	 * @param doc
	 */
	public void setEDIQualifier(Document doc)
	{
		// Stored as given. The tree does not copy or check it.
		this.qualifier = doc;
	}

	/**
	 * Gets the qualifier information
	 * 
	 * @return the qualifier document
	 */
	public Document getEDIQualifier()
	{
		return this.qualifier;
	}

	/**
	 * Forces to repaint all nodes of tree
	 */
	public void repaintTree()
	{
		// An empty tree has no row 0 and nothing to repaint. Otherwise a view update is fired for
		// each expanded path below the root.
		if (this.getPathForRow(0) != null)
		{
			Enumeration<TreePath> en =
					getDescendantToggledPaths(getPathForRow(0));
			while (en.hasMoreElements())
			{
				TreePath path = en.nextElement();
				XmlTreeNode node = (XmlTreeNode) getNodeAt(getRowForPath(path));
				((XmlTreeModel) getModel()).fireViewUpdate(node);
			}
		}
	}

	/**
	 * Gets the type of view of tree
	 * 
	 * @return the label type of the renderer
	 */
	public int getViewType()
	{
		return ((RuleTreeCellRenderer) getCellRenderer()).getLabelType();
	}

	/**
	 * Adds an element to the given node -
	 * if sibling is true, we will create a sibling of the
	 * node. Otherwise we will create a child of the node!
	 * 
	 * @param element
	 * @param current
	 * @param sibling
	 */
	public void add(Element element, XmlProcessingTreeNode current,
			boolean sibling)
	{
		XmlTreeNode child;
		child = new XmlTreeNode(element);
		// A sibling is inserted directly after current. Otherwise the new node becomes the last
		// child. Both inserts are undoable, and the new node is selected.
		if (sibling)
		{
			int index = current.getParent().getIndex(current);
			getTreeModel().insertNodeIntoWithUndo(child,
					(XmlTreeNode) current.getParent(),
					index + 1);
		}
		else
		{
			getTreeModel().insertNodeIntoWithUndo(child,
					current,
					current.getChildCount());
		}
		selectAndScrollTo(new TreePath(child.getPath()));
	}

	/**
	 * Adds a segment under the current node
	 * 
	 * @param element the Element to be added
	 */
	public void addSegment(Element element)
	{
		if (TRACER.isDebugEnabled())
		{
			TRACER.debug("addSegment(): element=" + element);
		}
		addSegment(getSelectedNode(), element);
	}

	/**
	 * Adds a segment under the given node
	 * 
	 * @param targetNode the node under which to add the Element
	 * @param element the Element to be added
	 */
	public void addSegment(XmlProcessingTreeNode targetNode, Element element)
	{
		TRACER.debug("addSegment(): targetNode=" + targetNode + " element="
				+ element);
		Element current = element;
		String name = targetNode.getXmlNode().getName();
		// The add is refused silently, apart from a log entry, when the target may not hold a
		// Segment. The same check guards the other add methods.
		if (!isChildAllowed(targetNode, "Segment"))
		{
			TRACER.info("addSegment(): " + name
					+ "\" cannot have child \"Segment\" element");
			return;
		}

		// A null element means a new Segment with default attributes is created.
		if (current == null)
		{
			current = DocumentHelper.createElement("Segment");
			current.addAttribute("id", "S");
			current.addAttribute("name", "");
			current.addAttribute("xmlTag", "NS");
			current.addAttribute("loop", "1");
			current.addAttribute("required", "C");
		}

		add(current, targetNode, false);
	}

	/**
	 * Adds a segment group under the current node
	 * 
	 * @param element the Element to be added
	 */
	public void addSegmentGroup(Element element)
	{
		TRACER.debug("addSegmentGroup(): element=" + element);
		addSegmentGroup(getSelectedNode(), element);
	}

	/**
	 * Adds a segment group under the given node
	 * 
	 * @param targetNode the node under which to add the Element
	 * @param element the Element to be added
	 */
	public void addSegmentGroup(XmlProcessingTreeNode targetNode,
			Element element)
	{
		TRACER.debug("addSegmentGroup(): targetNode=" + targetNode
				+ " element=" + element);
		Element current = element;
		String name = targetNode.getXmlNode().getName();
		if (!isChildAllowed(targetNode, "SegmentGroup"))
		{
			TRACER.info("addSegmentGroup(): " + name
					+ "\" cannot have child \"SegmentGroup\" element");
			return;
		}

		if (current == null)
		{
			current = DocumentHelper.createElement("SegmentGroup");
			current.addAttribute("id", "SG");
			current.addAttribute("name", "");
			current.addAttribute("xmlTag", "NSG");
			current.addAttribute("loop", "1");
			current.addAttribute("required", "C");
		}
		add(current, targetNode, false);
	}

	/**
	 * Adds an element under the current node
	 * 
	 * @param element the Element to be added
	 */
	public void addElement(Element element)
	{
		TRACER.debug("addElement(): element=" + element);
		addElement(getSelectedNode(), element);
	}

	/**
	 * Adds an element under the given node
	 * 
	 * @param targetNode the node under which to add the Element
	 * @param element the Element to be added
	 */
	public void addElement(XmlProcessingTreeNode targetNode, Element element)
	{
		TRACER.debug("addElement(): targetNode=" + targetNode + " element="
				+ element);
		Element current = element;
		String name = targetNode.getXmlNode().getName();
		if (!isChildAllowed(targetNode, "Element"))
		{
			if (TRACER.isInfoEnabled())
				TRACER.info("addElement(): " + name
						+ "\" cannot have child \"Element\" element");
			return;
		}

		if (current == null)
		{
			current = DocumentHelper.createElement("Element");
			current.addAttribute("id", "E");
			current.addAttribute("name", "");
			current.addAttribute("xmlTag", "NE");
			current.addAttribute("required", "C");
			current.addAttribute("type", "AN");
			// Only HL7 rules get a loop attribute on new Elements.
			if (getMessageStandard().equalsIgnoreCase("hl7"))
			{
				current.addAttribute("loop", "1");
			}

			if (getMessageLayout().equals("hwfpe")
					|| getMessageLayout().equals("flatfile"))
			{
				// A new fixed Element starts one after the posEnd of the last child and is one
				// character wide. Example: last posEnd 12 gives 13..13. If there are no children,
				// or posEnd is missing, non-numeric or not positive, it starts at 1.
				int start = 1;
				// Update fixed element positions
				List<Element> list =
						((Element) targetNode.getXmlNode()).elements();
				if (!list.isEmpty())
				{
					Element prev = list.get(list.size() - 1);
					int prevEnd = 0;
					try
					{
						prevEnd = Integer.parseInt(prev.attributeValue("posEnd"));
					}
					catch (Exception e)
					{
					}
					if (prevEnd > 0)
					{
						start = prevEnd + 1;
					}
				}
				current.addAttribute("posStart", "" + start);
				current.addAttribute("posEnd", "" + start);
			}
			else
			{
				// Layouts other than the fixed ones describe an Element by its length, not by its
				// position.
				current.addAttribute("minLength", "1");
				current.addAttribute("maxLength", "1");
			}
		}
		else
		{
			try
			{
				// Update fixed element positions
				if (getMessageLayout().equals("hwfpe")
						|| getMessageLayout().equals("flatfile"))
				{
					// An existing Element keeps its width (posEnd - posStart) and is placed after
					// the last child of the target. Example: 3..7 added after a child ending at 20
					// becomes 21..25.
					int lastStart =
							Integer.parseInt(current.attributeValue("posStart"));
					int movePos =
							Integer.parseInt(current.attributeValue("posEnd"))
									- lastStart;
					int start = 1;
					int end = 1;

					List<Element> list =
							((Element) targetNode.getXmlNode()).elements();
					if (!list.isEmpty())
					{
						Element prev = list.get(list.size() - 1);
						int prevEnd = 0;
						try
						{
							prevEnd =
									Integer.parseInt(prev.attributeValue("posEnd"));
						}
						catch (Exception e)
						{
						}
						if (prevEnd > 0)
						{
							start = prevEnd + 1;
						}
						if (movePos >= 0)
						{
							end = start + movePos;
						}
					}

					current.addAttribute("posStart", "" + start);
					current.addAttribute("posEnd", "" + end);
				}
			}
			catch (Exception e)
			{
				TRACER.error("addElement()", e);
			}
		}
		add(current, targetNode, false);
	}

	/**
	 * Adds a compositeElement under the current node
	 * 
	 * @param element the Element to be added
	 */
	public void addCompositeElement(Element element)
	{
		TRACER.debug("addCompositeElement(): element=" + element);
		addCompositeElement(getSelectedNode(), element);
	}

	/**
	 * Adds a compositeElement under the given node
	 * 
	 * @param targetNode the node under which to add the Element
	 * @param element the Element to be added
	 */
	public void addCompositeElement(XmlProcessingTreeNode targetNode,
			Element element)
	{
		TRACER.debug("addCompositeElement(): targetNode=" + targetNode
				+ " element=" + element);

		Element current = element;
		String name = targetNode.getXmlNode().getName();
		if (!isChildAllowed(targetNode, "CompositeElement"))
		{
			TRACER.info("addCompositeElement(): " + name
					+ "\" cannot have child \"CompositeElement\" element");
			return;
		}

		if (current == null)
		{
			current = DocumentHelper.createElement("CompositeElement");
			current.addAttribute("id", "CE");
			current.addAttribute("name", "");
			current.addAttribute("xmlTag", "NCE");
			current.addAttribute("required", "C");
			// Only HL7 composites get loop, type and length defaults.
			if (getMessageStandard().equalsIgnoreCase("hl7"))
			{
				current.addAttribute("loop", "1");
				current.addAttribute("type", "AN");
				current.addAttribute("minLength", "1");
				current.addAttribute("maxLength", "2");
			}
			// TODO: How to handle fixed elements in composite elements, e.g. date...
		}

		add(current, targetNode, false);
	}

	/**
	 * Adds a subElement under the current node, if it is allowed.
	 * 
	 * @param element the Element to be added
	 */
	public void addSubElement(Element element)
	{
		TRACER.debug("addSubElement(): element=" + element);
		addSubElement(getSelectedNode(), element);
	}

	/**
	 * Adds a subElement under the given node, if it is allowed.
	 * 
	 * @param targetNode the node under which to add the Element
	 * @param element the Element to be added
	 */
	public void addSubElement(XmlProcessingTreeNode targetNode, Element element)
	{
		TRACER.debug("addSubElement(): targteNode=" + targetNode + " element="
				+ element);
		Element current = element;
		String name = targetNode.getXmlNode().getName();
		if (!isChildAllowed(targetNode, "SubElement"))
		{
			TRACER.info("addSubElement(): " + name
					+ "\" cannot have child \"SubElement\" element");
			return;
		}
		if (current == null)
		{
			current = DocumentHelper.createElement("SubElement");
			current.addAttribute("id", "SUB");
			current.addAttribute("name", "");
			current.addAttribute("xmlTag", "NSUB");
			current.addAttribute("type", "AN");
			current.addAttribute("required", "C");
		}
		add(current, targetNode, false);
	}

	@Override
	public void moveUp()
	{
		TRACER.debug("moveUp()");

		XmlProcessingTreeNode selected = getSelectedNode();
		if (selected.getParent() != null)
		{
			XmlTreeNode parent =
					((XmlTreeNode) selected.getParent());
			int index = selected.getParent().getIndex(selected);
			if (index > 0)
			{
				// Update fixed element positions
				try
				{
					Element sel = (Element) selected.getXmlNode();
					Element prevSib =
							(Element) ((XmlTreeNode) selected.getPreviousSibling()).getXmlNode();
					int startSel = Integer.parseInt(sel.attributeValue("posStart"));
					int endSel = Integer.parseInt(sel.attributeValue("posEnd"));
					int startSib =
							Integer.parseInt(prevSib.attributeValue("posStart"));
					int newSelEnd = startSib + (endSel - startSel);
					int newPrevSibStart = newSelEnd + 1;
					sel.addAttribute("posStart", "" + startSib);
					sel.addAttribute("posEnd", "" + newSelEnd);
					prevSib.addAttribute("posStart", "" + newPrevSibStart);
					prevSib.addAttribute("posEnd", "" + endSel);
					// TODO: SAVE UNDO for fixed element position
				}
				catch (NumberFormatException e)
				{
				}
				catch (Exception e)
				{
					TRACER.error("moveUp()", e);
				}

				index--;
				getTreeModel().moveNodeTo(selected, parent, index);
				selectAndScrollTo(new TreePath(selected.getPath()));
			}
		}
	}

	@Override
	public void moveDown()
	{
		TRACER.debug("moveDown()");

		XmlProcessingTreeNode selected = getSelectedNode();
		if (selected.getParent() != null)
		{
			XmlTreeNode parent = (XmlTreeNode) selected.getParent();
			int index = selected.getParent().getIndex(selected);
			if (index + 1 < parent.getChildCount())
			{
				// Update fixed element positions
				try
				{
					Element sel = (Element) selected.getXmlNode();
					Element nextSib =
							(Element) ((XmlProcessingTreeNode) selected.getNextSibling()).getXmlNode();
					int startSel = Integer.parseInt(sel.attributeValue("posStart"));
					int startSib =
							Integer.parseInt(nextSib.attributeValue("posStart"));
					int endSib = Integer.parseInt(nextSib.attributeValue("posEnd"));
					int newEndSib = startSel + (endSib - startSib);
					int newStartSel = newEndSib + 1;
					nextSib.addAttribute("posStart", "" + startSel);
					nextSib.addAttribute("posEnd", "" + newEndSib);
					sel.addAttribute("posStart", "" + newStartSel);
					sel.addAttribute("posEnd", "" + endSib);
					// TODO: SAVE UNDO for fixed element position
				}
				catch (NumberFormatException e)
				{
				}
				catch (Exception e)
				{
					TRACER.error("moveDown()", e);
				}

				index++;
				getTreeModel().moveNodeTo(selected, parent, index);
				selectAndScrollTo(new TreePath(selected.getPath()));
			}
		}
	}

	@Override
	public void remove()
	{
		TRACER.debug("remove()");

		super.remove();
		// This is the node selected after super.remove(). Positions are recalculated from there to
		// close the gap left by the removed node.
		XmlProcessingTreeNode selected = getSelectedNode();

		// Check if fixed element positions for a message must be corrected
		XmlProcessingTreeNode prev =
				(XmlProcessingTreeNode) selected.getPreviousSibling();
		// Starting from the previous sibling shifts every following Element up against it.
		if (prev != null)
		{
			// Remove next sibling, so we need to check
			// position correction from previous sibling
			TRACER.debug("tree: -> remove prev");
			calculateFixedElementPositions((Element) prev.getXmlNode());
		}
		else
		{
			TRACER.debug("tree: -> remove current");
			if (!(selected.getXmlNode() instanceof Element))
			{
				return;
			}
			Element el = (Element) selected.getXmlNode();
			calculateFixedElementPositions(el);
		}
		selectAndScrollTo(new TreePath(selected.getPath()));
	}

	/**
	 * Returns true if the child could be added to the parent
	 * 
	 * @param parent the parent element
	 * @param child the child element
	 * @return true if the child can be added to the parent
	 */
	public boolean isChildAllowed(XmlProcessingTreeNode parent,
			XmlProcessingTreeNode child)
	{
		if (parent == null || child == null)
		{
			return false;
		}
		return isChildAllowed(parent.getXmlNode().getName(),
				child.getXmlNode().getName());
	}

	/**
	 * Returns true if the child could be added to the parent
	 * 
	 * @param parent the parent element
	 * @param cName the name of the new child to be added
	 * @return true if the specific child can be added to the parent
	 */
	public boolean isChildAllowed(XmlProcessingTreeNode parent, String cName)
	{
		if (parent != null)
		{
			return isChildAllowed(parent.getXmlNode().getName(), cName);
		}
		return false;
	}

	/**
	 * Returns true if the child could be added to the parent
	 * 
	 * @param pName the name of the parent element
	 * @param cName the name of the new child to be added
	 * @return true if the specific child can be added to the parent
	 */
	public boolean isChildAllowed(String pName, String cName)
	{
		if (pName == null || cName == null)
		{
			return false;
		}
		// Message allows SegmentGroup or Segment
		if (pName.equals("Message") || pName.equals("Flatfile")
				|| pName.equals("SegmentGroup"))
		{
			return (cName.equals("Segment") || cName.equals("SegmentGroup"));
		}
		// Segment allows Elements or Composites
		else if (pName.equals("Segment"))
		{
			// Fixed-position layouts do not allow CompositeElements directly under a Segment.
			if (getMessageLayout().equals("hwfpe")
					|| getMessageLayout().equals("flatfile"))
			{
				return (cName.equals("Element")); // Hwfpe & Flatfile only allow
													// fixed elements
			}
			return (cName.equals("Element") || cName.equals("CompositeElement"));
		}
		else if (pName.equals("CompositeElement"))
		{
			// CompositeElement allows Elements
			return (cName.equals("Element"));
		}
		else if (pName.equals("Element"))
		{
			// Element allows SubElements
			return (cName.equals("SubElement"));
		}
		return false;
	}

	/**
	 * Will calculate the new HWFPE and FLATFILE element position for
	 * the specified element and its siblings
	 * 
	 * @param element
	 */
	public void calculateFixedElementPositions(Element element)
	{
		TRACER.debug("calculateFixedElementPositions(): element=" + element);
		if (element == null)
		{
			// No element to check
			return;
		}
		if (!getMessageLayout().equals("hwfpe")
				&& !getMessageLayout().equals("flatfile"))
		{
			// No HWFPE or FLATFILE layout, do nothing
			return;
		}
		if (!element.getName().equals("Element"))
		{
			// No element, do nothing
			return;
		}
		try
		{
			// Get parent, because layout is only in segment
			int endPos = Integer.parseInt(element.attributeValue("posEnd"));
			Element parent = element.getParent();

			// An Element inside a CompositeElement is counted within its Segment, so climb one
			// level.
			if (parent != null && parent.getName().equals("CompositeElement"))
			{
				parent = parent.getParent();
			}

			if (parent != null)
			{
				// Elements nested in CompositeElements are included, because the fixed positions
				// run across the whole Segment.
				List<Element> childs = getSegmentChildren(parent);

				int pos = childs.indexOf(element);
				int newStart = 0;
				int newEnd = 0;
				int movePos = 0;
				Element sibling = null;

				if (pos < childs.size() - 1)
				{
					TRACER.debug("Pos: " + pos);
					// The first Element is rebased to start at 1 and keeps its width. Example:
					// 5..8 becomes 1..4, and endPos becomes 4.
					if (pos == 0)
					{
						// Check if the first element starts at position 1 -
						// if not, correct all following elements
						newStart =
								Integer.parseInt(element.attributeValue("posStart"));
						newEnd =
								Integer.parseInt(element.attributeValue("posEnd"))
										- newStart + 1;
						element.addAttribute("posStart", "1");
						element.addAttribute("posEnd", "" + newEnd);
						// TODO: SAVE UNDO for fixed element position

						endPos = newEnd;
					}
					sibling = childs.get(pos + 1);
					// movePos is the gap (or overlap, if negative) between this Element and the
					// next one. Example: endPos 4 and next posStart 10 give movePos 5, so every
					// later Element moves 5 to the left and the next one starts at 5.
					movePos =
							Integer.parseInt(sibling.attributeValue("posStart"))
									- endPos - 1;

					if (movePos != 0)
					{
						// Adjust next element
						newStart =
								Integer.parseInt(sibling.attributeValue("posStart"))
										- movePos;
						newEnd =
								Integer.parseInt(sibling.attributeValue("posEnd"))
										- movePos;
						sibling.addAttribute("posStart", "" + newStart);
						sibling.addAttribute("posEnd", "" + newEnd);
						// TODO: SAVE UNDO for fixed element position

						// Adjust all other elements
						for (int i = pos + 2; i < childs.size(); i++)
						{
							sibling = childs.get(i);
							newStart =
									Integer.parseInt(sibling.attributeValue("posStart"))
											- movePos;
							newEnd =
									Integer.parseInt(sibling.attributeValue("posEnd"))
											- movePos;
							sibling.addAttribute("posStart", "" + newStart);
							sibling.addAttribute("posEnd", "" + newEnd);
							// TODO: SAVE UNDO for fixed element position
						}
					}
				}
				else if (pos == (childs.size() - 1) && pos > 0)
				{
					// For the last element check previous element
					// position
					sibling = childs.get(pos - 1);
					newStart =
							Integer.parseInt(sibling.attributeValue("posEnd")) + 1;
					movePos =
							endPos
									- Integer.parseInt(element.attributeValue("posStart"));
					newEnd = newStart + movePos;
					element.addAttribute("posStart", "" + newStart);
					element.addAttribute("posEnd", "" + newEnd);
					// TODO: SAVE UNDO for fixed element position
				}
			}
		}
		catch (Exception e)
		{
			TRACER.error("calculateFixedElementPositions()", e);
		}
	}

	/**
	 * Gets all Element children of a Segment node, including the ones
	 * contained in CompositeElements as well.
	 * 
	 * @param segment the Element of a Segment
	 * @return list of Element
	 */
	private List<Element> getSegmentChildren(Element segment)
	{
		List<Element> list = new ArrayList<Element>();
		Element child;
		List<Element> realChildren = segment.elements();
		for (Element element : realChildren)
		{
			child = element;
			if (child.getName().equals("Element"))
			{
				list.add(child);
			}
			else if (child.getName().equals("CompositeElement"))
			{
				List<Element> children = child.elements();
				Element childElement;
				for (Element element2 : children)
				{
					childElement = element2;
					if (childElement.getName().equals("Element"))
					{
						list.add(childElement);
					}
				}
			}
		}
		return list;
	}

	/**
	 * Gets if a drop action is currently active on rule tree
	 * 
	 * @return true if a drop action is currently active, false if not
	 */
	public boolean isDragActionActive()
	{
		return this.isDraggingAction;
	}

	/**
	 * Sets if a drop action is currently active on rule tree
	 * 
	 * @param action true if a drop action is currently active, false if not
	 */
	public void setDragActionActive(boolean action)
	{
		this.isDraggingAction = action;
	}

	@Override
	public void dragEnter(DropTargetDragEvent event)
	{
		setDragActionActive(true);
	}

	@Override
	public void dragExit(DropTargetEvent e)
	{
		setDragActionActive(false);
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent e)
	{

	}

	@Override
	public void dragOver(DropTargetDragEvent e)
	{
		Point point = e.getLocation();
		int row = getRowForLocation(point.x, point.y);
		// The timer restarts and the selection moves only when the pointer enters a new row.
		// Positions outside any row (-1) are ignored.
		if (row > -1 && row != lastRow)
		{
			lastRow = row;
			getDnDTimer().restart();
			setSelectionPath(getPathForRow(row));
		}
	}

	public boolean isDemotable(XmlTreeNode node)
	{
		// Return if it is allowed to demote the selected node
		// one level
		return super.isDemotable(node)
				&& isChildAllowed((XmlTreeNode) node.getPreviousSibling(), node);
	}

	public boolean isPromotable(XmlTreeNode node)
	{
		// Return if it is allowed to promote the selected node
		// one level
		return super.isPromotable(node)
				&& isChildAllowed((XmlTreeNode) ((XmlTreeNode) node.getParent()).getParent(),
						node);
	}

	@Override
	public void drop(DropTargetDropEvent event)
	{
		getDnDTimer().stop();
		Point point = event.getLocation();
		try
		{
			XmlTreeNode treeNode =
					(XmlTreeNode) event.getTransferable()
							.getTransferData(XmlNodeTransferable.getSerializedDataFlavor());
			XmlProcessingTreeNode selected =
					getNodeAt(getRowForLocation(point.x, point.y));
			if (TRACER.isDebugEnabled())
			{
				TRACER.debug("drop(): "
						+ ((Element) treeNode.getXmlNode()).attributeValue("id"));
			}
			if (selected != null && isChildAllowed(selected, treeNode))
			{
				// The dropped XML is cloned so the new node does not share its node with the drag
				// source.
				Element element = (Element) treeNode.getXmlNode().clone();

				// Reposition element to drop point
				XmlTreeNode dropNode = new XmlTreeNode(element);
				// No undo for drop
				getTreeModel().insertNodeInto(dropNode,
						selected,
						selected.getChildCount());
				calculateFixedElementPositions((Element) dropNode.getXmlNode());
				setSelectionPath(new TreePath(dropNode.getPath()));
				event.acceptDrop(event.getDropAction());
			}
			else if (treeNode.getXmlNode().getName().equals("Message")
					&& this.getRowCount() == 0)
			{
				// A new message must be created
				Element element = (Element) treeNode.getXmlNode().clone();
				setXml(DocumentHelper.createDocument(element));
				this.requestFocus();
				// Select first row
				expandRow(0);
				setSelectionRow(0);
				event.acceptDrop(event.getDropAction());
			}
			else
			{
				event.rejectDrop();
			}
		}
		catch (Exception e)
		{
			event.rejectDrop();
		}
		// dropComplete is reached on every path, whether the drop was accepted or rejected.
		event.dropComplete(true);
	}

	public boolean isMessageNodeSelected()
	{
		if (getSelectedNode() == null)
		{
			return false;
		}
		// A Flatfile root counts as a message node as well.
		String nodeName = getSelectedNode().getXmlNode().getName();
		return (nodeName.equals("Message") || nodeName.equals("Flatfile"));
	}

	public boolean isSegmentNodeSelected()
	{
		if (getSelectedNode() == null)
		{
			return false;
		}
		return getSelectedNode().getXmlNode().getName().equals("Segment");
	}

	public boolean isSegmentGroupNodeSelected()
	{
		if (getSelectedNode() == null)
		{
			return false;
		}
		return getSelectedNode().getXmlNode().getName().equals("SegmentGroup");
	}

	public boolean isCompositeNodeSelected()
	{
		if (getSelectedNode() == null)
		{
			return false;
		}
		return getSelectedNode().getXmlNode().getName().equals("CompositeElement");
	}

	public boolean isElementNodeSelected()
	{
		if (getSelectedNode() == null)
		{
			return false;
		}
		return getSelectedNode().getXmlNode().getName().equals("Element");
	}

	/**
	 * The standard is compared case-insensitively, so "HL7" and "hl7" both match.
	 */
	public boolean isHL7Rule()
	{
		return getMessageStandard().equalsIgnoreCase("hl7");
	}

	@Override
	public void setEditable(boolean flag)
	{
		// Attributes and values are never shown as rows
		super.setEditable(flag);
		getTreeModel().setAttributesAsRows(false);
		getTreeModel().setValuesAsRows(false);
	}

}
