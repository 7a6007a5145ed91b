package com.velnonex.ibis.utils;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.velnonex.ibis.configuration.utils.xpath.XPathStructureTreeNode;
import com.velnonex.ibis.utils.xpath.parser.ParseException;
import com.velnonex.ibis.utils.xpath.parser.UnparseVisitor;
import com.velnonex.ibis.utils.xpath.parser.XPath;
import com.velnonex.ibis.utils.xpath.parser.XPathNode;
import com.velnonex.ibis.utils.xpath.parser.XPathVisitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.dom4j.Node;

/**
 * Helper methods for String handling, escaping, replacement, ...
 */
public class StringUtil {

    private static final IBISTracer Tracer = IBISTracer.getTracer(StringUtil.class);

    /**
     * the platform dependent line separator
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");


    /**
     * Splits an XPath into an array of the corresponding elements.
     * The array will contain every sub XPath element (delimited by '/').
     * A predicate starting with '[' stays part of its element until a ']' is reached.
     *
     * @param path the xpath to split
     * @return the elements of the split
     */
    public static String[] splitXPath(String path){
    	if(path == null){
    		// Both null and "" give an empty array.
    		return new String[]{};
    	}

    	
    	ArrayList<String> strings = new ArrayList<String>();
    	
    	Matcher matcher = __xPathSplitterPattern.matcher(path);
    	while(matcher.find()) {
    		strings.add(path.substring(matcher.start(), matcher.end()));
    	}
    	
    	    	
    	return strings.toArray(new String[strings.size()]);
    }
    /**
     * Splits an XPath with the XPath parser and returns the unparsed parts found below the root.
     * @param path the xpath to split
     * @return the parts collected, empty if the path is not set or cannot be parsed
     */
    public static List<String> splitXPath2(String path) {
        if (isNotSet(path)) {
            // Collections.emptyList() is immutable, unlike the list returned once parsing runs.
            return Collections.emptyList();
        }
    	XPath parser = new XPath(new StringReader(path));
    	ArrayList<String> result = new ArrayList<String>();
        try {   		
    		XPathNode tree = parser.XPath2();
   
			// Children of a node whose depth is below 1 are visited recursively. Children of any
			// deeper node are unparsed, each into one result entry.
			var v = new XPathVisitor() {

				private List<String> splits = new ArrayList<String>();
				private StringBuilder out = new StringBuilder();
				
				public List<String> split(XPathNode node) {
					XPathNode rootNodeToUse = node;
					if(rootNodeToUse.getNodeTypeId()== 0){
						rootNodeToUse = rootNodeToUse.getChild(0);
					}
					XPathStructureTreeNode root = new XPathStructureTreeNode(rootNodeToUse);
					
					visit(rootNodeToUse, root);
					return splits;
				}
				
				protected Object addNode(XPathNode node, XPathStructureTreeNode parentNode) {
					XPathStructureTreeNode xPathStructureTreeNode = new XPathStructureTreeNode(node);
				    //before jumping in the recursion, decide, if root element is of interest or the children is, skip root?
					for (int ord = 0; ord < node.jjtGetNumChildren(); ord++) {
							XPathNode childNode = node.jjtGetChild(ord);
							//level 0  -> only roots
							//level 1  -> children are unparsed into the result
                            if(xPathStructureTreeNode.getDepth()<1) {
                                addChildNode(childNode, xPathStructureTreeNode);
                                
                            } else {
                                
                                // Unparsed parts go into the enclosing result list, not into
                                // splits.
                                new UnparseVisitor(out).visit(childNode, null);
                                result.add(out.toString());
                                // Resetting the shared buffer keeps each result entry to the text
                                // of one child. Without it, every entry would also carry all
                                // earlier ones.
                                out.setLength(0);
                            }

					}
					// A structure node is attached to its parent only after all its children were
					// handled.
					parentNode.add(xPathStructureTreeNode);
					return parentNode;
				}
				
				protected Object addChildNode(XPathNode childNode, XPathStructureTreeNode data) {
					return childNode.jjtAccept(this, data);
				}
				
				//XPathTreeNode(data) keeps current parentinformation
				public Object visit(XPathNode node, Object data) {
					return addNode(node, (XPathStructureTreeNode)data);
				}
			}; 
			v.split(tree);
        } catch(ParseException e) {
			//split not possible, implicitly return all collected so far
		}
		return result;
	}

    public static String substringBeforeFirst(String baseString, String firstString) {
        // A blank delimiter, including a single space, counts as not set, so the result is "".
        // When the delimiter does not occur, the result is also "", not the whole string. Example:
        // substringBeforeFirst("a.b.c", ".") gives "a".
        if (!isNotSet(baseString) && !isNotSet(firstString)) {
            int firstPosition = baseString.indexOf(firstString);
            if (firstPosition == -1) {
                return "";
            } else {
                return baseString.substring(0, firstPosition);
            }
        }
        return "";
        }

    /**
     * Example: substringBeforeLast("a.b.c", ".") gives "a.b". Blank arguments or a missing
     * delimiter give "".
     */
    public static String substringBeforeLast(String baseString, String lastString) {
        if (!isNotSet(baseString) && !isNotSet(lastString)) {
            int lastPosition = baseString.lastIndexOf(lastString);
            if (lastPosition == -1) {
                return "";
            } else {
                return baseString.substring(0, lastPosition);
            }
        }
        return "";
        }

    public static String substringAfterFirst(String baseString, String firstString) {
        if (!isNotSet(baseString) && !isNotSet(firstString)) {
            int firstPosition = baseString.indexOf(firstString);
            if (firstPosition == -1) {
                return "";
            } else {
                // A delimiter at the very end leaves nothing after it, so "" is returned, the same
                // as substring would give. Example: substringAfterFirst("a.b.c", ".") gives "b.c".
                if (firstPosition + firstString.length() >= baseString.length()) {
                    return "";
                } else {
                    return baseString.substring(firstPosition + firstString.length());
                }
            }
        }
        return "";
        }

