package com.velnonex.ibis.server.task.filter;

import com.velnonex.ibis.configuration.ui.quickfind.WildCardStringFinder;
import com.velnonex.ibis.server.task.Task;
import com.velnonex.ibis.utils.StringUtil;

import java.net.URLDecoder;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A FilterVerifier checks a Filter to a given Task and returns if this Task fulfilled the Filter criteria
 */
public abstract class FilterVerifier {

  /**
   * default verifiers for all tasks.
   */
  private static final Map<String, FilterVerifier> STANDARD_VERIFIERS = new HashMap<String, FilterVerifier>();

  static {
    // Keys are matched exactly and case-sensitively, so one criterion is registered under several
    // spellings: property path, XPath-like path and upper-case name. Each key gets its own
    // instance.
    STANDARD_VERIFIERS.put("namesLanguage", new NameVerifier(NameVerifier.Type.LANGUAGE));
    STANDARD_VERIFIERS.put("descriptionsLanguage", new DescriptionVerifier(DescriptionVerifier.Type.LANGUAGE));
    STANDARD_VERIFIERS.put("stringFieldsLanguage", new AdditionalFieldVerifier(AdditionalFieldVerifier.Type.LANGUAGE));

    STANDARD_VERIFIERS.put("name", new NameVerifier(NameVerifier.Type.NAME));
    STANDARD_VERIFIERS.put("description", new DescriptionVerifier(DescriptionVerifier.Type.DESCRIPTION));
    STANDARD_VERIFIERS.put("unit", new UnitVerifier(UnitVerifier.Type.NAME));
    STANDARD_VERIFIERS.put("unitType", new UnitVerifier(UnitVerifier.Type.TYPE));
    STANDARD_VERIFIERS.put("unitName", new UnitVerifier(UnitVerifier.Type.NAME));
    STANDARD_VERIFIERS.put("Name", new NameVerifier(NameVerifier.Type.NAME));
    STANDARD_VERIFIERS.put("Description", new DescriptionVerifier(DescriptionVerifier.Type.DESCRIPTION));
    STANDARD_VERIFIERS.put("@creation", new TaskPropertiesVerifier(TaskPropertiesVerifier.Type.CREATION));
    STANDARD_VERIFIERS.put("@expiration", new TaskPropertiesVerifier(TaskPropertiesVerifier.Type.EXPIRATION));

    STANDARD_VERIFIERS.put("Unit/@name", new UnitVerifier(UnitVerifier.Type.NAME));
    STANDARD_VERIFIERS.put("Unit/@type", new UnitVerifier(UnitVerifier.Type.TYPE));
    STANDARD_VERIFIERS.put("@action", new TaskPropertiesVerifier(TaskPropertiesVerifier.Type.ACTION));
    STANDARD_VERIFIERS.put("@ownerID", new TaskPropertiesVerifier(TaskPropertiesVerifier.Type.OWNER_ID));
    STANDARD_VERIFIERS.put("Field/@name", new AdditionalFieldVerifier(AdditionalFieldVerifier.Type.NAME));
    STANDARD_VERIFIERS.put("Field/@index", new AdditionalFieldVerifier(AdditionalFieldVerifier.Type.INDEX));
    STANDARD_VERIFIERS.put("Field/@language", new AdditionalFieldVerifier(AdditionalFieldVerifier.Type.LANGUAGE));
    STANDARD_VERIFIERS.put("Field", new AdditionalFieldVerifier(AdditionalFieldVerifier.Type.VALUE));
    STANDARD_VERIFIERS.put("Name/@xml:lang", new NameVerifier(NameVerifier.Type.LANGUAGE));
    STANDARD_VERIFIERS.put("Description/@xml:lang", new DescriptionVerifier(DescriptionVerifier.Type.LANGUAGE));
    STANDARD_VERIFIERS.put("Field/@xml:lang", new AdditionalFieldVerifier(AdditionalFieldVerifier.Type.LANGUAGE));

    STANDARD_VERIFIERS.put("units.name", new UnitVerifier(UnitVerifier.Type.NAME));
    STANDARD_VERIFIERS.put("units.type", new UnitVerifier(UnitVerifier.Type.TYPE));
    STANDARD_VERIFIERS.put("names.name", new NameVerifier(NameVerifier.Type.NAME));
    STANDARD_VERIFIERS.put("names.language", new NameVerifier(NameVerifier.Type.LANGUAGE));
    STANDARD_VERIFIERS.put("descriptions.description", new DescriptionVerifier(DescriptionVerifier.Type.DESCRIPTION));
    STANDARD_VERIFIERS.put("descriptions.name", new DescriptionVerifier(DescriptionVerifier.Type.DESCRIPTION));
    STANDARD_VERIFIERS.put("descriptions.language", new DescriptionVerifier(DescriptionVerifier.Type.LANGUAGE));
    STANDARD_VERIFIERS.put("creation", new TaskPropertiesVerifier(TaskPropertiesVerifier.Type.CREATION));
    STANDARD_VERIFIERS.put("expiration", new TaskPropertiesVerifier(TaskPropertiesVerifier.Type.EXPIRATION));
    STANDARD_VERIFIERS.put("action", new TaskPropertiesVerifier(TaskPropertiesVerifier.Type.ACTION));
    STANDARD_VERIFIERS.put("inactive", new TaskPropertiesVerifier(TaskPropertiesVerifier.Type.INACTIVE));
    // "popup" resolves to the same INACTIVE check as "inactive".
    STANDARD_VERIFIERS.put("popup", new TaskPropertiesVerifier(TaskPropertiesVerifier.Type.INACTIVE));
    STANDARD_VERIFIERS.put("executeUser", new TaskPropertiesVerifier(TaskPropertiesVerifier.Type.EXECUTE_USER));
    STANDARD_VERIFIERS.put("client", new TaskPropertiesVerifier(TaskPropertiesVerifier.Type.CLIENT));
    STANDARD_VERIFIERS.put("ownerId", new TaskPropertiesVerifier(TaskPropertiesVerifier.Type.OWNER_ID));
    STANDARD_VERIFIERS.put("locked", new TaskPropertiesVerifier(TaskPropertiesVerifier.Type.LOCKED));
    STANDARD_VERIFIERS.put("process", new TaskPropertiesVerifier(TaskPropertiesVerifier.Type.PROCESS));
    STANDARD_VERIFIERS.put("wait", new TaskPropertiesVerifier(TaskPropertiesVerifier.Type.WAIT));
    STANDARD_VERIFIERS.put("stringFields.name", new AdditionalFieldVerifier(AdditionalFieldVerifier.Type.NAME));
    STANDARD_VERIFIERS.put("stringFields.language",
      new AdditionalFieldVerifier(AdditionalFieldVerifier.Type.LANGUAGE));
    STANDARD_VERIFIERS.put("stringFields.entryIndex",
      new AdditionalFieldVerifier(AdditionalFieldVerifier.Type.INDEX));
    STANDARD_VERIFIERS.put("stringFields.value", new AdditionalFieldVerifier(AdditionalFieldVerifier.Type.VALUE));
    STANDARD_VERIFIERS.put("taskCreation", new TaskPropertiesVerifier(TaskPropertiesVerifier.Type.TASK_CREATION));

    // The upper-case NAME and DESCRIPTION keys check only the text in the filter's language,
    // whereas "Name" and "name" match a name in any language.
    STANDARD_VERIFIERS.put("NAME", new NameVerifier(NameVerifier.Type.NAME_IN_LANGUAGE));
    STANDARD_VERIFIERS.put("DESCRIPTION", new DescriptionVerifier(DescriptionVerifier.Type.DESCRIPTION_IN_LANGUAGE));
    STANDARD_VERIFIERS.put("ROLE", new UnitVerifier(UnitVerifier.Type.ROLE));
    STANDARD_VERIFIERS.put("USER", new UnitVerifier(UnitVerifier.Type.USER));
    STANDARD_VERIFIERS.put("UNIT", new UnitVerifier(UnitVerifier.Type.UNIT));
    STANDARD_VERIFIERS.put("CREATION", new TaskPropertiesVerifier(TaskPropertiesVerifier.Type.CREATION));
    STANDARD_VERIFIERS.put("EXPIRATION", new TaskPropertiesVerifier(TaskPropertiesVerifier.Type.EXPIRATION));
    STANDARD_VERIFIERS.put("OWNERID", new TaskPropertiesVerifier(TaskPropertiesVerifier.Type.OWNER_ID));
    STANDARD_VERIFIERS.put("ACTION", new TaskPropertiesVerifier(TaskPropertiesVerifier.Type.ACTION));
    // ACTIVE is the negation of INACTIVE, not a separate task property.
    STANDARD_VERIFIERS.put("ACTIVE", new TaskPropertiesVerifier(TaskPropertiesVerifier.Type.ACTIVE));
    STANDARD_VERIFIERS.put("EXECUTEUSER", new TaskPropertiesVerifier(TaskPropertiesVerifier.Type.EXECUTE_USER));
    STANDARD_VERIFIERS.put("TENANT", new TaskPropertiesVerifier(TaskPropertiesVerifier.Type.CLIENT));
    STANDARD_VERIFIERS.put("LOCKED", new TaskPropertiesVerifier(TaskPropertiesVerifier.Type.LOCKED));
  }

