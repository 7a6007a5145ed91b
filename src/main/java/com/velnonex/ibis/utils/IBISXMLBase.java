/*
 * Static helpers for walking a W3C DOM tree: picking a node by name out of a NodeList, and
 * stepping from one element node to the next or previous element in document order or among
 * siblings. Each step method takes a starting node and returns the neighbouring element or null.
 * Callers walk a tree by feeding each result back in as the next start. Text, comment and other
 * non-element nodes are passed over by looping until an element or null is reached.
 */
package com.velnonex.ibis.utils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * contains base functionality for methods accessing the xml api
 */
public class IBISXMLBase {

  /**
   * the logger
   */
  static IBISTracer Tracer = IBISTracer.getTracer(IBISXMLBase.class);
  
  /**
   * The private constructor keeps the class from being instantiated, since every member is used
   * statically.
   */
  private IBISXMLBase() {}

	/**
	 * 
	 * returns the selected node from the nodelist, returns null if not found
	 * @param nodeList 
	 * @param nodeName node name
	 * @return selected node
	 */
	public static Node getNode(NodeList nodeList, String nodeName) {
		// Index of the first match, -1 while none is found; getNodeName yields the qualified name
		// including any prefix, and "#text" for text nodes.
		int nr = -1;

		for(int i=0;i<nodeList.getLength();i++) {
			if (nodeList.item(i).getNodeName().equals(nodeName)) nr=i;
      // Stops at the first match, so for the list [#text, a, b, a] and the name "a" index 1 is
      // returned, not 3.
      if (nr>-1) break;
		}
		if (nr>-1)
		  return nodeList.item(nr);
		return null;
	}
	
	/**
	 * returns the children of the first node with the given name, returns null if not found
	 * @param nodeList
	 * @param nodeName node name
	 * @return child nodes of the selected node
	 */
	public static NodeList getNodeList(NodeList nodeList, String nodeName) {
		// Same first-match search as getNode; null means no node had the name, while a matching
		// node without children gives an empty list.
		int nr = -1;

		for(int i=0;i<nodeList.getLength();i++) {
			if (nodeList.item(i).getNodeName().equals(nodeName)) nr=i;
			if (nr>-1) break;
		}
		if (nr>-1)
			return nodeList.item(nr).getChildNodes();
		return null;
	}


	/**
	 * gets the next descendant of type element node of a parent node
	 * 
	 * 
	 * @param parent
	 *            defining boundary for search
	 * @param currentNode
	 *            the node to start from; maybe null
	 * @return the desired next node or <code>null</code> if there is no next and
	 *         the starting node was not <code>null</code>
	 */
	public static Node getNextElementNodeDescendant(Node parent, Node currentNode) {
		// search for next descendant
		Node next = null;
		// abort if we can not start from a node
		if (currentNode != null) {
			// Pre-order walk: go to the first child, else to the next sibling, else climb until an
			// ancestor has a next sibling. Take a parent P with children A (holding a1) and B.
			// From A the walk gives a1; from a1 the climb reaches A, whose sibling B is returned;
			// from B the climb reaches P and yields null.
			do {
				if (currentNode.hasChildNodes()) {
					next = currentNode.getFirstChild();
				} else {
					// try the sibling
					next = currentNode.getNextSibling();
					if (next == null) {
						// no sibling, search recursive
						// go up
						next = currentNode.getParentNode();
						// Climbing stops at the boundary parent so the walk stays inside its
						// subtree.
						while (next != null && next != parent && next.getNextSibling() == null) {
							next = next.getParentNode();
						}
						if (next != parent) {
							// proceed at parent level
							next = next.getNextSibling();
						} else {
							// but only inside the given parent!
							// the root for this search is reached
							next = null;
							break;
						}
					}
				}
				// A non-element result such as text becomes the new start, and the loop repeats
				// until an element or null is found.
				currentNode = next;
			} while (next != null && next.getNodeType() != Node.ELEMENT_NODE);
		}
		return next;
	}

