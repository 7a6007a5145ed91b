/*
 * Assembles SQL SELECT, INSERT, UPDATE and DELETE text from lists of table, field, condition,
 * sort, group and having elements that callers fill through the add and set methods. Each element
 * carries numbered attribute slots (value, operator, logical operators, subselect, keyword, value
 * list, subselect value, timestamp function and format), which doElement reads when a build method
 * walks a list through elementsToQuery. Every build method clears the shared query buffer, sets
 * processingHint and then writes its clauses in a fixed order. Values become ? placeholders while
 * prepared is true, and quoted, escaped literals otherwise. When DB case sensitivity is enabled,
 * names are quoted or unquoted according to dbProductName, and nested QueryBuilder subselects take
 * on that product name before they are built.
 */
package com.velnonex.ibis.utils.query;

import com.velnonex.ibis.common.database.DatabaseProductName;
import com.velnonex.ibis.plugins.db.DBConnector;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Element slots, as the add methods fill them, are: 0 compared field, 1 value (or sort order), 2
 * operator, 3 logical operator before, 4 logical operator after, 5 subselect, 6 keyword, 7 value
 * list, 8 subselect value, 9 timestamp function and 10 format.
 */
public class QueryBuilder extends QueryRoot {
    static IBISTracer Tracer = IBISTracer.getTracer(QueryBuilder.class);
    /**
     * Only the starting capacity of the query buffer; StringBuffer grows past it as needed.
     */
    private static final int QUERY_BUFFER = 1000;
    /**
     * While true, every value is written as a ? placeholder. getLastQueryWithValues turns it off
     * only for the length of one rebuild, so literals appear.
     */
    private boolean prepared = true;
    private boolean distinct = false;
    /**
     * Set by each build method: 0 for select, 1 for insert, 2 for update and 3 for delete.
     * buildQuery keeps 4 but builds a select for it. Elements whose skip hint equals this value
     * are left out of the build.
     */
    private int processingHint;
    /**
     * Shared by all build methods, and each one clears it first. elementsToQuery can replace the
     * object, so a reference taken earlier from getQuery may no longer be the live buffer.
     */
    private StringBuffer query = new StringBuffer(QueryBuilder.QUERY_BUFFER);
    /**
     * Holds the text with a leading space and is appended verbatim after the last clause of every
     * statement kind.
     */
    private String tail;
    /**
     * Written with doType 0. doElement also scans it to choose how to quote field names, and
     * getRealTableName searches it.
     */
    ArrayList<Element> tables;
    /**
     * buildInsert walks this list twice, once for names and once for values. Select uses doType 1
     * and update uses doType 3.
     */
    ArrayList<Element> fields;
    /**
     * Written without separators, since each entry carries its own logical operators. Entries can
     * also be open and close group markers.
     */
    ArrayList<Element> conditions;
    ArrayList<Element> sorts;
    ArrayList<Element> groups;
    ArrayList<Element> havings;
    /**
     * When set, buildInsert writes this builder's select in place of the VALUES list.
     */
    private QueryBuilder valuesSubselect = null;
    /**
     * Wraps String, Date, Time and Timestamp literals; escapeLiteral doubles it inside those
     * values.
     */
    private String quotation = "'";
    /**
     * Handed to each table Element only when addTable runs, so it must be set before the tables
     * are added.
     */
    private String enclosureToken = null;
    /**
     * Chooses the dialect rules for quoting names and, for Oracle only, the wrapping with a
     * timestamp function. When null, none of the product-specific branches match.
     */
    private DatabaseProductName dbProductName;

    /**
     * When true, table and field names on Oracle, PostgreSQL and DB2 are written as given, without
     * double-quote handling.
     */
    private boolean isDualTable = false;
    private String id;

    public QueryBuilder() {
        init();
    }

    /**
     * getRealTableName compares with this; a subclass in this package can override it to change
     * how table names match.
     */
    EqualsOperator getTableNameEqualsOperator() {
        return new EqualsOperator();
    }

    /**
     * getRealFieldName compares with this, and it can be overridden separately from the table
     * comparison.
     */
    EqualsOperator getColumnNameEqualsOperator() {
        return new EqualsOperator();
    }

