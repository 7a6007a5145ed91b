/*
 * Backs a three-column Swing table (name, type, value) with a VariableDefinitions collection. The
 * row-editing methods change that collection first, then rebuild the visible row list from it.
 * setData tags unmarked definitions as workflow variables and stores the collection.
 * refreshFromGivenVariables then clears the rows, adds one shared header row for each kind of
 * variable present, and sorts everything with WorkflowVariableDefinitionComparator. The comparator
 * and the removal pass both recognise header rows by TableHeaderVariableAttribute, and the value
 * column renders default values as HTML, masking masked and password properties.
 */
package com.velnonex.ibis.configuration.workflowtool.variable;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MaskedStringProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitionAttribute;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitionFactory;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class VariableDefinitionsTableModel extends AbstractBaseTableModel<VariableDefinition> {

  private static final long serialVersionUID = 1L;
  
  /**
   * The comparator keeps no state, so one instance serves every model.
   */
  public static final Comparator<VariableDefinition> TABLE_SPECIFIC_ORDER = new WorkflowVariableDefinitionComparator();

  /**
   * The header rows are static instances, so every model of this class shows the same four
   * objects; refreshFromGivenVariables adds them to the row list.
   */
  public static final VariableDefinition MODULE_VARS_HEADER = WorkflowVariableDefinitionFactory.newModuleVariableDefinition("", "");
  static {
    // Each static block runs right after its header is created. It marks the header with
    // TableHeaderVariableAttribute, so the comparator sorts it first in its group and
    // refreshRowListAfterRemove keeps it when variables are deleted. The module header alone also
    // gets TransientAttribute.
    MODULE_VARS_HEADER.setAttribute(TableHeaderVariableAttribute.getInstance());
    MODULE_VARS_HEADER.setAttribute(WorkflowVariableDefinition.TransientAttribute.getInstance());
  }
  public static final VariableDefinition SYSTEM_VARS_HEADER = WorkflowVariableDefinitionFactory.newSystemVariableDefinition("");
  static {
    SYSTEM_VARS_HEADER.setAttribute(TableHeaderVariableAttribute.getInstance());
  }
  public static final VariableDefinition GLOBAL_VARS_HEADER = WorkflowVariableDefinitionFactory.newGlobalVariableDefinitions("");
  static {
    GLOBAL_VARS_HEADER.setAttribute(TableHeaderVariableAttribute.getInstance());
  }
  public static final VariableDefinition WORKFLOW_VARS_HEADER = WorkflowVariableDefinitionFactory.newWorkflowVariableDefinitions("");
  static {
    WORKFLOW_VARS_HEADER.setAttribute(TableHeaderVariableAttribute.getInstance());
  }
  
  /**
   * These column indexes are used by getValueAt and must match the order of colNames and
   * COL_CLASSES.
   */
  static final int COL_NAME = 0;
  static final int COL_TYPE = 1;
  static final int COL_VALUE = 2;
  private static final String MASK_VALUE = "*****";
  private static final String NOT_SET_VALUE = "(not set)";
  
  /**
   * The header captions are looked up from language resources once, when the class loads.
   */
  static String[] colNames = new String[]{BasePanel.getLangString("VariableDialog.ColHeader.VariableName"),
    BasePanel.getLangString("VariableDialog.ColHeader.VariableType"),
    BasePanel.getLangString("VariableDialog.ColHeader.VariableValue")};

  /**
   * getColumnClass indexes this array directly, so a column index outside 0..2 throws
   * ArrayIndexOutOfBoundsException.
   */
  private static final Class<?>[] COL_CLASSES = new Class[] {String.class,
                                                            String.class,
                                                            String.class};

  /**
   * The add and delete methods change this collection before rebuilding the rows. It is null until
   * setData gets a non-null argument, and while it is null those methods do nothing, except
   * deleteAllRows, which still clears the rows.
   */
  private VariableDefinitions variables;
  
  public VariableDefinitionsTableModel() {
    super(colNames);
  }
  
  public VariableDefinitions getVariables() {
    return variables;
  }
  
  @Override
  public Class<VariableDefinition> getRowClass() {
    return VariableDefinition.class;
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    return COL_CLASSES[columnIndex];
  }

  @Override
  public void setValueAt(Object value, int row, int col) {
    //the value is not stored here; only tell the table that something has changed
    fireTableCellUpdated(row, col);
  }

  /**
   * Name and type come from every row. The value column is filled only for
   * WorkflowVariableDefinition rows; any other row falls out of the switch and shows an empty
   * string, as does an unknown column index.
   */
  @Override
  public Object getValueAt(VariableDefinition row, int columnIndex) {
    switch (columnIndex) {
      case COL_NAME:
        return row.getName();
      case COL_TYPE:
        return XmlUtil.getQNameString(row.getVariableType().getTypeName());
      case COL_VALUE:
        if(row instanceof WorkflowVariableDefinition) {
          WorkflowVariableDefinition workflowVariableDefinition = (WorkflowVariableDefinition) row;
          final IBISProperty defaultValue = workflowVariableDefinition.getDefaultValue();
          String value = "";
          // A default value with a null name counts as unset and shows "(not set)". A set masked
          // or password value is shown only as five asterisks.
          if (defaultValue != null && defaultValue.getName() != null) {
            if (defaultValue instanceof MaskedStringProperty ||
                defaultValue instanceof PasswordProperty) {
              value = "*****";
            } else {
              // Other values go through the tooltip helper with no existing text, so the cell text
              // is "<html>" + value + "</html>".
              value = getToolTipTextWithDefaultValue(defaultValue, null);
            }
          } else {
            value = "(not set)";
          }
          return value;
        }
    }
    return "";
  }

  /**
   * Wraps the formatted default value in html tags, joining it after existing text with a line
   * break when StringUtil.isSet accepts that text. Example: existing text "Name" and value "5"
   * give "<html>Name<br>5</html>"; null existing text gives "<html>5</html>".
   */
  private String getToolTipTextWithDefaultValue(final IBISProperty defaultValue, String existingToolTipText) {
    String toolTipText = existingToolTipText;
    String standardValueString = getPropertyValueStringForHTMLTooltip(defaultValue);
    if (StringUtil.isSet(toolTipText)) {
      toolTipText = "<html>" + toolTipText + "<br>" + standardValueString + "</html>";
    } else {
      toolTipText = "<html>" + standardValueString + "</html>";
    }
    return toolTipText;
  }

  /**
   * XML documents are pretty-printed, cut to 600 characters, then escaped and indented for HTML
   * inside a 400 pixel wide div. Every other value has its line breaks encoded first and is cut to
   * 1000 characters. StringUtils.abbreviate counts its "..." within the limit, so a 700-character
   * XML string becomes its first 597 characters plus "...". The XML limit applies before escaping,
   * so the escaped text can be longer.
   */
  private String getPropertyValueStringForHTMLTooltip(final IBISProperty defaultValue) {
    String stringValue;
    // stringValue is abbreviated, but needs to be encodeCR before
    // we can continue working again
    if (defaultValue instanceof XMLDocumentProperty) {
      String abbreviatedXMLString = StringUtils.abbreviate(XmlUtil.serializePretty(((XMLDocumentProperty) defaultValue).documentValue()), 600);
      stringValue = "<div style=\"width:400px;\">" + formatXMLStringForHTMLView(abbreviatedXMLString) + "</div>";
    } else {
      stringValue = StringUtils.abbreviate(StringUtil.encodeCR(defaultValue.getStringValue()), 1000);
    }
    return stringValue;
  }

  private String formatXMLStringForHTMLView(String xmlString) {
    String formattedString = StringUtil.encodeCR(StringUtil.escapeHtml(xmlString));
    // HTML collapses leading spaces, so the indentation after each line break becomes &nbsp;, one
    // per whitespace character. For example, "<br>   &lt;a" becomes "<br>&nbsp;&nbsp;&nbsp;&lt;a".
    // The pattern expects encodeCR to have already turned line breaks into <br>.
    Pattern pattern = Pattern.compile("<br>(\\s+)&lt;");
    Matcher matcher = pattern.matcher(formattedString);
    StringBuilder resultBuilder = new StringBuilder();
    int lastMatch = 0;
    // Copies the text between matches unchanged and rewrites each match; after the loop the tail
    // after the last match is appended. Indentation before anything other than an escaped tag
    // start stays as plain spaces.
    while (matcher.find()) {
      resultBuilder.append(formattedString.substring(lastMatch, matcher.start()));
      int numSpaces = matcher.group(1).length();
      resultBuilder.append("<br>").append(StringUtils.repeat("&nbsp;", numSpaces)).append("&lt;");
      lastMatch = matcher.end();
    }
    resultBuilder.append(formattedString.substring(lastMatch));
    return resultBuilder.toString();
  }
  
  /**
   * Returns -1 when the collection is null or the name is already present. Otherwise it stores the
   * definition, and setData rebuilds and re-sorts all rows, so the new row lands at its sorted
   * position, which getRowIdx then looks up.
   */
  @Override
  public int appendRow(VariableDefinition rowObject) {
    if (variables != null &&
        !variables.containsVariableDefinition(rowObject.getName())) {
      variables.put(rowObject);
      setData(variables);
      return getRowIdx(rowObject);
    } else {
      return -1;
    }
  }

  /**
   * Unlike appendRow, this has no name check, so a duplicate name is handed straight to
   * VariableDefinitions.put; the rows are rebuilt once after all puts.
   */
  @Override
  public void appendRows(List<VariableDefinition> rowObjects) {
    if (variables == null) {
    	return;
    }
	for (VariableDefinition rowObject : rowObjects) {
	  variables.put(rowObject);
	}
	setData(variables);
  }

  /**
   * Clears the backing collection as well as the rows, so a later refresh stays empty; the
   * collection reference itself stays set.
   */
  @Override
  public void deleteAllRows() {
    if (variables != null) {
      variables.clear();
    }
    super.deleteAllRows();
  }

  @Override
  public void deleteRows(int[] rowsIndex) {
    if (variables == null) {
    	return;
    }
	// Rows are resolved to definitions before any deletion, since the indexes refer to the current
	// row order. Header rows of groups that become empty stay until the next
	// refreshFromGivenVariables, because the cleanup pass keeps all headers.
	List<VariableDefinition> rowObjects = getRows(rowsIndex);
	for (VariableDefinition rowObject : rowObjects) {
	  variables.removeVariableDefinition(rowObject.getName());
    }
    //delete the rows, then drop all other rows whose variable definitions no longer exist,
    //so that the table model and the VariableDefinitions stay in sync
	super.deleteRows(rowsIndex);
	refreshRowListAfterRemove();
  }

  /**
   * rowIndex is not used. As in appendRow, a new name is stored and the rows are rebuilt in sorted
   * order; a duplicate name or a null collection is ignored without any signal.
   */
  @Override
  public void insertRow(int rowIndex, VariableDefinition rowObject) {
    if (variables != null &&
        !variables.containsVariableDefinition(rowObject.getName())) {
      variables.put(rowObject);
      setData(variables);
    }
  }
  
  /**
   * removes the rows whose variable definitions are no longer contained in the variables,
   * table header rows are kept
   */
  private void refreshRowListAfterRemove() {
    if (variables != null) {
      // Walks from the last row down, so deleting row i does not shift the rows still to be
      // checked.
      for(int i = getRowCount()-1; i >=0; i--) {
        if(!rows.get(i).hasAttribute(TableHeaderVariableAttribute.class ) &&
           !variables.containsVariableDefinition(rows.get(i).getName())) {
          super.deleteRows(new int[]{i});
        }
      }
    }
  }

  /**
   * Casts every definition to WorkflowVariableDefinition, so any other implementation in the
   * collection throws ClassCastException. A null argument is ignored and the previous collection
   * stays.
   */
  public void setData(VariableDefinitions variables) {
    if (null != variables) {
      for (VariableDefinition variableDefinition : variables) {
        WorkflowVariableDefinition workflowVariable = (WorkflowVariableDefinition) variableDefinition;
        //Ensuring that no attributes get lost
        //Default is WorkflowVariableAttribute.
        if (!workflowVariable.hasAttribute(WorkflowVariableDefinition.SystemVariableAttribute.class) &&
            !workflowVariable.hasAttribute(WorkflowVariableDefinition.ModuleVariableAttribute.class) &&
            !workflowVariable.hasAttribute(WorkflowVariableDefinition.GlobalVariableAttribute.class)) {
          variableDefinition.setAttribute(WorkflowVariableDefinition.WorkflowVariableAttribute.getInstance());
        }
      }
      // The collection is kept by reference, so later appends and deletes also change the caller's
      // object.
      this.variables = variables;
      refreshFromGivenVariables();
    }
  }
  
  /**
   * Uses super.deleteAllRows so only the rows are cleared, not the variables. Being public, it
   * lets a change made directly in the collection be shown.
   */
  public void refreshFromGivenVariables() {
    super.deleteAllRows();
    //add a header row for each kind of variable present, then sort
    if(variables != null ) {
      List<VariableDefinition> variablesList = variables.getVariableDefinitionsList();
      boolean hasSystemVars = false;
      boolean hasModuleVars = false;
      boolean hasGlobalVars = false;
      boolean hasWorkflowVars = false;
      // One pass sets a flag per kind; a definition carrying several kind attributes sets several
      // flags.
      for (VariableDefinition varDef : variablesList) {
        hasSystemVars |= varDef.hasAttribute(WorkflowVariableDefinition.SystemVariableAttribute.class);
        hasModuleVars |= varDef.hasAttribute(WorkflowVariableDefinition.ModuleVariableAttribute.class);
        hasGlobalVars |= varDef.hasAttribute(WorkflowVariableDefinition.GlobalVariableAttribute.class);
        hasWorkflowVars |= varDef.hasAttribute(WorkflowVariableDefinition.WorkflowVariableAttribute.class);
      }
      // One header is added per kind found, so a kind with no variables gets no header.
      if (hasSystemVars) {
        variablesList.add(SYSTEM_VARS_HEADER);
      }
      if (hasModuleVars) {
        variablesList.add(MODULE_VARS_HEADER);
      }
      if (hasGlobalVars) {
        variablesList.add(GLOBAL_VARS_HEADER);
      }
      if (hasWorkflowVars) {
        variablesList.add(WORKFLOW_VARS_HEADER);
      }
      // Example: workflow variables "beta" and "Alpha" plus one system variable "X" sort to the
      // workflow header, Alpha, beta, the system header, X, provided each header carries its own
      // kind's attributes.
      Collections.sort(variablesList, TABLE_SPECIFIC_ORDER);

      rows.addAll(variablesList);
      // Skipped for an empty list, since the range 0..-1 is not a valid row range.
      if (!variablesList.isEmpty()) {
        fireTableRowsInserted(0, variablesList.size() - 1);
      }
    }
  }

  /**
   * Indexes the row list directly, so header rows are returned too; callers can tell them apart by
   * TableHeaderVariableAttribute.
   */
  public VariableDefinition getVariableAt(int row) {
    return rows.get(row);
  }
  
  /**
   * Marker attribute. Checks use hasAttribute with this class, and the single shared instance is
   * set on all four headers.
   */
  public static class TableHeaderVariableAttribute implements VariableDefinitionAttribute {
    private static final long serialVersionUID = 1L;
    
    private static final TableHeaderVariableAttribute INSTANCE = new TableHeaderVariableAttribute();

    public static TableHeaderVariableAttribute getInstance() {
      return INSTANCE;
    }

    @Override
    public String toString() {
      return "tableHeader";
    }
  }

  /**
   * Orders workflow (and other) variables first, followed by module, global and system variables.
   * Within the same kind the table header comes first, the rest is in case-insensitive lexical order.
   */
  public static class WorkflowVariableDefinitionComparator implements Comparator<VariableDefinition>, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public int compare(VariableDefinition varDef1, VariableDefinition varDef2) {
      // Two definitions whose system, module and global flags all match are in the same group and
      // go to the header and name comparison; otherwise only the kind decides, whatever the names.
      if (varDef1.hasAttribute(WorkflowVariableDefinition.SystemVariableAttribute.class) ==
            varDef2.hasAttribute(WorkflowVariableDefinition.SystemVariableAttribute.class) &&
          varDef1.hasAttribute(WorkflowVariableDefinition.ModuleVariableAttribute.class) ==
              varDef2.hasAttribute(WorkflowVariableDefinition.ModuleVariableAttribute.class) &&
          varDef1.hasAttribute(WorkflowVariableDefinition.GlobalVariableAttribute.class) ==
              varDef2.hasAttribute(WorkflowVariableDefinition.GlobalVariableAttribute.class)) {
        return compareTableHeaderVariableAttribute(varDef1, varDef2);
      } else {
        if (varDef1.hasAttribute(WorkflowVariableDefinition.SystemVariableAttribute.class)) {
          if (varDef2.hasAttribute(WorkflowVariableDefinition.ModuleVariableAttribute.class) ||
              varDef2.hasAttribute(WorkflowVariableDefinition.GlobalVariableAttribute.class)) {
            return 1;
          } else {
            return 1;
          }
        } else if (varDef1.hasAttribute(WorkflowVariableDefinition.ModuleVariableAttribute.class) ||
                   varDef1.hasAttribute(WorkflowVariableDefinition.GlobalVariableAttribute.class)){
          // Trace for a module first argument: against a system or global second argument it
          // returns -1, and against a workflow one it returns 1. A global first argument against a
          // module one also reaches 1, through the module test.
          if (varDef2.hasAttribute(WorkflowVariableDefinition.SystemVariableAttribute.class)) {
            return -1;
          } else if (varDef2.hasAttribute(WorkflowVariableDefinition.GlobalVariableAttribute.class)) {
            return -1;
          } else if (varDef2.hasAttribute(WorkflowVariableDefinition.ModuleVariableAttribute.class)) {
            return 1;
          } else {
            return 1;
          }
        } else if (varDef2.hasAttribute(WorkflowVariableDefinition.SystemVariableAttribute.class)) {
          return -1;
        } else {
          return -1;
        }
      }
    }

    /**
     * given VarDefs have same "level" (system / module / workflow / ...)
     */
    private int compareTableHeaderVariableAttribute(VariableDefinition varDef1, VariableDefinition varDef2) {
      // A header sorts before any other row of its group, whichever side it is on. Between two
      // plain rows the names decide case-insensitively, so "alpha" and "Alpha" compare as equal.
      if (varDef1.hasAttribute(TableHeaderVariableAttribute.class)) {
        return -1;
      } else {
        if (varDef2.hasAttribute(TableHeaderVariableAttribute.class)) {
          return 1;
        } else {
          return String.CASE_INSENSITIVE_ORDER.compare(varDef1.getName(), varDef2.getName());
        }
      }
    }
  }
}
