/*
 * Maps each DiffNode row onto four columns: the diff type, the element name, the reference id, and
 * whether the node has a details component. The column classes decide which renderer the table
 * uses for each column. getSortComparator returns a DiffNodeComparator bound to the sorted
 * column's field and to a sort order that multiplies every comparison result.
 */
package com.velnonex.ibis.configuration.workflowtool.diff.table;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.diff.DiffNode;
import com.velnonex.ibis.configuration.workflowtool.diff.DiffNode.DiffType;

import java.util.Comparator;

public class DiagramDiffTableModel extends AbstractBaseTableModel<DiffNode> {

  private static final long serialVersionUID = 1L;

  public DiagramDiffTableModel() {
    // The header order has to match the column indexes used in getValueAt, getColumnClass and
    // getSortComparator.
    super(new String[] { BasePanel.getLangString("diff.diagram.dialog.header.type"),
      BasePanel.getLangString("diff.diagram.dialog.header.name"), BasePanel.getLangString("diff.diagram.dialog.header.id"),
      BasePanel.getLangString("diff.diagram.dialog.details.title") });
  }

  @Override
  public Class<?> getColumnClass(int theColumn) {
    if (theColumn == 0) {
      return DiffType.class;
    } else if (theColumn == 3) {
      return Boolean.class;
    } else {
      return String.class;
    }
  }

  @Override
  public int getColumnCount() {
    return 4;
  }

  @Override
  public Class<DiffNode> getRowClass() {
    return DiffNode.class;
  }

  @Override
  public Comparator<DiffNode> getSortComparator(int theColumn, Integer sortOrder) {
    // Any column index other than 0 to 2 falls through to the details comparison.
    if (theColumn == 0) {
      return new DiffNodeComparator(DiffNodeComparator.FieldToCompare.type, sortOrder);
    } else if (theColumn == 1) {
      return new DiffNodeComparator(DiffNodeComparator.FieldToCompare.elementName, sortOrder);
    } else if (theColumn == 2) {
      return new DiffNodeComparator(DiffNodeComparator.FieldToCompare.referenceId, sortOrder);
    } else {
      return new DiffNodeComparator(DiffNodeComparator.FieldToCompare.hasDetails, sortOrder);
    }
  }

  @Override
  public Object getValueAt(com.velnonex.ibis.configuration.workflowtool.diff.DiffNode row, int columnIndex) {
    switch (columnIndex) {
      case 0:
        return row.getDiffType();
      case 1:
        return row.getElementName();
      case 2:
        return row.getReferenceId();
      case 3:
        return row.hasDetailsComponent();
      default:
        // Indexes outside 0 to 3 return the node itself.
        return row;

    }
  }

  static class DiffNodeComparator implements Comparator<DiffNode> {

    enum FieldToCompare {
      elementName, hasDetails, referenceId, type
    }

    private FieldToCompare fieldToCompare = FieldToCompare.type;
    /**
     * sortOrder multiplies each result, so -1 reverses the comparison. For example, names "a" and
     * "b" give a negative compareTo, which becomes positive, so "b" sorts first.
     */
    private int sortOrder = 1;

    public DiffNodeComparator(FieldToCompare theField, int theSortOrder) {
      fieldToCompare = theField;
      sortOrder = theSortOrder;
    }

    @Override
    public int compare(DiffNode theO1, DiffNode theO2) {
      if (fieldToCompare.equals(FieldToCompare.type)) {
        DiffType type1 = theO1.getDiffType();
        DiffType type2 = theO2.getDiffType();
        // Types are ordered by their string form, not by their enum position.
        return type1.toString().compareTo(type2.toString()) * sortOrder;
      } else if (fieldToCompare.equals(FieldToCompare.elementName)) {
        // With sortOrder 1, a null name sorts after every non-null name. Two nulls count as equal
        // whatever the sort order.
        if (theO1.getElementName() == null && theO2.getElementName() != null) {
          return 1 * sortOrder;
        } else if (theO1.getElementName() == null && theO2.getElementName() == null) {
          return 0;
        } else if (theO1.getElementName() != null && theO2.getElementName() == null) {
          return -1 * sortOrder;
        }
        return theO1.getElementName().compareTo(theO2.getElementName()) * sortOrder;
      } else if (fieldToCompare.equals(FieldToCompare.referenceId)) {
        if (theO1.getReferenceId() == null && theO2.getReferenceId() != null) {
          return 1 * sortOrder;
        } else if (theO1.getReferenceId() == null && theO2.getReferenceId() == null) {
          return 0;
        } else if (theO1.getReferenceId() != null && theO2.getReferenceId() == null) {
          return -1 * sortOrder;
        }
        return theO1.getReferenceId().compareTo(theO2.getReferenceId()) * sortOrder;
      } else {
        // With sortOrder 1, rows with a details component sort after rows without one, and equal
        // flags compare as 0.
        if (theO1.hasDetailsComponent() && !theO2.hasDetailsComponent()) {
          return 1 * sortOrder;
        } else if (theO1.hasDetailsComponent() == theO2.hasDetailsComponent()) {
          return 0;
        } else {
          return -1 * sortOrder;
        }
      }
    }
  }
}
