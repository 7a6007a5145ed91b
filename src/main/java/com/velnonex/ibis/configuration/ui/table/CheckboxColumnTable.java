/*
 * A table in which one chosen column holds checkboxes, and whose rows usually show local and
 * remote compare values. When that column's class is Boolean, the context menu and key bindings
 * gain check-all and uncheck-all actions. A copy action writes the selected row's local value into
 * its remote value. Append, edit and delete row actions are switched off. When rendering,
 * prepareRenderer takes the CompareResult of the row from whichever known compare model backs the
 * table, and setColorCoding with addColorCoding color the text by how local and remote differ. The
 * actions are created on first use and cached, so each menu build reuses the same instances.
 */
package com.velnonex.ibis.configuration.ui.table;

import com.velnonex.ibis.configuration.compare.ServerConfigCompareResultTableModel;
import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.compare.CompareResultButtonCellRenderer;
import com.velnonex.ibis.configuration.compare.CompareResultDetailTableModel;
import com.velnonex.ibis.configuration.compare.CompareResultTableModel;
import com.velnonex.ibis.configuration.compare.EDICompareResultTableModel;
import com.velnonex.ibis.configuration.compare.LibraryCompareResultTableModel;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.CheckAllCheckBoxesAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.table.actions.UncheckAllCheckBoxesAction;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.table.TableCellRenderer;

import org.eclipse.jetty.util.StringUtil;

/**
 * A table for columns consisting mostly of checkboxes.
 * Has a convenience-context menu which allows the selection
 * of all checkboxes to select them, with additional actions
 * specified by the subclasses.
 */
public class CheckboxColumnTable extends BaseTable
{
  /**
   * View column index of the checkbox column, fixed at construction. It sets the column width and
   * decides, through its column class, whether the check-all entries appear.
   */
  private final int checkboxColumnIndex;
  private CheckAllCheckBoxesAction checkAllCheckBoxesAction;
  private UncheckAllCheckBoxesAction uncheckAllCheckBoxesAction;
  
  private InsertOriginalValueAction insertOriginValueAction = null;

  public CheckboxColumnTable(int checkboxColumnIndex, boolean rowMovementEnabled, boolean copyPasteEnabled )
  {
    super( rowMovementEnabled, copyPasteEnabled );
    
    this.checkboxColumnIndex = checkboxColumnIndex;
  }
  
  /**
   * Caps the checkbox column at 25 pixels. The column model must already hold a column at that
   * index, or getColumn throws.
   */
  protected void setCheckBoxColumnWidth() {
    getColumnModel().getColumn( this.checkboxColumnIndex ).setMaxWidth( 25 );
  }
  
  /**
   * Returns null, so this table offers no append action. The edit and delete overrides below do
   * the same.
   */
  @Override
  public AppendRowsAction getAppendRowAction() {
    return null;
  }
  
  @Override
  public EditRowAction<?> getEditSelectedRowAction() {
    return null;
  }
  
  @Override
  protected void appendEditActionsToContextMenu( ISPopupMenu popupMenu ) {
    // The copy entry is added only when a row is selected and the lead selected cell is editable.
    // The action's own canPerform is stricter: exactly one row and one column.
    if ( this.getSelectedRowCount( ) > 0 && this.isCellEditable( this.getSelectedRow( ), this.getSelectedColumn( ) ) ) {
      popupMenu.addActionMenuItem( this.getInsertOriginValueAction( ) );
    }
  }
  
  @Override
  public DeleteRowsAction getDeleteSelectedRowsAction() {
    return null;
  }
  
  @Override
  public TableCellRenderer getCellRenderer( int row, int column ) {
    // The renderer follows the runtime class of each cell's value, not the column class. A column
    // holding a Boolean in one row and a String in another gets a checkbox in the first and text
    // in the second. Null cells fall back to the column-based renderer.
    Object value = this.getValueAt( row, column );
    
    if ( value != null ) {
      return this.getDefaultRenderer( value.getClass( ) );
    } else {
      return super.getCellRenderer( row, column );
    }
  }
  
