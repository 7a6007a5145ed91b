/*
 * Reads SAP function-module metadata over one JCo connection and turns it into RfcFunction
 * objects. search calls RFC_FUNCTION_SEARCH with name and group patterns and wraps each result row
 * as an unfilled RfcFunction. introspect clears a function and calls RFC_GET_FUNCTION_INTERFACE.
 * It then passes each PARAMS row to processParameter, which sorts the row into the function's
 * import, export, structure, table or exception collections. For structured types,
 * processStructureOrTable calls RFC_GET_NAMETAB, interprets the header through the nested header
 * class, and recurses into nested tables and structures. Functions found by search supply the name
 * and language that introspect needs.
 */
package com.velnonex.ibis.plugins.sap.base;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

/**
 * The introspector connects to the SAP BAPI and retrieves information about
 * given function modules. An introspection means to extract all the parameters from
 * a function module and provide it for a rfc function instance. <code>{@link #introspect(RfcFunction)}</code>
 *
 * In order to query for available SAP functions use the search method. <code>{@link #search(String, String, String)}</code>
 */
public class RfcFunctionIntrospector {

    private static final IBISTracer Tracer = IBISTracer
        .getTracer(RfcFunctionIntrospector.class);

    /**
     * The single connection used for every remote call made here; it is set once by the
     * constructor.
     */
    private JCoBAPIConnection bapiConnection = null;

    public RfcFunctionIntrospector ( JCoBAPIConnection jCoBase) {
        this.bapiConnection = jCoBase;
    }

    /**
     * This method searches for available sap functions based on the provided parameters.
     *
     * @param functionName the function name pattern, may be null
     * @param groupName the function group pattern, may be null
     * @param language the language of the short descriptions
     * @return the found functions, or null if neither a function nor a group name is given
     * @throws VelnonexException
     * @throws JCoException
     */
    public RfcFunctionCollection search ( final String functionName, final String groupName, final String language ) throws VelnonexException, JCoException {

        // Returned both on success and when SAP reports that no function was found. The only null
        // result is when both patterns are empty.
        RfcFunctionCollection rfcFunctions = new RfcFunctionCollection ();

        String funcName = functionName;
        // A null pattern is treated as empty, so the checks below only need to compare against "".
        if ( funcName == null ) funcName = "";
        String grpName = groupName;
        if ( grpName == null ) grpName = "";

        // Both patterns empty yields null rather than an empty collection, so callers must tell
        // the two apart.
        if ( funcName.equals ( "" ) && grpName.equals ( "" ) ) {
            return null;
        }
        //if we only got a group name the functionName will default to *
        //so all the functions from the group are returned.
        if ( funcName.equals( "" ) && ! grpName.equals ( "" ) ) {
            funcName = "*";
        }

        //if we only got a functionname the groupName will default to *
        if ( ! funcName.equals ( "" ) && grpName.equals ( "" ) ) {
            grpName = "*";
        }

        // Created outside the try, so a JCoException from createFunction reaches the caller
        // unwrapped. Failures inside the try come back wrapped in VelnonexException.
        JCoFunction functionSearch = this.bapiConnection.createFunction ("RFC_FUNCTION_SEARCH");
        try {

            // Patterns are sent upper-cased. For example, groupName "sd_x" with a null
            // functionName is sent as FUNCNAME "*" and GROUPNAME "SD_X".
            functionSearch.getImportParameterList().setValue("FUNCNAME",  funcName.toUpperCase() );
            functionSearch.getImportParameterList().setValue("GROUPNAME", grpName.toUpperCase() );
            // A null language throws NullPointerException here, which the generic catch below
            // wraps into VelnonexException.
            functionSearch.getImportParameterList().setValue("LANGUAGE",  language.toUpperCase() );
            bapiConnection.execute( functionSearch );

            JCoTable resultTable = functionSearch.getTableParameterList().getTable( "FUNCTIONS" );
            // Needed because the do-while below reads the current row before testing nextRow; an
            // empty table returns the empty collection instead of being read.
            if ( resultTable.getNumRows() <= 0 ) {
                 return rfcFunctions;
            }
           do {
                // The caller's language is stored on every result, and introspect later sends it
                // with the interface request.
                final RfcFunction rfcFunction = new RfcFunction ( resultTable.getString ( "FUNCNAME" ), resultTable.getString ( "GROUPNAME" ), resultTable.getString ( "STEXT" ), language );
                // Keyed by the returned name, so a later row whose name matches an earlier one in
                // any case is silently dropped by add.
                rfcFunctions.add ( rfcFunction, rfcFunction.getName () );
           } while ( resultTable.nextRow() );
        } catch ( AbapException ex ) {
            // The NO_FUNCTION_FOUND key means an empty result, not an error. Any other ABAP
            // exception is wrapped with its message.
            if ( ex.getKey ().equalsIgnoreCase( "NO_FUNCTION_FOUND" ) ) {
                return rfcFunctions;
            }
            throw new VelnonexException ( ex.getLocalizedMessage(), ex );
        } catch ( JCoException ex ) {
            throw new VelnonexException ( ex.getLocalizedMessage(), ex );
        } catch ( Exception ex ) {
            throw new VelnonexException ( ex.getLocalizedMessage(), ex );
        }
        return rfcFunctions;

    }

