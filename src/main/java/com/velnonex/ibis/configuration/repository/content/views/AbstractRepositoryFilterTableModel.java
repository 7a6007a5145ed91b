package com.velnonex.ibis.configuration.repository.content.views;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.AbstractTableSortComparator;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Comparator;
import java.util.List;

/**
 * Read-only table of repository rows. Subclasses place the icon, name, modified-date and modifier
 * columns by returning their indices.
 */
public abstract class AbstractRepositoryFilterTableModel<T extends I_RepositoryFilterTableRow>
        extends AbstractBaseTableModel<T>
        implements I_RepositoryFilterTableModel<T> {

    /**
     * This is static so the no-arg constructor can build its header array inside the super call.
     * The text is looked up again on every call.
     */
    public static String getColumnChangedByHeader() {
		return BasePanel.getLangString("Repository.table.objects.col.modifier");
	}

	public static String getColumnChangedOnHeader() {
		return BasePanel.getLangString("Repository.table.objects.col.modified");
	}

	/**
	 * The icon column carries no header text.
	 */
	public static String getColumnIconHeader() {
		return "";
	}

	public static String getColumnNameHeader() {
		return BasePanel.getLangString("Repository.table.objects.col.name");
	}

    /**
     * Konstruktor.
     */
    public AbstractRepositoryFilterTableModel() {
        // Header order is icon, name, changed on, changed by. Subclasses using this constructor
        // must return indices 0 to 3 to match.
        super(new String[] {getColumnIconHeader(), getColumnNameHeader(), getColumnChangedOnHeader(), getColumnChangedByHeader()});
    }

    /**
     * Konstruktor.
     *
     * @param tableHeader
     */
    public AbstractRepositoryFilterTableModel(String[] tableHeader) {
        super(tableHeader);
    }

    /**
     * Spaltenindex für Icon.
     *
     * @return
     */
    protected abstract int getColumnIconIndex();

    /**
     * Spaltenindex für Name.
     *
     * @return
     */
    protected abstract int getColumnNameIndex();

    /**
     * Spaltenindex für Datum.
     *
     * @return
     */
    protected abstract int getColumnChangedOnIndex();

    /**
     * Spaltenindex für Benutzer.
     *
     * @return
     */
    protected abstract int getColumnChangedByIndex();

    /**
     * Returns the RepositoryObject associated with the given view row index.
     *
     * @param viewIndex the view index of the row
     * @return the RepositoryObject
     */
    @Override
    public RepositoryObject getRepositoryObject(final int viewIndex) {
        T contentTableRow = getRow(viewIndex);
        if (contentTableRow == null) {
            return null;
        }

        return contentTableRow.getRepositoryObject();
    }

    /**
     * Finds the row index (relating to the view!) for the given RepositoryObject.
     *
     * @param repositoryObject the RepositoryObject for which to find the view row index
     * @return the view index for the row
     */
    @Override
    public int getRowIndex(RepositoryObject repositoryObject) {
        if (repositoryObject == null) {
            return -1;
        }

        // Rows are matched by path, or by name when the path is unset, not by object identity. A
        // reloaded copy of the same object is therefore still found.
        String path = getRepositoryObjectPath(repositoryObject);

        // The result is the position in getRows(). Rows without a repository object are skipped,
        // and -1 means no match.
        List<T> rowList = getRows();
        for (int i = 0; i < rowList.size(); i++) {
            I_RepositoryFilterTableRow row = rowList.get(i);

            RepositoryObject repObj = row.getRepositoryObject();
            if (repObj != null && path.equals(getRepositoryObjectPath(repObj))) {
                return i;
            }
        }

        return -1;
    }

    private String getRepositoryObjectPath(RepositoryObject repositoryObject) {
        String path = repositoryObject.getPath();
        if (StringUtil.isSet(path)) {
            return path;
        }
        return repositoryObject.getName();
    }

    /**
     * Returns the Comparator for the chosen column index.
     *
     * @param sortColumnIndex the column index on which will be sorted
     * @return the Comparator for the sort
     */
    @Override
    public Comparator<T> getSortComparator(final int sortColumnIndex, Integer sort) {
        // Sorting reads the same values the table displays, through getValueAt(row, column).
        return new AbstractTableSortComparator<T>(sortColumnIndex, sort) {
            @Override
            public Object getColumnValue(T row, int columnIndex) {
                return AbstractRepositoryFilterTableModel.this.getValueAt(row, columnIndex);
            }
        };
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        T row = getRow(rowIndex);
        if (row == null) {
            return null;
        }

        return getValueAt(row, columnIndex);
    }

    /**
     * Returns the data object at the given column for a row.
     *
     * @param row T the row
     * @param columnIndex int the index of the column that holds the data object
     * @return the data object
     */
    @Override
    public Object getValueAt(T row, int columnIndex) {
        // Checks run in this order, so if two index methods return the same value the earlier
        // column wins. Unknown columns give null.
        if (columnIndex == getColumnIconIndex()) {
            return row.getIcon();
        } else if (columnIndex == getColumnNameIndex()) {
            return row.getName();
        } else if (columnIndex == getColumnChangedOnIndex()) {
            return row.getRepositoryObject() == null ? null : row.getRepositoryObject().getModified();
        } else if (columnIndex == getColumnChangedByIndex()) {
            return row.getRepositoryObject() == null ? null : row.getRepositoryObject().getModificator();
        } else {
            return null;
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Every cell is read-only.
        return false;
    }
}
