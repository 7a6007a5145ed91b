/*
 * Runs DBConnector and the query builder against in-memory H2 databases. Each test first opens its
 * own connection, keeps it for the whole test and creates its tables through it. It then runs the
 * connector through EngineRun with a property handler naming driver, URL, user and password, plus
 * a workflow handler naming the module. The connector reaches the same tables through its own
 * connection to the same URL. Queries are passed as XML built by query(), while metadata mode
 * takes an empty input.
 */
package com.velnonex.ibis.plugins.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.common.database.DatabaseProductName;
import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.query.CaseAwareComponentFactory;
import com.velnonex.ibis.utils.query.QueryBuilder;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

class DBConnectorTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive while connections to it close, so
	 * every connector run sees the table created below.
	 */
	private static final String URL = "jdbc:h2:mem:dbc;DB_CLOSE_DELAY=-1";

	/**
	 * The SQL is pasted in unescaped, so it must not contain XML markup characters.
	 */
	private static String query(String type, String sql) {
		return "<queries><query properties=\"force\" type=\"" + type + "\"><value>" + sql + "</value></query></queries>";
	}

	/** Inserts two rows and selects them, run as the engine runs the connector (no server). */
	@Test
	void insertsAndSelectsRows() throws Exception {
		// The try block holds this connection open across all the connector runs and closes it at
		// the end.
		try (Connection db = DriverManager.getConnection(URL, "sa", "pw")) {
			db.createStatement().execute("CREATE TABLE ITEM (ID INT PRIMARY KEY, NAME VARCHAR(40))");
			IBISPropertyHandler ph = new IBISPropertyHandler();
			ph.setProperty("driverClass", "org.h2.Driver");
			ph.setProperty("dbURL", URL);
			ph.setProperty("user", "sa");
			ph.setProperty("Password", "pw");
			// The connector is set up as both input and output connector for every run in this
			// test.
			ph.setProperty("InputConnector", true);
			ph.setProperty("OutputConnector", true);
			IBISPropertyHandler wf = new IBISPropertyHandler();
			wf.setProperty("ISModuleName", "DB");

			EngineRun.run(DBConnector.class, ph, wf, query("INSERT",
					"INSERT INTO ITEM VALUES (1, 'pen')").getBytes(StandardCharsets.UTF_8));
			EngineRun.run(DBConnector.class, ph, wf, query("INSERT",
					"INSERT INTO ITEM VALUES (2, 'ink')").getBytes(StandardCharsets.UTF_8));
			String rows = EngineRun.run(DBConnector.class, ph, wf, query("SELECT",
					"SELECT NAME FROM ITEM ORDER BY ID").getBytes(StandardCharsets.UTF_8)).text();
			// Both names must appear, with pen before ink to match ORDER BY ID. Pen must also not
			// sit at offset 0, so something comes before the rows in the output.
			assertTrue(rows.indexOf("pen") > 0 && rows.indexOf("ink") > rows.indexOf("pen"), rows);

			// A statement against a missing table is reported as VelnonexException.
			assertThrows(VelnonexException.class, () -> EngineRun.run(DBConnector.class, ph, wf,
					query("SELECT", "SELECT NAME FROM NO_SUCH_TABLE").getBytes(StandardCharsets.UTF_8)));
		}
	}

	/** Metadata of a table name found in two schemas lists each schema's columns under that schema. */
	@Test
	void metadataKeepsTablesOfTheSameNameInTheirSchemas() throws Exception {
		// A database name of its own keeps these schemas apart from the other tests' databases.
		String url = "jdbc:h2:mem:dbcmeta;DB_CLOSE_DELAY=-1";
		try (Connection db = DriverManager.getConnection(url, "sa", "pw")) {
			db.createStatement().execute("CREATE SCHEMA S1");
			db.createStatement().execute("CREATE SCHEMA S2");
			db.createStatement().execute("CREATE TABLE S1.ITEM (PEN INT)");
			db.createStatement().execute("CREATE TABLE S2.ITEM (INK INT)");
			IBISPropertyHandler ph = new IBISPropertyHandler();
			ph.setProperty("driverClass", "org.h2.Driver");
			ph.setProperty("dbURL", url);
			ph.setProperty("user", "sa");
			ph.setProperty("Password", "pw");
			ph.setProperty("InputConnector", true);
			ph.setProperty("OutputConnector", true);
			ph.setProperty("metadata", "true");
			// With metadata on, the input is empty and the name in metadataTables selects which
			// table is described.
			ph.setProperty("metadataTables", "ITEM");
			IBISPropertyHandler wf = new IBISPropertyHandler();
			wf.setProperty("ISModuleName", "DB");

			String xml = EngineRun.run(DBConnector.class, ph, wf, new byte[0]).text();
			// Columns are nested under table and schema elements, so PEN appears only under S1 and
			// INK only under S2.
			assertTrue(xml.contains("<S1><ITEM><PEN>") && xml.contains("<S2><ITEM><INK>"), xml);
		}
	}

	/** A user with an empty password, as H2's sa often has, connects as that user. */
	@Test
	void userWithEmptyPasswordConnects() throws Exception {
		String url = "jdbc:h2:mem:dbcempty;DB_CLOSE_DELAY=-1";
		// The test connection itself opens with the empty password, the same value that is given
		// unchanged as Password below.
		try (Connection db = DriverManager.getConnection(url, "sa", "")) {
			db.createStatement().execute("CREATE TABLE ITEM (ID INT PRIMARY KEY, NAME VARCHAR(40))");
			db.createStatement().execute("INSERT INTO ITEM VALUES (1, 'pen')");
			IBISPropertyHandler ph = new IBISPropertyHandler();
			ph.setProperty("driverClass", "org.h2.Driver");
			ph.setProperty("dbURL", url);
			ph.setProperty("user", "sa");
			ph.setProperty("Password", "");
			ph.setProperty("InputConnector", true);
			ph.setProperty("OutputConnector", true);
			IBISPropertyHandler wf = new IBISPropertyHandler();
			wf.setProperty("ISModuleName", "DB");

			String rows = EngineRun.run(DBConnector.class, ph, wf, query("SELECT",
					"SELECT NAME FROM ITEM").getBytes(StandardCharsets.UTF_8)).text();
			assertTrue(rows.contains("pen"), rows);
		}
	}

	/** MySQL on Linux (lower_case_table_names unset, so 0): table names match exactly, column names in any case. */
	@Test
	void mySqlWithCaseSensitiveTableNamesMatchesColumnNamesInAnyCase() throws Exception {
		// There is no DB_CLOSE_DELAY and no table here: the builder needs only a live connection,
		// and MYSQL selects the case rules it applies over that H2 connection.
		try (Connection db = DriverManager.getConnection("jdbc:h2:mem:dbccase", "sa", "pw")) {
			QueryBuilder builder = CaseAwareComponentFactory.getInstance().createQueryBuilder(db, DatabaseProductName.MYSQL);
			builder.addTable("Item");
			builder.addField("Name");
			// Column names match regardless of case.
			assertEquals("NAME", builder.getRealFieldName("NAME"));
			// Table names must match exactly, so ITEM does not find the added Item and an empty
			// string comes back.
			assertEquals("", builder.getRealTableName("ITEM"));
		}
	}
}
