/*
 * An editor for xpath cells in the XSL tree table. It shows a single-line, syntax-highlighted text
 * area in a scroll pane, with a refactoring icon to the left. Editing loads the table's current
 * cell value. Enter, up or down ends the edit and Escape cancels it, while a mouse starts editing
 * only with a double click. Tree nodes dropped onto the text area are inserted as an xpath at the
 * caret. The drag listener keeps a text buffer that dragEnter creates and drop or dragExit use.
 */
package com.velnonex.ibis.configuration.utils.istreetable;

import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.editor.RSyntaxTextAreaLayouter;
import com.velnonex.ibis.configuration.utils.xmltree.XmlNodeTransferable;
import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;
import com.velnonex.ibis.configuration.utils.xpath.NamespaceContainer;
import com.velnonex.ibis.configuration.utils.xpath.XPathTextAreaWithDropSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellEditor;

import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.ConfigurableCaret;

public class XPathTableCellEditor extends AbstractCellEditor implements TableCellEditor {

    protected XPathTextAreaWithDropSupport _rendererComponent;
    
    protected JPanel _panel;
    
    protected ISXslTreeTable _treeTable;
    
    protected JScrollPane _scrollPane;
    
    public XPathTableCellEditor(ISXslTreeTable treeTable, Font f, Color fore, Color back, final Color treeSelectionBackground) {
        super();
        
        _treeTable = treeTable;
        
        // The panel is the component the table receives, so focus requests on it are forwarded to
        // the text area.
        _panel = new JPanel(){
          
            public void requestFocus() {
                _rendererComponent.requestFocus();
            }
            
        };
        _panel.setOpaque(true);

        // The namespace container only holds a map, which starts empty and is replaced wholesale
        // by setNamespaces.
        _rendererComponent = new XPathTextAreaWithDropSupport(new NamespaceContainer() {
            
            Map<String,String> namespaces = new HashMap<String, String>();
        
            public void setNamespaces(Map<String, String> namespaces) {
                this.namespaces = namespaces;
            }
        
            public Map<String, String> getNamespaces() {
                return this.namespaces;
            }
        
        }, null);
        
        DropTargetListener dropTargetListener = new DropTargetAdapter() {
            
            // The buffer exists from dragEnter to dragExit. drop and dragOver read it, so they
            // rely on dragEnter having run first.
            StringBuilder buffer;
        
            public void drop(DropTargetDropEvent dtde) {
        
                String dropPrefix = XmlNodeTransferable.getPrefix(dtde.getTransferable());
                try {

                    XmlProcessingTreeNode treeNode = (XmlProcessingTreeNode) dtde.getTransferable().getTransferData(XmlNodeTransferable.getSerializedDataFlavor());
                    String path = null;
                    if (treeNode != null) {
                        // A copy drop inserts the node's absolute path after the transfer's
                        // prefix. Any other action asks the tree table for a path from the dropped
                        // node to the currently selected node's XML node.
                        if (dtde.getDropAction() == DnDConstants.ACTION_COPY) {
                            path = dropPrefix + treeNode.getXmlNode().getPath();
                        } else {
                            path = _treeTable.transformerXPathSearch(treeNode.getXmlNode(), _treeTable.getXmlTree().getSelectedNode().getXmlNode(), false);
                        }
        
                        // The path goes into the buffer at the caret, and the whole buffer then
                        // replaces the text.
                        buffer.insert(_rendererComponent.getCaretPosition(), path);
        
                        _rendererComponent.setText(buffer.toString());
                    }
        
                } catch (Throwable t) {
                    // Any failure rejects the drop, including a missing transfer flavor, a missing
                    // buffer or no selected node; dropComplete(true) is still called after that.
                    dtde.rejectDrop();
                }
                dtde.dropComplete(true);
            }
        
            public void dragEnter(DropTargetDragEvent dtde) {
                buffer = new StringBuilder(_rendererComponent.getText());
            }
        
            // The caret follows the pointer. i advances until the pixel width of the first i
            // characters reaches the pointer's x. With 7px glyphs and x=20, the widths 7, 14 and
            // 21 are tried and the caret lands at 3. Past the end of the text, i exceeds the
            // length and the caret is left unchanged.
            public void dragOver(DropTargetDragEvent dtde) {
                FontMetrics m = _rendererComponent.getGraphics().getFontMetrics();
                int i = 0;
                for (int x = 0; x < dtde.getLocation().x && i <= buffer.length(); i++) {
                    x = m.stringWidth(buffer.subSequence(0, Math.min(i + 1, buffer.length())).toString());
                }
                _rendererComponent.requestFocus();
        
                if (i <= buffer.length()) {
                    _rendererComponent.setCaretPosition(i);
                }
            }
        
            public void dragExit(DropTargetEvent dte) {
                buffer = null;
            }
        
        };
        // Both copy and move drags are accepted, and the action decides which path form drop
        // inserts.
        _rendererComponent.setDropTarget(new DropTarget(_rendererComponent, DnDConstants.ACTION_COPY_OR_MOVE, dropTargetListener));

        // No wrapping, together with both scroll bars disabled below, keeps the editor at a single
        // visible line.
        _rendererComponent.setLineWrap(false);
        _rendererComponent.setAlignmentY(0.5f);
        _rendererComponent.setAutoscrolls(false);

        new RSyntaxTextAreaLayouter(_rendererComponent).initLayout();
        
        _rendererComponent.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_LUA);
        
