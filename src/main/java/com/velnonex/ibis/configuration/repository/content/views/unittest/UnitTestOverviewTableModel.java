/*
 * Table model for the unit-test overview, with six columns: type icon, name, description,
 * workflow, changed by and changed on. The index getters tell the base class where its shared
 * columns sit, and this class fills in only description and workflow. getValueAt picks that text
 * by row kind, checked in this order: unit test, data row, report. Any other column or row kind
 * falls back to the base model.
 */
package com.velnonex.ibis.configuration.repository.content.views.unittest;

import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.server.unittest.model.AbstractUnitTest;
import com.velnonex.ibis.server.unittest.model.UnitTestTestCase;
import com.velnonex.ibis.server.unittest.validation.report.ValidationReport;

public class UnitTestOverviewTableModel extends AbstractRepositoryFilterTableModel<UnitTestRepositoryTestCase>{
   /**
    * These indexes must match the order of the headers passed to the constructor.
    */
   private final static int COLUMN_UNITTESTTYPE = 0;
   private final static int COLUMN_NAME = 1;
   private final static int COLUMN_DESCRIPTION = 2;
   private final static int COLUMN_WORKFLOW = 3;
   private final static int COLUMN_CHANGEDBY = 4;
   private final static int COLUMN_CHANGEDON = 5;

   public UnitTestOverviewTableModel() {

      super(new String[]{
            getColumnIconHeader(),
            getColumnNameHeader(),
            BasePanel.getLangString("UnittestOverviewTableHeaderDescriptionTitle"),
            BasePanel.getLangString("UnittestOverviewTableHeaderWorkflowTitle"),
            getColumnChangedByHeader(),
            getColumnChangedOnHeader()});
   }

   @Override
   protected int getColumnChangedByIndex() {
      return COLUMN_CHANGEDBY;
   }

   @Override
   protected int getColumnChangedOnIndex() {
      return COLUMN_CHANGEDON;
   }

   @Override
   protected int getColumnIconIndex() {
      return COLUMN_UNITTESTTYPE;
   }

   @Override
   protected int getColumnNameIndex() {
      return COLUMN_NAME;
   }

   /**
    * Gives text like "Start: <start> | End: <end>" from the report's start and end times.
    */
   private String getReportDescription(ValidationReport report) {
      return "Start: " + report.getStartTime() + " | End: " + report.getEndTime();
   }

   @Override
   public Class<UnitTestRepositoryTestCase> getRowClass() {
      return UnitTestRepositoryTestCase.class;
   }

   /**
    * Returns null when there is no row at the index, and for rows that carry no unit test.
    */
   public AbstractUnitTest getUnittest(int rowIndex) {
      UnitTestRepositoryTestCase row = getRow(rowIndex);
      if (row == null) {
         return null;
      }
      return row.getUnittest();
   }

   private String getUnittestDescription(AbstractUnitTest unittest) {
      return unittest.getDescription();
   }

   /**
    * Returns null when there is no row, and for rows without a report.
    */
   public ValidationReport getValidationReport(int rowIndex) {
      UnitTestRepositoryTestCase row = getRow(rowIndex);
      if (row == null) {
         return null;
      }
      return row.getReport();
   }

   @Override
   public Object getValueAt(UnitTestRepositoryTestCase row, int columnIndex) {
      if (row.getUnittest() != null){
         switch (columnIndex) {
            case COLUMN_DESCRIPTION:
               return getUnittestDescription(row.getUnittest());
            case COLUMN_WORKFLOW:
               // Only test cases have a workflow, so a suite shows an empty string in this column.
               if (row.getUnittest() instanceof UnitTestTestCase){
                  return ((UnitTestTestCase) row.getUnittest()).getWorkflowName();
               }
               return "";
            default:
               return super.getValueAt(row, columnIndex);
         }
      } else if (row instanceof UnitTestRepositoryTestCaseData){
         switch (columnIndex) {
            case COLUMN_DESCRIPTION:
               return ((UnitTestRepositoryTestCaseData) row).getDescription();
            case COLUMN_WORKFLOW:
               return ((UnitTestRepositoryTestCaseData) row).getWorkflowName();
            default:
               return super.getValueAt(row, columnIndex);
         }
      } else if (row.getReport() != null) {
         switch (columnIndex) {
            case COLUMN_DESCRIPTION:
               return getReportDescription(row.getReport());
            case COLUMN_WORKFLOW:
               return "";
            default:
               return super.getValueAt(row, columnIndex);
         }
      }

      return super.getValueAt(row, columnIndex);
   }
}