  /**
   * return a pre-defined FilterVerifier
   * @param name the verifier key
   * @return the matching verifier or null
   */
  public static FilterVerifier getFilterVerifierByName(String name) {
    FilterVerifier filterVerifier = STANDARD_VERIFIERS.get(name);
    // The fallback runs only when "Field" appears after the first character. The key is cut to the
    // suffix from the last "Field", e.g. "Task/Field/@name" becomes "Field/@name". A miss on both
    // lookups returns null.
    if (filterVerifier == null && name.indexOf("Field") > 0) {
      // search by property name for the unnamed xpath
      filterVerifier = STANDARD_VERIFIERS.get(name.substring(name.lastIndexOf("Field"), name.length()));
    }
    return filterVerifier;
  }

  protected FilterVerifier() {
    super();
  }

  /**
   * Checks via framework methods or explicitly if the task fulfills the filter.
   *
   * @param task   the checked task
   * @param filter the filter to check on
   * @return true if task fulfills the filter condition
   */
  public abstract boolean filter(Task task, Filter filter);

  /**
   * Filters the value with the filter. Returns <code>true</code> if the value fulfills the
   * conditions of the filter.
   */
  protected boolean checkString(String value, Filter filter) {
    if (value == null && filter != null) {
      return filter.getComparisonType() == Filter.Comparison.IS_NULL;
    }
    if (value != null) {
      // The filter value must be a String; any other type fails this cast.
      String filterValue = (String) filter.getValue();
      // filter value must be of the same class as the value
      if (!checkClasses(filterValue, value)) {
        return false;
      }
      // remove accents, if value and filterValue string are set
      if (StringUtil.isSet(value) && StringUtil.isSet(filterValue)) {
        value = StringUtils.stripAccents(value);
        filterValue = StringUtils.stripAccents(filterValue);
      }
      // compare in upper-case, if not case-sensitive
      if (!filter.getIsCaseSensitive() && StringUtil.isSet(value) && StringUtil.isSet(filterValue)) {
        value = value.toUpperCase();
        filterValue = filterValue.toUpperCase();
      }
      Filter.Comparison comparison = filter.getComparisonType();
      switch (comparison) {
        case IS_NULL:
          return (value == null);
        case SUBSTRING:
          return value.contains(filterValue);
        case NOT_EMPTY:
          return !value.isEmpty();
        case IS_EMPTY:
          return value.isEmpty();
        case WILDCARD:
          // The pattern is URL-decoded first, so "%2A" becomes "*" and "+" becomes a space.
          // Decoding runs after upper-casing.
          filterValue = URLDecoder.decode(filterValue);
          return checkWildCard(value, filterValue);
      }
      // A to-value turns any remaining comparison into an inclusive lexicographic range. From "B"
      // to "D", "C" and "D" match but "DA" does not. The upper bound is upper-cased like the value
      // when case does not matter, but is used without accent stripping.
      if (filter.getToValue() != null) {
        // checks strings between || '<' <= value <= '>'
        String filterToValue = (String) filter.getToValue();
        if (!checkClasses(filterToValue, value)) {
          return false;
        }
        if (!filter.getIsCaseSensitive() && StringUtil.isSet(value) && StringUtil.isSet(filterValue)) {
          filterToValue = filterToValue.toUpperCase();
        }
        if (value.compareTo(filterValue) < 0) {
          return false;
        }
        return (value.compareTo(filterToValue) <= 0);
      }
      // Ordering comparisons use String.compareTo, i.e. UTF-16 code unit order, so "Z" sorts
      // before "a" when case matters.
      return checkComparable(value, filterValue, comparison);
    }
    return false;
  }

