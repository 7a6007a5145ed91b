/*
 * Swing table for the process logger mappings, whose model columns are data stream flag, variable
 * stream flag, value, target table column and ignore flag. It picks the editor for the value
 * column row by row: an XPath field with an assistant button when the data stream flag is set, an
 * editable combo of system property names when the variable stream flag is set, and a text area
 * editor otherwise. editingStopped keeps the two flags mutually exclusive. The table also holds
 * the context for the XPath assistant (source file or document, namespaces, reference XPath),
 * which callers set and which each accepted dialog replaces. It offers no append, delete or edit
 * row actions.
 */
package com.velnonex.ibis.plugins.processdatalogger;

import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.table.editor.TextAreaCellEditorWithButton;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xpath.XPathAssistantDialog;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.dom4j.Document;

public class ProcessLoggerTable extends BaseTable {

  /**
   * One shared combo box serves as the variable stream editor for every row; a new
   * DefaultCellEditor wraps it on each request.
   */
  private IBISJComboBox fCmbSystemProperties;

  private Map<String, String> fNamespaceMap = null;
  private String fReferenceXPath = null;
  private String fSourceFile = null;
  private Document fSourceDocument = null;

  public ProcessLoggerTable(TableModel tableModel) {
    super(false);

    setModel(tableModel);

    init();
  }

  private void init() {
    // set tooltips
    ToolTipHeader header = new ToolTipHeader(getColumnModel());
    // Tooltips come from the table model class and are indexed by model column, which
    // ToolTipHeader maps from the view column.
    header.setToolTipStrings(ProcessLoggerTableModel.getColumnNamesToolTips());
    setTableHeader(header);

    String[] systemProperties = {
       "ISProcessId",
       "ISGlobalProcessId",
       "ISWorkflowName",
       "ISModuleName",
       "ISModuleId",
       "ISCurrentTime",
       "ISUserName",
       "ISErrorString",
       "ISErrorModuleName",
       "ISErrorModuleId"
    };

    // Sorted alphabetically so the combo lists the names in order; the combo is editable, so
    // values outside this list can also be typed.
    Arrays.sort(systemProperties);
    fCmbSystemProperties = (IBISJComboBox) IBISComponentFactory.createComboBox(systemProperties).withName("SystemProperties");
    fCmbSystemProperties.setEditable(true);
  }

  @Override
  public void editingStopped(ChangeEvent e) {
    // Column and row are read before super.editingStopped, which removes the editor and resets the
    // editing row and column to -1.
    int col = convertColumnIndexToModel(getEditingColumn());
    int row = getEditingRow();

    super.editingStopped(e);

    // Only the two flag columns matter: setting one clears the other, e.g. checking the data
    // stream flag on a row whose variable stream flag is set turns the variable stream flag off;
    // unchecking a flag leaves the other as it is.
    if (col == 0 || col == 1) {
      boolean selected = (Boolean) getModel().getValueAt(row, col);
      if (selected) {
        int columnToSet = 0;

        if (col == 0) {
          columnToSet = 1;
        }
        getModel().setValueAt(Boolean.FALSE, row, columnToSet);
      }
    }

  }

