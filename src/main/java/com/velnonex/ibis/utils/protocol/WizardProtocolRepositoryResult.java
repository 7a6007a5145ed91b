/*
 * A repository-specific report result that turns a Created or Modified marker into the description
 * key "ReportRepository.Created" or "ReportRepository.Modified". It also keeps the affected
 * RepositoryObject and any properties alongside. ResultType maps onto the integer result types of
 * the base class. Since asXML is inherited unchanged, only the key and params are serialized; the
 * description type, repository object and properties exist in memory only.
 */
package com.velnonex.ibis.utils.protocol;

import com.velnonex.ibis.server.repository.types.RepositoryObject;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * Result for the inubitizer reports, which contains information about the added repositoryentries
 *
 */
public class WizardProtocolRepositoryResult extends WizardProtocolResult {

	private static final String DESCRIPTION_BASE_STRING = "ReportRepository.";

	private DescriptionType descriptionType;
	private RepositoryObject repositoryObject;
	private Map<String, Object> propertyMap = new HashMap<String, Object>();

	public WizardProtocolRepositoryResult(ResultType resultType) {
		super(resultType.type);
	}

	/**
	 * The key is the base string plus the enum's text, and the params pass through unchanged to
	 * the base description.
	 */
	public void setDescription(DescriptionType descriptionType, String... params) {
		super.setDescription(DESCRIPTION_BASE_STRING + descriptionType.type, params);
		this.descriptionType = descriptionType;
	}

	public DescriptionType getDescriptionType() {
		return this.descriptionType;
	}

	public RepositoryObject getRepositoryObject() {
		return this.repositoryObject;
	}

	public void setRepositoryObject(RepositoryObject repositoryObject) {
		this.repositoryObject = repositoryObject;
	}

	/**
	 * The cast is unchecked, so a wrong X only fails with a ClassCastException where the caller
	 * uses the value. A missing key gives null.
	 */
	@SuppressWarnings("unchecked")
	public <X> X getProperty(String key) {
		return (X) this.propertyMap.get(key);
	}

	public void setProperty(String key, Object value) {
		this.propertyMap.put(key, value);
	}

	public static enum DescriptionType {
		CREATED("Created"), MODIFIED("Modified");

		private String type;
		private DescriptionType(String type) {
			this.type = type;
		}

		@Override
		public String toString() {
			return this.type;
		}
	}

	public static enum ResultType {
		ERROR(RESULT_TYPE_ERROR),
		WARNING(RESULT_TYPE_WARNING),
		INFO(RESULT_TYPE_INFORMATION);

		private int type;
		private ResultType(int type) {
			this.type = type;
		}
	}
}
