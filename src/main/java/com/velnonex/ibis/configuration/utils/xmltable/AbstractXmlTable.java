/*
 * Abstract editable table that shows the child nodes of one XML element as rows and edits them
 * through an AbstractXmlTableModel. The toolbar buttons, the right-click popup menu and the key
 * listener all call the same addRow, removeRows, cut, copy and paste methods. Those methods read
 * the selection, change the model and then reselect rows through setSelectedRow or
 * setSelectedRows. Copied rows are kept in a clipboard list owned by the table, so paste can
 * insert them later, more than once. initToolbar must run before getPanel, search or
 * openSearchField, because those use the toolbar and search field that it creates.
 */
package com.velnonex.ibis.configuration.utils.xmltable;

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
import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeModel;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Subclasses supply init to build the table from a tree model. Edit operations reach the model
 * through getModel(), while setEditNode and the tree-model accessors use the model passed to the
 * constructor.
 */
public abstract class AbstractXmlTable extends JTable {

	/**
	 * These keys are looked up through BasePanel.getLangString to get the popup menu labels.
	 */
	private static final String MENU_ADD_ROW = "TableAddRow";
	private static final String MENU_REMOVE_ROW = "TableRemoveRow";
	private static final String MENU_CUT = "Cut";
	private static final String MENU_COPY = "Copy";
	private static final String MENU_PASTE = "Paste";
	     
	//Menu 
	private ISPopupMenu tableMenu = null;
	
	/**
	 * Stays null until initToolbar runs, and getPanel adds it to the panel as it is.
	 */
	private IBISJToolBar toolBar = null;
  
	//Used for copy&paste elements in the table
	private final List<Integer> clipBoard = new ArrayList<Integer>();
  
	/**
	 * True while the search field is shown; openSearchField flips it on each call.
	 */
	private boolean isSearchField = false;
	
	private IBISJTextField searchField;

	/**
	 * The model behind setEditNode, setTreeModel and getTreeModel.
	 */
	private final AbstractXmlTableModel tableModel;

	public AbstractXmlTable(final AbstractXmlTableModel tableModel){
		this.tableModel = tableModel;
	}
	
	protected abstract void init(final XmlTreeModel treeModel);

