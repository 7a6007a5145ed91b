/*
 * Keeps a sorted list of VariableValue rows, built from a working copy of the variable definitions
 * and a handler of values, and shows them through the inner table model as name, type and value
 * columns. Every change ends in refreshRows, which rebuilds the rows, re-enables the actions and
 * fires CONTENT_CHANGED_PROPERTY. Changes come from initialize, clear, the append/edit/delete
 * dialogs, clipboard copy/cut/paste, or values opened through the IO support. Edits also fire the
 * value and definition property changes for listeners. Definitions appended here are tracked, so
 * deleting their variable also removes the definition, while predefined ones stay.
 */
package com.velnonex.ibis.configuration.workflowtool.variable;

import com.velnonex.ibis.configuration.repository.browser.RepositoryFileBrowserDialog;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointFile;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointRepositoryUtil;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.WatchPointFileFilter;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.clipboard.TestResultsClipboard;
import com.velnonex.ibis.configuration.utils.xmltree.XmlFileChooser;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.AbstractEncryptedStringProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.schema.SchemaHelper;
import com.velnonex.ibis.utils.workflow.schema.SchemaWrapper;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemas;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.VariableValue;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitionsFactory;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * Shows the values of workflow variables (name, type, value) and lets them be added, edited
 * (through the {@link VariableInstanceDialog}), deleted, copied, cut and pasted, and opened and
 * saved through its {@link VariableInstanceTableIOSupport}. Which rows are shown follows the
 * variable definitions and the values given to one of the initialize methods.
 */
public class VariableInstanceTable extends JTable {

  private static final long serialVersionUID = 1L;

  /** Fired when a variable value has changed. */
  public static final String VARIABLE_VALUES_PROPERTY = "VariableInstanceTable.VariableValues";

  /** Fired when a variable definition has been added, changed or removed. */
  public static final String VARIABLE_DEFINITIONS_PROPERTY = "VariableInstanceTable.VariableDefinitions";

  /** Fired on every change of the rows shown. */
  public static final String CONTENT_CHANGED_PROPERTY = "variable_instance_table_content_changed";

  /**
   * Holds the copy() of the definitions given to initialize; append, rename and delete change this
   * object, which is what VARIABLE_DEFINITIONS_PROPERTY hands to listeners.
   */
  private VariableDefinitions variableDefinitions = new WorkflowVariableDefinitions();
  /**
   * initialize keeps the handler it is given, not a copy, so edits, deletes and pastes go straight
   * into the caller's handler.
   */
  private IBISPropertyHandler variables = new IBISPropertyHandler();
  private List<SchemaWrapper> schemas = new ArrayList<SchemaWrapper>();
  /**
   * Both flags are passed on to getVariableValues in refreshRows; openVariables reuses
   * includeVarsWithNoValue but always includes undefined values.
   */
  private boolean includeVarsWithNoValue = true;
  private boolean includeUndefinedValues = true;
  /**
   * Set only by initialize and reset by clear; nothing else in this class reads it.
   */
  private boolean initialized = false;
  private boolean editable = true;
  /**
   * Lets append work and lets paste take values whose names have no definition yet.
   */
  private boolean allowDefinitionOfUndefinedVariables = false;
  private boolean allowEditOfVariableDefinitions = false;
  /**
   * Set by appendVariable and reset by initialize, so it answers whether variables were appended
   * since the last initialize.
   */
  private boolean variablesAdded = false;
  /**
   * Toggled by the show/hide action; when false, refreshRows drops system variables whose value is
   * empty.
   */
  private boolean showEmptySystemVariables = false;
  /**
   * Where the values were last opened from; the dialogs are told whether it is set, and save
   * writes back to it when it is a file URL.
   */
  private URL variablesURL;

  /** Definitions added here, so deleting their variable removes them again. */
  private final Set<String> addedDefinitions = new HashSet<String>();
  /**
   * Row indexes from the selection and from getValueAt index this list directly, which holds while
   * the view is neither sorted nor filtered.
   */
  private final List<VariableValue> rows = new ArrayList<VariableValue>();
  private final VariablesTableModel tableModel = new VariablesTableModel();

