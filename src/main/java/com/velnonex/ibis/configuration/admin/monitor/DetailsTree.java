/*
 * Shows workflow detail nodes as a tree-table whose children are fetched from the server only when
 * a node is expanded. The constructor sets up single-row selection, column widths and renderers,
 * plus a tree renderer that picks each node's icon from its parallel and async flags and its
 * background from its processing flag. Mouse clicks and arrow keys go through
 * NodeSelectionListener, which collapses or expands nodes. Expanding first clears the processing
 * flags across the tree, then calls expandPath, which uses loadChildNodeData to fetch XML for the
 * node's child section and insert it into the model. Selection changes run later through
 * invokeLater.
 */
package com.velnonex.ibis.configuration.admin.monitor;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.admin.QueueManagerPanel;
import com.velnonex.ibis.configuration.admin.monitor.table.renderer.MonitorCellRenderer;
import com.velnonex.ibis.configuration.ui.DecoratedIcon;
import com.velnonex.ibis.configuration.ui.MultiIcon;
import com.velnonex.ibis.configuration.ui.table.TableColors;
import com.velnonex.ibis.configuration.ui.tree.BaseTreeCellRenderer;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.ui.tree.TreeUtil;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.treetable.ImplTreeTableCellRenderer;
import com.velnonex.ibis.configuration.utils.treetable.JTreeTable;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNodeRenderer;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class DetailsTree extends JTreeTable {

    private static final IBISTracer Tracer = IBISTracer.getTracer(DetailsTree.class);

    /**
     * Its toString() is the first part of the key in each server request made by
     * loadChildNodeData.
     */
    private final Object objectID;

    /**
     * Shared with the tree column's renderer, and receives fetched children through insertChilds.
     */
    public DetailsTableModel treeModel;

    /**
     * The active workflow icon with the parallel marker drawn in its centre, used for nodes that
     * can run in parallel.
     */
    private static final Icon myParallelIcon = new DecoratedIcon(WorkflowTreeNodeRenderer.TECHNICAL_WORKFLOW_ICON_ACTIVE, WorkflowTreeNodeRenderer.RUNS_PARALLEL_ICON, DecoratedIcon.Location.CENTER);

    /**
     * The active workflow icon with the async icon placed to its right, used for async nodes that
     * cannot run in parallel.
     */
    private static final Icon myAsyncIcon = new MultiIcon(MultiIcon.Alignment.HORIZONTAL, WorkflowTreeNodeRenderer.TECHNICAL_WORKFLOW_ICON_ACTIVE, ImageServer.getInstance().getImageIcon("13x13/colored/modeling-area_wfc_async_13.png"));

    /**
     * The parallel icon with the async icon to its right, used when both flags are set.
     */
    private static final Icon myParallelAsyncIcon = new MultiIcon(MultiIcon.Alignment.HORIZONTAL, myParallelIcon, ImageServer.getInstance().getImageIcon("13x13/colored/modeling-area_wfc_async_13.png"));

    /**
     * The third part of each request key: the model's workflow tag, or HEAD when StringUtil.isSet
     * rejects that tag.
     */
    private final String tagName;

    /**
     * Closed when Escape is pressed, and its refresh button is clicked when F5 is pressed.
     */
    private final DetailsDialog detailsDialog;

    public DetailsTree(DetailsTableModel treeTableModel, Object objectID, DetailsDialog parent) {
        // The tree column is rendered from the same model that is kept in treeModel, so children
        // inserted there show in both the tree and the other columns.
        super(new ImplTreeTableCellRenderer(treeTableModel));

        this.objectID = objectID;
        this.treeModel = treeTableModel;
        this.tagName = StringUtil.isSet(treeModel.workflow_tag) ? treeModel.workflow_tag : "HEAD";
        this.detailsDialog = parent;

        JTableHeader header = getTableHeader();
        header.setReorderingAllowed(false);

        setRowSelectionAllowed(true);
        setColumnSelectionAllowed(false);
        this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.setEditable(false);
        this.setGridColor(TableColors.getGridColor());

        // With the root hidden, its children are the top-level rows, and root handles still let
        // those rows expand.
        getTree().setRootVisible(false);
        getTree().setShowsRootHandles(true);
        getTree().setAutoscrolls(false);
        getTree().setScrollsOnExpand(false);

        MonitorCellRenderer renderer = null;
        // Default renderer for every column; columns 1 to 8 get their own instances below.
        setDefaultRenderer(Object.class, new MonitorCellRenderer());

        DefaultTreeCellRenderer defaultCellRenderer = new BaseTreeCellRenderer() {

            // Captured once when the renderer is built, so a row that is no longer processing can
            // get the normal background back.
            private final Color defaultNonSelectionColor = getBackgroundNonSelectionColor();

            @Override
            public Component getTreeCellRendererComponent(
                    JTree tree, Object value,
                    boolean sel, boolean expanded, boolean leaf, int row,
                    boolean hasFocus) {
                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

                // Icon choice by flags: parallel and async gives the combined icon, parallel alone
                // the parallel icon, async alone the async icon, and neither the plain active
                // icon.
                if (value instanceof DetailsTableNode) {
                    if (((DetailsTableNode) value).canRunParallel) {
                        if (((DetailsTableNode) value).childsRunAsync) {
                            setIcon(myParallelAsyncIcon);
                        } else {
                            setIcon(DetailsTree.myParallelIcon);
                        }
                    } else if (((DetailsTableNode) value).childsRunAsync) {
                        setIcon(DetailsTree.myAsyncIcon);
                    } else {
                        setIcon(WorkflowTreeNodeRenderer.TECHNICAL_WORKFLOW_ICON_ACTIVE);
                    }

                    // One renderer instance paints every row, so the background must be set on
                    // each call. Without the else branch, a processing row's colour would carry
                    // over to the rows painted after it.
                    if (((DetailsTableNode) value).isProcessing) {
                        setBackgroundNonSelectionColor(QueueManagerPanel.PROCESSING_COLOR);
                    } else {
                        setBackgroundNonSelectionColor(defaultNonSelectionColor);
                    }

                    setText(((DetailsTableNode) value).getWorkflowName());
                }

                return this;
            }
        };

        // Tree text is 80% of the table font size, so a 12pt table font gives 9.6pt tree labels.
        defaultCellRenderer.setFont(this.getFont().deriveFont(Font.PLAIN, getFont().getSize2D() * 0.8f));

        this.getTree().setCellRenderer(defaultCellRenderer);

        // A single handler serves both mouse clicks and key presses.
        NodeSelectionListener handler = new NodeSelectionListener();

        addMouseListener(handler);
        addKeyListener(handler);

        // The code assumes the model has at least nine columns (indexes 0 to 8), because getColumn
        // throws for an index that does not exist.
        this.getColumnModel().getColumn(0).setPreferredWidth(300);

        this.getColumnModel().getColumn(1).setPreferredWidth(150);
        // Each column gets its own renderer instance rather than sharing one.
        renderer = new MonitorCellRenderer();
        this.getColumnModel().getColumn(1).setCellRenderer(renderer);

        this.getColumnModel().getColumn(2).setPreferredWidth(100);
        renderer = new MonitorCellRenderer();
        this.getColumnModel().getColumn(2).setCellRenderer(renderer);

        this.getColumnModel().getColumn(3).setPreferredWidth(100);
        renderer = new MonitorCellRenderer();
        this.getColumnModel().getColumn(3).setCellRenderer(renderer);

        this.getColumnModel().getColumn(4).setPreferredWidth(100);
        renderer = new MonitorCellRenderer();
        this.getColumnModel().getColumn(4).setCellRenderer(renderer);

        this.getColumnModel().getColumn(5).setPreferredWidth(115);
        renderer = new MonitorCellRenderer();
        this.getColumnModel().getColumn(5).setCellRenderer(renderer);

        this.getColumnModel().getColumn(6).setPreferredWidth(115);
        renderer = new MonitorCellRenderer();
        this.getColumnModel().getColumn(6).setCellRenderer(renderer);

        this.getColumnModel().getColumn(7).setPreferredWidth(50);
        renderer = new MonitorCellRenderer();
        this.getColumnModel().getColumn(7).setCellRenderer(renderer);

        this.getColumnModel().getColumn(8).setPreferredWidth(100);
        renderer = new MonitorCellRenderer();
        this.getColumnModel().getColumn(8).setCellRenderer(renderer);

        // Row 0 is the first top-level node, since the root is hidden.
        this.getTree().setSelectionRow(0);
    }


    /**
     * Clears isProcessing on every node below the root, but not on the root, so no row keeps the
     * processing background.
     */
    public void rejectProcessingsStates() {
        //reset all processing states.
        rejectProcessingsState((DetailsTableNode) getTree().getModel().getRoot());
    }

    /**
     * Depth-first recursion: each child is cleared before its own subtree is visited.
     */
    private void rejectProcessingsState(DetailsTableNode node) {
        for (Enumeration e = node.children(); e.hasMoreElements();) {
            DetailsTableNode child = (DetailsTableNode) e.nextElement();
            child.isProcessing = false;

            if (node.getChildCount() >= 0) {
                rejectProcessingsState(child);
            }
        }
    }

    /**
     * Collapses only if the path is expanded, and selects the path in either case.
     */
    private void collapsePath(TreePath path) {
        if (!getTree().isCollapsed(path)) {
            getTree().collapsePath(path);
        }

        getTree().setSelectionPath(path);
    }

    public void expandAll() {
        //remember the currently selected node by its node names,
        //so it can be re-selected after expanding

        String[] currentSelectedPath = (getTree().getSelectionPath() != null)
                ? TreeUtil.convertToTreePath((DetailsTableNode) getTree().getSelectionPath().getLastPathComponent())
                : null;

        TreeNode rootTreeNode = (TreeNode) getTree().getModel().getRoot();
        expandAll(new TreePath(rootTreeNode));

        // The walk above loads data and expands each node in turn, and the utility call expands
        // whatever is still collapsed.
        TreeUIUtil.expandAll(getTree());

        if (currentSelectedPath != null) {
            //now re-select previous selection again.....
            final TreePath pathToReselect = TreeUtil.findTreePathByNames(getTree(), currentSelectedPath);

            // Run later so that scrolling and selection happen after the events queued by
            // expanding.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {

                    TreeUIUtil.makeTreePathVisible(getTree(), pathToReselect);

                    getTree().scrollPathToVisible(pathToReselect);

                    getTree().setSelectionPath(pathToReselect);
                }
            });
        }
    }

    /**
     * Expands and loads the parent before reading its children, so children just inserted by the
     * fetch are visited too. The whole subtree gets loaded this way, and the root is fetched again
     * whenever this runs.
     */
    private void expandAll(TreePath parent) {
        // Traverse children
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) parent.getLastPathComponent();

        expandPath(parent, false, true);

        if (node.getChildCount() >= 0) {
            for (Enumeration e = node.children(); e.hasMoreElements();) {
                TreeNode treeNode = (DefaultMutableTreeNode) e.nextElement();
                TreePath treePath = parent.pathByAddingChild(treeNode);
                expandAll(treePath);
            }
        }
    }

    /**
     * Counts the top-level nodes, meaning the direct children of the root. Wrapping the root in a
     * TreePath and taking its last component gives back the root itself.
     */
    public int getChildCount() {
        TreeNode rootTreeNode = (TreeNode) getTree().getModel().getRoot();

        DefaultMutableTreeNode node = (DefaultMutableTreeNode) new TreePath(rootTreeNode).getLastPathComponent();

        return node.getChildCount();
    }

    /**
     * Loads a node's children and then expands it. Nothing is selected when noSelectionAtAll is
     * true, or when selectFirstChild is false. Otherwise the first child is selected, as long as
     * one exists and the node is not the root.
     */
    public void expandPath(TreePath path, boolean selectFirstChild, boolean noSelectionAtAll) {

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("expandPath - " + path + " selectFirstChild:" + selectFirstChild + " noSelectionAtAll:" + noSelectionAtAll);
        }

        if (path == null) {
            return;
        }

        // Paths that end in any other node type are ignored.
        if (path.getLastPathComponent() instanceof DetailsTableNode) {

            // Loading comes before expanding, so the expanded node already shows the fetched
            // children.
            loadChildNodeData(path);

            if (getTree().isCollapsed(path)) {
                getTree().expandPath(path);
            }

            if (!noSelectionAtAll) {
                TreePath pathToSelect = null;

                if (selectFirstChild) {
                    if (((DetailsTableNode) path.getLastPathComponent()).getChildCount() > 0) {
                        DefaultMutableTreeNode firstChild = (DefaultMutableTreeNode) ((DefaultMutableTreeNode) path.getLastPathComponent()).getChildAt(0);

                        pathToSelect = TreeUtil.getTreePath(firstChild);
                    }
                }

                if (pathToSelect != null) {
                    // Expanding the root never changes the selection.
                    if (!getTree().getModel().getRoot().equals(path.getLastPathComponent())) {
                        selectPath(pathToSelect);
                    }
                }
            }
        }
    }

    /**
     * Fetches only for the root, every time, or for a node whose child section is positive and
     * whose isRealoadedFromServer is false. A non-root node with section 0 sends no request. The
     * key joins object, section and tag with "@", so object 42, section 7 and tag HEAD give
     * "42@7@HEAD", requested as "systemLogDetails".
     */
    public void loadChildNodeData(TreePath path) {
        if ((((DetailsTableNode) path.getLastPathComponent()).getChildSectionID() > 0 && !((DetailsTableNode) path.getLastPathComponent()).isRealoadedFromServer)
                || getTree().getModel().getRoot().equals(path.getLastPathComponent())) {
            try {
                // The wait cursor is always put back in the finally block, even when the request
                // or the parse fails.
                setCursor(new Cursor(Cursor.WAIT_CURSOR));
                DetailsTableNode node = (DetailsTableNode) path.getLastPathComponent();

                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("Loading data for object:" + objectID + " child-section:" + node.getChildSectionID() + " tag:" + tagName);
                }

                String objectAsString = IBISClient.getInstance().getObject(
                        CurrentUser.getName(),
                        objectID.toString() + "@" + ((DetailsTableNode) path.getLastPathComponent()).getChildSectionID() + "@" + tagName,
                        "systemLogDetails");

                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("ServerResponse:" + objectAsString);
                }

                // The response string is encoded with the server encoding before it is parsed as
                // XML.
                treeModel.insertChilds(node, XmlUtil.getDocument(objectAsString.getBytes(ServerConfiguration.getServerEncoding())));
            } catch (Throwable t) {
                // Any failure, including a null response, is only logged. The caller still goes on
                // to expand the node.
                Tracer.error(t);
            } finally {
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                this.revalidate();
                this.repaint();
            }
        }
    }

    /**
     * Selects a node by its name path. The names are resolved when the deferred task runs, so
     * nodes inserted before then can be found.
     */
    public void selectPath(final String[] pathToSelect) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Tracer.debug("selectPathParm:" + StringUtil.serializeStringArray(pathToSelect));

                TreePath path = TreeUtil.findTreePathByNames(getTree(), pathToSelect);

                Tracer.debug("selectPath:" + path);
                Tracer.debug("selectRow:" + getTree().getRowForPath(path));

                getTree().setSelectionPath(path);

                // Focus the tree
                requestFocus();
            }
        });
    }

    /**
     * Same as the name-based version, but takes the TreePath directly and does no lookup.
     */
    public void selectPath(final TreePath path) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Tracer.debug("selectPath:" + path);
                Tracer.debug("selectRow:" + getTree().getRowForPath(path));

                getTree().setSelectionPath(path);

                // Focus the tree
                requestFocus();
            }
        });
    }

    /**
     * Turns a single left click into a collapse-or-expand toggle, and handles Escape, F5 and the
     * arrow keys.
     */
    public class NodeSelectionListener extends MouseAdapter implements KeyListener {

        public void mouseClicked(MouseEvent e) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("mouseClicked - clickCount:" + e.getClickCount());
                }

                // A double click also sends a first event with a count of 1. Ignoring the count-2
                // event keeps a double click from toggling the node twice.
                if (e.getClickCount() == 2) {
                    return;
                }

                // Closest path, so a click below the last row still acts on the nearest row.
                TreePath path = getTree().getClosestPathForLocation(e.getX(), e.getY());

                if (path == null) {
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("mouseClicked - path is null..");
                    }
                    return;
                }

                if (!getTree().isCollapsed(path)) {
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("mouseClicked - collapsePath");
                    }

                    collapsePath(path);
                } else {
                    // Processing highlights are cleared before any expansion loads new data.
                    rejectProcessingsStates();

                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("mouseClicked - expandPath");
                    }

                    // A click expands the node without moving the selection.
                    expandPath(path, false, false);
                }
            }
        }

        public void keyTyped(KeyEvent e) {
        }

        public void keyPressed(KeyEvent e) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("keyPressed - keyCode:" + e.getKeyCode());
            }

            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                // The dialog is closed, but the code below still runs for the current selection.
                detailsDialog.dispose();
            }

            final int selectedRow = getSelectedRow();

            // With no selected row, none of the other keys has any effect.
            if (selectedRow < 0) {
                return;
            }

            final TreePath selectedPath = getTree().getPathForRow(selectedRow);
            // The cast assumes every row holds a DetailsTableNode.
            final DetailsTableNode selectedNode = (DetailsTableNode) selectedPath.getLastPathComponent();

            if (e.getKeyCode() == KeyEvent.VK_F5) {
                detailsDialog.refreshButton.doClick();
            } else if (e.getKeyCode() == KeyEvent.VK_LEFT) {
                // Consumed so the tree-table does not also apply its default handling for this
                // key.
                e.consume();

                collapsePath(selectedPath);
            } else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
                e.consume();

                rejectProcessingsStates();

                // Right expands the node and moves the selection to its first child, if it has
                // one.
                expandPath(selectedPath, true, false);
            } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                // Down on a collapsed last sibling that has a positive child section moves into
                // its own first child instead of leaving the node. Otherwise the default Down
                // handling moves to the next row.
                if (selectedNode.getNextSibling() == null
                        && selectedNode.getChildSectionID() > 0
                        && getTree().isCollapsed(selectedPath)) {
                    e.consume();

                    rejectProcessingsStates();

                    expandPath(selectedPath, false, false);

                    // Deferred so the selection change comes after the updates from the expansion,
                    // and skipped if the fetch produced no children.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if (selectedNode.getChildCount() > 0) {
                                getTree().setSelectionPath(TreeUtil.getTreePath((DefaultMutableTreeNode) selectedNode.getChildAt(0)));
                            }
                        }
                    });
                }
            }
        }

        public void keyReleased(KeyEvent e) {
        }
    }

}
