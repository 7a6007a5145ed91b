/*
 * Wraps a dom4j XML node as a Swing tree node and keeps the node's child rows in step with the XML
 * content beneath it. The child list is built lazily: getChildList runs reinitBranch on first
 * access. reinitBranch adds rows for child elements and comments, and optionally for text and for
 * attributes and namespaces, reusing existing rows by identity through addOnlyNew. insert and
 * remove change both the child list and the dom4j content. createChildTreeNode passes the row-mode
 * flags on, so children build their own rows the same way. Display state such as age, mark,
 * breakpoint, error and tail is read by renderers like XslTreeCellRenderer.
 */
package com.velnonex.ibis.configuration.utils.xmltree;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import org.dom4j.Attribute;
import org.dom4j.Branch;
import org.dom4j.Comment;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.ProcessingInstruction;
import org.dom4j.tree.DefaultElement;

public class XmlTreeNode extends DefaultMutableTreeNode implements XmlProcessingTreeNode {

	static IBISTracer Tracer = IBISTracer.getTracer(XmlTreeNode.class);

	protected boolean _isDistinct = false;

	protected boolean _isProcessed = false;

	protected boolean _isMarked = false;

	protected boolean _attributesAsRows = false;

	protected boolean _valuesAsRows = false;

	protected boolean _isBreakpoint = false;

	protected boolean _transient = false;

	//0 - nothing, 1 - new, 2 - edited
	protected int _age = 0;

	//for nodes which have a tail in the document (<b>bold text</b> tail text)
	protected Object _tail;

	/**
	 * isError reports true whenever this holds any non-null text, including an empty one.
	 */
	protected String _error;

	/**
	 * Starts with no parent and a null child list, which is filled on first use of getChildList.
	 */
	public XmlTreeNode(Node xmlNode){
		super();
		userObject = xmlNode;
	}

	/**
	 * setParent only stores the parent reference; the parent's child list is not changed, so the
	 * caller must add this row itself.
	 */
	public XmlTreeNode(XmlProcessingTreeNode parent, Node xmlNode){
		super();
		userObject = xmlNode;
		setParent(parent);
	}

	/**
	 * @return the transient
	 */
	public boolean isTransient() {
		return _transient;
	}

	/**
	 * @param aTransient the transient to set
	 */
	public void setTransient(boolean aTransient) {
		_transient = aTransient;
	}


	public void setTail(Object tail) {
		this._tail = tail;
	}

	public Object getTail() {
		return _tail;
	}

	@Override
	public String getError() {
		return _error;
	}

	@Override
	public void setError(String error) {
		_error = error;
	}

	@Override
	public boolean isError() {
		return _error != null;
	}

	public void setAge(int age){
		_age = age;
	}

	@Override
	public int getAge(){
		return _age;
	}

	public void setProcessed(boolean value){
		_isProcessed = value;
	}

	public boolean isProcessed(){
		return _isProcessed;
	}

	public void setMarked(boolean value){
		_isMarked = value;
	}

	public boolean isMarked(){
		return _isMarked;
	}


	public void setAttributesAsRows(boolean value){
		_attributesAsRows = value;
	}

	public boolean isAttributesAsRows(){
		return _attributesAsRows;
	}

	public void setValuesAsRows(boolean value){
		_valuesAsRows = value;
	}

	public boolean isValuesAsRows(){
		return _valuesAsRows;
	}

	public void setDistinct(boolean value){
		_isDistinct = value;
	}

	public boolean isDistinct(){
		return _isDistinct;
	}

	public boolean isDeleted() {
		return _isDeleted;
	}

	public void setDeleted(boolean value) {
		this._isDeleted = value;
	}

	public boolean isUpdated() {
		return _isUpdated;
	}

	public void setUpdated(boolean value) {
		this._isUpdated = value;
	}

	public boolean isInserted() {
		return _isInserted;
	}

	public void setInserted(boolean value) {
		this._isInserted = value;
	}