    /**
     * This method parses the passed function module and fills the rfc function object.
     * This method is the access method for introspector instances. Function is to start
     * the introspection calls.
     *
     * @param rfcFunction The rfc function object.
     *
     * @throws VelnonexException
     * @throws JCoException
     */
    public void introspect ( RfcFunction rfcFunction ) throws VelnonexException, JCoException {
        // Rejects null here, so callers get a clear message before any remote call is made.
        if ( rfcFunction == null ) {
            throw new VelnonexException ( "No function object given to process." );
        }
        initRfcFunction ( rfcFunction );
    }

    
    /**
     * Initialize the parameters of a sap function from its function interface.
     *
     * @param rfcFunction the function to fill
     * @throws VelnonexException
     * @throws JCoException
     */
    private void initRfcFunction ( RfcFunction rfcFunction ) throws VelnonexException, JCoException {

        if ( rfcFunction == null ) {
            throw new VelnonexException ( "RfcFunction is null for initializing." );
        }
        // Cleared before the remote call, so a repeated introspection replaces the parameters. If
        // the call fails, the function is left cleared or only partly filled.
        rfcFunction.clear ();


        try {
            final JCoFunction function = this.bapiConnection.createFunction ( "RFC_GET_FUNCTION_INTERFACE" );
            // Name and language are sent exactly as stored and are not upper-cased, unlike in
            // search.
            function.getImportParameterList ().setValue ( "FUNCNAME", rfcFunction.getName () );
            function.getImportParameterList ().setValue ( "LANGUAGE", rfcFunction.getLanguage () );

            bapiConnection.execute ( function );
            JCoTable paramsTable = function.getTableParameterList ().getTable ( "PARAMS" );

            // A function without parameter rows stays empty after the clear above.
            if ( paramsTable.getNumRows () <= 0 ) {
                return;
            }
            do {
                // processParameter handles failures of its own nametab lookups, so one unreadable
                // structure does not stop the remaining rows from being filed.
                processParameter ( paramsTable, rfcFunction );
            } while ( paramsTable.nextRow () );

        } catch ( AbapException ex ) {
            // Only ABAP exceptions are translated here, each known key into its own message. Other
            // JCoExceptions propagate as declared.
            if ( ex.getKey ().equalsIgnoreCase ( "FU_NOT_FOUND" ) ) {
                throw new VelnonexException ( "Function module not available", ex );
            } else if ( ex.getKey ().equalsIgnoreCase ( "NAMETAB_FAULT" ) ) {
                throw new VelnonexException ( "Error in opening/editing the NAMETAB", ex );
            } else {
                throw new VelnonexException ( "UNKNOWN Exception", ex );
            }
        }
    }