	/**
	 * gets the next node in depth search order of type element node, ignoring
	 * all 'text' node children
	 * 
	 * @param currentNode
	 * @return the desired next node or <code>null</code> if there is no next and
	 *         the starting node was not <code>null</code>
	 */
	public static Node getNextElementNode(Node currentNode) {
		// search for next element node
		Node next = null;
		// abort if we can not start from a node
		traceNode(currentNode, "getNextElementNode() current node");
		// There is no boundary here, so the walk can leave the start's subtree and only ends when
		// the climb passes the document root.
		if (currentNode != null) {
			do {
				// first search in childs
				if (currentNode.hasChildNodes()) {
					next = currentNode.getFirstChild();
					traceNode(next, "getNextElementNode() has childs, child node");
				} else {
					// else we search in sibling
					next = currentNode.getNextSibling();
					traceNode(next, "getNextElementNode() sibling node");
          // test for sibling
          if (next == null) {
              // Climb one ancestor at a time until one has a next sibling; past the root both next
              // and currentNode become null and the outer loop returns null.
              do {
                  next = currentNode.getParentNode();                  
                  traceNode(next, "getNextElementNode() parent");
                  currentNode = next;
                  if (next != null) {
                      next = next.getNextSibling();
                      traceNode(next, "getNextElementNode() sibling after parent");
                  }
              } while (next == null && currentNode != null);
          }
				}
        currentNode = next;
			} while (next != null && next.getNodeType() != Node.ELEMENT_NODE);
		}
		return next;
	}

	/**
	 * finds the previous element node in search order
	 * @param currentNode
	 * @return the previous element node or <code>null</code>
	 */
  public static Node getPreviousElementNode(Node currentNode) {
		// search for previous element node
		Node previous= null;
		// abort if we can not start from a node
		if (currentNode != null) {
			// Reverse document order: the previous sibling element, descending through its last
			// element children, or the parent if no such sibling exists. For A (children a1, a2)
			// followed by B, starting at B returns a2 and starting at a1 returns A.
			do {
				// first test for previous sibling
				previous = getPreviousSiblingElement(currentNode);
				if (previous == null) {
					// if not present look up in parents
					previous = currentNode.getParentNode();
				} else {
					// else go down the rightmost branch and check on the way
					while (previous != null && previous.hasChildNodes()) {
						Node last = previous.getLastChild();
						// A non-element last child, such as trailing whitespace, is replaced by
						// the nearest element before it; if there is none the descent stops.
						if (last.getNodeType() != Node.ELEMENT_NODE) {
							last = getPreviousSiblingElement(last);
						}
						if (last == null) break;
						previous = last;
						// will proceed on down the last child if not null
					}
				}
				currentNode = previous;
			} while (previous != null && previous.getNodeType() != Node.ELEMENT_NODE);
		}
		return previous;
	}

	public static Node getNextSiblingElement(Node node) {
		traceNode(node, "getNextSiblingElement() current node");
		if (node == null)
			return null;
		do {
			node = node.getNextSibling();
			traceNode(node, "getNextSiblingElement() after get sibling");
		} while (node != null && node.getNodeType() != Node.ELEMENT_NODE);
		return node;
	}

	/**
	 * Returns the input itself when no later sibling is an element, and null for null input; for
	 * siblings a, text, b, c starting at a the result is c.
	 */
	public static Node getLastSiblingElement(Node current) {
		Node last = current;
		while (current != null) {
			current = getNextSiblingElement(last);
			if (current != null) {
				last = current;
			}
		}
		return last;
	}

	public static Node getPreviousSiblingElement(Node node) {
		if (node == null) return null;
		do {
			node = node.getPreviousSibling();
		} while (node != null && node.getNodeType() != Node.ELEMENT_NODE);
		return node;
	}
	
	private static void traceNode(Node node, String text) {
	}

}
