/*
 * Turns a JAXB Filter tree into an LDAP search filter string such as (&(cn=a)(sn=b)), built once
 * in the constructor and returned by toString. buildFilter walks a Filter by checking its and, or
 * and not parts first and otherwise writes a single comparison. Members of a filter set arrive as
 * JAXBElements, and addFilter chooses the output from the runtime class of each element's value
 * and from its QName. The QNames of the and, or and not elements are read by reflection from
 * ObjectFactory's static fields each time one is tested. Every comparison goes through
 * addToFilter, which escapes backslash, parentheses and NUL, and also the asterisk except in
 * presence and substring tests.
 */
package com.velnonex.ibis.plugins.ldap.core.utils;

import com.velnonex.ibis.plugins.ldap.core.data.AttributeDescription;
import com.velnonex.ibis.plugins.ldap.core.data.AttributeValueAssertion;
import com.velnonex.ibis.plugins.ldap.core.data.Filter;
import com.velnonex.ibis.plugins.ldap.core.data.FilterSet;
import com.velnonex.ibis.plugins.ldap.core.data.MatchingRuleAssertion;
import com.velnonex.ibis.plugins.ldap.core.data.ObjectFactory;
import com.velnonex.ibis.plugins.ldap.core.data.SubstringFilter;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.lang.reflect.Field;
import java.util.List;

import javax.xml.bind.JAXBElement;

public class LDAPSearchFilter {
	/**
	 * Holds the finished filter text. Only the constructor writes to it, so toString returns the
	 * same string on every call.
	 */
	private final StringBuilder builder;

	/**
	 * Builds the whole filter eagerly, so an unknown element type fails here with
	 * VelnonexException rather than when toString is called.
	 */
	public LDAPSearchFilter(Filter filter) throws VelnonexException {
		super();
		this.builder = new StringBuilder();
		this.buildFilter(filter, this.builder);
	}
	
	/**
	 * Build an LDAP filter string.
	 * @param filter current {@link Filter}
	 * @param builder current filter string builder
	 * @throws VelnonexException if the filter contains an unknown filter type
	 */
	private void buildFilter(Filter filter, StringBuilder builder) throws VelnonexException {
		// The branches are tried in a fixed order. If a Filter has more than one of and, or and
		// not set, only the first is written and the rest are ignored.
		if (filter.getAnd() != null) {
			buildAndFilterSet(filter.getAnd(), builder);
		} else if (filter.getOr() != null) {
			buildOrFilterSet(filter.getOr(), builder);
		} else if (filter.getNot() != null) {
			buildNotFilter(filter.getNot(), builder);
		} else {
			buildOtherFilter(filter, builder);
		}
	}
	
	/**
	 * Uses the same first-match rule for the leaf comparisons, in the order approx, equality,
	 * greater, less, present, substrings, extensible. A Filter with none of them set appends
	 * nothing at all.
	 */
	private void buildOtherFilter(Filter filter, StringBuilder builder) {
		if (filter.getApproxMatch() != null) {
			addApproxMatchToFilter(filter.getApproxMatch(), builder);
		} else if (filter.getEqualityMatch() != null) {
			addEqualityMatchToFilter(filter.getEqualityMatch(), builder);
		} else if (filter.getGreaterOrEqual() != null) {
			addGreaterOrEqualToFilter(filter.getGreaterOrEqual(), builder);
		} else if (filter.getLessOrEqual() != null) {
			addLessOrEqualToFilter(filter.getLessOrEqual(), builder);
		} else if (filter.getPresent() != null) {
			addPresentToFilter(filter.getPresent(), builder);
		} else if (filter.getSubstrings() != null) {
			addSubstringToFilter(filter.getSubstrings(), builder);
		} else if (filter.getExtensibleMatch() != null) {
			addExtensibleMatchToFilter(filter.getExtensibleMatch(), builder);
		}
	}
	
	private void buildOrFilterSet(FilterSet orFilterSet, StringBuilder builder) throws VelnonexException {
		buildFilterSet("|", orFilterSet, builder);
	}
	
	private void buildAndFilterSet(FilterSet andFilters, StringBuilder builder) throws VelnonexException {
		buildFilterSet("&", andFilters, builder);
	}
	
	private void buildNotFilter(Filter value, StringBuilder builder) throws VelnonexException {
		builder.append("(!");
		buildFilter(value, builder);
		builder.append(")");
	}
	
