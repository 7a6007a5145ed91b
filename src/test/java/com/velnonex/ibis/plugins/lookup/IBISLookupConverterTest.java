/*
 * Runs the lookup converter on XML input with tables defined in a LookupTableModel, turned into
 * module properties the way the model saves itself. Each case adds data sources and a processing
 * rule whose active TaskAction names an XPath and a data source. It then runs the converter
 * through EngineRun and checks the selected attributes after translation. Database tables live in
 * an in-memory H2 database. One case drives the Swing data source panel in a child JVM under its
 * own Xvfb display and reads back what the child prints.
 */
package com.velnonex.ibis.plugins.lookup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.configuration.Xvfb;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.plugins.db.core.model.DBConnectionModel;
import com.velnonex.ibis.plugins.lookup.core.module.model.LookupTableModel;
import com.velnonex.ibis.plugins.lookup.core.module.model.datasources.AbstractDataSource;
import com.velnonex.ibis.plugins.lookup.core.module.model.datasources.DBDataSource;
import com.velnonex.ibis.plugins.lookup.core.module.model.datasources.DataSourceTableRow;
import com.velnonex.ibis.plugins.lookup.core.module.model.datasources.XMLDataSource;
import com.velnonex.ibis.plugins.lookup.core.module.model.processingrules.ProcessingRule;
import com.velnonex.ibis.plugins.lookup.core.module.model.processingrules.TaskAction;
import com.velnonex.ibis.plugins.lookup.ui.module.DataSourcePanel;
import com.velnonex.ibis.plugins.lookup.ui.module.lists.DataSourceList;
import com.velnonex.ibis.utils.VelnonexException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.swing.SwingUtilities;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The lookup table converter with an XML table and a database table, module properties as its model saves them. */
class IBISLookupConverterTest {
    /**
     * Static, so the child JVM's user home and the Xvfb logs share one directory for the whole
     * class.
     */
    @TempDir
    static Path tmp;

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so the
     * converter's own connection still sees the table.
     */
    private static final String URL = "jdbc:h2:mem:lookup;DB_CLOSE_DELAY=-1";
    /**
     * DE, FR, PC and KG have rows in the tables below, while XX and M have none, covering the
     * default value and pass-through cases.
     */
    private static final String ORDER = "<orders><o country='DE' unit='PC'/><o country='FR' unit='KG'/><o country='XX' unit='M'/></orders>";

    /**
     * Wraps one data source in a model with a single active rule and returns the converter's text
     * output for the input.
     */
    private static String run(AbstractDataSource source, String xpath, String input) throws Exception {
        LookupTableModel model = new LookupTableModel();
        model.addDataSource(source);
        ProcessingRule rule = new ProcessingRule("rule");
        TaskAction action = new TaskAction();
        action.setXPath(xpath);
        action.setIsActive(true);
        // The action names its table as type, a colon and the name, for example XML: countries or
        // DB: units.
        action.setDataSourceName(source.getType() + ": " + source.getName());
        rule.addAction(action);
        model.addProcessingRule(rule);
        return EngineRun.run(IBISLookupConverter.class, model.toPropertyHandler(), null, input.getBytes(StandardCharsets.UTF_8)).text();
    }

