/*
 * Presents the Code rows of a QualifierListTableModel as an editable table with a toolbar, a
 * right-click popup and key shortcuts, all routed to the same private add, remove, cut, copy,
 * paste and search methods. The model starts with five blank rows, and removeRows adds a blank row
 * back whenever a removal leaves the table empty. Copy stores detached element copies in
 * clipBoard, and paste hands the model fresh copies of those, so one clipboard can be pasted many
 * times. The popup and key paths call stopEditing first, so a cell edit in progress is committed
 * before rows move. Callers embed the component through getPanel, load XML with setData and call
 * save to let the model prune blank entries.
 */
package com.velnonex.ibis.configuration.ruleeditor.qualifier;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.components.RolloverButton;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

import org.dom4j.Node;

public class QualifierListTable extends JTable
{

    /**
     * Language keys passed to BasePanel.getLangString for menu labels and toolbar tooltips.
     */
    private static final String MENU_ADD_ROW="TableAddRow";
    private static final String MENU_REMOVE_ROW="TableRemoveRow";
    private static final String MENU_CUT="Cut";
    private static final String MENU_COPY="Copy";
    private static final String MENU_PASTE="Paste";

    private final Color selectionColor = new Color(215, 215, 215);
    /**
     * Filled from getDataCopy, so its entries are the copied Code elements that paste passes back
     * to makeCopy, not row numbers.
     */
    private final List<Integer> clipBoard = new ArrayList<Integer>();

    private QualifierListTableModel tableModel = null;
    private ISPopupMenu tableMenu = null;

    private IBISJToolBar toolBar = null;
    /**
     * Tracks whether searchField is shown; openSearchField flips it together with the field's
     * visibility.
     */
    private boolean isSearchField = false;
    private IBISJTextField searchField;



    public QualifierListTable(){
        init();
    }

     private void init(){
        // The model starts with five blank rows, so a new table already offers rows to type into.
        tableModel = new QualifierListTableModel(5);
        setModel(tableModel);

        // Column 0 is the restriction check box and column 1 the code, so both are kept narrow and
        // the description column gets the remaining width.
        TableColumn tableColumn = getColumnModel().getColumn(0);
        tableColumn.setMaxWidth(20);
        tableColumn.setPreferredWidth(15);

        tableColumn = getColumnModel().getColumn(1);
        tableColumn.setMaxWidth(70);
        tableColumn.setPreferredWidth(40);

        setSelectionBackground(selectionColor);
        // The toolbar and the popup are built once here; getPanel only places the existing
        // toolbar.
        initToolbar();
        createMenus();
    }