    /**
     * Empties tables, fields, conditions and sorts, and drops the tail, insert subselect, id and
     * dual flag. Groups, havings, distinct, prepared, processingHint, the quoting tokens,
     * dbProductName and the last query text keep their values.
     */
    public void clearQuery() {
        this.tables.clear();
        this.fields.clear();
        this.conditions.clear();
        this.sorts.clear();
        this.tail = null;
        this.valuesSubselect = null;
        this.id = null;
        this.isDualTable = false;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public String getId() {
        return this.id;
    }

    /**
     * Returns the text of the most recent build. It holds ? placeholders if that build ran while
     * prepared.
     */
    public String getLastQuery() {
        return this.query.toString();
    }

    public void setQuotationToken(String token) {
        this.quotation = token;
    }

    /**
     * Replaces the buffer object; the next build clears it again, so this text lasts only until
     * then.
     */
    public void setQuery(String psQuery) {
        this.query = new StringBuffer(psQuery);
    }

    /**
     * Returns the live buffer, which build methods overwrite and elementsToQuery may swap for a
     * new object.
     */
    public StringBuffer getQuery() {
        return this.query;
    }

    public void setEnclosureToken(String token) {
        this.enclosureToken = token;
    }

    public DatabaseProductName getDbProductName() {
        return dbProductName;
    }

    public void setDbProductName(DatabaseProductName dbProductName) {
        this.dbProductName = dbProductName;
    }

    /**
     * Renders the last statement with literal values. It rebuilds it with prepared off, then
     * restores both the flag and the placeholder text, so getLastQuery still shows placeholders
     * afterwards.
     */
    public String getLastQueryWithValues() {
        String result = this.query.toString();
        StringBuffer tmp = new StringBuffer(result);
        // Only a prepared query needs rebuilding. Otherwise the buffer already holds literals and
        // is returned unchanged.
        if (this.prepared) {
            this.prepared = false;
            // The statement kind is read back from the buffer's leading keyword. A buffer that was
            // never built, or that setQuery filled with other text, gives an empty result.
            if (this.query.toString().startsWith("SELECT ")) {
                buildSelect();
            } else if (this.query.toString().startsWith("UPDATE ")) {
                buildUpdate();
            } else if (this.query.toString().startsWith("INSERT ")) {
                buildInsert();
            } else if (this.query.toString().startsWith("DELETE ")) {
                buildDelete();
            } else {
                this.query.setLength(0);
            }
            // The flag was true on entry to this block, so setting it back leaves it unchanged.
            // processingHint keeps whatever the rebuild set.
            this.prepared = true;
            result = this.query.toString();
            // Puts back the copy taken before the rebuild, so the placeholder version becomes the
            // current query again.
            this.query = tmp;
        }

        return (result.toString());
    }

    /**
     * @param table table name
     */
    public void addTable(String table) {
        // The Element keeps the enclosure token in force at this moment; changing the token later
        // does not affect it.
        this.tables.add(new Element(table, this.enclosureToken));
    }

    public void addField(String field) {
        // A field with no value slot: select and insert write only its name, and update writes it
        // as name = ? while prepared.
        this.fields.add(new Element(field));
    }

    /**
     * Group entries are written in order, joined with " , ", with no quoting applied.
     */
    public void addGroupBy(String oneGroupBy) {
        this.groups.add(new Element(oneGroupBy));
    }

    /**
     * Each having expression is wrapped in parentheses and joined with AND inside an outer pair.
     * Two expressions a and b give " HAVING  (  ( a )  AND  ( b )  ) ".
     */
    public void addHavingExpression(String field) {
        havings.add(new Element(field));
    }

    /**
     * Only in a select does the subselect appear: it is built and written in parentheses before
     * the element text, as in " ( SELECT ... ) x". Other statement kinds write only the name.
     */
    public void addField(String field, QueryBuilder subSelect) {
        Element element;
        element = new Element(field);
        element.addAttribute(5, subSelect);
        this.fields.add(element);
    }

    /**
     * Slot 1 holds the value. Insert and update write it as ? or as a quoted literal, depending on
     * prepared.
     */
    public void addValue(String field, Object value) {
        Element element;
        element = new Element(field);
        element.addAttribute(1, value);
        this.fields.add(element);
    }

    /**
     * Marks every field whose text equals field with a subselect value. In a select, such a field
     * is written as its keyword text, a ?, or a literal in place of its name, unless slot 5 also
     * holds a subselect.
     */
    public void addSubselectValueToField(String field, Object value) {
        boolean found = false;
        Element element;
        for (Iterator it = this.fields.iterator(); it.hasNext(); ) {
            element = (Element) it.next();
            if (field.equals(element.toString())) {
                element.addAttribute(8, value);
                // A keyword goes to slot 6 and any other value to slot 1. Slot 8 always holds the
                // value, and doElement tests only whether it is present.
                if (value instanceof KeyWord) {
                    element.addAttribute(6, value);
                } else {
                    element.addAttribute(1, value);
                }
                found = true;
            }
        }
        // No existing field matched, so a new one is appended and the value still reaches the
        // select list.
        if (!found) {
            element = new Element(field);
            element.addAttribute(8, value);
            if (value instanceof KeyWord) {
                element.addAttribute(6, value);
            } else {
                element.addAttribute(1, value);
            }
            this.fields.add(element);
        }
    }


    /**
     * The field is left out of any build whose processingHint equals skipIHint. For example, 2
     * keeps it in inserts but drops it from updates. In an insert, the name pass and the value
     * pass test the same hint, so the name and its value are dropped together.
     */
    public void addValue(String field, Object value, int skipIHint) {
        Element element;
        element = new Element(field);
        element.addAttribute(1, value);
        element.setSkip(skipIHint);
        this.fields.add(element);
    }

    /**
     * The function and format take effect only for Oracle and only when both are set. A prepared
     * value then becomes FN(?, 'FMT').
     */
    public void addValue(String field, Object value, Object dbTimestampFunction, Object format, int skipIHint) {
        Element element;
        element = new Element(field);
        element.addAttribute(1, value);
        element.addAttribute(9, dbTimestampFunction);
        element.addAttribute(10, format);
        element.setSkip(skipIHint);
        this.fields.add(element);
    }

    /**
     * The keyword text is written verbatim as the insert value, or after " = " in an update.
     */
    public void addValue(String field, KeyWord keyWord, int skipIHint) {
        Element element;
        element = new Element(field);
        element.addAttribute(6, keyWord);
        element.setSkip(skipIHint);
        this.fields.add(element);
    }

    /**
     * The subselect is written in parentheses as the insert value, or as name =  ( ... ) in an
     * update.
     */
    public void addValue(String field, QueryBuilder subSelect) {
        Element element;
        element = new Element(field);
        element.addAttribute(5, subSelect);
        this.fields.add(element);
    }

    /**
     * Clears the subselect's own field list through the live list that getFields returns. Fields
     * for the subselect must therefore be added after this call, for example with
     * addSubselectValueToField. The element added here holds the subselect in slot 5.
     */
    public void setInsertSubSelect(QueryBuilder subSelect) {
        subSelect.getFields().clear();
        Element element;
        element = new Element();
        element.addAttribute(5, subSelect);
        this.fields.add(element);
        this.valuesSubselect = subSelect;
    }

    /**
     * @return if the values are set by an insert ... select  statement, the is true
     */
    public boolean isInsertSubSelect() {
        return this.valuesSubselect != null;
    }

    /**
     * @return the values if it is an insert ... select statement
     */
    public QueryBuilder getInsertSubSelect() {
        return this.valuesSubselect;
    }

    /**
     * Same as the keyword overload with a skip hint, but the field is never skipped.
     */
    public void addValue(String field, KeyWord keyWord) {
        Element element;
        element = new Element(field);
        element.addAttribute(6, keyWord);
        this.fields.add(element);
    }

    /**
     * Compares two columns. compareField in slot 0 becomes the right side, so before "AND", field
     * "a.x", operator "=", compareField "b.y" and after "" give roughly " AND a.x = b.y   ". The
     * operator is stored padded with spaces, and the logical operators are padded again when the
     * condition is written.
     */
    public void addConditionField(String logicalOperatorBefore,
                                  String field,
                                  String compareOperator,
                                  String compareField,
                                  String logicalOperatorAfter) {
        Element element;
        element = new Element(field);
        element.addAttribute(3, logicalOperatorBefore);
        element.addAttribute(2, " " + compareOperator + " ");
        element.addAttribute(0, compareField);
        element.addAttribute(4, logicalOperatorAfter);
        this.conditions.add(element);
    }

    /**
     * When the condition is written, the left field passes through getTimestampFunction, so on
     * Oracle with both function and format set it is wrapped as a quoted argument.
     */
    public void addConditionFieldWithFunction(String logicalOperatorBefore,
                                              String field,
                                              String compareOperator,
                                              String compareField,
                                              String logicalOperatorAfter,
                                              String dbTimestampFunction,
                                              String format) {
        Element element;
        element = new Element(field);
        element.addAttribute(3, logicalOperatorBefore);
        element.addAttribute(2, " " + compareOperator + " ");
        element.addAttribute(0, compareField);
        element.addAttribute(4, logicalOperatorAfter);

        element.addAttribute(9, dbTimestampFunction);
        element.addAttribute(10, format);
        this.conditions.add(element);

    }

    /**
     * The right side becomes ? while prepared, and a quoted, escaped literal otherwise.
     */
    public void addConditionValue(String logicalOperatorBefore,
                                  String field,
                                  String compareOperator,
                                  Object compareValue,
                                  String logicalOperatorAfter) {
        Element element;
        element = new Element(field);
        element.addAttribute(3, logicalOperatorBefore);
        element.addAttribute(2, " " + compareOperator + " ");
        element.addAttribute(1, compareValue);
        element.addAttribute(4, logicalOperatorAfter);
        this.conditions.add(element);
    }

    /**
     * Like addConditionValue, but on Oracle with both function and format set the value is written
     * as FN(?, 'FMT') or FN('v', 'FMT').
     */
    public void addConditionValueFunction(String logicalOperatorBefore,
                                          String field,
                                          String compareOperator,
                                          Object compareValue,
                                          String logicalOperatorAfter,
                                          String dbTimestampFunction,
                                          String format) {
        Element element;
        element = new Element(field);
        element.addAttribute(3, logicalOperatorBefore);
        element.addAttribute(2, " " + compareOperator + " ");
        element.addAttribute(1, compareValue);
        element.addAttribute(4, logicalOperatorAfter);
        element.addAttribute(9, dbTimestampFunction);
        element.addAttribute(10, format);
        this.conditions.add(element);
    }

    /**
     * The list is written in parentheses with " , " between entries for IN, and joined with AND
     * for any other operator, such as BETWEEN.
     */
    public void addConditionValues(String logicalOperatorBefore,
                                   String field,
                                   String compareOperator,
                                   List compareValues,
                                   String logicalOperatorAfter) {
        Element element;
        element = new Element(field);
        element.addAttribute(3, logicalOperatorBefore);
        element.addAttribute(2, " " + compareOperator + " ");
        element.addAttribute(7, compareValues);
        element.addAttribute(4, logicalOperatorAfter);
        this.conditions.add(element);
    }

    /**
     * The keyword text is written verbatim as the right side, with no placeholder and no quoting.
     */
    public void addConditionValue(String logicalOperatorBefore,
                                  String field,
                                  String compareOperator,
                                  KeyWord keyWord,
                                  String logicalOperatorAfter) {
        Element element;
        element = new Element(field);
        element.addAttribute(3, logicalOperatorBefore);
        element.addAttribute(2, " " + compareOperator + " ");
        element.addAttribute(6, keyWord);
        element.addAttribute(4, logicalOperatorAfter);
        this.conditions.add(element);
    }

    /**
     * The subselect is built with this builder's product name, if one is set, and written in
     * parentheses as the right side.
     */
    public void addConditionSubSelect(String logicalOperatorBefore,
                                      String field,
                                      String compareOperator,
                                      QueryBuilder subSelect,
                                      String logicalOperatorAfter) {
        Element element;
        element = new Element(field);
        element.addAttribute(3, logicalOperatorBefore);
        element.addAttribute(2, " " + compareOperator + " ");
        element.addAttribute(5, subSelect);
        element.addAttribute(4, logicalOperatorAfter);
        this.conditions.add(element);
    }

    /**
     * Adds one condition per array element, all with the same field and operator. For values
     * [1,2,3], before "AND" and after "OR", the entries are (AND,1,OR), ("",2,OR) and ("",3,""),
     * which reads AND f = ? OR f = ? OR f = ?. A null or empty array adds nothing.
     */
    public void addConditionArray(String logicalOperatorBefore,
                                  String field,
                                  String compareOperator,
                                  Object compareValues[],
                                  String logicalOperatorAfter) {
        if (compareValues != null && compareValues.length > 0) {
            // A single value would otherwise leave the after operator dangling, so it is cleared.
            if (compareValues.length == 1) {
                logicalOperatorAfter = "";
            }
            addConditionValue(logicalOperatorBefore, field, compareOperator, compareValues[0], logicalOperatorAfter);
            logicalOperatorBefore = logicalOperatorAfter;
            logicalOperatorBefore = "";
            // Every later element gets an empty before operator. Only the last element gets an
            // empty after operator, so the chain closes cleanly.
            for (int i = 1; i < compareValues.length; i++) {
                if (i + 1 == compareValues.length) {
                    logicalOperatorAfter = "";
                }
                addConditionValue(logicalOperatorBefore, field, compareOperator, compareValues[i],
                    logicalOperatorAfter);
            }
        }
    }

    /**
     * Opens a group: elementsToQuery writes the element text followed by " ( ". It must be paired
     * with setConditionsClose, which writes " ) ", and nothing here checks the pairing.
     */
    public void setConditionsOpen(String logicalOperatorBefore) {
        this.conditions.add(new Element(0, logicalOperatorBefore));
    }

    public void setConditionsClose() {
        this.conditions.add(new Element(1, ""));
    }

    /**
     * The order text is stored in slot 1, and buildSelect writes it after the field and a space.
     */
    public void addSort(String field, String order) {
        Element element;
        element = new Element(field);
        element.addAttribute(1, order);
        this.sorts.add(element);
    }

    public void addTail(String tail) {
        // The leading space keeps the tail from running into the last clause.
        this.tail = " " + tail;
    }

    /**
     * Produces INSERT INTO t ( names ) followed by either VALUES ( values ) or the subselect's
     * SELECT. Hint 1 is set first so that skip filtering and doElement treat the fields as an
     * insert.
     */
    public String buildInsert() {
        this.processingHint = 1;
        this.query.setLength(0);
        this.query.append("INSERT ").append(" INTO ");
        elementsToQuery(this.tables, " , ", 0); // tables
        this.query.append(" ( ");
        // Name pass. With hint 1, the select-only subselect and subselect-value branches in
        // doElement do not apply.
        elementsToQuery(this.fields, " , ", 1); // fields
        this.query.append(" ) ");
        if (this.valuesSubselect != null) {
            this.query.append(this.valuesSubselect.buildSelect());
        } else {
            this.query.append(" VALUES ").append(" ( ");
            // Second pass over the same fields, so values line up with names in the same order.
            // The same skip hint drops both name and value.
            elementsToQuery(this.fields, " , ", 2); // values
            this.query.append(" ) ");
        }
        if (this.tail != null) {
            this.query.append(this.tail);
        }
        return (this.query.toString());
    }

    /**
     * Produces UPDATE t SET a = ?, b = ? followed by WHERE conditions. When no conditions exist,
     * no WHERE clause is written.
     */
    public String buildUpdate() {
        this.processingHint = 2;
        this.query.setLength(0);
        this.query.append("UPDATE ");
        elementsToQuery(this.tables, " , ", 0); // tables
        this.query.append(" SET ");
        elementsToQuery(this.fields, " , ", 3); // fields
        if (!this.conditions.isEmpty()) {
            this.query.append(" WHERE ");
            // A null separator is fine here because doType 4 never appends one; conditions carry
            // AND/OR in slots 3 and 4.
            elementsToQuery(this.conditions, null, 4); // conditions only!
        }
        if (this.tail != null) {
            this.query.append(this.tail);
        }
        return (this.query.toString());
    }

    /**
     * Produces DELETE FROM t, adding WHERE only when conditions exist, then the tail.
     */
    public String buildDelete() {
        this.processingHint = 3;
        this.query.setLength(0);
        this.query.append("DELETE ").append(" FROM ");
        elementsToQuery(this.tables, " , ", 0); // tables
        if (!this.conditions.isEmpty()) {
            this.query.append(" WHERE ");
            elementsToQuery(this.conditions, null, 4); // conditions only!
        }
        if (this.tail != null) {
            this.query.append(this.tail);
        }
        return (this.query.toString());
    }

    /**
     * Writes clauses in SQL order: SELECT [DISTINCT] fields FROM tables WHERE, GROUP BY, HAVING,
     * ORDER BY, then the tail.
     */
    public String buildSelect() {
        Element element;
        this.processingHint = 0;
        this.query.setLength(0);
        this.query.append("SELECT ");
        if (this.distinct) {
            this.query.append("DISTINCT ");
        }
        // With no fields, nothing is written between SELECT and FROM.
        elementsToQuery(this.fields, " , ", 1); // fields
        this.query.append(" FROM ");

        elementsToQuery(this.tables, " , ", 0); // tables
        if (!this.conditions.isEmpty()) {
            this.query.append(" WHERE ");
            elementsToQuery(this.conditions, null, 4); // conditions only!
        }
        if (!this.groups.isEmpty()) {
            this.query.append(" GROUP BY ");
            ListIterator<Element> iterator = this.groups.listIterator();
            while (iterator.hasNext()) {
                element = iterator.next();
                this.query.append(element);
                if (iterator.hasNext()) {
                    this.query.append(" , ");
                }
            }
        }
        if (!this.havings.isEmpty()) {
            this.query.append(" HAVING ").append(" ( ");
            ListIterator<Element> iterator = this.havings.listIterator();
            while (iterator.hasNext()) {
                element = iterator.next();
                this.query.append(" ( ");
                this.query.append(element);
                this.query.append(" ) ");
                if (iterator.hasNext()) {
                    this.query.append(" AND ");
                }
            }
            this.query.append(" ) ");
        }
        if (!this.sorts.isEmpty()) {
            this.query.append(" ORDER BY ");
            ListIterator<Element> iterator = this.sorts.listIterator();
            while (iterator.hasNext()) {
                element = iterator.next();
                // Each sort is written as the element text, a space and the order from slot 1,
                // joined with " , ".
                this.query.append(element).append(" ").append(element.getAttribute(1));
                if (iterator.hasNext()) {
                    this.query.append(" , ");
                }
            }
        }
        if (this.tail != null) {
            this.query.append(this.tail);
        }
        return (this.query.toString());
    }

    /**
     * Rebuilds whichever statement kind processingHint names.
     */
    public String buildQuery() {
        String result = null;
        if (this.processingHint == 0) {
            result = buildSelect();
        } else if (this.processingHint == 4) {
            // buildSelect resets the hint to 0, so 4 is restored afterwards.
            result = buildSelect();
            this.processingHint = 4;
        } else if (this.processingHint == 1) {
            result = buildInsert();
        } else if (this.processingHint == 2) {
            result = buildUpdate();
        } else if (this.processingHint == 3) {
            result = buildDelete();
        }
        // Any hint outside 0 to 4 leaves the result null.
        return (result);
    }

    public void setPrepared(boolean value) {
        this.prepared = value;
    }

    public boolean isPrepared() {
        return (this.prepared);
    }

    /**
     * The value chooses what buildQuery builds next; every build method then overwrites it with
     * its own kind.
     */
    public void setProcessingHint(int _processingHint) {
        this.processingHint = _processingHint;
    }

    public int getProcessingHint() {
        return (this.processingHint);
    }

    /**
     * Returns the live list, so changes made through it go straight into the builder.
     */
    public List<Element> getConditions() {
        return this.conditions;
    }

    public List<Element> getFields() {
        return this.fields;
    }

    public List<Element> getTables() {
        return this.tables;
    }

    public List<Element> getSorts() {
        return this.sorts;
    }

    public String getRealFieldName(String alias) {
        // Uses the column comparison on the field list; returns "" when the name matches nothing.
        return getReal(alias, this.fields, getColumnNameEqualsOperator());
    }

    public String getAliasFieldName(String real) {
        // Searches the field list by exact real name; see getAlias for which match wins.
        return getAlias(real, this.fields);
    }

    public String getRealTableName(String alias) {
        // Uses the table comparison on the table list; returns "" when the name matches nothing.
        return getReal(alias, this.tables, getTableNameEqualsOperator());
    }

    public String getAliasTableName(String real) {
        // Searches the table list by exact real name; see getAlias for which match wins.
        return getAlias(real, this.tables);
    }

    /**
     * returns the real name of the param alias. Alias name could be a real name, too. But
     * here is the exact mapping at first.
     *
     * @param alias granted alias name or table/field name
     * @return real name of the table/field
     */
    private String getReal(String alias, List<Element> list, EqualsOperator equalsOperator) {
        String nameForAlias = "";
        boolean foundAliasAsRealName = false;
        for (Element element : list) {
            // An exact alias match wins at once and returns that element's real name.
            if (equalsOperator.equals(element.getAliasName(), alias)) {
                nameForAlias = element.getRealName();
                break;
            } else {
                // Otherwise it notes whether the given name is itself some element's real name.
                // With case sensitivity on, double quotes are ignored on both sides, so a quoted
                // ORDERS matches ORDERS.
                String tmpRealNameOrName = element.getRealNameOrName();
                if (tmpRealNameOrName != null) {
                    if (DBConnector.isDBCaseSensitivityEnabled()) {
                        if (equalsOperator.equals(tmpRealNameOrName.replaceAll("\"", ""), alias.replaceAll("\"", ""))) {
                            foundAliasAsRealName = true;
                        }
                    } else {
                        if (equalsOperator.equals(tmpRealNameOrName, alias)) {
                            foundAliasAsRealName = true;
                        }
                    }
                }
            }
        }
        // With one table ORDERS aliased o: "o" gives ORDERS, "ORDERS" gives ORDERS back, and "x"
        // gives "".
        if (nameForAlias.isEmpty() && foundAliasAsRealName) {
            return alias;
        } else {
            return nameForAlias;
        }
    }

    /**
     * Uses an exact, case-sensitive comparison. The loop does not stop, so the last matching
     * element's alias wins, and "" is returned when none match.
     */
    private String getAlias(String real, List<Element> list) {
        String result = "";
        for (Iterator<Element> it = list.iterator(); it.hasNext(); ) {
            Element element = it.next();
            if (element.getRealName().equals(real)) {
                result = element.getAliasName();
            }
        }
        return result;
    }

    /**
     * Starts with every list empty and placeholders enabled.
     */
    private void init() {
        this.tables = new ArrayList<Element>();
        this.fields = new ArrayList<Element>();
        this.conditions = new ArrayList<Element>();
        this.sorts = new ArrayList<Element>();
        this.groups = new ArrayList<Element>();
        this.havings = new ArrayList<Element>();
        setPrepared(true);
        this.isDualTable = false;
    }

    /**
     * this methode generate the sql query from the elements
     *
     * @param list     the elements to proceed
     * @param seperator
     * @param doType   0 = table, 1=field, 2=values for insert, 3=values for update,
     *                 4=condition
     */
    private void elementsToQuery(List<Element> list, String seperator, int doType) {
        // Set only right after a separator is written; used to trim a trailing separator left
        // behind when later entries are skipped.
        boolean lastWasSeparator = false;
        int size;
        int j = 0;
        size = list.size();
        for (int i = 0; i < size; i++) {
            final Element element = list.get(i);
            // Group markers are written whatever the doType and do not count as rendered entries.
            if (element.isOpenClosure()) {
                this.query.append(element.toString()).append(" ( ");
            } else if (element.isCloseClosure()) {
                this.query.append(" ) ");
            } else if ((element.isSkip() && element.getSkip() == this.processingHint)) {
                /* nothing */
            } else if (doType == 1 && doType == 1 && element.toString() == null) {
                /* nothing */
            } else {
                lastWasSeparator = false;
                // j counts only rendered entries and is passed to doElement as its index.
                doElement(element, doType, j++);
                // A separator follows every rendered entry except the last one in the list.
                // Conditions never get one.
                if ((doType != 4) && (i + 1 < size)) {
                    this.query.append(seperator);
                    lastWasSeparator = true;
                }
            }
        }
        // If skipped entries follow the last rendered one, a separator dangles. Fields [a, b] with
        // b skipped give "a , ", which is cut back to "a" at the last separator.
        if (lastWasSeparator) {
            /*
             * try and remove the last separator
             */
            this.query = new StringBuffer(this.query.subSequence(0, this.query.lastIndexOf(seperator)));
        }
    }

    /**
     * Returns the name unchanged. Every name write passes through here.
     */
    private String enclosureElementName(String name) {
        return name;
    }

    /**
     * Writes one element in the form its doType requires, appending straight to the query buffer.
     */
    private final void doElement(final Element element, int doType,int i) {
        // doType ==0 table
        // doType ==1 field
        // doType ==2 insert value
        // doType ==3 update value
        // doType ==4 condition
        if (doType == 0) {
            // Table names are rewritten only when DB case sensitivity is on; otherwise they are
            // written as given.
            if (DBConnector.isDBCaseSensitivityEnabled()) {
                if ((DatabaseProductName.ORACLE == dbProductName || DatabaseProductName.POSTGRESQL == dbProductName ||
                        DatabaseProductName.DB2 == dbProductName) && (!element.toString().contains("@"))) {
                    // "SCHEMA.ORDERS" becomes "SCHEMA." followed by
                    // surroundDoubleQuotes("ORDERS"). Names containing @ go to the branches below.
                    if (element.toString().contains(".")) {
                        query.append(element.toString().substring(0, element.toString().lastIndexOf(".") + 1)
                                + enclosureElementName(
                                IBISJDBC.surroundDoubleQuotes(element.toString().substring(element.toString().indexOf(".") + 1))));
                    } else if(isDualTable()){
                        query.append(enclosureElementName(element.toString()));
                    }
                    else {
                        query.append(enclosureElementName((IBISJDBC.surroundDoubleQuotes(element.toString()))));
                    }
                } else if (DatabaseProductName.SQL_SERVER == dbProductName && element.toString().contains("\"")) {
                    // On SQL Server, a name that already has double quotes is kept as written.
                    this.query.append(enclosureElementName(element.toString()));
                } else {
                    // Other products, and Oracle-family names containing @, have their double
                    // quotes removed.
                    this.query.append(enclosureElementName(IBISJDBC.removeDoubleQuotes(element.toString())));
                }
            } else {
                this.query.append(enclosureElementName(element.toString()));
            }
        } else if (doType == 1) {
            final Object subselect;
            final Object subselectvalue;
            subselect = element.getAttribute(5);
            subselectvalue = element.getAttribute(8);
            // Only in a select: the subselect takes this builder's product name if one is set, is
            // built, and is written in parentheses followed by the element text.
            if ((subselect != null) && (this.processingHint == 0)) {
                if( null != dbProductName ) {
                    ((QueryBuilder) subselect).setDbProductName(dbProductName);
                }
                this.query.append(" ( ").append(((QueryBuilder) subselect).buildSelect()).append(" ) ").append(element);
            } else if ((subselectvalue != null) && (this.processingHint == 0)) {
                final Object keyword;
                keyword = element.getAttribute(6);
                if (keyword != null) {
                    this.query.append(keyword.toString());
                } else if (this.prepared) {
                    this.query.append("?");
                } else {
                    String strQuotes = getQuote(subselectvalue);
                    this.query.append(strQuotes).append(escapeLiteral(subselectvalue)).append(strQuotes);
                }
            } else if (DBConnector.isDBCaseSensitivityEnabled() && !(this.processingHint !=0 || !" * ".trim().equals(element.toString().trim()))){
                this.query.append(" * ");
            } else if (DBConnector.isDBCaseSensitivityEnabled()) {
                if (DatabaseProductName.ORACLE == dbProductName || DatabaseProductName.POSTGRESQL == dbProductName ||
                        DatabaseProductName.DB2 == dbProductName) {
                    if(isDualTable()){
                        this.query.append(enclosureElementName(element.toString()));
                    }
                    else if (element.toString().contains(".")) {
                        // Splits into at most three parts: "s.t.c" gives [s,t,c] and "t.c" gives
                        // [t,c].
                        String[] schemaTableAlias = element.toString().split("\\.", 3);
                        String distinctKey = "";
                        // For "DISTINCT t.c", the first part "DISTINCT t" splits on whitespace
                        // into the prefix "DISTINCT " and "t"; the alias branches below write that
                        // prefix first.
                        if (schemaTableAlias[0].toLowerCase().contains("distinct")) {
                            String[] distinctTable = schemaTableAlias[0].split("\\s+", 2);
                            distinctKey = distinctTable[0] + " ";
                            schemaTableAlias[0] = distinctTable[1];
                        }
                        boolean fieldAdded = false;
                        // Three parts: a table whose alias appears, ignoring case, in the middle
                        // part gives s.t. plus the quoted column. Otherwise, a table whose real
                        // name contains the middle part (quotes removed) gives the whole text
                        // quoted. The first hit ends the scan, and no hit also quotes the whole
                        // text.
                        if (schemaTableAlias.length == 3) {
                            fieldAdded = false;
                            for (Element table : tables) {
                                if (StringUtil.isSet(table.getAliasName()) && schemaTableAlias[1].toLowerCase().contains(table.getAliasName().toLowerCase())) {
                                    this.query.append(distinctKey + schemaTableAlias[0] + "." +schemaTableAlias[1] +
                                    "." +enclosureElementName(IBISJDBC.surroundDoubleQuotes(schemaTableAlias[2])));
                                    fieldAdded = true;
                                } else if (table.getRealName().toUpperCase().contains(schemaTableAlias[1].toUpperCase().replaceAll("\"",""))){
                                    this.query.append(enclosureElementName(IBISJDBC.surroundDoubleQuotes(element.toString())));
                                    fieldAdded = true;
                                }
                                if(fieldAdded) {
                                    break;
                                }
                            }
                            if (!fieldAdded) {
                                this.query.append(enclosureElementName(IBISJDBC.surroundDoubleQuotes(element.toString())));
                            }
                        } else if (schemaTableAlias.length == 2) {
                            fieldAdded = false;
                            for (Element table : tables) {
                                if (StringUtil.isSet(table.getAliasName()) && table.getAliasName().equalsIgnoreCase(schemaTableAlias[0])) {
                                    if (StringUtil.isSet(table.getAliasName()) && schemaTableAlias[0].toLowerCase().contains(table.getAliasName().toLowerCase())) {
                                        this.query.append(distinctKey + schemaTableAlias[0] + "." + enclosureElementName(IBISJDBC.surroundDoubleQuotes(schemaTableAlias[1])));
                                        fieldAdded = true;
                                    } else if (table.getRealName().toUpperCase().contains(schemaTableAlias[0].toUpperCase().replaceAll("\"",""))) {
                                        this.query.append(enclosureElementName(IBISJDBC.surroundDoubleQuotes(element.toString())));
                                        fieldAdded = true;
                                    } else if (schemaTableAlias[1].toLowerCase().contains("nextval") || schemaTableAlias[1].toLowerCase().contains("currval")) {
                                        this.query.append(enclosureElementName(IBISJDBC.surroundDoubleQuotes(schemaTableAlias[0]) + "." + schemaTableAlias[1]));
                                        fieldAdded = true;
                                    }
                                    if (fieldAdded) {
                                        break;
                                    }
                                }
                            }
                            if (!fieldAdded) {
                                this.query.append(enclosureElementName(IBISJDBC.surroundDoubleQuotes(element.toString())));
                            }
                        } else if (schemaTableAlias.length == 1) {
                            this.query.append(enclosureElementName(IBISJDBC.surroundDoubleQuotes(element.toString())));
                        } else {
                            this.query.append(enclosureElementName(IBISJDBC.surroundDoubleQuotes(element.toString())));
                        }
                    } else {
                        this.query.append(enclosureElementName(IBISJDBC.surroundDoubleQuotes(element.toString())));
                    }
                } else if (DatabaseProductName.SQL_SERVER == dbProductName || DatabaseProductName.MYSQL == dbProductName) {
                    if (element.toString().contains("\"")) {
                        this.query.append(enclosureElementName(element.toString()));
                    } else {
                        this.query.append(enclosureElementName(IBISJDBC.removeDoubleQuotes(element.toString())));
                    }
                } else {
                    this.query.append(enclosureElementName(IBISJDBC.removeDoubleQuotes(element.toString())));
                }
            }  else {
                // With case sensitivity off, field names are written exactly as given.
                this.query.append(enclosureElementName(element.toString()));
            }
        } else if (doType == 2) {
            final Object keyword;
            final Object subselect;
            final Object value;
            final Object dbTimestampFunction;
            final Object format;
            String strQuotes;
            keyword = element.getAttribute(6);
            subselect = element.getAttribute(5);
            value = element.getAttribute(1);
            dbTimestampFunction = element.getAttribute(9);
            format = element.getAttribute(10);
            // Precedence is subselect, then keyword, then placeholder, then literal.
            if (subselect != null) {
                if( null != dbProductName ) {
                    ((QueryBuilder) subselect).setDbProductName(dbProductName);
                }
                this.query.append(" ( ").append(((QueryBuilder) subselect).buildSelect()).append(" ) ");
            } else if (keyword != null) {
                this.query.append(keyword.toString());
            } else if (this.prepared) {
                // A placeholder stays ?, or becomes FN(?, 'FMT') on Oracle when both function and
                // format are set.
                this.query.append(getTimestampFunction("?", dbTimestampFunction, format));
            } else {
                strQuotes = getQuote(value);
                // With both function and format set, getTimestampFunction adds its own quotes on
                // Oracle, so v becomes FN('v', 'FMT'). Without them, the quotes come from
                // getQuote, giving 'v'.
                if (StringUtil.isSet((String) dbTimestampFunction) &&
                        StringUtil.isSet((String) format)) {
                    this.query.append(getTimestampFunction(escapeLiteral(value), dbTimestampFunction, format));
                } else {
                    this.query.append(strQuotes).append(getTimestampFunction(escapeLiteral(value), dbTimestampFunction, format)).append(strQuotes);
                }
            }
        } else if (doType == 3) {
            final Object value;
            final Object subselect;
            final Object keyword;
            final Object dbTimestampFunction;
            final Object format;
            String strQuotes;

            value = element.getAttribute(1);
            subselect = element.getAttribute(5);
            keyword = element.getAttribute(6);
            dbTimestampFunction = element.getAttribute(9);
            format = element.getAttribute(10);
            // strField starts as the element text and may be rewritten below before name = value
            // is written.
            String strField = element.toString();
            if (DBConnector.isDBCaseSensitivityEnabled()) {
            if (DatabaseProductName.ORACLE == dbProductName || DatabaseProductName.POSTGRESQL == dbProductName ||
                    DatabaseProductName.DB2 == dbProductName) {
                // For "o.status" with a table aliased o, only the column part is quoted. If the
                // prefix equals a table's real name, the whole text is quoted. Every table is
                // checked, with no early stop.
                if (element.toString().contains(".")) {
                    String realTable = element.toString().substring(0, element.toString().lastIndexOf("."));
                    if (tables != null) {
                        for (Element table : tables) {
                            if (realTable.equalsIgnoreCase(table.getAliasName())) {
                                strField = strField.substring(0, strField.lastIndexOf(".")+1)
                                        + enclosureElementName(IBISJDBC.surroundDoubleQuotes(strField.substring(strField.lastIndexOf(".")+1)));
                            } else if(realTable.equalsIgnoreCase(table.getRealName())){
                                strField = IBISJDBC.surroundDoubleQuotes(strField);
                            }
                        }
                    }
                }
            } else if (DatabaseProductName.SQL_SERVER == dbProductName) {
                // On SQL Server a quoted field is written immediately and strField is emptied.
                // Later branches then append an empty name, and the keyword branch writes only " =
                // keyword" for this case.
                if (element.toString().contains("\"") ) {
                    this.query.append(enclosureElementName(strField));
                    strField = "";
                } else {
                    strField =  IBISJDBC.removeDoubleQuotes(strField);
                }
            } else {
                // Products other than the Oracle family and SQL Server have double quotes removed
                // from the field.
                strField = IBISJDBC.removeDoubleQuotes(strField);
            }
            }

            if (subselect != null) {
                if( null != dbProductName ) {
                    ((QueryBuilder) subselect).setDbProductName(dbProductName);
                }
                this.query.append(enclosureElementName(strField)).append(" = ").append(" ( ").append(
                    ((QueryBuilder) subselect).buildSelect()).append(" ) ");
            } else if (keyword != null) {
                if (DatabaseProductName.SQL_SERVER == dbProductName && element.toString().contains("\"")) {
                    this.query.append(" = ").append(keyword.toString());
                } else {
                    this.query.append(enclosureElementName(strField)).append(" = ").append(keyword.toString());
                }
            } else if (this.prepared) {
                this.query.append(enclosureElementName(strField)).append(" = ").append(
                        getTimestampFunction("?", dbTimestampFunction, format));
            } else {
                strQuotes = getQuote(value);
                // On Oracle with function and format set, getTimestampFunction quotes the value
                // itself, so the outer quotes are dropped, giving name = FN('v', 'FMT').
                if (DatabaseProductName.ORACLE == dbProductName && StringUtil.isSet((String) dbTimestampFunction) &&
                        StringUtil.isSet((String) format)) {
                    strQuotes = "";
                }
                this.query.append(enclosureElementName(strField)).append(" = ").append(strQuotes).append(
                        getTimestampFunction(escapeLiteral(value), dbTimestampFunction, format)).append(strQuotes);
            }
        } else if (doType == 4) {
            final Object value;
            final Object list;
            final String operator;
            final Object subselect;
            final Object keyword;
            final Object dbTimestampFunction;
            final Object format;
            Object before;
            Object beyond;
            String strQuotes;

            list = element.getAttribute(7);
            value = element.getAttribute(1);
            operator = (String) element.getAttribute(2);
            subselect = element.getAttribute(5);
            keyword = element.getAttribute(6);
            dbTimestampFunction = element.getAttribute(9);
            format = element.getAttribute(10);

            // Both logical operators are padded with spaces. A condition is written as before,
            // field, operator, right side and beyond, so before "AND", qty, ">" and after "" give
            // " AND qty > ?   ".
            before = " " + element.getAttribute(3) + " ";
            beyond = " " + element.getAttribute(4) + " ";
            if (keyword != null) {
                this.query.append(before).append(enclosureElementName(element.toString())).append(operator).append(
                    keyword.toString()).append(beyond);
            } else if (list != null) {

                final List values;
                boolean isINKeyword;

                values = (List) list;
                // The operator is trimmed and uppercased before comparing, so "in" also counts as
                // IN.
                isINKeyword = operator.trim().toUpperCase().equals(" IN ".trim());
                this.query.append(before).append(enclosureElementName(element.toString())).append(operator).append(" ");
                if (isINKeyword) {
                    this.query.append(" ( ");
                }
                for (Iterator iterator = values.iterator(); iterator.hasNext();) {

                    final Object object = iterator.next();

                    strQuotes = getQuote(object);
                    if (this.prepared) {
                        this.query.append("?").append(" ");
                    } else {
                        this.query.append(strQuotes).append(escapeLiteral(object)).append(strQuotes).append(" ");
                    }
                    // Entries are separated by " , " inside IN and by " AND " otherwise, so
                    // BETWEEN with [1, 9] gives f BETWEEN ? AND ? while prepared.
                    if (iterator.hasNext()) {
                        if (isINKeyword) {
                            this.query.append(" , ");
                        } else {
                            this.query.append(" AND ");
                        }
                    }
                }
                if (isINKeyword) {
                    this.query.append(" ) ");
                }
            } else if (value != null) {
                strQuotes = getQuote(value);
                String strField = element.toString();
                if (DBConnector.isDBCaseSensitivityEnabled()) {
                    if (DatabaseProductName.ORACLE == dbProductName || DatabaseProductName.POSTGRESQL == dbProductName ||
                            DatabaseProductName.DB2 == dbProductName) {

                        if (element.toString().contains(".")) {
                            String realTable = element.toString().substring(0, element.toString().lastIndexOf("."));
                            if (tables != null) {
                                for (Element table : tables) {
                                    if (realTable.equalsIgnoreCase(table.getAliasName())) {
                                        strField = strField.substring(0, strField.lastIndexOf(".")+1)
                                                + enclosureElementName(IBISJDBC.surroundDoubleQuotes(strField.substring(strField.lastIndexOf(".")+1)));
                                    } else if (realTable.equalsIgnoreCase(table.getRealName())) {
                                        strField = IBISJDBC.surroundDoubleQuotes(strField);
                                    }
                                }
                            }
                        }
                    } else {
                        strField = IBISJDBC.removeDoubleQuotes(strField);
                    }
                }

                if (this.prepared) {
                    // For operators starting with IS, StringBuffer.append((String) null) writes
                    // the four characters null, so the result is f IS null or f IS NOT null and no
                    // ? appears for that value.
                    if (!operator.trim().toUpperCase().startsWith(" IS ".trim())) {
                        this.query.append(before).append(enclosureElementName(strField)).append(operator).append(
                                getTimestampFunction("?", dbTimestampFunction, format)).append(beyond);
                    } else {
                        this.query.append(before).append(enclosureElementName(strField)).append(operator).append((String) null).append(beyond);
                    }
                } else {
                    // Literal path, as in update: on Oracle with function and format set the outer
                    // quotes are dropped because the function call supplies them.
                    if (DatabaseProductName.ORACLE == dbProductName && StringUtil.isSet((String) dbTimestampFunction) &&
                            StringUtil.isSet((String) format)) {
                        strQuotes = "";
                    }
                    this.query.append(before).append(enclosureElementName(strField)).append(operator).append(strQuotes).append(
                        getTimestampFunction(escapeLiteral(value), dbTimestampFunction, format)).append(strQuotes).append(beyond);
                }
            } else {
                final Object field;
                field = element.getAttribute(0);
                if (subselect != null) {
                    if( null != dbProductName ) {
                        ((QueryBuilder) subselect).setDbProductName(dbProductName);
                    }
                    this.query.append(before).append(enclosureElementName(element.toString())).append(operator).append(" ( ")
                        .append(((QueryBuilder) subselect).buildSelect()).append(" ) ").append(beyond);
                } else {
                    // The right side comes from slot 0. Whether and how it is rewritten depends on
                    // the table prefix of the left-hand name, but the rewrite is applied to this
                    // compared field text.
                    String strField = (String) field;
                    if (DBConnector.isDBCaseSensitivityEnabled()) {

                        if(DatabaseProductName.ORACLE == dbProductName || DatabaseProductName.POSTGRESQL == dbProductName ||
                                DatabaseProductName.DB2 == dbProductName){
                            if (element.toString().contains(".")) {
                                String realTable = element.toString().substring(0, element.toString().lastIndexOf("."));
                                if (tables != null) {
                                    for (Element table : tables) {
                                        if (realTable.equalsIgnoreCase(table.getAliasName())) {
                                            strField = strField.substring(0, strField.indexOf(".")+1)
                                                    + enclosureElementName(IBISJDBC.surroundDoubleQuotes(strField.substring(strField.lastIndexOf(".")+1)));
                                        } else if (realTable.equalsIgnoreCase(table.getRealName())) {
                                            strField = IBISJDBC.surroundDoubleQuotes(strField);
                                        }
                                    }
                                }
                            }
                        } else {
                            strField = IBISJDBC.removeDoubleQuotes(strField);
                        }
                    }
                    // The left name passes through getTimestampFunction, and the right side is
                    // written as rewritten above.
                    this.query.append(before).append(getTimestampFunction(enclosureElementName(element.toString()), dbTimestampFunction, format)).append(operator).append(
                        enclosureElementName(strField)).append(beyond);
                }
            }
        }
    }

    private String getQuote(Object o) {
        // Only String and the java.sql Date, Time and Timestamp types get the quotation token;
        // numbers and other values get "", so 5 is written bare.
        return (((o instanceof String || o instanceof Date) || o instanceof Time) || o instanceof Timestamp) ? quotation : "";

    }

    private String escapeLiteral(Object o) {
        // Doubles the quotation token inside quoted values: with the default token, it's becomes
        // it''s. Unquoted types, and a null or empty token, return the text from stringFrom
        // unchanged.
        String s = stringFrom(o);
        String q = getQuote(o);
        if (s == null || q == null || q.isEmpty()) {
            return s;
        }
        return s.replace(q, q + q);
    }

    /**
     * Raw SQL text that every branch writes verbatim, never as a placeholder and never quoted;
     * code outside the package creates one through makeKeyWord.
     */
    static class KeyWord {

        private String keyWord;

        KeyWord(String keyWord) {
            this.keyWord = keyWord;
        }

        @Override
        public String toString() {
            return this.keyWord;
        }
    }

    /**
     * Applies only on Oracle with both function and format set. "?" becomes FN(?, 'FMT'), and any
     * other value v becomes FN('v', 'FMT') with fixed single quotes rather than the quotation
     * token. In every other case the value comes back unchanged.
     */
    private String getTimestampFunction(String value, Object dbTimestampFunction, Object format){
        String returnValue;
        if(DatabaseProductName.ORACLE == dbProductName) {
            if(StringUtil.isSet((String)dbTimestampFunction) &&
                    StringUtil.isSet((String)format)){
                if(value.equals("?")) {
                    returnValue = dbTimestampFunction + "(" + value + ", '" + format + "')";
                } else {
                    returnValue = dbTimestampFunction + "('" + value + "', '" + format + "')";
                }
            } else {
                returnValue = value;
            }
        } else {
            returnValue = value;
        }
        return returnValue;
    }


    public static KeyWord makeKeyWord(String keyWord) {
        return new KeyWord(keyWord);
    }

    /**
     * Read by the table and field branches of doElement to leave names unquoted on Oracle,
     * PostgreSQL and DB2.
     */
    public boolean isDualTable() {
        return isDualTable;
    }

    public void setDualTable(boolean dualTable) {
        isDualTable = dualTable;
    }
}
