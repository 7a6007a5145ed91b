package com.velnonex.ibis.utils;

import java.util.Collection;
import java.util.Vector;

import org.apache.oro.text.perl.Perl5Util;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * This class provides some regular expressions shortcuts for use in IBIS
 */

public class IBISRegExp {

    private static final IBISTracer TRACER = IBISTracer.getTracer(IBISRegExp.class);

    // shortcuts for common XML NAME rules
    /**
     * <pre>
     *  Name chars(8) Pre:
     *  \x41-\x5A\x61-\x7A - A - Z + a - z
     *  \xC0-\xD6\xD8-\xF6\xF8-\xFF - accented letters of the latin1 table
     *  \x30-\x39 - digits 0 to 9
     *  \xB7 - middle dot
     *  \._:- chars "." "_" ":" and "-"
     *  </pre>
     */
    public static final String BASE_CHAR_8 = "\\x41-\\x5A\\x61-\\x7A\\xC0-\\xD6\\xD8-\\xF6\\xF8-\\xFF";
    public static final String LETTER_8 = BASE_CHAR_8;
    public static final String DIGIT_8 = "\\x30-\\x39";
    public static final String EXTENDER_8 = "\\xB7";

    /**
     * '-' is placed last so that inside the bracket expression it is a literal hyphen rather than
     * a range.
     */
    public static final String NAME_CHAR_8 = LETTER_8 + DIGIT_8 + EXTENDER_8 + "\\._:-";
    /**
     * The first character may be only a letter, '_' or ':'. Digits, '.', '-' and the middle dot
     * are allowed only after it.
     */
    public static final String NAME_8_PRE = "[" + LETTER_8 + "_:][" + NAME_CHAR_8 + "]*";
    /**
     * The alternative ^$ makes the empty string pass as a valid name.
     */
    public static final String NAME_8 = "/(^" + NAME_8_PRE + "$)|^$/";
    /**
     * <pre>
     *  preg match on assignment of an xml attribute-name with value
     *  <chars(8)>=<anything>
     *  </pre>
     */
    public static final String PREG_XML_ATTRIBUTE_NAMEVALUE = "/^" + NAME_8_PRE + "='.*'" + "$/";

    /**
     * Preg4Email<br>
     * "/^[^@]+@([-\\w]+\\.)+[A-Za-z]{2,4}$/"
     */
    public static final String PREG_EMAIL = "/^[^@]+@([-\\w]+\\.)+[A-Za-z]{2,4}$/";

    /**
     * preg_match attributename names<br>
     * "/^\\.|[^-_a-zA-Z0-9\\. ]+/i"
     */
    public static final String PREG_IDENTIFIER = "/^\\.|[^-_a-zA-Z0-9\\. ]+/i";

    /**
     * preg_replace attributename names<br>
     * "s/^\\.|[^-_a-zA-Z0-9\\. ]//gi"
     */
    public static final String PREG_IDENTIFIER_SUB = "s/^\\.|[^-_a-zA-Z0-9\\. ]//gi";

    /**
     * preg_match edi names<br>
     * "/^[A-Za-z0-9_]+$/"
     */
    public static final String PREG_EDI_NAMES = "/^[A-Za-z0-9_]+$/";

    /**
     * preg_substitution on non-digits<br>
     * "/[^0-9]/"
     */
    public static final String PREG_NUMBERS = "/[^0-9]/";

    /**
     * preg_match only digits except zero<br>
     * "/^0*[^1-9]|\\D *$/"
     */
    public static final String PREG_NUMBERS_NOT_ZERO = "/^0*[^1-9]|\\D *$/";

    /**
     * preg_replace attributename names with German Umlauts<br>
     * "/[^-_+a-zA-Z0-9\u00f6\u00e4\u00fc\u00df\u00c4\u00dc\u00d6\\. ]/i"
     */
    public static final String PREG_IDENTIFIER_WITH_GERMAN_UMLAUTS = "/[^-_+a-zA-Z0-9\u00f6\u00e4\u00fc\u00df\u00c4\u00dc\u00d6\\. ]/i";

    /**
     * Standard-Password-Format<br>
     * "/((?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?=.*[^A-Za-z0-9\u00f6\u00e4\u00fc\u00df\u00c4\u00dc\u00d6]).{8,20})/"
     */
    public static final String MASTER_P_REGEX = "/((?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?=.*[^A-Za-z0-9\u00f6\u00e4\u00fc\u00df\u00c4\u00dc\u00d6]).{8,20})/";



    /**
     * The private constructor means the class only offers static helpers and is never
     * instantiated.
     */
    private IBISRegExp() {};

    /**
     * Matches pattern against subject.
     * Creates a new Perl5Util Object. For every wanted result the performance-impact is
     * insignificant. But if multiple results are expected and/or some speed is required please userwise Code as described in the Perl5Util Doc.
     */
    public static boolean match (String pattern, String subject) {
        // A fresh Perl5Util per call keeps match state out of shared fields, so concurrent callers
        // of these static methods never see each other's results.
        Perl5Util preg = new Perl5Util();
        return preg.match(pattern, subject);
    }

