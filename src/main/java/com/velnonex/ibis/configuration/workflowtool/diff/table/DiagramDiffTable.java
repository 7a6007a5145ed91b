/*
 * Shows the differences between two workflow diagrams as a single-selection table of DiffNode
 * rows, one row per difference, with a type icon, the element name, the reference id and a details
 * marker. Clicks and arrow keys pass the current row to SelectAndScrollAction together with both
 * draw surfaces, so the element is located in the two diagrams. A double click or Enter opens a
 * details dialog for the row's node instead. The model reports DiffType for column 0 and Boolean
 * for column 3, and these column classes choose the two nested renderers.
 */
package com.velnonex.ibis.configuration.workflowtool.diff.table;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.TableSorter;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.diff.DiffNode;
import com.velnonex.ibis.configuration.workflowtool.diff.DiffNode.DiffType;
import com.velnonex.ibis.configuration.workflowtool.diff.actions.DisplayDiffNodeDetailsDialogAction;
import com.velnonex.ibis.configuration.workflowtool.diff.actions.SelectAndScrollAction;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class DiagramDiffTable extends BaseTable {

  private static final long serialVersionUID = 1L;
private static final IBISTracer Tracer = IBISTracer.getTracer(DiagramDiffTable.class);
  
  
  /**
   * constructor
   */
  public DiagramDiffTable(final DrawSurface theRightDrawSurface, final DrawSurface theLeftDrawSurface) {
    super(false);

    // Both surfaces are kept in fields because the listeners read them only when an event arrives,
    // long after the constructor has returned.
    rightDrawSurface = theRightDrawSurface;
    leftDrawSurface = theLeftDrawSurface;
    // The model is set before the column setup below because the four columns come from its header
    // array.
    setModel(new DiagramDiffTableModel());
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    // Equal minimum and maximum widths pin the type column at 50 pixels and the details column at
    // 100, while the name and id columns only get preferred widths and share any extra space.
    getColumnModel().getColumn(0).setMinWidth(50);
    getColumnModel().getColumn(0).setMaxWidth(50);

    getColumnModel().getColumn(1).setPreferredWidth(300);
    getColumnModel().getColumn(2).setPreferredWidth(150);
    getColumnModel().getColumn(3).setMinWidth(100);
    getColumnModel().getColumn(3).setMaxWidth(100);

    TableSorter.applyTo(this);

    // double-click shows details, other clicks select the node in the diagrams
    addMouseListener(new MouseAdapter() {

      public void mouseClicked(MouseEvent theE) {
        // Swing reports a double click as a click with count 1 followed by one with count 2, so
        // the first click has already selected and scrolled by the time the details dialog opens.
        if (theE.getClickCount() == 2) {
          try {
            DiffNode node = ((DiagramDiffTableModel) getModel()).getRow(getSelectedRow());
            // When the model returns no node for the selected index, only a warning is logged and
            // no dialog opens.
            if (node != null) {
              new DisplayDiffNodeDetailsDialogAction(node).perform(null);
            } else {
              Tracer.warn("mouseDoubleClicked: No node selected");
            }
          } catch (VelnonexException ex) {
            // Action failures are logged and not rethrown, so the table keeps handling later
            // events.
            Tracer.error("mouseDoubleClicked: " + ex);
          }
        } else {
          try {
            new SelectAndScrollAction(rightDrawSurface, leftDrawSurface, DiagramDiffTable.this).perform(null);
          } catch (VelnonexException ex) {
            Tracer.error("mouseClicked: " + ex);
          }
        }
      }
    });

    // up/down arrows select the node, enter shows its details
    addKeyListener(new KeyAdapter() {

      // Enter is consumed on press so the table's default binding keeps the selection on this row.
      public void keyPressed(KeyEvent theE) {
        if (theE.getKeyCode() == KeyEvent.VK_ENTER) {
          theE.consume();
        }
      }

      // Arrow keys are handled on release, after the table's own key handling has moved the
      // selection on press, so the action works on the newly selected row.
      public void keyReleased(KeyEvent theE) {
        // select
        if (theE.getKeyCode() == KeyEvent.VK_DOWN || theE.getKeyCode() == KeyEvent.VK_UP) {
          try {
            new SelectAndScrollAction(rightDrawSurface, leftDrawSurface, DiagramDiffTable.this).perform(null);
          } catch (VelnonexException ex) {
            Tracer.error("keyReleased: " + ex);
          }

          // details
        } else if (theE.getKeyCode() == KeyEvent.VK_ENTER) {
          try {
            DiffNode node = ((DiagramDiffTableModel) getModel()).getRow(getSelectedRow());
            if (node != null) {
              new DisplayDiffNodeDetailsDialogAction(node).perform(null);
            } else {
              Tracer.warn("enter: No node selected");
            }
          } catch (VelnonexException ex) {
            Tracer.error("enter: " + ex);
          }
        }
      }
    });
    
    // These renderers take effect through the model's column classes: column 0 reports DiffType
    // and column 3 reports Boolean.
    setDefaultRenderer(Boolean.class, new DetailsRenderer());
    setDefaultRenderer(DiffNode.DiffType.class, new TypeRenderer());
  }

  private DrawSurface rightDrawSurface;
  private DrawSurface leftDrawSurface;

  @Override
  public String getComponentName() {

    // This table supplies no component name and no append, edit or delete action, and each of
    // these getters returns null.
    return null;

  }

  @Override
  public AppendRowsAction getAppendRowAction() {

    return null;

  }

  @Override
  public EditRowAction getEditSelectedRowAction() {

    return null;

  }

  @Override
  public DeleteRowsAction getDeleteSelectedRowsAction() {

    return null;

  }

  /* ============================================================================ */

  private static class DetailsRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	public Component getTableCellRendererComponent(JTable theTable, Object theValue, boolean theIsSelected, boolean theHasFocus,
        int theRow, int theColumn) {
      // The superclass call still applies the selection colours and focus border, and the text is
      // then cleared so that only an icon shows.
      super.getTableCellRendererComponent(theTable, theValue, theIsSelected, theHasFocus, theRow, theColumn);
      setText(null);
      setHorizontalAlignment(SwingConstants.CENTER);
      // The value is the row's hasDetailsComponent result, and true shows a search icon on rows
      // whose details can be opened by double click or Enter.
      if ((Boolean) theValue) {
        setIcon(ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_SEARCH));
      } else {
        setIcon(null);
      }
      return this;
    }
  }

  private static class TypeRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	public Component getTableCellRendererComponent(JTable theTable, Object theValue, boolean theIsSelected, boolean theHasFocus,
        int theRow, int theColumn) {
      super.getTableCellRendererComponent(theTable, theValue, theIsSelected, theHasFocus, theRow, theColumn);
      setText(null);
      setHorizontalAlignment(SwingConstants.CENTER);
      DiffType type = (DiffType) theValue;
      if (type.equals(DiffType.Changed)) {
        setIcon(ImageServer.getInstance().getImageIcon("14x14/colored/context-menu_diff-changed_14.png"));
        setToolTipText(BasePanel.getLangString("diff.diagram.table.changed"));
      } else if (type.equals(DiffType.Inserted)) {
        setIcon(ImageServer.getInstance().getImageIcon("14x14/colored/context-menu_diff-added_14.png"));
        setToolTipText(BasePanel.getLangString("diff.diagram.table.new"));
      } else if (type.equals(DiffType.Removed)) {
        setIcon(ImageServer.getInstance().getImageIcon("14x14/colored/context-menu_diff-removed_14.png"));
        setToolTipText(BasePanel.getLangString("diff.diagram.table.removed"));
      } else {
        // The renderer component is reused for every cell, so any other type has to clear the icon
        // and tooltip left over from the previous cell.
        setIcon(null);
        setToolTipText(null);
      }
      return this;
    }
  }
}