	/**
	 * A null set appends nothing, not even parentheses. An empty group still writes the operator,
	 * so an empty and set becomes (&). Members are written one after another with no separator;
	 * for example, two equality members give (|(cn=a)(cn=b)).
	 */
	private void buildFilterSet(String logicalOperator, FilterSet filterSet, StringBuilder builder) throws VelnonexException {
		if (filterSet == null) {
			return;
		}
		
		builder.append("(");
		builder.append(logicalOperator);
		
		List<JAXBElement<?>> filters = filterSet.getFilterGroup();
		for (JAXBElement<?> filter : filters) {
			addFilter(filter, builder);
		}
		
		builder.append(")");
	}
	
	/**
	 * Dispatches on the value's runtime class, not on the element name. For
	 * AttributeValueAssertion the element name then picks the comparator. Any other value class
	 * throws VelnonexException.
	 */
	private void addFilter(JAXBElement<?> filter, StringBuilder builder) throws VelnonexException {
		Object value = filter.getValue();
		
		if (value instanceof AttributeValueAssertion) {
			addAttributeValueAssertion(filter, (AttributeValueAssertion) value, builder);
		} else if (value instanceof Filter) {
			addFilter(filter, (Filter) value, builder);
		} else if (value instanceof FilterSet) {
			addFilterSet(filter, (FilterSet) value, builder);
		} else if (value instanceof SubstringFilter) {
			addSubstringFilter(filter, (SubstringFilter) value, builder);
		} else if (value instanceof AttributeDescription) {
			addAttributeDescription(filter, (AttributeDescription) value, builder);
		} else if (value instanceof MatchingRuleAssertion) {
			addMatchingRuleAssertion(filter, (MatchingRuleAssertion) value, builder);
		} else {
			throw new VelnonexException("Unknown filter type: " + value.getClass().getCanonicalName());
		}
	}
	
	/**
	 * openFilter and closeFilter write only when the element is named and, or or not. For the
	 * usual element names they append nothing, and the output is the bare comparison.
	 */
	private void addMatchingRuleAssertion(JAXBElement<?> filter, MatchingRuleAssertion value, StringBuilder builder) throws VelnonexException {
		openFilter(filter, builder);
		addExtensibleMatchToFilter(value, builder);
		closeFilter(filter, builder);
	}

	private void addAttributeDescription(JAXBElement<?> filter, AttributeDescription value, StringBuilder builder) throws VelnonexException {
		openFilter(filter, builder);
		addPresentToFilter(value, builder);
		closeFilter(filter, builder);

	}

	private void addSubstringFilter(JAXBElement<?> filter, SubstringFilter value, StringBuilder builder) throws VelnonexException {
		openFilter(filter, builder);
		addSubstringToFilter(value, builder);
		closeFilter(filter, builder);
	}

	/**
	 * The element's QName, not the set itself, decides the operator. A set under the not name is
	 * written as (! followed by each member and a closing parenthesis.
	 */
	private void addFilterSet(JAXBElement<?> filter, FilterSet value, StringBuilder builder) throws VelnonexException {
		if (isAndFilter(filter)) {
			buildAndFilterSet(value, builder);
		} else if (isOrFilter(filter)) {
			buildOrFilterSet(value, builder);
		} else if (isNotFilter(filter)) {
			buildFilterSet("!", value, builder);
		} else {
			throw new VelnonexException("Unknown filter type: " + value.getClass().getCanonicalName());
		}
	}

	/**
	 * A nested Filter is accepted in two ways. Under an and, or or not element name, it is wrapped
	 * in that operator and walked again. Under any other name, it must itself carry and, or or
	 * not, which is then written directly. A nested Filter that holds only a comparison under some
	 * other name throws.
	 */
	private void addFilter(JAXBElement<?> filter, Filter value, StringBuilder builder) throws VelnonexException {
		if (isAndFilter(filter) || isOrFilter(filter) || isNotFilter(filter)) {
			openFilter(filter, builder);
			buildFilter(value, builder);
			closeFilter(filter, builder);
		} else if (isAndFilter(value) || isOrFilter(value) || isNotFilter(value)) {
			
			if (isAndFilter(value)) {
				buildAndFilterSet(value.getAnd(), builder);
			} else if (isOrFilter(value)) {
				buildOrFilterSet(value.getOr(), builder);
			} else if (isNotFilter(value)) {
				buildNotFilter(value.getNot(), builder);
			}
		} else {
			throw new VelnonexException("Unknown filter type: " + value.getClass().getCanonicalName());
		}
	}
	
