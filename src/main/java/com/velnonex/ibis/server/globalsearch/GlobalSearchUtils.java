package com.velnonex.ibis.server.globalsearch;

import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * This class provides various utilities for global search.
 */
public class GlobalSearchUtils {

    private GlobalSearchUtils() {
    }

    /**
     * validateTextAndGetSearchType method return search type for search text.
     * 
     * @param searchText
     *            search string.
     * @return search type for search text
     * @throws VelnonexException
     *             if the search text is invalid.
     */
    public static short validateTextAndGetSearchType(String searchText) throws VelnonexException {

        // Text that is not set, or that fails validation, throws. Only valid text gets a type.
        if (StringUtil.isSet(searchText) && validateSearchText(searchText)) {

            Short searchOperatorType = checkForOperators(searchText);

            if (null != searchOperatorType) {
                return searchOperatorType;
            }
            // 0 marks plain text without an operator.
            return (short) 0;
        } else {

            throw new VelnonexException(" Invalid search text : " + searchText);

        }
    }

    /**
     * Returns the search type for the operator used in the search text, or null if there is none.
     */
    private static Short checkForOperators(String searchText) {

        // The checks run in this order. For example, "a&b" gives 2, "a+b" gives 1, "!a" gives 3,
        // "*a" gives 4, and "\"a b\"" gives 5.
        char wildCharWithOperator = '*';
        char andOperator = '&';
        char orOperator = '+';
        char notOperator = '!';

        if (searchText.contains(String.valueOf(wildCharWithOperator))) {
            return (short) 4;
        } else if (!searchText.startsWith(String.valueOf(andOperator))
            && !searchText.endsWith(String.valueOf(andOperator))
            && searchText.contains(String.valueOf(andOperator))) {
            return (short) 2;
        } else if (!searchText.startsWith(String.valueOf(orOperator))
            && !searchText.endsWith(String.valueOf(orOperator))
            && searchText.contains(String.valueOf(orOperator))) {
            return (short) 1;
        } else if (searchText.startsWith(String.valueOf(notOperator))) {
            return (short) 3;
        } else if (searchText.startsWith("\"") && searchText.endsWith("\"")) {
            return (short) 5;
        }
        return null;
    }

    /**
     * validateSearchText method for input string.
     * 
     * @param searchText
     *            search string.
     * @return true if search text is valid else false.
     */
    private static boolean validateSearchText(String searchText) {

        Set<String> operatorsSet = new HashSet<String>();

        return validateSearchTextInternal(searchText, operatorsSet);
    }

    /**
     * validateSearchTextInternal method for input string.
     * 
     * @param searchText
     *            search string.
     * @return true if search text is valid else false.
     */
    private static boolean validateSearchTextInternal(String searchText, Set<String> opSet) {

        boolean validSearchText = true;

        // Any text containing a backslash followed by a quote passes at once, without the operator
        // checks.
        if (searchText.contains("\\\"")) {
            return true;
        } else if (searchText.startsWith("\"")) {

            return checkForSearchTextFormat(searchText, opSet);

        } else if (searchText.endsWith("\"") || searchText.contains("\"")) {

            return false;
        }
        validSearchText = isValidSearchText(searchText, opSet, validSearchText);

        return validSearchText;
    }

    private static boolean isValidSearchText(String searchText, Set<String> opSet,
        boolean validSearchText) {
        char operator;
        // A leading or trailing '&' or '+' is invalid, for example "&a" or "a+".
        if (searchText.startsWith(String.valueOf('&'))
            || searchText.endsWith(String.valueOf('&'))
            || searchText.startsWith(String.valueOf('+'))
            || searchText.endsWith(String.valueOf('+'))) {

            validSearchText = false;
        }

        if (validSearchText) {

            char[] tempArray = searchText.toCharArray();

            for (char c : tempArray) {

                operator = c;

                if (operator == '*'
                    || operator == '+'
                    || operator == '!'
                    || operator == '&') {

                    opSet.add(String.valueOf(operator));
                }

                // more than one kind of operator is not allowed
                if (opSet.size() >= 2) {
                    validSearchText = false;
                    break;
                }
            }
        }

        return validSearchText;
    }

    private static boolean checkForSearchTextFormat(String searchText, Set<String> opSet) {

        // A lone quote fails the length check. "\"\"" passes with an empty inner text.
        if (searchText.length() > 1 && searchText.endsWith("\"")) {
            // The quote counts as an operator kind, so any operator inside quotes makes two kinds.
            // For example, "\"a&b\"" is rejected.
            opSet.add(String.valueOf("\""));

            String sText = searchText.substring(1, searchText.length() - 1);

            return validateSearchTextInternal(sText, opSet);
        } else {
            return false;
        }
    }

    /**
     * escapeSpecialCharacter method replaces a double backslash by a single one, otherwise
     * removes single backslashes.
     * 
     * @param searchTexts
     *            the search texts
     * @return the searchTextsUpdated
     */
    public static String[] escapeSpecialCharacter(String[] searchTexts) {

        String[] searchTextsUpdated = new String[0];
        // A null array yields an empty array. A null element throws NullPointerException.
        if (null != searchTexts) {
            searchTextsUpdated = new String[searchTexts.length];
            for (int i = 0; i < searchTexts.length; i++) {
                // If a double backslash is present, each pair collapses to one and single
                // backslashes stay. Otherwise single backslashes are removed: a\\b becomes a\b,
                // and a\b becomes ab.
                if (searchTexts[i].contains("\\\\")) {
                    searchTextsUpdated[i] = searchTexts[i].replace("\\\\", "\\");
                } else if (searchTexts[i].contains("\\")) {
                    searchTextsUpdated[i] = searchTexts[i].replace("\\", "");
                } else {
                    searchTextsUpdated[i] = searchTexts[i];
                }
            }
        }
        return searchTextsUpdated;
    }

    /**
     * extractSearchTexts method return string array contains search text based on search type.
     * 
     * @param searchText
     *            Search Text.
     * @param searchType
     *            Search Type.
     * @return Array of search text.
     */
    public static String[] extractSearchTexts(String searchText, short searchType) {

        switch (searchType) {
            case 1:

                // '+' is a regex metacharacter and must be escaped for split, while '&' needs no
                // escaping. split drops trailing empty parts: "a+b+" gives ["a", "b"].
                String orRegex = String.format("\\%s", String.valueOf('+'));
                return searchText.split(orRegex);

            case 2:

                return searchText.split(String.valueOf('&'));

            case 3:

                // This drops the leading '!'. Types 0 and 4 fall through to the default branch and
                // keep the whole text.
                return new String[] {searchText.substring(1)};

            case 5:

                // This strips the surrounding quotes, so "\"a b\"" gives "a b".
                return new String[] {searchText.substring(1, searchText.length() - 1)};

            default:
                return new String[] {searchText};
        }
    }

}
