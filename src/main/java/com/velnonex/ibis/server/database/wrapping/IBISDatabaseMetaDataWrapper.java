/*
 * Wraps a driver's DatabaseMetaData so that any SQLException it raises goes to a shared
 * SQLExceptionHandler, and the exception the handler returns is thrown in its place. Most methods
 * pass their arguments unchanged to the held driver object and return the driver's answer as is.
 * Methods whose result is a ResultSet return it inside an IBISResultSetWrapper built with the same
 * handler, so metadata rows are read through the same error path. getConnection is answered from
 * the connection given at construction, not by the driver. The two driver-version getters call the
 * driver directly, because the interface declares no SQLException for them.
 */
package com.velnonex.ibis.server.database.wrapping;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * Keeps no state of its own beyond the three references set by the constructor, and no method
 * changes them. Concurrent use therefore depends only on how the driver object and the handler
 * behave, not on anything kept here.
 */
public class IBISDatabaseMetaDataWrapper implements DatabaseMetaData {
	
	/**
	 * The driver's metadata object. Every call except getConnection reaches it, and it is final,
	 * so for the whole life of the wrapper all answers come from this one driver object.
	 */
	private final DatabaseMetaData metaData;
	/**
	 * Passed on to every IBISResultSetWrapper this class creates, so result sets and direct calls
	 * report errors through one handler instance.
	 */
	private final SQLExceptionHandler handler;
	/**
	 * Only getConnection reads this field. Nothing here reassigns it or checks it for null, so
	 * whatever reference the constructor received, including null, is what callers get back.
	 */
	private Connection connection;

	/**
	 * Stores the references without validation. A null metaData shows up only at the first
	 * forwarded call, as a NullPointerException. That is not a SQLException, so it passes by the
	 * handler and reaches the caller directly.
	 */
	public IBISDatabaseMetaDataWrapper(DatabaseMetaData metaData, Connection connection, SQLExceptionHandler handler) {
		this.metaData = metaData;
		this.connection = connection;
		this.handler = handler;
	}
	
	
	/**
	 * Shows the shape the forwarding methods share: the driver call sits alone in the try block,
	 * and only SQLException is caught. Runtime exceptions from the driver therefore escape
	 * unchanged and never reach the handler.
	 */
	@Override
	public boolean allProceduresAreCallable() throws SQLException {
		 try {
        	return metaData.allProceduresAreCallable();
        } catch (SQLException e) {
           // handle runs first and its return value is then thrown, so the caller sees the
           // handler's exception, not necessarily the driver's. If handle returned null, the throw
           // statement itself would raise a NullPointerException.
           throw this.handler.handle(e);
        }
	}

