/*
 * A table in which the user chooses, for each correlation set of a workflow, how a correlation
 * uses it. The model builds one row per correlation set, pairing the set with a copy of an
 * existing correlation of the same set name, or with a new empty one, and a used flag. Cells show
 * localized texts, and static forward and inverse maps translate between stored initiate or
 * pattern values and those texts in getValueAt and setValueAt. Choosing the empty initiate text
 * clears a row and marks it unused. getCorrelations returns only used rows.
 */
package com.velnonex.ibis.plugins.webservice.workflow;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.table.renderers.ComboBoxTableCellRenderer;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.plugins.webservice.Correlation;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.correlation.CorrelationSet;
import com.velnonex.ibis.utils.workflow.correlation.CorrelationSets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.ListSelectionModel;

public class CorrelationsTable extends BaseTable
{
   private static final long serialVersionUID = 1L;

   private final List<Correlation> correlations;
   private final CorrelationSets correlationSets;

   /**
    * Maps stored initiate values to display text; the empty key stands for "not used" and shows
    * the empty-initiate text.
    */
   private static final Map<String, String> initiateValueToLocalizedTextMap = new HashMap<String, String>();
   static
   {
      initiateValueToLocalizedTextMap.put("", BasePanel.getLangString("CorrelationsTable.EmptyInitiate"));
      initiateValueToLocalizedTextMap.put("yes", BasePanel.getLangString("CorrelationsTable.INITIATE_YES"));
      initiateValueToLocalizedTextMap.put("no", BasePanel.getLangString("CorrelationsTable.INITIATE_NO"));
      initiateValueToLocalizedTextMap.put("join", BasePanel.getLangString("CorrelationsTable.INITIATE_JOIN"));
   }

   /**
    * Static initializers run in textual order, so the map above is filled before it is inverted
    * here; the combo box lists this map's keys in HashMap iteration order, not the order they were
    * put.
    */
   private static final Map<String, String> localizedTextToInitiateValueMap = getInverseMap(initiateValueToLocalizedTextMap);

   private static final Map<String, String> patternValueToLocalizedTextMap = new HashMap<String, String>();
   static
   {
      patternValueToLocalizedTextMap.put("request", BasePanel.getLangString("CorrelationsTable.PATTERN_REQUEST"));
      patternValueToLocalizedTextMap.put("request-response", BasePanel.getLangString("CorrelationsTable.PATTERN_REQUEST_RESPONSE"));
      patternValueToLocalizedTextMap.put("response", BasePanel.getLangString("CorrelationsTable.PATTERN_RESPONSE"));
   }

   private static final Map<String, String> localizedTextToPatternValueMap = getInverseMap(patternValueToLocalizedTextMap);

   /**
    * Swaps keys and values; if two keys shared one display text, only one of them would survive in
    * the inverse.
    */
   private static <V, K> Map<V, K> getInverseMap(Map<K, V> map)
   {
      final Map<V, K> inverseMap = new HashMap<V, K>();
      for (K mapKey : map.keySet())
      {
         inverseMap.put(map.get(mapKey), mapKey);
      }
      return inverseMap;
   }

   private final boolean hidePatternColumn;
   private final boolean readOnly;

   public CorrelationsTable(final List<Correlation> correlations, final CorrelationSets correlationSets, boolean hidePatternColumn, boolean readOnly)
   {
      super(false);
      this.correlations = correlations;
      this.correlationSets = correlationSets;
      this.hidePatternColumn = hidePatternColumn;
      this.readOnly = readOnly;

      setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      setModel(new CorrelationsTableModel());
      // Column 1 holds the initiate choice and is always present; its editor offers localized
      // texts, which setValueAt maps back to stored values.
      getColumnModel().getColumn(1).setCellRenderer(new ComboBoxTableCellRenderer());
      final DefaultCellEditor colInitiateCellEditor = new DefaultCellEditor(new JComboBox(localizedTextToInitiateValueMap.keySet().toArray()));
      getColumnModel().getColumn(1).setCellEditor(colInitiateCellEditor);
      // When the pattern column is hidden, the model reports one column fewer, so column 2 does
      // not exist and must not be touched.
      if (!hidePatternColumn)
      {
         getColumnModel().getColumn(2).setCellRenderer(new ComboBoxTableCellRenderer());
         final DefaultCellEditor colPatternCellEditor = new DefaultCellEditor(new JComboBox(localizedTextToPatternValueMap.keySet().toArray()));
         getColumnModel().getColumn(2).setCellEditor(colPatternCellEditor);
      }
      getColumnModel().getColumn(0).setMinWidth(140);
      getColumnModel().getColumn(1).setMinWidth(100);
      if (!hidePatternColumn)
      {
         getColumnModel().getColumn(2).setMinWidth(70);
      }
      getColumnModel().getColumn(0).setPreferredWidth((int)(this.getWidth() * 0.85));

      getTableHeader().setReorderingAllowed(false);
      setRowHeight(20);
      setDragEnabled(false);
   }