	@Override
	public void setTextNodeCreated(boolean value) {
		_isTextNodeCreated = value;
	}

	@Override
	public boolean isTextNodeCreated() {
		return _isTextNodeCreated;
	}

	@Override
	public void setIsParentTextNodeCreated(boolean value) {
		_isParentTextNodeCreated = value;
	}

	@Override
	public boolean isParentTextNodeCreated() {
		return _isParentTextNodeCreated;
	}

	@Override
	public void setIsInitialTextNode(boolean value) {
		_isInitialTextNode = value;
	}

	@Override
	public boolean isInitialTextNode() {
		return _isInitialTextNode;
	}

	/**
	 * The enumeration reads the live child list. The index advances in nextElement, so
	 * hasMoreElements may be called any number of times.
	 */
	@Override
	public Enumeration children() {
		return new Enumeration() {
			int index = 0;
			public boolean hasMoreElements() {
				return index < getChildCount();
			}
			public Object nextElement() {
				return getChildAt(index++);
			}
		};
	}

	/**
	 * Checks run in the same order as in DefaultMutableTreeNode, then the child is unhooked from
	 * any old parent, put into the list, and finally mirrored into the XML.
	 */
	public void insert(MutableTreeNode newChild, int childIndex) {
		if(!allowsChildren) {
			throw new IllegalStateException("node does not allow children");
		} else if(newChild == null) {
			throw new IllegalArgumentException("new child is null");
		} else if(this.isNodeAncestor(newChild)) {
			throw new IllegalArgumentException("new child is an ancestor");
		}

		// The child and its old parent must be XmlProcessingTreeNode instances; any other
		// MutableTreeNode fails here with a ClassCastException.
		XmlProcessingTreeNode treeNodeChild = (XmlProcessingTreeNode)newChild;
		XmlProcessingTreeNode oldParent = (XmlProcessingTreeNode)treeNodeChild.getParent();

		if(oldParent != null) {
			treeNodeChild.getXmlNode().detach();
			oldParent.remove(treeNodeChild);
		}

		treeNodeChild.setParent(this);
		getChildList().add(childIndex, treeNodeChild);

		// Attributes and namespaces have no position in the element's content, so they are only
		// re-added to this element and childIndex affects the tree list alone.
		if (treeNodeChild.getXmlNode().getNodeType() == Node.ATTRIBUTE_NODE){
			treeNodeChild.getXmlNode().detach();
			((Element) this.getXmlNode()).add((Attribute) treeNodeChild.getXmlNode());
		} else if (treeNodeChild.getXmlNode().getNodeType() == Node.NAMESPACE_NODE) {
            treeNodeChild.getXmlNode().detach();
            ((Element) this.getXmlNode()).add((Namespace) treeNodeChild.getXmlNode());	            
		} else if (this.getXmlNode().getNodeType() == Node.DOCUMENT_NODE) {
			// Each child's XML node is removed from the document and added back in list order, so
			// the document's top-level content follows the tree order; non-comment nodes are cast
			// to Element.
			Document myDoc = (Document) this.getXmlNode();
			for (Object nodeObj : this.getChildList()) {
				if (nodeObj instanceof XmlTreeNode){
					Node myNode = ((XmlTreeNode) nodeObj).getXmlNode();	      
					myDoc.remove(myNode);
					if (myNode.getNodeType() == Node.COMMENT_NODE)
						myDoc.add((Comment) myNode);
					else
						myDoc.add((Element) myNode);
				}
			}
		}
		else {
			List content = ((Branch) this.getXmlNode()).content();
			// getChildAt reads the list after the insert, so index childIndex-1 is the row before
			// the new one; if that row's XML sits at content index 5, the new node goes to content
			// index 6.
			if (childIndex > 0) {
				XmlProcessingTreeNode before =
					(XmlProcessingTreeNode) this.getChildAt(childIndex-1);
				int index = content.indexOf(before.getXmlNode());
				content.add(index+1,
						treeNodeChild.getXmlNode().detach());
			} else
				content.add(0, treeNodeChild.getXmlNode().detach());
		}

	}

