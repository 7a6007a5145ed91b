/*
 * Decides whether a task's additional string fields satisfy a filter, testing one attribute of
 * each field chosen by the Type given at construction: name, index, language or value. The
 * task-level filter derives a field name from the filter name and checks only that field, or else
 * tests every field and stops at the first match. Value checks either compare the raw string or
 * first convert it with convertToDataType to a Long, Double or Date, using the filter's data type,
 * locale and date format.
 */
package com.velnonex.ibis.server.task.filter;

import com.velnonex.ibis.server.task.AdditionalStringField;
import com.velnonex.ibis.server.task.Task;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;

public class AdditionalFieldVerifier extends FilterVerifier {

	private static final IBISTracer Tracer = IBISTracer
			.getTracer(AdditionalFieldVerifier.class);

	public static final String DATA_TYPE_SUFFIX = "Type";

	public static final String FILTER_DATA_TYPE_SUFFIX = "FilterType";

	public static final String SORT_DATA_TYPE_SUFFIX = "SortType";

	public enum DataType {
		LONG, DOUBLE, DATE, DATETIME, STRING
	}

	public enum Type {
		NAME, INDEX, LANGUAGE, VALUE
	}

	/**
	 * Used for DOUBLE parsing when the filter gives no locale, so "1,234.5" parses to 1234.5.
	 */
	private static final Locale DEFAULT_LOCALE = Locale.US;

	private static final String DEFAULT_DATE_FORMAT = "yyyy.MM.dd";

	private static final String DEFAULT_DATETIME_FORMAT = "yyyy.MM.dd'T'HH:mm:ss";

	private final Type type;

	public AdditionalFieldVerifier(Type type) {
		super();
		this.type = type;
	}

	@Override
	public boolean filter(Task task, Filter filter) {
		String fieldName = null;
		// A name containing "Field" after its first character targets one field: "colorField"
		// becomes "color", and lastIndexOf turns "myFieldField" into "myField". A name that starts
		// with or lacks "Field" leaves fieldName null, and every field is tested.
		if (filter.getName().indexOf("Field") > 0) {
			fieldName = filter.getName();
			fieldName = fieldName
					.substring(0, fieldName.lastIndexOf("Field"));
		}
		AdditionalStringField field = null;
		if (StringUtil.isSet(fieldName)) {
			field = task.getStringField(fieldName);
			// A named field that does not exist means no match; there is no fallback to scanning
			// all fields.
			if (field != null) {
				return filter(field, filter);
			}
		} else {
			for (AdditionalStringField f : task.getStringFields()) {
				if (filter(f, filter)) {
					return true;
				}
			}
		}
		return false;
	}

	protected boolean filter(AdditionalStringField field, Filter filter) {
		switch (type) {
		case NAME:
			if (checkString(field.getName(), filter)) {
				return true;
			}
			break;
		case INDEX:
			if (checkLong((long) field.getIndex(), filter)) {
				return true;
			}
			break;
		case LANGUAGE:
			if (checkString(field.getLanguage(), filter)) {
				return true;
			}
			break;
		case VALUE:
			if (checkValue(field, filter)) {
				return true;
			}
			break;
		default:
			break;
		}

		return false;
	}

	private boolean checkValue(AdditionalStringField field, Filter filter) {
		DataType dataType = filter.getDataType();
		switch (dataType) {
		case STRING:
			if (checkString(field.getValue(), filter)) {
				return true;
			}
			break;
		case LONG:
		case DOUBLE:
		case DATE:
		case DATETIME:
			try {
				Comparable parsedValue = convertToDataType(field.getValue(),
						dataType, filter.getLocale(), filter.getDateFormat());
				if (checkComparable(parsedValue, filter)) {
					return true;
				}
			} catch (VelnonexException e) {
				// values that cannot be parsed do not match
			}
			break;
		default:
			break;
		}

		return false;
	}
	
	/**
	 * Maps a data type name case-insensitively, e.g. "double" to DOUBLE; an empty name yields
	 * STRING, and so does an unknown one, which is also logged as an error.
	 */
	public static DataType parseDataType(String dataTypeParameter) {
		DataType dataType = DataType.STRING;
		if (StringUtil.isSet(dataTypeParameter)) {
			try {
				dataType = Enum.valueOf(DataType.class,
						dataTypeParameter.toUpperCase());
			} catch (IllegalArgumentException ex) {
				Tracer.error("Unknown data type: " + dataTypeParameter);
			}
		}
		return dataType;
	}

	/**
	 * Turns a stored string into a Comparable of the requested type. Parse failures surface as
	 * VelnonexException so callers can treat them as "no match".
	 */
	public static Comparable convertToDataType(String value, DataType dataType,
			String locale, String dateFormat) throws VelnonexException {
		// The caller's dateFormat stays untouched so the error message reports what was requested,
		// not the default substituted below.
		String dateFormatToUse = dateFormat;
		try {
			switch (dataType) {
			case LONG:
				return Long.parseLong(value);
			case DOUBLE: {
				Locale localeToUse = DEFAULT_LOCALE;
				if (StringUtil.isSet(locale)) {
					localeToUse = LocaleUtils.toLocale(locale);
				}
				NumberFormat format = NumberFormat.getInstance(localeToUse);
				// NumberFormat.parse reads from the start of the string and stops at the first
				// unparseable character, so "12abc" yields 12; only a string with no leading
				// number raises ParseException.
				Number number = format.parse(value);
				return number.doubleValue();
			}
			// DATE falls through to DATETIME: its default pattern is set first, so the DATETIME
			// default is skipped and both share the parsing code.
			case DATE:
				if (dateFormatToUse == null || dateFormatToUse.isEmpty()) {
					dateFormatToUse = DEFAULT_DATE_FORMAT;
				}
			case DATETIME: {
				if (dateFormatToUse == null || dateFormatToUse.isEmpty()) {
					dateFormatToUse = DEFAULT_DATETIME_FORMAT;
				}
				SimpleDateFormat simpleFormat = new SimpleDateFormat(
						dateFormatToUse);
				return simpleFormat.parse(value);
			}
			default:
				return value;
			}
		} catch (NumberFormatException | ParseException e) {
			throw new VelnonexException("Cannot parse value: " + value
					+ " dataType: " + dataType + " locale: " + locale
					+ " dateFormat: " + dateFormat);
		}
	}

}