        _rendererComponent.setHighlightCurrentLine(false);
        _rendererComponent.setOpaque(false);
        _rendererComponent.setBorder(BorderFactory.createEmptyBorder());
        _rendererComponent.setMarkOccurrences(false);

        _rendererComponent.setFont(f);
        _rendererComponent.setForeground(fore);

        // Enter and Escape are consumed so that the text area never receives them. Up and down
        // stop editing without consuming the key, so the key continues to later handling.
        _rendererComponent.addKeyListener(new KeyAdapter() {
            
            public void keyPressed(KeyEvent e) {
                if ( e.getKeyCode() == KeyEvent.VK_ENTER ) {
                    XPathTableCellEditor.this.stopCellEditing();
                    e.consume();
                } else if ( e.getKeyCode() == KeyEvent.VK_ESCAPE ) {
                    XPathTableCellEditor.this.cancelCellEditing();
                    e.consume();
                } else if (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN) {
                    XPathTableCellEditor.this.stopCellEditing();
                }
            }
            
        });

        // Any exception thrown while placing the caret from a mouse event is discarded so that the
        // click cannot break the edit.
        _rendererComponent.setCaret(new ConfigurableCaret() {
            
            protected void positionCaret(MouseEvent e) {
                try {
                    super.positionCaret(e);
                } catch (Throwable t) {
                    // swallow
                }
            }
            
        });

        _panel.setLayout(new BorderLayout());


        _scrollPane = new JScrollPane(_rendererComponent);

        _scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        _scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);

        _panel.add(_scrollPane, BorderLayout.CENTER);

        JLabel icon = new JLabel();
        icon.setBorder(BorderFactory.createEmptyBorder(0,1,0,3));
        icon.setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/refactoring_16.png"));

        _panel.add(icon, BorderLayout.WEST);

    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        
        // The value argument is ignored and the cell is read back from the table. Null shows as
        // empty text.
        setValue(table.getValueAt(row, column));

        _scrollPane.setBorder(UIManager.getBorder("Tree.editorBorder"));

        // Focus leaves the table first and is then requested for the text area, so that keystrokes
        // go to the editor.
        table.transferFocus();
        _rendererComponent.requestFocus();

        return _panel;
    }

    protected void setValue(Object value) {
        _rendererComponent.setText((value != null) ? value.toString() : "");
    }

    public boolean isCellEditable(EventObject evt) {
        if (evt instanceof MouseEvent) {
            // Mouse events start editing only from a second click. Any other event, including
            // null, starts it at once.
            return ((MouseEvent)evt).getClickCount() >= 2;
        }
        return true;
    }

    public Object getCellEditorValue() {
        // The raw text is returned unchanged and becomes the value passed to the table model's
        // setValueAt.
        return _rendererComponent.getText();
    }

}
