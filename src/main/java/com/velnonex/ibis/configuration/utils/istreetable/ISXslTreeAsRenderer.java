/*
 * Renders the rows of an XSLT document for a tree table. It keeps an XslMetalTreeUI installed and
 * expands the root after new data is loaded. Before each paint it tells the XslTreeCellRenderer
 * whether the row being painted belongs to the XSLT namespace. Multiline editing reuses one
 * dialog. The dialog is filled with the element's xpath attribute value or else the node's text,
 * and gets Lua or JavaScript highlighting. If the dialog is not cancelled and editing is allowed,
 * the text is written back through the tree table's input column or by replacing the node's text
 * children.
 */
package com.velnonex.ibis.configuration.utils.istreetable;

import com.velnonex.ibis.configuration.ui.DialogBounds;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.MultilineEditOption;
import com.velnonex.ibis.configuration.utils.options.XsltMapperOptions;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelDialog;
import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeModel;
import com.velnonex.ibis.configuration.utils.xmltree.XslMetalTreeUI;
import com.velnonex.ibis.configuration.utils.xmltree.XslTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.xmltree.XsltTreeModel;
import com.velnonex.ibis.configuration.utils.xmltree.XsltTreeNode;
import com.velnonex.ibis.configuration.xslt.XsltUtil;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.util.List;
import java.util.Objects;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.TreeUI;
import javax.swing.tree.TreePath;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.tree.DefaultAttribute;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;

public class ISXslTreeAsRenderer extends ISXmlTreeAsRenderer
{
    public ISXslTreeAsRenderer(XmlTreeModel model) {
        super(model);
        setUI(new XslMetalTreeUI());
        updateUI();
    }

    /**
     * The argument is ignored and a new XslMetalTreeUI is installed every time, so no caller of
     * setUI, including the constructor, can replace the XSL tree UI.
     */
    public void setUI(TreeUI ui) {
        super.setUI(new XslMetalTreeUI());
        updateUI();
    }

    @Override
    protected void setDefaultCellRenderer() {
        // The renderer is kept in the xmlTreeCellRenderer field so that paint can later switch its
        // XSLT flag for each row.
        xmlTreeCellRenderer = new XslTreeCellRenderer(WorkSpace.getColorProperty(XsltMapperOptions.CommandColor));
        setCellRenderer(xmlTreeCellRenderer);
    }

    @Override
    public void setData(Object data, String mimeType) {
        super.setData(data, mimeType);
        // Row 0 is the root, so after every load its first level of children is visible.
        expandRow(0);
    }

    @Override
    protected int getColumnToEdit(TreePath path) {
        Node node = ((XsltTreeNode) path.getLastPathComponent()).getXmlNode();
        int nodeType = node.getNodeType();

        // Text, comment and CDATA nodes always edit in column 0. Every other node type uses the
        // base class choice. The cast requires the last path component to be an XsltTreeNode.
        if (nodeType == Node.TEXT_NODE || nodeType == Node.COMMENT_NODE || nodeType == Node.CDATA_SECTION_NODE) {
            return 0;
        }

        return super.getColumnToEdit(path);
    }

    /**
     * An element counts as XSLT when its namespace URI is the XSL Transform URI. An attribute or
     * namespace node takes the answer from its parent tree node's element, so the match attribute
     * of xsl:template is true. Any other node type, and an attribute without a parent, gives
     * false.
     */
    private boolean isXslt(XmlProcessingTreeNode treeNode)
    {
        Node node = treeNode.getXmlNode();
        int nodeType = node.getNodeType();

        if (nodeType == Node.ELEMENT_NODE) {
            return ((Element) node).getNamespaceURI().equals("http://www.w3.org/1999/XSL/Transform");
        } else if (nodeType == Node.ATTRIBUTE_NODE || nodeType == Node.NAMESPACE_NODE) {
            XmlProcessingTreeNode parent = (XmlProcessingTreeNode) treeNode.getParent();
            if (parent != null) {
                node = parent.getXmlNode();
                return node.getNodeType() == Node.ELEMENT_NODE &&
                    ((Element) node).getNamespaceURI().equals("http://www.w3.org/1999/XSL/Transform");
            }
        }

        return false;
    }

