/*
 * Maps each visible row of the renderer's JTree to three columns. The input column shows and edits
 * an XSL command's xpath or href attribute, or otherwise the node's text. The assign column shows
 * ">", "=" or "." markers, and the output column hands back the tree renderer itself. The
 * constructor compiles the XSLT 3.0 schema from a resource beside XsltCommands and gives it to the
 * XsltTreeModel. Input edits post an undo entry when undo support has been set. insertCommand
 * wraps its structural moves in one undoable transaction.
 */
package com.velnonex.ibis.configuration.utils.istreetable;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlNodeEditUndoableEdit;
import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeNode;
import com.velnonex.ibis.configuration.utils.xmltree.XsltTreeModel;
import com.velnonex.ibis.configuration.xslt.XsltCommands;
import com.velnonex.ibis.configuration.xslt.XsltUtil;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.Validator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JTree;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoableEditSupport;
import javax.xml.validation.Schema;

import org.dom4j.Attribute;
import org.dom4j.CDATA;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.xml.sax.SAXException;

/**
 *
 * this class is a TreeTableModel for an XSLT TreeTable
 * it extends ISTreeTableModel by adding the capability to display XSL-commands with their
 * xpath-attribute in the inputcolumn and to display an assignment marker
 * in the (corresponding) assigncolumn
 *
 *
 */
public class ISXslTreeTableModel extends ISTreeTableModel
{
    static final int COLUMN_COUNT = 3;

    /*
     * column-constants
     */
    public static final int INPUT_COLUMN = 0;
    public static final int ASSIGN_COLUMN = 1;
    public static final int OUTPUT_COLUMN = 2;

    /**
     * The assign column has an empty header. Any index outside 0 to 2 makes getColumnName throw.
     */
    protected String[] COLUMN_NAMES = { BasePanel.getLangString("XMLSource"), "", BasePanel.getLangString("XMLTarget") };

    protected XsltTreeModel _model;

    /**
     * While this is null, setValueAt posts no undo edits.
     */
    protected UndoableEditSupport _undoSupport = null;

    /**
     * This is an instance field, so the null check in the constructor always passes and every
     * model compiles its own schema.
     */
    private Schema xslt3Schema;

    /**
     * Creates a new ISXslTreeTableModel.
     *
     * @param tree ISXmlTreeAsRenderer
     *
     */
    public ISXslTreeTableModel(ISXmlTreeAsRenderer tree)
    {
        super(tree);
        _model = (XsltTreeModel) tree.getTreeModel();

        if (xslt3Schema == null) {
            InputStream inputStream = XsltCommands.class.getResourceAsStream("schema-for-xslt30.xsd");
            ArrayList<InputStream> streams = new ArrayList<>();
            streams.add(inputStream);

            try {
                // A schema that cannot be compiled makes construction fail with a RuntimeException
                // that wraps the SAXException.
                xslt3Schema = Validator.compileW3CXMLSchema(streams).getSchema();
            } catch (SAXException e) {
                throw new RuntimeException(e);
            }
        }

        _model.setSchema(xslt3Schema);
    }

    public int getRowCount() {
        // The row count follows the tree's visible rows, so expanding or collapsing a node changes
        // the table's row count.
        return _treeRenderer.getTree().getRowCount();
    }

    public int getColumnCount() {
        return COLUMN_COUNT;
    }

    public synchronized static boolean shouldValuesAsRows(Element element) {

        boolean result = false;

        // Mixed content, or any direct CDATA child, puts the values on their own rows. So does an
        // XSL command that takes an xpath attribute, and so does xsl:import or xsl:include.
        if (element.hasMixedContent() || (getFirstCDATAChild(element) != null)) {
            result = true;
        } else if (XsltUtil.isXslNamespace(element) && XsltCommands.hasCommandAnXPathAttribute(element.getName())) {
            result = true;
        } else if (XsltUtil.isXslNamespace(element) && (element.getName().equals("import")||element.getName().equals("include")) ) {
            result = true;
        }

        return result;

    }


    private synchronized static CDATA getFirstCDATAChild(Element element) {
        // Only direct children are scanned. The first CDATA section is returned, or null when
        // there is none.
        for (Iterator i = element.nodeIterator(); i.hasNext(); ) {
            Node node = (Node) i.next();
            if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
                return (CDATA) node;
            }

        }

