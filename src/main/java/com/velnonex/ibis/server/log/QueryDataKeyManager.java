/*
 * Reads the key manager table and marks validity dates by urgency. updateSourceData loads into
 * updateModules the keys that have a pending update task. While readCell walks a row, it records
 * the key name from COLUMNS[0], sets flag from the property name in COLUMNS[1] by checking the
 * pair against updateModules, and then uses flag when it colours the validity date. Because name
 * and flag are instance fields carried from cell to cell, the read order matters: name must come
 * before property name, and both before the validity column, or values from an earlier row are
 * used.
 */
package com.velnonex.ibis.server.log;

import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.keymanager.UpdateTaskData;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.dom4j.Element;

/**
 * extracts VelnonexKeyManager table
 * 
 */
public class QueryDataKeyManager extends QueryData {

    static final IBISTracer Tracer = IBISTracer.getTracer(QueryDataKeyManager.class);

    /**
     * The (long) cast makes the whole product long: 24*60*60*1000*30 = 2,592,000,000 ms, which
     * would overflow int (max 2,147,483,647).
     */
    private static final long MP_30_DAY = (long) 24 * 60 * 60 * 1000 * 30l;

    /**
     * Public, static and non-final; readCell depends on index 0 being the key name and index 1 the
     * property name.
     */
    public static String[] COLUMNS = new String[]{VelnonexKeyManagerTableDef.IS_NAME.columnName(),
            VelnonexKeyManagerTableDef.IS_PROPERTY_NAME.columnName(),
            VelnonexKeyManagerTableDef.IS_DESCRIPTION.columnName(), VelnonexKeyManagerTableDef.IS_TAG.columnName(),
            VelnonexKeyManagerTableDef.IS_TYPE.columnName(), VelnonexKeyManagerTableDef.IS_URL.columnName(),
            VelnonexKeyManagerTableDef.IS_VALIDITY.columnName(), VelnonexKeyManagerTableDef.IS_SERIAL_NUMBER.columnName(),
            VelnonexKeyManagerTableDef.IS_SUBJECT.columnName(), VelnonexKeyManagerTableDef.IS_OWNER.columnName()};

    public static String CREATE_TABLE = VelnonexKeyManagerTableDef.createStatement();

    /**
     * list of all keys to update
     */
    Set<String> updateModules = new HashSet<>();

    /**
     * True when the current row's name and property name form a key in updateModules; it keeps its
     * old value if the property name cell is null or not read.
     */
    boolean flag;
    /**
     * Key name of the row being read, kept for the property name check that follows.
     */
    String name;

    /**
     * 
     * @param xmlRequest
     * @param visibleUsers
     * @throws VelnonexException
     */
    public QueryDataKeyManager(String xmlRequest, Set<String> visibleUsers) throws VelnonexException {
        super(xmlRequest);
        tableNames = VelnonexKeyManagerTableDef.tableName();

        if (visibleUsers != null) {
            // Filters on the owner column; null means no restriction.
            setFilter(VelnonexKeyManagerTableDef.IS_OWNER.columnName(), visibleUsers);
        }
    }
    
    public QueryDataKeyManager(){
        // default constructor
    }
    
    /**
     * @see com.velnonex.ibis.server.log.QueryData#getUserColumnName()
     */
    @Override
    public String getUserColumnName() {
        return VelnonexKeyManagerTableDef.IS_OWNER.columnName();
    }

    @Override
    void resetColumnsToDefault() {
        Tracer.debug("resetColumnsToDefault: ");
        columns = COLUMNS;
    }

    @Override
    void readCell(Connection connection, String columnName, int resultColumnNr, ResultSet result, Element element)
            throws SQLException {
        Object type = columnTypes.get(columnName.toUpperCase());
        // type is not String
        if ((type != null) && !type.equals(STRING)) {
            // Non-string types other than DATE leave the element empty.
            if (type.equals(DATE)) {
                long l = result.getLong(resultColumnNr);
                // A 0, which getLong also returns for SQL NULL, gives no text and no level.
                if (l != 0L) {
                    element.setText(Long.toString(l));

                    // check validity date
                    long diff = l - System.currentTimeMillis();

                    // Example: a date 10 days ahead gives diff of about 864,000,000, below the
                    // 30-day limit, so level 1; a date already passed gives a negative diff, so
                    // level 0; 60 days ahead gets no level.
                    if (diff < MP_30_DAY) {
                        if (diff < 0l) {
                            // critical condition - less 0
                            element.addAttribute("level", "0");
                        } else {
                            // warning condition - less 30 days
                            element.addAttribute("level", "1");
                        }
                    }
                    // dom4j's addAttribute replaces an existing attribute of the same name, so a
                    // pending update turns level 0 or 1 into level 2.
                    if (flag) {
                        // info condition - have update version
                        element.addAttribute("level", "2");
                    }
                }
            }
        }
        // type is String
        else {
            String s = result.getString(resultColumnNr);
            if (s != null) {
                element.setText(s);
                // A null name cell leaves name from the previous row.
                if (COLUMNS[0].equals(columnName)) { // key name
                    name = s;
                } else if (COLUMNS[1].equals(columnName)) { // key property name
                    // Builds the lookup key from the name just stored and this property name.
                    flag = updateModules.contains(UpdateTaskData.buildKey(name, s));
                }
            }
        }
    }

    @Override
    public Element addColumnElement(Element element, String columnName) {
        Element elem = super.addColumnElement(element, columnName);
        if (columnName.equalsIgnoreCase("is_description"))
            elem.addAttribute("type", "i18n");
        return elem;
    }

    @Override
    void setTableName(String tableName) {
        if (tableName != null)
            VelnonexKeyManagerTableDef.setTableName(tableName);
    }

    @Override
    void setCreateTable(String createTable) {
        if (createTable != null)
            CREATE_TABLE = createTable;
    }

    @Override
    void setCreateIndex(String createIndex) {
        // Empty implementation
    }

    @Override
    void updateSourceData() {
        // Swaps in a new set reference; rows read before this call use the old set.
        updateModules = IBISCore.getAACModelDataFacade().getKeyManagerUpdateTaskKeys();
    }
}