  private final VariableInstanceTableIOSupport ioSupport;
  private final Action appendRowsAction;
  private final Action editRowAction;
  private final Action deleteRowsAction;
  private final Action copyRowsAction;
  private final Action cutRowsAction;
  private final Action pasteRowsAction;
  private final Action showHideEmptySystemVariablesAction;
  private final VariableInstanceTableToolBar toolBar;
  private final JScrollPane scrollPane;

  /** A table that opens and saves its variables in files, the clipboard and the repository. */
  public VariableInstanceTable() {
    // A null IO support makes the table use DefaultIOSupport.
    this(null, false);
  }

  /**
   * @param ioSupport how the variables are opened and saved; null for files, the clipboard and
   *        the repository
   * @param dropDownMenuVisible whether the tool bar shows the open/save menu
   */
  public VariableInstanceTable(VariableInstanceTableIOSupport ioSupport, boolean dropDownMenuVisible) {
    // The model is set first so that the selection model and the listeners below work on this
    // table's rows.
    setModel(tableModel);
    setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    this.ioSupport = ioSupport != null ? ioSupport : new DefaultIOSupport();
    appendRowsAction = action("VariableInstanceTable.AppendRows", e -> appendVariable());
    editRowAction = action("VariableInstanceTable.EditRow", e -> editSelectedVariable());
    deleteRowsAction = action("VariableInstanceTable.DeleteRows", e -> deleteSelectedVariables());
    copyRowsAction = action("VariableInstanceTable.Copy", e -> copy());
    cutRowsAction = action("VariableInstanceTable.Cut", e -> cut());
    pasteRowsAction = action("VariableInstanceTable.Paste", e -> paste());
    // Flips the flag and rebuilds the rows, so hidden empty system variables appear or disappear
    // at once.
    showHideEmptySystemVariablesAction = action("VariableInstanceTable.ShowHideSystemVariables", e -> {
      showEmptySystemVariables = !showEmptySystemVariables;
      refreshRows();
    });
    // Selection changes alter which row actions apply, so the enabled states are recomputed on
    // every change.
    getSelectionModel().addListSelectionListener(e -> updateActions());
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // The edit action is enabled only when exactly one row is selected, so a double click
        // never opens the dialog for zero or several rows.
        if (e.getClickCount() == 2 && editRowAction.isEnabled()) {
          editSelectedVariable();
        }
      }
    });
    toolBar = new VariableInstanceTableToolBar(this);
    toolBar.setDropDownButtonVisible(dropDownMenuVisible);
    scrollPane = new JScrollPane(this);
    // Sets the enabled states once before any rows or selection exist; with no rows, only append
    // and paste can be enabled.
    updateActions();
  }

  /**
   * Builds an action whose label is the language string for the key and whose actionPerformed just
   * runs the given work.
   */
  private static Action action(String i18nKey, java.util.function.Consumer<ActionEvent> work) {
    return new AbstractAction(BasePanel.getLangString(i18nKey)) {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e) {
        work.accept(e);
      }
    };
  }

  // ------------------------------------------------------------------ initialization

  /** Variables of a workflow with its schemas; the values may be null (no values yet). */
  public void initialize(VariableDefinitions definitions, I_Workflow workflow, boolean workflowIsLocal,
      WorkflowSchemas workflowSchemas, IBISPropertyHandler values, boolean includeVarsWithNoValue) {
    // Gathers every schema of the workflow through SchemaHelper and always includes values that
    // have no definition.
    initialize(definitions, SchemaHelper.getAllSchemas(workflow, workflowSchemas, workflowIsLocal), values,
        includeVarsWithNoValue, true);
  }

  public void initialize(VariableDefinitions definitions, I_Workflow workflow, boolean workflowIsLocal,
      IBISPropertyHandler values, boolean includeVarsWithNoValue) {
    initialize(definitions, workflow, workflowIsLocal, null, values, includeVarsWithNoValue);
  }

  /** The variables defined by the workflow (none without workflow). */
  public void initialize(I_Workflow workflow, boolean workflowIsLocal, IBISPropertyHandler values,
      boolean includeVarsWithNoValue) {
    // A null workflow gives null definitions, which the main initialize turns into an empty
    // definition set.
    initialize(workflow != null ? workflow.getVariableDefinitions() : null, workflow, workflowIsLocal, null, values,
        includeVarsWithNoValue);
  }

  public void initialize(VariableDefinitions definitions, IBISPropertyHandler values, boolean includeVarsWithNoValue) {
    initialize(definitions, new ArrayList<SchemaWrapper>(), values, includeVarsWithNoValue, true);
  }

  /** Values without definitions: each value is shown with the type of its property. */
  public void initialize(IBISPropertyHandler values) {
    // With no definitions and both include flags set, every value in the handler becomes a row.
    initialize(null, new ArrayList<SchemaWrapper>(), values, true, true);
  }

  /**
   * All other initialize methods end here; null definitions, schemas or values are replaced by
   * empty ones, so later code never checks for null.
   */
  public void initialize(VariableDefinitions definitions, List<SchemaWrapper> allSchemas, IBISPropertyHandler values,
      boolean includeVarsWithNoValue, boolean includeUndefinedValues) {
    this.variableDefinitions = definitions != null ? definitions.copy() : new WorkflowVariableDefinitions();
    this.schemas = allSchemas != null ? allSchemas : new ArrayList<SchemaWrapper>();
    this.variables = values != null ? values : new IBISPropertyHandler();
    this.includeVarsWithNoValue = includeVarsWithNoValue;
    this.includeUndefinedValues = includeUndefinedValues;
    // The tracked names belonged to the previous definitions, so they and the appended flag start
    // over.
    this.addedDefinitions.clear();
    this.variablesAdded = false;
    this.initialized = true;
    refreshRows();
  }

  /** Removes all variables and values; the table counts as not initialized again. */
  public void clear() {
    variableDefinitions = new WorkflowVariableDefinitions();
    variables = new IBISPropertyHandler();
    schemas = new ArrayList<SchemaWrapper>();
    addedDefinitions.clear();
    variablesURL = null;
    initialized = false;
    refreshRows();
  }

  /**
   * Rebuilds the rows from the definitions and values. A row is dropped only when the toggle is
   * off, its value is missing, null or "", and its name is a system variable. For example, with
   * the toggle off, a system variable with "" is hidden, a system variable with "x" is shown, and
   * a user variable with "" is shown.
   */
  private void refreshRows() {
    rows.clear();
    for (VariableValue value : variableDefinitions.getVariableValues(variables, includeVarsWithNoValue, includeUndefinedValues)) {
      String name = value.getVariableDefinition().getName();
      boolean empty = value.getValue() == null || value.getValue().valueIsNull() || "".equals(value.getValue().getStringValue());
      if (showEmptySystemVariables || !empty || !WorkflowVariableDefinitionsFactory.isSystemVariable(name)) {
        rows.add(value);
      }
    }
    // Rows are sorted case-insensitively, so the row order never depends on the order of the
    // values.
    Collections.sort(rows, VariableValue.CASE_INSENSITIVE_ORDER);
    // The model is told first so the selection is reset before updateActions reads the selected
    // row count.
    tableModel.fireTableDataChanged();
    updateActions();
    // The old value is null, so the event is always delivered, carrying the new row count.
    firePropertyChange(CONTENT_CHANGED_PROPERTY, null, rows.size());
  }

  private void updateActions() {
    int selected = getSelectedRowCount();
    // Appending needs an editable table and permission either to define undefined variables or to
    // edit definitions.
    appendRowsAction.setEnabled(editable && (allowDefinitionOfUndefinedVariables || allowEditOfVariableDefinitions));
    // Editing stays enabled on a read-only table because the dialog then opens read-only for
    // viewing.
    editRowAction.setEnabled(selected == 1);
    deleteRowsAction.setEnabled(editable && selected > 0);
    copyRowsAction.setEnabled(selected > 0);
    cutRowsAction.setEnabled(editable && selected > 0);
    // Paste also depends on the variable clipboard holding data, which copy fills; that is why
    // copy calls updateActions.
    pasteRowsAction.setEnabled(editable && TestResultsClipboard.existsTestResultWorkflowVariables());
  }

  // ------------------------------------------------------------------ editing

  private void appendVariable() {
    // The dialog gets the definitions, values and schemas to work on, plus whether the values came
    // from a URL; saveData on OK returns the new definition.
    VariableInstanceDialog dialog = new VariableInstanceDialog(this, variableDefinitions, variables, schemas, false,
        variablesURL != null);
    dialog.setLocationRelativeTo(this);
    dialog.setVisible(true);
    if (!dialog.isCanceled()) {
      // The name is remembered so a later delete also removes the definition and the name and type
      // stay editable.
      addedDefinitions.add(dialog.saveData().getName());
      variablesAdded = true;
      // True, because a definition was added as well as a value.
      variablesChanged(true);
    }
  }

  private void editSelectedVariable() {
    // No selection (row -1) ends here, since the action can also be called directly.
    int row = getSelectedRow();
    if (row < 0) {
      return;
    }
    VariableDefinition definition = rows.get(row).getVariableDefinition();
    VariableInstanceDialog dialog = new VariableInstanceDialog(this, definition, variableDefinitions,
        editable ? variables : null, schemas, false, variablesURL != null);
    // Name and type may be changed only on an editable table, and only when definitions may be
    // edited or the variable was appended here.
    if (!editable || !(allowEditOfVariableDefinitions || addedDefinitions.contains(definition.getName()))) {
      dialog.setNameAndTypeReadonly();
    }
    if (!editable) {
      dialog.setValueReadonly();
    }
    dialog.setLocationRelativeTo(this);
    dialog.setVisible(true);
    // The result is applied only on OK and only when editable; a read-only view ends without
    // changes.
    if (!dialog.isCanceled() && editable) {
      String oldName = definition.getName();
      String newName = dialog.saveData().getName();
      // Keeps tracking across a rename. For example, appending "a" and renaming it to "b" turns
      // the set {a} into {b}, so deleting "b" later still removes its definition.
      if (addedDefinitions.remove(oldName)) {
        addedDefinitions.add(newName);
      }
      // The definitions event is fired only when the name differs from the old one.
      variablesChanged(!oldName.equals(newName));
    }
  }

  private void deleteSelectedVariables() {
    // The selected values are gathered before anything changes, and the rows are rebuilt only
    // after the loop, so the selected indexes stay valid.
    for (VariableValue value : getSelectedValues()) {
      String name = value.getVariableDefinition().getName();
      // Every selected value is removed. Only definitions appended here are removed too, so a
      // predefined variable can stay as a row without a value when such rows are included.
      variables.remove(name);
      if (addedDefinitions.remove(name)) {
        variableDefinitions.removeVariableDefinition(name);
      }
    }
    // Always reports changed definitions, even when only values were removed.
    variablesChanged(true);
  }

  private List<VariableValue> getSelectedValues() {
    List<VariableValue> selected = new ArrayList<VariableValue>();
    for (int row : getSelectedRows()) {
      selected.add(rows.get(row));
    }
    return selected;
  }

  /** Keeps the values of the selected variables in the client's variable clipboard. */
  public void copy() {
    IBISPropertyHandler copied = new IBISPropertyHandler();
    for (VariableValue value : getSelectedValues()) {
      // Rows without a value are skipped, and each value is stored as a copy, so later edits in
      // the table do not change the clipboard.
      if (value.getValue() != null) {
        copied.setProperty(value.getValue().copy());
      }
    }
    TestResultsClipboard.keep(copied);
    updateActions();
  }

  public void cut() {
    // Cut is copy followed by delete, and does nothing on a read-only table.
    if (editable) {
      copy();
      deleteSelectedVariables();
    }
  }

  /** Takes the values from the variable clipboard; undefined ones only if they may be defined. */
  public void paste() {
    // Does nothing on a read-only table or when the variable clipboard is empty.
    if (!editable || !TestResultsClipboard.existsTestResultWorkflowVariables()) {
      return;
    }
    IBISPropertyHandler pasted = TestResultsClipboard.getTestResultWorkflowVariables();
    for (IBISProperty property : pasted.getPropertyList()) {
      // A value whose name has no definition is skipped unless undefined variables may be defined;
      // for example, with the permission off, a pasted "x" is dropped when only "a" is defined.
      if (allowDefinitionOfUndefinedVariables || variableDefinitions.containsVariableDefinition(property.getName())) {
        // Copies are stored so the clipboard content stays independent of this table.
        variables.setProperty(property.copy());
      }
    }
    // Paste only sets values, so no definitions event is fired.
    variablesChanged(false);
  }

  private void variablesChanged(boolean definitionsChanged) {
    // Rows are rebuilt before the events, so listeners that read the table already see the new
    // rows; both events have a null old value and are always delivered.
    refreshRows();
    firePropertyChange(VARIABLE_VALUES_PROPERTY, null, variables);
    if (definitionsChanged) {
      firePropertyChange(VARIABLE_DEFINITIONS_PROPERTY, null, variableDefinitions);
    }
  }

  // ------------------------------------------------------------------ state

  public void setEditable(boolean editable) {
    // Changing any permission recomputes the enabled states at once.
    this.editable = editable;
    updateActions();
  }

  public void setAllowDefinitionOfUndefinedVariables(boolean allow) {
    this.allowDefinitionOfUndefinedVariables = allow;
    updateActions();
  }

  /** Whether variables may be defined here and the name and type of defined ones changed. */
  public void setAllowEditOfVariableDefinitions(boolean allow) {
    this.allowEditOfVariableDefinitions = allow;
    updateActions();
  }

  /**
   * Returns the live handler that the table edits, not a copy.
   */
  public IBISPropertyHandler getVariables() {
    return variables;
  }

  public VariableDefinitions getVariableDefinitions() {
    return variableDefinitions;
  }

  public List<SchemaWrapper> getSchemas() {
    return schemas;
  }

  /** @return the values by variable name, passwords and other secret values left out */
  public Map<String, Object> getValueMapWithoutPasswords() {
    // A LinkedHashMap keeps the order of the property list.
    Map<String, Object> result = new LinkedHashMap<String, Object>();
    for (IBISProperty property : variables.getPropertyList()) {
      // Encrypted string properties are the values left out.
      if (!(property instanceof AbstractEncryptedStringProperty)) {
        result.put(property.getName(), property.getValue());
      }
    }
    return result;
  }

  public URL getVariablesURL() {
    return variablesURL;
  }

  public void setVariablesURL(URL variablesURL) {
    this.variablesURL = variablesURL;
  }

  /**
   * Answers for the rows shown, so a table whose only values are hidden empty system variables
   * counts as empty.
   */
  public boolean isEmpty() {
    return rows.isEmpty();
  }

  public boolean isInitialized() {
    return initialized;
  }

  /** @return whether variables were added here since the last initialize */
  public boolean isVariablesAdded() {
    return variablesAdded;
  }

  public VariableInstanceTableToolBar getToolBar() {
    return toolBar;
  }

  public JScrollPane getScrollPane() {
    return scrollPane;
  }

  public VariableInstanceTableIOSupport getIoSupport() {
    return ioSupport;
  }

  public Action getAppendRowsAction() {
    return appendRowsAction;
  }

  public Action getEditRowAction() {
    return editRowAction;
  }

  public Action getDeleteRowsAction() {
    return deleteRowsAction;
  }

  public Action getCopyRowsAction() {
    return copyRowsAction;
  }

  public Action getCutRowsAction() {
    return cutRowsAction;
  }

  public Action getPasteRowsAction() {
    return pasteRowsAction;
  }

  public Action getShowHideEmptySystemVariablesAction() {
    return showHideEmptySystemVariablesAction;
  }

  /** Name, type and value of the rows; the cells are edited through the dialog only. */
  private class VariablesTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    /**
     * The column titles are looked up once, when the model is created.
     */
    private final String[] columns = {
        BasePanel.getLangString("VariableInstanceTable.Name"),
        BasePanel.getLangString("VariableInstanceTable.Type"),
        BasePanel.getLangString("VariableInstanceTable.Value") };

    @Override
    public int getRowCount() {
      return rows.size();
    }

    @Override
    public int getColumnCount() {
      return columns.length;
    }

    @Override
    public String getColumnName(int column) {
      return columns[column];
    }

    @Override
    public Object getValueAt(int row, int column) {
      VariableValue value = rows.get(row);
      switch (column) {
      case 0:
        return value.getVariableDefinition().getDisplayName();
      case 1:
        // The type column is empty for a definition without a variable type.
        return value.getVariableDefinition().getVariableType() == null ? ""
            : String.valueOf(value.getVariableDefinition().getVariableType().getTypeName());
      default:
        // A definition without a value shows an empty cell.
        if (value.getValue() == null) {
          return "";
        }
        // Encrypted values are shown as the mask value, never as their display value.
        return value.getValue() instanceof AbstractEncryptedStringProperty ? IBISProperty.MASK_DISPLAY_VALUE
            : value.getValue().getDisplayValue();
      }
    }
  }

  /** Opens and saves the variables as a variables file, in the variable clipboard or the repository. */
  private class DefaultIOSupport extends VariableInstanceTableIOSupport {

    @Override
    protected void open() {
      // Lets the user choose an XML file, starting in the last directory and filtered to watch
      // point files; openXml returns null on cancel.
      String path = new XmlFileChooser(IBISFileChooser.getLastDirectory().getAbsolutePath(), VariableInstanceTable.this,
          new WatchPointFileFilter()).openXml();
      // A cancelled choice or a path that does not exist is ignored.
      if (path != null && new File(path).exists()) {
        try {
          File file = new File(path);
          // A watch point file contributes its stored variables, and any other file is read
          // directly as a property handler.
          if (WatchPointRepositoryUtil.isWatchPointFile(file)) {
            openVariables(WatchPointRepositoryUtil.getWatchPointFile(file), null);
          } else {
            openVariables(null, new IBISPropertyHandler(file));
          }
          // Must come after openVariables, which clears the URL, so the opened file becomes the
          // target of a later save.
          setVariablesURL(file.toURI().toURL());
        } catch (Exception ex) {
          IBISMessage.getInstance().showError(ex);
        }
      }
    }

    @Override
    protected void openFromClipboard() {
      // An empty variable clipboard leaves the table unchanged.
      if (TestResultsClipboard.existsTestResultWorkflowVariables()) {
        openVariables(null, TestResultsClipboard.getTestResultWorkflowVariables());
      }
    }

    @Override
    protected void openFromRepository() {
      // Opens the repository browser for watch point objects; on OK the selected object is read as
      // a watch point file.
      RepositoryFileBrowserDialog dialog = new RepositoryFileBrowserDialog(VariableInstanceTable.this,
          new WatchPointRepositoryObjectsPanel(false), RepositoryFileBrowserDialog.TYPE_OPEN);
      dialog.setVisible(true);
      if (!dialog.isCanceled()) {
        openVariables(WatchPointRepositoryUtil.getWatchPointFile(dialog.getSelectedRepositoryObject()), null);
      }
    }

    /** Takes the variables of the watch point file if there is one, else the given ones. */
    private void openVariables(WatchPointFile watchPointFile, IBISPropertyHandler values) {
      try {
        // The watch point file wins when both are given; callers pass exactly one.
        IBISPropertyHandler opened = watchPointFile != null ? watchPointFile.getVariables() : values;
        // Keeps the current definitions and schemas and swaps in the opened values, which also
        // clears the tracked appended definitions.
        initialize(variableDefinitions, schemas, opened, includeVarsWithNoValue, true);
        // Values from the clipboard or the repository have no file to save back to; open() sets
        // the URL again for files.
        setVariablesURL(null);
        // Fires the value event, which initialize alone does not do.
        variablesChanged(false);
      } catch (Exception ex) {
        IBISMessage.getInstance().showError(ex);
      } finally {
        // The watch point file is closed whether or not the values could be taken.
        if (watchPointFile != null) {
          watchPointFile.close();
        }
      }
    }

    @Override
    protected void save() {
      // Writes straight to the file behind a file URL; any other URL, or none, asks for a target
      // through saveAs.
      if (variablesURL != null && "file".equals(variablesURL.getProtocol())) {
        try {
          WatchPointRepositoryUtil.saveToFile(VariableInstanceTable.this, new File(variablesURL.toURI()).getAbsolutePath(),
              new ByteArrayInputStream(new byte[0]), variables);
        } catch (Exception ex) {
          IBISMessage.getInstance().showError(ex);
        }
      } else {
        saveAs();
      }
    }

    @Override
    protected void saveAs() {
      WatchPointRepositoryUtil.saveToFile(VariableInstanceTable.this, new ByteArrayInputStream(new byte[0]), variables);
    }

    @Override
    protected void saveToClipboard() {
      // Hands over the table's own handler, whereas copy() builds a handler of copied values.
      TestResultsClipboard.keep(variables);
    }

    @Override
    protected void saveToRepository() {
      WatchPointRepositoryUtil.saveToRepositoryWithCommitDialog(VariableInstanceTable.this,
          new ByteArrayInputStream(new byte[0]), variables);
    }
  }
}