	/**
	 * The XML node of this row must be a Branch; its XML child is removed first, then the row,
	 * then the row's parent link is cleared.
	 */
	public void remove(int childIndex) {
		XmlProcessingTreeNode child = (XmlProcessingTreeNode) getChildAt(childIndex);
		((Branch) this.getXmlNode()).remove(child.getXmlNode());
		getChildList().remove(childIndex);
		child.setParent(null);
	}

	//attribute and namespace rows are not counted
	public int getXmlChildCount() {
		int counter = 0;
		for (Iterator i = getChildList().iterator();i.hasNext();) {
			int type = ((XmlTreeNode) i.next()).getXmlNode().getNodeType();
			if (type!=Node.ATTRIBUTE_NODE &&
					type!=Node.NAMESPACE_NODE)
				counter++;
		}
		return counter;
	}

	/**
	 * Only a DefaultElement can report itself as the root element; a document node or another
	 * element class gives false.
	 */
	public boolean isRoot() {
		if (this.getXmlNode() instanceof DefaultElement)
			return ((DefaultElement) this.getXmlNode()).isRootElement();
		return false;
	}

	public TreeNode getChildAt(int childIndex) {
		// A negative index yields null instead of throwing, but an index at or past the size still
		// throws from List.get.
		return (TreeNode) (childIndex >= 0 ? getChildList().get(childIndex) : null);
	}

	public int getChildCount() {
		return getChildList().size();
	}

	public int getIndex(TreeNode node) {
		return getChildList().indexOf(node);
	}

	/**
	 * The root element always shows as expandable, even with no rows.
	 */
	public boolean isLeaf() {
		if (isRoot()) return false;
		return getChildCount() == 0;
	}

	/**
	 * Copying the three row-mode flags makes the child's own reinitBranch show attributes, values
	 * and distinct elements the same way as this node.
	 */
	protected TreeNode createChildTreeNode(Node node) {
		XmlTreeNode result = new XmlTreeNode(this, node);
		result.setAttributesAsRows(_attributesAsRows);
		result.setValuesAsRows(_valuesAsRows);
		result.setDistinct(_isDistinct);
		return result;
	}

	/**
	 * addOnlyNew keeps a repeated call from adding a second row for an attribute that already has
	 * one.
	 */
	protected void addAttributeChilds(Element element) {
		List attributes = element.attributes();
		for (int i = 0, attributesSize = attributes.size(); i < attributesSize; i++) {
			Attribute attribute = (Attribute) attributes.get(i);
			addOnlyNew(attribute);
		}                
	}
	
    protected void addNamespaceChilds(Element element) {
        
        List namespaces = element.declaredNamespaces();
        Namespace nextNamespace;
        for (Iterator i = namespaces.iterator(); i.hasNext();) {
            nextNamespace = (Namespace) i.next();
            addOnlyNew(nextNamespace);
        }                
    }

	/**
	 * Reads the children field directly, so the list must already exist; both reinit methods
	 * create it before calling this.
	 */
	protected void removeAttributeAndNamespaceChilds(){
		for (Iterator i = children.iterator(); i.hasNext();) {
			XmlProcessingTreeNode treeNode = (XmlProcessingTreeNode) i.next();
			int nodeType = treeNode.getXmlNode().getNodeType();
			if (nodeType == Node.ATTRIBUTE_NODE ||
					nodeType == Node.NAMESPACE_NODE)
				i.remove();
		}
	}

