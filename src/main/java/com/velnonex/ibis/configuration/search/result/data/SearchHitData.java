/*
 * Immutable search hit whose compareTo chains three string comparisons, moving to the next field
 * only when the previous one ties.
 */
package com.velnonex.ibis.configuration.search.result.data;

import java.util.Comparator;

/**
 * One search hit: the type of the element found, its id and the text that matched. Hits order by
 * type, then id, then text.
 */
public class SearchHitData implements Comparable<SearchHitData> {

	/**
	 * Null sorts before any string, so hits with a null field come first instead of causing an
	 * exception in the comparison.
	 */
	private static final Comparator<String> NULLS_FIRST = Comparator.nullsFirst(Comparator.naturalOrder());

	private final String type;

	private final String id;

	private final String text;

	public SearchHitData(String type, String id, String text) {
		this.type = type;
		this.id = id;
		this.text = text;
	}

	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	@Override
	public int compareTo(SearchHitData o) {
		int c = NULLS_FIRST.compare(type, o.type);
		if (c == 0) {
			c = NULLS_FIRST.compare(id, o.id);
		}
		// Example: ("a", "1", "x") against ("a", "2", "a") gives a negative result from the id
		// alone, and the text is never compared.
		return (c == 0) ? NULLS_FIRST.compare(text, o.text) : c;
	}
}
