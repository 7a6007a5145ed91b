/*
 * Shows the functions found by a syntax check as a flat list of clickable names beside an XmlPanel
 * editor, and uses that list to navigate the code. setParseResult rebuilds one child node per
 * function under a hidden root, recording its start line, end line and parameters, and clicking a
 * node scrolls the editor to that start line. jumpToImplementationOrJumpBack looks up the token
 * under the caret with getMethodLine and scrolls to that function. If no function is found, it
 * returns to the offset stored in the panel's positionBeforeJump. getMethodName maps a line back
 * to the function whose range contains it.
 */
package com.velnonex.ibis.utils.syntaxcheck.panels;

import com.velnonex.ibis.configuration.ui.tree.BaseTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTextArea;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.syntaxcheck.javascript.JSHint4Java.ParseResult;
import com.velnonex.ibis.utils.syntaxcheck.javascript.JSHint4Java.Symbol;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.fife.ui.rsyntaxtextarea.Token;

public class MethodListPanel extends JPanel {

    private static IBISTracer Tracer = IBISTracer.getTracer(MethodListPanel.class);
    public JTree methodList;
    private XmlPanel panel;

    public MethodListPanel(final XmlPanel panel) {
        this.panel = panel;
        // The root allows children and is hidden, so its function nodes appear as a flat list.
        MethodTreeNode root = new MethodTreeNode("Root", -1, -1, null, true);

        // Sets the shared jump-back offset to -1, which jumpToImplementationOrJumpBack reads as
        // nothing to return to.
        this.panel.positionBeforeJump = -1;

        methodList = new JTree(root);
        methodList.setRootVisible(false);

        methodList.setCellRenderer(new MethodTreeRenderer());
        add(methodList, BorderLayout.WEST);

        activateListener();
        setBackground(Color.white);

    }