	/**
	 * When forceNewList is false, existing rows and their state flags are kept and only missing
	 * rows are appended at the end of the list; when it is true, every row is rebuilt from
	 * scratch.
	 */
	public void reinitBranch(boolean forceNewList) {
		if (children==null||forceNewList)	
			children = new Vector<>();

		if (userObject instanceof Branch) {
			Branch branch = (Branch) userObject;
			int size = branch.nodeCount();
			if (branch.getNodeType() == Node.ELEMENT_NODE) {

				Element element = (Element) branch;

				//add attributes
				if (_attributesAsRows) {
					addNamespaceChilds(element);
					addAttributeChilds(element);
				} else if (!_attributesAsRows)
					removeAttributeAndNamespaceChilds();
			}

			String nodeName = "";

			for (int i = 0; i < size; i++) {            
				Node node = branch.node(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {

					// In distinct mode an element is skipped only when it has the same name as the
					// element just before it; for children a, a, b, a the rows are a, b, a, and
					// text between two a elements does not break the run.
					if (_isDistinct) {
						if (!nodeName.equals(node.getName())) {
							addOnlyNew(node);
						}
					} else {
						addOnlyNew(node);
					}
					nodeName = node.getName();

				} else {
					if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
						// Text rows are added through addOnlyNew. Text for which
						// StringUtil.isSet is false gets no row.
						if (_valuesAsRows) {
							if (StringUtil.isSet(node.getText())) {
								addOnlyNew(node);
							}
						} else {
							// With values not shown as rows, a text row left over from an earlier
							// build is removed; processing instructions never get a row.
							XmlProcessingTreeNode treeNode = getCorrespondingTreeNode(node);
							if (treeNode != null) {
								children.remove(treeNode);
							}
						}
					} else if (node.getNodeType() == Node.COMMENT_NODE) {
						addOnlyNew(node);
					}
				}
			}
		}
	}

