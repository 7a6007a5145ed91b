package com.velnonex.ibis.configuration.repository.content.views.bpmrules;

import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.AbstractTableSortComparator;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.repository.types.RepositoryRule;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Base table model used for prebuilt and custom BPM rules.
*
 */
public abstract class AbstractBpmRulesTableModel<T extends BpmRule> extends AbstractBaseTableModel<T> {
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new AbstractBpmRulesTableModel.
     * <p>
     *
     * @param columnNames from here the names for the table model's columns are read
     */
    public AbstractBpmRulesTableModel(String columnNames) {
        super(columnNames);
    }

    /**
     * Creates a new AbstractBpmRulesTableModel.
     * <p>
     *
     * @param columnNames from here the names for the table model's columns are read
     */
    public AbstractBpmRulesTableModel(String[] columnNames) {
        super(columnNames);
    }

    /**
     * Returns the RepositoryRule that is located at the indicated row index of this table model.
     * <p>
     *
     * @param rowIndex index of the row for which the RepositoryRule should be returned
     * @return the RepositoryRule
     */
    public RepositoryRule getRepositoryObject(final int rowIndex) {
        // rowIndex must be a valid model index, and every row must be a BpmRule.
        final BpmRule row = (BpmRule) getRow(rowIndex);
        return row.getRepositoryObject();
    }

    /**
     * Returns the index of the row in this table model that stores information about the given RepositoryObject.
     *
     * @param repositoryObject RepositoryObject for which the row index should be returned
     * @return the row index, or -1 if there is no such row in this table model
     */
    public int getRowIdxOfRepositoryObject(RepositoryObject repositoryObject) {
        final int numberOfRows = rows.size();
        for (int i = 0; i < numberOfRows; i++) {
            // Linear scan that returns the first row whose object equals the argument. Every row
            // must have a non-null repository object, or this throws a NullPointerException.
            if (rows.get(i).getRepositoryObject().equals(repositoryObject)) {
                return i;
            }
        }
        // Returned for an empty model as well as for no match.
        return -1;
    }

    /**
     * Returns the RepositoryObjects that are located at the given row indexes of this table model.
     * <p>
     *
     * @param rowIdxs array of indices of the rows for which the RepositoryObjects should be returned
     * @return list of RepositoryObjects
     */
    public ArrayList<RepositoryObject> getRepositoryObjects(int[] rowIdxs) {
        final ArrayList<RepositoryObject> repositoryObjects = new ArrayList<>();

        // A null array yields an empty list. Duplicate indices yield duplicate entries, in the
        // order given.
        if (rowIdxs != null) {
            for (int rowIdx : rowIdxs) {
                repositoryObjects.add(getRepositoryObject(rowIdx));
            }
        }

        return repositoryObjects;
    }

    /**
     * Returns all RepositoryObjects of this table model.
     *
     * @return list of RepositoryObjects
     */
    public ArrayList<RepositoryObject> getRepositoryObjects() {
        final ArrayList<RepositoryObject> result = new ArrayList<>();

        // Objects are returned in current model row order.
        for (final BpmRule row : rows) {
            result.add(row.getRepositoryObject());
        }

        return result;
    }

    /**
     * Returns the comparator for the indicated table column.
     *
     * @param column the column index which is to be compared
     */
    @Override
    public Comparator<T> getSortComparator(final int column, final Integer sortOrder) {
        // Sorting compares the same values that getValueAt shows in the cells, so the sort order
        // follows the displayed column content.
        return new AbstractTableSortComparator<T>(column, sortOrder) {

            @Override
            public Object getColumnValue(final T bpmRuleObject, final int columnIndex) {
                return AbstractBpmRulesTableModel.this.getValueAt(bpmRuleObject, columnIndex);
            }
        };
    }
}