  /**
   * checks whether the given value matches the given filterValue
   * @param value the value to check
   * @param filterValue the value to check against
   * @return true if the value matches the filter value, i.e. the wildcard (? or *) represents a valid char/string
   */
  private boolean checkWildCard(String value, String filterValue) {
    WildCardStringFinder stringFinder = new WildCardStringFinder();
    return stringFinder.isStringMatching(value, filterValue, true);
  }

  /**
   * Filters the value with the filter. Returns <code>true</code> if the value fulfills the
   * conditions of the filter.
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  protected boolean checkComparable(Comparable value, Filter filter) {
    // Same rules as checkString, but without accent or case handling. SUBSTRING and WILDCARD are
    // not handled here and throw unless a to-value makes the check a range.
    if (value == null && filter != null) {
      return filter.getComparisonType() == Filter.Comparison.IS_NULL;
    }
    if (value != null && filter != null) {
      Comparable filterValue = filter.getValue();
      if (!checkClasses(filterValue, value)) {
        return false;
      }
      Filter.Comparison comparison = filter.getComparisonType();
      switch (comparison) {
        case IS_NULL:
          return (value == null);
        case NOT_EMPTY:
          return !value.toString().isEmpty();
        case IS_EMPTY:
          return value.toString().isEmpty();
      }
      // Range bounds are inclusive and must have the value's exact class.
      if (filter.getToValue() != null) {
        Comparable filterToValue = filter.getToValue();
        if (!checkClasses(filterToValue, value)) {
          return false;
        }
        if (compare(value, filterValue) < 0) {
          return false;
        }
        return (compare(value, filterToValue) <= 0);
      }
      return checkComparable(value, filterValue, filter.getComparisonType());
    }
    return false;
  }

  /**
   * Compares the task date with the filter date:
   * (1) if the ms part of the filter date is 0, the date is compared without its sub-second part
   * (2) otherwise, the values are compared exactly as ms timestamps.
   *
   * @param dateAsLong the date of the task that shall be checked given as ms timestamp
   * @param filter     the fiter to check against
   * @return true if the filter matched, false otherwise
   */
  protected boolean checkDateTime(Long dateAsLong, Filter filter) {
    // dateAsLong must be non-null. Both sides are interpreted in the JVM's default time zone.
    LocalDateTime value = LocalDateTime.ofInstant(Instant.ofEpochMilli(dateAsLong), ZoneId.systemDefault());
    long filterField = convertFilterValueToLong(filter);
    // A whole-second filter compares at second precision: filter 1700000000000 matches task
    // 1700000000999 for EQUAL. A non-zero millisecond part, e.g. 1700000000500, compares the raw
    // timestamps exactly.
    long millis = filterField % 1000;
    if (millis == 0) {
      LocalDateTime filterDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(filterField), ZoneId.systemDefault());
      Filter.Comparison comparison = filter.getComparisonType();
      switch (comparison) {
        case IS_NULL:
          return (value == null);
        case NOT_EMPTY:
          return !value.toString().isEmpty();
        case IS_EMPTY:
          return value.toString().isEmpty();
      }
      // Only the task side is truncated; the filter date has no sub-second part in this branch.
      return checkComparable(value.withNano(0), filterDate, filter.getComparisonType());
    } else {
      return checkLong(dateAsLong, filter);
    }
  }

  /**
   * When comparing values of Type LONG, we must parse the filters value as LONG.
   *
   * @param value  the actual value to check
   * @param filter the filter to check against
   * @return true if the filter matches the actual value, false otherwise
   */
  protected boolean checkLong(Long value, Filter filter) {
    // The filter value is converted before the comparison type is looked at, so even IS_EMPTY
    // needs a Long or numeric String filter value.
    long filterField = convertFilterValueToLong(filter);
    Filter.Comparison comparison = filter.getComparisonType();
    switch (comparison) {
      case IS_NULL:
        return (value == null);
      case NOT_EMPTY:
        return !value.toString().isEmpty();
      case IS_EMPTY:
        return value.toString().isEmpty();
    }
    // filterField is boxed to Long so the class check against the Long value passes.
    return checkComparable(value, filterField, filter.getComparisonType());
  }

  /**
   * helper method to parse string values to long or simply cast to long if possible
   * @param filter the filter containing the comparison value
   * @return the long representation of this value
   */
  private long convertFilterValueToLong(Filter filter) {
    Comparable filterVal = filter.getValue();
    if (filterVal instanceof Long){
      return (Long) filterVal;
    }
    // Anything other than a Long must be a String holding a decimal long; otherwise the cast or
    // Long.parseLong throws.
    return Long.parseLong((String) filter.getValue());
  }

  /**
   * A primitive boolean always exists, so IS_NULL and IS_EMPTY never match and NOT_EMPTY always
   * does. Other comparisons parse the filter value: only "true" in any case counts as true.
   * Ordering puts false before true.
   */
  protected boolean checkBoolean(boolean value, Filter filter) {
    switch (filter.getComparisonType()) {
      case IS_NULL:
      case IS_EMPTY:
        return false;
      case NOT_EMPTY:
        return true;
    }
    boolean filterField = Boolean.parseBoolean((String) filter.getValue());
    return checkComparable(value, filterField, filter.getComparisonType());
  }

  /**
   * Classes must be identical, so subclasses or an Integer against a Long do not match. Two nulls
   * count as matching.
   */
  private boolean checkClasses(Comparable second, Comparable first) {
    if (second == null && first == null) {
      return true;
    } else if (second == null || first == null) {
      return false;
    }
    return second.getClass().equals(first.getClass());
  }

  /**
   * Comparison types without a case below, such as SUBSTRING or WILDCARD, throw when they reach
   * here.
   */
  private boolean checkComparable(Comparable first, Comparable second, Filter.Comparison type) {
    if (!checkClasses(first, second)) {
      return false;
    }
    int result = compare(first, second);
    switch (type) {
      case EQUAL:
        return result == 0;
      case UNEQUAL:
        return result != 0;
      case GREATER:
        return result > 0;
      case GREATER_EQUAL:
        return result >= 0;
      case LESSER:
        return result < 0;
      case LESSER_EQUAL:
        return result <= 0;
    }
    throw new RuntimeException("Filter comparison " + type + " not supported!");
  }

  /**
   * Callers check the classes first, so compareTo always receives an argument of the receiver's
   * class.
   */
  private static <T extends Comparable<T>> int compare(T x, T y) {
    return x.compareTo(y);
  }
}
