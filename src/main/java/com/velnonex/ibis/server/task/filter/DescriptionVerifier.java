/*
 * Matches a task's descriptions against a filter in one of three ways fixed at construction: any
 * description text, any description language, or the single description stored for the filter's
 * language.
 */
package com.velnonex.ibis.server.task.filter;

import com.velnonex.ibis.server.task.Description;
import com.velnonex.ibis.server.task.Task;
import com.velnonex.ibis.utils.StringUtil;

public class DescriptionVerifier extends FilterVerifier {

	public enum Type {
		DESCRIPTION, DESCRIPTION_IN_LANGUAGE, LANGUAGE
	}

	private final Type type;

	public DescriptionVerifier(Type type) {
		super();
		this.type = type;
	}

	@Override
	public boolean filter(Task task, Filter filter) {
		switch (type) {
		case DESCRIPTION:
			for (Description description : task.getDescriptions()) {
				if (checkString(description.getDescription(), filter)) {
					return true;
				}
			}
			break;
		case LANGUAGE:
			for (Description description : task.getDescriptions()) {
				if (checkString(description.getLanguage(), filter)) {
					return true;
				}
			}
			break;
		// The lookup key is the language string's hashCode; with no language set this case never
		// matches.
		case DESCRIPTION_IN_LANGUAGE:
			String language = filter.getLanguage();
			if (StringUtil.isSet(language)) {
				String desc = task.getI18nDescription(language.hashCode());
				if (checkString(desc, filter)) {
					return true;
				}
			}
		default:
			break;
		}

		return false;
	}

}