    /**
     * Reads one row of the PARAMS table, copies its columns into a new parameter, and files it by
     * its PARAMCLASS code: I, E, C, T or X. EXID decides whether the row is scalar or needs a
     * nametab lookup.
     */
    private void processParameter ( JCoTable row, RfcFunction rfcFunction ) {
        final RfcFunctionParameter functionParameter = new RfcFunctionParameter ();

        if (Tracer.isDebugEnabled() ) {
            Tracer.debug ( "processParameter - JCoTable - " + row );
        }

        final String paramType = row.getString ( "PARAMCLASS" );
        final String paramName = row.getString ( "PARAMETER" );
        final String tableName = row.getString ( "TABNAME" );
        final String fieldName = row.getString ( "FIELDNAME" );
        final String dataType = row.getString ( "EXID" );
        final int offset = row.getInt ( "OFFSET" );
        final int internalLength = row.getInt ( "INTLENGTH" );
        final int decimals = row.getInt ( "DECIMALS" );
        final String defaultValue = row.getString ( "DEFAULT" );
        final String paramText = row.getString ( "PARAMTEXT" );

        // Export rows ("E") skip the OPTIONAL column and are always optional. For other rows, a
        // missing OPTIONAL column raises JCoRuntimeException and defaults to "M". Only "X" means
        // optional, so "X" gives true, while "" or the default "M" gives false.
        String optional = null;
        if ( !paramType.equals ( "E" ) ) {
            try {
                optional = row.getString ( "OPTIONAL" );
            } catch ( JCoRuntimeException e ) {
                optional = "M";
            }
        }
        functionParameter.setName ( paramName );
        functionParameter.setTableName ( tableName );
        functionParameter.setFieldName ( fieldName );

        if ( paramType.equals ( "E" ) ) {
            functionParameter.setIsOptional ( true );
        } else {
            functionParameter.setIsOptional ( optional.equals ( "X" ) );
        }
        functionParameter.setDescription ( paramText );
        functionParameter.setDecimals ( decimals );
        functionParameter.setDefaultValue ( defaultValue );
        functionParameter.setInternalLength ( internalLength );
        functionParameter.setDataType ( dataType );
        functionParameter.setOffset ( offset );

        //mark the parameter direction
        if ( paramType.equals ( "I" ) ) {
            functionParameter.setIsImport ( true );
        } else if ( paramType.equals ( "E" ) ) {
            functionParameter.setIsExport ( true );
        } else if ( paramType.equals ( "C" ) ) {
            functionParameter.setIsChanging ( true );
        }

        // An empty EXID or one of the three listed codes sends the row through the nametab lookup.
        // Any other EXID is treated as a scalar field and filed only by direction.
        if ( dataType.equals ( "" ) || dataType.equals ( "u" ) || dataType.equals ( "v" ) || dataType.equals ( "h" ) ) {

            // Rows of class X become entries in the exception table only, with PARAMTEXT as
            // description, and are not kept as parameters.
            if ( paramType.equals ( "X" ) ) {
                // Exception
                if (Tracer.isDebugEnabled() ) {
                    Tracer.debug ( "processParameter - addException - " + paramName );
                }
                rfcFunction.addException ( paramName, paramText );
            } else {
                try {
                    // Runs first because the lookup may rewrite the data type, so the 112 and 113
                    // tests below see the resolved type.
                    processStructureOrTable ( functionParameter );

                    // 112: structure, 113: table
                    if ( functionParameter.getDataType () == 112 ) {
                        if (Tracer.isDebugEnabled() ) {
                            Tracer.debug ( "processParameter - addStructure - " + paramName );
                        }
                        rfcFunction.addStructure ( functionParameter, paramName );
                    } else if ( functionParameter.getDataType () == 113 ) {
                        if (Tracer.isDebugEnabled() ) {
                            Tracer.debug ( "processParameter - addTable- " + paramName );
                        }
                        rfcFunction.addTable ( functionParameter, paramName );
                    }

                    // Besides the structure or table collection, import and export rows are also
                    // filed by direction, so the same object can sit in two collections. Changing
                    // rows are in neither the import nor the export collection.
                    if ( functionParameter.isImport () ) {
                        if (Tracer.isDebugEnabled() ) {
                            Tracer.debug ( "processParameter - addImport 2 - " + paramName );
                        }
                        rfcFunction.addImportParameter ( functionParameter, paramName );
                    } else if ( functionParameter.isExport () ) {
                        if (Tracer.isDebugEnabled() ) {
                            Tracer.debug ( "processParameter - addExport 2 - " + paramName );
                        }
                        rfcFunction.addExportParameter ( functionParameter, paramName );
                    }
                    else if ( ! functionParameter.isExport () &&
                              ! functionParameter.isImport () &&
                              paramType.equals ( "T" ) )
                    {
                        if (Tracer.isDebugEnabled() ) {
                            Tracer.debug ( "processParameter - addTable 2 - " + paramName );
                        }
                        rfcFunction.addTable ( functionParameter, paramName );
                    }
                } catch (Exception e) {
                    Tracer.error ( "Can not JCO parameter", e );
                }
            }
        } else {
            if ( paramType.equals ( "I" ) ) {
                if (Tracer.isDebugEnabled() ) {
                    Tracer.debug ( "processParameter - addImport - " + paramName );
                }
                rfcFunction.addImportParameter ( functionParameter, paramName );
            } else {
                if (Tracer.isDebugEnabled() ) {
                    Tracer.debug ( "processParameter - addExport - " + paramName );
                }
                rfcFunction.addExportParameter ( functionParameter, paramName );
            }
        }
    }

