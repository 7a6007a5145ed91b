package com.velnonex.ibis.plugins.complexlookup.core.module.model.processingrules;

import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DatasourceReference;

import java.util.List;
import java.util.Vector;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Processing Rule.
 * 
 */
public class ProcessingRule {

  private static final String ATTRIBUTE_NAME_NAME = "name";
  private static final String ATTRIBUTE_NAME_ACTIVE = "active";
  private static final String ATTRIBUTE_NAME_CASE = "case";
  private static final String ATTRIBUTE_NAME_CONVERTEMPTYTONULL = "convertEmpty2NULL";
  private static final String ATTRIBUTE_NAME_LOGIC = "logic";
  private static final String ATTRIBUTE_NAME_FIXED = "fixed";
  private static final String ATTRIBUTE_NAME_FAILFAST = "failFast";
  private static final String ATTRIBUTE_NAME_IGNORENODENOTFOUND = "ignoreNodeNotFound";
  private static final String ATTRIBUTE_NAME_PARENTXPATH = "parentXPath";

  private static final String ELEMENT_NAME_MODEL = "Model";
  private static final String ELEMENT_NAME_COLUMN = "Column";
  private static final String ELEMENT_NAME_CONFIG = "Config";
  private static final String ELEMENT_NAME_ACTION = "Action";
  private static final String ELEMENT_NAME_TASK = "Task";

  /**
   * Both getters return these live lists rather than copies, so callers that modify them change
   * this rule directly.
   */
  private final List<DatasourceReference> fColumnList = new Vector<DatasourceReference>();
  private final List<TaskAction> fActionList = new Vector<TaskAction>();

  private boolean fIsActive = false;
  private boolean fIsCaseSensitive = false;
  private boolean fIsFixed = false;
  private boolean fIsFailFast = false;
  private boolean fIsIgnoringNodeNotFound = false;

  private String fName = "";
  private String fLogicalConnector = "";
  private String fParentXPath = "";
  private boolean fConvertEmptyToNull = false;

  /**
   * Default constructor.
   */
  public ProcessingRule() {}

  /**
   * Constructor.
   * 
   * @param taskElement - the task element to parse.
   */
  public ProcessingRule(final Element taskElement) {
    parse(taskElement);
  }

  /**
   * Add an action to this {@link ProcessingRule}.
   * 
   * @param action the {@link TaskAction} to add.
   */
  public void addAction(final TaskAction action) {
    fActionList.add(action);
  }

  /**
   * Adds a column to this task.
   * 
   * @param column the column to add.
   */
  public void addColumn(final DatasourceReference column) {
    fColumnList.add(column);
  }

  /**
   * Creates the xml representation of this task.
   * 
   * @return - the xml representation of this task.
   */
  public Element asXML() {
    // Every flag is written as "true" or "false", so parse reads back the same values; Model and
    // Config child elements follow the attributes.
    final Element taskElement = DocumentHelper.createElement(ELEMENT_NAME_TASK);
    taskElement.addAttribute(ATTRIBUTE_NAME_NAME, getName());
    taskElement.addAttribute(ATTRIBUTE_NAME_ACTIVE, Boolean.toString(getIsActive()));
    taskElement.addAttribute(ATTRIBUTE_NAME_CASE, Boolean.toString(getIsCaseSensitive()));
    taskElement.addAttribute(ATTRIBUTE_NAME_LOGIC, getLogicalConnector());
    taskElement.addAttribute(ATTRIBUTE_NAME_FIXED, Boolean.toString(getIsFixed()));
    taskElement.addAttribute(ATTRIBUTE_NAME_FAILFAST, Boolean.toString(getIsFailFast()));
    taskElement.addAttribute(ATTRIBUTE_NAME_IGNORENODENOTFOUND,
        Boolean.toString(getIsIgnoringNodeNotFound()));
    taskElement.addAttribute(ATTRIBUTE_NAME_CONVERTEMPTYTONULL,
        Boolean.toString(getConvertEmptyToNull()));
    taskElement.addAttribute(ATTRIBUTE_NAME_PARENTXPATH, getParentXPath());

    // Columns go under Model and actions under Config; parse finds both by element name, so their
    // order here does not matter for reading.
    taskElement.add(getModelElement());
    taskElement.add(getConfigElement());

    return taskElement;
  }

  /**
   * Retrieves the actions of this {@link ProcessingRule}.
   * 
   * @return the actions of this {@link ProcessingRule}.
   */
  public List<TaskAction> getActionList() {
    return fActionList;
  }

  /**
   * Retrieves the columns of this {@link ProcessingRule}.
   * 
   * @return the columns of this {@link ProcessingRule}.
   */
  public List<DatasourceReference> getColumnList() {
    return fColumnList;
  }

