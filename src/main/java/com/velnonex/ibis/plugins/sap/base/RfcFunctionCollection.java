/*
 * Stores RfcFunction objects in a list in insertion order and maps each key to its list index,
 * comparing keys without regard to case. Functions can therefore be fetched either by position or
 * by key. Every method synchronizes on the instance.
 */
package com.velnonex.ibis.plugins.sap.base;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class RfcFunctionCollection {

    private final SortedMap<String, Integer> keys = new TreeMap<String, Integer>( String.CASE_INSENSITIVE_ORDER );
    private final ArrayList<RfcFunction> rfcFunctions = new ArrayList<RfcFunction> ();


    public RfcFunctionCollection () {
    }

    /**
     * A key already present in any letter case is rejected: after "BAPI_X", adding "Bapi_X"
     * returns false and the function is not stored. Otherwise the stored index is size() minus 1
     * after the append, which is the slot just filled.
     */
    public synchronized boolean add ( RfcFunction rfcFunction, String key) {
        if (this.keys.containsKey(key)) return false;
        this.rfcFunctions.add ( rfcFunction );
        keys.put( key, this.rfcFunctions.size() - 1 );
        return true;
    }

    public synchronized void clear () {
        this.rfcFunctions.clear ();
        this.keys.clear();
    }

    public synchronized RfcFunction getRfcFunction ( int index ) {
        return this.rfcFunctions.get ( index );
    }

    /**
     * The containsKey check returns null for an unknown key before get could unbox a missing
     * index.
     */
    public synchronized RfcFunction getRfcFunction ( String key ) {
        if ( !this.keys.containsKey( key )) return null;
        return this.rfcFunctions.get( keys.get( key ) );
    }

    public synchronized int size () {
        return this.rfcFunctions.size ();
    }

    public synchronized Iterator<RfcFunction> iterator () {
        return this.rfcFunctions.iterator ();
    }


}
