package com.velnonex.ibis.server.task;

import com.velnonex.ibis.server.task.filter.AdditionalFieldVerifier;

import java.io.Serializable;

/**
 * This class implements sorting specific for the additional fields. 
 * This sorting is affected to a value of one of {@linkplain StringField}, {@linkplain NumberField}, {@linkplain DateField}.
 *
 */
public class AdditionalFieldSorting extends Sorting implements Serializable {
	
	/**
	 * The data type decides which of locale or dateFormat is used. Both are mutable and may be
	 * null when they do not apply.
	 */
	private final AdditionalFieldVerifier.DataType dataType;
	private String locale;
	private String dateFormat;
	
	/**
	 * The constructor 
	 * 
	 * @param fieldName name of the additional field. 
	 * @param ascending flag specifying an ascending or descending order, 
	 * not necessary for the aggregated sortings
	 * @param dataType the data type
	 * @param locale locale of the string field. Used only for the {@link AdditionalFieldVerifier.DataType#STRING}
	 * @param dateFormat date format of the field value. Used only for the {@link AdditionalFieldVerifier.DataType#DATE}
	 */
	public AdditionalFieldSorting(String fieldName, boolean ascending, AdditionalFieldVerifier.DataType dataType, String locale, String dateFormat) {
		// The field name becomes the Sorting field name.
		super(fieldName, ascending);
		
		this.dataType = dataType;
		this.locale = locale;
		this.dateFormat = dateFormat;
	}
	
	/**
	 * Returns the data type
	 * 
	 * @return the data type
	 */
	public AdditionalFieldVerifier.DataType getDataType() {
		return this.dataType;
	}
	
	/**
	 * Gets the locale
	 * 
	 * @return the locale of the string field. Used only for the {@link AdditionalFieldVerifier.DataType#STRING}
	 */
	public String getLocale() {
		return this.locale;
	}

	/**
	 * Gets the date format
	 * 
	 * @return the date format of the field value. Used only for the {@link AdditionalFieldVerifier.DataType#DATE}
	 */
	public String getDateFormat() {
		return this.dateFormat;
	}

	/**
	 * Sets the locale 
	 * 
	 * @param locale the locale
	 */
	public void setLocale(String locale) {
		this.locale = locale;
	}

	/**
	 * Sets the date format
	 * 
	 * @param dateFormat the date format
	 */
	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

}
