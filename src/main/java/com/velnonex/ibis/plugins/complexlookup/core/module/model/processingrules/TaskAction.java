package com.velnonex.ibis.plugins.complexlookup.core.module.model.processingrules;

import com.velnonex.ibis.utils.StringUtil;

import java.util.List;
import java.util.Vector;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Represents an action of a {@link ProcessingRule}.
 * 
 */
public class TaskAction {

  /**
   * Stores all available types of {@link TaskAction}s.
   */
  public static enum Type {
    /**
     * NONE also covers any type string that is not recognised.
     */
    NONE, SEARCH, REPLACE, CREATE;
  }

  /**
   * NONE is written as an empty type attribute, which getActionType(String) maps back to NONE.
   */
  private static final String TYPE_NONE = "";
  private static final String TYPE_SEARCH = "Search";
  private static final String TYPE_REPLACE = "Replace";
  private static final String TYPE_CREATE = "Create";

  private static final String ELEMENT_NAME_XPATH = "XPath";
  private static final String ELEMENT_NAME_TABLE = "Table";
  private static final String ELEMENT_NAME_ACTION = "Action";
  private static final String ELEMENT_NAME_DEFAULT = "Default";
  private static final String ATTRIBUTE_NAME_TYPE = "type";

  /**
   * Prefix that marks a generated placeholder XPath; setXPath clears any value starting with it.
   */
  private static final String DEFAULT_VALUE_DETECTOR = "@@@defaultValue";

  /**
   * Matching is case sensitive, so "search" or an unknown value maps to NONE, as do null and unset
   * strings.
   */
  public static Type getActionType(final String actionType) {
    if (StringUtil.isNotSet(actionType)) {
      return Type.NONE;
    }
    if (actionType.equals(TYPE_CREATE)) {
      return Type.CREATE;
    }
    if (actionType.equals(TYPE_REPLACE)) {
      return Type.REPLACE;
    }
    if (actionType.equals(TYPE_SEARCH)) {
      return Type.SEARCH;
    }
    return Type.NONE;
  }

  /**
   * Any type other than the three named ones, including null, maps to the empty string.
   */
  public static String getActionType(Type actionType) {
    if (actionType == Type.CREATE) {
      return TYPE_CREATE;
    }
    if (actionType == Type.REPLACE) {
      return TYPE_REPLACE;
    }
    if (actionType == Type.SEARCH) {
      return TYPE_SEARCH;
    }
    return TYPE_NONE;
  }

  private final List<TaskActionTable> fTableList = new Vector<TaskActionTable>();
  private Type fActionType = Type.NONE;
  private String fXPath = "";
  private String fDefaultValue = "";

  /**
   * Default TaskAction.
   */
  public TaskAction() {
    setActionType(Type.NONE);
  }

  /**
   * Constructor.
   * 
   * @param actionElement the action element.
   */
  public TaskAction(final Element actionElement) {
    // A null element leaves type NONE, an empty XPath and default value, and no tables.
    parse(actionElement);
  }

  /**
   * Constructur.
   * 
   * @param actionType the type of this {@link TaskAction}.
   */
  public TaskAction(final Type actionType) {
    setActionType(actionType);
  }

  /**
   * Adds the given {@link TaskActionTable table} to this {@link TaskAction action}.
   * 
   * @param table the {@link TaskActionTable}.
   */
  public void addTable(final TaskActionTable table) {
    fTableList.add(table);
  }

  /**
   * Builds the xml element for this {@link TaskAction action}.
   * 
   * @param counter the counter.
   * 
   * @return the xml {@link Element} for this {@link TaskAction action}.
   */
  public Element asXML(int counter) {
    final Element actionElement = DocumentHelper.createElement(ELEMENT_NAME_ACTION);
    // The type attribute uses the same strings that parse maps back, so the action type survives a
    // write and read.
    actionElement.addAttribute(ATTRIBUTE_NAME_TYPE, getActionType(getActionType()));
    actionElement.addElement(ELEMENT_NAME_XPATH).setText(getXPathForXML(counter));

    final List<TaskActionTable> tableList = getTableList();
    for (TaskActionTable table : tableList) {
      actionElement.add(table.asXML());
    }

    // The Default element is written only when a value is set; when it is absent, parse keeps the
    // empty default.
    if (StringUtil.isSet(getDefaultValue())) {
      actionElement.addElement(ELEMENT_NAME_DEFAULT).setText(getDefaultValue());
    }
    return actionElement;
  }

