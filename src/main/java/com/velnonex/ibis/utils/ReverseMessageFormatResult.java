/*
 * Works backwards from a string built from a pattern with numbered placeholders such as "{0}",
 * recovering the placeholder values and any suffix after a delimiter. The constructor runs the
 * whole match at once and stores the outcome in fields that the getters only read.
 */
package com.velnonex.ibis.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reverse matches strings using placeholders in pattern
 *
 */
public class ReverseMessageFormatResult {
    
    private static final IBISTracer Tracer = IBISTracer.getTracer(ReverseMessageFormatResult.class);
    
    private final String pattern;
    private final String formattedString;
    private final String suffixDelimiter;
    private boolean formattedStringMatched;
    private String[] foundArguments;
    private String foundSuffix;
    

    public ReverseMessageFormatResult(String pattern, String formattedString) {
        this(pattern, formattedString, null);
    }
    
    public ReverseMessageFormatResult(String pattern, String formattedString, String suffixDelimiter) {
        this.pattern = pattern;
        this.formattedString = formattedString;
        this.suffixDelimiter = suffixDelimiter != null ? suffixDelimiter : "";
        // Errors during matching are logged rather than thrown, and the result stays unmatched.
        try {
            match();
        } catch (Exception e) {
            Tracer.warn("ReverseMessageFormatResult: error performing match", e);
        }
    }

    private void match() {
        if (StringUtil.isSet(pattern)) {
            if (pattern.contains("{0}")) {
                // A string identical to the pattern, placeholders included, is left unmatched.
                if (!pattern.equals(formattedString)) {
                    matchPlaceholders();
                }
            } else {
                matchPatternWithNoPlaceholders();
            }
        }
        ensureFoundArgumentsAndSuffixNotNullIfMatched();
    }

    private void matchPatternWithNoPlaceholders() {
        if (pattern.equals(formattedString)) {
            formattedStringMatched = true;
        } else {
            // look for the pattern followed by the suffix delimiter; the rest is the suffix
            final int pos = formattedString.lastIndexOf(pattern+suffixDelimiter);
            if (pos != -1) {
                // With pattern "report", delimiter "." and string "x_report.v2", the last
                // occurrence is at 2, so the suffix is "v2"; text before the pattern is ignored.
                foundSuffix = formattedString.substring(pos+pattern.length()+suffixDelimiter.length());
                formattedStringMatched = true;
            }
        }
    }

    private void matchPlaceholders() {
        // With no delimiter and a trailing placeholder, the suffix must stay empty; otherwise the
        // lazy last placeholder would capture nothing and the suffix would take everything.
        final String suffixContent = suffixDelimiter.isEmpty() && pattern.matches("(?s).*\\{\\d+\\}") ? "" : ".*";
        // Each {n} becomes a lazy named group Pn between quoted literals. Pattern "{0}-{1}" with
        // delimiter "." on "abc-def.txt.long" gives "abc" and "def" and the suffix "txt.long".
        final String regexPattern = Pattern.quote(pattern).replaceAll("\\{(\\d+)\\}", "\\\\E(?<P$1>.*?)\\\\Q") +
                "(\\Q"+suffixDelimiter+"\\E(?<Suffix>"+suffixContent+"))?"; // e.g. abc.txt.long
        final Matcher matcher = Pattern.compile(regexPattern).matcher(formattedString);
        if (matcher.matches()) {
           // The outer optional group and Suffix are the only groups that are not placeholders.
           // Placeholders must be numbered 0 to n-1, each used once, or building or reading the
           // groups throws.
           foundArguments = new String[matcher.groupCount()-2];
           for (int i=0; i<matcher.groupCount()-2; i++) {
               foundArguments[i] = matcher.group("P"+i);
           }
           foundSuffix = matcher.group("Suffix");
           formattedStringMatched = true;
        }
    }
    
    private void ensureFoundArgumentsAndSuffixNotNullIfMatched() {
        if (formattedStringMatched) {
            foundSuffix = foundSuffix != null ? foundSuffix : "";
            foundArguments = foundArguments != null ? foundArguments : new String[0];
        }
    }

    public boolean isFormattedStringMatched() {
        return formattedStringMatched;
    }

    public String[] getArguments() {
        return foundArguments;
    }
    
    public String getSuffix() {
        return foundSuffix;
    }

}
