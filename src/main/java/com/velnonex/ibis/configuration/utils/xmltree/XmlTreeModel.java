package com.velnonex.ibis.configuration.utils.xmltree;

import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.TreeUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.Validator;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;
import javax.xml.validation.Schema;

import org.dom4j.Attribute;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.xml.sax.SAXException;

/**
 * Tree model over a dom4j branch, with undo support, node age marking and
 * optional schema validation.
 */
public class XmlTreeModel extends DefaultTreeModel
{
  private static final IBISTracer Tracer = IBISTracer
      .getTracer(XmlTreeModel.class);
  /**
   * the underlying Document branch
   */
  protected transient Branch branchDocument;

  protected URI documentLocationURI;

  protected boolean isDistinct = false;

  protected boolean attributesAsRows = false;

  protected boolean valuesAsRows = false;

  protected transient UndoableEditSupport undoSupport = null;

  protected transient ArrayList<XmlTreeModelSelectionListener> selectionListeners = new ArrayList<XmlTreeModelSelectionListener>();

  /**
   * Insertion ordered sets. Tracked nodes have age 1 (new) or 2 (edited), and untracked ones age
   * 0.
   */
  private LinkedHashSet<XmlProcessingTreeNode> ageNew = new LinkedHashSet<XmlProcessingTreeNode>();
  private LinkedHashSet<XmlProcessingTreeNode> ageEdited = new LinkedHashSet<XmlProcessingTreeNode>();
  private boolean doAgeHandling = true;

  private static final int MAX_AGE_NODES = 1000;

  /**
   * schema used for validation
   */
  private transient Schema compiledSchema;

  /**
   * True only while the current schema came from the document's xsi attributes.
   */
  private boolean compiledSchemaLoadedFromXsiRefs;

  private static final String WARNING_MESSAGE = "Error while adding/changing the attribute";

  /**
   * Non-null only between startUndoableTransaction and stopUndoableTransaction.
   */
  private CompoundEdit compoundEdit;

  private transient TreeModelListener schemaCheckListener;

  /**
   * Nodes that received a validation message, so they can be cleared before the next run.
   */
  private HashSet<XmlTreeNode> errorNodes = new HashSet<XmlTreeNode>();

  public XmlTreeModel(XmlProcessingTreeNode treeNode)
  {
    super(treeNode);
    Node node = treeNode.getXmlNode();
    // An element node becomes the branch itself. Any other node uses its owning document.
    if (node.getNodeType() == Node.ELEMENT_NODE)
    {
      setDocument((Branch)node);
    }
    else
    {
      setDocument(node.getDocument());
    }
  }

  public XmlTreeModel(Branch document)
  {
    this(document, null);
  }

  public XmlTreeModel(Branch document, URI locationURI)
  {
    // The root is set by setDocument.
    super(null);
    setDocument(document, locationURI);
  }

  public void addSelectionListener(XmlTreeModelSelectionListener l)
  {
    selectionListeners.add(l);
  }

  public void removeSelectionListener(XmlTreeModelSelectionListener l)
  {
    selectionListeners.remove(l);
  }

  protected void fireSelectionChange(XmlProcessingTreeNode node)
  {
    for (XmlTreeModelSelectionListener l : selectionListeners)
    {
      l.selectionChange(node);
    }
  }

  public void setUndoSupport(UndoableEditSupport undoEditSupport)
  {
    undoSupport = undoEditSupport;
  }

  public UndoableEditSupport getUndoSupport()
  {
    return undoSupport;
  }

  /**
   * changes the text of the node
   *
   * @param treeNode
   * @param text
   */
  public void changeTextOfNode(XmlProcessingTreeNode treeNode, String text)
  {
    Node node = treeNode.getXmlNode();
    node.setText(text);
    if (node.getNodeType() == Node.ELEMENT_NODE)
    {
      // rebuild the children of the element
      treeNode.reinitBranch(true);
    }
    nodeChanged(treeNode);
    addNodeAgeEdited(treeNode);
  }

  /**
   * returns the set of namespaces which are declared in the document
   *
   * @return the declared namespaces
   */
  @SuppressWarnings("unchecked")
  public Set<Namespace> getDeclaredNamespaces()
  {
    Set<Namespace> namespaces = new HashSet<Namespace>();
    if (branchDocument != null)
    {
      // The search starts at the root element, so only namespaces of elements are collected.
      internalAddNamespaces(namespaces, branchDocument.getDocument().getRootElement());
    }
    return namespaces;
  }

  private void internalAddNamespaces(Set<Namespace> namespaces, Element element)
  {
    if (element != null)
    {
      namespaces.addAll(element.declaredNamespaces());
      // The no-namespace entry is also collected for elements without a namespace.
      namespaces.add(element.getNamespace());
      List elements = element.elements();
      int size = elements.size();
      for (int i = size - 1; i >= 0; i--)
      {
        internalAddNamespaces(namespaces, (Element)elements.get(i));
      }
    }
  }

  /**
   * marks/unmarks nodes which were edited ...
   *
   * @param value
   */
  public void setNodeAgehandling(boolean value)
  {
    doAgeHandling = value;

    // Switching off resets the age of every tracked node to 0 and empties both sets.
    if (!doAgeHandling)
    {
      setNodeAgeEdited(new ArrayList<String>());
      setNodeAgeNew(new ArrayList<String>());
    }
  }

  public boolean isNodeAgeHandling()
  {
    return doAgeHandling;
  }

  public void addNodeAgeNew(XmlProcessingTreeNode node)
  {
    if (doAgeHandling)
    {
      // The limit is checked before adding. Going over it switches age handling off and clears
      // only ageNew, yet the current node is still marked and added.
      if ((ageEdited.size() + ageNew.size()) > XmlTreeModel.MAX_AGE_NODES)
      {
        doAgeHandling = false;
        ageNew.clear();
      }
      node.setAge(1);
      ageNew.add(node);
    }
  }

  public void addNodeAgeEdited(XmlProcessingTreeNode node)
  {
    if (doAgeHandling)
    {
      // The same happens here for the edited set: only ageEdited is cleared, and the current node
      // is still marked and added.
      if ((ageEdited.size() + ageNew.size()) > XmlTreeModel.MAX_AGE_NODES)
      {
        doAgeHandling = false;
        ageEdited.clear();
      }
      node.setAge(2);
      ageEdited.add(node);
    }
  }

