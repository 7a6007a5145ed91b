/*
 * Supplies six read-only columns for each RepositoryVersion row, and sorts by the same values the
 * cells show. It also offers three tests that VersionsTable uses to decide which versions may be
 * deleted or restored. isHighestVersion relies on the versions' natural ordering. isHEADVersion
 * compares the number after the first dot of each name. isInitialVersion parses each whole name as
 * a float.
 */
package com.velnonex.ibis.configuration.repository.content.views.standard;

import com.velnonex.ibis.configuration.repository.RepositoryVersion;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.AbstractTableSortComparator;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Model for Versions table
 *
 */
public class VersionsTableModel extends AbstractBaseTableModel<RepositoryVersion> {

    /**
     * VersionsTable sets its cell renderers by these same indices, so the header order in the
     * constructor must match them.
     */
    public static final int COL_VERSION = 0;
    public static final int COL_TAG = 1;
    public static final int COL_CREATED = 2;
    public static final int COL_CREATED_BY = 3;
    public static final int COL_SIZE = 4;
    public static final int COL_COMMENT = 5;

    /**
     * Constructor
     */
    public VersionsTableModel() {
        super(new String[]{
                    BasePanel.getLangString("Repository.table.versions.col.version"),
                    BasePanel.getLangString("Repository.table.versions.col.tags"),
                    BasePanel.getLangString("Repository.table.versions.col.creation"),
                    BasePanel.getLangString("Repository.table.versions.col.creator"),
                    BasePanel.getLangString("Repository.table.versions.col.size"),
                    BasePanel.getLangString("Repository.table.versions.col.comment")
                });
    }

    @Override
    public Class<RepositoryVersion> getRowClass() {
        return RepositoryVersion.class;
    }

    @Override
    public Object getValueAt(RepositoryVersion row, int columnIndex) {
        switch (columnIndex) {
            case COL_VERSION:
                // The version column returns the whole row, so its renderer and the sort
                // comparator get the RepositoryVersion itself rather than a string.
                return row;
            case COL_TAG:
                // All tag names of the version are joined into one cell, with a comma as the
                // separator.
                return StringUtil.implode(",", row.getTagNames());
            case COL_CREATED:
                return row.getCreated();
            case COL_CREATED_BY:
                return row.getCreatedBy();
            case COL_SIZE:
                RepositoryObject repositoryObject = row.getObject();
                // A version without an object shows a size of 0.
                if (repositoryObject == null) {
                    return 0L;
                } else {
                    return row.getObject().getContentSize();
                }
            case COL_COMMENT:
                return row.getComment();
        }

        // Any column outside the six defined ones shows an empty string.
        return "";
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    @Override
    public Comparator<RepositoryVersion> getSortComparator(final int column, Integer sortOrder) {
        // Sorting compares the values returned by getValueAt, the same ones the cells display.
        return new AbstractTableSortComparator<RepositoryVersion>(column, sortOrder) {

            @Override
            public Object getColumnValue(RepositoryVersion repositoryVersion, int columnIndex) {
                return VersionsTableModel.this.getValueAt(repositoryVersion, columnIndex);
            }
        };
    }

    public boolean isHighestVersion(RepositoryVersion version) {
        List<RepositoryVersion> repositoryVersions = getRows();
        // Sorts the model's row list by the versions' natural ordering, then compares the last
        // element with the given version using equals.
        Collections.sort(repositoryVersions);
        return repositoryVersions.get(repositoryVersions.size() - 1).equals(version);
    }

    public boolean isHEADVersion(int rowIdx) {
        Integer highestVersion = 0;
        Integer currentVersion = 0;
        List<RepositoryVersion> versionList = getRows();
        for (int i = 0; i < versionList.size(); i++) {
            RepositoryVersion version = versionList.get(i);

            try {
                // Only the part after the first dot counts: 1.2, 1.10 and 1.7 give 2, 10 and 7, so
                // row 1.10 is HEAD. Names without a dot or with a non-numeric second part are
                // skipped; such a row keeps 0 and is therefore not HEAD, unless no name parses at
                // all.
                Integer versionNumber = Integer.parseInt(version.getName().split("\\.")[1]);
                if (i == rowIdx) {
                    currentVersion = versionNumber;
                }

                if (highestVersion == 0 || versionNumber > highestVersion) {
                    highestVersion = versionNumber;
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
                //ignored
            }
        }

        return currentVersion.equals(highestVersion);
    }

    public boolean isInitialVersion(int rowIdx) {
        float lowestVersion = 0;
        float currentVersion = 0;
        List<RepositoryVersion> versionList = getRows();
        for (int i = 0; i < versionList.size(); i++) {
            RepositoryVersion version = versionList.get(i);

            try {
                // Each whole name is parsed as a float: 1.1, 1.2 and 1.3 give 1.1f, 1.2f and 1.3f,
                // so row 1.1 is the initial version. A row whose name does not parse keeps 0 and
                // is not initial, unless no name parses at all.
                float versionNumber = Float.parseFloat(version.getName());
                if (i == rowIdx) {
                    currentVersion = versionNumber;
                }

                if (lowestVersion == 0 || versionNumber < lowestVersion) {
                    lowestVersion = versionNumber;
                }
            } catch (NumberFormatException ex) {
                //ignored
            }
        }

        return currentVersion == lowestVersion;
    }
}