	  /**
	   * Initialize the table's toolbar
	   */
	  protected void initToolbar() {

			toolBar = new IBISJToolBar();
			toolBar.setAlignmentX(0.0F);
			toolBar.setBorderPainted(false); 
			toolBar.setBorder(null);
			toolBar.setFloatable(false);

			//AddRow-Button
			RolloverButton buttonAddRow = ComponentUtils.createButton(new AbstractAction("",ImageServer.getInstance()
					.getImageIcon("16x16/colored/edit_insert_16.png")) {
				public void actionPerformed(ActionEvent e) {
					addRow();
				}
			}, "AddRow");
			toolBar.add(buttonAddRow);
			buttonAddRow.setBorder(BorderFactory.createEmptyBorder());

			//RemoveRow-Button
			RolloverButton buttonRemoveRow = ComponentUtils.createButton(new AbstractAction("",ImageServer.getInstance()
					.getImageIcon("16x16/colored/edit_delete_16.png")) {
				public void actionPerformed(ActionEvent e) {
					removeRows();
				}
			}, "RemoveRows");
			toolBar.add(buttonRemoveRow);
			buttonRemoveRow.setBorder(BorderFactory.createEmptyBorder());

			JSeparator line = new JSeparator(SwingConstants.VERTICAL);
			line.setMaximumSize(new Dimension(3,10));
			toolBar.add(line);

			//Cut-Button
			RolloverButton buttonCut = ComponentUtils.createButton(new AbstractAction("",ImageServer.getInstance()
					.getImageIcon("16x16/colored/context-menu_mini-cut_16.png")) {
				public void actionPerformed(ActionEvent e) {
					cut();
				}
			}, "CutRows");
			toolBar.add(buttonCut);
			buttonCut.setBorder(BorderFactory.createEmptyBorder());

			//Copy-Button
			RolloverButton buttonCopy = ComponentUtils.createButton(new AbstractAction("",ImageServer.getInstance()
					.getImageIcon("16x16/colored/context-menu_mini-copy_16.png")) {
				public void actionPerformed(ActionEvent e) {
					copy();
				}
			}, "CopyRows");
			toolBar.add(buttonCopy);
			buttonCopy.setBorder(BorderFactory.createEmptyBorder());

			//Paste-Button
			RolloverButton buttonPaste = ComponentUtils.createButton(new AbstractAction("",ImageServer.getInstance()
					.getImageIcon("16x16/colored/context-menu_mini-paste_16.png")) {
				public void actionPerformed(ActionEvent e) {
					paste();
				}
			}, "PasteRows");
			toolBar.add(buttonPaste);
			buttonPaste.setBorder(BorderFactory.createEmptyBorder());

			line = new JSeparator(SwingConstants.VERTICAL);
			line.setMaximumSize(new Dimension(3,10));
			toolBar.add(line);

			//Search Button OpenSearchField
			RolloverButton searchButton = ComponentUtils.createButton(new AbstractAction("",ImageServer.
					getInstance().getImageIcon(IconConstants.CONTEXT_MENU_SEARCH)) {
				public void actionPerformed(ActionEvent e) {
					openSearchField();
				}
			} ,"OpenSearchField");
			searchButton.setToolTipText(BasePanel.getLangString("XmlPanelSearch"));
			toolBar.add(searchButton);
			searchButton.setBorder(BorderFactory.createEmptyBorder());

			//The search field is inserted in front of the trailing separator

			//Search field -> created but not yet shown!
			searchField = IBISComponentFactory.createTextField().withName("SearchValue");
			// Pressing Enter in the field runs search with its current text.
			searchField.addActionListener(e -> search());
			searchField.setFont(new Font(searchField.getFont()
					.getName(),Font.PLAIN,10));

			// Width 0 with the search button's minimum height, so the field matches the button
			// row.
			searchField.setPreferredSize(new Dimension(0,searchButton.getMinimumSize().height));
			toolBar.addSeparator(new Dimension(2,0));
			// getComponentCount() - 1 is the index of the separator added just before, so the
			// field goes in front of it.
			toolBar.add(searchField,(toolBar.getComponentCount() -1));
			// The field stays hidden until openSearchField is called.
			searchField.setVisible(false);


	  }
            
            /**
             * Searches the text of the first two columns, starting one row after the selection and
             * wrapping to the top. For example, with row 4 selected the search starts at 5; if
             * nothing matches from 5 on, it searches again from 0. If both passes return -1,
             * setSelectedRow ignores it and the selection stays as it was.
             */
            private void search(){
              String value = searchField.getText();
              int start = getSelectedRow();
              int found = ((AbstractXmlTableModel)getModel()).searchRow((start == -1)? 0 : start + 1, value);
              if ( found == -1 ){
                found = ((AbstractXmlTableModel)getModel()).searchRow(0, value);
              }
              setSelectedRow( found );
            }

  /**
   * Get this panel.
   *
   * @return panel to display the xml view
   */
  public JPanel getPanel() {
    IBISJPanel panel = new IBISJPanel(new BorderLayout());
    // Column reordering is turned off, so column indexes such as the 0 and 1 used by searchRow
    // keep their meaning.
    getTableHeader().setReorderingAllowed(false);

    //add table to scroll pane
    JScrollPane scrollPane = new JScrollPane();
    scrollPane.setViewportView(this);

    //add scroll pane to panel
    panel.add(scrollPane,BorderLayout.CENTER);
    panel.add(toolBar,BorderLayout.NORTH);

    return panel;
  }

  /**
   * Hands the element whose children become the rows to the model. The model throws
   * VelnonexException for a null node or a non-element node.
   */
  public void setEditNode(final XmlProcessingTreeNode node) throws VelnonexException {
    tableModel.setEditNode(node);
  }

  public void setTreeModel(final XmlTreeModel treeModel){
    tableModel.setTreeModel(treeModel);
  }

  public XmlTreeModel getTreeModel(){
    return tableModel.getTreeModel();
  }

  // MENU

