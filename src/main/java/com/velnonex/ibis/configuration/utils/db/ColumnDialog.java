package com.velnonex.ibis.configuration.utils.db;

import com.velnonex.ibis.common.database.syntax.Column;
import com.velnonex.ibis.common.database.syntax.NativeSyntax;
import com.velnonex.ibis.common.database.syntax.TypeInfo;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dialog to add a new table column or edit an existing table column definition.
 *
 */
public class ColumnDialog extends AbstractDialog {

  private static final long serialVersionUID = -3046659618280284760L;
  
  /**
   * Constant for the new column dialog type.
   * See {@link ColumnDialog#ColumnDialog(Component, NativeSyntax, int)}.
   */
  public static final int TYPE_NEW = 0;
  
  /**
   * Constant for the edit column dialog type.
   * See {@link ColumnDialog#ColumnDialog(Component, NativeSyntax, int)}.
   */
  public static final int TYPE_EDIT = 1;
  
  private static final String STRING_LITERAL = "'";

  /** The syntax object. */
  NativeSyntax fSyntax = null;
  /** The column name input field. */
  private IBISJTextField fTxtColumnName = null;
  /** The column length input field. */
  IBISJTextField fTxtColumnLength = null;
  /** The default value input field (without {@link ColumnDialog#STRING_LITERAL}). */
  IBISJTextField fTxtColumnDefault = null;
  /** The column type combo box. */
  IBISJComboBox fCmbColumnType = null;
  /** Should the column allow null values. */
  IBISJCheckBox fCkbColumnNullable = null;
  /** List of existing column names. */
  private final List<String> fExistingColumnNames = new Vector<String>(0);
  /** The dialog type. One of the constants {@link ColumnDialog#TYPE_NEW} or {@link ColumnDialog#TYPE_EDIT}. */
  private int fType = TYPE_NEW;
  
  /**
   * Creates a new column dialog to insert a new column definition.
   * 
   * @param parent the parent component
   * @param syntax  the syntax object
   */
  public ColumnDialog(Component parent, NativeSyntax syntax) {
    this(parent, syntax, TYPE_NEW);
  }
  
  /**
   * Creates a new column dialog of the specified type.
   * 
   * @param parent      the parent component
   * @param syntax      the syntax object
   * @param dialogType  the dialog type - one of the constants {@link ColumnDialog#TYPE_NEW} or {@link ColumnDialog#TYPE_EDIT} 
   * @see {@link ColumnDialog#getDialogTitle()}
   * @see {@link ColumnDialog#fType}
   */
  public ColumnDialog(Component parent, NativeSyntax syntax, int dialogType) {
    super(parent);
    fType = dialogType;
    
    // fSyntax is assigned before buildDialog(), because createInputPane() reads it for the type
    // list and the defaults.
    this.fSyntax = syntax;
    buildDialog();
    // The title depends on fType, so fType is set first. An unknown type gives an empty title.
    setTitle(getDialogTitle());
    setSize(500, 300);
  }
  