    /**
     * Example: substringAfterLast("a.b.c", ".") gives "c". Blank arguments or a missing delimiter
     * give "".
     */
    public static String substringAfterLast(String baseString, String lastString) {
        if (!isNotSet(baseString) && !isNotSet(lastString)) {
            int lastPosition = baseString.lastIndexOf(lastString);
            if (lastPosition == -1) {
                return "";
            } else {
                if (lastPosition + lastString.length() >= baseString.length()) {
                    return "";
                } else {
                    return baseString.substring(lastPosition + lastString.length());
                }
            }
        }
        return "";
        }
    /**
     * Replaces all occurrences of old by neo without using regular expressions.
     * @param source the string to parse
     * @param old old substring
     * @param neo new substring
     * @return the new String, empty String if source is not set or old or neo is null
     */
    public static String replace(String source, String old, String neo) {
        // Blank counts as not set, so a source of only whitespace comes back as "" rather than
        // unchanged.
        if(isNotSet(source) || (old == null) || (neo == null)) {
            return "";
        }

        //Some speedup trick
        if(old.equals(neo) || old.isEmpty()) {
            return source;
        }

        //ind vars
        StringBuilder builder = new StringBuilder();
        int length;
        int start;
        int found;
        String sourceSubString;

        length = old.length();
        start = 0;
        found = -1;
        //search Strings
        while ((found = source.indexOf(old, start)) != -1) {
            sourceSubString = source.substring(start, found);
            builder.append(sourceSubString);
            builder.append(neo);
            // Scanning resumes after the replaced text, so matches do not overlap and inserted
            // text is never rescanned. For example, replace("aaa", "aa", "b") gives "ba".
            start = found + length;
        }
        builder.append(source.substring(start));

        //Output
        return builder.toString();
    }

    /**
     * tokenizes a string by the specified string
     * @param string the string to tokenize
     * @param token the string token to split the string at
     * @return the string split into multiple parts by the string supplied in the token parameter
     * @deprecated
     */
    @Deprecated
    public static String[] tokenize(String string, String token) {
        if (string == null) {
            return null;
        }

        // A blank string or token, or a token that does not occur, gives a one-element array
        // holding string itself.
        if (isNotSet(string) || isNotSet(token) || !string.contains(token)) {
            //case 1: nothing to split
            return new String[] {string};
        }

        //counts the elements the String-Array will have
        int counter = 1;
        //the lenght of the token
        int tokenLenght = token.length();
        //index at which position of the string, the last token was found
        int index = 0;
        //the position to continue searching from
        int fullIndex = 0;
        while (index >= 0) {
            //find every token in the string
            index = string.indexOf(token, fullIndex);
            //the full index shall ever grow
            fullIndex = index + tokenLenght;
            if (index >= 0) {
                counter++;
            }
        }
        String[] result = new String[counter];

        //begin index into string
        int begin = 0;
        for (int i = 0; i < counter; i++) {
            int end = string.substring(begin).indexOf(token);
            if (end >= 0) {
                result[i] = string.substring(begin, begin + end);
            } else {
                result[i] = string.substring(begin);
            }
            //increase beginindex by current end position and token lenght
            begin = begin + end + tokenLenght;
        }
        return result;
    }

    /**
     * tokenizes a string by the characters of the specified string and trims each token.
     * @param string the string to tokenize
     * @param token the delimiter characters to split the string at
     * @return the trimmed tokens, null if string is null
     */
    public static String[] tokenizeWithTrim(String string, String token) {
        if (string == null) {
            return null;
        }
        StringTokenizer tokenizer = new StringTokenizer(string, token);
        String[] result = new String[tokenizer.countTokens()];

        int i = 0;
        while(tokenizer.hasMoreTokens()) {
            // Each character of token is a delimiter, and runs of delimiters give no empty tokens.
            // A token of only blanks trims to "", so "a, ,b" with "," gives ["a", "", "b"].
            result[i] = tokenizer.nextToken().trim();
            i++;
        }
        return result;
    }

