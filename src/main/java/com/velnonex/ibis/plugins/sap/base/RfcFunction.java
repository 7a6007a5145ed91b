/*
 * Holds the metadata of one SAP remote-callable function: a fixed name, group, short description
 * and language, plus separate collections of import, export, structure and table parameters and a
 * table of named exceptions. Each collection is created on its first add and dropped again by
 * clear. Until something has been added, lookups and iterators return null and sizes return 0.
 * Every name used as a key is upper-cased both on add and on lookup, so a lookup for "matnr" finds
 * a parameter added as "MATNR". The introspector fills an instance, and toString prints only the
 * parameter collections that hold entries.
 */
package com.velnonex.ibis.plugins.sap.base;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class RfcFunction {

    private final String name;
    private final String group;
    private final String shortDescription;
    private final String language;

    /**
     * These four collections stay null until the matching add method runs, and become null again
     * after clear, so every accessor below checks for null first.
     */
    private RfcFunctionParameterCollection importParameterCollection = null;
    private RfcFunctionParameterCollection exportParameterCollection = null;
    private RfcFunctionParameterCollection structureCollection = null;
    private RfcFunctionParameterCollection tableCollection = null;
    /**
     * Keyed by upper-cased exception name. Hashtable.put replaces an earlier entry with the same
     * key, so at most one exception per name is kept.
     */
    private Hashtable<String, RfcFunctionException> exceptionsCollection = null;


    public RfcFunction ( String name, String group, String shortDescription, String language ) {
        this.name = name;
        this.group = group;
        this.shortDescription = shortDescription;
        this.language = language;
    }

    /**
     * The pipes around each value make leading and trailing blanks visible. A collection section
     * is skipped when it is null or empty. Exceptions are never printed.
     */
    public String toString() {
        String str = "Rfc function name: |" + this.name + "|\n";
        str += " group: |" + this.group + "| language |" + this.language + "|\n";
        str += " description: |" + this.shortDescription + "|\n";

        if ( this.importParameterCollection != null && importParameterCollection.size() > 0 ) {
            str += " Funktion Import Parameter Collection ("+ importParameterCollection.size() +"): \n";
            str += importParameterCollection.toString ();
        }

        if ( this.exportParameterCollection != null && exportParameterCollection.size() > 0  ) {
            str += " Funktion Export Parameter Collection ("+ exportParameterCollection.size() +"): \n";
            str += exportParameterCollection.toString ();
        }
        if ( this.structureCollection != null && structureCollection.size() > 0 ) {
            str += " Function Structure Collection ("+ structureCollection.size() +"): \n";
            str += structureCollection.toString ();
        }
        if ( this.tableCollection != null && tableCollection.size() > 0 ) {
            str += " Funktion Table Collection ("+ tableCollection.size() +"): \n";
            str += tableCollection.toString ();
        }

        return str;
    }

    /**
     * Only the collections are reset; name, group, description and language are final and survive.
     * The introspector calls this before refilling, so introspecting the same object twice does
     * not mix old and new parameters.
     */
    public void clear () {
        this.importParameterCollection = null;
        this.exportParameterCollection = null;
        this.structureCollection = null;
        this.tableCollection = null;
        this.exceptionsCollection = null;
    }

    public String getName () {
        return this.name;
    }

    public String getGroup () {
        return group;
    }

    public String getShortDescription () {
        return shortDescription;
    }

    public String getLanguage () {
        return this.language;
    }

    /**
     * The key is the separately passed name, upper-cased, not the parameter's own name. A null
     * name fails in toUpperCase before anything is stored.
     */
    public void addImportParameter ( RfcFunctionParameter parameter, String name ) {
        if ( this.importParameterCollection == null ) {
            this.importParameterCollection = new RfcFunctionParameterCollection ();
        }
        this.importParameterCollection.add ( parameter, name.toUpperCase () );
    }

    public RfcFunctionParameter getImportParameter ( String name ) {
        return ( this.importParameterCollection == null ) ? null : this.importParameterCollection.getRfcFunctionParameter ( name.toUpperCase () );
    }

    /**
     * Returns null rather than an empty iterator when nothing was added, so callers must test for
     * null before calling hasNext. The same holds for the other iterator getters.
     */
    public Iterator<RfcFunctionParameter> getImportParameterIterator () {
        return ( this.importParameterCollection == null ) ? null : this.importParameterCollection.iterator ();
    }

    public int getImportParameterSize () {
        return (this.importParameterCollection == null) ? 0 : this.importParameterCollection.size ();
    }

    public void addExportParameter ( RfcFunctionParameter parameter, String name ) {
        if ( this.exportParameterCollection == null ) {
            this.exportParameterCollection = new RfcFunctionParameterCollection ();
        }
        this.exportParameterCollection.add ( parameter, name.toUpperCase () );
    }

    public RfcFunctionParameter getExportParameter ( String name ) {
        return ( this.exportParameterCollection == null ) ? null : this.exportParameterCollection.getRfcFunctionParameter ( name.toUpperCase () );
    }

    public Iterator<RfcFunctionParameter> getExportParameterIterator () {
        return (this.exportParameterCollection == null) ? null : this.exportParameterCollection.iterator ();
    }

    public int getExportParameterSize () {
        return (this.exportParameterCollection == null) ? 0 : this.exportParameterCollection.size ();
    }

    /**
     * Holds parameters whose type resolved to a structure. The introspector may file the same
     * parameter object in the import or export collection as well.
     */
    public void addStructure ( RfcFunctionParameter parameter, String name ) {
    	    
    if ( this.structureCollection == null ) {
    	    this.structureCollection = new RfcFunctionParameterCollection ();
    }
    this.structureCollection.add ( parameter, name.toUpperCase () );
   
}

public RfcFunctionParameter getStructure ( String name ) {
   return (this.structureCollection == null) ? null : this.structureCollection.getRfcFunctionParameter ( name.toUpperCase () );
}

public Iterator<RfcFunctionParameter> getStructureIterator () {
    return (this.structureCollection == null) ? null : this.structureCollection.iterator ();
}

public int getStructureSize () {
    return (this.structureCollection == null) ? 0 : this.structureCollection.size ();
}

    public void addTable ( RfcFunctionParameter parameter, String name ) {
        if ( this.tableCollection == null ) {
            this.tableCollection = new RfcFunctionParameterCollection ();
        }
        this.tableCollection.add ( parameter, name.toUpperCase () );
    }

    public RfcFunctionParameter getTable ( String name ) {
        return (this.tableCollection == null) ? null : this.tableCollection.getRfcFunctionParameter ( name.toUpperCase () );
    }

    public Iterator<RfcFunctionParameter> getTableIterator () {
        return (this.tableCollection == null) ? null : this.tableCollection.iterator ();
    }

    public int getTableSize () {
        return (this.tableCollection == null) ? 0 : this.tableCollection.size ();
    }

    /**
     * Counts table entries not marked changing, while getChangingCount counts the ones that are.
     * Together they split getTableSize: with three tables of which one is changing, this returns 2
     * and getChangingCount returns 1. The null test on the iterator makes both return 0 when no
     * table was ever added.
     */
    public int getTableCount () {
        int count = 0;
        Iterator<RfcFunctionParameter> tableIterator = getTableIterator();
        while ( tableIterator != null && tableIterator.hasNext() ) {
        	final RfcFunctionParameter table = tableIterator.next();
        	if ( table.isChanging() == false) {
        		count += 1;
        	}
        }
        return count;
    }

    public int getChangingCount () {
        int count = 0;
        Iterator<RfcFunctionParameter> tableIterator = getTableIterator();
        while ( tableIterator != null && tableIterator.hasNext() ) {
            final RfcFunctionParameter table = tableIterator.next();
            if ( table.isChanging() == true) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Both the map key and the name stored inside the exception are upper-cased, so adding
     * "Not_Found" after "NOT_FOUND" replaces the first entry.
     */
    public void addException ( String name, String description ) {
        if ( this.exceptionsCollection == null ) {
            this.exceptionsCollection = new Hashtable<String, RfcFunctionException>();
        }
        RfcFunctionException ex = new RfcFunctionException ( name.toUpperCase (), description );
        this.exceptionsCollection.put ( name.toUpperCase (), ex );
    }
    
    public boolean existsException ( String name ) {
        return ( this.exceptionsCollection != null && exceptionsCollection.containsKey ( name.toUpperCase() ) );
    }
    
    public RfcFunctionException getException ( String name ) {
        return ( this.exceptionsCollection == null ) ? null : exceptionsCollection.get ( name.toUpperCase ()  );
    }
    
    /**
     * Returns a raw Enumeration over the upper-cased names in Hashtable order, which is
     * unspecified, or null if no exception was added.
     */
    public Enumeration getExceptionKeys () {
        return (this.exceptionsCollection == null) ? null : this.exceptionsCollection.keys ();    
    }
    
    public Enumeration getExceptions () {
        return (this.exceptionsCollection == null) ? null : this.exceptionsCollection.elements ();
    }
    
}