    /**
     * Resolves the dictionary layout named by the parameter's TABNAME with RFC_GET_NAMETAB and
     * attaches its top-level fields to the parameter as children. Nested tables and structures are
     * resolved by calling itself on each child. The parameter object passed in is modified in
     * place.
     */
    private void processStructureOrTable ( RfcFunctionParameter structure ) throws VelnonexException, JCoException {

        try {
            final JCoFunction function = bapiConnection.createFunction ( "RFC_GET_NAMETAB" );
            function.getImportParameterList ().setValue ( "TABNAME", structure.getTableName () );
            bapiConnection.execute ( function );

            JCoParameterList export = function.getExportParameterList ();
            RFC_GET_NAMETAB_HEADER header = new RFC_GET_NAMETAB_HEADER( export );
            // For a table-type header, the reference name replaces TABNAME and the lookup repeats
            // on the same object, so afterwards tableName holds the referenced name rather than
            // the original one.
            if ( header.isTableType () ) {
                structure.setTableName ( header.getReferenceName () );
                processStructureOrTable ( structure );
            } else {

                // Only a data type of 109 is rewritten: to "h" when the header marks a table,
                // otherwise to "u". All other types are kept.
                if ( structure.getDataType () == 109 ) {
                    if ( header.isTable () ) {
                        structure.setDataType ( "h" );
                    } else {
                        structure.setDataType ( "u" );
                    }
                }
                JCoParameterList parameterList = function.getTableParameterList ();
                JCoTable fieldsTable = parameterList.getTable ( "NAMETAB" );
                RfcFunctionParameter childParameter = null;

                // i counts rows while nextRow moves the cursor in step, so the loop reads exactly
                // getNumRows rows.
                for ( int i = 0; i < fieldsTable.getNumRows (); i++, fieldsTable.nextRow () ) {
                    int depth = fieldsTable.getInt ( "DEPTH" );
                    // Only top-level rows (DEPTH 0) become children. Deeper components are picked
                    // up by the recursive call on the child instead.
                    if (depth == 0) {
                        String fieldName = fieldsTable.getString( "FIELDNAME" );
                        String rollName = fieldsTable.getString( "ROLLNAME" );
                        int offset = fieldsTable.getInt( "OFFSET" );
                        int dbLen = fieldsTable.getInt( "DBLENGTH" );
                        int decimals = fieldsTable.getInt( "DECIMALS" );
                        String dType = fieldsTable.getString( "DTYP" );
                        String strType = fieldsTable.getString( "EXID" );

                        childParameter = new RfcFunctionParameter();
                        childParameter.setName( fieldName );
                        childParameter.setInternalLength( dbLen );
                        childParameter.setDecimals( decimals );
                        childParameter.setDataType( strType );
                        childParameter.setOffset( offset );
                        // ROLLNAME is stored as the child's table name because the recursive
                        // lookup below uses that name as its TABNAME.
                        childParameter.setTableName( rollName );
                        childParameter.setDataTypeAsString( dType );
                        // Nested tables and structures are resolved before being added to the
                        // parent's table or structure collection. Every top-level child is then
                        // also added as a structure parameter, so nested ones appear in two of the
                        // parent's collections.
                        if ( childParameter.getDataType () == 113 ) {
                            processStructureOrTable( childParameter );
                            structure.addTable( childParameter, childParameter.getName() );
                        } else if ( childParameter.getDataType() == 112) {
                            processStructureOrTable( childParameter );
                            structure.addStructure( childParameter, childParameter.getName() );
                        }
                        structure.addStructureParameter( childParameter, childParameter.getName() );
                    }
                }

             /* changing */
                JCoParameterList changingParameterList = function.getChangingParameterList();
                // When a changing list is present, its NAMETAB rows are handled exactly like the
                // fields above and go into the same parent collections; they are not marked
                // changing.
                if (changingParameterList != null) {
                    JCoTable chFieldsTable = changingParameterList.getTable ( "NAMETAB" );
                    for ( int i = 0; i < chFieldsTable.getNumRows (); i++, chFieldsTable.nextRow () ) {
                        int depth = chFieldsTable.getInt ( "DEPTH" );
                        if (depth == 0) {
                            String fieldName = chFieldsTable.getString( "FIELDNAME" );
                            String rollName = chFieldsTable.getString( "ROLLNAME" );
                            int offset = chFieldsTable.getInt( "OFFSET" );
                            int dbLen = chFieldsTable.getInt( "DBLENGTH" );
                            int decimals = chFieldsTable.getInt( "DECIMALS" );
                            String dType = chFieldsTable.getString( "DTYP" );
                            String strType = chFieldsTable.getString( "EXID" );

                            childParameter = new RfcFunctionParameter();
                            childParameter.setName( fieldName );
                            childParameter.setInternalLength( dbLen );
                            childParameter.setDecimals( decimals );
                            childParameter.setDataType( strType );
                            childParameter.setOffset( offset );
                            childParameter.setTableName( rollName );
                            childParameter.setDataTypeAsString( dType );
                            if ( childParameter.getDataType () == 113 ) {
                                processStructureOrTable( childParameter );
                                structure.addTable( childParameter, childParameter.getName() );
                            } else if ( childParameter.getDataType() == 112) {
                                processStructureOrTable( childParameter );
                                structure.addStructure( childParameter, childParameter.getName() );
                            }
                            structure.addStructureParameter( childParameter, childParameter.getName() );
                        }
                    }
                }
            }


        } catch ( AbapException ex ) {
            // TABLE_NOT_ACTIVE gets a message naming the table, which after a table-type redirect
            // is the referenced name. Other ABAP exceptions get a generic message, and other
            // JCoExceptions propagate unwrapped.
            if ( ex.getKey ().equalsIgnoreCase ( "TABLE_NOT_ACTIVE" ) ) {
                throw new VelnonexException ( "Table does not exist: " + structure.getTableName(), ex );
            } else {
                throw new VelnonexException ( "Unknown Exception", ex );
            }
        }
    }