  @Override
  protected JComponent createInputPane() {
    JLabel lblColumnName = new JLabel(this.getLangString("db.wizard.table.column.name") + ":");
    this.fTxtColumnName = IBISComponentFactory.createTextField().withName("ColumnName");
    this.fTxtColumnName.setMandatory(true);
    // Column names may contain only ASCII letters, digits and underscores.
    this.fTxtColumnName.setFilter("/^[A-Za-z0-9_]+$/", getLangString("db.wizard.error.incorrectTableName"), true);

    JLabel lblColumnType = new JLabel(this.getLangString("db.wizard.table.column.type") + ":");
    this.fCmbColumnType = (IBISJComboBox)IBISComponentFactory.createComboBox(getColumnTypes()).withName("ColumnType");
    this.fCmbColumnType.setMandatory(true);
    fCmbColumnType.setSelectedItem(getDefaultColumnType().getName());
    // The initial selection above is made before this listener is added. The listener reads
    // fTxtColumnLength, which is only created further below. Its lookup key is the selected item,
    // one of the keys of the same map that getColumnTypes() sorts.
    fCmbColumnType.addItemListener(new ItemListener(){

      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED){
          //update the length field
          fTxtColumnLength.setEnabled(fSyntax.getColumnTypes().get(fCmbColumnType.getSelectedItem()).isLengthEditable());
        }
      }
      
    });

    JLabel lblColumnLength = new JLabel(this.getLangString("db.wizard.table.column.length") + ":");
    this.fTxtColumnLength = IBISComponentFactory.createTextField().withName("ColumnLength");
    this.fTxtColumnLength.setText(getDefaultColumnLength());
    this.fTxtColumnLength.setFilter("/[^0-9]/", this.getLangString("LimitedIdentifierStringNumeric"));
    JPanel lengthInfoPanel = InfoButtonWithBalloonTip.groupComponentWithInfoButton(fTxtColumnLength, this.getLangString("db.wizard.table.column.length.info"));

    JLabel lblColumnDefault = new JLabel(this.getLangString("db.wizard.table.column.default") + ":");
    this.fTxtColumnDefault = IBISComponentFactory.createTextField().withName("ColumnDefault");

    JLabel lblColumnNullable = new JLabel(this.getLangString("db.wizard.table.column.nullable") + ":");
    this.fCkbColumnNullable = IBISComponentFactory.createCheckBox().withName("ColumnNullable");
    this.fCkbColumnNullable.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        fTxtColumnDefault.setEditable(!fCkbColumnNullable.isSelected());
        fTxtColumnDefault.setMandatory(!fCkbColumnNullable.isSelected());
      }
    });
    // The listener above is registered first so this call fires it. The default field starts
    // read-only and not mandatory, because it is editable only for NOT NULL columns.
    fCkbColumnNullable.setSelected(true);

    JPanel nullableInfoPanel = InfoButtonWithBalloonTip.groupComponentWithInfoButton(fCkbColumnNullable, this.getLangString("db.wizard.table.column.nullable.info"));

    DialogPanel panel = new DialogPanel() {
      
      @Override
      public String getComponentName() {
        return ColumnDialog.this.getName() + ".Background";
      }
    };
    panel.setBorder(INPUT_PANE_BORDER);
    
    // Add all components
    panel.addAsRow(lblColumnName, this.fTxtColumnName);
    panel.addAsRow(lblColumnType, this.fCmbColumnType);
    panel.addAsRow(lblColumnLength, lengthInfoPanel );
    panel.addAsRow(lblColumnNullable, nullableInfoPanel);
    panel.addAsRow(lblColumnDefault, this.fTxtColumnDefault);

    return panel;
  }
  
  /**
   * @return the 'Default' value for the column
   */
  public String getColumnDefaultValue() {
    if (this.fTxtColumnDefault.isEditable()){
      return this.fTxtColumnDefault.getText().trim();
    }
    return "";
  }

  /**
   * @return value of the column length field
   */
  public String getColumnLength() {
    // Returns "" while the field is disabled, that is when the selected type has no editable
    // length.
    if (this.fTxtColumnLength.isEnabled()){
      return this.fTxtColumnLength.getText().trim();
    }
    return "";
  }

  /**
   * @return value of the column name field
   */
  public String getColumnName() {
    return this.fTxtColumnName.getText().trim();
  }

  /**
   * @return value of the nullable check box
   */
  public boolean getColumnNullable() {
    return this.fCkbColumnNullable.isSelected();
  }

  /**
   * @return value of the column type combo box
   */
  public String getColumnType() {
    return (String) this.fCmbColumnType.getSelectedItem();
  }
  
  /**
   * Returns all column types of the specified SQL product.
   * 
   * @return  a String array with all column types
   */
  private String[] getColumnTypes() {
    // Returns the type names sorted alphabetically, e.g. {VARCHAR, INT} becomes [INT, VARCHAR]. An
    // empty map gives an empty array.
    Map<String, TypeInfo> columnTypesMap = fSyntax.getColumnTypes();
    if (columnTypesMap.isEmpty()){
      return new String[0];
    }
    Set<String> colTypes = columnTypesMap.keySet();
    String[] columnTypes = new String[colTypes.size()];
    columnTypes = colTypes.toArray(columnTypes);
    Arrays.sort(columnTypes);
    return columnTypes;
  }

  /**
   * Returns a vector/list of all column properties.
   * 
   * @return vector with all five column properties
   */
  public Vector<Object> getColumnValues() {
    // The order name, type, length, nullable, default matches the model column indices and the
    // casts in ColumnTable.getColumnDefinition(). Length and default are "" while their fields are
    // disabled or read-only.
    Vector<Object> values = new Vector<Object>(5);
    values.add(getColumnName());
    values.add(getColumnType());
    values.add(getColumnLength());
    values.add(getColumnNullable());
    values.add(getColumnDefaultValue());
    
    return values;
  }
  
  /**
   * @return The default column length.
   */
  private String getDefaultColumnLength() {
    // Non-positive lengths give "", e.g. 255 gives "255" but 0 leaves the field empty.
    int len =this.fSyntax.getDefaultFieldLength(); 
    if (len > 0){
      return String.valueOf(len);
    }
    return "";
  }
  
  /**
   * @return the default column type
   */
  private TypeInfo getDefaultColumnType() {
    return this.fSyntax.getDefaultFieldType();
  }

  @Override
  protected String getDialogDescription() {
    return null;
  }

  @Override
  protected String getDialogTitle() {
    if (fType == TYPE_NEW){
      return getLangString("db.wizard.dialog.newColumn.title");
    } else if (fType == TYPE_EDIT){
      return getLangString("db.wizard.dialog.editColumn.title");
    }
    return "";
  }

  @Override
  protected JComponent getFirstFocusComponent() {
    return this.fTxtColumnName;
  }

  /**
   * Set new value for the default value field.
   * Checks if the value starts/ends with {@link ColumnDialog#STRING_LITERAL}.
   *  
   * @param defaultValue  the default value (can start/end with {@link ColumnDialog#STRING_LITERAL})
   */
  public void setColumnDefaultValue(String defaultValue) {
    String defValue = defaultValue;
    
    if (defValue.startsWith(STRING_LITERAL)){
      defValue = defValue.substring(STRING_LITERAL.length());
    }
    if (defValue.endsWith(STRING_LITERAL)){
      defValue = defValue.substring(0, defValue.length()-STRING_LITERAL.length());
    }
    this.fTxtColumnDefault.setText(defValue);
  }

  /**
   * Set new value for the column length field.
   * 
   * @param columnLength  the column length
   */
  public void setColumnLength(String columnLength) {
    this.fTxtColumnLength.setText(columnLength);
  }

  /**
   * Set new value for the column name field.
   * 
   * @param columnName  the column name 
   */
  public void setColumnName(String columnName) {
    this.fTxtColumnName.setText(columnName);
  }

  /**
   * Set new value for the nullable check box.
   * 
   * @param nullable  <code>true</code> if column should be nullable otherwise <code>false</code> 
   */
  public void setColumnNullable(boolean nullable) {
    this.fCkbColumnNullable.setSelected(nullable);
  }

  /**
   * Set new value for the combox box field.
   * 
   * @param type  the column type (should be one entry of {@link ColumnDialog#getColumnTypes()})
   */
  public void setColumnType(String type) {
    DefaultComboBoxModel model = (DefaultComboBoxModel)fCmbColumnType.getModel();
    if (model.getIndexOf(type) != -1){
      this.fCmbColumnType.setSelectedItem(type);
      return;
    } else {
      for (int i = 0; i < model.getSize(); i++){
        String item = (String)model.getElementAt(i);
        if (item.equalsIgnoreCase(type)){
          this.fCmbColumnType.setSelectedItem(item);
          return;
        }
      }
    }
  }
  
  /**
   * Sets a list of all names of existing columns in the current table.
   * This is used for checking duplicate column names.
   * 
   * @param existingColumnNames   a list of all column names of the current table (can be empty)
   */
  public void setExisitingColumnNames(List<String> existingColumnNames){
    // Copies the entries, so later changes to the caller's list do not affect the duplicate check.
    // A null list throws NullPointerException.
    this.fExistingColumnNames.clear();
    for (String entry : existingColumnNames){
      this.fExistingColumnNames.add(entry);
    }
  }
  
  /**
   * Sets the original column definition.
   * Sets the dialog with the column properties defined in the given {@link Column} object.
   * 
   * @param columnDefinition the column definition object
   */
  public void setOriginalColumnDefinition(Column columnDefinition){
    // Setting the type can toggle the length field through the combo listener. The default text is
    // set even when the nullable state keeps that field read-only. The default value must not be
    // null.
    setColumnName(columnDefinition.getName());
    setColumnType(columnDefinition.getType().getName());
    setColumnLength(columnDefinition.getLength());
    setColumnNullable(columnDefinition.isNullable());
    setColumnDefaultValue(columnDefinition.getDefaultValue());
  }

  /**
   * Validations for the 'Column' dialog.
   * Valid values for column name and column type.
   * If 'Default' value is empty, the 'Nullable' check box will be checked.
   * 
   * @see {@link AbstractDialog#validateDialog()}
   */
  @Override
  protected boolean validateDialog() {
    // check if column name is defined
    if (StringUtil.isNotSet(this.fTxtColumnName.getText().trim())){
      IBISMessage.getInstance().showError(this, getLangString("db.wizard.dialog.newColumn.warning.colNameNotSet"));
      ComponentUtils.requestFocus(this.fTxtColumnName);
      return false;
    }
    
    // check if column name already exists for this table
    if (fType == TYPE_NEW){
      for (String existingColName : fExistingColumnNames){
        if (this.fTxtColumnName.getText().trim().toLowerCase().equals(existingColName.toLowerCase())){
          IBISMessage.getInstance().showError(this, getLangString("db.wizard.dialog.newColumn.warning.colNameExists"));
          ComponentUtils.requestFocus(this.fTxtColumnName);
          return false;
        }
      }
    } 
    
    // check if column type is defined
    if (StringUtil.isNotSet(this.fCmbColumnType.getSelectedItemString())){
      IBISMessage.getInstance().showError(this, getLangString("db.wizard.dialog.newColumn.warning.colTypeNotSet"));
      ComponentUtils.requestFocus(this.fCmbColumnType);
      return false;
    }
    
    // check if 'default' is defined
    if (this.fTxtColumnDefault.isEditable() && StringUtil.isNotSet(this.fTxtColumnDefault.getText())){
      this.fCkbColumnNullable.setSelected(true);
    }
    
    return true;
  }

  @Override
  public String getComponentName() {
    return "Column";
  }
}
