/*
 * Checks the value of the additional field whose key is generated from the filter name and a fixed
 * language. When the task has no such field, the result is true only for an IS_NULL comparison, so
 * a missing field counts as null.
 */
package com.velnonex.ibis.server.task.filter;

import com.velnonex.ibis.server.task.AdditionalStringField;
import com.velnonex.ibis.server.task.Task;

public class AdditionalFieldVerifierWithLanguage extends
		AdditionalFieldVerifier {

	private final String language;

	public AdditionalFieldVerifierWithLanguage(String language) {
		super(Type.VALUE);
		this.language = language;
	}

	@Override
	public boolean filter(Task task, Filter filter) {
		Integer hashCode = AdditionalStringField.generateHashCode(
				filter.getName(), language);
		AdditionalStringField field = task.getStringField(hashCode);
		if (field != null) {
			return filter(field, filter);
		}
		return filter.getComparisonType().equals(Filter.Comparison.IS_NULL);
	}

}