    /**
     * Wraps the HEADER structure of the RFC_GET_NAMETAB export list and classifies the looked-up
     * name by its TABFORM and TABTYPE pair.
     */
    protected static class RFC_GET_NAMETAB_HEADER {
            private String tableName = null;

            private String refName = null;
            private String tabType = null;
            private String tabForm = null;

            /**
             * Stays true unless parsing failed. When false, every getter returns "" and every
             * predicate returns false, so a missing HEADER makes processStructureOrTable read the
             * fields directly instead of following a reference.
             */
            boolean intDone = true;

            public RFC_GET_NAMETAB_HEADER ( JCoParameterList exportParam ) {
                init ( exportParam );
            }

            private void init ( JCoParameterList exportParam ) {

                // Three paths clear the flag: a null export list, a null HEADER structure, or any
                // exception while reading it. The last is also logged.
                if ( exportParam != null ) {
                    try {
                        JCoStructure headerStr = exportParam.getStructure( "HEADER" );
                        if (headerStr != null) {
                            this.tableName = headerStr.getString("TABNAME");
                            this.refName = headerStr.getString("REFNAME");
                            this.tabType = headerStr.getString("TABTYPE");
                            this.tabForm = headerStr.getString("TABFORM");
                        } else {
                            intDone = false;
                        }
                    } catch (Exception e) {
                        Tracer.error("Can not parse header structure!", e);
                        intDone = false;        
                    }
                }
                else {
                  intDone = false;
                }
            }

            public String getTableName () {
                return intDone ? this.tableName : "";
            }

            public String getReferenceName () {
                return (intDone ? this.refName : "");
            }

            public String getType () {
                return (intDone ? this.tabType : "");
            }

            public String getForm () {
                return (intDone ? this.tabForm : "");
            }

            /**
             * The predicates compare form first, then type: T/T is a table, J/L a table type, J/J
             * a structure, and J/E a data type. Any other pair makes all four return false.
             */
            public boolean isTable () {
                return ( ( getForm ().equals ( "T" ) && getType ().equals( "T" ) ) ? true : false );
            }

            public boolean isTableType () {
                return ( ( getForm ().equals ( "J" ) && getType ().equals( "L" ) ) ? true : false );
            }

            public boolean isStructure () {
                return ( ( getForm ().equals ( "J" ) && getType ().equals( "J" ) ) ? true : false );
            }

            public boolean isDataType () {
                return ( ( getForm ().equals ( "J" ) && getType ().equals ( "E" ) ? true : false ) );
            }
        }
}