        return null;
    }


    /**
     * return decorated values for a command
     * the order of the return-value depends on the column:
     * INPUT: the xpath-expr of a command
     * ASS: the assignment marker of the node
     * OUTPUT: the Tree (with translated xslt-expressions)
     *
     * @param row int
     * @param col int
     * @return Object
     *
     */
    public Object getValueAt(int row, int col)
    {
            Object result = null;

            XmlTreeNode treeNode;

            /*
             * get the treenode for the specified row
             */
            treeNode = (XmlTreeNode) _treeRenderer.getTree().getPathForRow(row).getLastPathComponent();

            Node xmlNode = treeNode.getXmlNode();

            int xmlNodeType = xmlNode.getNodeType();

            /*
             * get the value for the specified col for the treenode
             */
            if (col == INPUT_COLUMN) {
                    //get the xpath-expr of a xsl-command
                    if (xmlNodeType == Node.ELEMENT_NODE) {
                        Element xmlElement = (Element) xmlNode;

                        if (shouldValuesAsRows(xmlElement)) {
                            // The xpath attribute wins. Only when it is absent is href shown, and
                            // if neither exists the cell is null.
                            Attribute xpath = _model.getXPathAttribute(xmlElement, false);
                            if (xpath != null) { // is a command (apply-templates e.g.) with xpath attribute
                                result = xpath.getText();
                            } else {    // is a command (include e.g.) that has values in own attributes
                                Attribute href = _model.getHrefAttribute(xmlElement, false);
                                if (href != null) {
                                    result = href.getText();
                                }
                            }
                        } else if (treeNode.isValuesAsRows() || treeNode.getXmlChildCount() != 0) {
                            // Elements whose values are shown as rows, or that have XML children,
                            // leave the input cell empty.
                            result = null;
                        } else {
                            // Returning the node itself rather than a string tells the cell
                            // renderer to draw a multiline box. For example, "a\nb" returns the
                            // node, while "\n a \n" trims to "a" and is returned as text.
                            if (isMultiLineText(xmlElement.getText())) {
                                result = xmlNode;  // let TreeTableCellRenderer handle multiline text box
                            } else {
                                result = xmlElement.getText();
                            }
                        }

                    } else if (xmlNodeType == Node.CDATA_SECTION_NODE) { // Multiline CDATA section
                        // Reading a CDATA row has a side effect: it marks the tree node as
                        // values-as-rows.
                        treeNode.setValuesAsRows(true);
                        result = xmlNode;  // let TreeTableCellRenderer handle it
                    } else if ((xmlNodeType == Node.TEXT_NODE || xmlNodeType == Node.COMMENT_NODE) && isMultiLineText(xmlNode.getText())) {
                        result = xmlNode;  // let TreeTableCellRenderer handle multiline text box
                    } else {
                        result = xmlNode.getText(); // everything else is just plain text
                    }
            } else if (col == ASSIGN_COLUMN) {
                if (xmlNodeType == Node.ELEMENT_NODE) {//an command: > if it has an xpath-attribute, = if it has a value
                    Element xmlElement = (Element) xmlNode;

                    // ">" means the element has an xpath attribute. "=" means it has non-blank
                    // trimmed text and is not in values-as-rows mode. Otherwise the cell is null.
                    if (_model.getXPathAttribute(xmlElement, false) != null) {
                        result = ">";
                    } else if (xmlElement.getTextTrim().length() > 0 && !treeNode.isValuesAsRows()) {
                        result = "=";
                    }
                } else {
                    String text = xmlNode.getText();
                    // Non-element nodes always end with ".". When StringUtil.isSet accepts the
                    // text, the marker becomes "=.", so an attribute with value "x" shows "=." and
                    // an empty one shows ".".
                    if (StringUtil.isSet(text)) {
                        result = "=";
                    }
                    if (result == null) {
                        result = ".";
                    } else {
                        result = (String) result + ".";
                    }
                }
            } else {
                // The output column returns the renderer itself, which matches the JTree class
                // reported by getColumnClass.
                result = _treeRenderer;
            }

        return result;
    }
    
    public static boolean isMultiLineText(String text) {
        // Trimming first means that leading or trailing line breaks alone do not make text
        // multiline. Null is never multiline.
        return (text != null) && (text.trim().contains("\n"));
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        TreePath path = _treeRenderer.getTree().getPathForRow(rowIndex);
        // A row with no tree path, such as one outside the visible range, falls back to the base
        // class.
        if (path != null) {
            setValueAt(aValue, path.getLastPathComponent(), rowIndex, columnIndex);
        } else {
            super.setValueAt(aValue, rowIndex, columnIndex);
        }
    }

    /**
     *
     * @param col int
     * @return String
     *
     */
    public String getColumnName(int col)
    {
        return COLUMN_NAMES[col];
    }

    public Class getColumnClass(int c)
    {
        if (c == OUTPUT_COLUMN) {
            return JTree.class;
        } else {
            return String.class;
        }
    }

    public boolean isCellEditable(int row, int col)
    {
        // The assign column is never editable. The input column follows the tree's editable flag,
        // and the output column is always reported editable.
        if (col == ASSIGN_COLUMN) {
            return false;
        } else if (col == INPUT_COLUMN) {
            return _treeRenderer.getTree().isEditable();
        }
        return true;
    }

    public void setUndoSupport(UndoableEditSupport undoSupport) {
        _undoSupport = undoSupport;
    }

    private void inputColumnOnElement(XmlTreeNode xsltTreeNode, Element element, String value)
    {
        // On an XSL element, a non-empty value replaces the xpath text and an empty value removes
        // the attribute. xsl:import and xsl:include apply the same rule to href. Every other
        // element has its text changed.
        Attribute xpath = _model.getXPathAttribute(element, true);
        if ((xpath != null) && (XsltUtil.isXslNamespace(element))) {
            if (value.length() > 0) { //setting
                xpath.setText(value);
            } else {
                element.remove(xpath);
            }
        } else if (XsltUtil.isXslNamespace(element) && (element.getName().equals("import") || element.getName().equals("include"))) {
            Attribute href = _model.getHrefAttribute(element, true);
            if (value.length() > 0) { //setting
                href.setText(value);
            } else {
                element.remove(href);
            }
        } else {
            // handles everything that needs to be values as row
            _model.changeTextOfNode(xsltTreeNode, value.toString());
        }
    }

    public void setValueAt(Object aValue, Object node, int row, int column)
    {
        XmlTreeNode xsltTreeNode = (XmlTreeNode) node;

        // The node is recorded as edited for any column, before any value change.
        _model.addNodeAgeEdited(xsltTreeNode);

        Node xmlNode = xsltTreeNode.getXmlNode();
        int nodeType = xmlNode.getNodeType();

        if (column == INPUT_COLUMN) {
            //save the state of the edit for undo
            if (_undoSupport != null) {
                // The undo edit is created before the node changes.
                _undoSupport.postEdit(new XmlNodeEditUndoableEdit(xsltTreeNode, _model));
            }

            //set the new value
            if ((nodeType == Node.ATTRIBUTE_NODE) || (nodeType == Node.TEXT_NODE) || (nodeType == Node.COMMENT_NODE) || (nodeType == Node.PROCESSING_INSTRUCTION_NODE)) {
                _model.changeTextOfNode(xsltTreeNode, aValue.toString());
            } else if (nodeType == Node.ELEMENT_NODE) {
                inputColumnOnElement(xsltTreeNode, (Element) xmlNode, aValue.toString());
            } else if (nodeType == Node.NAMESPACE_NODE) {
                // The namespace keeps its prefix and takes the typed text as its new URI. The
                // parent element is updated, and the tree node is repointed at the returned
                // Namespace.
                String typedPrefix = ((Namespace) xmlNode).getPrefix();
                String typedURI = aValue.toString();
                Element parent = (Element) ((XmlProcessingTreeNode) xsltTreeNode.getParent()).getXmlNode();
                Namespace ns = XmlUtil.changeNamespace(parent, (Namespace) xmlNode, typedPrefix, typedURI);
                xsltTreeNode.setXmlNode(ns);
            }
        }

        //update the edited node
        _model.nodeChanged(xsltTreeNode);
    }

    public XmlProcessingTreeNode insertCommand(XmlProcessingTreeNode dataNode, Element command,
                                               boolean before)
    {
        // Everything up to stopUndoableTransaction is grouped, so one undo reverses the whole
        // insertion.
        _model.startUndoableTransaction();

        XmlProcessingTreeNode changedTreeNode;
        if (before) {
            // In "before" mode the command wraps dataNode, which therefore needs a parent. The
            // command takes dataNode's index, dataNode is detached and then reinserted as the
            // first child of the command's last element in document order. For example, with a
            // command of xsl:if containing xsl:copy, dataNode ends up inside xsl:copy.
            XmlProcessingTreeNode parent = (XmlProcessingTreeNode) dataNode.getParent();
            changedTreeNode = _model.createTreeNode(command);

            int parentInserted = parent.getIndex(dataNode);
            _model.insertNodeIntoWithUndo(changedTreeNode, parent, parentInserted);
            _model.removeNodeFromParentWithUndo(dataNode);

            XmlProcessingTreeNode treeNode = _model.getTreeNode(changedTreeNode.getXmlNode().selectSingleNode("descendant-or-self::*[last()]"));
            _model.insertNodeIntoWithUndo(dataNode, treeNode, 0);
        } else {
            // Otherwise the command becomes dataNode's last child.
            changedTreeNode = _model.createTreeNode(command);
            // insert at last child
            _model.insertNodeIntoWithUndo(changedTreeNode, dataNode, dataNode.getChildCount());
        }

        _model.stopUndoableTransaction();

        return changedTreeNode;
    }
}
