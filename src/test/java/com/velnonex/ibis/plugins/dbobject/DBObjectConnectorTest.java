/*
 * Runs DBObjectConnector against in-memory H2 databases, using an internal DBO configuration that
 * maps the Person structure to the PERSON table. Each test creates the table over its own
 * connection and runs the connector through EngineRun with a message built by message(). It then
 * reads the table back over its own connection, so a row only counts once the connector's work is
 * visible outside it. The tests cover insert and select of several objects, refusal of an unknown
 * verb, an insert turned into an update, and the \null marker.
 */
package com.velnonex.ibis.plugins.dbobject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class DBObjectConnectorTest {

	private static final String URL = "jdbc:h2:mem:dbo;DB_CLOSE_DELAY=-1";

	/**
	 * Id is the required primary key and Name an optional 40-character text. All three Y/N
	 * switches are off, and one test turns on AutoInsertUpdateConversion by replacing the text.
	 */
	private static final String CONFIG = "<DBOConfig><DBStructureDescription DBStructureName='Person' AutoInsertUpdateConversion='N' SoftDelete='N' DeleteObsoleteChilds='N'>"
			+ "<Table TagTableName='Person' DBTableName='PERSON'>"
			+ "<Field TagFieldName='Id' DBFieldName='ID' DBFieldType='int' DBIsPrimaryKey='1' IsAutoField='N' IsRequired='Y'/>"
			+ "<Field TagFieldName='Name' DBFieldName='NAME' DBFieldType='char' DBFieldLength='40' DBIsPrimaryKey='N' IsAutoField='N' IsRequired='N'/>"
			+ "</Table></DBStructureDescription></DBOConfig>";

	/**
	 * The verb and structure name travel in MetaData and the objects in Data; the data is pasted
	 * in as XML and not escaped.
	 */
	private static String message(String verb, String data) {
		return "<DBO><MetaData><DBVerb>" + verb + "</DBVerb><DBStructureName>Person</DBStructureName></MetaData><Data>"
				+ data + "</Data></DBO>";
	}

	/** Inserts two business objects into a database and reads them back, run as the engine runs it (no server). */
	@Test
	void insertsAndSelectsBusinessObjects() throws Exception {
		try (Connection db = DriverManager.getConnection(URL, "sa", "")) {
			db.createStatement().execute("CREATE TABLE PERSON (ID INT PRIMARY KEY, NAME VARCHAR(40))");
			IBISPropertyHandler ph = new IBISPropertyHandler();
			ph.setProperty("Plug-inID", "1");
			ph.setProperty("driverClass", "org.h2.Driver");
			ph.setProperty("dbURL", URL);
			ph.setProperty("user", "sa");
			ph.setProperty("Password", "");
			// With config set to internal, the structure is read from the XML document property
			// set below.
			ph.setProperty("config", "internal");
			ph.setProperty("OutputConnector", true);
			ph.setProperty(new XMLDocumentProperty("internalConfigDocument", CONFIG));
			IBISPropertyHandler wf = new IBISPropertyHandler();
			wf.setProperty("ISModuleName", "DBO");

			// One message carries two Person objects, and both must be inserted.
			EngineRun.run(DBObjectConnector.class, ph, wf, message("insert",
					"<Person><Id>1</Id><Name>Ann</Name></Person><Person><Id>2</Id><Name>Bob</Name></Person>")
					.getBytes(StandardCharsets.UTF_8));
			// Read through the test's own connection, so the inserted rows must be visible outside
			// the connector's connection.
			ResultSet rs = db.createStatement().executeQuery("SELECT NAME FROM PERSON ORDER BY ID");
			assertTrue(rs.next());
			assertEquals("Ann", rs.getString(1));
			assertTrue(rs.next());
			assertEquals("Bob", rs.getString(1));

			// A select with only Id filled in returns the matching object and not the other one.
			String selected = EngineRun.run(DBObjectConnector.class, ph, wf,
					message("select", "<Person><Id>2</Id></Person>").getBytes(StandardCharsets.UTF_8)).text();
			assertTrue(selected.contains("Bob") && !selected.contains("Ann"), selected);

			// The connector does not accept merge as a verb, so this run fails.
			assertThrows(VelnonexException.class, () -> EngineRun.run(DBObjectConnector.class, ph, wf,
					message("merge", "<Person><Id>3</Id></Person>").getBytes(StandardCharsets.UTF_8)));
		}
	}

	/** With AutoInsertUpdateConversion, inserting an object whose key exists updates it instead, and that update is committed. */
	@Test
	void insertOfAnExistingObjectIsCommittedAsUpdate() throws Exception {
		String url = "jdbc:h2:mem:dbofailover;DB_CLOSE_DELAY=-1";
		try (Connection db = DriverManager.getConnection(url, "sa", "")) {
			db.createStatement().execute("CREATE TABLE PERSON (ID INT PRIMARY KEY, NAME VARCHAR(40))");
			// A row with key 1 exists before the run, so the insert below hits an existing key.
			db.createStatement().execute("INSERT INTO PERSON VALUES (1, 'Ann')");
			IBISPropertyHandler ph = new IBISPropertyHandler();
			ph.setProperty("Plug-inID", "1");
			ph.setProperty("driverClass", "org.h2.Driver");
			ph.setProperty("dbURL", url);
			ph.setProperty("user", "sa");
			ph.setProperty("Password", "");
			ph.setProperty("config", "internal");
			ph.setProperty("OutputConnector", true);
			ph.setProperty(new XMLDocumentProperty("internalConfigDocument",
					CONFIG.replace("AutoInsertUpdateConversion='N'", "AutoInsertUpdateConversion='Y'")));

			// An empty workflow handler is enough here; no ISModuleName is set.
			EngineRun.run(DBObjectConnector.class, ph, new IBISPropertyHandler(), message("insert",
					"<Person><Id>1</Id><Name>Anna</Name></Person>").getBytes(StandardCharsets.UTF_8));
			ResultSet rs = db.createStatement().executeQuery("SELECT NAME FROM PERSON WHERE ID = 1");
			assertTrue(rs.next());
			// The name changed from Ann to Anna, so the insert was carried out as an update and
			// committed.
			assertEquals("Anna", rs.getString(1));
		}
	}

	/** A field given as \null is stored as a database NULL, not as that text. */
	@Test
	void backslashNullInsertsNull() throws Exception {
		String url = "jdbc:h2:mem:dbonull;DB_CLOSE_DELAY=-1";
		try (Connection db = DriverManager.getConnection(url, "sa", "")) {
			db.createStatement().execute("CREATE TABLE PERSON (ID INT PRIMARY KEY, NAME VARCHAR(40))");
			IBISPropertyHandler ph = new IBISPropertyHandler();
			ph.setProperty("Plug-inID", "1");
			ph.setProperty("driverClass", "org.h2.Driver");
			ph.setProperty("dbURL", url);
			ph.setProperty("user", "sa");
			ph.setProperty("Password", "");
			ph.setProperty("config", "internal");
			ph.setProperty("OutputConnector", true);
			ph.setProperty(new XMLDocumentProperty("internalConfigDocument", CONFIG));

			// The Java string escapes the backslash, so the message itself holds a backslash
			// followed by null.
			EngineRun.run(DBObjectConnector.class, ph, new IBISPropertyHandler(), message("insert",
					"<Person><Id>1</Id><Name>\\null</Name></Person>").getBytes(StandardCharsets.UTF_8));
			ResultSet rs = db.createStatement().executeQuery("SELECT NAME FROM PERSON WHERE ID = 1");
			assertTrue(rs.next());
			// getString returns null for SQL NULL, which shows that the marker was not stored as
			// text.
			assertNull(rs.getString(1));
		}
	}
}