  @Override
  public void registerKeyBindings() {
    super.registerKeyBindings( );
    // Registered after the base bindings, so the check and uncheck shortcuts sit on top of
    // whatever the base table binds.
    this.registerKeyBinding( this.getCheckAllCheckBoxesAction( ) );
    this.registerKeyBinding( this.getUncheckAllCheckBoxesAction( ) );
  }
  
  /**
   * Created on the first call and cached, so the key binding and the menu item share one instance.
   */
  public CheckAllCheckBoxesAction getCheckAllCheckBoxesAction() {
    if (this.checkAllCheckBoxesAction == null )
    {
      this.checkAllCheckBoxesAction = new CheckAllCheckBoxesAction( this );
    }
    return this.checkAllCheckBoxesAction;
  }
  
  public UncheckAllCheckBoxesAction getUncheckAllCheckBoxesAction() {
    if (this.uncheckAllCheckBoxesAction == null )
    {
      this.uncheckAllCheckBoxesAction = new UncheckAllCheckBoxesAction( this );
    }
    return this.uncheckAllCheckBoxesAction;
  }
  
  @Override
  public ISPopupMenu getContextMenu() {
    final ISPopupMenu popupMenu = super.getContextMenu( );
    
    // getColumnClass takes the view index, so the check-all entries appear only while the checkbox
    // column, as shown, reports Boolean. A separator divides them from the base menu.
    if ( this.getColumnClass( this.checkboxColumnIndex ).equals( Boolean.class ) ) {
     if ( this.getCheckAllCheckBoxesAction( ) != null ) {
       popupMenu.addSeparator( );
       
       popupMenu.addActionMenuItem( this.getCheckAllCheckBoxesAction( ) );
     }
     
     if ( this.getUncheckAllCheckBoxesAction( ) != null ) {
       popupMenu.addActionMenuItem( this.getUncheckAllCheckBoxesAction( ) );
     }
    }
    
    return popupMenu;
  }
  
  public void setUrl(String url) {
    // empty implementation 
  }
  
  public void setUsername(String username) {
    // empty implementation
  }
  
  public void setPassword(String password) {
    // empty implementation
  }
  
  public void setPort(String port) {
    // empty implementation
  }
  
  /**
   * Created lazily, one instance per table, and reused for every context menu.
   */
  protected InsertOriginalValueAction getInsertOriginValueAction() {
    if ( this.insertOriginValueAction == null ) {
      this.insertOriginValueAction = new InsertOriginalValueAction( );
    }
    
    return this.insertOriginValueAction;
  }
  
  /**
   * Inner class, so it reads the enclosing table's selection and model directly.
   */
  private class InsertOriginalValueAction extends AbstractToolsetAction
  {
    
    public InsertOriginalValueAction() {
      super( BasePanel.getLangString( "WorkflowDeployCopyValue"  ) );
    }

    @Override
    public void perform( ActionEvent event ) {
      int rowIdx = CheckboxColumnTable.this.getSelectedRow( );
      int colIdx = CheckboxColumnTable.this.getSelectedColumn( );
      // View indices become model indices because sorting or moved columns can reorder the view.
      // For example, view row 3 may be model row 0 after a sort.
      int modelRowIdx = CheckboxColumnTable.this.convertRowIndexToModel( rowIdx );
      
      // The model is assumed to hold CompareResult rows. The remote value is overwritten with the
      // local one, and only that single cell is announced as changed.
      AbstractBaseTableModel<CompareResult> model = (AbstractBaseTableModel<CompareResult>) CheckboxColumnTable.this.getModel( );
      CompareResult compareResult = model.getRow( modelRowIdx );
      String localSystemValue = compareResult.getLocalResult( );
      
      compareResult.setRemoteResult( localSystemValue );
      
      model.fireTableCellUpdated( modelRowIdx, CheckboxColumnTable.this.convertColumnIndexToModel( colIdx ) );
    }
    
    @Override
    public boolean canPerform() {
      // Enabled only when the base check passes, exactly one row and one column are selected, and
      // that cell is editable.
      if ( super.canPerform( ) && CheckboxColumnTable.this.getSelectedRowCount( ) == 1 ) {
        int[] cols = CheckboxColumnTable.this.getSelectedColumns( );
        
        return cols.length == 1 && CheckboxColumnTable.this.isCellEditable( CheckboxColumnTable.this.getSelectedRow( ), cols[0] );
      } else {
        return false;
      }
    }
  }
  