    @Test
    void xmlTableAndDatabaseTable() throws Exception {
        XMLDataSource countries = new XMLDataSource("countries", null);
        countries.addRow(new DataSourceTableRow("DE", "Germany"));
        countries.addRow(new DataSourceTableRow("FR", "France"));
        // XX has no row, so it becomes this default.
        countries.setDefaultValue("unknown");
        Document byTable = DocumentHelper.parseText(run(countries, "/orders/o/@country", ORDER));
        // Joins the country attribute of each order in document order: DE, FR and XX map to
        // Germany, France and unknown.
        assertEquals("Germany France unknown", String.join(" ", byTable.getRootElement().elements().stream().map(e -> e.attributeValue("country")).toList()));
        // Input that is not XML is refused, and the InputIsNOTXMLMessage key is expected in the
        // exception text.
        VelnonexException notXml = assertThrows(VelnonexException.class, () -> run(countries, "/orders/o/@country", "DE;FR"));
        assertTrue(notXml.getMessage().contains("InputIsNOTXMLMessage"), notXml.getMessage());

        try (Connection c = DriverManager.getConnection(URL)) {
            c.createStatement().execute("CREATE TABLE UNITS (CODE VARCHAR(5), NAME VARCHAR(20))");
            c.createStatement().execute("INSERT INTO UNITS VALUES ('PC', 'piece'), ('KG', 'kilogram')");
            DBDataSource units = new DBDataSource();
            units.setName("units");
            DBConnectionModel connection = new DBConnectionModel();
            connection.setDatabaseURL(URL);
            connection.setDatabaseDriverClass("org.h2.Driver");
            units.setDBConnectionModel(connection);
            units.setTableName("UNITS");
            units.setTableColumnIn("CODE");
            // Lookups match on CODE and write NAME into the attribute.
            units.setTableColumnOut("NAME");
            Document byDb = DocumentHelper.parseText(run(units, "/orders/o/@unit", ORDER));
            // M has no row in UNITS and no default is set, so it passes through unchanged, giving
            // piece kilogram M.
            assertEquals("piece kilogram M", String.join(" ", byDb.getRootElement().elements().stream().map(e -> e.attributeValue("unit")).toList()));
        }
    }

    /** Two tasks on the same XML table, the second inverted, each translate with their own direction. */
    @Test
    void invertedTaskOnSameTable() throws Exception {
        XMLDataSource countries = new XMLDataSource("countries", null);
        countries.addRow(new DataSourceTableRow("DE", "Germany"));
        countries.addRow(new DataSourceTableRow("FR", "France"));
        LookupTableModel model = new LookupTableModel();
        model.addDataSource(countries);
        ProcessingRule rule = new ProcessingRule("rule");
        for (String xpath : new String[] {"/orders/o/@country", "/orders/o/@name"}) {
            TaskAction action = new TaskAction();
            action.setXPath(xpath);
            action.setIsActive(true);
            // Only the name task is inverted and maps output values back to input values, so
            // France becomes FR while DE becomes Germany.
            action.setIsInvert(xpath.endsWith("name"));
            action.setDataSourceName("XML: countries");
            rule.addAction(action);
        }
        model.addProcessingRule(rule);
        String out = EngineRun.run(IBISLookupConverter.class, model.toPropertyHandler(), null,
                "<orders><o country='DE' name='France'/></orders>".getBytes(StandardCharsets.UTF_8)).text();
        // One order checks both directions at once.
        assertTrue(out.contains("<o country=\"Germany\" name=\"FR\"/>"), out);
    }

    /** A saved and reloaded model keeps each DB table's connection when one without a connection comes first. */
    @Test
    void reloadedModelKeepsDatabaseConnections() throws Exception {
        String url = "jdbc:h2:mem:lookupreload;DB_CLOSE_DELAY=-1";
        try (Connection c = DriverManager.getConnection(url)) {
            c.createStatement().execute("CREATE TABLE UNITS (CODE VARCHAR(5), NAME VARCHAR(20))");
            c.createStatement().execute("INSERT INTO UNITS VALUES ('PC', 'piece')");
            // The unconnected table comes first and has no connection model; the reload must still
            // keep the next table's connection.
            DBDataSource unconnected = new DBDataSource();
            unconnected.setName("unconnected");
            DBDataSource units = new DBDataSource();
            units.setName("units");
            DBConnectionModel connection = new DBConnectionModel();
            connection.setDatabaseURL(url);
            connection.setDatabaseDriverClass("org.h2.Driver");
            units.setDBConnectionModel(connection);
            units.setTableName("UNITS");
            units.setTableColumnIn("CODE");
            units.setTableColumnOut("NAME");
            LookupTableModel model = new LookupTableModel();
            model.addDataSource(unconnected);
            model.addDataSource(units);
            ProcessingRule rule = new ProcessingRule("rule");
            TaskAction action = new TaskAction();
            action.setXPath("/orders/o/@unit");
            action.setIsActive(true);
            action.setDataSourceName("DB: units");
            rule.addAction(action);
            model.addProcessingRule(rule);
            // Builds a new model from the saved properties and saves it again, so the converter
            // runs on what a round trip keeps.
            LookupTableModel reloaded = new LookupTableModel(model.toPropertyHandler());
            String out = EngineRun.run(IBISLookupConverter.class, reloaded.toPropertyHandler(), null,
                    "<orders><o unit='PC'/></orders>".getBytes(StandardCharsets.UTF_8)).text();
            // PC becomes piece only if the reloaded units table still has its H2 connection.
            assertTrue(out.contains("<o unit=\"piece\"/>"), out);
        }
    }