    public void setParseResult(final ParseResult parseResult) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("setParseResult:");
        }

        // The tree is changed here on the calling thread, while expansion, visibility and the
        // model refresh are deferred to the event thread. nodeStructureChanged is what makes the
        // JTree show the new children.
        final MethodTreeNode root = (MethodTreeNode) methodList.getModel().getRoot();
        root.removeAllChildren();
        // parseResult and its functions list must not be null; with an empty list the root is left
        // childless and the panel is hidden.
        if (parseResult.functions.size() > 0) {
            for (Symbol item : parseResult.functions) {
                root.add(new MethodTreeNode(item.stringInfo, item.line, item.lineEnd, item.params, false));
            }
        }

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                methodList.expandPath(new TreePath(root.getPath()));
                Tracer.debug("enableMethods:" + (parseResult.functions.size() > 0));
                // The method panel and its scroll pane are shown only when functions exist, and
                // the XmlPanel is then revalidated so its layout reflects the change.
                panel.methodPanel.setVisible(parseResult.functions.size() > 0);
                panel.methodPanelScrollPane.setVisible(parseResult.functions.size() > 0);
                panel.revalidate();
                final DefaultTreeModel model = (DefaultTreeModel) methodList.getModel();
                model.nodeStructureChanged(root);

            }
        });

    }

    /**
     * methodName is also the node's user object; the line fields come from the Symbol's line and
     * lineEnd, with -1 for the root.
     */
    private class MethodTreeNode extends DefaultMutableTreeNode {

        String methodName;
        int methodLineStart;
        int methodLineEnd;
        String[] params;

        public MethodTreeNode(String aTypeName, int aMethodLineStart, int aMethodLineEnd, String[] aParams,
                boolean allowsChildren) {
            super(aTypeName, allowsChildren);
            methodName = aTypeName;
            methodLineStart = aMethodLineStart;
            methodLineEnd = aMethodLineEnd;
            params = aParams;
        }
    }


    private void activateListener() {
        MouseListener mouseListener = new MouseListener() {
            public void mouseClicked(MouseEvent e) {
                // Row and path are read for the same point; a row of -1 means the click missed
                // every node, and the path is used only otherwise.
                int selRow = methodList.getRowForLocation(e.getX(), e.getY());
                final TreePath selTreePath = methodList.getPathForLocation(e.getX(), e.getY());

                if (selRow != -1) {
                    methodList.setSelectionPath(selTreePath);
                    final MethodTreeNode selectedUiElement = (MethodTreeNode) selTreePath.getLastPathComponent();
                    // Column 0 moves the editor to the start of the function's first line;
                    // afterwards the editor's tooltip is hidden.
                    panel.scrollToPosition(selectedUiElement.methodLineStart, 0);

                    final XmlPanelChild textComponent = panel.getTextComponent();
                    if (textComponent instanceof XmlTextArea) {
                        panel.ideHandler.hideToolTip(((XmlTextArea) textComponent).getTextArea());
                    }
                }
            }

            //Empty methods because of interface
            public void mousePressed(MouseEvent e) {
            }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }
        };

        methodList.addMouseListener(mouseListener);
    }

    private static class MethodTreeRenderer extends BaseTreeCellRenderer {

        /**
         * Loaded once when the class initialises and shared by every row.
         */
        static ImageIcon methodIcon = ImageServer.getInstance().getImageIcon("12x12/colored/circle_green_12.svg");

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            setBackground(Color.white);
            setAlignmentX(JLabel.LEFT_ALIGNMENT);
            this.setIcon(methodIcon);
            // Every value, including the hidden root, is cast to MethodTreeNode, so only such
            // nodes may be put in this tree.
            String methodDef = ((MethodTreeNode) value).methodName;
            setText(methodDef);
            return this;
        }


    }


    public void jumpToImplementationOrJumpBack() {
        // Does nothing unless the panel is visible and on screen, so a hidden method list, which
        // means no functions, disables both jumping and jumping back.
        if (!isVisible() || !isShowing()) {
            return;
        }

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Try Jump to implementation.");
        }

        boolean jumpToImplementationDone = false;

        XmlPanelChild textComponent = panel.getTextComponent();
        if (textComponent instanceof XmlTextArea) {
            try {
                int cPos = ((XmlTextArea) textComponent).getTextArea().getCaretPosition();
                int currentLineNumber = ((XmlTextArea) textComponent).getTextArea().getLineOfOffset(cPos);

                Token token = ((XmlTextArea) textComponent).getTextArea().getTokenListForLine(currentLineNumber);
                // Walks the line's tokens to find the one covering the caret and stops there
                // whether or not it names a function.
                while (token != null) {
                    if (token.containsPosition(cPos)) {

                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("selected token:" + token.getLexeme());
                        }
                        int methodLine = getMethodLine(token.getLexeme());
                        // Jumps only for a known function whose start line is above 0 and differs
                        // from the caret's zero-based line index.
                        if (methodLine > 0 && methodLine != currentLineNumber) {
                            if (Tracer.isDebugEnabled()) {
                                Tracer.debug("jump to implementation of:" + token.getLexeme() + " in line:" + methodLine);
                            }

                            panel.scrollToPosition(methodLine, 0);
                            jumpToImplementationDone = true;
                        }
                        break;
                    }
                    token = token.getNextToken();
                }

                if (!jumpToImplementationDone) {
                    // Without a jump, returns to the stored offset: its line is made one-based for
                    // scrolling, then the caret is set back to the exact offset.
                    if (panel.positionBeforeJump > -1) {
                        int targetPos = panel.positionBeforeJump;
                        int targetLineNumber = ((XmlTextArea) textComponent).getTextArea().getLineOfOffset(panel.positionBeforeJump) + 1;

                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("jumpBack to line:" + targetLineNumber);
                        }
                        panel.scrollToPosition(targetLineNumber, 0);
                        ((XmlTextArea) textComponent).getTextArea().setCaretPosition(targetPos);
                    }
                }
                panel.ideHandler.hideToolTip(((XmlTextArea) textComponent).getTextArea());
            } catch (BadLocationException e) {
            }
        }
    }

    /**
     * Linear search of the root's children in order; the name is trimmed and compared
     * case-sensitively, and the first match wins. Returns -1 when StringUtil.isSet rejects the
     * name or nothing matches.
     */
    public int getMethodLine(String methodName) {
        int methodLine = -1;
        if (StringUtil.isSet(methodName)) {
            final MethodTreeNode root = (MethodTreeNode) methodList.getModel().getRoot();
            Enumeration method = root.children();
            while (method.hasMoreElements()) {
                MethodTreeNode tmpMethod = (MethodTreeNode) method.nextElement();
                if (tmpMethod.methodName.equals(methodName.trim())) {
                    methodLine = tmpMethod.methodLineStart;
                    break;
                }
            }
        }
        return methodLine;
    }

    public String getMethodName(int line) {
        String methodName = "";

        final MethodTreeNode root = (MethodTreeNode) methodList.getModel().getRoot();
        Enumeration method = root.children();
        while (method.hasMoreElements()) {
            MethodTreeNode tmpMethod = (MethodTreeNode) method.nextElement();
            if (line >= tmpMethod.methodLineStart && line <= tmpMethod.methodLineEnd) {
                methodName = tmpMethod.methodName;
                break;
            }
        }
        return methodName;
    }

}
