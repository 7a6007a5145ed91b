/*
 * Shows an XML document as a table whose first column is drawn by an ISXmlTreeAsRenderer, with
 * column 1 as a narrow assign column. The constructor installs the renderer taken from the model
 * before setting the model. It then takes row colours from the tree's cell renderer and sets up
 * right-click popups, drag and drop, the fixed-width column and a Tab binding. Drag-and-drop
 * events, clipboard actions and the XmlPanelChild data and search calls are forwarded to the tree,
 * which holds the document state. The table adds scrolling, row selection during drag hover and
 * tooltips translated into the tree's coordinates.
 */
package com.velnonex.ibis.configuration.utils.istreetable;

import com.velnonex.ibis.configuration.ui.table.TableColors;
import com.velnonex.ibis.configuration.utils.treetable.ColorTableCellRenderer;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeCellRenderer;

import java.awt.AWTKeyStroke;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.undo.UndoableEditSupport;

public class ISXmlTreeTable extends ISTreeTable implements
    DragGestureListener,
    DropTargetListener,
    DragSourceListener,
    XmlPanelChild {


  /**
   * Fixed width in pixels of column 1, the assign column.
   */
  protected static final int ASSIGN_COLUMN_SIZE = 23;
  protected ISXmlTreeAsRenderer xmlTree;
  /**
   * Rows remembered for drag hover, which dragEnter resets to -1.
   */
  protected int lastRow1 = -1, lastRow2 = -1;

  protected TableColumn assignColumn;

  public ISXmlTreeTable( ISTreeTableModel tableModel ) {
    super();

    // tableModel.getTree() must return an ISXmlTreeAsRenderer, as the cast on the next line
    // requires.
    setTreeTableCellRenderer( tableModel.getTree() );
    this.xmlTree = (ISXmlTreeAsRenderer) treeRenderer;

    setModel( tableModel );

    // String cells get the tree renderer's foreground and both of its row backgrounds, so text
    // columns match the tree column's colours.
    XmlTreeCellRenderer renderer = (XmlTreeCellRenderer) getTree()
        .getCellRenderer();
    ColorTableCellRenderer cellRenderer = new ColorTableCellRenderer(
        renderer.getForeground(), renderer
            .getBackgroundNonSelectionColor(), renderer
            .getSecondBackground() );
    setDefaultRenderer( String.class, cellRenderer );

    getTree().setRootVisible( false );
    getTree().setShowsRootHandles( false );

    setShowVerticalLines( true );
    setShowHorizontalLines( true );
    setGridColor( TableColors.getGridColor() );

    MouseListener mouseListener = new MouseAdapter() {

      @Override
      public void mouseClicked( MouseEvent e ) {

        // A right-click with at most one selected row first selects the clicked row, while a
        // larger selection is kept as it is.
        if ( SwingUtilities.isRightMouseButton( e ) ) {
          if ( getTree().getSelectionCount() <= 1 ) {
            getTree().setSelectionRow( rowAtPoint( e.getPoint() ) );
          }
          if ( getTree().getSelectionCount() > 0 ) {
            // The editor's timer is stopped before the popup is shown over the table at the click
            // point.
            getXmlTree().getXmlTreeCellEditor()
                .stopCellEditingTimer();
            (( ISXmlTreeAsRenderer ) getTree()).getCurrentPopupMenu().show( ISXmlTreeTable.this,
                e.getX(), e.getY() );
            revalidate();
          }
        }
      }

      @Override
      public void mouseExited( MouseEvent e ) {
        // Leaving the table clears the tree's hover and auto-scroll flags that dragOver reads.
        xmlTree._doHover = false;
        xmlTree._scrollTimerActive = false;
      }

    };
    addMouseListener( mouseListener );

    // The table acts as both drop target and drag gesture source with itself as the listener, and
    // each callback below forwards to the tree.
    setDropTarget( new DropTarget( this, DnDConstants.ACTION_COPY_OR_MOVE,
        this ) );
    DragSource dragSource = DragSource.getDefaultDragSource();

    dragSource.createDefaultDragGestureRecognizer( this,
        DnDConstants.ACTION_COPY_OR_MOVE,
        this);

    // Setting both the minimum and maximum width pins column 1 to ASSIGN_COLUMN_SIZE.
    assignColumn = getColumnModel().getColumn( 1 );
    assignColumn.setMinWidth( ISXmlTreeTable.ASSIGN_COLUMN_SIZE );
    assignColumn.setMaxWidth( ISXmlTreeTable.ASSIGN_COLUMN_SIZE );
    
    // Must follow setDefaultRenderer above, since it starts from the String renderer.
    setAssignColumnCellRenderer();

    bindTab(this);
  }

  void bindTab( JComponent component ) {

    // Tab toggles the selected column between the tree and value columns, so column 0 becomes 2
    // and 2 becomes 0. From any other column, the selection is set to that same column again.
    Action action = new AbstractAction() {

      public void actionPerformed( ActionEvent e ) {
        int c = getSelectedColumn();
        if ( c == ISXmlTreeTableModel.TREE_COLUMN )
          c = ISXmlTreeTableModel.VALUE_COLUMN;
        else if ( c == ISXmlTreeTableModel.VALUE_COLUMN )
          c = ISXmlTreeTableModel.TREE_COLUMN;
        getColumnModel().getSelectionModel().setSelectionInterval(
            c, c );
      }

    };

    // Emptying the forward traversal keys stops focus traversal from taking Tab, so the key
    // reaches the input map below.
    component.setFocusTraversalKeys( KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.<AWTKeyStroke> emptySet() );

    // Tab with no modifiers.
    KeyStroke ctrlTabStroke = KeyStroke.getKeyStroke( KeyEvent.VK_TAB, 0 );

    // Uses the map for when a descendant of the component has focus, so the binding also fires
    // while a child such as an editor is focused.
    InputMap im = component.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
    ActionMap am = component.getActionMap();

    im.put( ctrlTabStroke, "myTabAction" );
    am.put( "myTabAction", action );
  }

  /**
   * Gives column 1 a centred renderer derived from the String renderer, which must be a
   * ColorTableCellRenderer.
   */
  protected void setAssignColumnCellRenderer() {
    ColorTableCellRenderer defaultCellRenderer = (ColorTableCellRenderer) getDefaultRenderer( String.class );
    ColorTableCellRenderer centerCellRenderer = (ColorTableCellRenderer) defaultCellRenderer.clone();
    centerCellRenderer.setHorizontalAlignment( SwingConstants.CENTER );
    assignColumn.setCellRenderer( centerCellRenderer );
 }
  
  @Override
  public void updateUI() {
    super.updateUI();
    // The null check covers calls made before the tree renderer is assigned. Afterwards, the tree
    // follows the table's look and feel.
    if ( treeRenderer != null ) {
      treeRenderer.getTree().updateUI();
    }
  }

  public ISXmlTreeAsRenderer getXmlTree() {
    return (ISXmlTreeAsRenderer) treeRenderer;
  }

  @Override
  public String getToolTipText( MouseEvent event ) {
    String tip = null;
    java.awt.Point p = event.getPoint();

    int hitColumnIndex = columnAtPoint( p );
    int hitRowIndex = rowAtPoint( p );

    // Only hits on a cell are forwarded, and otherwise the table's own tooltip is used.
    if ( ( hitColumnIndex != -1 ) && ( hitRowIndex != -1 ) ) {
      TableCellRenderer renderer = getCellRenderer( hitRowIndex,
          hitColumnIndex );

      Component component = prepareRenderer( renderer, hitRowIndex,
          hitColumnIndex );

      if ( component instanceof JComponent ) {
        Rectangle cellRect = getCellRect( hitRowIndex, hitColumnIndex,
            false );
        // The tree renderer spans the whole table height from y 0, so its offset comes from row 0.
        // A point at (50, 65) over a tree column at x 0 stays (50, 65), which the tree reads as
        // its row 3 with 20-pixel rows.
        if ( renderer instanceof ISXmlTreeAsRenderer )
          cellRect = getCellRect( 0, hitColumnIndex, false );
        p.translate( -cellRect.x, -cellRect.y );
        // The event is rebuilt in the renderer's coordinates so the renderer picks the tooltip for
        // that spot.
        MouseEvent newEvent = new MouseEvent( component, event.getID(),
            event.getWhen(), event.getModifiersEx(), p.x, p.y, event
                .getXOnScreen(), event.getYOnScreen(), event
                .getClickCount(), event.isPopupTrigger(),
            MouseEvent.NOBUTTON );

        tip = ( (JComponent) component ).getToolTipText( newEvent );
      }
    }

    if ( tip == null )
      tip = getToolTipText();

    return tip;
  }


  public void dragGestureRecognized( DragGestureEvent dge ) {
    xmlTree.dragGestureRecognized( dge );
  }


  public void dragEnter( DropTargetDragEvent dtde ) {
    xmlTree.dragEnter( dtde );
    lastRow1 = -1;
    lastRow2 = -1;
  }

  public void dragOver( DropTargetDragEvent dtde ) {
    Point point = dtde.getLocation();
    // rowAtPoint gives -1 outside any row, and the hover handling below then does nothing.
    int row = rowAtPoint( point );

    // The tree decides whether the drop feedback changed and the table must repaint.
    if ( xmlTree.doDragOver( row, point ) ) {
      repaint();
    }

    if ( xmlTree._doHover ) {
      if ( row > -1  && (row != lastRow1 || row != lastRow2 ) ) {
        xmlTree.getDnDTimer().restart();
        // The absolute value of getY() is how far the table is scrolled in its viewport. Within 20
        // pixels of the visible top, the rect 20 pixels above the point is revealed; otherwise the
        // one 20 below, which only scrolls near the bottom edge. For example, scrolled by 200, a
        // point at y 210 gives 220 > 210 and reveals y 190.
        if ( Math.abs( getY() ) + 20 > point.y ) {
          scrollRectToVisible( new Rectangle( point.x, point.y - 20, 0,
              0 ) );
        } else {
          scrollRectToVisible( new Rectangle( point.x, point.y + 20, 0,
              0 ) );
        }
        // The hovered row becomes the tree selection, and the table then lays out again.
        xmlTree.setSelectionPath( xmlTree.getPathForRow( row ) );
        revalidate();
      }
    }
  }

  public void dropActionChanged( DropTargetDragEvent dtde ) {
    xmlTree.dropActionChanged( dtde );
  }

  public void dragExit( DropTargetEvent dte ) {
    xmlTree.dragExit( dte );
  }

  public void drop( DropTargetDropEvent dtde ) {
    xmlTree.drop( dtde );
  }


  public void dragEnter( DragSourceDragEvent dsde ) {
    xmlTree.dragEnter( dsde );
  }

  public void dragOver( DragSourceDragEvent e ) {
    xmlTree.dragOver( e );
  }

  public void dropActionChanged( DragSourceDragEvent dsde ) {
    xmlTree.dropActionChanged( dsde );
  }

  public void dragExit( DragSourceEvent dse ) {
    xmlTree.dragExit( dse );
  }

  public void dragDropEnd( DragSourceDropEvent dsde ) {
    xmlTree.dragDropEnd( dsde );
  }



  @Override
  public void setEditable( boolean editable ) {
    // Editing and accepting drops are switched together, and the tree holds the state that
    // isEditable reports.
    xmlTree.setEditable( editable );
    getDropTarget().setActive( editable );
  }

  @Override
  public boolean isEditable() {
    return xmlTree.isEditable();
  }

  @Override
  public void cut() {
    xmlTree.cut();
  }

  @Override
  public void copy() {
    xmlTree.copy();
  }

  @Override
  public void paste() {
    xmlTree.paste();
  }

  @Override
  public Component getComponent() {
    return this;
  }

  /**
   * No header is added to the scroll pane.
   */
  @Override
  public void setHeader( JScrollPane scrollPane ) {
  }

  @Override
  public JButton[] getToolBarComponents() {
    // No toolbar buttons are offered.
    return new JButton[0];
  }

  @Override
  public void setUndoSupport( UndoableEditSupport undoableEditSupport ) {
    xmlTree.setUndoSupport( undoableEditSupport );
  }

  @Override
  public boolean isViewable( MimeTypes mimeTypes ) {
    return xmlTree.isViewable( mimeTypes );
  }

  @Override
  public Object search( Object value, String mimeType ) {
    return xmlTree.search( value, mimeType );
  }

  @Override
  public Object searchFrom( Object from, Object value,
      String mimeType ) {
    return xmlTree.searchFrom( from, value,
        mimeType );
  }

  @Override
  public Object next() {
    return xmlTree.next();
  }

  @Override
  public Object previous() {
    return xmlTree.previous();
  }

  @Override
  public void setData( Object data, String mimeType ) {
    xmlTree.setData( data, mimeType );
  }

  @Override
  public Object getData( String mimeType ) {
    return xmlTree.getData( mimeType );
  }

  @Override
  public void removeData() {
    xmlTree.removeData();
  }

  @Override
  public Object getInitData( String mimeType ) {
    return xmlTree.getInitData( mimeType );
  }

  @Override
  public String getPreferredMimeType() {
    return xmlTree.getPreferredMimeType();
  }

  @Override
  public int[] getSearchCount() {
    return xmlTree.getSearchCount();
  }

  @Override
  public boolean isSearchCountAvailable() {
    return xmlTree.isSearchCountAvailable();
  }
}
