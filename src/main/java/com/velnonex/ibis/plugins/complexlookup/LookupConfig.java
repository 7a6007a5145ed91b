/*
 * Turns one lookup task element into the data a lookup run needs. parse reads the task's
 * Config/Action children by their type attribute. Create and Replace actions become lists of
 * LookupAction. Search actions are sorted into fixed-value entries, locator XPaths and mapped
 * XPaths, each mapped to table name and {column, fixed value}. A fixed value written as "$name" is
 * resolved from the optional system properties given to parse. The getters expose the results
 * after parse has run.
 */
package com.velnonex.ibis.plugins.complexlookup;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LookupConfig {
    private final Logger logger = LoggerFactory.getLogger(LookupConfig.class);

    /**
     * Search XPaths ending in "]"; only the expression is kept, and their table definitions are
     * dropped.
     */
    private final Set<String> locatorXpath = new HashSet<>();
    private final HashMap<String, HashMap<String, String[]>> fixedColumns = new HashMap<>();
    /**
     * Search XPaths that are neither default keys nor locators.
     */
    private final HashMap<String, HashMap<String, String[]>> mapXpath = new HashMap<>();
    /**
     * xpath -> (table name -> {column name, fixed value})
     */
    private final HashMap<String, HashMap<String, String[]>> xpath2Table = new HashMap<>();

    private final List<LookupAction> replaceAction = new ArrayList<>();
    private final List<LookupAction> createAction = new ArrayList<>();


    private static final String X_PATH = "XPath";
    private static final String TABLE = "./Table";
    private static final String DEFAULT_VALUE = "@@@defaultValue";
    /**
     * parse sets this from the parentXPath attribute, or to "" when the attribute is absent;
     * getParentXPath turns "" into null.
     */
    String parentXPath = null;


    /**
     * Create and Replace actions are read before the properties are loaded, because only Search
     * fixed values use them. A null systemProperties leaves handler null, so "$name" values stay
     * literal.
     */
    public void parse(Element task, byte[] systemProperties) {
        if (logger.isDebugEnabled()) {
            logger.debug("Current lookup task config: {}", task.asXML());
        }

        this.parentXPath = task.attributeValue("parentXPath", "");
        List<? extends Node> createList = task.selectNodes("./Config/Action[@type='Create']");
        List<? extends Node> replaceList = task.selectNodes("./Config/Action[@type='Replace']");
        List<? extends Node> searchList = task.selectNodes("./Config/Action[@type='Search']");

        if (!createList.isEmpty()) {
            createAction(createList);
        }

        if (!replaceList.isEmpty()) {
            replaceAction(replaceList);
        }

        IBISPropertyHandler handler = null;

        if (systemProperties != null) {
            handler = new IBISPropertyHandler(new ByteArrayInputStream(systemProperties));
        }

        if (!searchList.isEmpty()) {
            searchAction(searchList, handler);
        }
    }

    /**
     * Each Create element needs a non-blank XPath child. Elements without one are logged at debug
     * level and skipped; the rest become LookupActions in document order.
     */
    private void createAction(List<? extends Node> createList) {
        for (Node createNode : createList) {
            Element create = (Element) createNode;
            Element xpathEl = create.element("XPath");
            String xpath;

            if (xpathEl != null) {
                xpath = xpathEl.getTextTrim();

                if (xpath == null || xpath.equals("")) {
                    logger.debug("Cannot found XPath value for Create parameter");
                    continue;
                }
            } else {
                logger.debug("Cannot found XPath Element for Create parameter");
                continue;
            }

            LookupAction la = this.getLookupAction(xpath, create);
            createAction.add(la);

        }

    }

    /**
     * Follows the same rules as createAction, using StringUtil.isNotSet for the blank check.
     */
    private void replaceAction(List<? extends Node> replaceList) {
        for (int j = 0; j < replaceList.size(); ++j) {
            Element replace = (Element) replaceList.get(j);
            Element xpathEl = replace.element("XPath");

            String xpath;


            if (xpathEl != null) {
                xpath = xpathEl.getTextTrim();

                if (StringUtil.isNotSet(xpath)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Cannot found XPath value for Replace parameter");
                    }

                    continue;
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Cannot found XPath Element for Replace parameter");
                }

                continue;
            }

            LookupAction la = this.getLookupAction(xpath, replace);
            replaceAction.add(la);
        }
    }

    //Search <XPath>value</XPath>
    private void searchAction(List<? extends Node> searchList, IBISPropertyHandler handler) {
        // counter is 1-based and counts every Search element, including those skipped for lacking
        // an XPath child, so built keys follow document position.
        int counter = 0;

        for (Node searchNode : searchList) {
            counter += 1;

            Element search = (Element) searchNode;
            Element xpathEl = search.element("XPath");

            if (xpathEl == null) {
                continue;
            }

            //get xml expression
            String xpath = xpathEl.getTextTrim();

            //get tables
            List<? extends Node> tables = search.selectNodes("./Table");
            HashMap<String, String[]> tablesMap = new HashMap<>();
            boolean isSetFixed = false;

            for (Node node : tables) {
                Element el = (Element) node;
                //tablename
                String tName = el.attributeValue("name");
                //columnname
                String cName = el.attributeValue("col");
                //fixed value
                String fValue = el.attributeValue("fixed");

                // A Table needs both name and col. A blank fixed attribute is stored as null, and
                // any non-blank one marks this Search as having fixed values.
                if (tName == null || cName == null) {
                    continue;
                }
                if (StringUtil.isNotSet(fValue)) {
                    fValue = null;
                } else {
                    isSetFixed = true;
                }
                //is fix value a variable?
                if (fValue != null && fValue.startsWith("$") && fValue.length() > 1) {
                    String temp = this.getSystemProperty(fValue.substring(1), handler);
                    if (logger.isDebugEnabled()) {
                        logger.debug("getVariable: " + fValue.substring(1) + "  value:" + temp);
                    }

                    if (temp != null) {
                        fValue = temp;
                    }

                }

                // Stored as the pair {column, fixed value}; a repeated table name within one
                // Search replaces the earlier pair.
                String[] st = new String[2];
                st[0] = cName;
                st[1] = fValue;
                tablesMap.put(tName, st);

                if (logger.isDebugEnabled()) {
                    String temp = (fValue != null) ? fValue : "null";
                    logger.debug("put table: " + tName + " cname: " + cName + "  fixed: " + temp);
                }

            }

            if (logger.isDebugEnabled()) {
                logger.debug("Lookup config - search xpath: " + xpath + " table: " + tablesMap);
            }

            //find simple xpath expression
            if (!StringUtil.isNotSet(xpath)) {
                //default columns
                if (xpath.startsWith(DEFAULT_VALUE)) {
                    // The default-key test runs first, so an XPath such as "@@@defaultValue[x]"
                    // counts as a default and not as a locator. Default entries also go into
                    // xpath2Table so that getTableCol can serve them.
                    this.fixedColumns.put(xpath, tablesMap);

                    //only for set default
                    xpath2Table.put(xpath, tablesMap);
                } else if (xpath.endsWith("]")) {
                    // Locators are not put into xpath2Table, so getTableCol returns null for them.
                    locatorXpath.add(xpath);
                } else {
                    mapXpath.put(xpath, tablesMap);
                    xpath2Table.put(xpath, tablesMap);

                    if (logger.isDebugEnabled()) {
                        logger.debug("put xpath: " + xpath + " table: " + tablesMap);
                    }
                }
            } else if (isSetFixed) {
                // A blank XPath with a fixed value gets the key "@@@defaultValue" plus counter;
                // for example, the third Search element yields "@@@defaultValue3".
                fixedColumns.put(DEFAULT_VALUE + counter, tablesMap);

                //only for set default
                xpath2Table.put(DEFAULT_VALUE + counter, tablesMap);
            } else {
                // A blank XPath with no fixed value ends the loop, so no later Search element is
                // read.
                break;
            }
        }
    }

    public int getMapXpathExpCount() {
        return mapXpath.size();
    }

    /**
     * Returns the internal map itself and not a copy; the other collection getters below do the
     * same with their fields.
     */
    public Map<String, HashMap<String, String[]>> getFixedColumnsValues() {
        return fixedColumns;
    }

    public Set<String> getLocatorXpathExp() {
        return locatorXpath;
    }

    public Set<String> getMapXpathExp() {
        return mapXpath.keySet();
    }

    public List<LookupAction> getReplaceActions() {
        return replaceAction;
    }

    public List<LookupAction> getCreateActions() {
        return createAction;
    }

    /**
     * An absent parentXPath attribute yields null here.
     */
    public String getParentXPath() {
        return parentXPath.equals("") ? null : parentXPath;
    }

    /**
     * Returns {column, fixed value} for a table under a mapped or default XPath, where the fixed
     * value may be null. Returns null when either the XPath or the table is unknown.
     */
    public String[] getTableCol(String xpath, String table) {
        String[] col = null;
        HashMap<String, String[]> tables = xpath2Table.get(xpath);
        if (tables != null) {
            col = tables.get(table);
        }

        return col;
    }

    /**
     * Returns null when no handler exists or the property is absent.
     */
    private String getSystemProperty(String name, IBISPropertyHandler handler) {
        if (handler == null) {
            return null;
        }

        return (handler.containsProperty(name)) ? handler.getProperty(name) : null;
    }

    /**
     * Holds the keys of mapped XPaths plus all default keys, whether written or built.
     */
    public Set<String> getTablesKeys() {
        return xpath2Table.keySet();
    }

    /**
     * Builds the action from the element's ./Table children (name to col, with blank pairs dropped
     * by addTable). An optional Default child is used, trimmed, only when its text is not blank.
     */
    LookupAction getLookupAction(String xpath, Element actionElement) {

        LookupAction la = new LookupAction(xpath);
        //get tables
        List<? extends Node> tables = actionElement.selectNodes(TABLE);

        for (Node node : tables) {
            Element el = (Element) node;
            String tName = el.attributeValue("name");
            String cName = el.attributeValue("col");
            la.addTable(tName, cName);
        }

        Element defaultEl = actionElement.element("Default");
        if (defaultEl != null && defaultEl.getTextTrim() != null && !defaultEl.getTextTrim().equals("")) {
            la.setDefault(defaultEl.getTextTrim());
        }

        return la;
    }
}