	/**
	 * Nothing is cached: two calls ask the driver twice, and the wrapper returns whatever the
	 * driver answers each time.
	 */
	@Override
	public boolean allTablesAreSelectable() throws SQLException {
		 try {
	        	return metaData.allTablesAreSelectable();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * Under JDBC the driver may return null when it cannot produce a URL. That null comes back
	 * unchanged, so callers that format or log the value must handle it.
	 */
	@Override
	public String getURL() throws SQLException {
		 try {
	        	return metaData.getURL();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * Delegates directly. The name comes from the driver's view of the session, not from anything
	 * stored in the wrapper.
	 */
	@Override
	public String getUserName() throws SQLException {
		 try {
	        	return metaData.getUserName();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * The answer describes the database as the driver reports it. It is unrelated to any read-only
	 * flag a caller may have set through the Connection returned by getConnection, since that
	 * object is never consulted.
	 */
	@Override
	public boolean isReadOnly() throws SQLException {
		 try {
	        	return metaData.isReadOnly();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * The four null-ordering queries are separate driver calls. The wrapper does not check that
	 * their answers agree, so whatever combination the driver reports is what callers see.
	 */
	@Override
	public boolean nullsAreSortedHigh() throws SQLException {
		 try {
	        	return metaData.nullsAreSortedHigh();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean nullsAreSortedLow() throws SQLException {
		 try {
	        	return metaData.nullsAreSortedLow();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean nullsAreSortedAtStart() throws SQLException {
		 try {
	        	return metaData.nullsAreSortedAtStart();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean nullsAreSortedAtEnd() throws SQLException {
		 try {
	        	return metaData.nullsAreSortedAtEnd();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * The product name and version come from the driver unchanged. Code that branches on them
	 * depends entirely on the driver's spelling, because no normalising happens here.
	 */
	@Override
	public String getDatabaseProductName() throws SQLException {
		 try {
	        	return metaData.getDatabaseProductName();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public String getDatabaseProductVersion() throws SQLException {
		 try {
	        	return metaData.getDatabaseProductVersion();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public String getDriverName() throws SQLException {
		 try {
	        	return metaData.getDriverName();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public String getDriverVersion() throws SQLException {
		 try {
	        	return metaData.getDriverVersion();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * DatabaseMetaData declares no checked exception for this getter, so there is no try block and
	 * nothing for the handler to see. An unchecked failure in the driver propagates to the caller
	 * as is.
	 */
	@Override
	public int getDriverMajorVersion() {
		return metaData.getDriverMajorVersion();
	}

	/**
	 * Paired with the major getter: for a driver at version 4.2, that call returns 4 and this one
	 * returns 2. Like its partner, it cannot route errors through the handler.
	 */
	@Override
	public int getDriverMinorVersion() {
		return metaData.getDriverMinorVersion();
	}

	/**
	 * Together with usesLocalFilePerTable, this reports the driver's storage model. Both are plain
	 * forwards with no interpretation, so callers combine the two answers themselves.
	 */
	@Override
	public boolean usesLocalFiles() throws SQLException {
		 try {
	        	return metaData.usesLocalFiles();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean usesLocalFilePerTable() throws SQLException {
		 try {
	        	return metaData.usesLocalFilePerTable();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * The identifier-case queries that follow are independent forwards. Callers deciding how to
	 * case a name before passing it to getTables or getColumns should consult these first, because
	 * the wrapper passes names on without changing their case.
	 */
	@Override
	public boolean supportsMixedCaseIdentifiers() throws SQLException {
		 try {
	        	return metaData.supportsMixedCaseIdentifiers();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean storesUpperCaseIdentifiers() throws SQLException {
		 try {
	        	return metaData.storesUpperCaseIdentifiers();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean storesLowerCaseIdentifiers() throws SQLException {
		 try {
	        	return metaData.storesLowerCaseIdentifiers();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean storesMixedCaseIdentifiers() throws SQLException {
		 try {
	        	return metaData.storesMixedCaseIdentifiers();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
		 try {
	        	return metaData.supportsMixedCaseQuotedIdentifiers();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		 try {
	        	return metaData.storesUpperCaseQuotedIdentifiers();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		 try {
	        	return metaData.storesLowerCaseQuotedIdentifiers();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		 try {
	        	return metaData.storesMixedCaseQuotedIdentifiers();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * JDBC has the driver return a single space when identifier quoting is not supported. That
	 * space is passed through, so callers building quoted names should test for it rather than
	 * wrap names in it.
	 */
	@Override
	public String getIdentifierQuoteString() throws SQLException {
		 try {
	        	return metaData.getIdentifierQuoteString();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * The driver returns the keywords as one comma-separated string, and it is returned without
	 * splitting or trimming.
	 */
	@Override
	public String getSQLKeywords() throws SQLException {
		 try {
	        	return metaData.getSQLKeywords();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * Like the other function-list getters after it, this returns one comma-separated string of
	 * function names exactly as the driver formats it. Callers split on commas themselves, and
	 * duplicates or spacing are left as they are.
	 */
	@Override
	public String getNumericFunctions() throws SQLException {
		 try {
	        	return metaData.getNumericFunctions();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public String getStringFunctions() throws SQLException {
		 try {
	        	return metaData.getStringFunctions();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public String getSystemFunctions() throws SQLException {
		 try {
	        	return metaData.getSystemFunctions();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public String getTimeDateFunctions() throws SQLException {
		 try {
	        	return metaData.getTimeDateFunctions();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * Returns the escape used in metadata search patterns. For example, if the driver returns a
	 * backslash, a caller looking up a table literally named A_B passes A\_B as the pattern to
	 * getTables, so the underscore is not treated as a wildcard.
	 */
	@Override
	public String getSearchStringEscape() throws SQLException {
		 try {
	        	return metaData.getSearchStringEscape();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public String getExtraNameCharacters() throws SQLException {
		 try {
	        	return metaData.getExtraNameCharacters();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsAlterTableWithAddColumn() throws SQLException {
		 try {
	        	return metaData.supportsAlterTableWithAddColumn();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsAlterTableWithDropColumn() throws SQLException {
		 try {
	        	return metaData.supportsAlterTableWithDropColumn();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsColumnAliasing() throws SQLException {
		 try {
	        	return metaData.supportsColumnAliasing();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * The answer tells callers whether an expression such as NULL + 1 evaluates to NULL on this
	 * database. It is passed on as the driver reports it.
	 */
	@Override
	public boolean nullPlusNonNullIsNull() throws SQLException {
		 try {
	        	return metaData.nullPlusNonNullIsNull();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsConvert() throws SQLException {
		 try {
	        	return metaData.supportsConvert();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * The arguments are java.sql.Types constants and reach the driver unchanged. For example,
	 * asking about Types.INTEGER to Types.VARCHAR asks whether CONVERT can turn an integer column
	 * into text. Unknown type codes are the driver's to judge, and any SQLException it raises goes
	 * through the handler.
	 */
	@Override
	public boolean supportsConvert(int fromType, int toType) throws SQLException {
		 try {
	        	return metaData.supportsConvert(fromType, toType);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsTableCorrelationNames() throws SQLException {
		 try {
	        	return metaData.supportsTableCorrelationNames();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsDifferentTableCorrelationNames() throws SQLException {
		 try {
	        	return metaData.supportsDifferentTableCorrelationNames();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsExpressionsInOrderBy() throws SQLException {
		 try {
	        	return metaData.supportsExpressionsInOrderBy();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsOrderByUnrelated() throws SQLException {
		 try {
	        	return metaData.supportsOrderByUnrelated();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsGroupBy() throws SQLException {
		 try {
	        	return metaData.supportsGroupBy();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsGroupByUnrelated() throws SQLException {
		 try {
	        	return metaData.supportsGroupByUnrelated();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsGroupByBeyondSelect() throws SQLException {
		 try {
	        	return metaData.supportsGroupByBeyondSelect();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsLikeEscapeClause() throws SQLException {
		 try {
	        	return metaData.supportsLikeEscapeClause();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsMultipleResultSets() throws SQLException {
		 try {
	        	return metaData.supportsMultipleResultSets();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsMultipleTransactions() throws SQLException {
		 try {
	        	return metaData.supportsMultipleTransactions();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsNonNullableColumns() throws SQLException {
		 try {
	        	return metaData.supportsNonNullableColumns();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * The grammar-level and ANSI92 queries in this stretch are independent driver calls. The
	 * wrapper does not enforce that the levels build on each other, so the answers are returned as
	 * given.
	 */
	@Override
	public boolean supportsMinimumSQLGrammar() throws SQLException {
		 try {
	        	return metaData.supportsMinimumSQLGrammar();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsCoreSQLGrammar() throws SQLException {
		 try {
	        	return metaData.supportsCoreSQLGrammar();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsExtendedSQLGrammar() throws SQLException {
		 try {
	        	return metaData.supportsExtendedSQLGrammar();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsANSI92EntryLevelSQL() throws SQLException {
		 try {
	        	return metaData.supportsANSI92EntryLevelSQL();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsANSI92IntermediateSQL() throws SQLException {
		 try {
	        	return metaData.supportsANSI92IntermediateSQL();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsANSI92FullSQL() throws SQLException {
		 try {
	        	return metaData.supportsANSI92FullSQL();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsIntegrityEnhancementFacility() throws SQLException {
		 try {
	        	return metaData.supportsIntegrityEnhancementFacility();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * The three outer-join queries are forwarded separately. A caller must combine
	 * supportsOuterJoins with supportsFullOuterJoins and supportsLimitedOuterJoins itself to work
	 * out what the driver can do.
	 */
	@Override
	public boolean supportsOuterJoins() throws SQLException {
		 try {
	        	return metaData.supportsOuterJoins();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsFullOuterJoins() throws SQLException {
		 try {
	        	return metaData.supportsFullOuterJoins();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsLimitedOuterJoins() throws SQLException {
		 try {
	        	return metaData.supportsLimitedOuterJoins();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * The vendor's preferred terms come back exactly as the driver spells them, for use in
	 * user-facing text. The wrapper translates nothing.
	 */
	@Override
	public String getSchemaTerm() throws SQLException {
		 try {
	        	return metaData.getSchemaTerm();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public String getProcedureTerm() throws SQLException {
		 try {
	        	return metaData.getProcedureTerm();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public String getCatalogTerm() throws SQLException {
		 try {
	        	return metaData.getCatalogTerm();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean isCatalogAtStart() throws SQLException {
		 try {
	        	return metaData.isCatalogAtStart();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * Together with isCatalogAtStart, this tells a caller how to join a catalog name to a table
	 * name. For example, a separator of "." with the catalog at the start gives cat.table.
	 */
	@Override
	public String getCatalogSeparator() throws SQLException {
		 try {
	        	return metaData.getCatalogSeparator();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * The schema and catalog usage flags that follow are independent forwards. A false answer
	 * tells a caller not to qualify names in that kind of statement.
	 */
	@Override
	public boolean supportsSchemasInDataManipulation() throws SQLException {
		 try {
	        	return metaData.supportsSchemasInDataManipulation();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsSchemasInProcedureCalls() throws SQLException {
		 try {
	        	return metaData.supportsSchemasInProcedureCalls();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsSchemasInTableDefinitions() throws SQLException {
		 try {
	        	return metaData.supportsSchemasInTableDefinitions();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsSchemasInIndexDefinitions() throws SQLException {
		 try {
	        	return metaData.supportsSchemasInIndexDefinitions();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
		 try {
	        	return metaData.supportsSchemasInPrivilegeDefinitions();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsCatalogsInDataManipulation() throws SQLException {
		 try {
	        	return metaData.supportsCatalogsInDataManipulation();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsCatalogsInProcedureCalls() throws SQLException {
		 try {
	        	return metaData.supportsCatalogsInProcedureCalls();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsCatalogsInTableDefinitions() throws SQLException {
		 try {
	        	return metaData.supportsCatalogsInTableDefinitions();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
		 try {
	        	return metaData.supportsCatalogsInIndexDefinitions();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
		 try {
	        	return metaData.supportsCatalogsInPrivilegeDefinitions();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsPositionedDelete() throws SQLException {
		 try {
	        	return metaData.supportsPositionedDelete();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsPositionedUpdate() throws SQLException {
		 try {
	        	return metaData.supportsPositionedUpdate();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsSelectForUpdate() throws SQLException {
		 try {
	        	return metaData.supportsSelectForUpdate();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsStoredProcedures() throws SQLException {
		 try {
	        	return metaData.supportsStoredProcedures();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsSubqueriesInComparisons() throws SQLException {
		 try {
	        	return metaData.supportsSubqueriesInComparisons();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsSubqueriesInExists() throws SQLException {
		 try {
	        	return metaData.supportsSubqueriesInExists();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsSubqueriesInIns() throws SQLException {
		 try {
	        	return metaData.supportsSubqueriesInIns();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsSubqueriesInQuantifieds() throws SQLException {
		 try {
	        	return metaData.supportsSubqueriesInQuantifieds();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsCorrelatedSubqueries() throws SQLException {
		 try {
	        	return metaData.supportsCorrelatedSubqueries();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsUnion() throws SQLException {
		 try {
	        	return metaData.supportsUnion();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsUnionAll() throws SQLException {
		 try {
	        	return metaData.supportsUnionAll();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * These four cursor and statement survival queries answer per driver. Any result set this
	 * wrapper hands out is subject to the same driver rules, because the wrapper only adds error
	 * routing.
	 */
	@Override
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
		 try {
	        	return metaData.supportsOpenCursorsAcrossCommit();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
		 try {
	        	return metaData.supportsOpenCursorsAcrossRollback();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
		 try {
	        	return metaData.supportsOpenStatementsAcrossCommit();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
		 try {
	        	return metaData.supportsOpenStatementsAcrossRollback();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * The getMax group that starts here returns the driver's limits unchanged. Under JDBC, 0 means
	 * there is no limit or it is unknown. For example, a result of 0 from getMaxColumnNameLength
	 * must not be read as "names must be empty".
	 */
	@Override
	public int getMaxBinaryLiteralLength() throws SQLException {
		 try {
	        	return metaData.getMaxBinaryLiteralLength();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public int getMaxCharLiteralLength() throws SQLException {
		 try {
	        	return metaData.getMaxCharLiteralLength();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public int getMaxColumnNameLength() throws SQLException {
		 try {
	        	return metaData.getMaxColumnNameLength();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public int getMaxColumnsInGroupBy() throws SQLException {
		 try {
	        	return metaData.getMaxColumnsInGroupBy();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public int getMaxColumnsInIndex() throws SQLException {
		 try {
	        	return metaData.getMaxColumnsInIndex();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public int getMaxColumnsInOrderBy() throws SQLException {
		 try {
	        	return metaData.getMaxColumnsInOrderBy();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public int getMaxColumnsInSelect() throws SQLException {
		 try {
	        	return metaData.getMaxColumnsInSelect();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public int getMaxColumnsInTable() throws SQLException {
		 try {
	        	return metaData.getMaxColumnsInTable();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * A value of 0 means the driver reports no fixed limit on concurrent connections, or does not
	 * know one. Nothing here counts or limits connections.
	 */
	@Override
	public int getMaxConnections() throws SQLException {
		 try {
	        	return metaData.getMaxConnections();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public int getMaxCursorNameLength() throws SQLException {
		 try {
	        	return metaData.getMaxCursorNameLength();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public int getMaxIndexLength() throws SQLException {
		 try {
	        	return metaData.getMaxIndexLength();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public int getMaxSchemaNameLength() throws SQLException {
		 try {
	        	return metaData.getMaxSchemaNameLength();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public int getMaxProcedureNameLength() throws SQLException {
		 try {
	        	return metaData.getMaxProcedureNameLength();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public int getMaxCatalogNameLength() throws SQLException {
		 try {
	        	return metaData.getMaxCatalogNameLength();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public int getMaxRowSize() throws SQLException {
		 try {
	        	return metaData.getMaxRowSize();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * Tells a caller how to read getMaxRowSize. If this is false, BLOB data is not counted in that
	 * limit.
	 */
	@Override
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
		 try {
	        	return metaData.doesMaxRowSizeIncludeBlobs();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public int getMaxStatementLength() throws SQLException {
		 try {
	        	return metaData.getMaxStatementLength();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public int getMaxStatements() throws SQLException {
		 try {
	        	return metaData.getMaxStatements();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public int getMaxTableNameLength() throws SQLException {
		 try {
	        	return metaData.getMaxTableNameLength();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public int getMaxTablesInSelect() throws SQLException {
		 try {
	        	return metaData.getMaxTablesInSelect();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public int getMaxUserNameLength() throws SQLException {
		 try {
	        	return metaData.getMaxUserNameLength();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * Returns one of the java.sql.Connection isolation constants. For example, 2 is
	 * TRANSACTION_READ_COMMITTED and 8 is TRANSACTION_SERIALIZABLE. The value describes the
	 * database default, not the level currently set on the connection.
	 */
	@Override
	public int getDefaultTransactionIsolation() throws SQLException {
		 try {
	        	return metaData.getDefaultTransactionIsolation();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsTransactions() throws SQLException {
		 try {
	        	return metaData.supportsTransactions();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * The level should be a java.sql.Connection constant such as TRANSACTION_SERIALIZABLE (8). It
	 * is passed through unchecked, so an invalid value reaches the driver, and any SQLException
	 * the driver raises for it is converted by the handler.
	 */
	@Override
	public boolean supportsTransactionIsolationLevel(int level)
			throws SQLException {
		 try {
	        	return metaData.supportsTransactionIsolationLevel(level);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsDataDefinitionAndDataManipulationTransactions()
			throws SQLException {
		 try {
	        	return metaData.supportsDataDefinitionAndDataManipulationTransactions();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsDataManipulationTransactionsOnly()
			throws SQLException {
		 try {
	        	return metaData.supportsDataManipulationTransactionsOnly();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * Whether DDL commits an open transaction is answered by the driver alone. Callers mixing
	 * schema changes with data changes must check this themselves, because the wrapper does not
	 * change commit behaviour.
	 */
	@Override
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
		 try {
	        	return metaData.dataDefinitionCausesTransactionCommit();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		 try {
	        	return metaData.dataDefinitionIgnoredInTransactions();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * This is the first method that returns a ResultSet. The driver query runs before the
	 * IBISResultSetWrapper is built, so a SQLException from the query itself is caught here. The
	 * wrapper that is returned is given the same handler for whatever happens while its rows are
	 * read.
	 */
	@Override
	public ResultSet getProcedures(String catalog, String schemaPattern,
			String procedureNamePattern) throws SQLException {
		 try {
	        	return new IBISResultSetWrapper(metaData.getProcedures(catalog, schemaPattern, procedureNamePattern), this.handler);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * The four name arguments are passed unchanged. Under JDBC, a null catalog or schema pattern
	 * means that criterion does not narrow the search, and that meaning is left to the driver.
	 */
	@Override
	public ResultSet getProcedureColumns(String catalog,
			String schemaPattern, String procedureNamePattern,
			String columnNamePattern) throws SQLException {
		 try {
	        	return new IBISResultSetWrapper(metaData.getProcedureColumns(catalog, schemaPattern, procedureNamePattern, columnNamePattern), this.handler);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * types is passed through as the same array reference. Under JDBC, null means every table
	 * type, while an array such as {"TABLE", "VIEW"} limits the rows to those kinds.
	 */
	@Override
	public ResultSet getTables(String catalog, String schemaPattern,
			String tableNamePattern, String[] types) throws SQLException {
		 try {
	        	return new IBISResultSetWrapper(metaData.getTables(catalog, schemaPattern, tableNamePattern, types), this.handler);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * This no-argument form lists every schema. The two-argument overload further down lets the
	 * driver filter by catalog and pattern instead.
	 */
	@Override
	public ResultSet getSchemas() throws SQLException {
		 try {
	        	return new IBISResultSetWrapper(metaData.getSchemas(), this.handler);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public ResultSet getCatalogs() throws SQLException {
		 try {
	        	return new IBISResultSetWrapper(metaData.getCatalogs(), this.handler);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * The table-type names returned here are the values a caller may put into the types array of
	 * getTables.
	 */
	@Override
	public ResultSet getTableTypes() throws SQLException {
		 try {
	        	return new IBISResultSetWrapper(metaData.getTableTypes(), this.handler);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * Patterns use SQL LIKE wildcards: % matches any run of characters and _ matches one
	 * character. For example, tableNamePattern "ORD%" with columnNamePattern "%" asks for every
	 * column of every table whose name starts with ORD.
	 */
	@Override
	public ResultSet getColumns(String catalog, String schemaPattern,
			String tableNamePattern, String columnNamePattern)
			throws SQLException {
		 try {
	        	return new IBISResultSetWrapper(metaData.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern), this.handler);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * Unlike getColumns, schema and table here are exact names and only the column name is a
	 * pattern, as JDBC defines this call. The wrapper passes all of them on unchanged.
	 */
	@Override
	public ResultSet getColumnPrivileges(String catalog, String schema,
			String table, String columnNamePattern) throws SQLException {
		 try {
	        	return new IBISResultSetWrapper(metaData.getColumnPrivileges(catalog, schema, table, columnNamePattern), this.handler);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public ResultSet getTablePrivileges(String catalog, String schemaPattern,
			String tableNamePattern) throws SQLException {
		 try {
	        	return new IBISResultSetWrapper(metaData.getTablePrivileges(catalog, schemaPattern, tableNamePattern), this.handler);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * scope is one of the DatabaseMetaData bestRow constants: 0 (temporary), 1 (transaction) or 2
	 * (session). nullable controls whether nullable columns may be part of the answer. Both values
	 * are passed on without checking.
	 */
	@Override
	public ResultSet getBestRowIdentifier(String catalog, String schema,
			String table, int scope, boolean nullable) throws SQLException {
		 try {
	        	return new IBISResultSetWrapper(metaData.getBestRowIdentifier(catalog, schema, table, scope, nullable), this.handler);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public ResultSet getVersionColumns(String catalog, String schema,
			String table) throws SQLException {
		 try {
	        	return new IBISResultSetWrapper(metaData.getVersionColumns(catalog, schema, table), this.handler);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * table is an exact name, not a pattern, so a wildcard in it gets whatever literal treatment
	 * the driver applies.
	 */
	@Override
	public ResultSet getPrimaryKeys(String catalog, String schema, String table)
			throws SQLException {
		 try {
	        	return new IBISResultSetWrapper(metaData.getPrimaryKeys(catalog, schema, table), this.handler);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * Imported keys are the foreign keys of the named table, and exported keys are the foreign
	 * keys in other tables that point at it. Both queries run on the driver, with results wrapped
	 * as usual.
	 */
	@Override
	public ResultSet getImportedKeys(String catalog, String schema, String table)
			throws SQLException {
		 try {
	        	return new IBISResultSetWrapper(metaData.getImportedKeys(catalog, schema, table), this.handler);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public ResultSet getExportedKeys(String catalog, String schema, String table)
			throws SQLException {
		 try {
	        	return new IBISResultSetWrapper(metaData.getExportedKeys(catalog, schema, table), this.handler);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * The parent arguments name the table whose primary or unique key is referenced, and the
	 * foreign arguments name the table that holds the referencing columns. For example,
	 * parentTable ORDERS with foreignTable ORDER_LINES lists the key columns linking those two
	 * tables.
	 */
	@Override
	public ResultSet getCrossReference(String parentCatalog,
			String parentSchema, String parentTable, String foreignCatalog,
			String foreignSchema, String foreignTable) throws SQLException {
		 try {
	        	return new IBISResultSetWrapper(metaData.getCrossReference(parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable), this.handler);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * Lists the SQL types the database supports, one row per type. Like every metadata result
	 * here, the caller must close the returned wrapper.
	 */
	@Override
	public ResultSet getTypeInfo() throws SQLException {
		 try {
	        	return new IBISResultSetWrapper(metaData.getTypeInfo(), this.handler);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * unique true limits the rows to unique indexes. approximate true lets the driver answer from
	 * cached statistics instead of exact values. Both flags are passed through unchanged.
	 */
	@Override
	public ResultSet getIndexInfo(String catalog, String schema, String table,
			boolean unique, boolean approximate) throws SQLException {
		 try {
	        	return new IBISResultSetWrapper(metaData.getIndexInfo(catalog, schema, table, unique, approximate), this.handler);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * type is a ResultSet type constant. For example, 1004 (TYPE_SCROLL_INSENSITIVE) asks whether
	 * scrollable results that ignore changes made by others are available.
	 */
	@Override
	public boolean supportsResultSetType(int type) throws SQLException {
		 try {
	        	return metaData.supportsResultSetType(type);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * Asks about a pair of constants together. For example, (1003, 1007) means TYPE_FORWARD_ONLY
	 * with CONCUR_READ_ONLY. A driver may support each value on its own but not the pair, which is
	 * why this is a separate call.
	 */
	@Override
	public boolean supportsResultSetConcurrency(int type, int concurrency)
			throws SQLException {
		 try {
	        	return metaData.supportsResultSetConcurrency(type,concurrency);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * The visibility and detection queries that follow each take a ResultSet type constant. They
	 * answer whether changes made through, or outside, a result set of that type show up in it.
	 * All are plain forwards.
	 */
	@Override
	public boolean ownUpdatesAreVisible(int type) throws SQLException {
		 try {
	        	return metaData.ownUpdatesAreVisible(type);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean ownDeletesAreVisible(int type) throws SQLException {
		 try {
	        	return metaData.ownDeletesAreVisible(type);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean ownInsertsAreVisible(int type) throws SQLException {
		 try {
	        	return metaData.ownInsertsAreVisible(type);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean othersUpdatesAreVisible(int type) throws SQLException {
		 try {
	        	return metaData.othersUpdatesAreVisible(type);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean othersDeletesAreVisible(int type) throws SQLException {
		 try {
	        	return metaData.othersDeletesAreVisible(type);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean othersInsertsAreVisible(int type) throws SQLException {
		 try {
	        	return metaData.othersInsertsAreVisible(type);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean updatesAreDetected(int type) throws SQLException {
		 try {
	        	return metaData.updatesAreDetected(type);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean deletesAreDetected(int type) throws SQLException {
		 try {
	        	return metaData.deletesAreDetected(type);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean insertsAreDetected(int type) throws SQLException {
		 try {
	        	return metaData.insertsAreDetected(type);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsBatchUpdates() throws SQLException {
		 try {
	        	return metaData.supportsBatchUpdates();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * types holds java.sql.Types codes such as Types.STRUCT or Types.DISTINCT. Under JDBC, null
	 * means every user-defined type. The array reference is passed to the driver as is.
	 */
	@Override
	public ResultSet getUDTs(String catalog, String schemaPattern,
			String typeNamePattern, int[] types) throws SQLException {
		 try {
	        	return new IBISResultSetWrapper(metaData.getUDTs(catalog, schemaPattern, typeNamePattern, types), this.handler);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * Returns the reference the constructor stored and never calls the driver, so no SQLException
	 * can arise and the handler is not involved. Callers get back the connection chosen at
	 * construction, even if the driver's own getConnection would return another object.
	 */
	@Override
	public Connection getConnection() throws SQLException {
		return this.connection;
	}

	@Override
	public boolean supportsSavepoints() throws SQLException {
		 try {
	        	return metaData.supportsSavepoints();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsNamedParameters() throws SQLException {
		 try {
	        	return metaData.supportsNamedParameters();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsMultipleOpenResults() throws SQLException {
		 try {
	        	return metaData.supportsMultipleOpenResults();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsGetGeneratedKeys() throws SQLException {
		 try {
	        	return metaData.supportsGetGeneratedKeys();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * The type hierarchy queries, this one and getSuperTables, return at most the direct parent of
	 * each match. The wrapper does not walk further up the hierarchy.
	 */
	@Override
	public ResultSet getSuperTypes(String catalog, String schemaPattern,
			String typeNamePattern) throws SQLException {
		 try {
	        	return new IBISResultSetWrapper(metaData.getSuperTypes(catalog, schemaPattern, typeNamePattern), this.handler);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public ResultSet getSuperTables(String catalog, String schemaPattern,
			String tableNamePattern) throws SQLException {
		 try {
	        	return new IBISResultSetWrapper(metaData.getSuperTables(catalog, schemaPattern, tableNamePattern), this.handler);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public ResultSet getAttributes(String catalog, String schemaPattern,
			String typeNamePattern, String attributeNamePattern)
			throws SQLException {
		 try {
	        	return new IBISResultSetWrapper(metaData.getAttributes(catalog, schemaPattern, typeNamePattern, attributeNamePattern), this.handler);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * holdability is 1 (HOLD_CURSORS_OVER_COMMIT) or 2 (CLOSE_CURSORS_AT_COMMIT). The wrapper does
	 * not check it, so the driver decides what to do with any other value.
	 */
	@Override
	public boolean supportsResultSetHoldability(int holdability)
			throws SQLException {
		 try {
	        	return metaData.supportsResultSetHoldability(holdability);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * Reports the database default holdability, one of the two constants above. Result sets
	 * wrapped by this class are not adjusted to match it.
	 */
	@Override
	public int getResultSetHoldability() throws SQLException {
		 try {
	        	return metaData.getResultSetHoldability();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public int getDatabaseMajorVersion() throws SQLException {
		 try {
	        	return metaData.getDatabaseMajorVersion();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public int getDatabaseMinorVersion() throws SQLException {
		 try {
	        	return metaData.getDatabaseMinorVersion();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * The JDBC version pair belongs to the driver, for example 4 and 2. Unlike the driver-version
	 * getters, these calls declare SQLException and so go through the handler.
	 */
	@Override
	public int getJDBCMajorVersion() throws SQLException {
		 try {
	        	return metaData.getJDBCMajorVersion();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public int getJDBCMinorVersion() throws SQLException {
		 try {
	        	return metaData.getJDBCMinorVersion();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * Returns DatabaseMetaData.sqlStateXOpen (1) or sqlStateSQL (2). This tells a handler or
	 * caller which convention the SQLSTATE strings in driver exceptions follow.
	 */
	@Override
	public int getSQLStateType() throws SQLException {
		 try {
	        	return metaData.getSQLStateType();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean locatorsUpdateCopy() throws SQLException {
		 try {
	        	return metaData.locatorsUpdateCopy();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsStatementPooling() throws SQLException {
		 try {
	        	return metaData.supportsStatementPooling();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * The RowIdLifetime enum value comes back from the driver as is. Only ResultSet values are
	 * wrapped, so no wrapping applies here.
	 */
	@Override
	public RowIdLifetime getRowIdLifetime() throws SQLException {
		 try {
	        	return metaData.getRowIdLifetime();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * Unlike the no-argument getSchemas, this overload lets the driver filter by catalog and
	 * schema pattern, with null meaning no filter under JDBC. The result is wrapped the same way.
	 */
	@Override
	public ResultSet getSchemas(String catalog, String schemaPattern)
			throws SQLException {
		 try {
	        	return new IBISResultSetWrapper(metaData.getSchemas(catalog, schemaPattern), this.handler);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
		 try {
	        	return metaData.supportsStoredFunctionsUsingCallSyntax();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
		 try {
	        	return metaData.autoCommitFailureClosesAllResultSets();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * Lists the client info properties the driver supports, wrapped like the other metadata
	 * results.
	 */
	@Override
	public ResultSet getClientInfoProperties() throws SQLException {
		 try {
	        	return new IBISResultSetWrapper(metaData.getClientInfoProperties(), this.handler);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	@Override
	public ResultSet getFunctions(String catalog, String schemaPattern,
			String functionNamePattern) throws SQLException {
		 try {
	        	return new IBISResultSetWrapper(metaData.getFunctions(catalog, schemaPattern, functionNamePattern), this.handler);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * Function parameter and result-column metadata, wrapped like getProcedureColumns but for
	 * stored functions. The patterns follow the same LIKE rules as getColumns.
	 */
	@Override
	public ResultSet getFunctionColumns(String catalog, String schemaPattern,
			String functionNamePattern, String columnNamePattern)
			throws SQLException {
		try {
	        	return new IBISResultSetWrapper(metaData.getFunctionColumns(catalog, schemaPattern, functionNamePattern, columnNamePattern), this.handler);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * Pseudo-columns are hidden columns the driver exposes, and they do not appear in getColumns.
	 * The query and its wrapping follow the same path as the other result-set methods.
	 */
	@Override
	public ResultSet getPseudoColumns(String catalog, String schemaPattern,
			String tableNamePattern, String columnNamePattern)
			throws SQLException {
		 try {
	        	return new IBISResultSetWrapper(metaData.getPseudoColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern), this.handler);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * If this returns true, generated keys come back from a statement even when the caller names
	 * key columns the driver treats specially. The answer is the driver's and is not checked here.
	 */
	@Override
	public boolean generatedKeyAlwaysReturned() throws SQLException {
		 try {
	        	return metaData.generatedKeyAlwaysReturned();
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * Matched only against the driver object, never against this wrapper. Unwrapping to the
	 * driver's own class therefore works, while asking for IBISDatabaseMetaDataWrapper is decided
	 * by the driver, and any SQLException it raises passes through the handler.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		 try {
	        	return metaData.unwrap(iface);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

	/**
	 * Like unwrap, this asks only the driver object, so the answer says nothing about whether this
	 * wrapper itself implements iface.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		 try {
	        	return metaData.isWrapperFor(iface);
	        } catch (SQLException e) {
	           throw this.handler.handle(e);
	        }
	}

}
