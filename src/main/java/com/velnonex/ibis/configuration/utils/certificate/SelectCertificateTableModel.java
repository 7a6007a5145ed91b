/*
 * Maps CertificateEntry records onto five table columns: a blank leading column, then alias,
 * subject, signature algorithm and validity. Headers come from BasePanel language strings in the
 * same order as the column constants.
 */
package com.velnonex.ibis.configuration.utils.certificate;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.util.Optional;

/**
 * Base model of the table showing certificate data from a keystore.
 */
public class SelectCertificateTableModel extends AbstractBaseTableModel<CertificateEntry> {

  /**
   * These indexes must match the header positions and the columns SelectCertificateTable
   * configures (0 and 4).
   */
  private static final int COLUMN_INDEX = 0;
  private static final int COLUMN_ALIASNAME = 1;
  private static final int COLUMN_SUBJECT = 2;
  private static final int COLUMN_SIGNATURE_ALGORITHM = 3;
  private static final int COLUMN_VALID_UNTIL = 4;

  public SelectCertificateTableModel() {
    super(getTableHeaders());
  }

  private static String[] getTableHeaders() {
    // The first header is blank to match column 0, whose cells are always empty.
    return new String[]{"",
        BasePanel.getLangString("Alias.Table.aliasname"),
        BasePanel.getLangString("Alias.Table.SubjectName"),
        BasePanel.getLangString("Alias.Table.algorithm"),
        BasePanel.getLangString("Alias.Table.validity")};
  }

  @Override
  public Object getValueAt(final CertificateEntry passwordManagerEntry, int columnIndex) {

    // A null row or the index column yields an empty cell.
    if (passwordManagerEntry == null || columnIndex == COLUMN_INDEX) {
      return "";
    }

    return switch (columnIndex) {
      // Optional.map turns a null component into an empty result, so a missing field shows as ""
      // rather than null; any index beyond 4 also gives "".
      case COLUMN_ALIASNAME -> Optional.of(passwordManagerEntry).map(CertificateEntry::alias).orElse("");
      case COLUMN_SUBJECT -> Optional.of(passwordManagerEntry).map(CertificateEntry::subject).orElse("");
      case COLUMN_SIGNATURE_ALGORITHM -> Optional.of(passwordManagerEntry).map(CertificateEntry::signatureAlgorithm).orElse("");
      case COLUMN_VALID_UNTIL -> Optional.of(passwordManagerEntry).map(CertificateEntry::validUntil).orElse("");

      default -> "";
    };
  }

  @Override
  public Class<CertificateEntry> getRowClass() {
    return CertificateEntry.class;
  }
}