    @Override
    protected void multilineViewEdit(boolean isReadOnly) {
            // This requires a selection: requireNonNull throws when nothing is selected. The
            // dialog is anchored to a screen point and defaults to 400 by 300 when no bounds are
            // stored.
            Node node = ((XmlProcessingTreeNode) Objects.requireNonNull(getSelectionPath()).getLastPathComponent()).getXmlNode();
            Point p = getParentLocationPoint();
            DialogBounds _dialogBounds = new DialogBounds(MultilineEditOption.Bounds);
            Point l = _dialogBounds.getLocation(p.x, p.y);
            Dimension d = _dialogBounds.getSize(400, 300);

            Attribute xPath = getXPath(node);
            // The dialog is created once and then only moved and refilled on later calls, so its
            // state carries over between edits.
            if (multilineDialog == null) {
                multilineDialog = new XmlPanelDialog(l, d, (xPath != null) ? xPath.getValue() : node.getText(), false, false);
            } else {
                multilineDialog.setLocation(l);
                multilineDialog.setText((xPath != null) ? xPath.getValue() : node.getText());
            }

            // The title and read-only state are applied before the dialog is shown, because the
            // code below only continues after setVisible returns.
            setDialogTitlesAndReadOnly(isReadOnly);

            setSyntaxHighlightingOnMultilineDialog(node);

            multilineDialog.setVisible(true);
            ComponentUtils.requestFocusForComponentAndParentWindow(getParent());
            // The dialog's final location and size are handed back to the same DialogBounds so
            // that the next call starts from them.
            _dialogBounds.keepFrom(multilineDialog);

            if (!multilineDialog.isCanceled() && !isReadOnly) {
                setTableValues(xPath);
            }
    }

    private void setTableValues(Attribute xPath)
    {
        // When the element has an xpath attribute, the text goes into column 0 of the selected
        // row, so the table model's setValueAt updates that attribute. Otherwise the element's own
        // text is changed.
        if (xPath != null) {
            getTreeTable().setValueAt(multilineDialog.getText(), getTreeTable().getSelectedRow(), 0);
        } else {
            XmlProcessingTreeNode treeNode = (XmlProcessingTreeNode) Objects.requireNonNull(getSelectionPath()).getLastPathComponent();
            List<XmlProcessingTreeNode> textNodes = ((XsltTreeModel) getTreeModel()).getTextChilds(treeNode);
            // All existing text children are removed and one new text node with the dialog text is
            // appended as the last child. With no text children, the model changes the node's text
            // directly.
            if (!textNodes.isEmpty()) {
                for (XmlProcessingTreeNode textNode: textNodes) {
                    getTreeModel().removeNodeFromParent(textNode);
                }

                getTreeModel().insertNodeIntoWithUndo(getTreeModel().createTreeNode(DocumentHelper.createText(multilineDialog.getText())),
                    treeNode, treeNode.getChildCount());
            } else {
                getTreeModel().changeTextOfNode(treeNode, multilineDialog.getText());
            }
        }
    }

    private Attribute getXPath(Node node)
    {
        Attribute xPath;
        // Only elements can carry an xpath attribute, so every other node type yields null.
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            xPath = XsltUtil.getXPathAttribute((Element) node);
        } else {
            xPath = null;
        }
        return xPath;
    }

    private Point getParentLocationPoint() {
        Point p;
        // When the tree sits in a viewport whose parent is a JScrollPane, the scroll pane's screen
        // position is used. The dialog then anchors to the visible area rather than to the tree's
        // scrolled origin.
        if ((this.getParent() != null) && (this.getParent().getParent() != null) && (this.getParent().getParent() instanceof JScrollPane)) {
            p = this.getParent().getParent().getLocationOnScreen();
        } else {
            p = this.getLocation();
            SwingUtilities.convertPointToScreen(p, this);
        }
        return p;
    }

    /**
     * Lua style is the default. JavaScript is used under a "Script" parent whose language
     * attribute is absent or "javascript" (trimmed, any case), and for attributes named "event" or
     * starting with "on". A node without a parent is never under a "Script" parent.
     */
    private void setSyntaxHighlightingOnMultilineDialog(Node node)
    {
        // Lua is set first on every call so that a JavaScript style left by an earlier node never
        // carries over. The "on"/"event" name rule applies only to DefaultAttribute instances.
        multilineDialog.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_LUA);
        if ((node.getParent() != null && node.getParent().getName().equals("Script") && ((node.getParent().attribute("language") == null) || (node.getParent().attribute("language").getValue().trim().equalsIgnoreCase("javascript")))) ||
            (node instanceof DefaultAttribute && (node.getName().startsWith("on") || node.getName().equals("event")))) {
            multilineDialog.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT);
        }
    }

    public void paint(Graphics g) {
        // rowToPaint is an inherited field, and its path must exist. The XSLT flag is set before
        // super.paint so that the renderer draws that row knowing whether it is an XSL node.
        boolean isXslt = isXslt((XmlProcessingTreeNode) getPathForRow(rowToPaint).getLastPathComponent());
        if (xmlTreeCellRenderer instanceof XslTreeCellRenderer) {
            ((XslTreeCellRenderer) xmlTreeCellRenderer).setXslt(isXslt);
        }
        super.paint(g);
    }
}