	private void addAttributeValueAssertion(JAXBElement<?> filter, AttributeValueAssertion attrValue, StringBuilder builder) throws VelnonexException {
		// The comparator is chosen by the element's local name, compared ignoring case, because
		// all four comparisons share the AttributeValueAssertion type.
		String name = filter.getName().getLocalPart();
		if (name.equalsIgnoreCase("approxMatch")) {
			addApproxMatchToFilter(attrValue, builder);
		} else if (name.equalsIgnoreCase("equalityMatch")) {
			addEqualityMatchToFilter(attrValue, builder);
		} else if (name.equalsIgnoreCase("greaterOrEqual")) {
			addGreaterOrEqualToFilter(attrValue, builder);
		} else if (name.equalsIgnoreCase("lessOrEqual")) {
			addLessOrEqualToFilter(attrValue, builder);
		} else {
			throw new VelnonexException("Unknown match: " + name + "-" + attrValue.getClass().getCanonicalName());
		}
	}

	private void addApproxMatchToFilter(AttributeValueAssertion approxMatch, StringBuilder builder) {
		addToFilter("~=", approxMatch, builder);
	}

	private void addEqualityMatchToFilter(AttributeValueAssertion equalityMatch, StringBuilder builder) {
		addToFilter("=", equalityMatch, builder);
	}

	/**
	 * Builds the attribute part from optional pieces in the order name, :dn, :rule, then appends
	 * :=. Example: name cn, dnAttributes true, rule caseExactMatch and value Bob give
	 * (cn:dn:caseExactMatch:=Bob); with only a rule set the result is (:caseExactMatch:=Bob).
	 * Asterisks in the value are escaped.
	 */
	private void addExtensibleMatchToFilter(MatchingRuleAssertion extensibleMatch, StringBuilder builder) {
		final String name = extensibleMatch.getName();
		final String value = extensibleMatch.getValue();
		final String matchingRule = extensibleMatch.getMatchingRule();
		final boolean isDNAttributes = extensibleMatch.isDnAttributes();
		
		String extensibleName = "";
		if (StringUtil.isSet(name)) {
			extensibleName += name;
		}
		
		if (isDNAttributes) {
			extensibleName += ":dn";
		}
		
		if (StringUtil.isSet(matchingRule)) {
			extensibleName += (":" + matchingRule);
		}
		addToFilter(":=", extensibleName, value, builder);
	}
	private void addGreaterOrEqualToFilter(AttributeValueAssertion assertion, StringBuilder builder) {
		addToFilter(">=", assertion, builder);
	}

	private void addLessOrEqualToFilter(AttributeValueAssertion assertion, StringBuilder builder) {
		addToFilter("<=", assertion, builder);
	}

	/**
	 * Writes (name=*) with wildcards kept, so the asterisk is not escaped to \2a.
	 */
	private void addPresentToFilter(AttributeDescription present, StringBuilder builder) {
		String name = present.getName();
		addToFilter("=", name, "*", true, builder);
	}

	/**
	 * Uses only the first of initial, final or any that is set. Initial and final are written as
	 * given, with their own asterisks kept.
	 */
	private void addSubstringToFilter(SubstringFilter subStrings, StringBuilder builder) {
		String name = subStrings.getName();
		if (StringUtil.isSet(subStrings.getInitial())) {
			addToFilter("=", name, subStrings.getInitial(), true, builder);
		} else if (StringUtil.isSet(subStrings.getFinal())) {
			addToFilter("=", name, subStrings.getFinal(), true, builder);
		} else if (subStrings.getAny() != null) {
			String anyString = getAnyString(subStrings.getAny());
			addToFilter("=", name, anyString, true, builder);
		}
	}
	
	/**
	 * Joins the any parts between asterisks, adding one only when the text does not already end in
	 * *. Example: [ab, cd] gives *ab*cd*, [ab*] gives *ab*, and an empty list gives *.
	 */
	private String getAnyString(List<String> subStrings) {
		final StringBuilder anyString = new StringBuilder("*");
		for (String anyValue : subStrings) {
			anyString.append(anyValue);
			if (getLastCharInBuilder(anyString) != '*') {
				anyString.append("*");
			}
		}
		return anyString.toString();
	}
	
	/**
	 * Requires a non-empty builder; getAnyString seeds its builder with * so charAt never gets
	 * index -1.
	 */
	private char getLastCharInBuilder(StringBuilder builder) {
		return builder.charAt(builder.length() - 1);
	}

