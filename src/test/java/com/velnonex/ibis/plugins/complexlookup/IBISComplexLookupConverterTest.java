/*
 * Tests the complex lookup module: its model is saved with toPropertyHandler and loaded again, and
 * the converter is run through EngineRun on an XML order. Two helpers build the pieces the lookup
 * test combines: price-table rows with cells named after the table's columns, and rule actions
 * bound to one column of the table "prices". One test reloads a model with a log-database table
 * ahead of a DB table with its own URL, and another checks that a DB table's password leaves the
 * saved configuration ciphered and reads back. The last runs a rule with two search keys and a
 * create action over three items, then again with fail fast set.
 */
package com.velnonex.ibis.plugins.complexlookup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.ComplexLookupTableModel;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DBDataSource;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DataSourceTableCell;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DataSourceTableRow;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DatasourceReference;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.XMLDataSource;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.XMLMappingTableColumn;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.processingrules.ProcessingRule;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.processingrules.TaskAction;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.processingrules.TaskActionTable;
import com.velnonex.ibis.plugins.db.core.model.DBConnectionModel;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.xml.LookupDataModel;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.spec.SecretKeySpec;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

/** The complex lookup: two search keys (article, size) find the price row of an XML table, which is written into the item. */
class IBISComplexLookupConverterTest {

    /**
     * The cells carry the column names article, size and price, which match the three columns the
     * lookup test declares on the XML table.
     */
    private static DataSourceTableRow row(String article, String size, String price) {
        DataSourceTableRow row = new DataSourceTableRow();
        String[][] cells = { { "article", article }, { "size", size }, { "price", price } };
        for (String[] c : cells) {
            DataSourceTableCell cell = new DataSourceTableCell();
            cell.setColumnName(c[0]);
            cell.setValue(c[1]);
            row.addCell(cell);
        }
        return row;
    }

    /**
     * The action is bound to the table "prices" and one of its columns; the type decides whether
     * the XPath value is matched against that column (SEARCH) or the column's value is written to
     * it (CREATE).
     */
    private static TaskAction action(TaskAction.Type type, String xpath, String column) {
        TaskAction action = new TaskAction(type);
        action.setXPath(xpath);
        TaskActionTable table = new TaskActionTable();
        table.setName("prices");
        table.setColumn(column);
        action.addTable(table);
        return action;
    }

    /** A saved module whose log-database table comes before another DB table loads again, that table with its own connection. */
    @Test
    void aDbTableAfterALogDatabaseTableKeepsItsConnectionOnReload() {
        ComplexLookupTableModel model = new ComplexLookupTableModel();
        // A null URL marks the log-database entry; the second entry has its own in-memory H2 URL.
        String[][] tables = { { "log", null }, { "prices", "jdbc:h2:mem:prices" } };
        for (String[] t : tables) {
            DBConnectionModel connection = new DBConnectionModel();
            // Only the entry without a URL is set to use the log database.
            connection.setUseVelnonexISLogDB(t[1] == null);
            connection.setDatabaseURL(t[1]);
            DBDataSource table = new DBDataSource();
            table.setName(t[0]);
            table.setDBConnectionHandler(connection);
            model.addDataSource(table);
        }
        ComplexLookupTableModel reloaded = new ComplexLookupTableModel(model.toPropertyHandler());
        // Index 1 is the prices table, because data sources keep the order they were added in.
        assertEquals("jdbc:h2:mem:prices", ((DBDataSource) reloaded.getDataSourceList().get(1)).getDBConnectionModel().getDatabaseURL());
    }

