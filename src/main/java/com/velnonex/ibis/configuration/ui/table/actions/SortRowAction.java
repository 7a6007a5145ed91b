/*
 * Toolset action that reorders the connection lines of a ConfigurableConnectionLinesComponent
 * table by where their targets lie in the layout, top to bottom and then left to right. perform
 * reads the selected line and its source's properties, sorts the full line list in place, rebuilds
 * the table model from the sorted list and the chosen property handler, reselects the line, and
 * refreshes the move-row actions. The selected line and the property handler are kept in fields
 * between these steps, so the steps must run in that order.
 */
package com.velnonex.ibis.configuration.ui.table.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;
import com.velnonex.ibis.configuration.workflowtool.dialogs.ConfigurableConnectionLinesComponent;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.Comparator;
import java.util.List;

import javax.swing.ImageIcon;

public class SortRowAction extends AbstractToolsetAction {
  private static final ImageIcon ICON = ImageServer.getInstance()
      .getImageIcon("16x16/colored/toolbar_vertical-layout_16.svg");
  private final BaseTable baseTable;
  /**
   * Selected line captured at the start of perform so it can be selected again after the model is
   * replaced.
   */
  private ConnectionLine currentConfiguredConnectionLine;
  private IBISPropertyHandler propertyHandler;

  /**
   * Creates a new {@link SortRowAction} that sorts the connection lines of the table by the layout position of their targets
   *
   * @param baseTable the table whose rows are sorted
   */
  public SortRowAction(BaseTable baseTable) {
    super(BasePanel.getLangString("DeMultiplexerEditorPanelSortModuleAction"), ICON);
    // For connection-line tables the icon is loaded from the SVG path as a buffered image and
    // replaces the ICON passed to super.
    if (baseTable instanceof ConfigurableConnectionLinesComponent) {
      String path = SvgUtil.getSVGPath("16x16/colored/toolbar_vertical-layout_16.svg");
      BufferedImage bufferedIcon = ImageServer.getInstance().loadImageAsBufferedImage(path);
      setIcon(new ImageIcon(bufferedIcon));
    }
    this.baseTable = baseTable;
  }

  /**
   * @return whether the action is currently usable
   */
  @Override
  public boolean canPerform() {
    // Sorting needs at least two rows; with one row or none the order cannot change.
    return super.canPerform() ? baseTable.getRowCount() > 1 : false;
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    // The table is used as a ConfigurableConnectionLinesComponent, and the source element of its
    // selected line supplies the properties for the rebuilt model.
    this.currentConfiguredConnectionLine = ((ConfigurableConnectionLinesComponent) baseTable).getSelectedConnectionLine();
    DrawElementValue source = ((ConfigurableConnectionLinesComponent) baseTable).getSelectedConnectionLine().getSource()
        .getDrawElementValue();
    getConnectionLineProperties(source);
    List<? extends ConnectionLine> configurableConnectionLines = ((ConfigurableConnectionLinesComponent) baseTable).getAllConnectionLines();
    sortModuleByLayout(configurableConnectionLines);
    updateRowMoveAction();
  }

  /**
   * Get the drawelementvalue configuration for the source of the line in the table
   */
  private void getConnectionLineProperties(DrawElementValue source) {
    // Non-empty source properties are copied into a new handler; otherwise the workflow module
    // properties of the current model are reused, which has to happen before setModel replaces
    // that model.
    if (source.getProperties().isEmpty()) {
      propertyHandler = ((ConfigurableConnectionLinesComponent.ConfigurableConnectionLinesComponentModel) baseTable.getBaseTableModel())
          .getWorkflowModuleProperties();
    } else {
      propertyHandler = new IBISPropertyHandler(source.getProperties().copy());
    }
  }

  /**
   * move action refresh for table
   */
  private void updateRowMoveAction() {
    // The new order changes which rows can move up or down, so both move actions are re-evaluated.
    baseTable.setTableActionEnabled(baseTable.getMoveRowUpAction());
    baseTable.setTableActionEnabled(baseTable.getMoveRowDownAction());
  }

  /**
   * Sort table rows by the y and x coordinates of the line targets and reselect the previously selected connection line
   *
   * @param configurableConnectionLines the connection lines to sort
   */
  private void sortModuleByLayout(List<? extends ConnectionLine> configurableConnectionLines) {
    configurableConnectionLines.sort(new Comparator<ConnectionLine>() {

      @Override
      public int compare(ConnectionLine cl1, ConnectionLine cl2) {
        return compareCordinatePoints(getXYCoordinates(cl1), getXYCoordinates(cl2));
      }

      public int compareCordinatePoints(Point point1, Point point2) {
        // Orders by y first and uses x only on ties: targets at (50,10) and (20,10) have equal y,
        // so the one at x 20 comes first, and a target at (0,5) precedes both.
        int yCompareResult = Double.compare(point1.getY(), point2.getY());
        if (yCompareResult == 0) {
          return Double.compare(point1.getX(), point2.getX());
        }
        return yCompareResult;
      }

      private Point getXYCoordinates(ConnectionLine connectionLine) {
        return connectionLine.getTarget().getBounds().getLocation();
      }
    });
    // The list was sorted in place, so a new model is built from it with the property handler, and
    // then the remembered line is selected again.
    baseTable.setModel(((ConfigurableConnectionLinesComponent) baseTable).new ConfigurableConnectionLinesComponentModel(
        configurableConnectionLines, propertyHandler));
    ((ConfigurableConnectionLinesComponent) baseTable).setSelectedValue(currentConfiguredConnectionLine, true);
  }

}