  /**
   * Retrieves the config element.
   * 
   * @return the config element.
   */
  private Element getConfigElement() {
    final Element configElement = DocumentHelper.createElement(ELEMENT_NAME_CONFIG);

    final List<TaskAction> actionList = getActionList();
    // Uses an index loop because each action's position is passed to its asXML and ends up in any
    // generated placeholder XPath of a search action.
    for (int i = 0; i < actionList.size(); i++) {
      final TaskAction action = actionList.get(i);
      configElement.add(action.asXML(i));
    }
    return configElement;
  }

  /**
   * Returns if empty strings should be converted to NULL.
   * 
   * @return <code>true</code> if empty strings should be converted to NULL.
   */
  public boolean getConvertEmptyToNull() {
    return fConvertEmptyToNull;
  }

  /**
   * Returns the 'Active' state of this task.
   * 
   * @return the 'Active' state of this task.
   */
  public boolean getIsActive() {
    return fIsActive;
  }

  /**
   * Returns the 'Case sensitive' state of this task.
   * 
   * @return the 'Case sensitive' state of this task.
   */
  public boolean getIsCaseSensitive() {
    return fIsCaseSensitive;
  }

  /**
   * Returns the 'Fail fast' state of this task.
   * 
   * @return the 'Fail fast' state of this task.
   */
  public boolean getIsFailFast() {
    return fIsFailFast;
  }

  /**
   * Returns the 'fixed' state of this task.
   * 
   * @return the 'fixed' state of this task.
   */
  public boolean getIsFixed() {
    return fIsFixed;
  }

  /**
   * Returns the 'Ignore node not found' state of this task.
   * 
   * @return the 'Ignore node not found' state of this task.
   */
  public boolean getIsIgnoringNodeNotFound() {
    return fIsIgnoringNodeNotFound;
  }

  /**
   * Returns the logical connector of this task.
   * 
   * @return the logical connctor of this task.
   */
  public String getLogicalConnector() {
    return fLogicalConnector;
  }

  /**
   * Retrieves the model element.
   * 
   * @return the model element.
   */
  private Element getModelElement() {
    final Element modelElement = DocumentHelper.createElement(ELEMENT_NAME_MODEL);
    final List<DatasourceReference> columnList = getColumnList();
    for (DatasourceReference column : columnList) {
      modelElement.add(column.asXML());
    }
    return modelElement;
  }

  /**
   * Returns the name of this task.
   * 
   * @return the name of this task.
   */
  public String getName() {
    return fName;
  }

  /**
   * Returns the parent XPath of this task.
   * 
   * @return the parent XPath of this task.
   */
  public String getParentXPath() {
    return fParentXPath;
  }

  /**
   * Parses the given element.
   * 
   * @param taskElement - the element to parse.
   */
  private void parse(final Element taskElement) {
    // A null element leaves the defaults: empty strings, all flags false and both lists empty.
    if (taskElement == null) {
      return;
    }

    // Missing attributes fall back to the same values the fields start with.
    setName(taskElement.attributeValue(ATTRIBUTE_NAME_NAME, ""));
    // Boolean.parseBoolean gives true only for "true" in any letter case; "yes", "1" or an empty
    // value all give false.
    setIsActive(Boolean.parseBoolean(taskElement.attributeValue(ATTRIBUTE_NAME_ACTIVE, "false")));
    setIsCaseSensitive(Boolean.parseBoolean(taskElement.attributeValue(ATTRIBUTE_NAME_CASE,
        "false")));
    setLogicalConnector(taskElement.attributeValue(ATTRIBUTE_NAME_LOGIC, ""));
    setIsFixed(Boolean.parseBoolean(taskElement.attributeValue(ATTRIBUTE_NAME_FIXED, "false")));
    setIsFailFast(Boolean
        .parseBoolean(taskElement.attributeValue(ATTRIBUTE_NAME_FAILFAST, "false")));
    setIsIgnoringNodeNotFound(Boolean.parseBoolean(taskElement.attributeValue(
        ATTRIBUTE_NAME_IGNORENODENOTFOUND, "false")));
    setConvertEmptyToNull(Boolean.parseBoolean(taskElement.attributeValue(
        ATTRIBUTE_NAME_CONVERTEMPTYTONULL, "false")));
    setParentXPath(taskElement.attributeValue(ATTRIBUTE_NAME_PARENTXPATH, ""));

    // A missing Model or Config element leaves the matching list empty; entries are appended to
    // the current lists, not replacing them.
    setModel(taskElement.element(ELEMENT_NAME_MODEL));
    setConfig(taskElement.element(ELEMENT_NAME_CONFIG));
  }

  /**
   * Sets the config part of this task.
   * 
   * @param configElement the config element.
   */
  private void setConfig(final Element configElement) {
    if (configElement == null) {
      return;
    }

    // Only direct children named Action are read; other children of Config are ignored.
    final List<Element> actionList = configElement.elements(ELEMENT_NAME_ACTION);
    for (Element action : actionList) {
      addAction(new TaskAction(action));
    }
  }