	/**
	 * Same as reinitBranch except for text: a text or CDATA node gets a row only when it is the
	 * branch's last node, so <a>x<b/>y</a> shows only y and <a>x<b/></a> shows no text row.
	 */
	public void reinitBranchStopDuplicate(boolean forceNewList) {
		if (children == null || forceNewList)
			children = new Vector<>();

		if (userObject instanceof Branch) {
			Branch branch = (Branch) userObject;
			int size = branch.nodeCount();
			if (branch.getNodeType() == Node.ELEMENT_NODE) {

				Element element = (Element) branch;

				if (_attributesAsRows) {
					addNamespaceChilds(element);
					addAttributeChilds(element);
				} else if (!_attributesAsRows)
					removeAttributeAndNamespaceChilds();
			}

			String nodeName = "";
			for (int i = 0; i < size; i++) {
				Node node = branch.node(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					if (_isDistinct) {
						if (!nodeName.equals(node.getName())) {
							addOnlyNew(node);
						}
					} else {
						addOnlyNew(node);
					}
					nodeName = node.getName();

				} else {
					if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
						if (_valuesAsRows) {
							//only the last text node becomes a row
							if (StringUtil.isSet(node.getText()) && i==(size-1)) {
								addOnlyNew(node);
							}
						} else {
							XmlProcessingTreeNode treeNode = getCorrespondingTreeNode(node);
							if (treeNode != null) {
								children.remove(treeNode);
							}
						}
					} else if (node.getNodeType() == Node.COMMENT_NODE) {
						addOnlyNew(node);
					}
				}
			}
		}
	}
	
	/**
	 * Nodes are matched by identity, so two distinct text nodes with equal text still get two
	 * rows.
	 */
	protected void addOnlyNew(Node node) {
		if (getCorrespondingTreeNode(node) == null) {
			children.add(createChildTreeNode(node));
		}
	}

	/**
	 * Scans the whole list and returns the last row whose XML node is this exact object, so every
	 * addOnlyNew costs a full pass over the rows.
	 */
	protected XmlProcessingTreeNode getCorrespondingTreeNode(Node node) {
		XmlProcessingTreeNode result = null;
		for (Iterator i = children.iterator(); i.hasNext();) {
			XmlProcessingTreeNode child = (XmlProcessingTreeNode) i.next();
			if (child.getXmlNode() == node) {
				result = child;
			}
		}
		return result;
	}

	@Override
	public List getChildList() {
		if (children == null) {
			reinitBranch(false);
		}
		return children;
	}

	public Node getXmlNode() {
		return (Node) userObject;
	}

	/**
	 * Clearing the list drops the old rows and their flags, so the new node gets fresh rows with
	 * default state.
	 */
	public void setXmlNode(Node node) {
		userObject = node;
		children = null;
		//rebuild the children for the new node
		reinitBranch(false);
	}

	/**
	 * Only text nodes have newlines turned into spaces. A namespace with prefix p and URI u shows
	 * as p='u', and a default namespace shows as 'u'.
	 */
	public String toString() {
		String result;
		Node node = (Node) userObject;
		if (node.getNodeType() == Node.TEXT_NODE) {
			result = node.getText().replace('\n', ' ');
		} else if (node.getNodeType() == Node.COMMENT_NODE) {
			result = node.getText();
		} else if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
			result = ((Attribute) node).getQualifiedName() + "='" + node.getText() + "'";
		} else if (node.getNodeType() == Node.NAMESPACE_NODE) {
		    result = ((Namespace) node).getPrefix();
		    result += (result.length()>0?"='":"'") + node.getText() + "'";
		} else if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
			result = node.getText();
		} else if (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
			result = ((ProcessingInstruction) node).getTarget()+" " +node.getText();
		} else if (node.getNodeType() == Node.ELEMENT_NODE) {
			result = ((Element) node).getQualifiedName();
		} else {
			result = node.getText();
		}
		return result;
	}

	/**
	 * Attributes and text are folded into an element's label when the row is collapsed or they are
	 * not shown as rows; an element item with id='7' and text abc shows as item (id='7') : abc.
	 */
	public String getTextForNode(boolean isExpanded, List doubt) {
		Node node = (Node) userObject;
		String value = toString();
		if (node.getNodeType()==Node.ELEMENT_NODE) {
			if (!isAttributesAsRows() || !isExpanded) {
				String attributes = getAttributesAsString((Element) node,doubt);
				if (attributes.length() > 0) value += " ("+attributes+")";
			}
			if (!isValuesAsRows() || !isExpanded) {
				String text = node.getText().trim().replace('\n', ' ');
				if (text.length() > 0) value += " : "+text; 
			}
		}
		return value;
	}

	public XmlTree getTree() {
		return null;
	}

	/**
	 * The copy gets a cloned XML node and the same parent reference, but it is not in the parent's
	 * list and none of the state flags are copied.
	 */
	public Object clone() {
		return new XmlTreeNode((XmlProcessingTreeNode) getParent(), (Node) getXmlNode().clone());
	}

	@Override
	public boolean isBreakpoint() {
		return _isBreakpoint;
	}

	@Override
	public void setBreakpoint(boolean value) {
		_isBreakpoint = value;
	}

	protected boolean _isDeleted;

	protected boolean _isUpdated;

	protected boolean _isInserted;
	
	protected boolean _isTextNodeCreated;
	
	protected boolean _isParentTextNodeCreated;
	
	protected boolean _isInitialTextNode;

	/**
	 * Attributes whose local name is in doubt are left out, while kept ones print their qualified
	 * name. Declared namespaces are always printed. The trailing space is cut, so attributes a='1'
	 * and match='x' with doubt [match] give a='1', and an element with neither gives an empty
	 * string.
	 */
	public static String getAttributesAsString(Element element, List doubt) {
		StringBuffer result = new StringBuffer();
		Iterator i;
		Attribute attribute;
		for (i = element.attributeIterator(); i.hasNext();) {
			attribute = (Attribute) i.next();		
			if (doubt==null || 
			    !doubt.contains(attribute.getName())) {
			    result.append(attribute.getQualifiedName()).append("='").append(attribute.getText()).append("' ");
			}
		}
		Namespace namespace;
		for (i = element.declaredNamespaces().iterator(); i.hasNext();) {
		    namespace = (Namespace) i.next();
		    result.append("xmlns:").append(namespace.getPrefix()).append("='").append(namespace.getURI()).append("' ");
		}
		if (result.length()>0) result.deleteCharAt(result.length()-1);
		return result.toString();
	}
}