  public int getCheckboxColumnIndex() {
    return this.checkboxColumnIndex;
  }
  
  @Override
  public Component prepareRenderer( TableCellRenderer renderer, int rowIndex, int columnIndex ) {
    // button cells are rendered without color coding
    if (renderer instanceof CompareResultButtonCellRenderer) {
      // Button cells skip super.prepareRenderer, so neither the base preparation nor the compare
      // coloring touches them. They are always drawn unselected and focused.
      return renderer.getTableCellRendererComponent( this, this.getValueAt( rowIndex, columnIndex ), false, true, rowIndex, columnIndex );
    }
    
    Component component = super.prepareRenderer( renderer, rowIndex, columnIndex );
    boolean isSimilar = false;
    CompareResult compareResult = null;
    // The five model types are tried in order; each getRow needs a model row index. With any other
    // model, compareResult stays null and the cell keeps the base colors.
    if ( this.getModel() instanceof CompareResultTableModel )
    {
      compareResult = ((CompareResultTableModel) this.getModel()).getRow( convertRowIndexToModel( rowIndex ) );
      isSimilar = compareResult.isSimilar();
    } else if ( this.getModel() instanceof EDICompareResultTableModel )
    {
      compareResult = ((EDICompareResultTableModel) this.getModel()).getRow( convertRowIndexToModel( rowIndex ) );
      isSimilar = compareResult.isSimilar();
    } else if (this.getModel() instanceof LibraryCompareResultTableModel ){
      compareResult  = ((LibraryCompareResultTableModel) this.getModel()).getRow( convertRowIndexToModel( rowIndex ) );
      isSimilar = compareResult.isSimilar();
    } else if (this.getModel() instanceof ServerConfigCompareResultTableModel ){
      compareResult  = ((ServerConfigCompareResultTableModel) this.getModel()).getRow( convertRowIndexToModel( rowIndex ) );
      isSimilar = compareResult.isSimilar();
    } else if (this.getModel() instanceof CompareResultDetailTableModel ) {
      compareResult = ((CompareResultDetailTableModel) this.getModel()).getRow( convertRowIndexToModel( rowIndex ) );
      isSimilar = compareResult.isSimilar();
    }
    
    if ( compareResult != null )
    {
      setColorCoding( columnIndex, component, isSimilar, compareResult );
    }
    
    return component;
  }

  /**
   * Picks which columns get compare coloring, by view column index. With four columns only columns
   * 2 and 3 are colored; with three, columns 1 and 2. With one or two columns every column is
   * colored, and with five or more none is.
   */
  private void setColorCoding( int columnIndex, Component component, boolean isSimilar, CompareResult compareResult )
  {
    // color differing local and remote values
    String source = compareResult.getLocalResult();
    String target = compareResult.getRemoteResult();
    
    if ( getColumnCount() > 2 )
    {
      // with three or four columns only the trailing value columns are colored
      if ( ( columnIndex > 1 && getColumnCount() == 4 ) || ( columnIndex > 0 && getColumnCount() == 3 ) )
      {
        addColorCoding( component, isSimilar, source, target );
      }
    } else
    {
      addColorCoding( component, isSimilar, source, target );
    }
  }

  /**
   * Checks run in order: a blank local value gives red whatever the remote holds. Otherwise a
   * blank remote gives dark green. Otherwise differing strings, or isSimilar false, give blue. For
   * example, "a" and "a" with isSimilar false turn blue. Equal and similar values keep the
   * foreground set earlier. Blank means null or whitespace only.
   */
  public void addColorCoding( Component component, boolean isSimilar, String source, String target ) {
    if (StringUtil.isBlank( source)) {
      // source is empty - paint red
      component.setForeground( java.awt.Color.red );
    }  else {
      if ( StringUtil.isBlank( target) )
      { // target is empty - paint dark green
        component.setForeground( new Color( 0, 100, 0 ) );
      } else if ( !source.equals( target ) || ! isSimilar)
      { // fields are not equal - paint blue
        component.setForeground( java.awt.Color.blue );
      }
    }
  }
}