	private void addToFilter(String comparator, AttributeValueAssertion assertion, StringBuilder builder) {
		if (assertion == null) {
			return;
		}
		String name = assertion.getName();
		String value = assertion.getValue();
		
		addToFilter(comparator, name, value, builder);
	}

	private void addToFilter(String comparator, String name, String value, StringBuilder builder) {
		addToFilter(comparator, name, value, false, builder);
	}

	/**
	 * Every comparison is wrapped in its own parentheses around the name, comparator and escaped
	 * value. The name itself is appended unescaped.
	 */
	private void addToFilter(String comparator, String name, String value, boolean keepWildcards, StringBuilder builder) {
		builder.append("(");
		builder.append(name);
		builder.append(comparator);
		
		String result = escapeFilterValue(value, keepWildcards);
		builder.append(result);
		
		builder.append(")");
	}

	/**
	 * Escapes characters that are special in filter values as a backslash followed by two hex
	 * digits. Example: a*(b) gives a\2a\28b\29, or a*\28b\29 when keepWildcards is true. Returns
	 * null for a null value.
	 */
	private static String escapeFilterValue(String value, boolean keepWildcards) {
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				escaped.append("\\5c");
				break;
			case '(':
				escaped.append("\\28");
				break;
			case ')':
				escaped.append("\\29");
				break;
			case '\0':
				escaped.append("\\00");
				break;
			case '*':
				escaped.append(keepWildcards ? "*" : "\\2a");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Appends only for the three logical element names and otherwise leaves the builder untouched.
	 * Each test reads the QName by reflection.
	 */
	private void openFilter(JAXBElement<?> filter, StringBuilder builder) throws VelnonexException {
		if (isAndFilter(filter)) {
			builder.append("(&");
		} else if (isOrFilter(filter)) {
			builder.append("(|");
		} else if (isNotFilter(filter)) {
			builder.append("(!");
		}
	}

	/**
	 * Pairs with openFilter: it closes exactly when openFilter opened, which keeps the parentheses
	 * balanced.
	 */
	private void closeFilter(JAXBElement<?> filter, StringBuilder builder) throws VelnonexException {
		if (isAndFilter(filter) || isOrFilter(filter) || isNotFilter(filter)) {
			builder.append(")");
		}
	}

	private boolean isAndFilter(Filter filter) {
		return (filter != null && filter.getAnd() != null);
	}

	/**
	 * The QName is read from ObjectFactory by reflection on every call. Renaming that field makes
	 * this throw VelnonexException.
	 */
	private boolean isAndFilter(JAXBElement<?> filter) throws VelnonexException {
		if (filter != null) {
			Object qName = getStaticFieldValue(ObjectFactory.class, "_FilterSetAnd_QNAME");
			return filter.getName().equals(qName);
		}
		return false;
	}

	private boolean isNotFilter(Filter filter) {
		return (filter != null && filter.getNot() != null);
	}

	/**
	 * Does the same reflective lookup as isAndFilter, for the QName of the not element.
	 */
	private boolean isNotFilter(JAXBElement<?> filter) throws VelnonexException {
		if (filter != null) {
			Object qName = getStaticFieldValue(ObjectFactory.class, "_FilterSetNot_QNAME");
			return filter.getName().equals(qName);
		}
		return false;
	}

	private boolean isOrFilter(Filter filter) {
		return (filter != null && filter.getOr() != null);
	}

	private boolean isOrFilter(JAXBElement<?> filter) throws VelnonexException {
		if (filter != null) {
			Object qName = getStaticFieldValue(ObjectFactory.class, "_FilterSetOr_QNAME");
			return filter.getName().equals(qName);
		}
		return false;
	}
	
	/**
	 * Reads a static field by name. setAccessible lets it read a private field, and get(null)
	 * works because the field is static. Both reflection failures are rethrown as
	 * VelnonexException.
	 */
	private Object getStaticFieldValue(Class<?> clazz, String staticFieldName) throws VelnonexException {
		try {
			Field field = clazz.getDeclaredField(staticFieldName);
			field.setAccessible(true);
			
			return field.get(null);
		} catch (NoSuchFieldException e) {
			throw new VelnonexException("Implementation error!", e);
		} catch (IllegalAccessException e) {
			throw new VelnonexException("Implementation error!", e);
		}
	}
	
	/**
	 * Returns the text built in the constructor.
	 */
	@Override
	public String toString() {
		return builder.toString();
	}
}