  /**
   * Set if empty strings should be converted to NULL.
   * 
   * @param convertEmptyToNull - <code>true</code> if empty strings should be converted to NULL.
   */
  public void setConvertEmptyToNull(final boolean convertEmptyToNull) {
    fConvertEmptyToNull = convertEmptyToNull;
  }

  /**
   * Sets the 'Active' status of this task.
   * 
   * @param isActive - <code>true</code> if this task is to be set active.
   */
  public void setIsActive(final boolean isActive) {
    fIsActive = isActive;
  }

  /**
   * Sets the 'Case sensitive' status of this task.
   * 
   * @param isCaseSensitive - <code>true</code> if this task is case sensitive.
   */
  public void setIsCaseSensitive(final boolean isCaseSensitive) {
    fIsCaseSensitive = isCaseSensitive;
  }

  /**
   * Sets the 'Fail fast' status of this task.
   * 
   * @param isFailFast - <code>true</code> if this task should be set to 'Fail fast'.
   */
  public void setIsFailFast(final boolean isFailFast) {
    fIsFailFast = isFailFast;
  }

  /**
   * Sets the 'Fixed' status of this task.
   * 
   * @param isFixed - <code>true</code> if this task is fixed.
   */
  public void setIsFixed(final boolean isFixed) {
    fIsFixed = isFixed;
  }

  /**
   * Set the 'Ignore node not found' status of this task.
   * 
   * @param isIgnoringNodeNotFound - the 'Ignore node not found' status of this task.
   */
  public void setIsIgnoringNodeNotFound(final boolean isIgnoringNodeNotFound) {
    fIsIgnoringNodeNotFound = isIgnoringNodeNotFound;
  }

  /**
   * Sets the logical connector of this task.
   * 
   * @param logicalConnector - the logical connector of this task.
   */
  public void setLogicalConnector(final String logicalConnector) {
    fLogicalConnector = logicalConnector;
  }

  /**
   * Sets the model part of this task.
   * 
   * @param modelElement the model element.
   */
  private void setModel(final Element modelElement) {
    if (modelElement == null) {
      return;
    }
    final List<Element> columnList = modelElement.elements(ELEMENT_NAME_COLUMN);

    for (Element columnElement : columnList) {
      addColumn(new DatasourceReference(columnElement));
    }
  }

  /**
   * Sets the name of this task.
   * 
   * @param name - the name of this task.
   */
  public void setName(final String name) {
    fName = name;
  }

  /**
   * Sets the parent XPath.
   * 
   * @param parentXPath - the parent XPath.
   */
  public void setParentXPath(final String parentXPath) {
    fParentXPath = parentXPath;
  }

  /**
   * Set the column list of this task.
   * 
   * @param columnList - the column list.
   */
  public void setColumList(final List<DatasourceReference> columnList) {
    // Builds the column list as "#", "Xpath", "Action", then the given columns, then "Default".
    // For example, two given columns yield six entries. A null list throws after the three leading
    // columns are already added.
    fColumnList.clear();
    addColumn(new DatasourceReference("#"));
    addColumn(new DatasourceReference("Xpath"));
    addColumn(new DatasourceReference("Action"));
    for (DatasourceReference datasourceColumn : columnList) {
      addColumn(datasourceColumn);
    }
    addColumn(new DatasourceReference("Default"));
  }

  /**
   * Sets the actions of this {@link ProcessingRule}.
   * 
   * @param actionList the actions of this {@link ProcessingRule}.
   */
  public void setActions(final List<TaskAction> actionList) {
    // Copies the entries, so later changes to the passed list do not affect this rule.
    fActionList.clear();
    fActionList.addAll(actionList);
  }

  @Override
  public String toString() {
    return getName();
  }

  /**
   * Retrieves the names of all tables used in this task.
   * 
   * @return the names of all tables used in this task.
   */
  public List<String> getTableNameList() {
    // Keeps column order and duplicates; only columns reporting isColumnTable contribute their
    // name.
    final List<String> tableNameList = new Vector<String>();

    final List<DatasourceReference> columns = getColumnList();
    for (DatasourceReference column : columns) {
      if (column.isColumnTable()) {
        tableNameList.add(column.getName());
      }
    }
    return tableNameList;
  }

  @Override
  public boolean equals(Object o) {
    // Equality depends on the name alone: two rules with the same name but different flags,
    // columns or actions are equal. fName must stay non-null, or equals and hashCode throw.
    if (this == o) {
      return true;
    }
    if ((o == null) || (getClass() != o.getClass())) {
      return false;
    }
    final ProcessingRule that = (ProcessingRule) o;
    return fName.equals(that.fName);

  }

  @Override
  public int hashCode() {
    // Matches equals by using only the name, so the rule can be used as a key in hash-based
    // collections.
    return fName.hashCode();
  }
}
