/*
 * Holds the two conversion direction names and the option keys with their default values, as
 * constants of the class and of two nested interfaces.
 */
package com.velnonex.ibis.plugins.csv.core;

public class CSVAdapterConstants {

    public static final String TYPE_CSV2XML = "csv2xml";
    public static final String TYPE_XML2CSV = "xml2csv";

    public static interface Options {

        public String TYPE = "csv.Type";
        public String CSV_ENCODING = "csv.Encoding";
        public String COLUMN_NAMES = "csv.ColumnNames";
        public String DELIMITER = "csv.Delimiter";
        public String STRING_MARKER = "csv.StringMarker";
        public String TRIM = "csv.Trim";
    }
    
    public static interface Defaults {
        
        /**
         * Fields of an interface are implicitly public static final, so this default is the same
         * value as TYPE_CSV2XML of the outer class.
         */
        public String TYPE = TYPE_CSV2XML;
        public String CSV_ENCODING = "ISO-8859-1";
        public boolean COLUMN_NAMES = false;
        public String DELIMITER = ";";
        public String STRING_MARKER = "\"";
        
    }
}