    /**
     * @param string the string to fullfill with fillup chars
     * @param character the char to be used to fullfill the string
     * @param length desired lenght of the new string, if the new string is smaller, the original string is returned
     * @return fullfilled string
     */
    public static String fulfill(String string, char character, int length) {
        // Example: fulfill("ab", '.', 5) gives "ab...". When string is longer than length, length
        // is raised so nothing is appended.
        if (string.length() > length) {
            length = string.length();
        }
        StringBuffer filled = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            filled.append(character);
        }
        return string + filled.substring(string.length());
    }

    /**
     * @param string the string to fullfill with fillup chars
     * @param filler the filler to be used to fullfill the string
     * @param length desired lenght of the new string, if the new string is smaller, the original string is returned
     * @return fullfilled string
     */
    public static String fulfill(String string, String filler, int length) {
        if (string.length() > length) {
            length = string.length();
        }
        StringBuffer filled = new StringBuffer(length);
        for (int i = 0; i < length && filled.length() < length; i++) {
            filled.append(filler);
        }
        if (filled.length() > length) {
            filled.setLength(length);
        }
        return string + filled.substring(string.length());
    }

    /**
     * This Method is like {@link java.util.StringTokenizer} but it tokenizes everything between the left and right String too
     * @param string the String to tokenize
     * @param left the left border of the token
     * @param right the right border of the token
     * @return the tokens as List of Strings, null if left is not found
     */
    public static List<String> betweenTokenize(String string, String left, String right) {
        List<String> result = null;

        int r = 0, l = 0;
        // Example with "<" and ">": "x<a>y" gives ["x", "<a>", "y"], and "<a>" gives ["", "<a>",
        // ""]. When left does not occur the result is null, not an empty list.
        int index = string.indexOf(left);
        if (index >= 0) {
            result = new ArrayList<String>();
            result.add(string.substring(0, index));
            while (index >= 0) {
                // index is relative to r, the end of the previous right token, so l = r + index is
                // an absolute position.
                l = r + index;
                // The indexOf result is relative to l. Since r also gains index here and l is the
                // old r plus index, r lands just past right.
                r += string.substring(l).indexOf(right) + index + right.length();
                result.add(string.substring(l, r));
                index = string.substring(r).indexOf(left);
                if (index >= 0) {
                    result.add(string.substring(r, r + index));
                } else {
                    result.add(string.substring(r));
                }
            }
        }
        return result;
    }

    /**
     * replaces the escape sequences for backslash, backspace, form feed, newline, carriage return and tab
     * by the characters they stand for; other backslashes are kept.
     * @param in the string to work on
     * @return string with the escape sequences resolved, empty if in is not set
     */
    public static String stripSlashes(String in) {

    	// Whitespace-only input counts as not set and returns "" instead of itself.
    	if(isNotSet(in)) {
    		return "";
    	}
    	
        char[] readChars = in.toCharArray();
        StringBuilder buffer = new StringBuilder();

        for (int x = 0; x < in.length(); x++) {
            // The bound keeps a trailing lone backslash as is. For any other following letter,
            // only the backslash is written and x is not advanced, so "a\q" stays "a\q". Pairs are
            // read left to right, so backslash, backslash, n yields a backslash followed by 'n',
            // not a newline.
            if (readChars[x] == '\\' && x + 1 < in.length()) {
                switch (readChars[x + 1]) {
                    case '\\':
                        buffer.append('\\');
                        x++;
                        break;
                    case 't':
                        buffer.append('\t');
                        x++;
                        break;
                    case 'r':
                        buffer.append('\r');
                        x++;
                        break;
                    case 'n':
                        buffer.append('\n');
                        x++;
                        break;
                    case 'b':
                        buffer.append('\b');
                        x++;
                        break;
                    case 'f':
                        buffer.append('\f');
                        x++;
                        break;
                    default:
                        buffer.append(readChars[x]);
                }

            } else {
                buffer.append(readChars[x]);
            }
        }

        return buffer.toString();
    }

    /**
     * this function converts all non-printable characters in a parameter String to \\uXXXX.
     * @param str the String to work on
     * @return a String without non-printable characters (\\uXXXX)
     */
    public static String encodeNonPrintableCharacters(String str) {
        if (str == null) {
            return null;
        }
        // Six output chars per input char is the longest an escape can be.
        StringBuffer buf = new StringBuffer(str.length() * 6);
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if ((c >= 8 && c <= 13) || (c >= 32 && c <= 255)) {
                buf.append(c);
            } else {
                buf.append("\\u");
                String hex = Integer.toHexString(c);
                for (int j = 0; j < 4 - hex.length(); j++) {
                    buf.append('0');
                }
                buf.append(hex);
            }

        }

        return buf.toString();
    }

    /**
     * clone of PHPs implodes
     * @param glue the String to use as glue
     * @param pieces the Objects to implode
     * @return a concatenation of all Objects.toString() with the glue-String in between
     */
    public static String implode(String glue, long[] pieces) {
        if (pieces == null || pieces.length == 0) {
            return "";
        }
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < pieces.length; i++) {
            result.append(pieces[i]).append(glue);
        }
        // This drops the glue appended after the last piece.
        result.setLength(result.length() - glue.length());
        return result.toString();
    }

    /**
     * clone of PHPs implodes
     * @param glue the String to use as glue
     * @param pieces the Objects to implode
     * @return a concatenation of all Objects.toString() with the glue-String in between
     */
    public static String implode(String glue, int[] pieces) {
        if (pieces == null || pieces.length == 0) {
            return "";
        }
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < pieces.length; i++) {
            result.append(pieces[i]).append(glue);
        }
        result.setLength(result.length() - glue.length());
        return result.toString();
    }

    /**
     * clone of PHPs implodes
     * @param glue the String to use as glue
     * @param pieces the Objects to implode
     * @return a concatenation of all Objects.toString() with the glue-String in between
     */
    public static String implode(String glue, Integer[] pieces) {
        if (pieces == null || pieces.length == 0) {
            return "";
        }
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < pieces.length; i++) {
            // Elements must be non-null, since intValue() is called on each.
            result.append(pieces[i].intValue()).append(glue);
        }
        result.setLength(result.length() - glue.length());
        return result.toString();
    }


    /**
     * clone of PHPs implodes
     * Note: Functionality overlapping with method implode(..) above.
     * @param glue the String to use as glue
     * @param pieces the Objects to implode
     * @return a concatenation of all Objects.toString() with the glue-String in between
     */
    public static String implode(String glue, Object[] pieces) {
        if (pieces == null || pieces.length == 0) {
            return "";
        }
        if(pieces.length == 1) {
        	// A single piece is returned without glue. Null pieces become "" here and in the loop
        	// below.
        	return pieces[0]!=null?pieces[0].toString():"";
        }
        StringBuilder result = new StringBuilder();
        for (Object piece : pieces) {
        	result.append(piece!=null?piece.toString():"");
            result.append(glue);
        }
        result.setLength(result.length() - glue.length());
        return result.toString();
    }
    /**
     * Clone of PHPs implodes
     * @param glue delimiter
     * @param pieces collection to return as singular strings w/ delimiter in between
     * @return concatenation of all Objects.toString() w/ delimiter in between
     */
    public static String implode(String glue, Collection<?> pieces) {
        if (pieces == null || pieces.isEmpty()) {
            return "";
        }

        return implode(glue, pieces.toArray(new Object[pieces.size()]));
    }
    /**
     * get UTF-8 byte representation of {@link String}
     *
     * @param text the {@link String} to convert into byte representation
     * @return UTF-8 byte representation of {@link String}
     */
    public static byte[] getBytesUTF8(String text) {
        byte[] newStringContent;
        try {
            // UTF-8 is a charset every Java platform must support, so this fallback is not
            // expected to run.
            newStringContent = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Tracer.error("getBytesUTF8", e);
            return new byte[0];
        }
        return newStringContent;
    }

    /**
     * creates a String from a buffered input byte[] in utf-8 format
     * @param newStringContent the byte[] to pump into the string
     * @return the String created from the byte[], empty String if creation failed
     */
    public static String createStringUTF8(byte[] newStringContent) {
        String currentConfigValue;
        try {
            // Invalid UTF-8 bytes are replaced with U+FFFD by the String constructor, not
            // reported.
            currentConfigValue = new String(newStringContent, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Tracer.error("createStringUTF8", e);
            return "";
        }
        return currentConfigValue;
    }

    /**
     * explode the haystack by the given needle. This means, the haystack will be split at every position where the needle is found.
     * All substrings (even the empty one from the start/end) will be returned.
     * @param needle the String to split at
     * @param haystack the String to parse
     * @return a list containing all elements (empty ones too), but not the needle
     */
    public static List<String> explode(String needle, String haystack) {
    	return explode(needle, haystack, false);
    }

    /**
     * explode the haystack by the given needle. This means, the haystack will be split at every position where the needle is found.
     * All substrings (even the empty one from the start/end) will be returned WITHOUT whitespaces due to
     * calling #trim() on every element.
     * @param needle the String to split at
     * @param haystack the String to parse
     * @return a list containing all trimmed elements (empty ones too), but not the needle
     */
    public static List<String> explodeWithTrim(String needle, String haystack) {
    	return explode(needle, haystack, true);
    }
    
    /**
     * Every needle occurrence produces a split, including at either end: explode(",", ",a,,b,")
     * gives ["", "a", "", "b", ""]. A blank haystack gives an empty list, not [""].
     */
    public static List<String> explode(String needle, String haystack, boolean doTrim) {
    	List<String> elements = new ArrayList<String>();
    	
    	if(!isSet(haystack)){
    		return elements;
    	}
    	//no splitting necessary, then...
    	if(!haystack.contains(needle)){
    		elements.add(doTrim? haystack.trim() : haystack);    			
    		return elements;
    	}
    	//...do split otherwise.
    	int foundIndex = haystack.indexOf(needle);
    	int currIndex = 0;
    	// needle must be non-empty. With "" the index found equals currIndex, so the loop never
    	// advances.
    	while(foundIndex != -1){
    		String elementToAdd = haystack.substring(currIndex, foundIndex);
			elements.add(doTrim ? elementToAdd.trim() : elementToAdd);
    		currIndex = foundIndex+needle.length();
    		foundIndex = haystack.indexOf(needle, currIndex);
    	}
    	//there must be a substring
		String elementToAdd = haystack.substring(currIndex);
		elements.add(doTrim ? elementToAdd.trim() : elementToAdd);

		
    	return elements;
    }
    
    /**
     * Checks if a value is set
     *
     * @param value the value to check
     * @return <code>true</code> if value is set
     */
    public static boolean isSet(String value) {
        return value != null && !value.isBlank(); //blank values count as not set
    }

    /**
     * Checks if a value is NOT set
     *
     * @param value the value to check
     * @return <code>true</code> if value is NOT set
     */
    public static boolean isNotSet(String value) {
        return !isSet(value);
    }

    /**
     * Convenience method for
     *
     * <br><br>
     *
     * <code>
     * for (int i = 0; i < values.length; i++) {<br>
     * 	values[i] = StringUtil.decorate(preDecoration, values[i], postDecoration);<br>
     * }
     * </code>
     *
     * @param preDecoration the String to add before each of the values
     * @param values the values to decorate
     * @param postDecoration the String to add after each of the values
     * @return a copy of the values given, with each value decorated
     */
    public static String[] decorateEach(String preDecoration, String[] values, String postDecoration){
    	String[] result = new String[values.length];
    	for(int i=0; i<values.length; i++){
    		result[i] = decorate(preDecoration, values[i], postDecoration);
    	}
    	return result;
    }

    public static String decorate(String preDecoration, String value, String postDecoration){
    	// StringBuffer.append(null) writes "null", so decorate("<", null, ">") gives "<null>".
    	return new StringBuffer().append(preDecoration).append(value).append(postDecoration).toString();
    }

    /**
     *
     * iterates over the keys and checks if one of the keys is part of the inValue string. Returns <code>true</code> if at
     * least one key matches a part of the inValue
     *
     * @param inValue the value to check
     * @param keys the keys to search For
     * @return <code>true</code> if at least one key is found
     */
    public static boolean contains(String inValue, String...keys){
        if(inValue != null && keys != null){
            for (String key : keys) {
                // An empty key matches any inValue. A null key raises NullPointerException.
                if (inValue.contains(key)) {
                    return true;
                }
            }
        }
        return false;
     }

 /**
  *
  * Compares the keys with the stringn values by String.equals(). Returns the index of the first hit.
  * Returns -1 if values or key is null or no hit found
  *
  * @param key the key of the String to search for
  * @param values the values to search for
  * @return the index of the first hit or -1 if no hit found
  */
    public static int search(String key, String... values) {
        if(key == null || values == null || values.length == 0) {
            return -1;
        }
        for (int i = 0; i < values.length; i++) {
            // Null entries in values never match.
            if(key.equals(values[i])){
                return i;
            }
        }
        return -1;
    }

    /**
     *
     * Compares the key with the stringn values by String.equals(). Returns true if the given
     * key matches one of the values or false if no hit found
     *
     * @param inValue the key of the String to search for
     * @param values the values to search for
     * @return true if not minus one
     */
    public static boolean isOneOf(String inValue, String... values) {
        return search(inValue, values) != -1;
    }

    /**
     * Checks if the given String is a valid uuid, use only chars
     * 'a' - 'f', '0' - '9' and four '-'.
     *
     * @param uuid an uuid
     * @return <code>true</code> if the given string is an uuid,
     * <code>false</code> otherwise
     */
    public static boolean isUUID(String uuid) {
        // Only lower-case hex is accepted, so upper-case UUIDs do not match. The pattern is
        // compiled on each call.
        String patternString = "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}";

        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(uuid);

        return matcher.matches();
    }

    /**
     *
     * Compares the key with the stringn values by String.startsWith(..). Returns true if the given
     * key matches one of the values or false if no hit found
     *
     * @param inValue the key of the String to search for
     * @param values the prefix values to search for
     * @return true if not minus one
     */
    public static boolean startsWithOneOf(String inValue, String[] values) {
        if (isSet(inValue) && values != null && values.length > 0) {
            for( String s: values ) {
                // An empty prefix matches any set inValue. A blank inValue never matches.
                if (inValue.startsWith(s)) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     *
     * Compares the keys with the stringn values by String.equalsIgnoreCase(). Returns true if any of the values is the same.
     * Returns false if values or key is null or no hit found
     *
     * @param key the key of the String to search for
     * @param values the values to search for
     * @return true if the key is one of the values
     */
    public static boolean equalsIgnoreCase(String key, String... values) {
        if(key != null && values != null) {
            for (String value : values) {
                if(key.equalsIgnoreCase(value)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     *
     * Compares the keys with the stringn values by String.equalsIgnoreCase(). Returns true if any of the values is the same.
     * Returns false if values or key is null or no hit found
     *
     * @param key the key of the String to search for
     * @param values the values to search for
     * @return true if the key is one of the values
     */
    public static boolean equalsIgnoreCase(String key, Collection<String> values) {
        if(key != null && values != null) {
            for (String value : values) {
                if(key.equalsIgnoreCase(value)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares the allPossibilities Strings with the valuesToIgnore and returns the remainder
     *
     * @param valuesToIgnore sub set of allPossibilities
     * @param allPossibilities super set of valuesToIgnore
     * @return the array of the remainder of the super set minus the sub set, null if nothing remains
     */
    public static String[] remainder(String[] valuesToIgnore, String[] allPossibilities) {
            if(valuesToIgnore==null) {
                // Returns the same array, not a copy.
                return allPossibilities;
            }

            if(allPossibilities==null) {
                return null;
            }
            ArrayList<String> resultArray = null;
            for (String possibility : allPossibilities) {
                if(!isOneOf(possibility, valuesToIgnore)) {
                    if(resultArray==null) {
                        resultArray = new ArrayList<String>();
                    }
                    resultArray.add(possibility);
                }
            }

            // An empty result becomes null, not an empty array.
            return convertStringArray(resultArray);
    }

    /**
     * Returns an String array of the given List of String.
     * If the given List of String is null or empty, null will be returned.
     *
     * @param stringArray the List of Strings to return as String[] or null
     * @return String[] of the given List of String or null, if the given List of String is null or empty
     */
    public static String[] convertStringArray(List<String> stringArray) {
        // Callers get null rather than an empty array for an empty list.
        return stringArray!=null&&!stringArray.isEmpty()?stringArray.toArray(new String[stringArray.size()]):null;
    }

    /**
     * Collects the entrys off all given String[]s and return the complete list as one String[].
     * The given Strings will not be checked for equality.
     *
     * @param arrays the String[]s to collect the entrys
     * @return a String[] of the collected entrys of all given String[]s
     */
    public static String[] addStringArrays(String[]... arrays) {
        List<String> result = new ArrayList<String>();
        if (arrays != null) {
            for (String[] array : arrays) {
                // Each inner array must be non-null, or Arrays.asList fails.
                result.addAll(Arrays.asList(array));
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Replace all German Umlaute in a string with ASCII respectively the following
     *  Umlaute: ä ö ü ß Ä Ö Ü
     *  Replacement: ae oe ue ss Ae Oe Ue
     *
     * @param text	String that should be converted
     *
     * @return String without German umlauts
     */
    public static String replaceUmlauts(String text) {
        String newText = text;
        if (newText != null) {
            newText = newText.replace("\u00e4", "ae");
            newText = newText.replace("\u00c4", "Ae");
            newText = newText.replace("\u00dc", "Ue");
            newText = newText.replace("\u00fc", "ue");
            newText = newText.replace("\u00f6", "oe");
            newText = newText.replace("\u00d6", "Oe");
            newText = newText.replace("\u00df", "ss");
        }
        return newText;
    }

    /**
     * Convert all German Umlaute in a string with ASCII.
     *
     * @param text
     * @return the same String with ASCII instead of special German umlaut.
     * @deprecated due to consistent naming of replace* mehtods: use replaceUmlauts(text)
     */
    @Deprecated
    public static String convertToASCII(String text) {
    	return StringUtil.replaceUmlauts(text);
    }

    /**
     * this methods provides a fast, basic way of replacing all \r\n and \n with &lt;br&gt; for HTML output.
     *
     * @param str   the input String
     * @return  a string where all \r\n and \n are replaced with &lt;br&gt;
     */
    public static String encodeCR(String str) {
        //first line: \r\n -> \n
        //second line: \n -> <br>
        String code = str;
        // \r\n must be folded first, or each Windows line end would become "\r<br>". Because
        // replace treats blank input as not set, a null or all-whitespace str such as "\n" yields
        // "".
        code = StringUtil.replace(code, "\r\n", "\n");
        code = StringUtil.replace(code, "\n", "<br>");
        return code;
    }

    /**
     * Escapes the special XML characters of the given text, same as {@link #escapeXml(String)}.
     *
     * @param text
     * @return the escaped text, empty if text is not set
     */
    public static String convertSpecialXMLCharacters(String text) {
    	return escapeXml(text);
    }
    
    public static String escapeXml(String text){
    	if(isNotSet(text)){
    		return "";
    	}
    	// &, <, >, " and ' are replaced with entities. Blank text gives "".
    	return StringEscapeUtils.escapeXml(text);
    }
    
    public static String escapeHtml(String text){
    	if(isNotSet(text)){
    		return "";
    	}
    	// Escapes with HTML 3.2 entities. Blank text gives "".
    	return StringEscapeUtils.escapeHtml3(text);
    }

    /**
     * Decodes a string that contains URL encoded octets to a unicode string.
     * <p>
     * It uses UTF-8 as encoding. If decoding fails, an unmodified string is
     * returned
     *
     * @param toDecode
     *
     * @return decoded string or unmodified toDecode if decoding fails
     */
    public static String urlDecodeUTF8(String toDecode) {
        try {
            // URLDecoder turns '+' into a space. A malformed % sequence raises
            // IllegalArgumentException, which gives the unmodified string.
            return URLDecoder.decode(toDecode, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return toDecode;
        }
    }

    /**
     *
     * returns the String between the first occurrence of left and the first occurrence of right.
     * If right is not in the string, the rest of the string after left is returned.
     *
     * @param string the String to search in
     * @param left the token that marks the left border
     * @param right the token that marks the right border
     * @return the String between left and right
     */
    public static String getStringBetween(String string, String left, String right) {
        int leftIndex  = string.indexOf(left) + left.length();
        int rightIndex = string.indexOf(right);
        if(rightIndex == -1){
            return string.substring(leftIndex);
        }
        return string.substring(leftIndex, rightIndex);
    }

    /**
     * counts the number of occurences of the second String in the first String
     *
     * @param string the baisc String
     * @param toCount the token to count
     * @return the number of occurences
     */
    public static int count(String string, String toCount) {
        // An empty toCount returns 0 here, because indexOf("") would never advance.
        if(string == null || toCount == null || toCount.length() == 0) {
            return 0;
        }
        int index = 0;
        int found = 0;
        while(true){
            index = string.indexOf(toCount, index);

            if(index == -1){
                return found;
            }

            // Matches do not overlap: count("aaa", "aa") is 1.
            index += toCount.length();
            ++found;
        }
    }

    /**
     * Creates a String containing all elements from the list separated by delimiter
     *
     * @param list the list of strings
     * @param delimiter the delimiter to separate each list element
     * @return an empty string, if list is empty, else a string with each element in the string separate by the delimiter
     */
    public static String serializeList(List<String>list, char delimiter) {
        StringBuffer stringBuffer= new StringBuffer();
        for (int i = 0, s = list.size(); i < s; ) {
        	stringBuffer.append(list.get(i));
            // The delimiter goes only between elements. Null elements are written as "null".
            if (++i<s) {
            	stringBuffer.append(delimiter);
            }
        }
        return stringBuffer.toString();
}

    /**
     * Concatenates the elements of the array, separated by ' ,' (blank comma).
     * <br>
     * The method returns an empty String if the <code>array</code> is null.
     *
     * @param array The String[] containing all the elements
     * @return the String of all elements seperated by ' ,'
     */
    public static String serializeStringArray(String[] array) {
     	StringBuffer stringBuffer= new StringBuffer();
    	if(array!=null){
    		int i=array.length;
            for (String item : array) {
                stringBuffer.append(item);
                // The separator is " ," (blank, comma), so ["a", "b"] gives "a ,b". i counts the
                // items still to write, so no separator follows the last one.
                if (--i>0) {
                    stringBuffer.append(" ,");
                }
            }
    	}
    	return stringBuffer.toString();
 }

    /**
     * transforms a serialized list into a datastructure
     * an empty element at the start or between two delimiters leads to "" as list element,
     * an empty element at the end is dropped
     *
     * @param listAsString the String to deserialize
     * @param delimiter the delimiter that was used to serialize the list
     * @return the List of String
     */
    public static List<String> deserializeList(String listAsString, char delimiter) {

        // A delimiter adds "" only when it starts the string or follows another delimiter. A
        // delimiter after a value just closes that value. With ',': "a,,b" gives [a, "", b], ",a"
        // gives ["", a], "a," gives [a], and "" gives []. So a list written by serializeList with
        // an empty last element comes back one element shorter.
        boolean wasDelimiter = true;
        String delim = new String(new char[] { delimiter });
        ArrayList<String> list = new ArrayList<String>();
        // With returnDelims true, each delimiter comes back as its own one-character token, which
        // the flag logic below needs in order to see empty elements.
        StringTokenizer t = new StringTokenizer(listAsString, delim, true);

        while(t.hasMoreTokens())
        {
           String token = t.nextToken();

           if (token.equals(delim))
           {
              if (wasDelimiter)
              {
                 token = "";
              }
              else
              {
                 token = null;
              }

              wasDelimiter = true;
           }
           else
           {
              wasDelimiter = false;
           }

           if (token != null)
           {
              list.add(token);
           }
        }

        return list;
     }

     /**
      * Removes all characters, which are not in the regex-expressions [A-Za-z0-9].
      *
      * @param str the String that should be filtered
      * @return	the filtered String
      */
    public static String removeNonCharacter(String str) {
        // Only ASCII letters and digits survive; umlauts and other letters are removed. Example:
        // "Ä-1x" gives "1x".
        return str.replaceAll("[^A-Za-z0-9]", "");
    }

    /**
     * This method replaces all subsequences of the input string that match [\n\r\f] with the
     * empty string.
     * <b>Warning:</b> The tabulator (\t)is not replaced.
     *
     * @param str  the input string.
     * @return  the input string without feed characters relics.
     */
    public static String removeFeedChars(String str) {
        if (str != null) {
                return str.replaceAll("[\n\r\f]", "");
        }
        return null;
    }

    /**
     * This method replaces all subsequences of the input string that match [\n\r\f] with the
     * space ( ) character.
     * <b>Warning:</b> The tabulator (\t)is not replaced.
     *
     * @param str  the input string.
     * @return  the input string without feed characters relics.
     */
    public static String replaceFeedChars(String str) {
        if (str != null) {
                return str.replaceAll("[\n\r\f]", " ");
        }
        return null;
    }


    public static String replaceIllegalWindowsChars(String name, String replace){
        if(name != null){
            // replace is used as a regex replacement string, so '$' and '\' in it have special
            // meaning.
            name = name.replaceAll("[\\\\\\\\/:*?\"<>|]", replace);
        }
        return name;
    }

    /**
     * Returns an int value with the numerical value of the passed String.
     * If parsing the integer from string fails, the passed default parameter is
     * returned.
     *
     * @param value the string to parse as int.
     * @param defaultValue the value to return in case of parsing errors.
     * @return the parsed int or the given default value in case of parsing errors.
     */
    public static int parseAsInt(String value, int defaultValue) {
        try {
            if (isSet(value)) {
                // Integer.parseInt accepts no surrounding whitespace, so " 5" falls back to
                // defaultValue. So do values outside the int range.
                return Integer.parseInt(value);
            } else {
                return defaultValue;
            }
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Returns a long value with the numerical value of the passed String.
     * If parsing the long from string fails, the passed default parameter is
     * returned
     *
     * @param value the string to parse as long
     * @param defaultValue the value to return in case of parsing errors.
     * @return the parsed long or the given default long in case of parsing errors.
     */
    public static long parseAsLong(String value, long defaultValue) {
        try {
            if (isSet(value)) {
                // Long.parseLong accepts no surrounding whitespace, so " 5" and values outside the
                // long range give defaultValue.
                return Long.parseLong(value);
            } else {
                return defaultValue;
            }
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Returns a boolean value with the <code>true</code> or <code>false</code> value of the passed String.
     * <p>
     * See API Documentation for method {@link Boolean#valueOf}.
     *
     * @param value the string to parse as boolean
     * @param defaultValue the value to return if value is not set.
     * @return the parsed boolean or the given default value if value is not set.
     */
    public static boolean parseAsBoolean(String value, boolean defaultValue) {
        if (isSet(value)) {
            // Any set value other than "true" in any letter case gives false, not defaultValue.
            // For example, "yes" and "1" give false.
            return Boolean.valueOf(value);
        } else {
            return defaultValue;
        }
    }

    /**
     * checks if the given location is a file location.
     *
     * @param location location that should be checked for a file URL
     *
     * @return <code>true</code> if the location is a file location, else <code>false</code>
     */
    public static boolean isFileLocation(String location){
        URI locationURI = null;
        try {
            locationURI = new URI(location);
        } catch (URISyntaxException e) {
            //inspected later
        }
        // A location that cannot be parsed, or has no scheme such as a relative path, counts as a
        // file location. The scheme is compared case-sensitively.
        return (locationURI == null || locationURI.getScheme() == null || locationURI.getScheme().equals("file"));
    }

    /**
     * checks if the given location is just a plain filename
     * @param location
     * @return  <code>true</code> if the location is a plain filename, else <code>false</code>
     */
    public static boolean isPlainFileName(String location) {
        // Either separator counts. location must not be null.
        return (location.indexOf('/') == -1 && location.indexOf('\\') == -1);
    }

    /**
     *
     * @param location the location to parse
     * @return the plain file name without directories or anything else
     */
    public static String getPlainFileName(String location){
        String fileName = location;
        // '?' becomes '.' before splitting, so "dir/file?x" gives "file.x". Any '/' takes
        // precedence: backslashes are split on only when no '/' occurs.
        fileName = fileName.replace('?', '.');
        if (fileName.indexOf('/') != -1) {
            return fileName.substring(fileName.lastIndexOf('/') + 1);
        } else if (fileName.indexOf('\\') != -1) {
            return fileName.substring(fileName.lastIndexOf('\\') + 1);
        }
        return fileName;
    }

    /**
     * The text gets wrapped at the first blank found at least position characters
     * after the last wrap; that blank is replaced by the wrap element.
     *
     * @param text
     *            the text to wrap
     * @param position
     *            the number of characters after which the next blank is replaced
     *            by the wrap element
     * @param wrapElement
     *            the element to insert instead of the blank
     * @return the wrapped text, the unchanged text if it is not longer than
     *         position, or empty string when <code>text</code> is null
     */
    public static String wrapWordAfter(String text, int position, String wrapElement) {
        if (text == null) {
            return "";
        }
        int l = text.length();
        int idx = position;
        int last = 0;
        StringBuilder buffer = new StringBuilder();

        // With position 3 and "\n", "aaa bbb ccc" becomes "aaa\nbbb\nccc". Each wrap consumes its
        // blank, and only ' ' is a wrap point, not other whitespace. Text not longer than position
        // is returned as is, even if it has blanks.
        if (idx < l) {
            while (idx < l) {
                // This skips at least position characters after the last wrap, then moves on to
                // the next blank. With position 0 every blank is replaced. position must not be
                // negative, or charAt is reached with a negative index.
                while (idx < l && (idx < last + position || !(text.charAt(idx) == ' '))) {
                    idx++;
                }
                if (idx < l) {
                    buffer.append(text.substring(last, idx)).append(wrapElement);
                    last = idx + 1;
                    continue;
                } else {
                    buffer.append(text.substring(last));
                }
            }
            return buffer.toString();
        } else {
            return text;
        }
    }

    /**
     * Returns the number of occurences of the specified char in the String.
     * @param s the string to count occurences in
     * @param c the char to search for
     * @return the number of occurences of the char in the String
     */
    public static int countChar(String s, char c) {
		if(s == null){
			return 0;
		}
		int found = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == c) {
				found++;
			}
		}
		return found;
	}
    
    /**
     * Gets the String value of an {@link Object} for trace purpose
     *
     * @param obj the {@link Object} to get the {@link String} value
     *
     * @return the String value or "null" if obj is null
     */
    public static String getStringValueForTrace(Object obj) {
        if (obj == null) {
            return "null";
        }

        String traceString;
        try {
            Object objToTrace = obj;
            // dom4j nodes are traced as their XML text rather than their toString().
            if (obj instanceof Node) {
                objToTrace = ((Node) obj).asXML();
            }
            traceString = objToTrace.toString();
            // Long values are cut to 2000 characters and marked with "[...]".
            if (traceString != null && traceString.length() > 2000) {
                //just the first 2000  characters
                return traceString.substring(0, 2000) + "[...]";
            }
        } catch (OutOfMemoryError ex) {
            // On OutOfMemoryError the trace text is given up and "" is returned.
            IBISUtilsHandler.freeMemory(0L);
            return "";
        }

        // toString() may return null, which is traced as "null".
        return traceString != null ? traceString : "null";
    }


    public static String escapeChar(String value, String signToEscape, String escapeSign){
        if(isNotSet(value)){
            return "";
        }
        if(isNotSet(signToEscape)){
            return value;
        }
        if(isNotSet(escapeSign)){
            return value;
        }
        StringBuilder builder = new StringBuilder();
        String valueStr = value;
        // Example with "'" and "\": "a'b'" gives "a\'b\'". Escape signs already present are not
        // escaped themselves. A blank signToEscape or escapeSign leaves value unchanged, but a
        // blank value gives "".
        while(valueStr.contains(signToEscape)){
            int idx = valueStr.indexOf(signToEscape);
            builder.append(valueStr.substring(0, idx));
            builder.append(escapeSign);
            builder.append(signToEscape);
            int len = idx+signToEscape.length();
            valueStr = valueStr.substring(len);
        }
        builder.append(valueStr);
        return builder.toString();
    }

    
    public static long getLineCount(String value){
        BufferedReader br;
        try {
            if (value == null) {
                return 0;
            }
            long lineCount = 0;
            br = new BufferedReader(new StringReader(value));
            // A final line terminator does not start a new line. "a\nb\n" and "a\r\nb" both give
            // 2, and "" gives 0.
            while (br.readLine() != null) {
                ++lineCount;
            }
            return lineCount;
        } catch (IOException ex) {
            return 0;
        }
    }
    
    public static String removeNewLines(String value) {
        if (value == null) {
            return null;
        }
        String result = value.replaceAll("\\n", "");
        result = result.replaceAll("\\r", "");
        return result;
    } 

    /**
     * Returns the String representation of a given, generic object
     * surrounded by quotes.
     *
     * If the object is null, then null is returned.
     *
     * @param s Object to quote
     *
     * @return the String representation surrounded by quotes
     */
    public static String quoted(Object s) {
        if (s != null) {
            // Quotes inside s are not escaped.
            return "\"" + s + "\"";
        }
        return null;
    }

    /**
     * Append a file separator, if path does not have already one and returns it
     * 
     * @param path
     * @return the path with a file separator
     */
    public static String appendFileSeparatorIfNeeded(String path) {
        // File.separator is "\" on Windows, so there "a/" gets "\" appended.
        return path.endsWith(File.separator) ? path : path + File.separator;
    }
    
    /**
     * Returns a single-quoted version of the given input
     * 
     * @param value string to quote
     * @return single-quoted version of value
     */
    public static String singleQuoted(String value) {
        // A null value gives "'null'" through string concatenation.
        return "'" + value + "'";
    }

    /**
     * Get the wrap set of password in a trace to prevent plain passwords in log
     * files. A character group of equal length filled with * is returned
     * 
     * @param password the password to trace
     * @return a set of * , same length as password, empty if password is null or not set
     */
    public static String getPasswordFormatForTrace(String password) {
        String returnValue = "";

        if (isSet(password)) {
            // A whitespace-only password gives "", because it counts as not set.
            returnValue = password.replaceAll(".", "*");
        }

        return returnValue;
    }

    /**
     * Correct a directory path of an edi_id: trailing characters other than letters, digits and '-'
     * are removed and every other group of such characters is replaced by '_'.
     * On Windows the result is lower case.
     * 
     * @param directoryPath
     * @return the corrected directoryPath
     */
    public static String getDirectoryForEDIId(String directoryPath) {

        // Example: "ab//c d/" gives "ab/c d" after these two steps and "ab_c_d" after the next.
        String newDirectory = directoryPath.replaceAll("/+", "/").replaceAll("[^-A-Za-z0-9]+$", "");
        newDirectory = newDirectory.replaceAll("[^-A-Za-z0-9]+", "_");

        if (System.getProperty("os.name").indexOf("Windows") != -1) {
            newDirectory = newDirectory.toLowerCase();
        }
        return newDirectory;
    }

    /**
     * Returns given string or empty string, if content is <tt>null</tt>
     *
     * @param value
     * @return the value or an empty string if value is null
     */
    public static String getValidString(String value) {
        return value == null ? "" : value;
    }
    
    /**
     * Creates an alph-numeric String with the length provided in the parameter
     * @param length length of the expected String in chars.
     * @return a random alphanumeric String with the given length
     */
    public static String getRandomAlphaNumericString(int length) {
        // A length of 0 gives "". A negative length raises IllegalArgumentException.
        return RandomStringUtils.random(length, true, true);
    }
    
    /**
     * Each match is a run of characters other than '/' and '['. A match may be followed by one
     * bracketed predicate. The lazy .*? stops at the first ']', so a '/' inside a predicate does
     * not split. Example: "a/b[c/d]/e" gives "a", "b[c/d]", "e". Leading, trailing and doubled
     * slashes yield no empty elements.
     */
    private static Pattern __xPathSplitterPattern = Pattern.compile("[^/\\[]+(\\[.*?\\])?");
}
