// Stand-in for l2fprod-common's HeaderlessColumnResizer (in none of the served l2fprod-common 6.9.1 jars; no registry serves it):
// lets the user drag the border between two columns of a table whose header is hidden.
package com.l2fprod.common.swing;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import javax.swing.JTable;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.TableColumn;

public class HeaderlessColumnResizer extends MouseInputAdapter {
    private static final int GRIP = 3;
    private final JTable table;
    private TableColumn resizing;
    private int startX, startWidth;
    private Cursor savedCursor;

    public HeaderlessColumnResizer(JTable table) {
        this.table = table;
        table.addMouseListener(this);
        table.addMouseMotionListener(this);
    }

    /** The column whose right border lies under the point, or null. */
    private TableColumn columnAt(Point p) {
        int x = 0;
        for (int i = 0; i < table.getColumnCount() - 1; i++) {
            TableColumn column = table.getColumnModel().getColumn(i);
            x += column.getWidth();
            if (Math.abs(p.x - x) <= GRIP) return column;
        }
        return null;
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        boolean onBorder = columnAt(e.getPoint()) != null;
        if (onBorder && savedCursor == null) {
            savedCursor = table.getCursor();
            table.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
        } else if (!onBorder && savedCursor != null) {
            table.setCursor(savedCursor);
            savedCursor = null;
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        resizing = columnAt(e.getPoint());
        if (resizing != null) {
            startX = e.getX();
            startWidth = resizing.getWidth();
            if (table.getTableHeader() != null) table.getTableHeader().setResizingColumn(resizing);
            e.consume();
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (resizing != null) {
            resizing.setWidth(Math.max(resizing.getMinWidth(), startWidth + e.getX() - startX));
            table.revalidate();
            table.repaint();
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (resizing != null && table.getTableHeader() != null) table.getTableHeader().setResizingColumn(null);
        resizing = null;
    }
}
