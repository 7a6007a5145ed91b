/*
 * Represents a single condition on a task: a field name, a comparison type, a value, and options
 * for data type, locale, date format, case sensitivity, language and inversion. match picks a
 * verifier, either one found by the name or, for filters flagged as new additional filters, a
 * value verifier chosen by whether a language is set. The verifier reads this filter's settings
 * back while testing the task, and the result is then XORed with the inversion flag.
 */
package com.velnonex.ibis.server.task.filter;

import com.velnonex.ibis.server.task.Task;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

public class Filter implements ITaskFilter {

	public enum Comparison {
		EQUAL,
		UNEQUAL,
		GREATER,
		LESSER,
		GREATER_EQUAL,
		LESSER_EQUAL,
		SUBSTRING,
		NOT_EMPTY,
		IS_EMPTY,
		IS_NULL,
		OTHER,
		WILDCARD;
	}

	private static final IBISTracer Tracer = IBISTracer.getTracer(Filter.class);

	private String name;

	private Comparable value;

	private Comparable toValue;

	private boolean isNewAdditionalFilter;

	private AdditionalFieldVerifier.DataType dataType;

	private String locale;

	private String dateFormat;

	private Comparison comparisonType;

	private boolean isInverted;

	private boolean isCaseSensitive;

	private String language;

	/**
	 * Defaults are a STRING data type, an empty locale and date format (so conversion falls back
	 * to US and the default patterns), EQUAL and case sensitive; a null value is rejected by
	 * setValue.
	 */
	public Filter(String name, Comparable value) {
		this.dataType = AdditionalFieldVerifier.DataType.STRING;
		this.locale = "";
		this.dateFormat = "";
		this.comparisonType = Comparison.EQUAL;
		this.isCaseSensitive = true;
		this.name = name;
		this.setValue(value);
	}
	
	public Filter(String name, Comparable value, boolean isNewAdditionalFilter) {
		this.dataType = AdditionalFieldVerifier.DataType.STRING;
		this.locale = "";
		this.dateFormat = "";
		this.comparisonType = Comparison.EQUAL;
		this.isCaseSensitive = true;
		this.name = name;
		this.setValue(value);
		this.isNewAdditionalFilter = isNewAdditionalFilter;
	}

	public Comparison getComparisonType() {
		return comparisonType;
	}

	public void setComparisonType(Comparison comparisonType) {
		this.comparisonType = comparisonType;
	}

	public boolean getIsCaseSensitive() {
		return isCaseSensitive;
	}

	public void setIsCaseSensitive(boolean isCaseSensitive) {
		this.isCaseSensitive = isCaseSensitive;
	}

	/**
	 * Parses an operator symbol after trimming and lowercasing, so " LIKE " gives SUBSTRING and
	 * ">0" gives NOT_EMPTY; unrecognised input gives OTHER, and IS_EMPTY and IS_NULL are never
	 * produced here. A null argument throws NullPointerException.
	 */
	public static Comparison parseComparisonType(String comparison) {
		String c = comparison.toLowerCase().trim();
		switch (c) {
		case "=":
			return Comparison.EQUAL;
		case "!=":
			return Comparison.UNEQUAL;
		case ">":
			return Comparison.GREATER;
		case "<":
			return Comparison.LESSER;
		case ">=":
			return Comparison.GREATER_EQUAL;
		case "<=":
			return Comparison.LESSER_EQUAL;
		case "like":
			return Comparison.SUBSTRING;
		case ">0":
			return Comparison.NOT_EMPTY;
		case "wildcard":
			return Comparison.WILDCARD;
		default:
			return Comparison.OTHER;
		}
	}

	public String getName() {
		return name;
	}

	public Comparable getValue() {
		return value;
	}

	public Comparable getToValue() {
		return toValue;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(Comparable value) {
		if (value == null) {
			throw new IllegalArgumentException("Filter value is null!");
		} else {
			this.value = value;
		}
	}

	public void setToValue(Comparable toValue) {
		this.toValue = toValue;
	}

	/**
	 * A new verifier is built on each call, and match calls this once per task; the language
	 * decides between a language-keyed lookup and a scan by derived field name.
	 */
	public FilterVerifier getFilterVerifier() {
		if(isNewAdditionalFilter) {
			if(StringUtil.isSet(language)) {
				return new AdditionalFieldVerifierWithLanguage(language);
			}
			return new AdditionalFieldVerifier(AdditionalFieldVerifier.Type.VALUE);
		}
		return FilterVerifier.getFilterVerifierByName(this.name);
	}
	
	public void setDataType(AdditionalFieldVerifier.DataType dataType) {
		if (dataType == null) {
			throw new IllegalArgumentException("Parameter 'dataType' is null");
		}
		this.dataType = dataType;
	}

	public AdditionalFieldVerifier.DataType getDataType() {
		return dataType;
	}

	public void setLocale(String locale) {
		if (locale == null) {
			throw new IllegalArgumentException("Parameter 'locale' is null");
		}
		this.locale = locale;
	}

	public String getLocale() {
		return locale;
	}

	public void setDateFormat(String dateFormat) {
		if (dateFormat == null) {
			throw new IllegalArgumentException("Parameter 'dateFormat' is null");
		}
		this.dateFormat = dateFormat;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public boolean isInverted() {
		return isInverted;
	}

	public void setInverted(boolean isInverted) {
		this.isInverted = isInverted;
	}

	@Override
	public boolean match(Task task) {
		boolean result = false;
		FilterVerifier filterVerifier = getFilterVerifier();
		if (filterVerifier != null) {
			result = filterVerifier.filter(task, this);
		} else {
			Tracer.error("Unknown filter type: " + this.getName());
		}
		// A missing verifier gives false before inversion, so an unknown filter name matches every
		// task when inverted.
		return isInverted ^ result; // return true, if both values are different
	}

	public String getLanguage() {
		return language;
	}

	@Override
	public void setLanguage(String language) {
		this.language = language;
	}

}
