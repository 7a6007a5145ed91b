/*
 * Runs IBISProcessDataLogger against an in-memory H2 table and checks the rows it writes. One row
 * is written per element matched by the reference XPath. Its columns come from XPath expressions
 * evaluated on that element and from one workflow variable. The message must pass through
 * unchanged, and a malformed column expression must make the run fail.
 */
package com.velnonex.ibis.plugins.processdatalogger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/** Logs one row per order into an external (H2) table, columns from XPath 2.0 expressions and a workflow variable. */
class IBISProcessDataLoggerTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the connector's
     * own connection sees the table the test creates.
     */
    private static final String URL = "jdbc:h2:mem:pdl;DB_CLOSE_DELAY=-1";

    private static EngineRun run(String amountXPath, String xml) throws Exception {
        IBISPropertyHandler module = new IBISPropertyHandler();
        module.setProperty("DBSourceName", "orders");
        module.setProperty("dbURL", URL);
        module.setProperty("driverClass", "org.h2.Driver");
        module.setProperty("user", "sa");
        module.setProperty("Password", "pw");
        module.setProperty("DBTableName", "LOG");
        module.setProperty("ReferenceNodeXPath", "/orders/order");
        module.setProperty("column.1.name", "ID");
        module.setProperty("column.1.d", "true");
        module.setProperty("column.1.xpath", "@id"); // a selected attribute gives its value
        module.setProperty("column.2.name", "AMOUNT");
        module.setProperty("column.2.d", "true");
        module.setProperty("column.2.xpath", amountXPath);
        module.setProperty("column.3.name", "CUSTOMER");
        // The third column's expression names the workflow variable set below, and the expected
        // rows hold that variable's value.
        module.setProperty("column.3.sp", "true");
        module.setProperty("column.3.xpath", "customer");
        IBISPropertyHandler variables = new IBISPropertyHandler();
        variables.setProperty("customer", "ACME");
        return EngineRun.run(IBISProcessDataLogger.class, module, variables, xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void xPath20ColumnsAreLoggedPerReferenceNode() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "sa", "pw")) {
            c.createStatement().execute("CREATE TABLE LOG (ID VARCHAR(20), AMOUNT VARCHAR(20), CUSTOMER VARCHAR(20))");
            String xml = "<orders><order id='a1'><item price='2.5'/><item price='4'/></order><order id='b2'><item price='1'/></order></orders>";
            // For order a1 the prices 2.5 and 4 sum to 6.5, doubled to 13.0. Order b2 has the
            // single price 1, doubled to 2.0.
            EngineRun run = run("sum(item/@price) * 2", xml);
            assertEquals(xml, run.text());
            // Concatenating the columns gives one string per row to compare, and ordering by ID
            // puts a1 before b2.
            ResultSet rs = c.createStatement().executeQuery("SELECT ID || ' ' || AMOUNT || ' ' || CUSTOMER FROM LOG ORDER BY ID");
            rs.next();
            assertEquals("a1 13.0 ACME", rs.getString(1));
            rs.next();
            assertEquals("b2 2.0 ACME", rs.getString(1));

            // The unclosed parenthesis makes the amount expression invalid.
            assertThrows(Exception.class, () -> run("sum(item/@price", xml));
        }
    }
}