  /**
   * Retrieves the XPath written to xml. A search action without an XPath gets a generated
   * placeholder built from its tables, which {@link #setXPath(String)} discards when read back.
   * 
   * @param counter the counter.
   * 
   * @return the XPath written to xml.
   */
  private String getXPathForXML(int counter) {
    final String xPath = getXPath();
    if (isSearchAction() && StringUtil.isNotSet(xPath)) {
      // Example: counter 2 and tables with columns A and B, fixed x and y, give
      // "@@@defaultValue2=@@@A~~~x@@@B~~~y".
      final StringBuilder builder = new StringBuilder(DEFAULT_VALUE_DETECTOR);
      builder.append(counter);
      builder.append("=");

      final List<TaskActionTable> tables = getTableList();
      for (TaskActionTable table : tables) {
        builder.append("@@@");
        builder.append(table.getColumn());
        builder.append("~~~");
        builder.append(table.getFixed());
      }
      return builder.toString();
    }
    return xPath;
  }

  /**
   * Retrieves the type of this {@link TaskAction action}.
   * 
   * @return the type of this {@link TaskAction action}.
   */
  public Type getActionType() {
    return fActionType;
  }

  /**
   * Retrieves the list of {@link TaskActionTable tables}.
   * 
   * @return the list of {@link TaskActionTable tables}.
   */
  public List<TaskActionTable> getTableList() {
    return fTableList;
  }

  /**
   * Retrieves the XPath of this {@link TaskAction action}.
   * 
   * @return the XPath of this {@link TaskAction action}.
   */
  public String getXPath() {
    return fXPath;
  }

  /**
   * Checks if this {@link TaskAction} is of the type create.
   * 
   * @return <code>true</code> if this {@link TaskAction} is of the type create.
   */
  public boolean isCreateAction() {
    return getActionType() == Type.CREATE;
  }

  /**
   * Checks if this {@link TaskAction} is of the type none.
   * 
   * @return <code>true</code> if this {@link TaskAction} is of the type none.
   */
  public boolean isNoneAction() {
    return getActionType() == Type.NONE;
  }

  /**
   * Checks if this {@link TaskAction} is of the type replace.
   * 
   * @return <code>true</code> if this {@link TaskAction} is of the type replace.
   */
  public boolean isReplaceAction() {
    return getActionType() == Type.REPLACE;
  }

  /**
   * Checks if this {@link TaskAction} is of the type search.
   * 
   * @return <code>true</code> if this {@link TaskAction} is of the type search.
   */
  public boolean isSearchAction() {
    return getActionType() == Type.SEARCH;
  }

  /**
   * Parses the given {@link Element element}.
   * 
   * @param actionElement the action to parse.
   */
  private void parse(final Element actionElement) {
    if (actionElement == null) {
      return;
    }

    setActionType(getActionType(actionElement.attributeValue(ATTRIBUTE_NAME_TYPE, "")));
    setXPath(actionElement.element(ELEMENT_NAME_XPATH));
    setDefault(actionElement.element(ELEMENT_NAME_DEFAULT));

    final List<Element> tableList = actionElement.elements(ELEMENT_NAME_TABLE);
    for (Element tableElement : tableList) {
      addTable(new TaskActionTable(tableElement));
    }
  }

  /**
   * Sets the default value of this {@link TaskAction} based on the given {@link Element element}.
   * 
   * @param defaultElement the element.
   */
  private void setDefault(Element defaultElement) {
    if (defaultElement == null) {
      return;
    }
    setDefault(defaultElement.getText());
  }

  /**
   * Set the default value of this task.
   * 
   * @param defaultValue the default value.
   */
  public void setDefault(final String defaultValue) {
    fDefaultValue = defaultValue;
  }

  /**
   * Retrieves the default value of this task.
   * 
   * @return the default value.
   */
  public String getDefaultValue() {
    return fDefaultValue;
  }

  /**
   * Sets the type of this task.
   * 
   * @param actionType - the type of this task.
   */
  public void setActionType(final Type actionType) {
    fActionType = actionType;
  }

  /**
   * Sets the xpath.
   * 
   * @param xPathElement - the xpath element.
   */
  private void setXPath(final Element xPathElement) {
    if (xPathElement == null) {
      return;
    }
    setXPath(xPathElement.getText());
  }

  /**
   * Set the XPath.
   * 
   * @param xPath - the XPath.
   */
  public void setXPath(final String xPath) {
    // A null XPath is stored as null; any text starting with the placeholder prefix becomes empty,
    // so a generated value never survives a read.
    if (StringUtil.isSet(xPath) && xPath.startsWith(DEFAULT_VALUE_DETECTOR)) {
      fXPath = "";
    } else {
      fXPath = xPath;
    }
  }

  /**
   * Set the table list.
   * 
   * @param tableList - the table list.
   */
  public void setTableList(final List<TaskActionTable> tableList) {
    // Copies the entries, so later changes to the passed list do not affect this action.
    if (tableList == fTableList) {
      return;
    }
    fTableList.clear();
    fTableList.addAll(tableList);
  }
}