  /**
   * Creates the menus for copy and paste in the table
   */
  protected void createMenus() {

    // ADD
    AbstractAction actionAddRow = new AbstractAction(BasePanel.getLangString(MENU_ADD_ROW),
        ImageServer.getInstance().getImageIcon("16x16/colored/edit_insert_16.png")) {
      public void actionPerformed(final ActionEvent event) {
        addRow();
      }
    };
    IBISJMenuItem menuAddRow = new IBISJMenuItem(actionAddRow);
    // Insert and Delete are also handled by the key listener below, which works whether or not the
    // menu is open.
    menuAddRow.setAccelerator(KeyStroke.getKeyStroke( KeyEvent.VK_INSERT,0));

    // REMOVE
    AbstractAction actionRemoveRow = new AbstractAction(BasePanel.getLangString(MENU_REMOVE_ROW),
        ImageServer.getInstance().getImageIcon("16x16/colored/edit_delete_16.png")) {
      public void actionPerformed(final ActionEvent event) {
        removeRows();
      }
    };
    IBISJMenuItem menuRemoveRow = new IBISJMenuItem(actionRemoveRow);
    menuRemoveRow.setAccelerator(KeyStroke.getKeyStroke( KeyEvent.VK_DELETE,0));

    // CUT
    AbstractAction actionCut = new AbstractAction(BasePanel.getLangString(MENU_CUT),
        ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-cut_16.png")) {
      public void actionPerformed(final ActionEvent event) {
        cut();
      }
    };
    IBISJMenuItem menuCut = new IBISJMenuItem(actionCut);
    menuCut.setAccelerator(KeyStroke.getKeyStroke( KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK));

    // COPY
    AbstractAction actionCopy = new AbstractAction(BasePanel.getLangString(MENU_COPY),
        ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-copy_16.png")) {
      public void actionPerformed(final ActionEvent event) {
        copy();
      }
    };
    IBISJMenuItem menuCopy = new IBISJMenuItem(actionCopy);
    menuCopy.setAccelerator(KeyStroke.getKeyStroke( KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));

    // PASTE
    AbstractAction actionPaste = new AbstractAction(BasePanel.getLangString(MENU_PASTE),
        ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-paste_16.png")) {
      public void actionPerformed(final ActionEvent event) {
        paste();
      }
    };
    IBISJMenuItem menuPaste = new IBISJMenuItem(actionPaste);
    menuPaste.setAccelerator(KeyStroke.getKeyStroke( KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));

    tableMenu = new ISPopupMenu();

    tableMenu.add(menuAddRow);
    tableMenu.add(menuRemoveRow);
    tableMenu.add(new JSeparator());
    tableMenu.add(menuCut);
    tableMenu.add(menuCopy);
    tableMenu.add(menuPaste);

    // Only a right-button click opens the popup, at the point of the click.
    MouseAdapter mouseAdapter = new MouseAdapter() {
      public void mouseClicked(final MouseEvent evt) {
        if (SwingUtilities.isRightMouseButton(evt))
            tableMenu.show(evt.getComponent(), evt.getX(), evt.getY());
      }
    };

    this.addMouseListener(mouseAdapter);
    this.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // The modifiers must equal Ctrl alone, so Ctrl+Shift+C does not copy. Every other modifier
        // state falls to the else branch, so Shift+Delete still removes rows.
        if (event.getModifiersEx() ==  InputEvent.CTRL_DOWN_MASK){
          if (keyCode == KeyEvent.VK_X) {
            cut();
            // Consuming the event keeps the JTable's own key bindings from also acting on the key.
            event.consume();
          } else if (keyCode == KeyEvent.VK_C) {
            copy();
            event.consume();
          } else if (keyCode == KeyEvent.VK_V) {
            paste();
            event.consume();
          }
        } else {
          if (keyCode == KeyEvent.VK_DELETE) {
            removeRows();
            event.consume();
          } else if (keyCode == KeyEvent.VK_INSERT) {
            addRow();
            event.consume();
          }
        }
      }
    });
  }

  /**
   * Inserts copies of the clipboard rows after the last selected row
   */
  protected void paste() {
    // Uses the last selected index as the anchor. For selection {2, 3, 5} with 2 clipboard
    // entries, fresh clones go in at rows 6 and 7 and those two rows get selected.
    int[] row = getSelectedRows();
    int selectedRow = -1;
    if (row.length > 0){
      selectedRow = row[row.length - 1];
    }
    // With no selection or an empty clipboard, nothing is pasted.
    if (selectedRow >= 0) {

      int pasteCount = clipBoard.size();
      if(pasteCount > 0){
        ((AbstractXmlTableModel)getModel()).insertData(selectedRow +1,
            ((AbstractXmlTableModel)getModel()).makeCopy(clipBoard));
        setSelectedRows(selectedRow +1, pasteCount);
      }
    }
  }

  /**
   * Copy table selection into clipboard
   */
  protected void copy() {
    int[] selectedRows = getSelectedRows();
    // An empty selection leaves the previous clipboard contents in place.
    if (selectedRows.length > 0) {
      clipBoard.clear();
      // Stores copies, so later edits to the table rows do not change what will be pasted.
      clipBoard.addAll(((AbstractXmlTableModel)getModel()).getDataCopy(selectedRows));
    }
  }

  /**
   * Cut table selection into clipboard
   */
  protected void cut() {
    copy();
    // Runs after copy, so the rows are copied before they leave the model. With an empty selection
    // the clipboard is kept and no rows are removed.
    removeRows();
  }

  /**
   * Removes selected rows
   */
  protected void removeRows() {
    // The model deletes from the last index down, so the earlier indexes stay valid while it
    // works.
    int[] rows = getSelectedRows();
    ((AbstractXmlTableModel)getModel()).deleteRows(rows);

    // select the row at the position of the first removed row
    if ( (rows.length > 0) && (getRowCount() > 0) ) {
      // Reselects at the first removed position, or at the new last row if that position is now
      // past the end. For example, removing rows 3 and 4 of 5 leaves 3 rows, so row 2 gets
      // selected.
      setSelectedRow(rows[0]);
    }
  }

  /**
   * Appends a new row at the end of the table
   */
  protected void addRow() {
    // The current row count is the index the new row will get, so a table of 4 rows adds and
    // selects row 4.
    int row = getRowCount();
    AbstractXmlTableModel model = (AbstractXmlTableModel)getModel();
    model.insertRow(row, 1);
    setSelectedRow(row);
  }

  /**
   * Sets selection to the given row.
   *
   * @param row row number
   */
  protected void setSelectedRow(final int row) {
    // Negative rows, such as -1 from a failed search, leave the selection unchanged.
    if (row >= 0) {
      int newIndex = row;
      // position of the selected row must not be greater than the max row count
      if (row >= getRowCount()) {
        // Clamps to the last row; for example, row 7 in a 5-row table selects row 4.
        newIndex = (getRowCount() - 1);
      }

      setRowSelectionInterval(newIndex, newIndex);
      scrollRectToVisible(getCellRect(newIndex, 0, true));
    }
  }

  /**
   * Sets selection to the given rows.
   *
   * @param rowFirst the row to start the selection from
   * @param rowCount amount of rows to select
   */
  protected void setSelectedRows(final int rowFirst,final int rowCount) {
    // A count below 2 goes through the single-row path, which also handles negative starts.
    if ( (rowFirst < 0) || (rowCount < 2) ) {
      setSelectedRow(rowFirst);  // set only one row selected
    } else {

      int firstIndex = rowFirst;
      int lastIndex;

      // first location  must not be greater than the max row count
      if (rowFirst >= getRowCount()) {
        firstIndex = (getRowCount() - 1);
      }

      // last location must not be larger than than the max row count
      // (else the last rows are selected)
      if ( (firstIndex + rowCount) >= getRowCount()) {
        lastIndex = getRowCount() - 1;
      } else {
        lastIndex = firstIndex + rowCount - 1;
      }

      setRowSelectionInterval(firstIndex, lastIndex);
      // Scrolls so that the first row of the range is visible.
      scrollRectToVisible(getCellRect(firstIndex, 0, true));
    }
  }

  /**
   * Opens a search field
   */
  private void openSearchField() {
    // Each call toggles the field. Showing it also gives it focus so typing can start at once.
    if(!isSearchField){
      searchField.setVisible(true);
      isSearchField = true;
      searchField.requestFocus();
    } else{
      searchField.setVisible(false);
      isSearchField = false;
    }
    //revalidate Toolbar
    searchField.invalidate();
    toolBar.validate();
    toolBar.repaint();
  }

  /**
   * Saving only calls the model's optimize hook, which does nothing unless a subclass overrides
   * it.
   */
  public void save(){
    ((AbstractXmlTableModel)getModel()).optimize();
  }
}