    /**
     * Splits input by pattern into results.
     * Creates a new Perl5Util Object. For every wanted result the performance-impact is
     * insignificant. But if multiple results are expected and/or some speed is required please userwise Code as described in the Perl5Util Doc.
     */
    public static void split (Collection results, String pattern, String input) {
        Perl5Util preg = new Perl5Util();
        preg.split(results, pattern, input);
    }

    /**
     * Applies the substitution expression to input.
     * Creates a new Perl5Util Object. For every wanted result the performance-impact is
     * insignificant. But if multiple results are expected and/or some speed is required please userwise Code as described in the Perl5Util Doc.
     */
    public static String substitute (String expression, String input) {
        Perl5Util preg = new Perl5Util();
        return preg.substitute(expression, input);
    }

    /**
     * Matches pattern against subject.
     * Creates a new Perl5Util Object. For every wanted result the performance-impact is
     * insignificant. But if multiple results are expected and/or some speed is required please userwise Code as described in the Perl5Util Doc.
     */
    public static MatchResult matchResult(String pattern, String subject) {
        Perl5Util preg = new Perl5Util();
        // The boolean from match() is not checked, so callers need to handle the case where the
        // pattern did not match the subject.
        preg.match(pattern, subject);
        return preg.getMatch();
    }

    /**
     * Matches pattern against subject and collects the groups of every match.
     * Creates a new Perl5Util Object. For every wanted result the performance-impact is
     * insignificant. But if multiple results are expected and/or some speed is required please userwise Code as described in the Perl5Util Doc.
     */
    public static Vector matchAllResult(String patternS, String inputS) throws MalformedPatternException {
        Vector resultV = new Vector();

        PatternCompiler compiler = new Perl5Compiler();
        PatternMatcher matcher = new Perl5Matcher();
        Pattern pattern = compiler.compile(patternS);
        PatternMatcherInput input = new PatternMatcherInput(inputS);

        // Each successful contains() moves the input's offset past the match, so the loop walks
        // successive matches and stops at the first failure. When nothing matches, the result is
        // an empty Vector.
        while(matcher.contains(input, pattern)) {
            Vector groupV = new Vector();
            resultV.add(groupV);
            MatchResult result = matcher.getMatch();
            // groups() includes group 0, the whole match, so each inner Vector starts with the
            // matched text, followed by one entry per capturing group.
            for (int group = 0; group < result.groups(); group++) {
                groupV.add(result.group(group));
            }
        }

        return resultV;
    }

    /**
     * Tests if a simplified regex wildcard escape matches the test string <br/>
     * Wildcards: <br/>
     * - * ... zero or any character <br/>
     * - ? ... exactly one character <br/>
     *
     * @return true if the pattern matches
     */
    public static boolean wildcardEscapeMatches(String wildcardEscapeChars, String test) {
        TRACER.debug("wildcardEscapeMatches: wildcardPattern = " + wildcardEscapeChars  + ", test = " + test);
        String checkRegex = convertWildcardEscapeChatToCheckRegex(wildcardEscapeChars);
        return java.util.regex.Pattern.matches(checkRegex, test);
    }

    /**
     * Converts a regex wildcard escape string to a real java regex constraint
     *
     * @return regex constraint
     */
    public static String convertWildcardEscapeChatToCheckRegex(String wildcardEscapeChars) {
        StringBuilder regEx = new StringBuilder(wildcardEscapeChars.length());
        // Only characters in this list get a backslash, and every other character is copied
        // verbatim. '*' and '?' never reach this check because the branches above take them first.
        final String ESCAPE_CHAR = "()[]{}$^.|\\+";
        // The result is anchored at both ends, so the wildcard has to cover the whole test string,
        // not just a part of it.
        regEx.append('^');
        final int stringLen = wildcardEscapeChars.length();
        for (int i=0; i<stringLen; i++) {
            char wcChar = wildcardEscapeChars.charAt(i);
            // Example: "file?.*" becomes "^file.\..*$", where '?' maps to '.', the literal dot is
            // escaped and '*' maps to ".*".
            if (wcChar == '*') {
                regEx.append(".*");
            } else if (wcChar == '?') {
                regEx.append(".");
            } else if (ESCAPE_CHAR.contains(""+wcChar)) {
                regEx.append("\\").append(wcChar);
            } else {
                regEx.append(wcChar);
            }
        }
        regEx.append('$');
        return regEx.toString();
    }

    /**  checks that the master Password is well formated
    *
    *  @param masterPassword
    */
    public static boolean checkMasterPasswordFormat(String masterPassword) {
        // The length bounds must be checked here because MASTER_P_REGEX is unanchored, so its
        // .{8,20} would also match a 20-character slice of a longer string. This also returns
        // false on null before the regex runs.
        if(masterPassword == null || masterPassword.length() < 8 || masterPassword.length() > 20) {
            return false;
        }
        else return IBISRegExp.match(IBISRegExp.MASTER_P_REGEX, masterPassword);

    }

  }