    /** Switching the data sources tab from one XML table to another keeps each table's default value. */
    @Test
    void switchingTablesKeepsTheirDefaultValues() throws Exception {
        String out = underXvfb(SwitchTablesCase.class);
        // Both tables keep their own defaults after the switch, and the countries row keeps its
        // output value.
        assertTrue(out.contains("DEFAULTS: unknown country, unknown unit; ROW: Germany"), out);
    }

    /** In the child JVM, as the tab's tables need a screen: the second table picked in the list, then the module saved. */
    static class SwitchTablesCase {
        public static void main(String[] args) throws Exception {
            XMLDataSource countries = new XMLDataSource("countries", null);
            countries.addRow(new DataSourceTableRow("DE", "Germany"));
            countries.setDefaultValue("unknown country");
            XMLDataSource units = new XMLDataSource("units", null);
            units.addRow(new DataSourceTableRow("PC", "piece"));
            units.setDefaultValue("unknown unit");
            LookupTableModel model = new LookupTableModel();
            model.addDataSource(countries);
            model.addDataSource(units);
            // Swing components are built and driven on the event dispatch thread; invokeAndWait
            // holds main until the panel has saved.
            SwingUtilities.invokeAndWait(() -> {
                DataSourcePanel panel = new DataSourcePanel();
                panel.setLookupModuleModel(model);
                // Index 1 switches the panel from the countries table to units.
                ComponentUtils.getComponent(panel, DataSourceList.class).setSelectedIndex(1);
                // Saving writes the panel's fields back into the model that the print below reads.
                panel.saveProperties();
            });
            // Prints the single line the parent searches for: both default values and the output
            // value of the first countries row.
            System.out.println("DEFAULTS: " + model.getDatasource("countries").getDefaultValue() + ", "
                    + model.getDatasource("units").getDefaultValue() + "; ROW: " + model.getDatasource("countries").getRowList().get(0).getOutValue());
            // Ends the child explicitly, as the AWT threads started above could otherwise keep the
            // JVM running.
            System.exit(0);
        }
    }

    /** The output of the class's main, run in a child JVM under an Xvfb of its own. */
    private static String underXvfb(Class<?> main) throws Exception {
        // The Xvfb gets a log file named after the class and is closed by try-with-resources once
        // the child's output has been read.
        try (Xvfb x = new Xvfb(70, tmp.resolve("xvfb-" + main.getSimpleName() + ".log").toFile())) {
            // The child uses this JVM's java binary and the test class path, preferring the one
            // Surefire sets, with the temp directory as user home; it opens java.io and exports an
            // internal XPath package to unnamed modules.
            ProcessBuilder child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + tmp,
                    "--add-opens", "java.base/java.io=ALL-UNNAMED", "--add-exports", "java.xml/com.sun.org.apache.xpath.internal=ALL-UNNAMED",
                    "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), main.getName()).redirectErrorStream(true);
            // DISPLAY points the child at the Xvfb's display number.
            child.environment().put("DISPLAY", ":" + x.display);
            // Reads until the child closes its output, which happens when main calls System.exit.
            return new String(child.start().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