   /**
    * The result holds the model's correlations for used rows, in row order; these are copies or
    * new objects, not the instances passed in, so edits reach the caller only through this list.
    */
   public List<Correlation> getCorrelations()
   {
      final List<Correlation> usedCorrelations = new ArrayList<Correlation>();
      for (final CorrelationWrapper correlationWrapper : getCorrelationsTableModel().getRows())
      {
         if (correlationWrapper.isUsed())
         {
            usedCorrelations.add(correlationWrapper.getCorrelation());
         }
      }
      return usedCorrelations;
   }

   /**
    * Applies the same used filter as getCorrelations but keeps each row's correlation set
    * alongside its correlation.
    */
   public List<CorrelationWrapper> getCorrelationWrappers()
   {
      final List<CorrelationWrapper> usedCorrelations = new ArrayList<CorrelationWrapper>();
      for (final CorrelationWrapper correlationWrapper : getCorrelationsTableModel().getRows())
      {
         if (correlationWrapper.isUsed())
         {
            usedCorrelations.add(correlationWrapper);
         }
      }
      return usedCorrelations;
   }

   @Override
   public AppendRowsAction getAppendRowAction()
   {
      // Rows are fixed to the list of correlation sets, so no append, delete or edit-row action is
      // offered.
      return null;
   }

   @Override
   public DeleteRowsAction getDeleteSelectedRowsAction()
   {
      return null;
   }

   @Override
   public EditRowAction getEditSelectedRowAction()
   {
      return null;
   }

   private CorrelationsTableModel getCorrelationsTableModel()
   {
      return (CorrelationsTableModel)getModel();
   }

   private class CorrelationsTableModel extends AbstractBaseTableModel<CorrelationWrapper>
   {
      private static final long serialVersionUID = 1L;

      /**
       * These are column indexes; COL_PATTERN is reachable only while the pattern column is shown.
       */
      final static int COL_CORRELATIONSET = 0;
      final static int COL_INITIATE = 1;
      final static int COL_PATTERN = 2;

      public CorrelationsTableModel()
      {
         super(new String[]
         { BasePanel.getLangString("CorrelationsTable.ColumnTitle.CorrelationSet"), BasePanel.getLangString("CorrelationsTable.ColumnTitle.Usage"),
                 BasePanel.getLangString("CorrelationsTable.ColumnTitle.Applies") });
         // Keyed by set name, so when two correlations name the same set, the later one wins.
         final Map<String, Correlation> usedCorrelationsMap = new HashMap<String, Correlation>();
         for (final Correlation correlation : correlations)
         {
            usedCorrelationsMap.put(correlation.getCorrelationSet(), correlation);
         }
         // One row per set, in the order the sets are returned; a correlation whose set name
         // matches no set gets no row and is absent from getCorrelations.
         for (final CorrelationSet correlationSet : correlationSets.getCorrelationSets())
         {
            CorrelationWrapper wrapper = null;
            if (usedCorrelationsMap.containsKey(correlationSet.getName())) // ... use existing correlation
            {
               // The correlation is copied, so table edits do not touch the caller's object.
               final Correlation correlation = usedCorrelationsMap.get(correlationSet.getName()).copy();
               wrapper = new CorrelationWrapper(correlation, correlationSet, true);
            }
            else // ... create new correlation
            {
               final Correlation newCorrelation = new Correlation();
               newCorrelation.setCorrelationSet(correlationSet.getName());
               // A new row starts unused with a null initiate, which is displayed as the
               // empty-initiate text.
               wrapper = new CorrelationWrapper(newCorrelation, correlationSet, false);
            }
            rows.add(wrapper);
         }
         fireTableDataChanged();
      }