     private void initToolbar() {
    	 toolBar = new IBISJToolBar();
    	 toolBar.setAlignmentX(0.0F);
    	 toolBar.setBorderPainted(false);
    	 toolBar.setBorder(null);
    	 toolBar.setFloatable(false);

    	 // Toolbar buttons call the row operations directly, without the stopEditing call that the
    	 // popup and key paths make first.
    	 RolloverButton buttonAddRow = ComponentUtils.createButton(new AbstractAction("", ImageServer.getInstance().getImageIcon("16x16/colored/edit_insert_16.png"))
         {
    		 @Override
			public void actionPerformed(ActionEvent e)
             {
                 addRow();
             }
         }, "AddRow");

         toolBar.add(buttonAddRow);
         buttonAddRow.setBorder(BorderFactory.createEmptyBorder());
         buttonAddRow.setToolTipText(BasePanel.getLangString(MENU_ADD_ROW));

         RolloverButton buttonRemoveRow = ComponentUtils.createButton(new AbstractAction("", ImageServer.getInstance().getImageIcon("16x16/colored/edit_delete_16.png"))
         {
            @Override
			public void actionPerformed(ActionEvent e)
            {
                removeRows();
            }
         }, "RemoveRow");

         toolBar.add(buttonRemoveRow);
         buttonRemoveRow.setBorder(BorderFactory.createEmptyBorder());
         buttonRemoveRow.setToolTipText(BasePanel.getLangString(MENU_REMOVE_ROW));

         JSeparator line = new JSeparator(JSeparator.VERTICAL);
         line.setMaximumSize(new Dimension(3, 10));
         toolBar.add(line);

         RolloverButton buttonCut = ComponentUtils.createButton(new AbstractAction("", ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-cut_16.png"))
         {
            @Override
			public void actionPerformed(ActionEvent e)
            {
                cut();
            }
         }, "CutRow");

         toolBar.add(buttonCut);
         buttonCut.setBorder(BorderFactory.createEmptyBorder());
         buttonCut.setToolTipText(BasePanel.getLangString(MENU_CUT));

         RolloverButton buttonCopy = ComponentUtils.createButton(new AbstractAction("", ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-copy_16.png"))
         {
            @Override
			public void actionPerformed(ActionEvent e)
            {
                copy();
            }
         }, "CopyRow");

         toolBar.add(buttonCopy);
         buttonCopy.setBorder(BorderFactory.createEmptyBorder());
         buttonCopy.setToolTipText(BasePanel.getLangString(MENU_COPY));

         RolloverButton buttonPaste = ComponentUtils.createButton(new AbstractAction("", ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-paste_16.png"))
         {
            @Override
			public void actionPerformed(ActionEvent e)
            {
                paste();
            }
         }, "PasteRow");

         toolBar.add(buttonPaste);
         buttonPaste.setBorder(BorderFactory.createEmptyBorder());
         buttonPaste.setToolTipText(BasePanel.getLangString(MENU_PASTE));

         line = new JSeparator(JSeparator.VERTICAL);
         line.setMaximumSize(new Dimension(3, 10));
         toolBar.add(line);

         RolloverButton searchButton = ComponentUtils.createButton(new AbstractAction("", ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_SEARCH))
         {
            @Override
			public void actionPerformed(ActionEvent e)
            {
                openSearchField();
            }
         }, "OpenSearchField");

         searchButton.setToolTipText(BasePanel.getLangString("XmlPanelSearch"));
         toolBar.add(searchButton);
         searchButton.setBorder(BorderFactory.createEmptyBorder());

         // The field runs search() when its action fires on Enter; it starts hidden and
         // openSearchField toggles it.
         searchField = IBISComponentFactory.createTextField()
                    .withName("Search");
         searchField.addActionListener(e -> search());
         searchField.setFont(new Font(searchField.getFont().getName(),Font.PLAIN, 10));
         // Uses the search button's minimum height so the field lines up with the buttons.
         searchField.setPreferredSize(new Dimension(0, searchButton.getMinimumSize().height));

         toolBar.addSeparator(new Dimension(2,0));
         // The last component at this point is the separator just added, so inserting at count - 1
         // places the field between the search button and that separator.
         toolBar.add(searchField, toolBar.getComponentCount()-1);
         searchField.setVisible(false);
    }

    /**
     * Searches forward from the row after the selection, or from row 0 when nothing is selected,
     * then wraps to the top. Example: with row 2 selected and matches at rows 1 and 4 of five
     * rows, row 4 is selected; the next Enter starts at 5, finds nothing, restarts at 0 and
     * selects row 1. With no match, found stays -1 and setSelectedRow leaves the selection as it
     * was.
     */
    private void search() {
        int start = this.getSelectedRow();
        int startRow;
        if(start == -1){
            startRow = 0;
        } else {
        	startRow = start+1;
        }
        String value = searchField.getText();
        int found = ((QualifierListTableModel)this.getModel()).searchRow(startRow, value);
        if(found == -1){
            found = ((QualifierListTableModel)this.getModel()).searchRow(0, value);
        }
        setSelectedRow(found);
    }

    /**
     * Each call builds a new panel and scroll pane around this same table. The scroll pane also
     * listens for right clicks so the popup opens on the empty area below the last row, where the
     * table's own mouse listener gets no events.
     */
    public JPanel getPanel()
    {
        final JPanel panel = new IBISJPanel(new BorderLayout());
        // Columns stay in place because the model maps column indices straight to fields of the
        // row element.
        getTableHeader().setReorderingAllowed(false);
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setViewportView(this);
        scrollPane.addMouseListener(new MouseAdapter(){
            @Override
			public void mouseClicked(MouseEvent evt)
            {
                if (SwingUtilities.isRightMouseButton(evt))
                {
                    tableMenu.show(evt.getComponent(), evt.getX(), evt.getY());
                }
            }
        });

        panel.add(scrollPane, BorderLayout.CENTER);
        panel.add(toolBar, BorderLayout.NORTH);
        return panel;
    }

    /**
     * The model keeps this node and reads and writes its Code children in place.
     */
    public void setData(Node qualifierList)
    {
        tableModel.setData(qualifierList);
    }

    /**
     * Builds the right-click popup with accelerators labelled on its items, and a key listener
     * that handles the same keys when the table has focus.
     */
    protected void createMenus()
    {

        AbstractAction actionAddRow = new AbstractAction(BasePanel.getLangString(MENU_ADD_ROW), ImageServer.getInstance().getImageIcon("16x16/colored/edit_insert_16.png"))
        {
            @Override
			public void actionPerformed(ActionEvent e)
            {
                // Each popup action first commits a pending cell edit, so the edited value is in
                // the XML before rows are added, removed or copied.
                stopEditing();
                addRow();
            }
        };
        IBISJMenuItem menuAddRow = new IBISJMenuItem(actionAddRow);
        menuAddRow.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));

        AbstractAction actionRemoveRow = new AbstractAction(BasePanel.getLangString(MENU_REMOVE_ROW), ImageServer.getInstance().getImageIcon("16x16/colored/edit_delete_16.png"))
        {
            @Override
			public void actionPerformed(ActionEvent e)
            {
                stopEditing();
                removeRows();
            }
        };
        IBISJMenuItem menuRemoveRow = new IBISJMenuItem(actionRemoveRow);
        // Insert and Delete take no modifier, matching the key listener below.
        menuRemoveRow.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));

        AbstractAction actionCut = new AbstractAction(BasePanel.getLangString(MENU_CUT), ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-cut_16.png"))
        {
            @Override
			public void actionPerformed(ActionEvent e)
            {
                stopEditing();
                cut();
            }
        };
        IBISJMenuItem menuCut = new IBISJMenuItem(actionCut);
        menuCut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_DOWN_MASK));

        AbstractAction actionCopy = new AbstractAction(BasePanel.getLangString(MENU_COPY), ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-copy_16.png"))
        {
            @Override
			public void actionPerformed(ActionEvent e)
            {
                stopEditing();
                copy();
            }
        };
        IBISJMenuItem menuCopy = new IBISJMenuItem(actionCopy);
        menuCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK));

        AbstractAction actionPaste = new AbstractAction(BasePanel.getLangString(MENU_PASTE), ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-paste_16.png"))
        {
            @Override
			public void actionPerformed(ActionEvent e)
            {
                stopEditing();
                paste();
            }
        };
        IBISJMenuItem menuPaste = new IBISJMenuItem(actionPaste);
        menuPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_DOWN_MASK));

        tableMenu = new ISPopupMenu();
        tableMenu.add(menuAddRow);
        tableMenu.add(menuRemoveRow);
        tableMenu.add(new JSeparator());
        tableMenu.add(menuCut);
        tableMenu.add(menuCopy);
        tableMenu.add(menuPaste);

        MouseAdapter mouseAdapter = new MouseAdapter()
        {
            @Override
			public void mouseClicked(MouseEvent evt)
            {
                if (SwingUtilities.isRightMouseButton(evt))
                {
                    tableMenu.show(evt.getComponent(), evt.getX(), evt.getY());
                }

            }
        };

        addMouseListener(mouseAdapter);

        addKeyListener(new KeyAdapter()
        {
            @Override
			public void keyPressed(KeyEvent e)
            {
                int keyCode = e.getKeyCode();
                // Every key press reaching this listener commits a pending edit, not only the
                // shortcuts handled below.
                stopEditing();
               // Only plain Ctrl matches; with Shift or Alt held as well, the mask differs and
               // cut, copy and paste are skipped.
               if (e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK)
                {
                    if (keyCode == KeyEvent.VK_X)
                    {
                        cut();
                        // Consuming the event keeps JTable's own key bindings for the same keys
                        // from running after this handler.
                        e.consume();
                    }
                    else if (keyCode == KeyEvent.VK_C)
                    {
                        copy();
                        e.consume();
                    }
                    else if (keyCode == KeyEvent.VK_V)
                    {
                        paste();
                        e.consume();
                    }
                }
                else if (keyCode == KeyEvent.VK_DELETE)
                {
                    removeRows();
                    e.consume();
                }
                else if (keyCode == KeyEvent.VK_INSERT)
                {
                    addRow();
                    e.consume();
                }
            }
        });

    }

    /**
     * Pastes only when a row is selected and the clipboard is non-empty, taking the last selected
     * row as the anchor. makeCopy gives fresh elements on every paste, so repeated pastes add new
     * nodes instead of re-adding ones already in the list. Afterwards pasteCount rows from
     * selectedRow + 1 are selected, clamped by setSelectedRows.
     */
    private void paste()
    {
       int[] row = getSelectedRows();
        int selectedRow = -1;
        if (row.length > 0)
        {
            selectedRow = row[row.length - 1];
        }
        if (selectedRow >= 0)
        {
            int pasteCount = clipBoard.size();
            if (pasteCount > 0)
            {
                ((QualifierListTableModel) getModel()).insertData(selectedRow + 1,
                         ((QualifierListTableModel) getModel()).makeCopy(clipBoard));

                //also select the pasted rows
                setSelectedRows(selectedRow + 1, pasteCount);
            }
        }
    }

    /**
     * Stores copies, not the live row elements, so later edits or deletions leave the clipboard
     * unchanged; an empty selection keeps the previous clipboard.
     */
    private void copy()
    {
            int[] selectedRows = getSelectedRows();
            if (selectedRows.length > 0)
            {
                clipBoard.clear();
                clipBoard.addAll(((QualifierListTableModel)getModel()).getDataCopy(selectedRows));
            }
    }

    private void cut()
    {
        // Copy must run first because removeRows detaches the selected elements from the list.
        copy();
        removeRows();
    }

    /**
     * Deletes the selected rows through the model, adds one blank row if none remain, and moves
     * the selection to the first removed index, clamped to the last row. Example: deleting rows 3
     * and 4 of five leaves rows 0 to 2 and selects row 2.
     */
    private void removeRows()
    {
       int[] rows = getSelectedRows();
        ((QualifierListTableModel) getModel()).deleteRows(rows);

        if (getRowCount() == 0)
        {
           ((QualifierListTableModel)getModel()).insertRow(0,1);
        }

        if (rows.length > 0){
           setSelectedRow(rows[0]);
        }
    }

    private void addRow(){
        // The count is read before inserting, so it equals the index of the row being appended.
        int row = getRowCount();
        ((QualifierListTableModel)getModel()).insertRow(row,1);
        setSelectedRow(row);
    }

    /**
     * Selects one row and scrolls to it; negative values do nothing and values past the end select
     * the last row.
     */
    protected void setSelectedRow(int row){
        if (row >= 0)
        {
            int newIndex = (row >= getRowCount()) ? getRowCount() - 1 : row;
            setRowSelectionInterval(newIndex, newIndex);
            scrollRectToVisible(getCellRect(newIndex, 0, true));
        }
    }

    /**
     * Selects rowCount rows starting at rowFirst, clamped to the end of the table; fewer than two
     * rows fall back to setSelectedRow. Example: rowFirst 3 and rowCount 4 on a 5-row table give
     * firstIndex 3 and, since 7 >= 5, lastIndex 4.
     */
    protected void setSelectedRows(int rowFirst, int rowCount){
        if ((rowFirst >= 0) && (rowCount >= 2))
        {
            int firstIndex = (rowFirst >= getRowCount()) ? getRowCount() - 1 : rowFirst;
            int lastIndex  = ((firstIndex + rowCount) >= getRowCount()) ? getRowCount() - 1 : (firstIndex + rowCount -1);
            setRowSelectionInterval(firstIndex, lastIndex );
            scrollRectToVisible(getCellRect(firstIndex, 0, true));
        }
        else
        {
            setSelectedRow(rowFirst);
        }
    }


    /**
     * Commits the active editor's value into the model when a cell is being edited; any exception
     * is swallowed so the calling action still runs.
     */
    public void stopEditing()
    {
        try
        {
            int col = getEditingColumn();
            int row = getEditingRow();
            if (row != -1 && col != -1)
            {
                getCellEditor().stopCellEditing();
            }
        }
        catch (Exception e)
        {
            //ignore
        }
    }

    /**
     * Focus moves to the field only when it opens; validating the toolbar afterwards lets its
     * layout make room for the field or reclaim its space.
     */
    private void openSearchField(){
        if(!isSearchField){
            searchField.setVisible(true);
            isSearchField = true;
            searchField.requestFocus();
        } else {
            searchField.setVisible(false);
            isSearchField = false;
        }
        searchField.invalidate();
        toolBar.validate();
        toolBar.repaint();
    }


    /**
     * Delegates to the model's optimize, which drops blank codes and empty restriction entries
     * from the XML.
     */
    public void save() {
        ((QualifierListTableModel) getModel()).optimize();

    }


}
