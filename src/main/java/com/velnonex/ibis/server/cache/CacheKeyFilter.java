package com.velnonex.ibis.server.cache;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A typical CacheKey filter which decides based on the evaluation of the key, but not the cache value.
 */
public abstract class CacheKeyFilter implements CacheKeyValueFilter, CacheKeyValueFilter.ValueIgnoringFilter {

	/**
	 * Final, so subclasses decide on the key alone, matching the ValueIgnoringFilter marker.
	 */
	@Override
	public final boolean accept(CacheKey key, Object value) {
		return accept(key);
	}
	
	/**
	 * Implement CacheKey-specific evaluation for this subclass based on the key property here.
	 * @param key the CacheKey whose associated value is to be tested
	 * @return true, if and only if the specified key passes this filter.
	 */
	public abstract boolean accept(CacheKey key);	
	
	public static CacheKeyFilter keyStartsWith(String prefix) {
		return new KeyStartsWithFilter(prefix);
	}
	
	public static CacheKeyFilter keyEndsWith(String suffix) {
		return new KeyEndsWithFilter(suffix);
	}
	
	public static CacheKeyFilter keyMatches(String regex) {
		return new KeyMatchesFilter(regex);
	}
	
	
	private static class KeyStartsWithFilter extends CacheKeyFilter {
		private final String keyPrefix;

		public KeyStartsWithFilter(String keyPrefix) {
			this.keyPrefix = keyPrefix;
		}
		@Override
		public boolean accept(CacheKey key) {
			// Case-sensitive comparison of the key name only.
			return key.getName().startsWith(keyPrefix);
		}
	};

	private static class KeyEndsWithFilter extends CacheKeyFilter {
		private final String keySuffix;

		public KeyEndsWithFilter(String keySuffix) {
			this.keySuffix = keySuffix;
		}

		@Override
		public boolean accept(CacheKey key) {
			return key.getName().endsWith(keySuffix);
		}
	};
	
	private static class KeyMatchesFilter extends CacheKeyFilter {
		private final Pattern pattern;

		public KeyMatchesFilter(String regex) {
			// Compiled once here, so an invalid regex fails with PatternSyntaxException in
			// keyMatches, not during iteration.
			pattern = Pattern.compile(regex);
		}

		@Override
		public boolean accept(CacheKey key) {
			Matcher m = pattern.matcher(key.getName());
			// matches requires the whole key name to match, not just a part of it.
			return m.matches();
		}
	};
}
