/*
 * Declares a table cell renderer that also offers tree operations, so callers can read and change
 * a tree's rows, paths, expansion, selection, row height and colors through the renderer.
 */
package com.velnonex.ibis.configuration.utils.treetable;

import com.velnonex.ibis.configuration.ui.table.TableColorSet;

import java.awt.AWTEvent;
import java.awt.Color;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public interface TreeTableCellRenderer extends TableCellRenderer {

    boolean isEditable();

    void setEditable(boolean editable);

    void setColors(TableColorSet colors);

    Color getSecondBackground();

    TreeModel getModel();

    void addTreeExpansionListener(TreeExpansionListener listener);

    int getRowCount();

    /**
     * Here and in isExpanded, the int argument is a row index, the same kind that getRowForPath
     * returns for a path.
     */
    TreePath getPathForRow(int i);

    int getRowHeight();

    void setSelectionModel(TreeSelectionModel model);

    void updateUI();

    void setRowHeight(int height);

    JTree getTree();

    boolean isExpanded(int i);

    void dispatchEvent(AWTEvent event);

    void expandPath(TreePath expPath);

    void setSelectionRow(int rowIndex);

    void addSelectionPath(TreePath treePath);

    int getRowForPath(TreePath treePath);

}