    /** A DB table's own password is saved ciphered in the module's lookup settings and reads back, in the editor and in the converter's model. */
    @Test
    void aDbTablesOwnPasswordIsSavedCipheredAndReadBack() throws Exception {
        // A random AES key is set only when none is set yet, so a key that is already present is
        // kept; 16 bytes make a 128-bit AES key.
        if (PropertyHelper.getSecretAesKey() == null) { // the keys that a start reads from secret_key.properties
            byte[] aes = new byte[16];
            new SecureRandom().nextBytes(aes);
            PropertyHelper.setSecretAesKey(new SecretKeySpec(aes, "AES"));
        }
        DBConnectionModel connection = new DBConnectionModel();
        connection.setDatabaseURL("jdbc:h2:mem:prices");
        connection.setDatabasePassword("s3cret".toCharArray());
        DBDataSource table = new DBDataSource();
        table.setName("prices");
        table.setDBConnectionHandler(connection);
        ComplexLookupTableModel model = new ComplexLookupTableModel();
        model.addDataSource(table);
        // The plain password text must not appear anywhere in the saved configuration XML.
        assertFalse(model.getConfiguration().asXML().contains("s3cret"));

        // Parsing the table's own XML again gives back the plain password, as the editor does when
        // it reloads the table.
        assertEquals("s3cret", new DBDataSource(table.asXML()).getDBConnectionModel().getDatabasePassword());
        // Built from the same property handler the converter receives, so this is the converter's
        // view of the saved settings.
        LookupDataModel lookup = new LookupDataModel(model.toPropertyHandler());
        lookup.updateProperties(); // drops the numbered connection keys and writes them again from the settings
        assertEquals("s3cret", lookup.getDBConnectionParam("prices", LookupDataModel.DB_PARAM_PASSWD));
    }

    @Test
    void twoKeysFindTheRowAndItsValueIsWritten() throws Exception {
        // Both rows are shirts and differ only in size, so finding the right row takes both keys.
        XMLDataSource prices = new XMLDataSource();
        prices.setName("prices");
        prices.addColumn(new XMLMappingTableColumn("article"));
        prices.addColumn(new XMLMappingTableColumn("size"));
        prices.addColumn(new XMLMappingTableColumn("price"));
        prices.addRow(row("shirt", "M", "20"));
        prices.addRow(row("shirt", "L", "22"));

        ProcessingRule rule = new ProcessingRule();
        rule.setName("price");
        rule.setIsActive(true);
        rule.setParentXPath("/order/item");
        rule.addColumn(new DatasourceReference("prices", DatasourceReference.TYPE_TABLE));
        // Both SEARCH actions must match, article and then size; the CREATE action then writes the
        // matched row's price into a new @price attribute on the item.
        rule.addAction(action(TaskAction.Type.SEARCH, "@article", "article"));
        rule.addAction(action(TaskAction.Type.SEARCH, "@size", "size"));
        rule.addAction(action(TaskAction.Type.CREATE, "@price", "price"));

        ComplexLookupTableModel model = new ComplexLookupTableModel();
        model.addDataSource(prices);
        model.addProcessingRule(rule);
        model.setUseParentXPath(true);
        // Traced: shirt/L matches the second row and gets 22, shirt/M matches the first and gets
        // 20, and hat/M matches no row.
        String xml = "<order><item article='shirt' size='L'/><item article='shirt' size='M'/><item article='hat' size='M'/></order>";
        Document out = DocumentHelper.parseText(
                EngineRun.run(IBISComplexLookupConverter.class, model.toPropertyHandler(), null, xml.getBytes(StandardCharsets.UTF_8)).text());
        assertEquals("22", out.valueOf("/order/item[1]/@price"));
        assertEquals("20", out.valueOf("/order/item[2]/@price"));
        // dom4j gives an empty string for a missing attribute, so the unmatched hat gets no price
        // and the conversion still completes.
        assertEquals("", out.valueOf("/order/item[3]/@price"));

        // with "fail fast" a node that no row matches stops the conversion
        rule.setIsFailFast(true);
        VelnonexException notFound = assertThrows(VelnonexException.class, () -> EngineRun.run(IBISComplexLookupConverter.class,
                model.toPropertyHandler(), null, xml.getBytes(StandardCharsets.UTF_8)));
        // The message holds the text key of the not-found error, not a translated text.
        assertTrue(notFound.getMessage().contains("LookupValueNotFoundWithParam"), notFound.getMessage());
    }
}