  /**
   * @return the nodes which were edited as XPaths
   */
  public List<String> getNodeAgeEdited()
  {
    return TreeUtil.getXPaths(ageEdited);
  }

  /**
   * @return the nodes which were added as XPaths
   */
  public List<String> getNodeAgeNew()
  {
    return TreeUtil.getXPaths(ageNew);
  }

  Set<XmlProcessingTreeNode> getNodeAgeEditedNodes()
  {
    return ageEdited;
  }

  Set<XmlProcessingTreeNode> getNodeAgeNewNodes()
  {
    return ageNew;
  }

  /**
   * restores the edited nodes from saved state
   *
   * @param ageEditedXPaths
   */
  @SuppressWarnings("unchecked")
  public void setNodeAgeEdited(List<String> ageEditedXPaths)
  {
    // clear the old
    for (XmlProcessingTreeNode node : ageEdited)
    {
      node.setAge(0);
    }
    ageEdited.clear();
    if (ageEditedXPaths != null)
    {
      // Restored marks bypass the age limit and the age handling flag.
      List<TreeNode> treeNodes = TreeUtil.getTreeNodes((TreeNode)getRoot(), ageEditedXPaths);
      for (TreeNode node : treeNodes)
      {
        ageEdited.add((XmlProcessingTreeNode)node);
        ((XmlProcessingTreeNode)node).setAge(2);
      }
    }
  }

  /**
   * restores the nodes which were added as XPath
   *
   * @param ageNewXPaths
   */
  public void setNodeAgeNew(List<String> ageNewXPaths)
  {
    // clear the old
    for (XmlProcessingTreeNode node : ageNew)
    {
      node.setAge(0);
    }
    ageNew.clear();
    if (ageNewXPaths != null)
    {
      List<TreeNode> treeNodes = TreeUtil.getTreeNodes((TreeNode)getRoot(), ageNewXPaths);
      for (TreeNode node : treeNodes)
      {
        ageNew.add((XmlProcessingTreeNode)node);
        ((XmlProcessingTreeNode)node).setAge(1);
      }
    }
  }

  /**
   * sets the attribute/branch (this version takes care of ns prefixes also!!!!) of this tree node
   *
   * @param treeNode
   */
  protected void changeOrAddAttributeWithoutUndoWithNSPrefix(XmlProcessingTreeNode treeNode,
      String name, String nsURI, String value)
  {
    Node node = treeNode.getXmlNode();
    try
    {
      QName typedQName = QName.get(name, nsURI);
      // The parent must be read before detaching, since detaching clears it. The new attribute is
      // added first, then the old node is removed, and the tree node is pointed at the new one.
      Attribute attribute = DocumentHelper.createAttribute(node.getParent(), typedQName, value);
      node.getParent().add(attribute);
      node.detach();
      // now the treeNode must also be updated ....
      treeNode.setXmlNode(attribute);
    }
    catch (IllegalArgumentException e)
    {
      // Invalid names or values are logged and shown to the user instead of being thrown.
      Tracer.warn(XmlTreeModel.WARNING_MESSAGE, e);
      IBISMessage.getInstance().showErrorByKey(e.getMessage(), e);
    }
  }

  /**
   * sets the attribute/branch of this tree node
   *
   * @param treeNode
   */
  protected void changeOrAddAttributeWithoutUndo(XmlProcessingTreeNode treeNode, QName name,
      String value)
  {
    Node node = treeNode.getXmlNode();
    try
    {
      Attribute attribute = DocumentHelper.createAttribute(node.getParent(), name, value);
      node.getParent().add(attribute);
      node.detach();
      treeNode.setXmlNode(attribute);
    }
    catch (IllegalArgumentException e)
    {
      Tracer.warn(XmlTreeModel.WARNING_MESSAGE, e);
      IBISMessage.getInstance().showErrorByKey(e.getMessage(), e);
    }
  }

  protected void changeOrAddAttributeWithoutUndo(XmlProcessingTreeNode treeNode, String name,
      String value)
  {
    Node node = treeNode.getXmlNode();
    try
    {
      Attribute attribute = DocumentHelper.createAttribute(node.getParent(), name, value);
      node.getParent().add(attribute);
      node.detach();
      treeNode.setXmlNode(attribute);
    }
    catch (IllegalArgumentException e)
    {
      Tracer.warn(XmlTreeModel.WARNING_MESSAGE, e);
      IBISMessage.getInstance().showErrorByKey(e.getMessage(), e);
    }
  }

