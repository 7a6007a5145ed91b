/*
 * Holds the data model for a JavaScript syntax check. Symbol records a message or name with its
 * start and end line, column and parameters, and ParseResult groups Symbols into errors,
 * functions, globals and unuseds lists. An options map collects settings with lower-cased keys and
 * values.
 */
package com.velnonex.ibis.utils.syntaxcheck.javascript;

import com.velnonex.ibis.utils.IBISTracer;

import java.util.ArrayList;
import java.util.HashMap;

public class JSHint4Java {

    private static IBISTracer Tracer = IBISTracer.getTracer(JSHint4Java.class);

    /**
     * Non-static inner class, so a Symbol can only be created through a JSHint4Java instance.
     * blockedLine starts at 0 and is filled in later by the error panel with the pixel row of its
     * marker.
     */
    public class Symbol {
        public String stringInfo;
        public int line;
        public int chr;
        public int lineEnd;
        public int blockedLine = 0;
        public String[] params;

        public Symbol(String s, int lineStart, int charNum, int lineEnd, String[] aParams) {
            stringInfo = s;
            line = lineStart;
            this.lineEnd = lineEnd;
            // A column below 1 is stored as -1, so 0 and negatives both read the same way; for
            // example, charNum 0 gives chr -1.
            if (charNum < 1) {
                chr = -1;
            } else {
                chr = charNum;
            }
            params = aParams;
        }
    }


    public class ParseResult {
        public ArrayList<Symbol> errors = new ArrayList<Symbol>();
        public ArrayList<Symbol> functions = new ArrayList<Symbol>();
        public ArrayList<Symbol> globals = new ArrayList<Symbol>();
        public ArrayList<Symbol> unuseds = new ArrayList<Symbol>();
    }

    HashMap<String, String> options = new HashMap<>();


    public void setOption(String key, String value) {
        // Both key and value are lower-cased, so setOption("MaxErr", "ABC") stores maxerr -> abc;
        // a null key or value throws NullPointerException.
        options.put(key.toLowerCase(), value.toLowerCase());
    }

    public void setOptionsMostTolerate() {
        // Replaces the map rather than adding to it, so options set earlier through setOption are
        // dropped; call this first and setOption afterwards to override single entries.
        options = new HashMap<>();

        options.put("asi", "true");
        options.put("boss", "true");
        options.put("devel", "true");
        options.put("eqnull", "true");
        options.put("evil", "true");
        options.put("es5", "true");
        options.put("latedef", "true");
        options.put("laxbreak", "true");
        options.put("loopfunc", "true");
        options.put("maxerr", "99999");
        options.put("supernew", "true");
        options.put("regexdash", "true");
    }


}