  @Override
  public TableCellEditor getCellEditor(int row, int column) {
    // A new editor is built for each edit of the value column; if both flags were set, the data
    // stream flag wins and the XPath editor is used.
    if (convertColumnIndexToModel(column) == 2) {
      TableModel tableModel =  getModel();

      boolean isDataStreamSelected = ((Boolean) tableModel.getValueAt(row, 0));
      boolean isVariableStreamSelected = ((Boolean) tableModel.getValueAt(row, 1));

      if (isDataStreamSelected) {
        return new XPathCellEditor();
      }

      if (isVariableStreamSelected) {
        return new DefaultCellEditor(fCmbSystemProperties);
      }

      return TextAreaCellEditorWithButton.createDefaultEditor(this);
    }
    return super.getCellEditor(row, column);
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.ui.table.BaseTable#getDeleteSelectedRowsAction()
   */
  @Override
  public DeleteRowsAction getDeleteSelectedRowsAction() {
    return null;
  }


  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.ui.table.BaseTable#getAppendRowAction()
   */
  @Override
  public AppendRowsAction getAppendRowAction() {
    return null;
  }


  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.ui.table.BaseTable#getEditSelectedRowAction()
   */
  @Override
  public EditRowAction<?> getEditSelectedRowAction() {
    return null;
  }

  public String getReferenceXPath() {
    return fReferenceXPath;
  }

  public String getSourceFile() {
    return fSourceFile;
  }

  public Document getSourceDocument() {
    // A stored document takes precedence over the file name; otherwise the file is parsed on each
    // call and the result is not kept, and null is returned when neither is set.
    if (fSourceDocument != null) {
      return fSourceDocument;
    }

    // Create Document from source file if existing
    if (StringUtil.isSet(getSourceFile())) {
      return XmlUtil.getDocument(getSourceFile());
    }

    return null;
  }

  public Map<String, String> getSourceNamespaces() {
    return fNamespaceMap;
  }

  public void setReferenceXPath(String xpath) {
    fReferenceXPath = xpath;
  }

  public void setSourceFile(String fileName) {
    fSourceFile = fileName;
  }

  public void setSourceDocument(Document sourceDocument) {
    fSourceDocument = sourceDocument;
  }

  public void setSourceNamespaces(Map<String, String> namespaces) {
    fNamespaceMap = namespaces;
  }

  void editTableXPath(JTextField field) {
    // The row is taken before the dialog opens so the result is written back to the row that was
    // being edited.
    int row = getEditingRow();
    // show xpath assistant
    XPathAssistantDialog.Builder builder = new XPathAssistantDialog.Builder();
    builder.setXPath(field.getText());
    builder.setXPathNamespaces(getSourceNamespaces());
    builder.setDisableVariablesPanel(true);
    builder.setShowContextField(true);
    builder.setContextPath(getReferenceXPath());
    builder.setSrcDocument(getSourceDocument());
    builder.setXPathVersion("3.1");

    XPathAssistantDialog dialog = builder.build(field, true);

    // Preloads the dialog's XML panel with the known source file name and shows it in the title.
    if (StringUtil.isSet(getSourceFile())) {
      dialog.getSrcPanel().getXmlPanel().setFileName(getSourceFile());
      dialog.getSrcPanel().getXmlPanel().setTitle(BasePanel.getLangString("XMLSourceFile") + ": " + getSourceFile());
    }

    dialog.setContextPathEditable(false);

    dialog.pack();
    dialog.setLocationRelativeTo(field);
    dialog.saveAndShowFrame();

    // A cancelled dialog leaves the field, the model and the stored source context unchanged.
    if (dialog.isCanceled()) {
      return;
    }

    field.setText(dialog.getXPath());
    // Writes to the model directly as well as to the field, using the row being edited when the
    // dialog was opened.
    getModel().setValueAt(dialog.getXPath(), row, ProcessLoggerTableModel.COLUMN_VALUE);

    // Keeps the file, document and namespaces last used in the dialog so that the next XPath edit
    // opens with the same source.
    setSourceFile(dialog.getSrcDocumentFileName());
    setSourceDocument(dialog.getSrcDocument());

    setSourceNamespaces(dialog.getNamespaces());
  }

  @Override
  public String getComponentName() {
    return "ProcessLogger";
  }

  /**
   * Text field editor wrapped with a button that opens the XPath assistant; the wrapper, not the
   * bare field, is what the table shows.
   */
  private class XPathCellEditor extends DefaultCellEditor {
    private final BrowsableTextComponent fXPathButtonComponent;

    public XPathCellEditor() {
      super((JTextField) IBISComponentFactory.createTextField().withName("xPath"));

      final IBISJTextField txtXPath = (IBISJTextField) getComponent();

      fXPathButtonComponent = new BrowsableTextComponent(txtXPath, BasePanel.getLangString("PDLXPathButton"),
          new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // The assistant fills the field, and stopCellEditing then commits the field's text
          // through the normal editor path.
          ProcessLoggerTable.this.editTableXPath(txtXPath);

          stopCellEditing();
        }
      });

      ComponentUtils.setEnableComponents(fXPathButtonComponent, true);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
      // super loads the cell value into the wrapped text field, which is why it must run before
      // returning the wrapper.
      super.getTableCellEditorComponent(table, value, isSelected, row, column);

      return fXPathButtonComponent;
    }
  }

  static class ToolTipHeader extends JTableHeader {
    String[] toolTips;

    public ToolTipHeader (TableColumnModel model) {
      super(model);
    }

    @Override
    public String getToolTipText(MouseEvent e){
      // The view column is converted to a model index so tooltips stay with their columns after
      // reordering; off any column the index is -1 and the default tooltip is used, as it is when
      // no tooltip array is set or the array is too short.
      int col = columnAtPoint(e.getPoint());
      int modelCol = getTable().convertColumnIndexToModel(col);
      String retStr = null;
      if (toolTips != null && modelCol >= 0 && toolTips.length > modelCol) {
        retStr = toolTips[modelCol];
      } else{
        retStr = super.getToolTipText(e);
      }

      return retStr;
    }

    public void setToolTipStrings(String[] toolTips) {
      this.toolTips = toolTips;
    }
  }
}