  /**
   * @param treeNode
   * @param prefix
   * @param uri
   */
  protected void changeOrAddNamespaceWithoutUndo(XmlProcessingTreeNode treeNode, String prefix,
      String uri)
  {
    Namespace ns = (Namespace)treeNode.getXmlNode();
    Element nsParent = (Element)((XmlTreeNode)treeNode.getParent()).getXmlNode();

    try
    {
      ns = XmlUtil.changeNamespace(nsParent, ns, prefix, uri);
      treeNode.setXmlNode(ns);
      // The parent is refreshed because changing a namespace can alter how its siblings display.
      fireViewUpdate((XmlProcessingTreeNode)treeNode.getParent());
    }
    catch (IllegalArgumentException e)
    {
      Tracer.warn(XmlTreeModel.WARNING_MESSAGE, e);
      IBISMessage.getInstance().showErrorByKey(e.getMessage(), e);
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see javax.swing.tree.DefaultTreeModel#valueForPathChanged(javax.swing.tree.TreePath, java.lang.Object)
   */
  @Override
  public void valueForPathChanged(TreePath path, Object newValue)
  {
    XmlProcessingTreeNode treeNode = (XmlProcessingTreeNode)path.getLastPathComponent();
    Node node = treeNode.getXmlNode();
    // if newValue is a String we split the value and create the attribute
    // instead of setting the value
    String valueString = newValue.toString();

    if ((node.getNodeType() == Node.TEXT_NODE) || (node.getNodeType() == Node.CDATA_SECTION_NODE)
        || (node.getNodeType() == Node.COMMENT_NODE))
    {
      if (undoSupport != null)
      {
        // Edits in this method go directly to undoSupport, not through prepareUndo, so they are
        // not collected into a running compound edit. Each is posted before the node changes.
        undoSupport.postEdit(new XmlNodeEditUndoableEdit(treeNode, this));
      }
      node.setText(valueString);
    }
    else if (node.getNodeType() == Node.ATTRIBUTE_NODE)
    {
      checkAttributeNodeType(treeNode, node, valueString);
    }
    else if (node.getNodeType() == Node.NAMESPACE_NODE)
    {
      checkNamespaceNodeType(treeNode, valueString);
    }
    else if (node.getNodeType() == Node.ELEMENT_NODE)
    {
      checkElementNodeType(treeNode, (Element)node, valueString);
    }
    else
    {
      if (undoSupport != null)
      {
        undoSupport.postEdit(new XmlNodeEditUndoableEdit(treeNode, this));
      }
      node.setName(valueString);
    }

    nodeChanged(treeNode);
    addNodeAgeEdited(treeNode);
  }

  private void checkElementNodeType(XmlProcessingTreeNode treeNode, Element node, String valueString)
  {
    if (undoSupport != null)
    {
      undoSupport.postEdit(new XmlNodeEditUndoableEdit(treeNode, this));
    }
    XmlUtil.setName(node, valueString);
  }

  private void checkNamespaceNodeType(XmlProcessingTreeNode treeNode, String valueString)
  {
    if (undoSupport != null)
    {
      undoSupport.postEdit(new XmlBranchChangeUndoableEdit((XmlProcessingTreeNode)treeNode
          .getParent(), this));
    }
    int i = valueString.indexOf('=');
    // Input with no '=', or with '=' as the first character, leaves the namespace unchanged.
    if (i > 0)
    {
      String typedPrefix = valueString.substring(0, i).trim();
      String typedURI = XmlUtil.extractAttributeValue(valueString, typedPrefix);
      changeOrAddNamespaceWithoutUndo(treeNode, typedPrefix, typedURI);
    }
  }

  private void checkAttributeNodeType(XmlProcessingTreeNode treeNode, Node node, String valueString)
  {
    Attribute attributeNode = (Attribute)node;
    if (undoSupport != null)
    {
      undoSupport.postEdit(new XmlNodeEditUndoableEdit(treeNode, this));
    }
    int i = valueString.indexOf('=');
    // The same rule applies to attributes: input such as "a:b='x'" needs a name before '='.
    if (i > 0)
    {
      String typedName = valueString.substring(0, i).trim();
      // If the name is unchanged only the value is set. A new name replaces the attribute with one
      // whose name XmlTagValidator makes unique on the parent.
      if (!typedName.equals(attributeNode.getQualifiedName()))
      {
        String typedValue = XmlUtil.extractAttributeValue(valueString, typedName);
        String typedNamePrefix = XmlUtil.getPrefix(typedName);
        if (StringUtil.isSet(typedNamePrefix))
        {
          Namespace namespace = attributeNode.getParent().getNamespaceForPrefix(typedNamePrefix);
          // An undeclared prefix falls back to the empty namespace URI.
          if (namespace == null)
          {
            namespace = Namespace.NO_NAMESPACE;
          }
          QName typedQName = QName.get(typedName, namespace.getURI());
          typedQName =
              XmlTagValidator.getValidAttributeQName(typedQName, node.getParent(), attributeNode);
          changeOrAddAttributeWithoutUndo(treeNode, typedQName, typedValue);
        }
        else
        {
          typedName =
              XmlTagValidator.getValidAttributeName(typedName, node.getParent(), attributeNode);
          changeOrAddAttributeWithoutUndo(treeNode, typedName, typedValue);
        }
      }
      else
      {
        node.setText(XmlUtil.extractAttributeValue(valueString, node.getName()));
      }
    }
  }

  /**
   * attributes as rows?
   *
   * @param value
   *          the attributesAsRows to set
   */
  public void setAttributesAsRows(boolean value)
  {
    attributesAsRows = value;
    ((XmlTreeNode)root).setAttributesAsRows(value);
    ((XmlTreeNode)root).reinitBranch(true);
    reload();
  }

  public boolean isAttributesAsRows()
  {
    return attributesAsRows;
  }

  /**
   * values as rows?
   *
   * @param value
   *          the valuesAsRows to set
   */
  public void setValuesAsRows(boolean value)
  {
    valuesAsRows = value;
    ((XmlTreeNode)root).setValuesAsRows(value);
    ((XmlTreeNode)root).reinitBranch(true);
    reload();
  }

  public boolean isValuesAsRows()
  {
    return valuesAsRows;
  }

  /**
   * set distinct for select
   *
   * @param value
   *          the isDistinct to set
   */
  public void setDistinct(boolean value)
  {
    isDistinct = value;
    ((XmlTreeNode)root).setDistinct(value);
    ((XmlTreeNode)root).reinitBranch(true);
    reload();
  }

  public boolean isDistinct()
  {
    return isDistinct;
  }

  public final void setDocument(Branch document)
  {
    setDocument(document, null);
  }

  /**
   * sets the document for this TreeModel
   *
   * @param document
   * @param locationURI
   */
  public void setDocument(Branch document, URI locationURI)
  {
    branchDocument = document;
    documentLocationURI = locationURI;
    XmlTreeNode node = new XmlTreeNode(document);
    node.setAttributesAsRows(attributesAsRows);
    node.setValuesAsRows(valuesAsRows);
    node.setDistinct(isDistinct);

    loadSchemasReferencedInDocument(node);
    setRoot(node);
  }

  protected void loadSchemasReferencedInDocument(XmlTreeNode rootNode)
  {
    if (rootNode == null) return;

    // if the current schema was loaded from the document's xsi references,
    // drop it and reset the validation errors before loading again
    if (compiledSchemaLoadedFromXsiRefs)
    {
      setSchema((Schema)null);
      clearValidationErrors();
      if (rootNode.getChildCount() > 0)
      {
        ((XmlTreeNode)rootNode.getChildAt(0)).setError(null);
      }
    }

    loadSchemaLocations(rootNode);
  }

  private void loadSchemaLocations(XmlTreeNode rootNode)
  {
    List<String> schemaLocations = getSchemaLocations();
    if (!schemaLocations.isEmpty())
    {
      ArrayList<InputStream> schemas = new ArrayList<InputStream>();
      try
      {
        // The first location that fails to open ends the loop. Streams already opened are still
        // compiled below.
        for (String schemaLocation : schemaLocations)
        {
          URI schemaLocationURI = UrlUtil.getLocationURI(documentLocationURI, schemaLocation);
          schemas.add(schemaLocationURI.toURL().openStream());
        }
      }
      catch (Exception e)
      {
        if (rootNode.getChildCount() > 0)
        {
          ((XmlTreeNode)rootNode.getChildAt(0)).setError("Schema could not be found: " + e.getMessage());
        }
      }

      try
      {
        // An empty list clears the schema, and the flag is still set to true.
        setSchema(schemas);
        // Must follow setSchema, because setSchema(Schema) resets this flag to false.
        compiledSchemaLoadedFromXsiRefs = true;
      }
      catch (Exception e)
      {
        if (rootNode.getChildCount() > 0)
        {
          ((XmlTreeNode)rootNode.getChildAt(0)).setError("Error loading schema: " + e.getMessage());
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  private List<String> getSchemaLocations()
  {
    if (null == branchDocument || null == branchDocument.getDocument()
        || null == branchDocument.getDocument().getRootElement())
    {
      return Collections.emptyList();
    }

    Element rootElement = branchDocument.getDocument().getRootElement();
    Attribute schemaLocationAttribute = rootElement.attribute("schemaLocation");
    Attribute noNsSchemaLocationAttribute = rootElement.attribute("noNamespaceSchemaLocation");

    if (schemaLocationAttribute == null && noNsSchemaLocationAttribute == null)
    {
      return Collections.emptyList();
    }

    List<String> locations = new ArrayList<String>();

    // Only attributes in the XML Schema instance namespace with non-empty text count as schema
    // references.
    if (schemaLocationAttribute != null
        && "http://www.w3.org/2001/XMLSchema-instance".equals(schemaLocationAttribute
            .getNamespaceURI())
        && StringUtil.isSet(schemaLocationAttribute.getText()))
    {
      getSchemaLocationAttribute(locations, schemaLocationAttribute);
    }

    if (noNsSchemaLocationAttribute != null
        && "http://www.w3.org/2001/XMLSchema-instance"
            .equals(noNsSchemaLocationAttribute.getNamespaceURI())
        && StringUtil.isSet(noNsSchemaLocationAttribute.getText()))
    {
      locations.add(noNsSchemaLocationAttribute.getText());
    }

    return locations;
  }

  private void getSchemaLocationAttribute(List<String> locations, Attribute schemaLocationAttribute)
  {
    // xsi:schemaLocation holds "namespace location" pairs, so only the odd indices are kept.
    // Example: "urn:a a.xsd urn:b b.xsd" gives [a.xsd, b.xsd]. Splitting on a single space means
    // repeated spaces create empty tokens that shift the pairs.
    String[] uris = schemaLocationAttribute.getText().split(" ");
    if (uris.length > 1)
    {
      // even indices hold the namespace, odd ones the location
      for (int i = 0; i < uris.length; i++)
      {
        if (!((i % 2) == 0))
        {
          locations.add(uris[i]);
        }
      }
    }
    else
    {
      // A single token is taken as a location.
      locations.add(schemaLocationAttribute.getText());
    }
  }

  /**
   * @return the branchDocument
   */
  public Branch getDocument()
  {
    return branchDocument;
  }

  /**
   * @param node
   */
  public void fireViewUpdate(XmlProcessingTreeNode node)
  {
    if (node != null)
    {
      int childs[] = new int[node.getChildCount()];
      for (int i = 0; i < childs.length; i++)
      {
        childs[i] = i;
      }
      // All children are reported as changed.
      fireTreeNodesChanged(this, getPathToRoot(node), childs, node.getChildList().toArray());
    }
  }

  /**
   * starts collecting the following edits into one compound edit
   */
  public void startUndoableTransaction()
  {
    if (undoSupport != null)
    {
      // A second start before a stop replaces the open compound edit, so its edits are lost.
      // Transactions do not nest.
      compoundEdit = new CompoundEdit();
    }
  }

  public void stopUndoableTransaction()
  {
    if ((undoSupport != null) && (compoundEdit != null))
    {
      // The compound edit must be ended before it is posted, or it keeps absorbing later edits.
      compoundEdit.end();
      undoSupport.postEdit(compoundEdit);
      compoundEdit = null;
    }
  }

  /**
   * Inserts newChild into parent.
   * It does a proper handling of edits to the doms ....
   */
  public void insertNodeIntoWithUndo(MutableTreeNode newChild, MutableTreeNode parent, int index)
  {
    Node xmlNode = ((XmlProcessingTreeNode)newChild).getXmlNode();
    if (xmlNode.getNodeType() == Node.ATTRIBUTE_NODE)
    {
      // check if attribute already exists
      // if yes, return a valid attribute name as QName
      Attribute attributeNode = (Attribute)xmlNode;
      // If the parent already has an attribute with this name, the inserted node gets a copy under
      // a unique name.
      QName uniqueQName =
          XmlTagValidator.getValidAttributeQName(attributeNode.getQName(),
              (Element)((XmlProcessingTreeNode)parent).getXmlNode(), attributeNode);
      // if new name is different, create a new attribute
      if (!uniqueQName.equals(attributeNode.getQName()))
      {
        Attribute uniqueAttr =
            DocumentHelper.createAttribute(xmlNode.getParent(), uniqueQName, xmlNode.getText());
        ((XmlProcessingTreeNode)newChild).setXmlNode(uniqueAttr);
      }
    }

    // The undo edit is registered before the insert.
    prepareUndo(new XmlBranchInsertUndoableEdit((XmlProcessingTreeNode)newChild, this));
    insertNodeInto(newChild, parent, index);

    // children of xsl:for-each and xsl:otherwise are not marked as new
    if (!parent.toString().equalsIgnoreCase("xsl:for-each")
        && !parent.toString().equalsIgnoreCase("xsl:otherwise"))
    {
      setBranchAge((XmlProcessingTreeNode)newChild, 1);
    }
  }

  /**
   * @param node
   * @param type
   */
  public void setBranchAge(XmlProcessingTreeNode node, int type)
  {
    // Children are marked before their parent. Type 2 tracks a node as edited and type 1 as new.
    // Any other type, such as 3 for removed or 0, is only set on the node and not tracked.
    List childs = node.getChildList();
    int size = childs.size();
    for (int i = 0; i < size; i++)
    {
      setBranchAge((XmlProcessingTreeNode)childs.get(i), type);
    }
    if (type == 2)
    {
      addNodeAgeEdited(node);
    }
    else if (type == 1)
    {
      addNodeAgeNew(node);
    }
    else
    {
      node.setAge(type);
    }
  }

  /**
   * Remove a node
   */
  public void removeNodeFromParentWithUndo(MutableTreeNode node)
  {
    removeNodeFromParentWithUndo(node, false);
  }

  /**
   * Remove a node
   */
  public void removeNodeFromParentWithUndo(MutableTreeNode node, boolean keepNamespace)
  {
    Node xmlNode = ((XmlProcessingTreeNode)node).getXmlNode();
    if (xmlNode.getNodeType() == Node.NAMESPACE_NODE)
    {
      // we will remove a namespace
      XmlProcessingTreeNode parent = (XmlProcessingTreeNode)node.getParent();
      // first set an edit for 'undo' ...
      prepareUndo(new XmlBranchChangeUndoableEdit(parent, this));
      // then remove ...
      if (!keepNamespace)
      {
        XmlUtil.removeNamespace((Element)parent.getXmlNode(), (Namespace)xmlNode);
      }
    }
    else
    {
      // first set an edit for 'undo' ...
      prepareUndo(new XmlBranchRemoveUndoableEdit((XmlProcessingTreeNode)node, this));
      // then remove ...
    }
    removeNodeFromParent(node);
  }

  /**
   * moves the nodeToMove to index under the parent this registers an undo edit
   *
   * @param nodeToMove
   * @param newParent
   * @param index
   */
  public void moveNodeTo(XmlProcessingTreeNode nodeToMove, XmlProcessingTreeNode newParent,
      int index)
  {
    // Removal and insert form one compound edit, so a single undo reverts the move. Without undo
    // support both steps simply run.
    startUndoableTransaction();
    removeNodeFromParentWithUndo(nodeToMove, true);
    insertNodeIntoWithUndo(nodeToMove, newParent, index);
    stopUndoableTransaction();
  }

  /**
   * Posts the edit, or adds it to the running compound edit
   *
   * @param edit
   */
  public void prepareUndo(UndoableEdit edit)
  {
    if (undoSupport != null)
    {
      // Edits made between start and stop are gathered into one undoable step.
      if (compoundEdit != null)
      {
        compoundEdit.addEdit(edit);
      }
      else
      {
        undoSupport.postEdit(edit);
      }
    }
  }

  /**
   * searches the markup for the input text and marks all occurrences in the nodes as a TreePath
   * 
   * @param text
   *          the text to search for
   * @return a ArrayList of TreePaths
   */
  @SuppressWarnings("unchecked")
  public List searchTextCaseInsensitive(String text, boolean isExactSearch)
  {
    ArrayList found = new ArrayList();
    if ((root != null) && (text != null))
    {
      recursiveTextSearch((XmlProcessingTreeNode)root, text, found, isExactSearch);
    }
    return found;
  }

  /**
   * @param node
   * @param text
   * @param found
   */
  @SuppressWarnings("unchecked")
  protected void recursiveTextSearch(XmlProcessingTreeNode node, String text, ArrayList found,
      boolean isExactSearch)
  {
    String nodeAsString = node.getTextForNode(true, null);
    if (isExactSearch)
    {
      // test, if the text is as attribute name ...
      String searchText = "Property (name='" + text + "'";
      if (nodeAsString != null)
      {
        if (nodeAsString.toLowerCase().indexOf(searchText.toLowerCase()) >= 0)
        {
          found.add(new TreePath(node.getPath()));
          return;
        }
      }
    }
    else if (nodeAsString != null)
    {
      // Plain search ignores case and always continues into the children.
      if (nodeAsString.toLowerCase().indexOf(text.toLowerCase()) >= 0)
      {
        found.add(new TreePath(node.getPath()));
      }
    }
    List childs = node.getChildList();
    int size = childs.size();
    for (int i = 0; i < size; i++)
    {
      recursiveTextSearch((XmlProcessingTreeNode)childs.get(i), text, found, isExactSearch);
    }
  }

  /**
   * replaces the content of the xml node with another set
   * 
   * @param command
   *          the node to change
   * @param with
   *          a element with all new values
   */
  @SuppressWarnings("unchecked")
  public void exchangeXmlNode(XmlProcessingTreeNode command, Element with, boolean undoable)
  {
    Node changeThis = command.getXmlNode();
    if (changeThis.getNodeType() == Node.ELEMENT_NODE)
    {
      if (undoable)
      {
        prepareUndo(new XmlNodeChangeUndoableEdit(command, this));
      }
      Element changeThisElement = (Element)changeThis;
      changeThisElement.setQName(with.getQName());
      // dom4j returns the element's own attribute list, so clearing it removes the old attributes.
      List changeAttributes = changeThisElement.attributes();
      changeAttributes.clear();
      List newAttributes = with.attributes();
      // Detaching removes each attribute from the source list, so the loop runs backwards to keep
      // indices valid. The attributes end up in reverse order.
      for (int i = newAttributes.size() - 1; i >= 0; i--)
      {
        Attribute a = (Attribute)newAttributes.get(i);
        changeAttributes.add(a.detach());
      }
      changeThisElement.setText(with.getText());
    }
    // Non-element nodes are only rebuilt and refreshed.
    command.reinitBranch(true);
    nodeStructureChanged(command);
  }

  /**
   * adds a xml tree node at the end of the selected parent
   *
   * @param nodeToAdd
   *          the xml node to add
   * @param parent
   *          the parent to which to add
   */ 
  public XmlProcessingTreeNode addXmlNodeAtEnd(Node nodeToAdd, Node parent)
  {
    XmlTreeNode parentTreeNode = getTreeNode(parent);
    return addXmlNode(nodeToAdd, parentTreeNode, parentTreeNode.getChildCount(), false);
  }

  /**
   * @param nodeToAdd
   * @param parent
   * @param index
   */
  public XmlProcessingTreeNode addXmlNode(Node nodeToAdd, Node parent, int index)
  {
    return addXmlNode(nodeToAdd, getTreeNode(parent), index, false);
  }

  /**
   * @param toRemove
   */
  public void removeXmlNode(Node toRemove)
  {
    removeNodeFromParentWithUndo(getTreeNode(toRemove));
  }

  /**
   * @param nodeToMove
   * @param newParent
   * @param index
   */
  public void moveXmlNode(Node nodeToMove, Node newParent, int index)
  {
    // Not wrapped in a transaction, so this produces two separate undo edits and drops a moved
    // namespace declaration.
    removeXmlNode(nodeToMove);
    addXmlNode(nodeToMove, newParent, index);
  }

  /**
   * @param nodeToChange
   * @param value
   */
  public void changeXmlNode(Node nodeToChange, Object value)
  {
    XmlTreeNode treeNode = getTreeNode(nodeToChange);
    changeTextOfNode(treeNode, value.toString());
  }

  /**
   * @param element
   * @param attributeName
   * @param attributeValue
   */
  public void changeOrAddAttribute(Element element, String attributeName, String attributeValue)
  {
    Attribute attribute = element.attribute(attributeName);
    if (attribute != null)
    {
      // Any existing attribute is removed first. The new one goes to index 0, where attributes are
      // always placed.
      removeXmlNode(attribute);
    }
    // the new one
    attribute = DocumentHelper.createAttribute(null, attributeName, attributeValue);
    // move under the parent
    addXmlNode(attribute, element, 0);
  }

  /**
   * adds a xml tree node at the given index of the selected parent
   *
   * @param nodeToAdd
   *          the xml node to add
   * @param parent
   *          the parent to which to add
   */
  public XmlProcessingTreeNode addXmlNode(Node nodeToAdd, XmlProcessingTreeNode parent, int index,
      boolean distinct)
  {
    return addXmlNode(nodeToAdd, createTreeNode(nodeToAdd), parent, index, distinct);
  }

  public XmlProcessingTreeNode addXmlNode(Node nodeToAdd, XmlProcessingTreeNode treeNodeToAdd,
      XmlProcessingTreeNode parent, int index, boolean distinct)
  {
    // only elements and documents can take children
    Node xmlNode = parent.getXmlNode();
    if ((xmlNode.getNodeType() == Node.ELEMENT_NODE) || (xmlNode.getNodeType() == Node.DOCUMENT_NODE))
    {
      checkNodes(nodeToAdd, treeNodeToAdd, parent, index, distinct);
    }
    else
    {
      // Null means nothing was inserted, because only elements and documents take children.
      treeNodeToAdd = null;
    }
    return treeNodeToAdd;
  }

  /**
   * @param nodeToAdd
   * @param treeNodeToAdd
   * @param parent
   * @param index
   * @param distinct
   */
  private void checkNodes(Node nodeToAdd, XmlProcessingTreeNode treeNodeToAdd,
      XmlProcessingTreeNode parent, int index, boolean distinct)
  {
    if (distinct)
    {
      // By XPath 1.0, name() of a node-set is the name of its first node in document order, here
      // the first preceding sibling. So this detaches every descendant element that has the same
      // name as the first element child of its parent. Example: in <r><a/><a/><b/></r> the second
      // a is removed. The node itself is not tested, and the detaching changes nodeToAdd before it
      // is inserted.
      Iterator i =
          nodeToAdd.createXPath(".//*[name() = name(preceding-sibling::*)]").selectNodes(nodeToAdd)
              .iterator();
      while (i.hasNext())
      {
        ((Node)i.next()).detach();
      }
    }
    // attributes and namespaces are always added at the top
    int nodeType = treeNodeToAdd.getXmlNode().getNodeType();
    if ((nodeType == Node.ATTRIBUTE_NODE) || (nodeType == Node.NAMESPACE_NODE))
    {
      // Attributes and namespaces always go to index 0, whatever index was given.
      index = 0;
    }
    else
    { // a negative index appends the node, but keeps a created text node
      // of the parent at the last position
      if (index < 0)
      {
        index = parent.getChildCount();
        boolean isParentTextNodeCreated = parent.isParentTextNodeCreated();
        if (isParentTextNodeCreated)
        {
          index = index - 1;
        }
        if (index < 0)
        {
          index = 0;
        }
      }
    }
    insertNodeIntoWithUndo(treeNodeToAdd, parent, index);
  }

  /**
   * @param xmlNode
   * @return the tree node for the xml node
   */
  public XmlTreeNode getTreeNode(Node xmlNode)
  {
    // The path is walked top down, matching by identity. A step that matches no child is skipped,
    // so a node not in the tree yields its deepest shown ancestor or the root. The result is null
    // only when the root is null.
    Node nodes[] = XmlUtil.getPath(xmlNode);
    XmlTreeNode treeNode = (XmlTreeNode)getRoot();
    // search the tree from top down ...
    for (int i = 0; (nodes != null) && (i < nodes.length); i++)
    {
      // find the next node on the path ...
      int size = treeNode.getChildCount();
      for (int j = 0; j < size; j++)
      {
        XmlTreeNode child = (XmlTreeNode)treeNode.getChildAt(j);
        if (child.getXmlNode() == nodes[i])
        {
          treeNode = child;
          break;
        }
      }
    }
    return treeNode;
  }

  /**
   * returns the tree node of the given parent xml node for diff-handling
   */
  public XmlTreeNode getTreeNodeFromDiff(Node parentXmlNode, String lastPathComponent, int operation)
  {
    return getTreeNode(parentXmlNode);
  }

  /**
   * @param xmlNode
   *          the raw node maybe from another model, that can be used to create
   *          a tree node for us
   */
  public XmlProcessingTreeNode createTreeNode(Node xmlNode)
  {
    XmlTreeNode node = new XmlTreeNode(xmlNode);
    node.setAttributesAsRows(isAttributesAsRows());
    node.setValuesAsRows(isValuesAsRows());
    node.setDistinct(isDistinct());
    return node;
  }

  /**
   * Sets the schema for the schema check
   *
   * @param schemaInputStreams
   *          the inputStreams describing the schema to be loaded; if
   *          <code>null</code> or empty, the schema is removed
   * @throws SAXException
   *           an exception thrown if the schema has any errors
   */
  public void setSchema(List<InputStream> schemaInputStreams) throws SAXException
  {
    if (schemaInputStreams == null || schemaInputStreams.isEmpty())
    {
      setSchema((Schema) null);
    }
    else
    {
      setSchema(Validator.compileW3CXMLSchema(schemaInputStreams).getSchema());
    }
  }

  /**
   * Sets the schema for the schema check.
   *
   * @param schema
   *          the schema to be loaded
   */
  public void setSchema(Schema schema)
  {
    compiledSchema = schema;
    compiledSchemaLoadedFromXsiRefs = false;
    // The listener is added only once. It stays registered after the schema is cleared, which is
    // harmless because validation checks for a null schema.
    if (schemaCheckListener == null)
    {
      schemaCheckListener = new TreeModelListener()
      {

        public void treeNodesChanged(TreeModelEvent e)
        {
          reloadReferencedSchemasIfNecessary(e);
          performSchemaValidationIfPossible();
        }

        public void treeNodesInserted(TreeModelEvent e)
        {
          treeNodesChanged(e);
        }

        public void treeNodesRemoved(TreeModelEvent e)
        {
          treeNodesChanged(e);
        }

        private void reloadReferencedSchemasIfNecessary(TreeModelEvent e)
        {
          if (XmlTreeModel.this.getRoot() != null && e.getTreePath() != null
              && e.getTreePath().getLastPathComponent() != null)
          {
            // A change directly below the root tree node can touch the xsi attributes of the root
            // element, so the referenced schemas are reloaded before validating.
            if (((XmlTreeNode)e.getTreePath().getLastPathComponent()).getParent() == XmlTreeModel.this
                .getRoot())
            {
              loadSchemasReferencedInDocument((XmlTreeNode)XmlTreeModel.this.getRoot());
            }
          }
        }

        public void treeStructureChanged(TreeModelEvent e)
        {
          // Structure changes validate again but do not reload the referenced schemas.
          performSchemaValidationIfPossible();
        }

      };
      this.addTreeModelListener(schemaCheckListener);
    }
  }

  /**
   * Performs a schema validation.
   */
  void performSchemaValidationIfPossible()
  {
    if (compiledSchema != null)
    {
      try
      {
        // Validation failures do not reach the tree model event.
        schemaValidation();
      }
      catch (Exception e)
      {
        // ignored, validation is optional
      }
    }
  }

  /**
   * validates the current tree against the schema which was set via setSchema()
   * method
   *
   * @throws VelnonexException
   *           if an error occurred during setup
   */
  public void schemaValidation() throws VelnonexException
  {
    // Old error marks are removed even when no validation follows.
    clearValidationErrors();

    if (compiledSchema == null || branchDocument == null || branchDocument.getDocument() == null
        || getRoot() == null)
    {
      return;
    }

    XmlTreeModel.this.schemaValidationErrorDoc();
  }

  /**
   * performs a SchemaValidation via errorDoc.
   *
   * @throws VelnonexException
   *           if we have an exception during setup
   */
  @SuppressWarnings("unchecked")
  private void schemaValidationErrorDoc() throws VelnonexException
  {
    ByteArrayOutputStream errorOutputStream = new ByteArrayOutputStream();
    Document document = branchDocument.getDocument();
    boolean valid = Validator.validate(document, errorOutputStream, compiledSchema);
    if (!valid)
    {
      Document errorDocument = XmlUtil.getDocument(errorOutputStream.toByteArray());
      List<Element> errors = errorDocument.getRootElement().elements();
      for (Element error : errors)
      {
        String xpath = error.attributeValue("errorXpath");
        String message = error.getText();
        Node node =
            XPathUtil.getXPath(document, XPathUtil.getAllNamespaces(document), xpath)
                .selectSingleNode(document);
        // Errors whose XPath matches no node are dropped.
        if (node != null)
        {
          XmlTreeNode treeNode = getTreeNode(node);
          if (treeNode == null)
          {
            treeNode = (XmlTreeNode)this.getRoot();
          }
          errorNodes.add(treeNode);
          String old = treeNode.getError();
          // Each message becomes one list item, wrapped after 70 characters with <br/>. Several
          // errors on one node are joined.
          String formatted = "<li>" + StringUtil.wrapWordAfter(message, 70, "<br/>") + "</li>";
          if (old == null)
          {
            treeNode.setError(formatted);
          }
          else
          {
            treeNode.setError(old + formatted);
          }
        }
      }
    }
  }

  private void clearValidationErrors()
  {
    for (XmlTreeNode errorNode : errorNodes)
    {
      errorNode.setError(null);
    }

    errorNodes.clear();
  }

  /**
   * marks the changes, removals and inserts of the diff in the tree
   * 
   * @param diff
   * @return the changed tree nodes
   */
  @SuppressWarnings("unchecked")
  public List<XmlProcessingTreeNode> setDiff(Element diff)
  {
    // store those elements which we changed
    List<XmlProcessingTreeNode> changedTreeNodes = new ArrayList<XmlProcessingTreeNode>();
    HashMap<String, String> namespaces = new HashMap<String, String>();
    List<Namespace> declared = diff.declaredNamespaces();
    for (Namespace ns : declared)
    {
      namespaces.put(ns.getPrefix(), ns.getURI());
    }
    // Changes, removals and inserts must be handled in this order. Insert positions rely on the
    // age 3 marks set by removals and the age 1 marks of earlier inserts.
    Document document = branchDocument.getDocument();
    // process the three operation types ...
    // change
    List<Element> changedElements = diff.elements("Changed");
    nodeChanged(changedTreeNodes, namespaces, document, changedElements);
    // remove
    List<Element> removedElements = diff.elements("Removed");
    nodeRemove(changedTreeNodes, namespaces, document, removedElements);
    // insert
    List<Element> insertedElements = diff.elements("Inserted");
    nodeInserted(changedTreeNodes, namespaces, document, insertedElements);
    return changedTreeNodes;
  }

  /**
   * @param changedTreeNodes
   * @param namespaces
   * @param document
   * @param insertedElements
   */
  @SuppressWarnings("unchecked")
  private void nodeInserted(List<XmlProcessingTreeNode> changedTreeNodes,
      HashMap<String, String> namespaces, Document document, List<Element> insertedElements)
  {
    for (Element inserted : insertedElements)
    {
      StringBuilder path = new StringBuilder();
      String fullPath = inserted.attributeValue("path");
      // remove last token which is the new path element ....
      List<String> pathArray = StringUtil.splitXPath2(fullPath);
      // a single token is used as it is
      if (pathArray.size() == 1)
      {
        path.append(fullPath);
      }
      else
      {
        // All tokens but the last are joined, each with a leading '/', giving the XPath of the
        // parent of the inserted node.
        for (int i = 0; (i + 1) < pathArray.size(); i++)
        {
          path.append('/').append(pathArray.get(i));
        }
      }
      String xpath = path.toString();
      Node node = XPathUtil.getXPath(document, namespaces, xpath).selectSingleNode(document);
      if (node != null)
      {
        XmlTreeNode parentTreeNode = getTreeNode(node);
        getParentTreeNode(changedTreeNodes, inserted, fullPath, parentTreeNode);
      }
    }
  }

  /**
   * @param changedTreeNodes
   * @param inserted
   * @param fullPath
   * @param parentTreeNode
   */
  @SuppressWarnings("unchecked")
  private void getParentTreeNode(List<XmlProcessingTreeNode> changedTreeNodes, Element inserted,
      String fullPath, XmlTreeNode parentTreeNode)
  {
    if (parentTreeNode != null)
    {
      String[] pathTokens = StringUtil.splitXPath(fullPath);
      Node newXmlNode;
      // check if it is an Attribute
      if ((pathTokens.length > 0) && (pathTokens[pathTokens.length - 1].charAt(0) == '@'))
      {
        // an attribute
        newXmlNode = (Node)inserted.element("Branch").attributes().get(0).clone();
      }
      else
      {
        // an element, if there is one
        newXmlNode = inserted.element("Branch").elements().isEmpty() ? null
            : inserted.element("Branch").elements().get(0).createCopy();
      }
      if (null != newXmlNode)
      {
        XmlTreeNode newTreeNode = (XmlTreeNode)createTreeNode(newXmlNode);
        // Diff inserts are marked transient and added without undo.
        newTreeNode.setTransient(true);
        // A missing index attribute defaults to "0", which gives -1. That is left alone below and
        // appends the node. A non-numeric value throws NumberFormatException.
        int idx = Integer.parseInt(inserted.attributeValue("index", "0")) - 1;
        // change index if inserts were already handled
        idx = getDiffIndexChange(idx, parentTreeNode);
        // handle inserts at the last possible position
        if ((idx < parentTreeNode.getChildCount()) && (idx >= 0))
        {
          insertNodeInto(newTreeNode, parentTreeNode, idx);
        }
        else
        {
          insertNodeInto(newTreeNode, parentTreeNode, parentTreeNode.getChildCount());
        }
        setBranchAge(newTreeNode, 1);
        newXmlNode.detach();
        // get the changed parent
        changedTreeNodes.add(parentTreeNode);
      }
    }
  }

  /**
   * @param changedTreeNodes
   * @param namespaces
   * @param document
   * @param removedElements
   */
  @SuppressWarnings("unchecked")
  private void nodeRemove(List<XmlProcessingTreeNode> changedTreeNodes,
      HashMap<String, String> namespaces, Document document, List<Element> removedElements)
  {
    for (Element removed : removedElements)
    {
      String xpath = removed.attributeValue("path");
      Node node = XPathUtil.getXPath(document, namespaces, xpath).selectSingleNode(document);
      if (node != null)
      {
        XmlTreeNode treeNode = getTreeNode(node);
        if (treeNode != null)
        {
          // Removed nodes are not detached. The whole branch is marked with age 3 and stays
          // visible.
          setBranchAge(treeNode, 3);
          nodeChanged(treeNode);
          changedTreeNodes.add(treeNode);
        }
      }
    }
  }

  /**
   * shows the 'from' and 'to' values of each change in the changed node
   * 
   * @param changedTreeNodes
   * @param namespaces
   * @param document
   * @param changedElements
   */
  @SuppressWarnings("unchecked")
  private void nodeChanged(List<XmlProcessingTreeNode> changedTreeNodes,
      HashMap<String, String> namespaces, Document document, List<Element> changedElements)
  {
    for (Element changed : changedElements)
    {
      String xpath = changed.attributeValue("path");
      // paths without an attribute address the text of the element
      if (xpath.indexOf('@') <= 0)
      {
        xpath = xpath + "/" + "text()";
      }
      Node node = XPathUtil.getXPath(document, namespaces, xpath).selectSingleNode(document);
      if (node != null)
      {
        XmlTreeNode treeNode = getTreeNode(node);
        if (treeNode != null)
        {
          // The diff result is written into the document itself: the node text is replaced by
          // "from >> to", and attribute values are quoted as "'from' >> 'to'".
          setBranchAge(treeNode, 2);
          if (treeNode.getXmlNode().getNodeType() == Node.ATTRIBUTE_NODE)
          {
            treeNode.getXmlNode().setText(
                "'" + changed.attributeValue("from") + "' >> '" + changed.attributeValue("to")
                    + "'");
          }
          else
          {
            treeNode.getXmlNode().setText(
                changed.attributeValue("from") + " >> " + changed.attributeValue("to"));
          }
          nodeChanged(treeNode);
          changedTreeNodes.add(treeNode);
        }
      }
    }
  }

  private int getDiffIndexChange(int idx, XmlTreeNode treeNode)
  {
    if (idx >= 0)
    {
      int size = treeNode.getChildCount();
      // Diff indices count only element children, so each non-element child before the target
      // (attribute, namespace or text rows) moves the index up by one. The bound is re-read on
      // every pass, so the scan widens as idx grows. Example: idx 2 with children [attribute,
      // element, element] gives 3.
      for (int i = 0; (i < idx) && (size > i); i++)
      {
        XmlTreeNode child = (XmlTreeNode)treeNode.getChildAt(i);
        if (child.getXmlNode().getNodeType() != Node.ELEMENT_NODE)
        {
          idx++;
        }
        // removed nodes stay in the tree and shift the index up,
        // already inserted nodes shift it down
        else if (child.getAge() == 3)
        {
          idx++;
        }
        else if (child.getAge() == 1)
        {
          idx--;
        }
      }
    }
    return idx;
  }

  interface XmlTreeModelSelectionListener
  {
    public void selectionChange(XmlProcessingTreeNode node);
  }
}