      @Override
      public int getColumnCount()
      {
         final int count = super.getColumnCount();
         // Hiding removes the last header, which is the pattern column.
         return hidePatternColumn ? count - 1 : count;
      }

      @Override
      public Class<CorrelationWrapper> getRowClass()
      {
         return CorrelationWrapper.class;
      }

      @Override
      public Object getValueAt(CorrelationWrapper row, int columnIndex)
      {
         switch (columnIndex)
         {
            case (COL_CORRELATIONSET):
            {
               return row.getCorrelationSet().getName();
            }
            case (COL_INITIATE):
            {
               String initiateValue = row.getCorrelation().getInitiate();
               // A null initiate is looked up as the empty key, so new rows show the
               // empty-initiate entry.
               if (initiateValue == null)
               {
                  initiateValue = "";
               }
               return initiateValueToLocalizedTextMap.get(initiateValue);
            }
            case (COL_PATTERN):
            {
               // A null or unmapped pattern yields null, so the cell is blank.
               return patternValueToLocalizedTextMap.get(row.getCorrelation().getPattern());
            }
            default:
            {
               return "";
            }
         }
      }

      @Override
      public void setValueAt(Object value, int rowIndex, int columnIndex)
      {
         final CorrelationWrapper correlationWrapper = rows.get(rowIndex);
         switch (columnIndex)
         {
            case (COL_INITIATE):
            {
               // A null selection is treated the same as the empty choice.
               String localizedText = (String)value;
               if (localizedText == null)
               {
                  localizedText = "";
               }
               final String initiate = localizedTextToInitiateValueMap.get(localizedText);
               // For example, choosing the "yes" text maps back to "yes", which is stored and
               // marks the row used; choosing the empty text maps to "", which counts as unset, so
               // both initiate and pattern are cleared and the row becomes unused.
               if (StringUtil.isSet(initiate))
               {
                  correlationWrapper.getCorrelation().setInitiate(initiate);
                  correlationWrapper.setUsed(true);
               }
               else
               {
                  correlationWrapper.getCorrelation().setInitiate(null);
                  correlationWrapper.getCorrelation().setPattern(null);
                  correlationWrapper.setUsed(false);
               }
               // The whole row is refreshed because the pattern cell's value and whether it can be
               // edited both depend on the used flag.
               fireTableRowsUpdated(rowIndex, rowIndex);
               break;
            }
            case (COL_PATTERN):
            {
               // A value with no mapping stores a null pattern.
               String pattern = localizedTextToPatternValueMap.get(value);
               correlationWrapper.getCorrelation().setPattern(pattern);
               break;
            }
         }
      }

      @Override
      public boolean isCellEditable(int rowIndex, int columnIndex)
      {
         if (readOnly)
         {
            return false;
         }

         switch (columnIndex)
         {
            case (COL_CORRELATIONSET):
            {
               return false;
            }
            case (COL_INITIATE):
            {
               return true;
            }
            case (COL_PATTERN):
            {
               final CorrelationWrapper correlationWrapper = rows.get(rowIndex);
               // The pattern becomes editable only after an initiate value has marked the row
               // used.
               return correlationWrapper.isUsed();
            }
            default:
            {
               return false;
            }
         }
      }

   }

   /**
    * Pairs a row's correlation with its set and a used flag; getCorrelations filters on this flag,
    * not on the initiate value.
    */
   public static class CorrelationWrapper
   {
      private final Correlation correlation;
      private final CorrelationSet correlationSet;
      private boolean isUsed;

      public CorrelationWrapper(Correlation correlation, CorrelationSet correlationSet, boolean isUsed)
      {
         this.correlation = correlation;
         this.correlationSet = correlationSet;
         this.isUsed = isUsed;
      }

      public boolean isUsed()
      {
         return isUsed;
      }

      public void setUsed(boolean isUsed)
      {
         this.isUsed = isUsed;
      }

      public Correlation getCorrelation()
      {
         return correlation;
      }

      public CorrelationSet getCorrelationSet()
      {
         return correlationSet;
      }
   }

   @Override
   public String getComponentName()
   {
      return "Correlations";
   }
}
