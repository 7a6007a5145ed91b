/*
 * Table model whose rows are BpmRule objects, shown in seven columns. The icon, name, changed-on
 * and changed-by indices go to the superclass, which fills those cells. This class fills the
 * description, type and schema-or-organigram cells from each rule.
 */
package com.velnonex.ibis.configuration.repository.content.views.bpmrules;

import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.repository.content.BpmRuleUtil;
import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData;

/**
 * BpmRules model for the JTable
 * 
 * 
 */
public class BpmRulesTableModel extends AbstractRepositoryFilterTableModel<BpmRule>
{

  private static final long serialVersionUID = 1L;

  /**
   * These indices must match the order of the headers passed in the constructor, from 0 to 6.
   */
  public static final int COL_ICON = 0;

  public static final int COL_NAME = 1;

  public static final int COL_DESCRIPTION = 2;

  public static final int COL_TYPE = 3;

  public static final int COL_SCHEMA = 4;

  private static final int COLUMN_CHANGEDON = 5;

  private static final int COLUMN_CHANGEDBY = 6;

  /**
   * Creates a new BpmRulesTableModel
   */
  public BpmRulesTableModel()
  {
    // The header order here sets the column positions: icon, name, description, type, schema or
    // organigram, changed on, changed by.
    super( new String[] { getColumnIconHeader(), getColumnNameHeader(),
        BasePanel.getLangString( "Repository.table.businessRules.col.description" ),
        BasePanel.getLangString( "Repository.table.businessRules.col.type" ),
        BasePanel.getLangString( "Repository.table.businessRules.col.schemaOrganigram" ), getColumnChangedOnHeader(),
        getColumnChangedByHeader() } );
  }

  @Override
  protected int getColumnChangedByIndex()
  {
    return COLUMN_CHANGEDBY;
  }

  @Override
  protected int getColumnChangedOnIndex()
  {
    return COLUMN_CHANGEDON;
  }

  @Override
  protected int getColumnIconIndex()
  {
    return COL_ICON;
  }

  @Override
  protected int getColumnNameIndex()
  {
    return COL_NAME;
  }

  @Override
  public Class<BpmRule> getRowClass()
  {
    return BpmRule.class;
  }

  @Override
  public Object getValueAt( BpmRule row, int columnIndex )
  {
    switch ( columnIndex )
    {
    case COL_DESCRIPTION:
      return row.getActualAbstract();
    case COL_TYPE:
      return BpmRuleUtil.getRuleTypeName( row.getRuleData().getRuleType() );
    case COL_SCHEMA:
      String value;
      // Decision rules show their schema file path. Every other rule type shows the workflow name
      // looked up by its organigram UID. A null result becomes an empty string so the cell never
      // holds null.
      if ( row.getRuleData().getRuleType() == RuleData.Type.DECISION_RULE )
      {
        value = row.getSchemaFilePath();
      }
      else
      {
        value = BasePanel.getWorkflowPanel().getWorkflowNameByUID( row.getOrganigramUID() );
      }
      return value != null ? value : "";
    default:
      // The icon, name and change-info columns, and any other index, are filled by the superclass.
      return super.getValueAt( row, columnIndex );
    }
  }

}
