/*
 * Edits one dom4j qualifier-list element: a name field writes its "id" attribute and a description
 * field writes its "name" attribute on every key release, while a QualifierListTable shows the
 * list's entries. When a QualifierTree is supplied, each write fires a view update for the tree's
 * selected node so its display follows the edit. setData either rebuilds the whole panel through
 * init and loads the element, or, for null, replaces everything with a read-only message. saveData
 * saves the table first, then writes both fields back to the element.
 */
package com.velnonex.ibis.configuration.ruleeditor.qualifier;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import org.dom4j.Element;
import org.dom4j.Node;

public class QualifierEditorPanel extends JPanel {

    private QualifierListTable _table = null;

    private IBISJTextField _name = null;

    private IBISJTextField _description = null;

    /**
     * The element being edited; null after setData(null), in which case the key listeners and
     * saveData skip all attribute writes. It is cast to Element, so it must be an element node.
     */
    private Node qList = null;

    /**
     * Null when built with the no-argument constructor, which turns off all tree refreshes.
     */
    private QualifierTree _qualifierTree = null;

    private JPanel _propPanel = null;

    public QualifierEditorPanel() {
        this.init();
    }

    /**
     * init runs before the tree is stored, but the listeners read the field only when a key is
     * released, so they see it.
     */
    public QualifierEditorPanel(QualifierTree qualifierTree) {
        this.init();
        this._qualifierTree = qualifierTree;
    }

    /**
     * Creates new table, fields and property panel on every call; setData calls it again,
     * replacing the earlier instances held in the fields.
     */
    protected void init() {
        this.setLayout(new BorderLayout());
        this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        this._table = new QualifierListTable();

        //create edit fields
        this._name = IBISComponentFactory.createTextField().withName("Name");
        // Writing on key release keeps the element current without waiting for saveData.
        this._name.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                if (qList != null) {
                    ((Element) qList).addAttribute("id", _name.getText());
                    if (_qualifierTree != null && _qualifierTree.getSelectedNode() != null) {
                        ((QualifierTreeModel) _qualifierTree.getModel()).fireViewUpdate(_qualifierTree.getSelectedNode());
                    }
                }
            }
        });
        this._description = IBISComponentFactory.createTextField().withName("Description");
        this._description.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if (qList != null) {
                    ((Element) qList).addAttribute("name", _description.getText());
                    if (_qualifierTree != null && _qualifierTree.getSelectedNode() != null) {
                        ((QualifierTreeModel) _qualifierTree.getModel()).fireViewUpdate(_qualifierTree.getSelectedNode());
                    }
                }
            }
        });
        JLabel _nameLabel = new JLabel(BasePanel.getLangString("EDIQualifierListName") + ":");
        JLabel _descriptionLabel = new JLabel(BasePanel.getLangString("EDIQualifierDescription") + ":");
        this._propPanel = new JPanel();
        // PropertyLayout receives label, field, label, field in that order, pairing each label
        // with the field added after it.
        this._propPanel.setLayout(new PropertyLayout(5, 5));
        this._propPanel.setBorder(new EmptyBorder(0, 0, 5, 0));
        this._propPanel.add(_nameLabel);
        this._propPanel.add(_name);
        this._propPanel.add(_descriptionLabel);
        this._propPanel.add(_description);

        //add to gui
        this.add(this._propPanel, BorderLayout.NORTH);
        this.add(this._table.getPanel(), BorderLayout.CENTER);
    }

    public QualifierListTable getQualifierListTable() {
        return this._table;
    }

    /**
     * The table is saved even when qList is null; only the attribute writes and the tree refresh
     * depend on it.
     */
    public void saveData() {
        this._table.save();
        if (this.qList != null) {
            ((Element) this.qList).addAttribute("id", this._name.getText());
            ((Element) this.qList).addAttribute("name", this._description.getText());
            if (this._qualifierTree != null && this._qualifierTree.getSelectedNode() != null) {
                ((QualifierTreeModel) this._qualifierTree.getModel()).fireViewUpdate(this._qualifierTree.getSelectedNode());
            }
        }
    }

    public void setData(Node qualifierList) {
        this.qList = qualifierList;
        if (qualifierList == null) {
            // The old components are removed but the fields still reference them; with qList null
            // their listeners do nothing.
            removeAll();
            this.setLayout(new BorderLayout());
            this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            final JTextArea msgArea = new JTextArea();
            msgArea.setBackground(this.getBackground());
            msgArea.setText(BasePanel.getLangString("EDIQualifier_RootNodeMessage"));
            msgArea.setLineWrap(true);
            msgArea.setWrapStyleWord(true);
            msgArea.setEditable(false);
            this.add(msgArea);

            this.validate();
            this.repaint();
        }
        else {
            // Rebuilding through init is needed because a prior null call removed the property
            // panel and table from this panel.
            removeAll();
            this.init();
            this._name.setText(((Element) qualifierList).attributeValue("id"));
            this._name.setEnabled(true);
            this._description.setText(((Element) qualifierList).attributeValue("name"));
            this._description.setEnabled(true);
            this._propPanel.setVisible(true);
            // The table loads the entries from the same element whose attributes the fields edit.
            this._table.setData(qualifierList);
            this.validate();
            this.repaint();
        }
    }
}
