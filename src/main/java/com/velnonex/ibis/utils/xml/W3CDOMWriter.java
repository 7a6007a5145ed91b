package com.velnonex.ibis.utils.xml;

import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class W3CDOMWriter
{
	/** The DOM Document element. */
	private Document doc;

	/** Class specific debug logger. */
	private static final IBISTracer Tracer = IBISTracer.getTracer(W3CDOMWriter.class);

	/**
	 * The last written node; new elements are appended relative to it.
	 */
	private Node lastNode;

	/**
	 * Initializes the DOM Document writer.
	 */
	public W3CDOMWriter()
	{
		super();
		doc = getNewDocument();
	}

	/**
	 * Initializes the DOM Document writer.
	 * @param rootElementTag   The root elements name.
	 */
	public W3CDOMWriter(String rootElementTag)
	{
		this();
		setRootElement(rootElementTag);
	}

	/**
	 * Given a DOM document element.
	 * @param doc   The DOM document to use.
	 */
	public W3CDOMWriter(Document doc)
	{
		super();
		setDocument(doc);
	}

	/**
	 * Sets the DOM document.
	 * @param doc   The DOM document.
	 */
	public void setDocument(Document doc)
	{
		this.doc = doc;
	}

	/**
	 * Gets the DOM document.
	 * @return   The DOM document.
	 */
	public Document getDocument()
	{
		return doc;
	}

	/**
	 * Creates a new DOM document.
	 * @return   A new DOM document.
	 */
	public Document getNewDocument()
	{
        return new org.apache.xerces.dom.DocumentImpl();
    }

	/**
	 * Returns the recently written document as formated String
	 */
	public String getFormatedData()
	{
		if (doc != null)
		{
			return IBISFileHandler.writeXMLToStringUTF8(doc, true);
		}
		return null;
	}

	/**
	 * Creates and adds a root element.
	 * @param     element                The root element to add.
	 */
	public void setRootElement(Element element)
	{
		Element root = doc.createElement(element.getNodeName());
		lastNode = doc.appendChild(root);
	}

	/**
	 * Creates and adds a root element.
	 * @param     tag                    The name of root element.
	 */
	public void setRootElement(String tag)
	{
		Element root = doc.createElement(tag);
		lastNode = doc.appendChild(root);
	}

	/**
	 * Appends an element named by the attribute value of current below the element whose name
	 * matches the attribute value of parent. The search starts at lastNode and goes upward,
	 * matching by name only. Null arguments return without writing. lastNode must already be set,
	 * normally by setRootElement.
	 */
	public void writeNodeElement(Node parent, Node current, String attribute, boolean newGroup)
	{
		Element parent_ = null;
		Element current_ = null;
		Element temp2 = null;
		Node temp = null;

		// TODO exception should be created when no parent can be found
		// TODO exception should be created when passed Nodes are invalid
		if (parent == null)
		{
			return;
		}
		if (current == null)
		{
			return;
		}
		if (attribute == null)
		{
			return;
		}
        current_ = doc.createElement(((Element) current).getAttribute(attribute));
		// A parent named like the root maps to the real root element. Otherwise parent_ is a
		// detached element used only for its name.
		if (parent.getNodeName().equals(doc.getDocumentElement().getNodeName()))
		{
            parent_ = doc.getDocumentElement();
		}
		else
		{
			parent_ = doc.createElement(((Element) parent).getAttribute(attribute));
		}
		// The cursor is saved so it can be put back when no ancestor matches, and so the root
		// check below can see where the cursor was before it moved up.
		temp = lastNode;
		//check if we have a new branch
		if (parent_.getNodeName().equals(lastNode.getNodeName()))
		{
			//insert subelement
			lastNode = lastNode.appendChild(current_);
		}
		else
		{
			// lastNode moves up to its parent before the comparison
			if (parent_.getNodeName().equals((lastNode = lastNode.getParentNode()).getNodeName()))
			{
				if (newGroup)
				{
                    // A new group repeats the parent as a shallow copy, without children, after
                    // the original, so the child starts a fresh occurrence of the group.
                    lastNode = lastNode.getParentNode().appendChild(lastNode.cloneNode(false));
				}
				lastNode = lastNode.appendChild(current_);
			}
			else
				//--- check for previous
				if ((lastNode = findPrevious(parent_)) != null)
				{
					// Below root level, the matched ancestor is repeated as a shallow copy and the
					// child goes into the copy. At root level, the child is appended to the
					// ancestor itself.
					if ((temp.getParentNode() != doc.getDocumentElement()) &&
						(lastNode != doc.getDocumentElement()))
					{
						try
						{
							temp = lastNode.getParentNode();
                            lastNode = temp.appendChild(lastNode.cloneNode(false));
							lastNode = lastNode.appendChild(current_);
						}
						catch (Exception ex)
						{
						}
					}
					else
					{
						lastNode = lastNode.appendChild(current_);
					}
				}
				else
				{
					// No ancestor matched, so the cursor is put back before createBranch rebuilds
					// the missing chain.
					lastNode = temp;
					createBranch(current, attribute);
				}
		}
	}
	/**
	 * Returns parent node if parent node has already been added to the document.
	 * @param      current    node to check for parent
	 */
	private Node findPrevious(Node current)
	{
		// Starts above lastNode, which writeNodeElement has already moved up one level. Returns
		// null once the Document node is passed without a name match.
		Node previous = null;
		previous = lastNode.getParentNode();
		while ((previous != null) &&
		!(previous.getNodeName().equals(current.getNodeName())))
		{
			previous = previous.getParentNode();
		}
		return previous;
	}

	/**
	 * Creates an element named by the given attribute of the rule node.
	 * @param ruleNode node containing rule elements
	 * @param attribute name of the attribute containing information for name of XML tag
	 * @param prefix prefix to add to XML tag when the attribute is "id"
	 **/
	public Element createElement(Node ruleNode, String attribute, String prefix)
	{
		if (attribute.equals("id"))
		{
			if (Tracer.isDebugEnabled())
			{
				Tracer.debug("createElement() element to create - " + prefix + ((Element) ruleNode).getAttribute(attribute));
			}
			return doc.createElement(prefix + ((Element) ruleNode).getAttribute(attribute));
		}

		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("createElement() element to create - " + ((Element) ruleNode).getAttribute(attribute));
		}
		return doc.createElement(((Element) ruleNode).getAttribute(attribute));
	}
	public Element createElement(String tag)
	{
		return doc.createElement(tag);
	}
	public Text createText(String text)
	{
		return doc.createTextNode(text);
	}

	/**
	 * Creates a subtree consisting of element nodes.
	 * @param     current               The node to start appending sub elements.
	 * @param     attribute             The attribute name of the current element.
	 */
	private void createBranch(Node current, String attribute)
	{
		// Builds elements for current and its rule ancestors until a name meets the cursor, its
		// parent or the root. addFirst keeps the outermost element first, and the cursor ends on
		// the deepest new element.
		Element branch = null;
		LinkedList elements = new LinkedList();
		Node next = null;
		Element element = doc.createElement(((Element) current).getAttribute(attribute));
		Element parent = element;
		boolean onTop = false;
		boolean isSubsequentSibling = false;
		while ((element.getParentNode() == null) &&
		!(element.getNodeName().equals(lastNode.getNodeName())) &&
		!(element.getNodeName().equals(lastNode.getParentNode().getNodeName())))
		{
			if ((lastNode.getParentNode().getParentNode() != null) &&
				((Element) current.getParentNode()).getAttribute(attribute).equals(lastNode.getParentNode().getParentNode().getNodeName()))
			{
				isSubsequentSibling = true;
				elements.addFirst(element);
				break;
			}
			else
			{
				elements.addFirst(element);
				parent = element;
				next = current.getParentNode();
				if (next.getNodeName().equals(doc.getDocumentElement().getNodeName()))
				{
					onTop = true;
					break;
				}
				else
				{
					element = doc.createElement(((Element) next).getAttribute(attribute));
					current = next;
				}
			}
		}
		//Add branch to tree
		if (!(elements.isEmpty()))
		{
			element = (Element) elements.removeFirst();
			if (onTop)
			{
				lastNode = doc.getDocumentElement().appendChild(element);
			}
			else if (isSubsequentSibling)
			{
				// The rule parent matched the cursor's grandparent, so the chain hangs two levels
				// above the cursor.
				lastNode = lastNode.getParentNode().getParentNode().appendChild(element);
			}
			else if (((Element) current).getAttribute(attribute).equals(lastNode.getNodeName()))
			{
				lastNode = lastNode.appendChild(element);
			}
			else
			{
				lastNode = lastNode.getParentNode().appendChild(element);
			}
			while (!(elements.isEmpty()))
			{
				lastNode = lastNode.appendChild((Element) elements.removeFirst());
			}
		}
	}
	public DocumentFragment getNewFragment()
	{
		return doc.createDocumentFragment();
	}
	public DocumentFragment appendToFragment(DocumentFragment fragment,
											 Node node, String value,
											 String attribute, String prefix)
	{
		Element element = createElement(node, attribute, prefix);
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("appendToFragment() element - " + element.getNodeName() + "; value - |" + value + "|");
		}
		Node fragment_ = fragment.appendChild(element);
		if (value != null)
		{
			fragment_.appendChild(doc.createTextNode(value));
		}
		return fragment;
	}
	public DocumentFragment appendToFragment(DocumentFragment fragment, Node node)
	{
		fragment.appendChild(node);
		return fragment;
	}
	public void writeFragment(DocumentFragment fragment)
	{
		// Appending a fragment moves its children under the cursor and leaves the fragment empty.
		// The cursor does not move.
		lastNode.appendChild(fragment);
	}
	public void writeNode(Node node)
	{
		lastNode.appendChild(node);
	}
}
